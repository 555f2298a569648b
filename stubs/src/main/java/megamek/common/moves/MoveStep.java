/*
 * Plain stand-in for MegaMek's MoveStep: one step of a move path, with where it leaves the unit
 * (hex, facing, elevation, prone or not), the MP spent up to and including it, and whether the
 * rules allow it.
 */
package megamek.common.moves;

import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;

/**
 * A move step.
 *
 * @param position where the unit stands after the step
 * @param mpUsed MP spent on the path so far
 * @param legal whether this step and all before it are allowed
 */
public record MoveStep(MoveStepType type, Coords position, int facing, int elevation, int mpUsed,
        boolean prone, boolean legal) {

    public MoveStepType getType() {
        return type;
    }

    public Coords getPosition() {
        return position;
    }

    public int getFacing() {
        return facing;
    }

    public int getElevation() {
        return elevation;
    }

    public int getMpUsed() {
        return mpUsed;
    }

    public boolean isProne() {
        return prone;
    }

    public boolean isLegal() {
        return legal;
    }
}
