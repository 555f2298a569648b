/*
 * Plain stand-in for MegaMek's GameEvent: something that happened in a game, which hands itself
 * to the matching method of each listener.
 */
package megamek.common.event;

import java.util.EventObject;

/**
 * A game event.
 */
public abstract class GameEvent extends EventObject {

    protected GameEvent(Object source) {
        super(source);
    }

    /** Calls the listener's method for this kind of event. */
    public abstract void fireEvent(GameListener listener);
}
