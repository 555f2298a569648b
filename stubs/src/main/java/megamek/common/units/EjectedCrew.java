/*
 * Plain stand-in for MegaMek's EjectedCrew: the crew of a unit that ejected, on foot as a single
 * conventional infantry location, owned by the unit's owner.
 */
package megamek.common.units;

/**
 * Crew on foot after ejecting.
 */
public class EjectedCrew extends Entity {

    private static final String[] ABBRS = { "Crew" };

    public EjectedCrew(Entity from) {
        super(1);
        setChassisAndModel(from.getCrew() == null ? "Ejected Crew" : from.getCrew().getName(), "(ejected)");
        setOwner(from.getOwner());
        setGame(from.getGame());
        setCrew(from.getCrew());
        setPosition(from.getPosition());
        setBoardId(from.getBoardId());
        initializeInternal(1, 0);
    }

    @Override
    public String[] getLocationAbbrs() {
        return ABBRS;
    }

    @Override
    public int getOriginalWalkMP() {
        return 1;
    }

    @Override
    public boolean isConventionalInfantry() {
        return true;
    }
}
