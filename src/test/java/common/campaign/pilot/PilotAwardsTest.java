/*
 * Checks a pilot's award record. It is a battles-won count plus a count per award name, encoded as
 * "won;name=count;...". Decoding merges and filters entries. Award math decides how many awards
 * are due and which name leads a tally.
 */
package common.campaign.pilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PilotAwardsTest {

    @Test
    void recordEncodesAndDescribesItself() {
        final PilotAwards a = new PilotAwards();
        assertTrue(a.add("Ace", 1));
        assertTrue(a.add("Veteran", 2));
        a.setBattlesWon(5);
        // A name that is only the separator is refused. A lookup of "Ace;" still finds Ace.
        assertFalse(a.add(";", 1));
        assertEquals(1, a.count("Ace;"));
        assertEquals("5;Ace=1;Veteran=2", a.encode());
        assertEquals("Ace, Veteran x 2", a.describe());
        assertEquals("Ace", PilotAwards.label("Ace", 1));

        final PilotAwards b = new PilotAwards();
        // The two Ace entries add to 3. "Bad" (no count), "X=0" and the entry with an empty name
        // are dropped.
        b.decode("3;Ace=2;Bad;X=0;Ace=1;=4");
        assertEquals(3, b.getBattlesWon());
        assertEquals(Map.of("Ace", 3), b.all());
        assertEquals("3;Ace=3", b.encode());
        // "-" is the empty record and clears what was held.
        b.decode("-");
        assertTrue(b.isEmpty());
    }

    @Test
    void awardMath() {
        // At 25 with a step of 10 and one held, one more is due. A zero step, or a total short of
        // the next step, gives none.
        assertEquals(1, PilotAwards.due(25, 10, 1));
        assertEquals(0, PilotAwards.due(25, 0, 0));
        assertEquals(0, PilotAwards.due(5, 10, 3));
        // B leads with 5. In the next case A's single count is below the minimum of 2, so nothing
        // is picked.
        assertEquals("B", PilotAwards.pickTop(Map.of("A", 3, "B", 5), 2, new Random(1)));
        assertNull(PilotAwards.pickTop(Map.of("A", 1), 2, new Random(1)));
        // A single leader needs no random draw.
        assertEquals("A", PilotAwards.pickTop(Map.of("A", 2), 2, null));
    }
}
