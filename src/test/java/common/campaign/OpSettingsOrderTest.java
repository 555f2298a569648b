/*
 * Checks the operation settings order. It carries game options, advanced terrain, planet
 * environment, buildings, a victory rule, map rerolls and an edge picker in one line. The test
 * encodes an order, decodes it back, and builds real MegaMek objects from it. The battle must come
 * out as the order describes. Optional parts that are left empty fall back to defaults, and a
 * wrong block tag makes the whole order decode to null.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.util.List;
import java.util.StringTokenizer;

import megamek.common.game.Game;
import megamek.common.loaders.MapSettings;
import megamek.common.planetaryConditions.PlanetaryConditions;

import org.junit.jupiter.api.Test;

class OpSettingsOrderTest {

    /** Dusk, heavy fog and EMI always; no weather or wind. */
    private static final String TERRAIN = "AT|1000,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1000,1000";

    /**
     * Strips the prefix before tokenizing on pipes, as decode expects to start at the operation
     * ID.
     */
    private static OpSettingsOrder decode(final String line) {
        return OpSettingsOrder.decode(new StringTokenizer(line.substring(OpSettingsOrder.PREFIX.length()), "|"));
    }

    @Test
    void battleIsSetUpFromTheOrder() {
        final VictoryRule victory = new VictoryRule(150, 30, 4, 20, 10, 200, 25);
        // The option block mixes a known option with "unknown=1". Applying it must still turn
        // standing still on, so unknown names are skipped without failing.
        final OpSettingsOrder order = decode(new OpSettingsOrder(9, "GO|tacops_standing_still=true|unknown=1",
                TERRAIN, "PE|30,20,10,Wood, dense|20|17|0", "BL|3,4,40,10,2|5,6,15,0,1", victory.encode(), 2,
                "north").encode());
        final Game game = new Game();
        game.getOptions().applyOptions(order.options());
        assertTrue(StandingStill.on(game));
        final PlanetaryConditions c = order.conditions();
        // From the terrain block: light 1, fog 2 and EMI on, with weather and wind left at 0.
        assertEquals(List.of(1, 0, 0, 2, true), List.of(c.getLight(), c.getWeather(), c.getWind(), c.getFog(),
                c.isEMI()));
        final MapSettings map = order.mapSettings();
        // The environment fields 20 and 17 give the board width and height, and 30, 20 and 10 give
        // hilliness, woods and water.
        assertEquals(List.of(20, 17, 30, 20, 10), List.of(map.getBoardWidth(), map.getBoardHeight(),
                map.getHilliness(), map.getWoodsPercent(), map.getWaterPercent()));
        // Each comma group of five numbers in the building block becomes one BuildingSpec, in the
        // order given.
        assertEquals(List.of(new MapSettings.BuildingSpec(3, 4, 40, 10, 2), new MapSettings.BuildingSpec(5, 6, 15, 0, 1)),
                map.getBuildings());
        assertEquals("Wood, dense", order.planetEnvironment().getName());
        assertEquals(new Dimension(20, 17), order.mapSize());
        assertEquals(victory, order.victoryRule());
        assertEquals(List.of(9, 2, "north"), List.of(order.opID, order.mapRerolls(), order.edgePicker));
    }

    @Test
    void optionalPartsAndRefusals() {
        // Built without victory rule, rerolls or edge picker, and with empty option and terrain
        // blocks. The map rerolls come out as DEFAULT_REROLLS.
        final OpSettingsOrder plain = decode(new OpSettingsOrder(9, "GO|", "AT|", "PE|0,0,0,Flat|16|17|2", null)
                .encode());
        assertEquals(List.of(0, 0, 0, 0, false), List.of(plain.conditions().getLight(), plain.conditions().getWeather(),
                plain.conditions().getWind(), plain.conditions().getFog(), plain.conditions().isEMI()));
        // With the last environment field at 2, the map medium comes out as space.
        assertEquals(MapSettings.MEDIUM_SPACE, plain.mapSettings().getMedium());
        assertTrue(plain.mapSettings().getBuildings().isEmpty());
        assertTrue(plain.options().isEmpty());
        assertNull(plain.victoryRule());
        assertEquals(OpSettingsOrder.DEFAULT_REROLLS, plain.mapRerolls());
        // An option block tagged "XX" instead of "GO" makes the whole order decode to null.
        assertNull(decode(new OpSettingsOrder(9, "XX|", null, "PE|0,0,0,Flat|16|17|0", null).encode()));
        // A line holding only an ID and one stray field also decodes to null.
        assertNull(decode("PL|OPS|9|R08"));
    }
}
