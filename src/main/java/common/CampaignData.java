/*
 * The campaign data the client loads at start from its data file through MMNetXStream: the
 * houses and the planets. Lookups walk the two short lists; an unknown id or name gives null.
 */
package common;

import java.util.ArrayList;
import java.util.List;

/**
 * The houses and planets of the campaign.
 */
public class CampaignData {

    private List<House> houses = new ArrayList<>();
    private List<Planet> planets = new ArrayList<>();

    /** @return the house with this id, or null when the campaign has none. */
    public House getHouse(final int id) {
        for (House house : houses) {
            if (house.id == id) {
                return house;
            }
        }
        return null;
    }

    /** @return the planet with this id, or null when the campaign has none. */
    public Planet getPlanet(final int id) {
        for (Planet planet : planets) {
            if (planet.getId() == id) {
                return planet;
            }
        }
        return null;
    }

    /** @return the planet with this name, or null when the campaign has none. */
    public Planet getPlanetByName(final String name) {
        for (Planet planet : planets) {
            if (planet.getName().equals(name)) {
                return planet;
            }
        }
        return null;
    }
}
