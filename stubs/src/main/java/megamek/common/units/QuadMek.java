/*
 * Plain stand-in for MegaMek's QuadMek: a four-legged 'Mek, whose locations 4 and 5 are the front
 * legs; it cannot twist its torso.
 */
package megamek.common.units;

/**
 * A four-legged 'Mek.
 */
public class QuadMek extends Mek {

    private static final String[] ABBRS = { "HD", "CT", "RT", "LT", "FRL", "FLL", "RRL", "RLL" };

    public QuadMek(int cockpitType) {
        super(cockpitType, true);
    }

    @Override
    public String[] getLocationAbbrs() {
        return ABBRS;
    }

    @Override
    public boolean isArm(int loc) {
        return false;
    }

    @Override
    public boolean canChangeSecondaryFacing() {
        return false;
    }
}
