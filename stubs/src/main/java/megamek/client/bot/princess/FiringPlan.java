/*
 * Plain stand-in for MegaMek's FiringPlan: the shots one unit plans at one target, with the plan's
 * utility and its expected damage, criticals and kill chance (against 'Meks, from the front
 * hit table).
 */
package megamek.client.bot.princess;

import java.util.ArrayList;
import java.util.function.IntPredicate;
import java.util.function.ToIntBiFunction;

import megamek.common.compute.Compute;
import megamek.common.units.Mek;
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

    /**
     * Expected critical hits on a 'Mek target: for each shot, its hit chance times the chance it lands
     * where its damage gets through the armour, times the chance of a critical roll.
     */
    double getExpectedCriticals() {
        double crits = 0;
        for (WeaponFireInfo shot : this) {
            crits += chanceOf(shot, loc -> true, (mek, loc) -> mek.getArmor(loc))
                    * Compute.oddsAbove(8);
        }
        return crits;
    }

    /** Chance some shot alone destroys a 'Mek target's head or centre torso. */
    double getKillProbability() {
        double survives = 1;
        for (WeaponFireInfo shot : this) {
            survives *= 1 - chanceOf(shot, loc -> loc == Mek.LOC_HEAD || loc == Mek.LOC_CT,
                    (mek, loc) -> mek.getArmor(loc) + mek.getInternal(loc) - 1);
        }
        return 1 - survives;
    }

    /** Hit chance times the chance of landing (from the front) in a chosen location where a hit exceeds the bar. */
    private double chanceOf(WeaponFireInfo shot, IntPredicate chosen,
            ToIntBiFunction<Mek, Integer> bar) {
        if (!(target instanceof Mek mek) || shot.getToHit() == null) {
            return 0;
        }
        double hit = Compute.oddsAbove(shot.getToHit().getValue());
        double damage = hit > 0 ? shot.getExpectedDamage() / hit : 0;
        double chance = 0;
        for (int loc = 0; loc < ProbabilityCalculator.hitProbabilitiesFront.length; loc++) {
            if (chosen.test(loc) && damage > bar.applyAsInt(mek, loc)) {
                chance += ProbabilityCalculator.hitProbabilitiesFront[loc];
            }
        }
        return hit * chance;
    }
}
