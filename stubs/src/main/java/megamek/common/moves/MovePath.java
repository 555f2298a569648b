/*
 * Plain stand-in for MegaMek's MovePath: the steps one unit takes this round, from its current
 * hex and facing, and what they add up to (final hex, facing, MP, hexes moved, move type). Each
 * step costs 1 MP (getting up 2, jumping 1 per hex); terrain costs are the rules developer's.
 */
package megamek.common.moves;

import java.util.Vector;

import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;

/**
 * A unit's move.
 */
public class MovePath {

    /** Identifies paths ending the same way. */
    public record Key(Coords coords, int facing, boolean jumping) {
    }

    private final Game game;
    private final Entity entity;
    private final Vector<MoveStep> steps = new Vector<>();
    private boolean jumping;

    public MovePath(Game game, Entity entity) {
        this.game = game;
        this.entity = entity;
    }

    public Game getGame() {
        return game;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Adds a step from where the path stands now. */
    public MovePath addStep(MoveStepType type) {
        Coords pos = getFinalCoords();
        int facing = getFinalFacing();
        int cost = 1;
        switch (type) {
            case FORWARDS -> pos = pos == null ? null : pos.translated(facing);
            case BACKWARDS -> pos = pos == null ? null : pos.translated(facing + 3);
            case TURN_LEFT -> facing = (facing + 5) % 6;
            case TURN_RIGHT -> facing = (facing + 1) % 6;
            case GET_UP -> cost = 2;
            case GO_PRONE -> cost = 1;
            case START_JUMP -> {
                jumping = true;
                cost = 0;
            }
            default -> cost = 0;
        }
        if (jumping && (type == MoveStepType.TURN_LEFT || type == MoveStepType.TURN_RIGHT)) {
            cost = 0;
        }
        steps.add(new MoveStep(type, pos, facing, getMpUsed() + cost));
        return this;
    }

    public Vector<MoveStep> getStepVector() {
        return steps;
    }

    /** The last step, null for an empty path. */
    public MoveStep getLastStep() {
        return steps.isEmpty() ? null : steps.lastElement();
    }

    public Coords getFinalCoords() {
        return steps.isEmpty() ? entity.getPosition() : getLastStep().getPosition();
    }

    public int getFinalFacing() {
        return steps.isEmpty() ? entity.getFacing() : getLastStep().getFacing();
    }

    public int getFinalElevation() {
        return entity.getElevation();
    }

    public int getFinalBoardId() {
        return entity.getBoardId();
    }

    public int getMpUsed() {
        return steps.isEmpty() ? 0 : getLastStep().getMpUsed();
    }

    /** Hexes between the start and the end of the path. */
    public int getHexesMoved() {
        Coords from = entity.getPosition();
        Coords to = getFinalCoords();
        return from == null || to == null ? 0 : from.distance(to);
    }

    public boolean isJumping() {
        return jumping;
    }

    public boolean isAirborne() {
        return entity.isAirborne();
    }

    public Key getKey() {
        return new Key(getFinalCoords(), getFinalFacing(), jumping);
    }

    /** None for no MP spent, jump, or the least of walk, run and sprint that covers the MP. */
    public EntityMovementType getLastStepMovementType() {
        int mp = getMpUsed();
        if (mp == 0) {
            return EntityMovementType.MOVE_NONE;
        }
        if (jumping) {
            return EntityMovementType.MOVE_JUMP;
        }
        return mp <= entity.getWalkMP() ? EntityMovementType.MOVE_WALK
                : mp <= entity.getRunMP() ? EntityMovementType.MOVE_RUN : EntityMovementType.MOVE_SPRINT;
    }

    /** Within the unit's MP for its move type, on the board, and no getting up unless prone. */
    public boolean isMoveLegal() {
        boolean wasProne = entity.isProne();
        for (MoveStep s : steps) {
            if (s.getType() == MoveStepType.GET_UP && !wasProne) {
                return false;
            }
            wasProne = s.getType() == MoveStepType.GO_PRONE || (wasProne && s.getType() != MoveStepType.GET_UP);
            if (s.getPosition() != null && game != null && game.getBoard(entity.getBoardId()) != null
                    && !game.getBoard(entity.getBoardId()).contains(s.getPosition())) {
                return false;
            }
        }
        int limit = jumping ? entity.getJumpMP() : entity.getRunMP();
        return !entity.isImmobile() && getMpUsed() <= limit;
    }
}
