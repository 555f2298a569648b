/*
 * Plain stand-in for MegaMek's GamePlayerChatEvent: a chat line reached the game, as it is shown
 * (a player's line reads "name: text"; the server's start with "***Server: ").
 */
package megamek.common.event.player;

import megamek.common.event.GameEvent;
import megamek.common.event.GameListener;

/**
 * A chat line.
 */
public class GamePlayerChatEvent extends GameEvent {

    private final String message;

    public GamePlayerChatEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gamePlayerChat(this);
    }
}
