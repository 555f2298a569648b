/*
 * Plain stand-in for MegaMek's building: the hexes of one building, each with its current
 * construction factor and armour, which attacks lower through the setters.
 */
package megamek.common.units;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import megamek.common.board.Coords;

/**
 * A building of one or more hexes.
 */
public class Building implements IBuilding {

    private final Map<Coords, int[]> hexes = new LinkedHashMap<>();

    public Building(Coords c, int cf, int armor) {
        addHex(c, cf, armor);
    }

    /** Extends the building over another hex. */
    public void addHex(Coords c, int cf, int armor) {
        hexes.put(c, new int[] { cf, armor });
    }

    public Set<Coords> getCoords() {
        return hexes.keySet();
    }

    @Override
    public boolean hasCFIn(Coords c) {
        return getCurrentCF(c) > 0;
    }

    @Override
    public int getCurrentCF(Coords c) {
        int[] h = hexes.get(c);
        return h == null ? 0 : h[0];
    }

    @Override
    public int getArmor(Coords c) {
        int[] h = hexes.get(c);
        return h == null ? 0 : h[1];
    }

    public void setCurrentCF(Coords c, int cf) {
        hexes.get(c)[0] = Math.max(0, cf);
    }

    public void setArmor(Coords c, int armor) {
        hexes.get(c)[1] = Math.max(0, armor);
    }

    @Override
    public double getDamageToScale() {
        return 1.0;
    }
}
