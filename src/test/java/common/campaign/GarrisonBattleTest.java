/*
 * Runs real battles between garrison bots, each test on its own freshly hosted game server with a
 * 16 by 17 board holding one building. Each test connects bots, and sometimes human-style clients,
 * adds units from unit files, starts the server and waits for the game end event. It then checks
 * the result, the round report and the console output. The console output is teed into a buffer so
 * log lines from the bots can be asserted on.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import megamek.client.Client;
import megamek.client.bot.AIType;
import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.enums.GamePhase;
import megamek.common.event.GameEndEvent;
import megamek.common.event.GameListenerAdapter;
import megamek.common.event.GamePhaseChangeEvent;
import megamek.common.event.player.GamePlayerChatEvent;
import megamek.common.loaders.UnitFile;
import megamek.common.units.Crew;
import megamek.common.units.Entity;
import megamek.server.GameServer;

/**
 * Battles between garrison bots made by GarrisonBot.create, on the stand-in game server.
 */
class GarrisonBattleTest {

    /**
     * Incremented before each server is hosted, so the first test uses 47101 and tests never reuse
     * a port; bot() reads the same value to join that server.
     */
    private static final AtomicInteger PORT = new AtomicInteger(47100);

    /**
     * Holds every byte written to System.out and System.err while a test runs.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;
    private PrintStream err;
    private GameServer server;

    @BeforeEach
    void hostBattle() {
        // The originals are saved before being replaced so close can restore them and tee can
        // still echo to the real console.
        out = System.out;
        err = System.err;
        System.setOut(tee(out));
        System.setErr(tee(err));
        server = GameServer.host(PORT.incrementAndGet(), 7);
        Board board = new Board(16, 17);
        // The building at (8, 8) is the roof that shotAtUnitOnARoofTurnsOnTheBuilding pins a unit
        // on.
        board.addBuilding(new Coords(8, 8), 22, 0, 2);
        server.getGame().setBoard(board);
    }

    @AfterEach
    void close() {
        // The server is closed before the streams are restored, so the next test starts with the
        // normal console.
        server.close();
        System.setOut(out);
        System.setErr(err);
    }

    /** The log lines go to the console and into {@link #log}. */
    private PrintStream tee(PrintStream console) {
        // Each byte goes to both the console and the buffer, and autoflush is on so output appears
        // as it is written.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int c) {
                console.write(c);
                log.write(c);
            }
        }, true);
    }

    @Test
    void garrisonBotsFightToTheEnd() throws Exception {
        // The two bots use different AI types on opposing teams; the later asserts check that each
        // type got its own path ranker.
        Princess a = bot(AIType.PRINCESS, "Garrison A", 1, null, "Hunchback_HBK-4G", "Locust_LCT-1V");
        Princess b = bot(AIType.CASPAR, "Garrison B", 2, null, "Shadow_Hawk_SHD-2H", "Vedette_Medium_Tank");
        ((GarrisonBot) a).plan().setFocusOn(true);
        ((GarrisonBot) b).plan().setFocusOn(true);
        // Records each unit's position at the start of round 1 so the end state can show that some
        // unit moved.
        Map<Entity, Coords> deployed = new HashMap<>();
        // Taken before the start, so any later drop in the total shows that fire landed.
        int armour = armour();
        server.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePhaseChange(GamePhaseChangeEvent e) {
                // Only the first round's initiative phase is recorded, after deployment has placed
                // the units.
                if (e.getNewPhase() == GamePhase.INITIATIVE && server.getGame().getCurrentRound() == 1) {
                    server.getGame().getEntitiesVector().forEach(u -> deployed.put(u, u.getPosition()));
                }
            }
        });
        // The round cap and the wait limit make sure the test ends. awaitEnd can return null,
        // which the first assert catches.
        server.setMaxRounds(40);
        server.start();
        GameEndEvent end = server.awaitEnd(240_000);

        assertNotNull(end, "the battle ends");
        // The reason is printed with the event if the battle ends in any other way.
        assertTrue(List.of("destroyed", "draw").contains(end.getReason()), end.toString());
        assertTrue(((GarrisonBot) a).groundPathRanker() instanceof GarrisonPathRanker);
        assertTrue(((GarrisonBot) b).groundPathRanker() instanceof GarrisonMutualSupportPathRanker);
        assertTrue(GarrisonTactics.basicFireControl(b) instanceof GarrisonFireControl);
        assertTrue(deployed.entrySet().stream().anyMatch(d -> !d.getValue().equals(d.getKey().getPosition())),
                "units moved");
        assertTrue(armour() < armour, "fire hit");
        String lines = log.toString();
        // Both bots must log their focus for turn 1, which setFocusOn enabled above.
        assertTrue(lines.contains("Garrison: Garrison A's focus this turn (1)"), lines);
        assertTrue(lines.contains("Garrison: Garrison B's focus this turn (1)"), lines);
        // No log line may contain "can't".
        assertFalse(lines.contains("can't"), lines);
    }

    @Test
    void victoryDeclaredGetsDefeatAndTheSurrenderIsAccepted() throws Exception {
        // The predicate lets bot A concede only to a player named "Commander".
        Princess a = bot(AIType.PRINCESS, "Garrison A", 1, "Commander"::equals, "Locust_LCT-1V");
        bot(AIType.CASPAR, "Garrison B", 2, null, "Shadow_Hawk_SHD-2H");
        // Commander joins bot A's server and sits on team 2 with bot B, so its victory declaration
        // leads A to offer surrender.
        Client commander = new Client("Commander", "localhost", a.getPort());
        List<String> chat = new ArrayList<>();
        commander.connect();
        commander.getLocalPlayer().setTeam(2);
        // The chat listener is added before /victory is sent and the server starts, so the first
        // three messages are all captured.
        commander.getGame().addGameListener(new GameListenerAdapter() {
            @Override
            public void gamePlayerChat(GamePlayerChatEvent e) {
                chat.add(e.getMessage());
            }
        });
        commander.sendChat("/victory");
        server.start();
        GameEndEvent end = server.awaitEnd(60_000);

        assertEquals(List.of("***Server: Commander declares team victory at the end of the turn.",
                "***Server: Garrison A wants to admit defeat - type /victory to accept the surrender",
                "***Server: Garrison B declares team victory at the end of the turn."), chat.subList(0, 3));
        // Accepting the surrender ends the game in round 1 with team 2, that is bot B and
        // Commander, as the winners.
        assertEquals("surrender", end.getReason());
        assertEquals(1, end.getRound());
        assertEquals("[Garrison B, Commander]", end.getWinners().toString());
    }

    @Test
    void adjacentUnitsKick() throws Exception {
        Princess a = bot(AIType.PRINCESS, "Garrison A", 1, null, "Hunchback_HBK-4G");
        Entity target = watchedUnit(a.getPort(), "Shadow_Hawk_SHD-2H");
        // Both units are pinned in adjacent hexes with no movement, and a single round is played,
        // so a kick is the only close attack available.
        pin(a.getEntitiesOwned().get(0), new Coords(3, 3), 0, 2);
        pin(target, new Coords(4, 3), 0, 5);
        server.setMaxRounds(1);
        server.start();
        server.awaitEnd(60_000);

        String report = server.getGame().getRoundReport();
        assertTrue(report.contains("Hunchback HBK-4G (Garrison A) kicks Shadow Hawk SHD-2H (Player)"), report);
    }

    @Test
    void shotAtUnitOnARoofTurnsOnTheBuilding() throws Exception {
        Princess a = bot(AIType.PRINCESS, "Garrison A", 1, null, "Hunchback_HBK-4G");
        ((GarrisonBot) a).setExchangeVariant("v7+kick+drop");
        Entity onRoof = watchedUnit(a.getPort(), "Locust_LCT-1V");
        pin(a.getEntitiesOwned().get(0), new Coords(8, 6), 0, 3);
        // The target stands at elevation 1 on the building hex, two hexes from the attacker.
        pin(onRoof, new Coords(8, 8), 1, 0);
        server.setMaxRounds(1);
        server.start();
        server.awaitEnd(60_000);

        // The message shows what the drop logic saw if no shot was turned onto the building.
        assertTrue(((GarrisonBot) a).drop().shotsTurned() > 0, ((GarrisonBot) a).drop().seen());
        String report = server.getGame().getRoundReport();
        assertTrue(report.contains("Building 0909"), report);
    }

    /** A garrison bot made as the client makes it, joined to the battle with its units. */
    private Princess bot(AIType type, String name, int team, Predicate<String> concedesTo,
            String... units) throws Exception {
        // PORT.get() is the port of the server this test hosted, so this must run after
        // hostBattle.
        Princess bot = GarrisonBot.create(type, name, "localhost", PORT.get(), BehaviorSettings.named("berserk"),
                concedesTo, 100);
        // The connection must succeed before the team is set and units are added under the bot's
        // player number.
        assertTrue(bot.connect());
        bot.getLocalPlayer().setTeam(team);
        for (String unit : units) {
            server.addUnit(bot.getLocalPlayerNumber(), unit(unit));
        }
        return bot;
    }

    /** A unit of a watching player on team 2: it stands and holds fire. */
    private Entity watchedUnit(int port, String file) throws Exception {
        // This client only connects and has no AI, so its unit neither moves nor fires.
        Client player = new Client("Player", "localhost", port);
        player.connect();
        player.getLocalPlayer().setTeam(2);
        Entity unit = unit(file);
        server.addUnit(player.getLocalPlayerNumber(), unit);
        return unit;
    }

    private static Entity unit(String file) throws Exception {
        // Each unit loads from data/units with the name given, plus ".unit", and gets a fresh
        // crew.
        Entity unit = UnitFile.load(new File("data/units/" + file + ".unit"));
        unit.setCrew(new Crew("Pilot", 4, 5));
        return unit;
    }

    /** Places the unit where it stays: with no engine it has no MP. */
    private static void pin(Entity unit, Coords at, int elevation, int facing) {
        // With engine rating 0 the unit has no movement points, so it stays at the coordinates,
        // elevation and facing set here.
        unit.setEngineRating(0);
        unit.setPosition(at);
        unit.setElevation(elevation);
        unit.setFacing(facing);
    }

    private int armour() {
        // Units moved out of the game are added in, so the total covers every unit added, wherever
        // it ends up.
        return server.getGame().getEntitiesVector().stream().mapToInt(Entity::getTotalArmor).sum()
                + server.getGame().getOutOfGameEntitiesVector().stream().mapToInt(Entity::getTotalArmor).sum();
    }
}
