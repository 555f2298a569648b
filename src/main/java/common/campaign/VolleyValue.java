/*
 * Estimates what a list of hits does to a 'Mek. of spreads each hit's landing chance over the
 * eight locations with the hit table for the firing direction and tracks a damage distribution per
 * location. It then turns expected critical rolls and location losses into a kill chance and an
 * expected count of lesser criticals. Callers build the hit list with addHits, which uses
 * hitDamage to cut a weapon's expected damage into per-hit chunks, and may order it with
 * inFiringOrder first. slots and explosive read the target's critical slots to decide which
 * criticals end the fight, and locations are treated as independent when their survival chances
 * are multiplied.
 */
package common.campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import megamek.client.bot.princess.ProbabilityCalculator;
import megamek.common.CriticalSlot;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.Mounted;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.units.Entity;
import megamek.common.units.Mek;

/**
 * The expected effect of a volley on a 'Mek: the chance it leaves the fight, the expected criticals, and per
 * location the chance of destruction and the expected critical rolls. Every hit is spread over the locations by the
 * hit table for the side it comes from and resolved against the target's current armour and internals.
 */
public final class VolleyValue
{
    /**
     * Only static members; no instances are made.
     */
    private VolleyValue()
    {
    }

    /**
     * One hit of the volley: the chance it lands and the damage it does.
     */
    public static final class Hit
    {
        /**
         * The chance the hit lands, clamped to 0..1.
         */
        public final double chance;
        public final int damage;

        public Hit(double chance, int damage)
        {
            this.chance = Math.max(0, Math.min(1, chance));
            // Negative damage becomes 0, and of skips zero-damage hits.
            this.damage = Math.max(0, damage);
        }
    }

    /**
     * {@code criticals} is the expected number of non-fatal criticals and destroyed locations that don't kill.
     *
     * <p>{@code kill} is the probability the target leaves the fight, {@code destroyed[loc]} the probability the
     * location is destroyed, {@code critRolls[loc]} the expected number of critical rolls there.
     */

    public static final class Result
    {
        public final double criticals;
        public final double kill;
        /**
         * Both arrays have one entry per 'Mek location, indexed by the Mek location constants, and
         * stay 0 for locations already destroyed or given no share of the volley.
         */
        public final double[] destroyed;
        public final double[] critRolls;

        Result(double criticals, double kill, double[] destroyed, double[] critRolls)
        {
            this.criticals = criticals;
            this.kill = kill;
            this.destroyed = destroyed;
            this.critRolls = critRolls;
        }
    }

    /**
     * No effect at all.
     */
    public static final Result NOTHING = new Result(0, 0, new double[8], new double[8]);

