/*
 * Plain stand-in for MegaMek's Compute: dice odds, the attacker and target movement modifiers, the
 * range, prone and heat modifiers, the cluster hits table and the expected damage of a weapon attack.
 */
package megamek.common.compute;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import megamek.common.ToHitData;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.Mounted;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.Mek;

/**
 * Rule computations.
 */
public final class Compute {

    /** Ways out of 36 to roll 2..12 on 2d6. */
    private static final int[] WAYS = { 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1 };

    /** Cluster hits table: rack sizes, then hits for rolls 2..12 of each. */
    private static final int[] CLUSTER_SIZES = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20 };
    private static final int[][] CLUSTER_HITS = {
        { 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2 }, { 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3 },
        { 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4 }, { 1, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5 },
        { 2, 2, 3, 3, 4, 4, 4, 5, 5, 6, 6 }, { 2, 2, 3, 4, 4, 4, 4, 6, 6, 7, 7 },
        { 3, 3, 4, 5, 5, 5, 5, 6, 6, 8, 8 }, { 3, 3, 4, 5, 5, 5, 5, 7, 7, 9, 9 },
        { 3, 3, 4, 6, 6, 6, 6, 8, 8, 10, 10 }, { 4, 4, 5, 8, 8, 8, 8, 10, 10, 12, 12 },
        { 5, 5, 6, 9, 9, 9, 9, 12, 12, 15, 15 }, { 6, 6, 9, 12, 12, 12, 12, 16, 16, 20, 20 } };

    /** Average cluster hits by rack size; bots on their own threads share it. */
    private static final Map<Integer, Double> CLUSTER_AVERAGES = new ConcurrentHashMap<>();

    private Compute() {
    }

    /** Rolls 2d6. */
    public static int d6(Random rng) {
        return 2 + rng.nextInt(6) + rng.nextInt(6);
    }

    /** Chance of rolling exactly that on 2d6. */
    public static double oddsOf(int roll) {
        return WAYS[roll - 2] / 36.0;
    }

    /** Chance of rolling target or more on 2d6. */
    public static double oddsAbove(int target) {
        double odds = 0;
        for (int roll = 2; roll <= 12; roll++) {
            odds += roll >= target ? oddsOf(roll) : 0;
        }
        return target == ToHitData.AUTOMATIC_SUCCESS ? 1.0 : odds;
    }

    /**
     * Hits of a rack of that size for that 2d6 roll, from the cluster hits table; racks over 20
     * split into twenties and the rest, sizes between the table's columns scale the next one down.
     */
    public static int calculateClusterHitTableAmount(int roll, int rackSize) {
        int r = Math.max(2, Math.min(12, roll)) - 2;
        if (rackSize > 20) {
            return CLUSTER_HITS[CLUSTER_SIZES.length - 1][r] + calculateClusterHitTableAmount(roll, rackSize - 20);
        }
        if (rackSize <= 1) {
            return rackSize;
        }
        int col = CLUSTER_SIZES.length - 1;
        while (CLUSTER_SIZES[col] > rackSize) {
            col--;
        }
        return Math.round((float) CLUSTER_HITS[col][r] * rackSize / CLUSTER_SIZES[col]);
    }

    /** The average of calculateClusterHitTableAmount over the 2d6 rolls, worked out once per rack size. */
    public static double expectedClusterHits(int rackSize) {
        return CLUSTER_AVERAGES.computeIfAbsent(rackSize, size -> {
            double hits = 0;
            for (int roll = 2; roll <= 12; roll++) {
                hits += oddsOf(roll) * calculateClusterHitTableAmount(roll, size);
            }
            return hits;
        });
    }

    /** Attacker modifier for the unit's actual move this round. */
    public static ToHitData getAttackerMovementModifier(Game game, int entityId) {
        return getAttackerMovementModifier(game, entityId, game.getEntity(entityId).moved);
    }

    /** Attacker modifier for a move of that type: none 0, walk 1, run 2, jump 3. */
    public static ToHitData getAttackerMovementModifier(Game game, int entityId, EntityMovementType moved) {
        int mod = switch (moved == null ? EntityMovementType.MOVE_NONE : moved) {
            case MOVE_NONE -> 0;
            case MOVE_WALK, MOVE_VTOL_WALK -> 1;
            case MOVE_JUMP -> 3;
            default -> 2;
        };
        return new ToHitData(mod, "attacker movement");
    }

    /** Adds the range bracket (medium +2, long +4) and, inside minimum range, 1 per hex short of it and one more. */
    public static ToHitData addRangeModifiers(ToHitData toHit, WeaponType t, int range) {
        toHit.addModifier(range > t.getMediumRange() ? 4 : range > t.getShortRange() ? 2 : 0, "range");
        toHit.addModifier(Math.max(0, t.getMinimumRange() - range + 1), "minimum range");
        return toHit;
    }

    /** Target movement modifier for the hexes it moved (0-2: 0 ... 25+: 6), +1 when it jumped. */
    public static ToHitData getTargetMovementModifier(int hexesMoved, boolean jumped, boolean airborne, Game game) {
        int mod = hexesMoved <= 2 ? 0 : hexesMoved <= 4 ? 1 : hexesMoved <= 6 ? 2 : hexesMoved <= 9 ? 3
                : hexesMoved <= 17 ? 4 : hexesMoved <= 24 ? 5 : 6;
        return new ToHitData(mod + (jumped ? 1 : 0), "target movement");
    }

    /** Target movement modifier of the unit for its move this round, -4 when it is immobile. */
    public static ToHitData getTargetMovementModifier(Game game, Entity target) {
        return target.isImmobile() ? new ToHitData(-4, "target immobile") : getTargetMovementModifier(
                target.delta_distance, target.moved == EntityMovementType.MOVE_JUMP, target.isAirborne(), game);
    }

    /** Null for a unit standing; when prone, leg weapons cannot fire and others take +2. */
    public static ToHitData getProneMods(Game game, Entity attacker, int weaponId) {
        if (!attacker.isProne()) {
            return null;
        }
        Mounted<?> w = attacker.getEquipment(weaponId);
        if (attacker instanceof Mek mek && w != null && mek.isLeg(w.getLocation())) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "leg weapons cannot fire while prone");
        }
        return new ToHitData(2, "attacker prone");
    }

    /** Fire modifier of the unit's heat: 8+ 1, 13+ 2, 17+ 3, 24+ 4. */
    public static int heatModifier(int heat) {
        return heat >= 24 ? 4 : heat >= 17 ? 3 : heat >= 13 ? 2 : heat >= 8 ? 1 : 0;
    }

    /** The bin the weapon fires from next: its linked bin while it has shots, else the first fitting one. */
    public static AmmoMounted ammoFor(Entity shooter, WeaponMounted w) {
        return w.getLinkedAmmo() != null && w.getLinkedAmmo().getUsableShotsLeft() > 0 ? w.getLinkedAmmo()
                : shooter.getAmmo(w).stream().findFirst().orElse(null);
    }

    /** Whether a hit scores by the cluster hits table: missile racks, and cluster rounds. */
    public static boolean isCluster(WeaponType t, AmmoMounted ammo) {
        return t.getDamage() == WeaponType.DAMAGE_BY_CLUSTERTABLE
                || (ammo != null && ammo.getType().getMunitionType().contains(AmmoType.Munitions.M_CLUSTER));
    }

    /** Damage of one hit of the weapon at that range: a cluster's average hits times the damage of each. */
    public static double expectedHitDamage(Entity shooter, WeaponMounted w, int range) {
        WeaponType t = w.getType();
        AmmoMounted ammo = ammoFor(shooter, w);
        if (!isCluster(t, ammo)) {
            return Math.max(0, t.getDamage(range));
        }
        return ammo == null || range > t.getLongRange() ? 0
                : expectedClusterHits(t.getRackSize()) * ammo.getType().getDamagePerShot();
    }

    /** Damage the attack deals on average: the chance to hit times the damage of a hit. */
    public static double getExpectedDamage(Game game, WeaponAttackAction waa, boolean assumeHit) {
        Entity attacker = game.getEntity(waa.getEntityId());
        var target = game.getTarget(waa.getTargetType(), waa.getTargetId());
        if (attacker == null || target == null || attacker.getPosition() == null || target.getPosition() == null
                || !(attacker.getEquipment(waa.getWeaponId()) instanceof WeaponMounted w)) {
            return 0;
        }
        double odds = assumeHit ? 1.0
                : oddsAbove(WeaponAttackAction.toHit(game, waa.getEntityId(), target, waa.getWeaponId(), false)
                        .getValue());
        return odds * expectedHitDamage(attacker, w, attacker.getPosition().distance(target.getPosition()));
    }
}
