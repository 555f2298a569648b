/*
 * Plain stand-in for MegaMek's Targetable: anything an attack can aim at (a unit or a building
 * hex), with the target type codes the attack actions carry.
 */
package megamek.common.units;

import megamek.common.board.Coords;

/**
 * An attack target.
 */
public interface Targetable {

    int TYPE_ENTITY = 0;
    int TYPE_BUILDING = 1;

    int getTargetType();

    /** Entity id, or a building hex's stable id. */
    int getId();

    /** Where it stands, null when not on a board. */
    Coords getPosition();

    int getBoardId();

    String getDisplayName();
}