    /**
     * The effect of the given hits on the target, fired from {@code direction} (0..5, 2 right side, 3 rear,
     * 4 left side).
     */
    public static Result of(Mek target, int direction, List<Hit> hits)
    {
        // Fewer than eight locations means the target is not laid out as the loops below expect,
        // so no effect is estimated.
        if ((target == null) || (hits == null) || hits.isEmpty() || (target.locations() < 8))
        {
            return NOTHING;
        }
        // Folds any int into 0..5, so -1 becomes 5 and 7 becomes 1.
        int dir = ((direction % 6) + 6) % 6;
        // Only 2 and 4 pick a side table; every other direction, the rear included, uses the front
        // table, and a rear shot differs only by reading rear armour below.
        double[] table = (dir == 2)
                ? ProbabilityCalculator.hitProbabilitiesRightSide
                : (dir == 4) ? ProbabilityCalculator.hitProbabilitiesLeftSide : ProbabilityCalculator.hitProbabilitiesFront;
        boolean rear = dir == 3;
        // where the volley lands: hits on destroyed locations pass inward
        double[] q = new double[8];
        for (int loc = 0; loc < 8; loc++)
        {
            int at = loc;
            boolean lost = false;
            // Walks inward from a destroyed location until a live one or the center torso is
            // reached. The walk stops at the center torso even if it is destroyed, and that share
            // is then skipped in the loop below.
            while (target.isLocationBad(at) && (at != Mek.LOC_CT))
            {
                if (at == Mek.LOC_HEAD)
                {
                    // a hit on a destroyed head is wasted
                    lost = true;
                    break;
                }
                at = Mek.getInnerLocation(at);
            }
            if (!lost)
            {
                // Several table entries can end on one inner location, so q[at] sums every share
                // that lands there.
                q[at] += table[loc];
            }
        }
        // Engine hits already taken, used both for fatal engine criticals and for whether losing a
        // side torso takes the engine to its limit.
        int engineHits = target.getEngineHits();
        boolean torsoCockpit = target.getCockpitType() == Mek.COCKPIT_TORSO_MOUNTED;
        double[] destroyed = new double[8];
        double[] rolls = new double[8];
        double criticals = 0;
        // The product of every location's chance of not ending the fight; its complement is the
        // kill chance.
        double survive = 1;
        for (int loc = 0; loc < 8; loc++)
        {
            if ((q[loc] <= 0) || target.isLocationBad(loc))
            {
                continue;
            }
            // Rear armour counts only for a rear shot at a location that has it; otherwise the
            // front armour takes the hit.
            int armor = Math.max(0, target.getArmor(loc, rear && target.hasRearArmor(loc)));
            int structure = Math.max(0, target.getInternal(loc));
            int cap = armor + structure;
            if (cap <= 0)
            {
                continue;
            }
            // dist[d] is the chance the location has taken d points so far; dist[cap] collects
            // destruction and, since the loop below starts below cap, is never moved away.
            double[] dist = new double[cap + 1];
            dist[0] = 1;
            double expectedRolls = 0;
            for (Hit h : hits)
            {
                // The chance this hit both lands and lands here: its own chance times this
                // location's share of the table.
                double r = h.chance * q[loc];
                if ((r <= 0) || (h.damage <= 0))
                {
                    continue;
                }
                // descending, so probability moved up by this hit is not moved again by it
                for (int d = cap - 1; d >= 0; d--)
                {
                    if (dist[d] <= 0)
                    {
                        continue;
                    }
                    double moved = dist[d] * r;
                    int to = Math.min(cap, d + h.damage);
                    dist[d] -= moved;
                    dist[to] += moved;
                    // Example: armour 10, structure 8, cap 18. A 5-point hit at 8 taken reaches
                    // 13, past the armour but below 18, and counts a roll. At 15 taken it reaches
                    // 18, destroying the location, and counts none.
                    if ((d + h.damage > armor) && (to < cap))
                    {
                        // damage reached the internals without destroying the location: a critical roll
                        expectedRolls += moved;
                    }
                }
            }
            destroyed[loc] = dist[cap];
            rolls[loc] = expectedRolls;
            // the critical slots of the location
            Slots slots = slots(target, loc, engineHits);
            // Zero hittable slots give a fatal share of 0, so such a location can only kill
            // through its loss.
            double fatalShare = (slots.hittable > 0) ? (double) slots.fatal / slots.hittable : 0;
            double expectedCriticals = CRITICALS_PER_ROLL * expectedRolls;
            // Only the non-fatal part of the expected criticals is added here; the fatal part
            // feeds the kill chance instead.
            criticals += expectedCriticals * (1 - fatalShare);
            // the chance of at least one fatal critical
            double fatalCritical = 1 - Math.exp(-expectedCriticals * fatalShare);
            // the location kills on its own when lost: the center torso; the head, unless the cockpit
            // is in the torso; a side torso whose engine slots would take the engine to its limit
            boolean killedByLoss = (loc == Mek.LOC_CT) || (loc == Mek.LOC_HEAD && !torsoCockpit)
                    || (isSideTorso(loc) && ((engineHits + slots.engine) >= ENGINE_HITS_TO_DESTROY));
            // Example: engineHits 1 and two engine slots in a side torso make 3, so losing that
            // torso counts as a kill.
            if (killedByLoss)
            {
                survive *= 1 - destroyed[loc];
            }
            else
            {
                // A lost location that does not end the fight counts as one more critical,
                // weighted by its chance of loss.
                criticals += destroyed[loc];
            }
            // A fatal critical counts for every location, killing or not. For example, 0.5
            // expected criticals with a fatal share of 0.25 give 1 - e^-0.125, about 0.118, taken
            // out of survive.
            survive *= 1 - fatalCritical;
        }
        // Clamped to 0..1 against rounding in the products.
        return new Result(criticals, Math.max(0, Math.min(1, 1 - survive)), destroyed, rolls);
    }

