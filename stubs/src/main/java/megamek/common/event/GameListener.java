/*
 * Plain stand-in for MegaMek's GameListener: what a game tells those who listen to it. Every
 * method does nothing unless overridden.
 */
package megamek.common.event;

import megamek.common.event.player.GamePlayerChatEvent;

/**
 * Listens to a game.
 */
public interface GameListener {

    default void gamePhaseChange(GamePhaseChangeEvent e) {
    }

    default void gamePlayerChat(GamePlayerChatEvent e) {
    }

    default void gameClientFeedbackRequest(GameCFREvent e) {
    }

    default void gameRoundEnd(GameRoundEndEvent e) {
    }

    default void gameEnd(GameEndEvent e) {
    }
}
