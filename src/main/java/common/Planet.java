/*
 * One planet of the campaign: its id and name, its map types (continents) and the houses'
 * control standings. Read and written by XStream through MMNetXStream, where it appears as
 * <planet>; the standings are replaced whole when a PL|PCU line arrives.
 */
package common;

import java.util.HashMap;
import java.util.Map;

/**
 * A planet: where it is fought over, on which map types, and who holds how much of it.
 */
public class Planet {

    private int id;
    private String name;
    private PlanetEnvironments environments = new PlanetEnvironments();
    /** House id to control points; house -1 holds the house-less share. */
    private Map<Integer, Integer> control = new HashMap<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return the planet's map types, each a continent with its share of the planet. */
    public PlanetEnvironments getEnvironments() {
        return environments;
    }

    /** @return the control standings: house id to control points. */
    public Map<Integer, Integer> getControl() {
        return control;
    }

    /** Replaces the control standings whole, as a {@code PL|PCU} line gives them. */
    public void setControl(final Map<Integer, Integer> control) {
        this.control = control;
    }
}