    /**
     * Engine hits that destroy the engine.
     */
    static final int ENGINE_HITS_TO_DESTROY = 3;
    /**
     * The expected critical hits from one critical roll.
     */
    public static final double CRITICALS_PER_ROLL = 0.6111111111111112;
    /**
     * The missiles counted as one hit for cluster-table weapons outside the SRM, LB-X and MG kinds.
     */
    static final int MISSILE_GROUP = 5;

    static boolean isSideTorso(int loc)
    {
        return (loc == Mek.LOC_RT) || (loc == Mek.LOC_LT);
    }

    /**
     * Counts for one location's critical slots, filled by slots.
     */
    static final class Slots
    {
        int hittable;
        int fatal;
        /**
         * Counted before the hittable check, so every present engine slot not yet hit counts here;
         * the hit ones are in the target's engine hits already.
         */
        int engine;
        int explosive;
        boolean vented;
    }

    static Slots slots(Mek target, int loc, int engineHits)
    {
        Slots s = new Slots();
        // CASE or CASE II in the location keeps its explosive equipment from counting as fatal.
        boolean vented = target.locationHasCase(loc) || target.hasCASEII(loc);
        s.vented = vented;
        for (int i = 0; i < target.getNumberOfCriticalSlots(loc); i++)
        {
            CriticalSlot cs = target.getCritical(loc, i);
            // Empty, destroyed or missing slots count toward nothing.
            if ((cs == null) || cs.isDestroyed() || cs.isMissing())
            {
                continue;
            }
            boolean engine = (cs.getType() == CriticalSlot.TYPE_SYSTEM) && (cs.getIndex() == Mek.SYSTEM_ENGINE);
            if (engine && !cs.isHit())
            {
                s.engine++;
            }
            // Slots that cannot be hit add nothing beyond the engine count above; slots already
            // hit add nothing.
            if (!cs.isHittable() || cs.isHit())
            {
                continue;
            }
            s.hittable++;
            if (cs.getType() == CriticalSlot.TYPE_SYSTEM)
            {
                // A cockpit slot is always fatal; an engine slot is fatal when one more hit
                // reaches ENGINE_HITS_TO_DESTROY, as with 2 engine hits already taken.
                if ((cs.getIndex() == Mek.SYSTEM_COCKPIT)
                        || (engine && ((engineHits + 1) >= ENGINE_HITS_TO_DESTROY)))
                {
                    s.fatal++;
                }
            }
            else if (cs.getType() == CriticalSlot.TYPE_EQUIPMENT)
            {
                Mounted<?> m = cs.getMount();
                if ((m != null) && explosive(m))
                {
                    s.explosive++;
                    // Unvented explosive equipment counts both as explosive and as fatal; vented,
                    // it counts only as explosive.
                    if (!vented)
                    {
                        s.fatal++;
                    }
                }
            }
        }
        return s;
    }

    static boolean explosive(Mounted<?> m)
    {
        try
        {
            // Ammo with no usable shots left is not counted as explosive.
            if ((m instanceof AmmoMounted) && (((AmmoMounted) m).getUsableShotsLeft() <= 0))
            {
                return false;
            }
            return (m.getType() != null) && m.getType().isExplosive(m);
        }
        catch (RuntimeException ex)
        {
            // Any runtime failure while reading the equipment is treated as not explosive.
            return false;
        }
    }

