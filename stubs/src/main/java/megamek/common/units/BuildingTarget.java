/*
 * Plain stand-in for MegaMek's BuildingTarget: a building hex as an attack target. Its id is
 * built from the board id and the hex, so the same hex always gives the same id.
 */
package megamek.common.units;

import megamek.common.board.Board;
import megamek.common.board.Coords;

/**
 * A building hex being attacked.
 */
public class BuildingTarget implements Targetable {

    private final Coords position;
    private final int boardId;
    private final int id;

    public BuildingTarget(Coords c, Board board, boolean ignite) {
        position = c;
        boardId = board == null ? 0 : board.getBoardId();
        id = idOf(c, boardId);
    }

    /** The target id of that hex on that board. */
    public static int idOf(Coords c, int boardId) {
        return (boardId * 1000 + c.getX()) * 1000 + c.getY();
    }

    /** The board id in a target id made by idOf. */
    public static int boardIdOf(int id) {
        return id / 1_000_000;
    }

    /** The hex in a target id made by idOf. */
    public static Coords coordsOf(int id) {
        return new Coords(id / 1000 % 1000, id % 1000);
    }

    @Override
    public int getTargetType() {
        return TYPE_BUILDING;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Coords getPosition() {
        return position;
    }

    @Override
    public int getBoardId() {
        return boardId;
    }

    @Override
    public String getDisplayName() {
        return "Building " + position;
    }
}
