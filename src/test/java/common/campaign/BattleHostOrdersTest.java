/*
 * Checks the battle-host order lines: end and restart orders carry a battle number that decodes
 * back, bad numbers decode to -1, and isOurBattle decides whether an order applies to the local
 * battle.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

class BattleHostOrdersTest {

    /**
     * Cuts the prefix off by length before splitting on "|", so the prefix must match the start of
     * the line; with END_PREFIX, "PL|END|12" leaves 12 for decode.
     */
    private static int decode(final String line, final String prefix) {
        return BattleHostOrders.decode(new StringTokenizer(line.substring(prefix.length()), "|"));
    }

    @Test
    void endAndRestartOrdersNameTheirBattle() {
        assertEquals("PL|END|12", BattleHostOrders.end(12));
        assertEquals(12, decode(BattleHostOrders.end(12), BattleHostOrders.END_PREFIX));
        assertEquals(7, decode(BattleHostOrders.restart(7), BattleHostOrders.RESTART_PREFIX));
        // A number that is non-numeric, negative or missing decodes to -1.
        assertEquals(-1, decode("PL|END|x", BattleHostOrders.END_PREFIX));
        assertEquals(-1, decode("PL|END|-3", BattleHostOrders.END_PREFIX));
        assertEquals(-1, decode("PL|END|", BattleHostOrders.END_PREFIX));
        // An order for the same battle, or one with -1, applies; a different number, a true third
        // flag, or a local battle of -1 (even with order -1) does not.
        assertTrue(BattleHostOrders.isOurBattle(12, 12, false));
        assertTrue(BattleHostOrders.isOurBattle(12, -1, false));
        assertFalse(BattleHostOrders.isOurBattle(12, 13, false));
        assertFalse(BattleHostOrders.isOurBattle(12, 12, true));
        assertFalse(BattleHostOrders.isOurBattle(-1, -1, false));
    }
}
