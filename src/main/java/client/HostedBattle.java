/*
 * One battle the client hosts in its own JVM on MegaMek's game server, for one operation of the
 * campaign server. The op's settings order, when there is one, sets up its game: options,
 * planetary conditions, map size and buildings, and the victory rule. The player's own client
 * joins at once. Each garrison order adds a bot built by GarrisonBot.create with the order's
 * settings, team, starting edge and units. The player's client gets its battle window, with the
 * chat bing and the full-window report, as it joins. Once forces of two sides are in, the battle
 * begins: the battle window opens, the weapon orders of the player's units are recorded, and the
 * status goes to the server. At the end of each round the op's BV conditions and the victory rule
 * are checked. However the battle ends, the changed weapon orders are kept and the GE line goes to
 * the server; a restart's end is no end for the campaign.
 */
package client;

import common.campaign.BattleHostOrders;
import common.campaign.FightEnd;
import common.campaign.GarrisonBot;
import common.campaign.GarrisonOrder;
import common.campaign.OpSettingsOrder;
import common.campaign.VictoryRule;
import common.util.MWLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import megamek.client.Client;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;
import megamek.client.ui.clientGUI.ClientGUI;
import megamek.common.Configuration;
import megamek.common.Player;
import megamek.common.event.GameEndEvent;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GameRoundEndEvent;
import megamek.common.game.Game;
import megamek.common.loaders.MapSettings;
import megamek.common.loaders.UnitFile;
import megamek.common.options.IBasicOption;
import megamek.common.planetaryConditions.PlanetaryConditions;
import megamek.common.units.Crew;
import megamek.common.units.Entity;
import megamek.server.GameServer;

/**
 * A battle hosted for an operation. Its orders come on the event thread; its game's events on the
 * battle's own thread.
 */
final class HostedBattle {

    /** The config key of the port battles are hosted under, and the port when it is unset. */
    static final String PORT = "BATTLEPORT";
    static final int DEFAULT_PORT = 2346;

    /**
     * The server settings of the op's own BV conditions, in percent: a side's BV left over its
     * enemies', and how much of the enemies' starting BV is destroyed. Unset, they are not checked.
     */
    static final String RATIO = "VictoryBVRatioPercent";
    static final String DESTROYED = "VictoryBVDestroyedPercent";

    /** The status while the player's client is in a battle, and once it is out of it. */
    static final int STATUS_FIGHTING = 1;
    static final int STATUS_IDLE = 0;

    /** The game server runs in this program. */
    private static final String HOST = "localhost";

    final int opID;
    final GameServer server;
    /** The player's own client, which watches. */
    final Client watcher;
    /** The battle window, hidden until the battle begins. */
    final ClientGUI gui;
    /** Each garrison bot with its order, to add the units again at a restart. */
    final Map<Princess, GarrisonOrder> forces = new LinkedHashMap<>();

    private final MWClient client;
    private final VictoryRule rule;
    private final WeaponOrders weaponOrders = new WeaponOrders();
    private final Map<Integer, Long> startBV = new HashMap<>();
    /** Whether the battle has begun. */
    private boolean begun;
    /** Whether the GE line has gone to the server. */
    private volatile boolean reported;

    /** Hosts the battle at that port, set up by the op's settings order when it has one. */
    HostedBattle(final MWClient client, final int port, final int opID, final OpSettingsOrder ops) {
        this.client = client;
        this.opID = opID;
        rule = ops == null ? null : ops.victoryRule();
        // Read before hosting, so an order that fails leaves the port free.
        final MapSettings map = ops == null ? null : ops.mapSettings();
        final Vector<IBasicOption> options = ops == null ? null : ops.options();
        final PlanetaryConditions conditions = ops == null ? null : ops.conditions();
        // The op's id seeds the battle: the same set-up plays the same battle.
        server = GameServer.host(port, opID);
        if (ops != null) {
            final Game game = server.getGame();
            game.getOptions().applyOptions(options);
            game.setPlanetaryConditions(conditions);
            game.setMapSettings(map);
        }
        watcher = new Client(client.getUsername(), HOST, port);
        watcher.connect();
        // The watcher's side, as a game client sets it up from its lobby.
        gui = new ClientGUI(watcher);
        ChatBing.install(watcher, client);
        FullWindowReport.install(gui);
    }

    /**
     * Adds a garrison's force: its bot, with the order's settings, joins on the order's team and
     * starting edge with its units. Once forces of two sides are in, the battle begins; a force
     * coming after that is left out.
     */
    void garrison(final GarrisonOrder order) {
        if (begun) {
            MWLogger.errLog("Garrison: the battle of op " + opID + " has begun, " + order.name
                    + "'s force is left out");
            return;
        }
        // An unknown behaviour is logged and the default used, as for the order's other settings.
        BehaviorSettings behavior = BehaviorSettings.named(order.behavior);
        if (behavior == null) {
            MWLogger.errLog("Garrison: unknown behavior '" + order.behavior
                    + "' (the server's garrison order for " + order.name + "), using " + BehaviorSettings.DEFAULT);
            behavior = BehaviorSettings.named(BehaviorSettings.DEFAULT);
        }
        if (order.forcedWithdrawal != null) {
            behavior.setForcedWithdrawal(order.forcedWithdrawal);
        }
        // The garrison concedes to the order's human players when they declare victory.
        final Princess bot = GarrisonBot.create(order.aiType, order.name, HOST, watcher.getPort(), behavior,
                order.humans::contains, order.unmovedEnemyCaution);
        final GarrisonBot garrison = (GarrisonBot) bot;
        garrison.setMoveScoring(order.moveScoring);
        garrison.setExchangeVariant(order.exchangeVariant);
        // Before joining: the greeting goes out as the bot joins.
        garrison.setGreeting(order.greeting);
        bot.connect();
        bot.getLocalPlayer().setTeam(order.team);
        bot.getLocalPlayer().setStartingPos(order.edge);
        forces.put(bot, order);
        addUnits(bot, order);
        if (forces.keySet().stream().map(b -> side(b.getLocalPlayer())).distinct().count() > 1) {
            begin();
        }
    }

