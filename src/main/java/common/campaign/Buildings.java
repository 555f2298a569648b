/*
 * The buildings template of an operation's map, as the BL field of PL|OPS carries it: after the
 * BL tag, one '|'-separated token a building, "x,y,cf,armor,floors", with 0-based board
 * coordinates. BattleSettings hands each building on to the map settings.
 */
package common.campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The buildings to put on a battle map: where each stands, its construction factor, armour and
 * floors.
 */
public class Buildings {

    /** One building of the template. */
    public static final class Building {
        public final int x;
        public final int y;
        public final int cf;
        public final int armor;
        public final int floors;

        Building(final int x, final int y, final int cf, final int armor, final int floors) {
            this.x = x;
            this.y = y;
            this.cf = cf;
            this.armor = armor;
            this.floors = floors;
        }
    }

    private final List<Building> buildings = new ArrayList<>();

    /** Reads every remaining token as one building; a malformed token throws. */
    public void fromString(final StringTokenizer st) {
        while (st.hasMoreTokens()) {
            String[] f = st.nextToken().split(",");
            buildings.add(new Building(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                    Integer.parseInt(f[4].trim())));
        }
    }

    public List<Building> getBuildings() {
        return buildings;
    }
}
