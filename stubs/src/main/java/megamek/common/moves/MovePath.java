/*
 * Plain stand-in for MegaMek's MovePath: the steps one unit takes this round, from its current
 * hex, facing and elevation, with each step's MP cost and legality worked out from the board as it
 * is added, and what the path adds up to (final hex, facing, elevation, MP, hexes moved, move type).
 * Ground steps cost 1 MP plus woods or jungle by level, water (depth 1: 1, deeper: 3, 'Meks only),
 * each level climbed or dropped (2 at most for 'Meks, 1 for others) and a building by its CF class;
 * vehicles keep out of water, heavy woods and jungle, and no step enters an enemy's hex. Turns cost
 * 1, getting up 2, going prone 1. A jump costs 1 per hex whatever lies below and passes over enemies,
 * turns are free, and landing on a building puts the unit on its roof.
 */
package megamek.common.moves;

import java.util.Vector;

import megamek.common.Hex;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.IBuilding;
import megamek.common.units.Mek;

/**
 * A unit's move.
 */
public class MovePath {

    /** Identifies paths of one unit ending the same way. */
    public record Key(int entityId, Coords coords, int facing, boolean jumping, boolean prone) {
    }

    /** Cost of a step the unit cannot take. */
    private static final int IMPASSABLE = 1000;

    private final Game game;
    private final Entity entity;
    private final Vector<MoveStep> steps = new Vector<>();
    private boolean jumping;

    public MovePath(Game game, Entity entity) {
        this.game = game;
        this.entity = entity;
    }

    /** A copy to branch from. */
    public MovePath copy() {
        MovePath p = new MovePath(game, entity);
        p.steps.addAll(steps);
        p.jumping = jumping;
        return p;
    }

    public Game getGame() {
        return game;
    }

    public Entity getEntity() {
        return entity;
    }

    private Board board() {
        return game == null ? null : game.getBoard(entity.getBoardId());
    }

    /** Adds a step from where the path stands now, with its cost and legality. */
    public MovePath addStep(MoveStepType type) {
        Board board = board();
        MoveStep last = getLastStep();
        Coords pos = getFinalCoords();
        int facing = getFinalFacing();
        int elevation = getFinalElevation();
        boolean prone = getFinalProne();
        boolean legal = pos != null && board != null && (last == null || last.isLegal())
                && (last == null || last.getType() != MoveStepType.EJECT);
        int cost = 0;
        switch (type) {
            case FORWARDS, BACKWARDS -> {
                Coords next = pos == null ? null : pos.translated(type == MoveStepType.FORWARDS ? facing : facing + 3);
                legal = legal && !prone && !(jumping && type == MoveStepType.BACKWARDS) && board.contains(next);
                if (legal) {
                    int to = elevationIn(board.getHex(next), jumping ? Integer.MAX_VALUE
                            : board.getHex(pos).getLevel() - board.getHex(next).getLevel());
                    cost = jumping ? 1 : enterCost(board, pos, elevation, next, to);
                    elevation = to;
                }
                pos = next;
            }
            case TURN_LEFT, TURN_RIGHT -> {
                facing = (facing + (type == MoveStepType.TURN_LEFT ? 5 : 1)) % 6;
                cost = jumping ? 0 : 1;
                legal &= !prone;
            }
            case GET_UP -> {
                cost = 2;
                legal &= prone;
                prone = false;
            }
            case GO_PRONE -> {
                cost = 1;
                legal &= !prone && !jumping && entity instanceof Mek;
                prone = true;
            }
            case START_JUMP -> {
                legal &= steps.isEmpty() && !prone && entity.getJumpMP() > 0;
                jumping = true;
            }
            case EJECT -> legal &= entity instanceof Mek && entity.getCrew() != null && entity.getCrew().isActive();
        }
        // No walking through an enemy; jumps pass over.
        legal = legal && (jumping || game.getEntitiesVector(pos, entity.getBoardId()).stream()
                .noneMatch(e -> e.isEnemyOf(entity)));
        steps.add(new MoveStep(type, pos, facing, elevation, getMpUsed() + cost, prone, legal && cost < IMPASSABLE));
        return this;
    }

    /**
     * Elevation of the unit in the hex: below the surface in water, 0 on the ground, in a building
     * at the floor it walks in on (climb levels above the building's ground) or on the roof.
     */
    private int elevationIn(Hex h, int climb) {
        if (h.containsTerrain(Hex.BUILDING)) {
            return Math.max(0, Math.min(h.terrainLevel(Hex.BUILDING), climb));
        }
        return -h.depth();
    }

    /** MP to walk from one hex into the next (at that elevation), IMPASSABLE where the unit cannot go. */
    private int enterCost(Board board, Coords from, int fromElevation, Coords to, int toElevation) {
        Hex a = board.getHex(from);
        Hex b = board.getHex(to);
        boolean mek = entity instanceof Mek;
        // Leaving a building from an upper floor takes the way down inside it first.
        int cost = 1 + (a.containsTerrain(Hex.BUILDING) ? Math.max(0, fromElevation) : 0);
        int climb = Math.abs(b.getLevel() + Math.max(0, toElevation) - a.getLevel());
        if (climb > (mek ? 2 : 1) || (!mek && (b.depth() > 0 || b.terrainLevel(Hex.WOODS) > 1
                || b.containsTerrain(Hex.JUNGLE)))) {
            return IMPASSABLE;
        }
        cost += climb + b.terrainLevel(Hex.WOODS) + b.terrainLevel(Hex.JUNGLE);
        cost += b.depth() == 0 ? 0 : b.depth() == 1 ? 1 : 3;
        IBuilding building = b.containsTerrain(Hex.BUILDING) ? board.getBuildingAt(to) : null;
        if (building != null && building.hasCFIn(to)) {
            int cf = building.getCurrentCF(to);
            cost += cf <= 15 ? 1 : cf <= 40 ? 2 : cf <= 90 ? 3 : 4;
        }
        return cost;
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
        return steps.isEmpty() ? entity.getElevation() : getLastStep().getElevation();
    }

    /** Whether the unit lies prone at the end. */
    public boolean getFinalProne() {
        return steps.isEmpty() ? entity.isProne() : getLastStep().isProne();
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
        return new Key(entity.getId(), getFinalCoords(), getFinalFacing(), jumping, getFinalProne());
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

    /**
     * Every step allowed (the last step's legality covers those before it), within the MP of the
     * move (jump MP, at least 1, walk MP when stepping backwards, else run MP) and no ending in
     * another unit's hex; a unit that cannot move may only stand or eject.
     */
    public boolean isMoveLegal() {
        if (steps.isEmpty()) {
            return true;
        }
        if (!getLastStep().isLegal()
                || (entity.isImmobile() && !(steps.size() == 1 && getLastStep().getType() == MoveStepType.EJECT))) {
            return false;
        }
        boolean backwards = steps.stream().anyMatch(s -> s.getType() == MoveStepType.BACKWARDS);
        int limit = jumping ? entity.getJumpMP() : backwards ? entity.getWalkMP() : entity.getRunMP();
        Coords end = getFinalCoords();
        return getMpUsed() <= limit && (!jumping || getMpUsed() > 0) && (end.equals(entity.getPosition())
                || game.getEntitiesVector(end, entity.getBoardId()).stream().allMatch(e -> e == entity));
    }
}
