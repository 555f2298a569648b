/*
 * Plain stand-in for MegaMek's DamageProfile: a unit's expected damage per range, summed over its
 * weapons that can fire, each by its damage and the chance to hit at the pilot's gunnery plus the
 * range bracket.
 */
package megamek.common.analysis;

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
        int max = 0;
        for (WeaponMounted w : unit.getWeaponList()) {
            if (unit.canFire(w) && w.isRearMounted() == rearOnly) {
                max = Math.max(max, w.getType().getLongRange());
            }
        }
        double[] byRange = new double[max + 1];
        for (WeaponMounted w : unit.getWeaponList()) {
            if (!unit.canFire(w) || w.isRearMounted() != rearOnly) {
                continue;
            }
            WeaponType t = w.getType();
            for (int r = 1; r <= t.getLongRange(); r++) {
                int target = gunnery + (r > t.getMediumRange() ? 4 : r > t.getShortRange() ? 2 : 0)
                        + Math.max(0, t.getMinimumRange() - r + 1);
                int damage = t.getDamage(r);
                if (damage == WeaponType.DAMAGE_BY_CLUSTERTABLE) {
                    int perMissile = unit.getAmmo(w).get(0).getType().getDamagePerShot();
                    damage = Compute.calculateClusterHitTableAmount(7, t.getRackSize()) * perMissile;
                }
                byRange[r] += Compute.oddsAbove(target) * damage;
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
