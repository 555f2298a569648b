/*
 * Plain stand-in for MegaMek's GameCFREvent: the server asks a client for a decision (a client
 * feedback request) about one unit.
 */
package megamek.common.event;

/**
 * A client feedback request.
 */
public class GameCFREvent extends GameEvent {

    private final int entityId;

    public GameCFREvent(Object source, int entityId) {
        super(source);
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gameClientFeedbackRequest(this);
    }
}
