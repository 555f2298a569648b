/*
 * Plain stand-in for the resolution rules of MegaMek's game server: applying a unit's move,
 * resolving a weapon attack or a kick (to-hit roll, hit locations, cluster hits, armour, structure,
 * damage transfer, critical hits, ammo explosions, destruction, building damage and collapse,
 * falls) and the end of a round (heat and shutdown, removing destroyed units, resetting the
 * round's movement). Each step adds plain sentences to the round report.
 */
package megamek.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import megamek.common.CriticalSlot;
import megamek.common.Hex;
import megamek.common.ToHitData;
import megamek.common.actions.EntityAction;
import megamek.common.actions.KickAttackAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.enums.MoveStepType;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.Mounted;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.moves.MoveStep;
import megamek.common.units.Building;
import megamek.common.units.BuildingTarget;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.Mek;
import megamek.common.units.Targetable;

/**
 * Resolves moves, attacks and the end of a round.
 */
public final class BattleRules {

    private BattleRules() {
    }

    // ---- movement

    /**
     * Moves the unit along the path (an illegal path leaves it standing): its hex, facing,
     * elevation, MP used, hexes moved and move type, the move's heat, and done. Getting up takes a
     * piloting roll; failing it is a fall that ends the move. Ejecting abandons a 'Mek. A building
     * floor loaded beyond its CF collapses.
     */
    public static void move(Game game, MovePath path, Random rng, List<String> report) {
        Entity e = path.getEntity();
        if (!path.isMoveLegal()) {
            report.add(e.getDisplayName() + " cannot make that move and stays where it is.");
            path = new MovePath(game, e);
        }
        Coords start = e.getPosition();
        MoveStep at = null;
        int mp = 0;
        for (MoveStep s : path.getStepVector()) {
            mp = s.getMpUsed();
            if (s.getType() == MoveStepType.GET_UP && !pilotingRoll(e, rng, report, "to get up")) {
                fall(e, rng, report);
                break;
            }
            if (s.getType() == MoveStepType.EJECT) {
                report.add("The crew of " + e.getDisplayName() + " ejects and abandons it.");
                e.setDoomed(true);
            }
            at = s;
        }
        if (at != null) {
            e.setPosition(at.getPosition());
            e.setFacing(at.getFacing());
            e.setElevation(at.getElevation());
            e.setProne(at.isProne());
        }
        e.mpUsed = mp;
        e.delta_distance = start == null ? 0 : start.distance(e.getPosition());
        e.moved = mp == 0 ? EntityMovementType.MOVE_NONE : path.isJumping() ? EntityMovementType.MOVE_JUMP
                : mp <= e.getWalkMP() ? EntityMovementType.MOVE_WALK : EntityMovementType.MOVE_RUN;
        e.heatBuildup += switch (e.moved) {
            case MOVE_NONE -> e.getStandingHeat();
            case MOVE_WALK -> e.getWalkHeat();
            case MOVE_JUMP -> e.getJumpHeat(mp);
            default -> e.getRunHeat();
        };
        e.setDone(true);
        String how = switch (e.moved) {
            case MOVE_NONE -> "stays";
            case MOVE_WALK -> "walks";
            case MOVE_JUMP -> "jumps";
            default -> "runs";
        };
        report.add(e.getDisplayName() + " " + how + (mp == 0 ? " in " : " " + e.delta_distance
                + (e.delta_distance == 1 ? " hex (" : " hexes (") + mp + " MP) to ") + e.getPosition()
                + ", facing " + e.getFacing() + ".");
        Board board = game.getBoard(e);
        Hex hex = board == null ? null : board.getHex(e.getPosition());
        if (hex != null && hex.containsTerrain(Hex.BUILDING) && e.getElevation() > 0) {
            double load = game.getEntitiesVector(e.getPosition(), e.getBoardId()).stream()
                    .filter(o -> o.getElevation() == e.getElevation()).mapToDouble(Entity::getWeight).sum();
            if (load > board.getBuildingAt(e.getPosition()).getCurrentCF(e.getPosition())) {
                collapse(game, board, e.getPosition(), rng, report);
            }
        }
    }

