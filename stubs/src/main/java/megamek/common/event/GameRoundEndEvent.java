/*
 * Plain stand-in for MegaMek's end-of-round event: a round of the game is over, its end phase done
 * and its report posted; a listener may still end the game before the next round.
 */
package megamek.common.event;

/**
 * The end of a round.
 */
public class GameRoundEndEvent extends GameEvent {

    private final int round;

    public GameRoundEndEvent(Object source, int round) {
        super(source);
        this.round = round;
    }

    public int getRound() {
        return round;
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gameRoundEnd(this);
    }
}
