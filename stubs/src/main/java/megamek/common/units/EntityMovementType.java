/*
 * Plain stand-in for MegaMek's EntityMovementType: how a unit moved this round.
 */
package megamek.common.units;

/**
 * Movement modes of a round's move.
 */
public enum EntityMovementType {
    MOVE_NONE, MOVE_WALK, MOVE_RUN, MOVE_SPRINT, MOVE_JUMP, MOVE_VTOL_WALK, MOVE_VTOL_SPRINT
}
