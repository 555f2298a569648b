/*
 * Plain stand-in for MegaMek's BipedMek: a two-legged 'Mek with two arms.
 */
package megamek.common.units;

/**
 * A two-legged 'Mek.
 */
public class BipedMek extends Mek {

    private static final String[] ABBRS = { "HD", "CT", "RT", "LT", "RA", "LA", "RL", "LL" };

    public BipedMek(int cockpitType) {
        super(cockpitType, false);
    }

    @Override
    public String[] getLocationAbbrs() {
        return ABBRS;
    }
}
