/*
 * Hooks a game listener that, for each chat event, collects the names of the game's current
 * players and plays the configured chat sound through MWClient when saidByPlayer finds the message
 * starting with some other player's name.
 */
package client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import megamek.client.Client;
import megamek.client.ui.clientGUI.GUIPreferences;
import megamek.common.Player;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.player.GamePlayerChatEvent;

/**
 * Plays the chat bing sound when another player's chat line arrives in a game.
 * Lines from the local player do not bing.
 */
public final class ChatBing {

    private ChatBing() {}

    /**
     * Does this chat line start with another player's name followed by ": "?
     *
     * @param line        the chat line
     * @param playerNames the names of the players in the game
     * @param localName   our own name (its lines don't count)
     */
    public static boolean saidByPlayer(String line, Collection<String> playerNames, String localName) {
        if (line == null) {
            return false;
        }
        // Example: with players "Alice" and "Bob" and local name "alice", "Alice: hi" does not
        // bing because Alice is skipped case-insensitively, while "Bob: hi" does; lines with no
        // player-name prefix never bing.
        for (String name : playerNames) {
            if (name == null || name.isEmpty() || name.equalsIgnoreCase(localName)) {
                continue;
            }
            // The prefix match is case-sensitive and needs both the colon and the space, so
            // "Bob:hi" does not count.
            if ((line.startsWith(name + ": "))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listen to the game's chat: a line from another player plays the chat bing sound.
     */
    public static void install(final Client client, final MWClient mwclient) {
        client.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePlayerChat(GamePlayerChatEvent e) {
                try {
                    // Names are collected on every event, so players who joined or left after
                    // install are covered.
                    List<String> names = new ArrayList<>();
                    for (Player p : client.getGame().getPlayersList()) {
                        names.add(p.getName());
                    }
                    // With no local player yet, local is null and no name is skipped.
                    String local = client.getLocalPlayer() == null ? null : client.getLocalPlayer().getName();
                    if (!saidByPlayer(e.getMessage(), names, local)) {
                        return;
                    }
                    mwclient.doPlaySound(GUIPreferences.getInstance().getSoundBingFilenameChat());
                } catch (Exception ex) {
                    // A chat bing is optional; the chat itself arrives regardless
                }
            }
        });
    }
}
