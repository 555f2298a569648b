/*
 * Checks the victory rule. Its seven numbers travel as one VIC message, can be read from a config
 * lookup, and give the lead, ratio and destroyed thresholds the op must meet as rounds pass.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class VictoryRuleTest {

    private static final VictoryRule RULE = new VictoryRule(150, 30, 4, 20, 10, 200, 25);

    @Test
    void ruleTravelsAsOneMessage() {
        assertEquals("VIC|150|30|4|20|10|200|25", RULE.encode());
        assertEquals(RULE, VictoryRule.decode(RULE.encode()));
        assertNull(VictoryRule.decode("VIC|1|2|3"));
        // The empty field is collapsed by the tokenizer, so seven numbers remain and the rule
        // decodes.
        assertEquals("VIC|1|2|3|4|5|6|7", VictoryRule.decode("VIC|1||2|3|4|5|6|7").encode());
        // A value that does not parse, and every missing key, becomes 0.
        assertEquals("VIC|150|0|0|0|0|0|0", VictoryRule.fromConfig(
                Map.of("VictoryLeadRatioPercent", "150", "VictorySlideAfterRound", "x")::get).encode());
        assertTrue(VictoryRule.fromConfig(null).isOff());
    }

    @Test
    void leadAndSlide() {
        // 150% × 3100 / 2000 is 232.5, which comes out as 233. For 1000 / 2000 the 75 is lifted to
        // the 150 base.
        assertEquals(233, RULE.leadNeeded(3100, 2000));
        assertEquals(225, RULE.leadNeeded(3000, 2000));
        assertEquals(150, RULE.leadNeeded(1000, 2000));
        // After round 4 the ratio eases 20 a round: at round 7 that is 300 - 60 = 240. At round 10
        // it is 180, held at the 200 floor. At round 4 there is no easing.
        assertEquals(240, RULE.ratioNeeded(300, 7));
        assertEquals(200, RULE.ratioNeeded(300, 10));
        assertEquals(300, RULE.ratioNeeded(300, 4));
        // 50 eases by 30 to 20 at round 7, then rises to the 25 floor. A need of 20 that is
        // already below the floor stays 20.
        assertEquals(25, RULE.destroyedNeeded(50, 7));
        assertEquals(20, RULE.destroyedNeeded(20, 9));
        assertEquals("a lead of 150% (times a side's edge at the start) with 30% destroyed also wins; after round 4"
                + " the op's BV conditions ease 20 and 10 points a round, to 200% and 25%", RULE.toString());
        assertEquals("the op's BV conditions only", new VictoryRule(0, 0, 0, 0, 0, 0, 0).toString());
    }
}
