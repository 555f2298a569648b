/*
 * Plain stand-in for MegaMek's GameTurn: whose turn it is within a phase - one player's, who may
 * act with any of their units that has not yet acted.
 */
package megamek.common.game;

import megamek.common.units.Entity;

/**
 * A player's turn.
 */
public class GameTurn {

    private final int playerId;

    public GameTurn(int playerId) {
        this.playerId = playerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    /** A deployed, undestroyed unit of this turn's player that has not acted this phase. */
    public boolean isValidEntity(Entity entity, Game game) {
        return entity != null && entity.getOwnerId() == playerId && !entity.isDone() && entity.isDeployed()
                && !entity.isDestroyed() && !entity.isOffBoard();
    }
}
