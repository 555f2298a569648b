/*
 * Plain stand-in for MegaMek's GamePlayerChatEvent: a chat line reached the game, as it is shown
 * (a player's line reads "name: text"; the server's start with "***Server: ").
 */
package megamek.common.event.player;

import megamek.common.Player;
import megamek.common.event.GameEvent;
import megamek.common.event.GameListener;

/**
 * A chat line.
 */
public class GamePlayerChatEvent extends GameEvent {

    private final Player player;
    private final String message;

    public GamePlayerChatEvent(Object source, Player player, String message) {
        super(source);
        this.player = player;
        this.message = message;
    }

    /** Who said it, null for the server. */
    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gamePlayerChat(this);
    }
}
