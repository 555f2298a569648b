/*
 * Plain stand-in for MegaMek's game server: hosts one battle inside this program, found by its port
 * number, for the clients and bots that connect() to that port. It holds the players, their teams
 * and units, deploys the units at their side's edge and plays rounds - initiative, movement, firing,
 * physical attacks and the end phase, each resolved with BattleRules - on its own thread, giving each
 * player with units its turns. It posts the chat and the surrender and victory lines, fires the game
 * events, and ends when a side has no units left, a surrender is accepted, it is told to end, or after
 * its last round, saying how and in which round. One seed makes the same battle.
 */
package megamek.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import megamek.client.Client;
import megamek.client.bot.princess.Princess;
import megamek.common.Player;
import megamek.common.ToHitData;
import megamek.common.actions.EntityAction;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.GamePhase;
import megamek.common.event.GameCFREvent;
import megamek.common.event.GameEndEvent;
import megamek.common.event.GameRoundEndEvent;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.game.Game;
import megamek.common.game.GameTurn;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * A hosted battle.
 */
public class GameServer {

    private static final Map<Integer, GameServer> HOSTED = new ConcurrentHashMap<>();
    private static final String SERVER = "***Server: ";

    /** A chat line waiting to be handled on the battle's thread. */
    private record Line(int playerId, String text) {
    }

    private final int port;
    private final Random rng;
    private final Game game = new Game();
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    private final Queue<Line> chat = new ConcurrentLinkedQueue<>();
    private final Set<Integer> admitsDefeat = new LinkedHashSet<>();
    private final Set<Integer> claimsVictory = new LinkedHashSet<>();
    private final List<EntityAction> declared = new ArrayList<>();
    private final List<String> report = new ArrayList<>();
    private int maxRounds = 30;
    private boolean acted;
    private boolean draining;
    private volatile String endReason;
    private final List<Player> winners = new ArrayList<>();
    private volatile GameEndEvent end;
    private volatile Thread thread;

    private GameServer(int port, long seed) {
        this.port = port;
        rng = new Random(seed);
    }

    /** Hosts a battle at that port; the same seed plays the same battle. */
    public static GameServer host(int port, long seed) {
        GameServer server = new GameServer(port, seed);
        if (HOSTED.putIfAbsent(port, server) != null) {
            throw new IllegalStateException("A battle is already hosted at port " + port);
        }
        return server;
    }

    /** The battle hosted at that port, or null. */
    public static GameServer at(int port) {
        return HOSTED.get(port);
    }

    public Game getGame() {
        return game;
    }

    /** Rounds after which an undecided battle ends as a draw. */
    public void setMaxRounds(int rounds) {
        maxRounds = rounds;
    }

    /** Takes the client in as a new player (a bot player when it is a bot). */
    public synchronized Player join(Client client) {
        int id = game.getPlayersList().stream().mapToInt(Player::getId).max().orElse(-1) + 1;
        Player player = new Player(id, client.getName());
        player.setBot(client instanceof Princess);
        game.addPlayer(player);
        clients.put(id, client);
        return player;
    }

    /** Puts a unit of that player into the battle; one without a position is deployed at the start. */
    public void addUnit(int playerId, Entity unit) {
        unit.setOwner(game.getPlayer(playerId));
        game.addEntity(unit);
    }

