/*
 * Plain stand-in for MegaMek's Client: a participant of a hosted game under a name. connect() joins
 * the game server this program hosts at the client's port (megamek.server.GameServer); the client
 * then shares the hosted game, and sends chat, moves and declared attacks to that server. A plain
 * client plays no turns: it watches, and the server asks it about its units with feedback requests.
 */
package megamek.client;

import java.util.Vector;

import megamek.common.Player;
import megamek.common.actions.EntityAction;
import megamek.common.event.GameListener;
import megamek.common.game.Game;
import megamek.common.game.GameTurn;
import megamek.common.moves.MovePath;
import megamek.server.GameServer;

/**
 * A game client.
 */
public class Client {

    protected Game game = new Game();
    private final String name;
    private final int port;
    private int localPlayerNumber = -1;
    private GameServer server;

    public Client(String name, String host, int port) {
        this.name = name;
        this.port = port;
    }

    /**
     * Joins the game hosted at this client's port as a new player; the listeners added so far move
     * to the hosted game. False when no game is hosted there.
     */
    public boolean connect() {
        GameServer hosting = GameServer.at(port);
        if (hosting == null) {
            return false;
        }
        for (GameListener l : game.getGameListeners()) {
            hosting.getGame().addGameListener(l);
        }
        game = hosting.getGame();
        server = hosting;
        localPlayerNumber = hosting.join(this).getId();
        return true;
    }

    public String getName() {
        return name;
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

    /** This client's player, null until the game knows it. */
    public Player getLocalPlayer() {
        return game.getPlayer(localPlayerNumber);
    }

    /** The current turn when it is this client's, else null. */
    public GameTurn getMyTurn() {
        GameTurn turn = game.getTurn();
        return (turn != null && turn.getPlayerId() == localPlayerNumber) ? turn : null;
    }

    /** Plays this client's turn in the game's current phase; a plain client leaves it to the server. */
    public void takeTurn() {
    }

    /** Sends a chat line, or a /command, to the game server. */
    public void sendChat(String message) {
        if (server != null) {
            server.chat(localPlayerNumber, message);
        }
    }

    /** Sends the move of the unit whose turn it is. */
    public void sendMovementData(MovePath path) {
        if (server != null) {
            server.move(localPlayerNumber, path);
        }
    }

    /** Declares the unit's attacks of this phase (weapon fire or a physical attack). */
    public void sendAttackData(int attackerId, Vector<EntityAction> attacks) {
        if (server != null) {
            server.declare(localPlayerNumber, attackerId, attacks);
        }
    }
}
