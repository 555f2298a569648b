/*
 * Checks the fight-end outcomes: the line format sent for a battle, parsing a code back to an
 * outcome, and which outcomes count as ending in the game.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FightEndTest {

    @Test
    void fightEndLine() {
        // The line is "GE", the battle number and the outcome code, joined by "|".
        assertEquals("GE|9|bv-eased", FightEnd.BV_EASED.message(9));
        // Spaces around the code are ignored; a code with no matching outcome gives null.
        assertEquals(FightEnd.SURRENDER, FightEnd.fromCode(" Surrender "));
        assertNull(FightEnd.fromCode("won"));
        assertTrue(FightEnd.DRAW.inGame());
        assertFalse(FightEnd.DISCONNECTED.inGame());
    }
}
