/*
 * Plain stand-in for MegaMek's DamageProfile: a unit's expected damage per range, summed over its
 * weapons that can fire, each by its damage (cluster racks by their average hits) and the chance to
 * hit at the pilot's gunnery plus the range bracket and minimum range.
 */
package megamek.common.analysis;

import java.util.List;

import megamek.common.ToHitData;
import megamek.common.compute.Compute;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.units.Entity;

/**
 * Expected damage by range, 0 to the longest weapon range.
 */
public final class DamageProfile {

    private final double[] byRange;

    private DamageProfile(double[] byRange) {
        this.byRange = byRange;
    }

    public static DamageProfile of(Entity unit, boolean rearOnly, int gunnery) {
        List<WeaponMounted> firing = unit.getWeaponList().stream()
                .filter(w -> unit.canFire(w) && w.isRearMounted() == rearOnly).toList();
        double[] byRange = new double[firing.stream().mapToInt(w -> w.getType().getLongRange()).max().orElse(0) + 1];
        for (WeaponMounted w : firing) {
            WeaponType t = w.getType();
            // A hit does the same damage at every range up to long range.
            double hit = Compute.expectedHitDamage(unit, w, t.getLongRange());
            for (int r = 1; r <= t.getLongRange(); r++) {
                int target = Compute.addRangeModifiers(new ToHitData(gunnery, "gunnery skill"), t, r).getValue();
                byRange[r] += Compute.oddsAbove(target) * hit;
            }
        }
        return new DamageProfile(byRange);
    }

    public double expectedDamage(int range) {
        return range >= 0 && range < byRange.length ? byRange[range] : 0;
    }

    public boolean hasWeapons() {
        return byRange.length > 1;
    }

    public int maxRange() {
        return byRange.length - 1;
    }

    public int peakExpectedRange() {
        int best = 0;
        for (int r = 1; r < byRange.length; r++) {
            best = byRange[r] > byRange[best] ? r : best;
        }
        return best;
    }

    public double peakExpectedDamage() {
        return byRange[peakExpectedRange()];
    }
}
