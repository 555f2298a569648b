/*
 * Plain stand-in for MegaMek's FiringPlan: the shots one unit plans at one target, with the plan's
 * utility and its expected damage, criticals and kill chance.
 */
package megamek.client.bot.princess;

import java.util.ArrayList;

import megamek.common.units.Targetable;

/**
 * Planned shots at one target.
 */
public class FiringPlan extends ArrayList<WeaponFireInfo> {

    private final Targetable target;
    private double utility;

    public FiringPlan(Targetable target) {
        this.target = target;
    }

    public Targetable getTarget() {
        return target;
    }

    public double getUtility() {
        return utility;
    }

    public void setUtility(double utility) {
        this.utility = utility;
    }

    public double getExpectedDamage() {
        return stream().mapToDouble(WeaponFireInfo::getExpectedDamage).sum();
    }

    public int getHeat() {
        return stream().mapToInt(w -> w.getWeapon().getCurrentHeat()).sum();
    }

    /** Expected critical hits: none are estimated in this stand-in. */
    double getExpectedCriticals() {
        return 0;
    }

    /** Chance the plan destroys the target: none is estimated in this stand-in. */
    double getKillProbability() {
        return 0;
    }
}
