/*
 * Checks the garrison order codec used for the one-line message. An order built with the chained
 * setters encodes to a single pipe-separated line. Decoding that line, minus its prefix, must
 * encode back to the same text. A line that ends after the units takes the defaults, and malformed
 * lines decode to null.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.StringTokenizer;

import megamek.client.bot.AIType;

import org.junit.jupiter.api.Test;

class GarrisonOrderTest {

    /**
     * Cuts the prefix off first, because decode reads a tokenizer that starts at the first field
     * after it.
     */
    private static GarrisonOrder decode(final String line) {
        return GarrisonOrder.decode(new StringTokenizer(line.substring(GarrisonOrder.PREFIX.length()), "|"));
    }

    @Test
    void orderTravelsAsOneLine() {
        final GarrisonOrder order = new GarrisonOrder(7, "Alpha", "Hold", 2, 1)
                .addUnit("Hunchback_HBK-4G.unit", 3, "Kai|Allard", 4, 5).addHuman("Bob")
                .setAIType(AIType.CASPAR).setUnmovedEnemyCaution(5000).setExchangeVariant(" x ")
                .setForcedWithdrawal(false).setGreeting("Hold the line");
        final String line = order.encode();
        // The expected line shows the pipe in the pilot name turned into a space, the exchange
        // variant trimmed to "x", and a caution of 5000 written as 1000.
        assertEquals("PL|GARB|7|Alpha|Hold|2|1|1|Hunchback_HBK-4G.unit|3|Kai Allard|4|5|1|Bob|CASPAR|1000|PRINCESS|x"
                + "|0|-|Hold the line", line);
        assertEquals(line, decode(line).encode());
        // A message that stops after the units keeps the defaults.
        final GarrisonOrder shortOne = decode("PL|GARB|7|Alpha|Hold|2|1|1|m.unit|3|Pilot|4|5");
        assertEquals("PL|GARB|7|Alpha|Hold|2|1|1|m.unit|3|Pilot|4|5|0|PRINCESS|100|PRINCESS|-|-|-|-",
                shortOne.encode());
    }

    @Test
    void malformedOrdersAreRefused() {
        // Refused in turn: a dash for the name, a unit count of zero, a non-numeric skill, a count
        // of two with only one unit given, and a count of 13 humans with no names following.
        assertNull(decode("PL|GARB|7|-|Hold|2|1|1|m.unit|3|Pilot|4|5"));
        assertNull(decode("PL|GARB|7|Alpha|Hold|2|1|0"));
        assertNull(decode("PL|GARB|7|Alpha|Hold|2|1|1|m.unit|x|Pilot|4|5"));
        assertNull(decode("PL|GARB|7|Alpha|Hold|2|1|2|m.unit|3|Pilot|4|5"));
        assertNull(decode("PL|GARB|7|Alpha|Hold|2|1|1|m.unit|3|Pilot|4|5|13"));
        // An unknown AI name falls back to PRINCESS instead of refusing the order.
        assertEquals(AIType.PRINCESS, decode("PL|GARB|7|A|H|2|1|1|m.unit|3|P|4|5|0|BOGUS").aiType);
    }
}
