/*
 * Plain stand-in for MegaMek's WeaponAttackAction: one weapon fired at one target, which may be
 * retargeted before it is resolved, and the to-hit number of such a shot.
 */
package megamek.common.actions;

import megamek.common.ToHitData;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * A weapon attack.
 */
public class WeaponAttackAction implements EntityAction {

    private final int entityId;
    private int targetType;
    private int targetId;
    private final int weaponId;

    public WeaponAttackAction(int entityId, int targetType, int targetId, int weaponId) {
        this.entityId = entityId;
        this.targetType = targetType;
        this.targetId = targetId;
        this.weaponId = weaponId;
    }

    public WeaponAttackAction(WeaponAttackAction other) {
        this(other.entityId, other.targetType, other.targetId, other.weaponId);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    /** Equipment number of the weapon. */
    public int getWeaponId() {
        return weaponId;
    }

    /** Gunnery plus range bracket (medium +2, long +4) and attacker movement; impossible out of range. */
    public static ToHitData toHit(Game game, int attackerId, Targetable target, int weaponId, boolean isStrafing) {
        Entity attacker = game.getEntity(attackerId);
        Coords from = attacker == null ? null : attacker.getPosition();
        if (from == null || target == null || target.getPosition() == null || attacker.getCrew() == null
                || !(attacker.getEquipment(weaponId) instanceof WeaponMounted w)) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "no shot");
        }
        WeaponType type = w.getType();
        int range = from.distance(target.getPosition());
        if (range > type.getLongRange() || w.isCrippled()) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "out of range");
        }
        ToHitData toHit = new ToHitData(attacker.getCrew().getGunnery(), "gunnery skill");
        toHit.addModifier(range > type.getMediumRange() ? 4 : range > type.getShortRange() ? 2 : 0, "range");
        toHit.addModifier(Math.max(0, type.getMinimumRange() - range + 1) * (range <= type.getMinimumRange() ? 1 : 0),
                "minimum range");
        toHit.addModifier(Compute.getAttackerMovementModifier(game, attackerId).getValue(), "attacker movement");
        return toHit;
    }
}