    /** Rolls the unit's piloting roll, reporting it; true when it succeeds. */
    private static boolean pilotingRoll(Entity e, Random rng, List<String> report, String what) {
        int need = e.getBasePilotingRoll().getValue();
        int roll = Compute.d6(rng);
        report.add(e.getDisplayName() + " needs " + need + " " + what + ", rolls " + roll
                + (roll >= need ? " and succeeds." : " and fails."));
        return roll >= need;
    }

    /** The unit falls: prone, a tenth of its tonnage per level fallen as damage in five-point groups. */
    private static void fall(Entity e, Random rng, List<String> report) {
        e.setProne(true);
        int damage = (int) Math.ceil(e.getWeight() / 10) * (1 + Math.max(0, e.getElevation()));
        report.add(e.getDisplayName() + " falls and takes " + damage + " damage.");
        for (; damage > 0; damage -= 5) {
            damage(e, e.getHitLocation(0, Compute.d6(rng)), false, Math.min(5, damage), false, rng, report);
        }
        checkDestroyed(e, report);
    }

    // ---- attacks

    /**
     * The to-hit number of a weapon attack (at its target as it stands, so a retargeted attack
     * hits the building) or a kick, taken for all of a phase's attacks before any is resolved.
     */
    public static ToHitData toHit(Game game, EntityAction action) {
        if (action instanceof KickAttackAction kick) {
            return KickAttackAction.toHit(game, kick.getEntityId(), game.getEntity(kick.getTargetId()), kick.getLeg());
        }
        WeaponAttackAction waa = (WeaponAttackAction) action;
        return WeaponAttackAction.toHit(game, waa.getEntityId(), game.getTarget(waa.getTargetType(),
                waa.getTargetId()), waa.getWeaponId(), false);
    }

    /**
     * Resolves a weapon attack or a kick with the to-hit number it had before the phase's attacks,
     * so a unit hit earlier in the phase still makes it. A shot uses ammo (none left: it does not
     * fire) and adds heat; an adjacent building is always hit.
     */
    public static void attack(Game game, EntityAction action, ToHitData toHit, Random rng, List<String> report) {
        if (action instanceof KickAttackAction kick) {
            kick(game, kick, toHit, rng, report);
            return;
        }
        Entity ae = game.getEntity(action.getEntityId());
        if (!(action instanceof WeaponAttackAction waa) || ae == null
                || !(ae.getEquipment(waa.getWeaponId()) instanceof WeaponMounted w)) {
            return;
        }
        Targetable target = game.getTarget(waa.getTargetType(), waa.getTargetId());
        String shot = ae.getDisplayName() + " fires " + w.getName() + " at "
                + (target == null ? "nothing" : target.getDisplayName());
        if (toHit.getValue() > 12) {
            report.add(shot + " but cannot hit (" + toHit.getDesc() + ").");
            return;
        }
        AmmoMounted ammo = null;
        if (w.getType().getAmmoType() != AmmoType.AmmoTypeEnum.NA) {
            ammo = Compute.ammoFor(ae, w);
            if (ammo == null) {
                report.add(shot + " but cannot hit (no ammo).");
                return;
            }
            w.setLinkedAmmo(ammo);
            ammo.setShotsLeft(ammo.getUsableShotsLeft() - 1);
        }
        ae.heatBuildup += w.getCurrentHeat();
        int range = ae.getPosition().distance(target.getPosition());
        int roll = Compute.d6(rng);
        boolean sure = target instanceof BuildingTarget && range <= 1;
        if (!sure && roll < toHit.getValue()) {
            report.add(shot + ": needs " + toHit.getValue() + ", rolls " + roll + " and misses.");
            return;
        }
        List<Integer> groups = new ArrayList<>();
        WeaponType type = w.getType();
        if (Compute.isCluster(type, ammo)) {
            int hits = Compute.calculateClusterHitTableAmount(Compute.d6(rng), type.getRackSize());
            int each = ammo.getType().getDamagePerShot();
            // Long-range missiles strike in groups of five points, the rest one by one.
            int group = ammo.getType().getAmmoType() == AmmoType.AmmoTypeEnum.LRM ? 5 : each;
            for (int left = hits * each; left > 0; left -= group) {
                groups.add(Math.min(left, group));
            }
            report.add(shot + ": needs " + toHit.getValue() + ", rolls " + roll + ", " + hits + " of "
                    + type.getRackSize() + " hit.");
        } else {
            groups.add(type.getDamage(range));
            report.add(shot + ": needs " + toHit.getValue() + ", rolls " + roll + " and hits.");
        }
        if (target instanceof Entity te) {
            int side = te.sideTable(ae.getPosition());
            for (int g : groups) {
                damage(te, te.getHitLocation(side, Compute.d6(rng)), side == 1, g, false, rng, report);
            }
            checkDestroyed(te, report);
        } else {
            damageBuilding(game, target, groups.stream().mapToInt(Integer::intValue).sum(), rng, report);
        }
    }

