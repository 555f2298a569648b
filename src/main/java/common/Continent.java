/*
 * One map type of a planet: its terrain (a PlanetEnvironment), how large a share of the planet it
 * covers, and the chances of its climate conditions (an AdvancedTerrain).
 */
package common;

/**
 * A continent: one map type of a planet, weighted by its size.
 */
public class Continent {

    /** The weight of this map type among the planet's; a share, not an area. */
    private int size;
    private PlanetEnvironment environment;
    private AdvancedTerrain advancedTerrain;

    public int getSize() {
        return size;
    }

    /** @return the terrain the maps of this type are made with. */
    public PlanetEnvironment getEnvironment() {
        return environment;
    }

    /** @return the chances of the climate conditions; null when it has none. */
    public AdvancedTerrain getAdvancedTerrain() {
        return advancedTerrain;
    }
}
