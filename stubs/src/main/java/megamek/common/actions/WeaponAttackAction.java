/*
 * Plain stand-in for MegaMek's WeaponAttackAction: one weapon fired at one target, which may be
 * retargeted before it is resolved, and the to-hit number of such a shot.
 */
package megamek.common.actions;

import megamek.common.LosEffects;
import megamek.common.ToHitData;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.compute.ComputeArc;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.BuildingTarget;
import megamek.common.units.Entity;
import megamek.common.units.Mek;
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

    /**
     * The shot's target number: gunnery, range bracket (medium +2, long +4, inside minimum range
     * +1 per hex short of it and one more), attacker movement and heat, target movement (or -4
     * for an immobile unit or a building), a prone target (-2 adjacent, else +1), cover from the
     * line of sight, the shooter being prone and sensor hits. Impossible for a shooter that is out
     * of action, a weapon that is damaged or has no ammo, or a target out of range, arc or sight.
     */
    public static ToHitData toHit(Game game, int attackerId, Targetable target, int weaponId, boolean isStrafing) {
        Entity ae = game.getEntity(attackerId);
        String no = ae == null || ae.getPosition() == null || ae.getCrew() == null || ae.isDestroyed()
                || ae.isDoomed() || ae.isShutDown() || !ae.getCrew().isActive() ? "shooter out of action"
                : !(ae.getEquipment(weaponId) instanceof WeaponMounted w) ? "not a weapon"
                : w.isCrippled() || ae.isLocationBad(w.getLocation()) ? "weapon destroyed"
                : !ae.canFire(w) ? "no ammo"
                : target == null || target.getPosition() == null || target == ae
                        || (target instanceof Entity te && (te.isDestroyed() || te.isDoomed()))
                        || (target instanceof BuildingTarget && !hasBuilding(game, target)) ? "no target"
                : null;
        if (no != null) {
            return new ToHitData(ToHitData.IMPOSSIBLE, no);
        }
        WeaponMounted w = (WeaponMounted) ae.getEquipment(weaponId);
        WeaponType type = w.getType();
        Coords from = ae.getPosition();
        int range = from.distance(target.getPosition());
        if (range == 0 || range > type.getLongRange()) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "out of range");
        }
        if (!ComputeArc.isInArc(from, ae.getSecondaryFacing(), target.getPosition(), ae.getWeaponArc(weaponId))) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "out of arc");
        }
        ToHitData los = LosEffects.calculateLOS(game, ae, target, from, target.getPosition(), false)
                .losModifiers(game);
        ToHitData prone = Compute.getProneMods(game, ae, weaponId);
        if (los.getValue() == ToHitData.IMPOSSIBLE || (prone != null && prone.getValue() == ToHitData.IMPOSSIBLE)) {
            return los.getValue() == ToHitData.IMPOSSIBLE ? los : prone;
        }
        ToHitData toHit = new ToHitData(ae.getCrew().getGunnery(), "gunnery skill");
        Compute.addRangeModifiers(toHit, type, range);
        toHit.addModifier(Compute.getAttackerMovementModifier(game, attackerId).getValue(), "attacker movement");
        toHit.addModifier(Compute.heatModifier(ae.getHeat()), "heat");
        if (target instanceof Entity te) {
            toHit.addModifier(Compute.getTargetMovementModifier(game, te).getValue(), "target movement");
            if (te.isProne()) {
                toHit.addModifier(range == 1 ? -2 : 1, "target prone");
            }
        } else {
            toHit.addModifier(-4, "immobile building");
        }
        toHit.addModifier(los.getValue(), "terrain");
        toHit.addModifier(prone == null ? 0 : prone.getValue(), "attacker prone");
        if (ae instanceof Mek mek) {
            toHit.addModifier(2 * mek.getHitCriticals(Mek.SYSTEM_SENSORS), "sensor damage");
        }
        return toHit;
    }

    private static boolean hasBuilding(Game game, Targetable target) {
        Board b = game.getBoard(target);
        return b != null && b.getBuildingAt(target.getPosition()) != null
                && b.getBuildingAt(target.getPosition()).hasCFIn(target.getPosition());
    }
}