    /** A kick: damage to a leg (front or rear: either, side: that side's), and a piloting roll for
     *  the 'Mek kicked; a kicker that misses, still standing, must make one too or fall. */
    private static void kick(Game game, KickAttackAction kick, ToHitData toHit, Random rng, List<String> report) {
        Entity ae = game.getEntity(kick.getEntityId());
        Entity te = game.getEntity(kick.getTargetId());
        if (ae == null || te == null) {
            return;
        }
        String what = ae.getDisplayName() + " kicks " + te.getDisplayName();
        if (toHit.getValue() > 12) {
            report.add(what + " but cannot (" + toHit.getDesc() + ").");
            return;
        }
        int roll = Compute.d6(rng);
        if (roll < toHit.getValue()) {
            report.add(what + ": needs " + toHit.getValue() + ", rolls " + roll + " and misses.");
            if (!ae.isProne() && !pilotingRoll(ae, rng, report, "to keep its footing")) {
                fall(ae, rng, report);
            }
            return;
        }
        int damage = KickAttackAction.getDamageFor(ae, kick.getLeg(), te.isConventionalInfantry());
        report.add(what + ": needs " + toHit.getValue() + ", rolls " + roll + " and hits for " + damage + ".");
        int side = te.sideTable(ae.getPosition());
        int loc = !(te instanceof Mek) ? te.getHitLocation(side, Compute.d6(rng))
                : side == 2 ? Mek.LOC_LLEG : side == 3 ? Mek.LOC_RLEG
                : rng.nextBoolean() ? Mek.LOC_RLEG : Mek.LOC_LLEG;
        damage(te, loc, side == 1, damage, false, rng, report);
        if (te instanceof Mek && !te.isDoomed() && !te.isProne() && !pilotingRoll(te, rng, report, "after the kick")) {
            fall(te, rng, report);
        }
        checkDestroyed(te, report);
    }

    // ---- damage

    /**
     * Damage to the location: rear or front armour first (unless internal, as from an exploding
     * bin), then structure, with a critical hit roll when structure is hit; what is left goes to
     * the next location inward, unless CASE holds an internal blast in.
     */
    private static void damage(Entity te, int loc, boolean rear, int damage, boolean internal, Random rng,
            List<String> report) {
        while (damage > 0 && loc != Entity.LOC_NONE) {
            if (!te.isLocationBad(loc)) {
                boolean back = rear && te.hasRearArmor(loc);
                int armor = internal ? 0 : Math.min(damage, te.getArmor(loc, back));
                te.setArmor(te.getArmor(loc, back) - armor, loc, back);
                int structure = Math.min(damage - armor, te.getInternal(loc));
                te.setInternal(te.getInternal(loc) - structure, loc);
                damage -= armor + structure;
                report.add("  " + te.getShortName() + " takes " + (armor + structure) + " in "
                        + te.getLocationAbbr(loc) + (back ? " (rear)" : "") + (structure > 0 ? ", structure "
                        + te.getInternal(loc) + " left" : ", armour " + te.getArmor(loc, back) + " left") + ".");
                if (loc == Mek.LOC_HEAD && te instanceof Mek && te.getCrew() != null) {
                    wound(te, 1, report);
                }
                if (te.isLocationBad(loc)) {
                    destroyLocation(te, loc, report);
                } else if (structure > 0) {
                    criticals(te, loc, rng, report);
                }
                if (internal && te instanceof Mek m && (m.locationHasCase(loc) || m.hasCASEII(loc))) {
                    return;
                }
            }
            loc = te instanceof Mek ? Mek.getInnerLocation(loc) : Entity.LOC_NONE;
        }
    }

