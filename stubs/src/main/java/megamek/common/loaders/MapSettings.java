/*
 * Plain stand-in for MegaMek's MapSettings: what a battle's board is generated from - its size and
 * medium, how hilly, wooded and wet it is (0..100), and the buildings to place.
 */
package megamek.common.loaders;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for generating a board.
 */
public class MapSettings {

    public static final int MEDIUM_GROUND = 0;
    public static final int MEDIUM_SPACE = 2;

    /** A building on 0-based board column x, row y, with its CF, armour and floors. */
    public record BuildingSpec(int x, int y, int cf, int armor, int floors) {
    }

    private int boardWidth = 16;
    private int boardHeight = 17;
    private int medium = MEDIUM_GROUND;
    private int hilliness;
    private int woodsPercent;
    private int waterPercent;
    private final List<BuildingSpec> buildings = new ArrayList<>();

    public void setBoardSize(int width, int height) {
        boardWidth = width;
        boardHeight = height;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    public int getBoardHeight() {
        return boardHeight;
    }

    public int getMedium() {
        return medium;
    }

    public void setMedium(int medium) {
        this.medium = medium;
    }

    public int getHilliness() {
        return hilliness;
    }

    public void setHilliness(int hilliness) {
        this.hilliness = hilliness;
    }

    public int getWoodsPercent() {
        return woodsPercent;
    }

    public void setWoodsPercent(int woodsPercent) {
        this.woodsPercent = woodsPercent;
    }

    public int getWaterPercent() {
        return waterPercent;
    }

    public void setWaterPercent(int waterPercent) {
        this.waterPercent = waterPercent;
    }

    public List<BuildingSpec> getBuildings() {
        return buildings;
    }

    public void addBuilding(BuildingSpec building) {
        buildings.add(building);
    }
}
