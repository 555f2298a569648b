/*
 * Plain stand-in for MegaMek's MoveStep: one step of a move path, with where it leaves the unit and
 * the MP spent up to and including it.
 */
package megamek.common.moves;

import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;

/**
 * A move step.
 */
public class MoveStep {

    private final MoveStepType type;
    private final Coords position;
    private final int facing;
    private final int mpUsed;

    public MoveStep(MoveStepType type, Coords position, int facing, int mpUsed) {
        this.type = type;
        this.position = position;
        this.facing = facing;
        this.mpUsed = mpUsed;
    }

    public MoveStepType getType() {
        return type;
    }

    /** Where the unit stands after the step. */
    public Coords getPosition() {
        return position;
    }

    public int getFacing() {
        return facing;
    }

    /** MP spent on the path so far. */
    public int getMpUsed() {
        return mpUsed;
    }
}