    /**
     * The damage of one hit of the weapon with the given ammo, or its linked ammo if none is given.
     */
    public static int hitDamage(WeaponMounted weapon, AmmoMounted ammo)
    {
        if ((weapon == null) || (weapon.getType() == null))
        {
            return 0;
        }
        WeaponType type = weapon.getType();
        // The given ammo wins over the linked ammo; with neither, at stays null and the cluster
        // path below assumes one point per missile.
        AmmoMounted a = (ammo != null) ? ammo : weapon.getLinkedAmmo();
        AmmoType at = (a == null) ? null : a.getType();
        boolean clusterAmmo = (at != null) && at.getMunitionType().contains(AmmoType.Munitions.M_CLUSTER);
        // -2: damage by cluster table
        if ((type.getDamage() != WeaponType.DAMAGE_BY_CLUSTERTABLE) && !clusterAmmo)
        {
            // Fixed-damage weapons without cluster munitions return their listed damage, with a
            // negative value other than -2 becoming 0.
            return Math.max(0, type.getDamage());
        }
        // cluster damage: the per-missile damage comes from the ammo
        int perMissile = (at == null) ? 1 : Math.max(1, at.getDamagePerShot());
        String kind = (at == null) ? "" : String.valueOf(at.getAmmoType());
        // The kind is matched by name, so any ammo type whose name holds SRM, LBX or MG counts one
        // missile or pellet per hit.
        boolean cluster = clusterAmmo || kind.contains("SRM") || kind.contains("LBX") || kind.contains("MG");
        // Example: ammo with 1 damage per shot of a kind outside those names gives a 5-point hit;
        // SRM ammo at 2 per shot gives 2.
        return cluster ? perMissile : (MISSILE_GROUP * perMissile);
    }

    /**
     * Adds to {@code out} the hits of one weapon firing with the given chance and expected damage on a hit.
     *
     * <p>Damage of several hits is split into hit-sized chunks.
     */
    public static void addHits(List<Hit> out, WeaponMounted weapon, AmmoMounted ammo, double chance, double damageOnHit)
    {
        if ((chance <= 0) || (damageOnHit <= 0))
        {
            return;
        }
        int each = hitDamage(weapon, ammo);
        if (each <= 0)
        {
            // no per-hit damage known: one hit of the whole
            out.add(new Hit(chance, (int) Math.round(damageOnHit)));
            return;
        }
        // about one hit: a single hit of the whole damage
        double count = damageOnHit / each;
        // Up to 5% over one hit is still a single hit of at least 1 point; 5.2 damage with 5-point
        // hits gives one 5-point hit.
        if (count <= 1.05)
        {
            out.add(new Hit(chance, (int) Math.max(1, Math.round(damageOnHit))));
            return;
        }
        // Example: 12 expected damage with 5-point hits gives count 2.4, so two hits of 5 at the
        // full chance and a third of 5 at 0.4 times the chance.
        int whole = (int) Math.floor(count);
        for (int i = 0; i < whole; i++)
        {
            out.add(new Hit(chance, each));
        }
        double part = count - whole;
        // A leftover of 5% of a hit or less is dropped.
        if (part > 0.05)
        {
            out.add(new Hit(chance * part, each));
        }
    }

    /**
     * A copy of the hits, largest damage first.
     */
    public static List<Hit> inFiringOrder(List<Hit> hits)
    {
        // The input list is left unchanged; Collections.sort is stable, so hits of equal damage
        // keep their order.
        List<Hit> sorted = new ArrayList<>(hits);
        Collections.sort(sorted, (a, b) -> Integer.compare(b.damage, a.damage));
        return sorted;
    }

    /**
     * The largest single hit among the unit's working weapons that have ammo if they need it.
     */
    public static int largestHit(Entity unit)
    {
        int best = 0;
        if (unit == null)
        {
            return 0;
        }
        for (WeaponMounted w : unit.getWeaponList())
        {
            // Destroyed, missing or breached weapons and those with no type are skipped.
            if ((w == null) || w.isDestroyed() || w.isMissing() || w.isBreached() || (w.getType() == null))
            {
                continue;
            }
            // A weapon that uses ammo counts only while its linked ammo has usable shots;
            // hitDamage then reads that same linked ammo.
            if (w.getType().getAmmoType() != AmmoType.AmmoTypeEnum.NA)
            {
                AmmoMounted a = w.getLinkedAmmo();
                if ((a == null) || (a.getUsableShotsLeft() <= 0))
                {
                    continue;
                }
            }
            best = Math.max(best, hitDamage(w, null));
        }
        // 0 when the unit is null or no weapon can fire.
        return best;
    }

}
