/*
 * Plain stand-in for MegaMek's IBuilding: a building's per-hex construction factor and armour.
 */
package megamek.common.units;

import megamek.common.board.Coords;

/**
 * What attacks and bots read of a building.
 */
public interface IBuilding {

    boolean hasCFIn(Coords c);

    /** Construction factor left in that hex, 0 when none. */
    int getCurrentCF(Coords c);

    /** Armour left in that hex, 0 when none. */
    int getArmor(Coords c);

    /** Damage to this building is multiplied by this. */
    double getDamageToScale();
}
