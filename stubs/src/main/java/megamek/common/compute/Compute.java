/*
 * Plain stand-in for MegaMek's Compute: dice odds, movement modifiers, cluster hits and expected
 * damage, in simple forms the rules developer refines.
 */
package megamek.common.compute;

import megamek.common.ToHitData;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.equipment.Mounted;
import megamek.common.equipment.WeaponMounted;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.Mek;

/**
 * Rule computations.
 */
public final class Compute {

    private Compute() {
    }

    /** Chance of rolling target or more on 2d6. */
    public static double oddsAbove(int target) {
        if (target <= 2) {
            return 1.0;
        }
        if (target > 12) {
            return 0.0;
        }
        int ways = 0;
        for (int a = 1; a <= 6; a++) {
            for (int b = 1; b <= 6; b++) {
                ways += (a + b >= target) ? 1 : 0;
            }
        }
        return ways / 36.0;
    }

    /** Hits of a rack of that size for that 2d6 roll. */
    public static int calculateClusterHitTableAmount(int roll, int rackSize) {
        return Math.max(1, Math.min(rackSize, Math.round(rackSize * roll / 12f)));
    }

    /** Attacker modifier for the unit's actual move this round. */
    public static ToHitData getAttackerMovementModifier(Game game, int entityId) {
        return getAttackerMovementModifier(game, entityId, game.getEntity(entityId).moved);
    }

    /** Attacker modifier for a move of that type: walk 1, run 2, jump 3. */
    public static ToHitData getAttackerMovementModifier(Game game, int entityId, EntityMovementType moved) {
        int mod = switch (moved) {
            case MOVE_NONE -> 0;
            case MOVE_WALK, MOVE_VTOL_WALK -> 1;
            case MOVE_JUMP -> 3;
            default -> 2;
        };
        return new ToHitData(mod, "attacker movement");
    }

    /** Target movement modifier for the hexes it moved, +1 when it jumped. */
    public static ToHitData getTargetMovementModifier(int hexesMoved, boolean jumped, boolean airborne, Game game) {
        int mod = hexesMoved <= 2 ? 0 : hexesMoved <= 4 ? 1 : hexesMoved <= 6 ? 2 : hexesMoved <= 9 ? 3
                : hexesMoved <= 17 ? 4 : hexesMoved <= 24 ? 5 : 6;
        return new ToHitData(mod + (jumped ? 1 : 0), "target movement");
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

    /** Damage the attack deals on average: hit chance times damage (cluster racks at an average roll). */
    public static double getExpectedDamage(Game game, WeaponAttackAction waa, boolean assumeHit) {
        Entity attacker = game.getEntity(waa.getEntityId());
        if (attacker == null || !(attacker.getEquipment(waa.getWeaponId()) instanceof WeaponMounted w)) {
            return 0;
        }
        double odds = assumeHit ? 1.0 : oddsAbove(WeaponAttackAction.toHit(game, waa.getEntityId(),
                game.getTarget(waa.getTargetType(), waa.getTargetId()), waa.getWeaponId(), false).getValue());
        int damage = w.getType().getDamage();
        if (damage == megamek.common.equipment.WeaponType.DAMAGE_BY_CLUSTERTABLE) {
            int perMissile = w.getLinkedAmmo() == null ? 1 : w.getLinkedAmmo().getType().getDamagePerShot();
            damage = calculateClusterHitTableAmount(7, w.getType().getRackSize()) * perMissile;
        }
        return odds * damage;
    }
}
