/*
 * Plain stand-in for MegaMek's Hex: one board hex with its ground level and the terrains on it,
 * each an int code with a level. The codes the project reads are named below.
 */
package megamek.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * A hex: ground level plus terrain codes with levels.
 */
public class Hex {

    /** Woods; level 1 light, 2 heavy. */
    public static final int WOODS = 1;
    /** Water; level = depth. */
    public static final int WATER = 2;
    public static final int JUNGLE = 5;
    /** Smoke; level 1 or 3 light, 2 or 4 heavy. */
    public static final int SMOKE = 20;
    /** Building; level = number of floors. */
    public static final int BUILDING = 24;
    /** Height of woods or jungle foliage above the ground. */
    public static final int FOLIAGE_ELEV = 54;

    private int level;
    private final Map<Integer, Integer> terrains = new TreeMap<>();

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean containsTerrain(int type) {
        return terrains.containsKey(type);
    }

    /** The terrain's level, 0 when absent. */
    public int terrainLevel(int type) {
        return terrains.getOrDefault(type, 0);
    }

    /** Adds the terrain or changes its level. */
    public void setTerrain(int type, int terrainLevel) {
        terrains.put(type, terrainLevel);
    }

    public void removeTerrain(int type) {
        terrains.remove(type);
    }

    /** Water depth, 0 on dry ground. */
    public int depth() {
        return terrainLevel(WATER);
    }
}
