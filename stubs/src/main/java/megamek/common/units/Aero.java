/*
 * Plain stand-in for MegaMek's Aero: an aerospace unit with nose, wings and aft locations, airborne
 * while its altitude (elevation) is above 0.
 */
package megamek.common.units;

/**
 * An aerospace unit.
 */
public class Aero extends Entity {

    private static final String[] ABBRS = { "NOS", "LWG", "RWG", "AFT" };

    public Aero() {
        super(ABBRS.length);
    }

    @Override
    public String[] getLocationAbbrs() {
        return ABBRS;
    }

    @Override
    public boolean isAirborne() {
        return getElevation() > 0;
    }

    @Override
    public boolean isAirborneAeroOnGroundMap() {
        return isAirborne();
    }
}
