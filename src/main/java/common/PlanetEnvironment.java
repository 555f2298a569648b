/*
 * The terrain of one map type: its name and the shares of hills, woods and water the battle maps
 * are made with. It travels as one token with no '|' in it, "hilliness,woods,water,name", the name
 * last so that it may hold commas itself.
 */
package common;

/**
 * A map type's terrain, as percentages from 0 to 100 that the map generator follows.
 */
public class PlanetEnvironment {

    private String name;
    private int hilliness;
    private int woods;
    private int water;

    /** Only XStream uses this, when it reads the campaign data file. */
    private PlanetEnvironment() {
    }

    /** Rebuilds an environment from its token; a malformed one throws. */
    public PlanetEnvironment(final String token) {
        String[] f = token.split(",", 4);
        hilliness = Integer.parseInt(f[0].trim());
        woods = Integer.parseInt(f[1].trim());
        water = Integer.parseInt(f[2].trim());
        name = f[3];
    }

    public String getName() {
        return name;
    }

    public int getHilliness() {
        return hilliness;
    }

    public int getWoods() {
        return woods;
    }

    public int getWater() {
        return water;
    }

    /** @return the token form that the constructor reads back. */
    @Override
    public String toString() {
        return hilliness + "," + woods + "," + water + "," + name;
    }
}
