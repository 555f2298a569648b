/*
 * Plain stand-in for MegaMek's EntityState: where a unit stands and faces, now or after a
 * planned move.
 */
package megamek.client.bot.princess;

import megamek.common.board.Coords;

/**
 * A unit's (hypothetical) position and facing.
 */
public class EntityState {

    private final Coords position;
    private final int facing;

    public EntityState(Coords position, int facing) {
        this.position = position;
        this.facing = facing;
    }

    public Coords getPosition() {
        return position;
    }

    public int getFacing() {
        return facing;
    }
}
