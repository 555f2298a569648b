/*
 * Plain stand-in for MegaMek's FireControl: builds a bot unit's firing plan against a target from
 * the weapons that can fire and reach it, most expected damage per point of heat first, within a
 * heat budget, and values it by expected damage times the target's worth (none for an ignored
 * unit). Subclasses adjust plans and worth through its hooks.
 */
package megamek.client.bot.princess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import megamek.common.ToHitData;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.compute.Compute;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.WeaponMounted;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * A bot's fire planning.
 */
public class FireControl {

    /** The fire controls a bot keeps. */
    public enum FireControlType {
        Basic
    }

    protected final Princess owner;

    public FireControl(Princess owner) {
        this.owner = owner;
    }

    /** Most damage the shooter's working weapons deal at that range (cluster racks at an average roll). */
    public static double getMaxDamageAtRange(Entity shooter, int range, boolean useExtremeRange, boolean useLOSRange) {
        double damage = 0;
        for (WeaponMounted w : shooter.getWeaponList()) {
            if (shooter.canFire(w) && range >= 0) {
                damage += damageOf(shooter, w, range);
            }
        }
        return damage;
    }

    private static double damageOf(Entity shooter, WeaponMounted w, int range) {
        return Compute.expectedHitDamage(shooter, w, range);
    }

    /** Whether the shooter has a working missile rack that can fire indirectly. */
    public boolean entityCanIndirectFireMissile(FireControlState state, Entity shooter) {
        return shooter.getWeaponList().stream().anyMatch(w -> shooter.canFire(w)
                && w.getType().getAmmoType() == AmmoType.AmmoTypeEnum.LRM);
    }

    /**
     * The shots at the target that the shooter can make, best damage per heat first, within maxHeat,
     * with the plan's utility.
     */
    protected FiringPlan guessBestFiringPlanUnderHeat(Entity shooter, EntityState shooterState, Targetable target,
            EntityState targetState, int maxHeat, Game game) {
        FiringPlan plan = new FiringPlan(target);
        if (shooter.getPosition() == null) {
            return plan;
        }
        List<WeaponFireInfo> shots = new ArrayList<>();
        int range = target.getPosition() == null ? 0 : shooter.getPosition().distance(target.getPosition());
        for (WeaponMounted w : shooter.getWeaponList()) {
            ToHitData toHit = WeaponAttackAction.toHit(game, shooter.getId(), target, shooter.getEquipmentNum(w), false);
            double expected = Compute.oddsAbove(toHit.getValue()) * damageOf(shooter, w, range);
            if (shooter.canFire(w) && expected > 0) {
                shots.add(new WeaponFireInfo(w, w.getLinkedAmmo(), toHit, expected));
            }
        }
        shots.sort(Comparator.comparingDouble(
                (WeaponFireInfo s) -> -s.getExpectedDamage() / Math.max(0.5, s.getWeapon().getCurrentHeat())));
        int heat = 0;
        for (WeaponFireInfo shot : shots) {
            if (heat + shot.getWeapon().getCurrentHeat() <= maxHeat) {
                plan.add(shot);
                heat += shot.getWeapon().getCurrentHeat();
            }
        }
        plan.setUtility(plan.getExpectedDamage() * calcTargetPotentialDamageMultiplier(target)
                + calcCommandUtility(target) + calcPriorityUnitTargetUtility(target));
        return plan;
    }

    /** Adjusts a plan for triple-strength myomer heat; no unit here has it. */
    protected void applyTsmHeatIncentive(Entity shooter, FiringPlan plan) {
    }

    /** How much damage to this target is worth; ignored units are worth nothing. */
    protected double calcTargetPotentialDamageMultiplier(Targetable target) {
        return owner.getBehaviorSettings().getIgnoredUnitTargets().contains(target.getId()) ? 0 : 1;
    }

    /** Extra utility for shooting a commander. */
    protected double calcCommandUtility(Targetable target) {
        return 0;
    }

    /** Extra utility for shooting a priority target. */
    protected double calcPriorityUnitTargetUtility(Targetable target) {
        return 0;
    }
}