    /** Starts the battle on its own thread; the game is made from the map settings when it has no board. */
    public synchronized void start() {
        if (thread != null) {
            throw new IllegalStateException("The battle has started");
        }
        thread = new Thread(this::play, "battle at port " + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the battle for that reason after the current turn (at once when it isn't running). */
    public void end(String reason) {
        if (endReason == null) {
            endReason = reason;
        }
        Thread t = thread;
        if (t == null || !t.isAlive()) {
            finish(reason, List.of());
        }
    }

    /**
     * Ends the battle ("restart") and takes the server back to the lounge with the same players and
     * no units, for the host to add units again and start anew.
     */
    public void restart() throws InterruptedException {
        end("restart");
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            t.join(60_000);
        }
        for (Entity e : game.getEntitiesVector()) {
            game.removeEntity(e.getId());
        }
        game.getOutOfGameEntitiesVector().clear();
        game.setCurrentRound(0);
        game.setPhase(GamePhase.LOUNGE);
        endReason = null;
        // A surrender or claim left from a battle ended mid-round is no part of the new one.
        admitsDefeat.clear();
        claimsVictory.clear();
        winners.clear();
        end = null;
        thread = null;
    }

    /** Waits up to that long for the end; null if the battle is still on. */
    public synchronized GameEndEvent awaitEnd(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (end == null && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        return end;
    }

    /** How the battle ended, null while it is on. */
    public GameEndEvent getEnd() {
        return end;
    }

    /** Stops hosting: the battle ends, and the port is free again. */
    public void close() {
        end("cancelled");
        HOSTED.remove(port, this);
    }

    // ---- what clients send

    /** A chat line or command; handled on the battle's thread between turns while it runs. */
    public void chat(int playerId, String text) {
        chat.add(new Line(playerId, text));
        Thread t = thread;
        if (t == null || !t.isAlive() || t == Thread.currentThread()) {
            drainChat();
        }
    }

    /** The move of the unit whose turn it is; a move out of turn is ignored. */
    public void move(int playerId, MovePath path) {
        if (game.getPhase() == GamePhase.MOVEMENT && mayAct(playerId, path == null ? null : path.getEntity())) {
            BattleRules.move(game, path, rng, report);
            path.getEntity().setDone(true);
            acted = true;
        }
    }

    /** The attacks of the unit whose turn it is, resolved together at the end of the phase. */
    public void declare(int playerId, int attackerId, Vector<EntityAction> attacks) {
        GamePhase phase = game.getPhase();
        Entity attacker = game.getEntity(attackerId);
        if ((phase == GamePhase.FIRING || phase == GamePhase.PHYSICAL) && mayAct(playerId, attacker)) {
            declared.addAll(attacks);
            attacker.setDone(true);
            acted = true;
        }
    }

    private boolean mayAct(int playerId, Entity unit) {
        GameTurn turn = game.getTurn();
        return !acted && turn != null && turn.getPlayerId() == playerId && turn.isValidEntity(unit, game);
    }

    // ---- the battle

    private void play() {
        try {
            deploy();
            while (endReason == null) {
                playRound();
            }
        } catch (RuntimeException ex) {
            report.add("The battle stopped: " + ex);
            ex.printStackTrace();
            endReason = "error";
        }
        finish(endReason, winners);
        drainChat();
    }

    private void deploy() {
        game.setPhase(GamePhase.DEPLOYMENT);
        if (game.getBoard(0) == null) {
            game.setBoard(Board.create(game.getMapSettings(), rng));
        }
        Board board = game.getBoard(0);
        Coords centre = new Coords(board.getWidth() / 2, board.getHeight() / 2);
        List<Player> sides = sides();
        for (Entity e : game.getEntitiesVector()) {
            e.setBoardId(board.getBoardId());
            e.setDeployed(true);
            if (e.getPosition() == null) {
                // A player's starting edge, or else the side's place in the order of sides.
                int edge = e.getOwner().getStartingPos();
                int side = (int) sides.stream().takeWhile(p -> p.isEnemyOf(e.getOwner())).count();
                Coords at = edgeHex(board, edge > 0 ? (edge - 1) % 4 : side % 4);
                e.setPosition(at);
                e.setFacing(at.direction(centre));
            }
        }
    }

    /** A free dry hex on that edge (north, south, west, east), from its middle outwards. */
    private Coords edgeHex(Board board, int edge) {
        int length = edge < 2 ? board.getWidth() : board.getHeight();
        for (int depth = 0; depth < Math.max(board.getWidth(), board.getHeight()); depth++) {
            for (int i = 0; i < length; i++) {
                int along = length / 2 + ((i % 2 == 0) ? i / 2 : -(i / 2 + 1));
                Coords c = switch (edge) {
                    case 0 -> new Coords(along, depth);
                    case 1 -> new Coords(along, board.getHeight() - 1 - depth);
                    case 2 -> new Coords(depth, along);
                    default -> new Coords(board.getWidth() - 1 - depth, along);
                };
                if (board.contains(c) && board.getHex(c).depth() == 0 && game.getEntitiesVector(c).isEmpty()) {
                    return c;
                }
            }
        }
        throw new IllegalStateException("No room on the board");
    }

    private void playRound() {
        game.setCurrentRound(game.getCurrentRound() + 1);
        report.clear();
        report.add("Round " + game.getCurrentRound());
        game.setPhase(GamePhase.INITIATIVE);
        List<Player> order = initiative();
        for (GamePhase phase : new GamePhase[] { GamePhase.MOVEMENT, GamePhase.FIRING, GamePhase.PHYSICAL }) {
            game.setPhase(phase);
            turns(order);
            // All of the phase's attacks are aimed before any lands: they are resolved together.
            List<ToHitData> aims = declared.stream().map(a -> BattleRules.toHit(game, a)).toList();
            for (int i = 0; i < declared.size(); i++) {
                BattleRules.attack(game, declared.get(i), aims.get(i), rng, report);
            }
            declared.clear();
            if (endReason != null) {
                return;
            }
        }
        game.setPhase(GamePhase.END);
        BattleRules.endOfRound(game, rng, report);
        game.setRoundReport(String.join("\n", report));
        game.setPhase(GamePhase.END_REPORT);
        String verdict = verdict();
        claimsVictory.clear();
        admitsDefeat.clear();
        if (verdict == null) {
            game.fireGameEvent(new GameRoundEndEvent(this, game.getCurrentRound()));
        }
        if (endReason == null) {
            endReason = verdict != null ? verdict : game.getCurrentRound() >= maxRounds ? "draw" : null;
        }
    }

    /** Players with units, the lowest initiative roll first (it moves first). */
    private List<Player> initiative() {
        Map<Player, Double> rolls = new HashMap<>();
        StringBuilder line = new StringBuilder("Initiative:");
        for (Player p : game.getPlayersList()) {
            if (!game.getPlayerEntities(p, false).isEmpty()) {
                int roll = rng.nextInt(6) + rng.nextInt(6) + 2;
                rolls.put(p, roll + rng.nextDouble());
                line.append(' ').append(p.getName()).append(' ').append(roll).append(';');
            }
        }
        report.add(line.toString());
        return rolls.keySet().stream().sorted(Comparator.comparing(rolls::get)).toList();
    }

    /** Turns of one unit each, the players taking them in order, until every unit has acted. */
    private void turns(List<Player> order) {
        for (Entity e : game.getEntitiesVector()) {
            e.setDone(false);
        }
        boolean any = true;
        while (any && endReason == null) {
            any = false;
            for (Player p : order) {
                GameTurn turn = new GameTurn(p.getId());
                Entity first = game.getFirstEntity(turn);
                if (first == null || endReason != null) {
                    continue;
                }
                any = true;
                acted = false;
                game.setTurn(turn);
                Client client = clients.get(p.getId());
                if (client instanceof Princess) {
                    client.takeTurn();
                } else {
                    game.fireGameEvent(new GameCFREvent(this));
                }
                if (!acted) {
                    // Nothing came for this turn: the unit stands still and holds fire.
                    if (game.getPhase() == GamePhase.MOVEMENT) {
                        BattleRules.move(game, new MovePath(game, first), rng, report);
                    }
                    first.setDone(true);
                }
                drainChat();
            }
        }
        game.setTurn(null);
    }

    /** "surrender", "destroyed" or "draw" with the winners, or null while the battle is undecided. */
    private String verdict() {
        for (int id : claimsVictory) {
            Player victor = game.getPlayer(id);
            List<Player> foes = game.getPlayersList().stream().filter(p -> p.isEnemyOf(victor)
                    && !game.getPlayerEntities(p, false).isEmpty()).toList();
            if (!foes.isEmpty() && foes.stream().allMatch(p -> admitsDefeat.contains(p.getId()))) {
                winners.addAll(sideOf(victor));
                return "surrender";
            }
        }
        List<Entity> units = game.getEntitiesVector();
        if (units.isEmpty()) {
            return "draw";
        }
        Player first = units.get(0).getOwner();
        if (units.stream().anyMatch(e -> e.getOwner().isEnemyOf(first))) {
            return null;
        }
        winners.addAll(sideOf(first));
        return "destroyed";
    }

    /** A player's side: the players who are not its enemies (its team, or itself alone when it has none). */
    private List<Player> sideOf(Player p) {
        return game.getPlayersList().stream().filter(o -> !o.isEnemyOf(p)).toList();
    }

    /** The first player of each side with units, in the order of players. */
    private List<Player> sides() {
        List<Player> firsts = new ArrayList<>();
        for (Player p : game.getPlayersList()) {
            if (!game.getPlayerEntities(p, true).isEmpty() && firsts.stream().allMatch(f -> f.isEnemyOf(p))) {
                firsts.add(p);
            }
        }
        return firsts;
    }

    private synchronized void finish(String reason, List<Player> winners) {
        if (end != null) {
            return;
        }
        end = new GameEndEvent(this, reason, game.getCurrentRound(), winners);
        game.setPhase(GamePhase.VICTORY);
        post(SERVER + "The battle " + end + ".");
        game.fireGameEvent(end);
        notifyAll();
    }

    // ---- chat

    private synchronized void drainChat() {
        if (draining) {
            return;
        }
        draining = true;
        try {
            for (Line line = chat.poll(); line != null; line = chat.poll()) {
                handle(line);
            }
        } finally {
            draining = false;
        }
    }

    private void handle(Line line) {
        Player p = game.getPlayer(line.playerId());
        if (p == null) {
            return;
        }
        String text = line.text().trim();
        if (text.equals("/defeat")) {
            if (admitsDefeat.add(p.getId())) {
                post(SERVER + p.getName() + " wants to admit defeat - type /victory to accept the surrender");
            }
        } else if (text.equals("/victory")) {
            if (claimsVictory.add(p.getId())) {
                post(SERVER + p.getName() + " declares " + (p.getTeam() == Player.TEAM_NONE ? "individual" : "team")
                        + " victory at the end of the turn.");
            }
        } else {
            post(p.getName() + ": " + line.text());
        }
    }

    private void post(String text) {
        game.fireGameEvent(new GamePlayerChatEvent(this, text));
    }
}
