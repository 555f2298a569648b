/*
 * Plain stand-in for MegaMek's Tank: a vehicle with body, front, right, left and rear locations
 * and an optional turret, structure of a tenth of its tonnage in each, no heat of its own, and
 * equipment taking one slot per item.
 */
package megamek.common.units;

import megamek.common.compute.ComputeArc;

/**
 * A combat vehicle.
 */
public class Tank extends Entity {

    public static final int LOC_BODY = 0;
    public static final int LOC_FRONT = 1;
    public static final int LOC_RIGHT = 2;
    public static final int LOC_LEFT = 3;
    public static final int LOC_REAR = 4;
    public static final int LOC_TURRET = 5;

    private static final String[] ABBRS = { "BD", "FR", "RS", "LS", "RR", "TU" };

    public Tank(boolean turret) {
        super(turret ? 6 : 5);
    }

    public boolean hasTurret() {
        return locations() > LOC_TURRET;
    }

    @Override
    public String[] getLocationAbbrs() {
        return ABBRS;
    }

    /** Structure of a tenth of the tonnage, rounded up, in every location. */
    @Override
    public void autoSetInternal() {
        for (int loc = 0; loc < locations(); loc++) {
            initializeInternal((int) Math.ceil(getWeight() / 10), loc);
        }
    }

    /** A vehicle's front is the 60 degrees around its facing. */
    @Override
    protected int frontHalfArc() {
        return 30;
    }

    /** The side struck, or the turret on 10 to 12 when there is one. */
    @Override
    public int getHitLocation(int side, int roll) {
        return hasTurret() && roll >= 10 ? LOC_TURRET
                : new int[] { LOC_FRONT, LOC_REAR, LOC_LEFT, LOC_RIGHT }[side];
    }

    @Override
    public boolean canChangeSecondaryFacing() {
        return hasTurret() && !isLocationBad(LOC_TURRET);
    }

    @Override
    public int getWeaponArc(int equipmentNum) {
        return getEquipment(equipmentNum).getLocation() == LOC_TURRET ? ComputeArc.ARC_360
                : getEquipment(equipmentNum).getLocation() == LOC_REAR ? ComputeArc.ARC_REAR
                : super.getWeaponArc(equipmentNum);
    }

    /** Any location but the turret lost, or the crew dead. */
    @Override
    public boolean hasFatalDamage() {
        for (int loc = LOC_BODY; loc <= LOC_REAR; loc++) {
            if (isLocationBad(loc)) {
                return true;
            }
        }
        return super.hasFatalDamage();
    }

    /** The armour of any side gone, or the turret lost. */
    @Override
    protected boolean hasCripplingDamage() {
        for (int loc = LOC_FRONT; loc < locations(); loc++) {
            if (getOArmor(loc) > 0 && getArmor(loc) == 0 || isLocationBad(loc)) {
                return true;
            }
        }
        return false;
    }
}
