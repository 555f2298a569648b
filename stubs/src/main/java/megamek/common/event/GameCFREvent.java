/*
 * Plain stand-in for MegaMek's GameCFREvent: the server asks a client for a decision (a client
 * feedback request) about its unit whose turn it is.
 */
package megamek.common.event;

/**
 * A client feedback request.
 */
public class GameCFREvent extends GameEvent {

    public GameCFREvent(Object source) {
        super(source);
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gameClientFeedbackRequest(this);
    }
}
