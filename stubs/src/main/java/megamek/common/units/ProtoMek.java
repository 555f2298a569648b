/*
 * Plain stand-in for MegaMek's ProtoMek: a small Clan unit with head, torso, arms, legs and main
 * gun locations.
 */
package megamek.common.units;

/**
 * A ProtoMek.
 */
public class ProtoMek extends Entity {

    private static final String[] ABBRS = { "HD", "T", "RA", "LA", "L", "MG" };

    public ProtoMek() {
        super(ABBRS.length);
    }

    @Override
    public String[] getLocationAbbrs() {
        return ABBRS;
    }
}
