/*
 * The map types of one planet: its continents in the order the data file lists them. The
 * recon order and its dialog address a continent by its index in toArray(), and read each one's
 * share of the planet against the sum of all their sizes.
 */
package common;

import java.util.ArrayList;
import java.util.List;

/**
 * The continents of a planet, each one map type with its size.
 */
public class PlanetEnvironments {

    private List<Continent> continents = new ArrayList<>();

    /** @return the sum of the continents' sizes, which each size is a share of. */
    public int getTotalEnivronmentPropabilities() {
        int total = 0;
        for (Continent c : continents) {
            total += c.getSize();
        }
        return total;
    }

    /** @return the continents, in index order. */
    public Continent[] toArray() {
        return continents.toArray(new Continent[0]);
    }
}