    private static void wound(Entity te, int hits, List<String> report) {
        te.getCrew().setHits(te.getCrew().getHits() + hits);
        report.add("  The pilot of " + te.getShortName() + " takes " + hits + " hit(s), " + te.getCrew().getHits()
                + " in all.");
    }

    /** Critical hits on 8+ (8-9 one, 10-11 two, 12 three) to random undamaged slots of the location. */
    private static void criticals(Entity te, int loc, Random rng, List<String> report) {
        int roll = Compute.d6(rng);
        for (int n = roll >= 12 ? 3 : roll >= 10 ? 2 : roll >= 8 ? 1 : 0; n > 0; n--) {
            List<CriticalSlot> open = new ArrayList<>();
            for (int i = 0; i < te.getNumberOfCriticalSlots(loc); i++) {
                CriticalSlot cs = te.getCritical(loc, i);
                if (cs != null && cs.isHittable() && !cs.isDamaged()) {
                    open.add(cs);
                }
            }
            if (open.isEmpty()) {
                return;
            }
            CriticalSlot cs = open.get(rng.nextInt(open.size()));
            cs.setHit(true);
            Mounted<?> m = cs.getMount();
            report.add("  Critical hit on " + te.getShortName() + "'s "
                    + (m == null ? Mek.getSystemName(cs.getIndex()) : m.getName()) + " in "
                    + te.getLocationAbbr(loc) + ".");
            if (m != null) {
                int shots = m.getUsableShotsLeft();
                m.setHit(true);
                if (m.getType() instanceof AmmoType a && shots > 0 && a.isExplosive(null)) {
                    int blast = shots * a.getDamagePerShot() * (a.getAmmoType() == AmmoType.AmmoTypeEnum.LRM
                            || a.getAmmoType() == AmmoType.AmmoTypeEnum.SRM
                            || a.getMunitionType().contains(AmmoType.Munitions.M_CLUSTER) ? a.getRackSize() : 1);
                    m.setShotsLeft(0);
                    report.add("  Its ammunition explodes for " + blast + " damage.");
                    if (te.getCrew() != null) {
                        wound(te, 2, report);
                    }
                    damage(te, loc, false, blast, true, rng, report);
                }
            }
        }
    }

    /** A location with no structure left loses its armour and everything in it; a side torso takes its arm. */
    private static void destroyLocation(Entity te, int loc, List<String> report) {
        report.add("  " + te.getShortName() + "'s " + te.getLocationAbbr(loc) + " is destroyed.");
        te.setArmor(0, loc, false);
        te.setArmor(0, loc, true);
        te.setInternal(0, loc);
        for (int i = 0; i < te.getNumberOfCriticalSlots(loc); i++) {
            CriticalSlot cs = te.getCritical(loc, i);
            if (cs != null) {
                cs.setDestroyed(true);
                if (cs.getMount() != null) {
                    cs.getMount().setDestroyed(true);
                }
            }
        }
        if (te instanceof Mek m && (loc == Mek.LOC_RT || loc == Mek.LOC_LT)) {
            int arm = loc == Mek.LOC_RT ? Mek.LOC_RARM : Mek.LOC_LARM;
            if (m.isArm(arm) && !m.isLocationBad(arm)) {
                destroyLocation(te, arm, report);
            }
        }
    }

