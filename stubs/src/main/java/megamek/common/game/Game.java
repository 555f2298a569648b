/*
 * Plain stand-in for MegaMek's Game: the state of one battle - players, units in and out of play,
 * boards, phase, round and current turn, the latest round's report, options, planetary conditions and map
 * settings - and the listeners told when it changes.
 */
package megamek.common.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import megamek.common.Player;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.GamePhase;
import megamek.common.event.GameEvent;
import megamek.common.event.GameListener;
import megamek.common.event.GamePhaseChangeEvent;
import megamek.common.loaders.MapSettings;
import megamek.common.options.GameOptions;
import megamek.common.planetaryConditions.PlanetaryConditions;
import megamek.common.units.BuildingTarget;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * A game.
 */
public class Game {

    public static RulesManager rulesManager = new RulesManager();

    // Concurrent: the game server's thread changes them while a watching window reads them.
    private final Map<Integer, Player> players = new ConcurrentSkipListMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentSkipListMap<>();
    private final List<Entity> outOfGame = new CopyOnWriteArrayList<>();
    private final Map<Integer, Board> boards = new ConcurrentSkipListMap<>();
    private final List<GameListener> listeners = new CopyOnWriteArrayList<>();
    private GamePhase phase = GamePhase.LOUNGE;
    private int round;
    private GameTurn turn;
    private int nextEntityId;
    private GameOptions options = new GameOptions();
    private PlanetaryConditions planetaryConditions = new PlanetaryConditions();
    private MapSettings mapSettings = new MapSettings();
    private String roundReport = "";

    // ---- players

    public void addPlayer(Player player) {
        players.put(player.getId(), player);
    }

    /** The player with that id, or null. */
    public Player getPlayer(int id) {
        return players.get(id);
    }

    public List<Player> getPlayersList() {
        return new ArrayList<>(players.values());
    }

    public int getNoOfPlayers() {
        return players.size();
    }

    // ---- units

    /** Puts the unit in play here, giving it the next free id when it has none. */
    public void addEntity(Entity entity) {
        if (entity.getId() == Entity.NONE || entities.containsKey(entity.getId())) {
            entity.setId(nextEntityId);
        }
        nextEntityId = Math.max(nextEntityId, entity.getId() + 1);
        entity.setGame(this);
        entities.put(entity.getId(), entity);
    }

    /** Takes the unit out of play (destroyed, retreated, ...), keeping it among the out-of-game units. */
    public void removeEntity(int id) {
        Entity e = entities.remove(id);
        if (e != null) {
            outOfGame.add(e);
        }
    }

    /** The unit in play with that id, or null. */
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /** All units in play. */
    public List<Entity> getEntitiesVector() {
        return new ArrayList<>(entities.values());
    }

    /** Units in play in that hex, on any board. */
    public List<Entity> getEntitiesVector(Coords c) {
        return entities.values().stream().filter(e -> c.equals(e.getPosition())).toList();
    }

    /** Units in play in that hex of that board. */
    public List<Entity> getEntitiesVector(Coords c, int boardId) {
        return entities.values().stream().filter(e -> c.equals(e.getPosition()) && e.getBoardId() == boardId)
                .toList();
    }

    /** The player's units in play; with hidden false, only deployed ones. */
    public List<Entity> getPlayerEntities(Player player, boolean hidden) {
        return entities.values().stream()
                .filter(e -> e.getOwnerId() == player.getId() && (hidden || e.isDeployed())).toList();
    }

    public List<Entity> getOutOfGameEntitiesVector() {
        return outOfGame;
    }

    /** The target of that type and id: a unit in play, or a building hex of a board. */
    public Targetable getTarget(int type, int id) {
        if (type == Targetable.TYPE_ENTITY) {
            return getEntity(id);
        }
        Board b = getBoard(BuildingTarget.boardIdOf(id));
        Coords c = BuildingTarget.coordsOf(id);
        return (b != null && b.getBuildingAt(c) != null) ? new BuildingTarget(c, b, false) : null;
    }

    // ---- boards

    /** Adds the board under its id, replacing any board with that id. */
    public void setBoard(Board board) {
        boards.put(board.getBoardId(), board);
    }

    /** The board with that id, or null. */
    public Board getBoard(int boardId) {
        return boards.get(boardId);
    }

    /** The board the target is on, or null. */
    public Board getBoard(Targetable target) {
        return target == null ? null : getBoard(target.getBoardId());
    }

    public boolean onTheSameBoard(Targetable a, Targetable b) {
        return a.getBoardId() == b.getBoardId();
    }

    // ---- phase, round and turn

    public GamePhase getPhase() {
        return phase;
    }

    /** Changes the phase and tells the listeners. */
    public void setPhase(GamePhase newPhase) {
        phase = newPhase;
        fireGameEvent(new GamePhaseChangeEvent(this, newPhase));
    }

    /** The report of the latest round, one line per event. */
    public String getRoundReport() {
        return roundReport;
    }

    public void setRoundReport(String report) {
        roundReport = report;
    }

    public int getCurrentRound() {
        return round;
    }

    public void setCurrentRound(int round) {
        this.round = round;
    }

    /** The current turn, null between turns. */
    public GameTurn getTurn() {
        return turn;
    }

    public void setTurn(GameTurn turn) {
        this.turn = turn;
    }

    /** The first unit that may act in that turn, or null. */
    public Entity getFirstEntity(GameTurn gameTurn) {
        if (gameTurn == null) {
            return null;
        }
        return entities.values().stream().filter(e -> gameTurn.isValidEntity(e, this)).findFirst().orElse(null);
    }

    // ---- listeners

    public void addGameListener(GameListener listener) {
        listeners.add(listener);
    }

    /** The live list of listeners. */
    public List<GameListener> getGameListeners() {
        return listeners;
    }

    /** Hands the event to every listener. */
    public void fireGameEvent(GameEvent event) {
        for (GameListener l : listeners) {
            event.fireEvent(l);
        }
    }

    // ---- settings

    public GameOptions getOptions() {
        return options;
    }

    public PlanetaryConditions getPlanetaryConditions() {
        return planetaryConditions;
    }

    public void setPlanetaryConditions(PlanetaryConditions conditions) {
        planetaryConditions = conditions;
    }

    public MapSettings getMapSettings() {
        return mapSettings;
    }

    public void setMapSettings(MapSettings settings) {
        mapSettings = settings;
    }
}
