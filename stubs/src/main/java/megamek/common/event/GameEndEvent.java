/*
 * Plain stand-in for MegaMek's game end event: the game is over - why, in which round, and the
 * players of the winning side (none for a draw or an end from outside).
 */
package megamek.common.event;

import java.util.List;

import megamek.common.Player;

/**
 * The end of a game.
 */
public class GameEndEvent extends GameEvent {

    private final String reason;
    private final int round;
    private final List<Player> winners;

    /** The reason is "destroyed", "surrender", "draw", or what the game was told to end for. */
    public GameEndEvent(Object source, String reason, int round, List<Player> winners) {
        super(source);
        this.reason = reason;
        this.round = round;
        this.winners = List.copyOf(winners);
    }

    public String getReason() {
        return reason;
    }

    public int getRound() {
        return round;
    }

    public List<Player> getWinners() {
        return winners;
    }

    @Override
    public String toString() {
        return "ended in round " + round + ": " + reason + (winners.isEmpty() ? "" : ", won by " + winners);
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gameEnd(this);
    }
}
