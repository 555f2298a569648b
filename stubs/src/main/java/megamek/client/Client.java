/*
 * Plain stand-in for MegaMek's Client: a participant of a hosted game under a name, holding its
 * copy of the game and knowing which player it plays. The game server stand-in connects it.
 */
package megamek.client;

import megamek.common.Player;
import megamek.common.game.Game;
import megamek.common.game.GameTurn;

/**
 * A game client.
 */
public class Client {

    protected Game game = new Game();
    private final String name;
    private final String host;
    private final int port;
    private int localPlayerNumber = -1;

    public Client(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Game getGame() {
        return game;
    }

    public int getLocalPlayerNumber() {
        return localPlayerNumber;
    }

    public void setLocalPlayerNumber(int id) {
        localPlayerNumber = id;
    }

    /** This client's player, null until the game knows it. */
    public Player getLocalPlayer() {
        return game.getPlayer(localPlayerNumber);
    }

    /** The current turn when it is this client's, else null. */
    public GameTurn getMyTurn() {
        GameTurn turn = game.getTurn();
        return (turn != null && turn.getPlayerId() == localPlayerNumber) ? turn : null;
    }

    /** Sends a chat line (or a /command) to the game server; none is connected in this stand-in yet. */
    public void sendChat(String message) {
    }
}