    /** The order's units, from their unit files, with their pilots and campaign ids. */
    private void addUnits(final Princess bot, final GarrisonOrder order) {
        for (final GarrisonOrder.Unit u : order.units) {
            try {
                final Entity unit = UnitFile.load(new File(Configuration.unitsDir(), u.file));
                unit.setCrew(new Crew(u.pilot, u.gunnery, u.piloting));
                unit.setExternalId(Integer.toString(u.id));
                server.addUnit(bot.getLocalPlayerNumber(), unit);
            } catch (IOException e) {
                MWLogger.errLog("Garrison: " + order.name + "'s unit " + u.file + " not loaded: " + e.getMessage());
            }
        }
    }

    private void begin() {
        begun = true;
        gui.getFrame().setVisible(true);
        // The player's units carry their campaign ids.
        for (final Entity unit : WeaponOrders.ownUnits(watcher)) {
            weaponOrders.start(unit, Integer.parseInt(unit.getExternalIdAsString()));
        }
        bv(server.getGame().getEntitiesVector(), startBV);
        server.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gameRoundEnd(final GameRoundEndEvent e) {
                final FightEnd won = victory(e.getRound());
                if (won != null) {
                    server.end(won.code);
                }
            }

            @Override
            public void gameEnd(final GameEndEvent e) {
                ended(e);
            }
        });
        client.changeStatus(STATUS_FIGHTING);
        server.start();
    }

    private void ended(final GameEndEvent e) {
        final FightEnd end = FightEnd.fromCode(e.getReason());
        // A restart, or the rules failing, is no end the campaign knows.
        if (end == null) {
            return;
        }
        reported = true;
        weaponOrders.keepChanges(WeaponOrders.ownUnits(watcher));
        client.send(end.message(e.getRound()));
        client.changeStatus(STATUS_IDLE);
    }

    /**
     * How a side has won after this round: by the op's BV conditions, by them eased by the victory
     * rule, or by the rule's lead; null while none has.
     */
    private FightEnd victory(final int round) {
        final int opRatio = percent(RATIO);
        final int opDestroyed = percent(DESTROYED);
        final Map<Integer, Long> now = bv(server.getGame().getEntitiesVector(), new HashMap<>());
        final long all = now.values().stream().mapToLong(Long::longValue).sum();
        final long allStart = startBV.values().stream().mapToLong(Long::longValue).sum();
        for (final Map.Entry<Integer, Long> side : startBV.entrySet()) {
            final long own = now.getOrDefault(side.getKey(), 0L);
            final long enemyStart = allStart - side.getValue();
            final long ratio = own * 100 / Math.max(1, all - own);
            final long destroyed = enemyStart <= 0 ? 0 : (enemyStart - (all - own)) * 100 / enemyStart;
            if (opRatio >= 0 && opDestroyed >= 0) {
                if (ratio >= opRatio && destroyed >= opDestroyed) {
                    return FightEnd.BV;
                }
                if (rule != null && ratio >= rule.ratioNeeded(opRatio, round)
                        && destroyed >= rule.destroyedNeeded(opDestroyed, round)) {
                    return FightEnd.BV_EASED;
                }
            }
            if (rule != null && rule.hasLead() && ratio >= rule.leadNeeded(side.getValue(), enemyStart)
                    && destroyed >= rule.leadDestroyed) {
                return FightEnd.BIG_LEAD;
            }
        }
        return null;
    }

    /** A server setting in percent, or -1 when it is unset or no number. */
    private int percent(final String key) {
        try {
            return Integer.parseInt(Objects.toString(client.getserverConfigs(key), "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Adds up the units' BV by side into sums. */
    private static Map<Integer, Long> bv(final List<Entity> units, final Map<Integer, Long> sums) {
        for (final Entity unit : units) {
            sums.merge(side(unit.getOwner()), (long) unit.calculateBattleValue(false, false), Long::sum);
        }
        return sums;
    }

    /** A player's side: its team, or the player alone when it has none. */
    private static int side(final Player p) {
        return p.getTeam() == Player.TEAM_NONE ? -1 - p.getId() : p.getTeam();
    }

    /** Whether an early end or restart order names this battle: begun, and not reported yet. */
    boolean isOurs(final int op) {
        return begun && BattleHostOrders.isOurBattle(op, opID, reported);
    }

    /** Ends the battle early, after the current turn. */
    void end() {
        server.end(FightEnd.CANCELLED.code);
    }

    /** Plays the battle anew: the same players, the forces' units loaded again. */
    void restart() {
        try {
            server.restart();
        } catch (InterruptedException e) {
            MWLogger.errLog(e);
            return;
        }
        forces.forEach(this::addUnits);
        server.start();
    }

    /** Stops hosting the battle, a running one ends "cancelled", and closes its window. */
    void close() {
        server.close();
        gui.getFrame().dispose();
    }
}