    /** Dooms a unit whose damage is fatal. */
    private static void checkDestroyed(Entity te, List<String> report) {
        if (!te.isDoomed() && te.hasFatalDamage()) {
            te.setDoomed(true);
            report.add(te.getDisplayName() + " is destroyed.");
        }
    }

    /**
     * Damage to a building hex, scaled by the building: its armour first, then its CF; at 0 CF it
     * collapses. A hex fallen to an earlier attack of the phase takes none.
     */
    private static void damageBuilding(Game game, Targetable target, int damage, Random rng, List<String> report) {
        Board board = game.getBoard(target);
        Coords c = target.getPosition();
        Building b = (Building) board.getBuildingAt(c);
        if (!b.hasCFIn(c)) {
            return;
        }
        damage = (int) Math.round(damage * b.getDamageToScale());
        int armor = Math.min(damage, b.getArmor(c));
        b.setArmor(c, b.getArmor(c) - armor);
        b.setCurrentCF(c, b.getCurrentCF(c) - (damage - armor));
        report.add("  The building at " + c + " takes " + damage + " damage, CF " + b.getCurrentCF(c) + " left.");
        if (b.getCurrentCF(c) == 0) {
            collapse(game, board, c, rng, report);
        }
    }

    /**
     * The building hex falls in: it is gone, and each unit in it takes a tenth of the CF that stood
     * plus its fall (a tenth of its tonnage per level fallen, in five-point groups).
     */
    private static void collapse(Game game, Board board, Coords c, Random rng, List<String> report) {
        Building b = (Building) board.getBuildingAt(c);
        int crush = (int) Math.ceil(b.getCurrentCF(c) / 10.0);
        b.setCurrentCF(c, 0);
        board.getHex(c).removeTerrain(Hex.BUILDING);
        report.add("The building at " + c + " collapses.");
        for (Entity e : game.getEntitiesVector(c, board.getBoardId())) {
            for (int left = crush; left > 0; left -= 5) {
                damage(e, e.getHitLocation(0, Compute.d6(rng)), false, Math.min(5, left), false, rng, report);
            }
            if (e.getElevation() > 0 && e instanceof Mek) {
                fall(e, rng, report);
            }
            e.setElevation(0);
            checkDestroyed(e, report);
        }
    }

    // ---- end of round

    /**
     * Removes destroyed units from play, settles each 'Mek's heat (the round's build-up plus 5 per
     * engine hit, less what its sinks dissipate), with a shutdown roll from 14 heat (avoided on 4+,
     * 2 more each 4 heat; 30 shuts it down) and a restart roll for a shut-down 'Mek, and resets the
     * round's movement and done flags.
     */
    public static void endOfRound(Game game, Random rng, List<String> report) {
        for (Entity e : game.getEntitiesVector()) {
            if (e.isDoomed() || e.isDestroyed()) {
                e.setDoomed(false);
                e.setDestroyed(true);
                game.removeEntity(e.getId());
                continue;
            }
            if (e instanceof Mek m) {
                e.setHeat(e.getHeat() + e.heatBuildup + 5 * m.getEngineHits() - e.getHeatCapacity());
                int avoid = 4 + 2 * ((e.getHeat() - 14) / 4);
                if (e.getHeat() >= 14 || e.isShutDown()) {
                    int roll = Compute.d6(rng);
                    boolean down = e.getHeat() >= 30 || (e.getHeat() >= 14 && roll < avoid);
                    if (down != e.isShutDown()) {
                        report.add(e.getDisplayName() + " at heat " + e.getHeat()
                                + (down ? " shuts down." : " starts up."));
                    }
                    e.setShutDown(down);
                }
            }
            e.heatBuildup = 0;
            e.setDone(false);
            e.mpUsed = 0;
            e.delta_distance = 0;
            e.moved = EntityMovementType.MOVE_NONE;
        }
    }
}
