/*
 * Plain stand-in for MegaMek's Board: a width by height grid of hexes with an id and the buildings
 * standing on it, and the generation of a board from map settings: hills, lakes and woods grown from
 * random seeds in the amounts the settings ask, then the buildings of the template.
 */
package megamek.common.board;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;

import megamek.common.Hex;
import megamek.common.loaders.MapSettings;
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

    /**
     * A board generated from the settings: hills up to level 3 (more and higher with hilliness),
     * lakes of depth 1 and 2 and woods (a third heavy) each covering about their percentage of the
     * hexes, and each building of the template on its hex, clearing what grew there. Boards in
     * atmosphere or space are left empty. The same settings and seed give the same board.
     */
    public static Board create(MapSettings settings, Random rng) {
        Board board = new Board(settings.getBoardWidth(), settings.getBoardHeight());
        if (settings.getMedium() != MapSettings.MEDIUM_GROUND) {
            return board;
        }
        int area = board.width * board.height;
        for (int hills = area * settings.getHilliness() / 2000; hills > 0; hills--) {
            Coords top = board.randomHex(rng);
            int peak = 1 + rng.nextInt(1 + settings.getHilliness() / 40);
            for (Coords c : top.allAtDistanceOrLess(peak - 1)) {
                Hex h = board.getHex(c);
                if (h != null) {
                    h.setLevel(Math.max(h.getLevel(), peak - top.distance(c)));
                }
            }
        }
        board.grow(rng, area * settings.getWaterPercent() / 100, (h, deep) -> {
            h.setTerrain(Hex.WATER, deep ? 2 : 1);
        });
        board.grow(rng, area * settings.getWoodsPercent() / 100, (h, deep) -> {
            h.setTerrain(Hex.WOODS, rng.nextInt(3) == 0 ? 2 : 1);
            h.setTerrain(Hex.FOLIAGE_ELEV, 2);
        });
        for (MapSettings.BuildingSpec b : settings.getBuildings()) {
            Coords c = new Coords(b.x(), b.y());
            if (board.contains(c) && board.getBuildingAt(c) == null) {
                for (int t : new int[] { Hex.WOODS, Hex.FOLIAGE_ELEV, Hex.WATER }) {
                    board.getHex(c).removeTerrain(t);
                }
                board.addBuilding(c, b.cf(), b.armor(), Math.max(1, b.floors()));
            }
        }
        return board;
    }

    private Coords randomHex(Random rng) {
        return new Coords(rng.nextInt(width), rng.nextInt(height));
    }

    /**
     * Spreads a terrain over about count bare hexes (no water or woods yet) in patches of up to
     * eight grown from random seeds; the first hex of a patch of five or more is its deep heart.
     */
    private void grow(Random rng, int count, BiConsumer<Hex, Boolean> paint) {
        for (int tries = 0; count > 0 && tries < 200; tries++) {
            List<Coords> patch = new ArrayList<>(List.of(randomHex(rng)));
            int size = Math.min(count, 3 + rng.nextInt(6));
            for (int i = 0; i < patch.size() && patch.size() < size; i++) {
                for (int dir = rng.nextInt(6), n = 0; n < 6 && patch.size() < size; n++) {
                    Coords next = patch.get(i).translated(dir + n);
                    if (isBare(next) && !patch.contains(next) && rng.nextBoolean()) {
                        patch.add(next);
                    }
                }
            }
            patch.removeIf(c -> !isBare(c));
            for (Coords c : patch) {
                paint.accept(getHex(c), patch.size() >= 5 && c.equals(patch.get(0)));
            }
            count -= patch.size();
        }
    }

    private boolean isBare(Coords c) {
        Hex h = getHex(c);
        return h != null && !h.containsTerrain(Hex.WATER) && !h.containsTerrain(Hex.WOODS);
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

    public boolean contains(Coords c) {
        return c != null && c.getX() >= 0 && c.getY() >= 0 && c.getX() < width && c.getY() < height;
    }

    /** The hex, null off the board. */
    public Hex getHex(int x, int y) {
        return contains(new Coords(x, y)) ? hexes[y * width + x] : null;
    }

    public Hex getHex(Coords c) {
        return contains(c) ? hexes[c.getY() * width + c.getX()] : null;
    }

    /** Puts a building of that CF, armour and height on the hex, marking the hex as a building. */
    public Building addBuilding(Coords c, int cf, int armor, int floors) {
        Building b = new Building(c, cf, armor);
        buildings.add(b);
        getHex(c).setTerrain(Hex.BUILDING, floors);
        return b;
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
