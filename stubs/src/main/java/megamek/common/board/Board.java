/*
 * Plain stand-in for MegaMek's Board: a width by height grid of hexes with an id and the buildings
 * standing on it. Generating a board is left to whoever fills it through these setters.
 */
package megamek.common.board;

import java.util.ArrayList;
import java.util.List;

import megamek.common.Hex;
import megamek.common.units.Building;
import megamek.common.units.IBuilding;

/**
 * A map board: hexes addressed by 0-based column and row, and its buildings.
 */
public class Board {

    private final int width;
    private final int height;
    private final Hex[] hexes;
    private int boardId;
    private final List<Building> buildings = new ArrayList<>();

    /** A flat board of bare level-0 hexes. */
    public Board(int width, int height) {
        this.width = width;
        this.height = height;
        hexes = new Hex[width * height];
        for (int i = 0; i < hexes.length; i++) {
            hexes[i] = new Hex();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public boolean contains(Coords c) {
        return c != null && c.getX() >= 0 && c.getY() >= 0 && c.getX() < width && c.getY() < height;
    }

    /** The hex, null off the board. */
    public Hex getHex(int x, int y) {
        return contains(new Coords(x, y)) ? hexes[y * width + x] : null;
    }

    public Hex getHex(Coords c) {
        return c == null ? null : getHex(c.getX(), c.getY());
    }

    /** Puts a building of that CF, armour and height on the hex, marking the hex as a building. */
    public Building addBuilding(Coords c, int cf, int armor, int floors) {
        Building b = new Building(c, cf, armor);
        buildings.add(b);
        getHex(c).setTerrain(Hex.BUILDING, floors);
        return b;
    }

    public List<Building> getBuildings() {
        return buildings;
    }

    /** The building covering that hex, or null. */
    public IBuilding getBuildingAt(Coords c) {
        for (Building b : buildings) {
            if (b.getCoords().contains(c)) {
                return b;
            }
        }
        return null;
    }
}
