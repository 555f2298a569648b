/*
 * Checks the pilot upgrade shop. It lists and prices skill, ability and infamy purchases from
 * config. When several rules apply, the first refusal found is the one shown. Small rules cover
 * unit-type fit, ceilings, level multipliers and removed skills. The pilot and cfg helpers here
 * are shared with the flu and ransom tests.
 */
package common.campaign.pilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.campaign.pilot.skills.PilotSkill;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PilotUpgradesTest {

    /** A pilot holding the given abilities, as id/level pairs. */
    static Pilot pilot(final int gunnery, final int piloting, final int xp, final int... skills) {
        final Pilot p = new Pilot(gunnery, piloting, xp);
        // Reads the varargs as id/level pairs, so an odd count would run past the array.
        for (int i = 0; i < skills.length; i += 2) {
            p.getSkills().add(new PilotSkill(skills[i], skills[i + 1]));
        }
        return p;
    }

    /**
     * Returns a lookup over the given key/value pairs; any key not given reads as null.
     */
    static Function<String, String> cfg(final String... pairs) {
        final java.util.HashMap<String, String> m = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m::get;
    }

    /**
     * Writes each option as "key cost [refusal];" so a whole shop fits one assertion.
     */
    private static String shop(final List<PilotUpgrades.Option> options) {
        final StringBuilder sb = new StringBuilder();
        for (PilotUpgrades.Option o : options) {
            sb.append(o.key).append(' ').append(o.cost).append(o.refusal == null ? "" : " " + o.refusal)
                    .append(';');
        }
        return sb.toString();
    }

    @Test
    void shopListsWhatAFreshPilotCanBuy() {
        final Pilot p = pilot(4, 5, 10000);
        // A 4/5 pilot pays 188 for gunnery and 125 for piloting. ANK, though priced, is not listed
        // for unit type 0. Infamy is listed with its refusal.
        assertEquals("gunnery 188;piloting 125;DM 300;BUG 100;INF 50 must be piloting a unit;",
                shop(PilotUpgrades.options(p, 4, 5, null, 0,
                        cfg("SkillXPCostDM", "300", "SkillXPCostANK", "200", "SkillXPCostBUG", "100"))));
    }

    private static void assertOption(final String label, final int cost, final String refusal,
            final PilotUpgrades.Option o) {
        assertEquals(label, o.label);
        assertEquals(cost, o.cost);
        assertEquals(refusal, o.refusal);
    }

    @Test
    void optionPricesAndRefusesOnePurchase() {
        final Function<String, String> none = cfg();
        // Going from gunnery 3 to 2 costs 375, twice what 4 to 3 costs.
        assertOption("Gunnery 3 to 2", 375, null, PilotUpgrades.option("gunnery", pilot(3, 5, 1000), 4, 5, null, none));
        // 375 needed less 100 held leaves 275 short.
        assertEquals("needs 275 more XP", PilotUpgrades.option("gunnery", pilot(3, 5, 100), 4, 5, null, none).refusal);
        // Holding ability 18 at level 1 brings the same step down to 356.
        assertEquals(356, PilotUpgrades.option("gunnery", pilot(3, 5, 1000, 18, 1), 4, 5, null, none).cost);
        // With even levelling on, gunnery 4 is refused while piloting 5 still lags it; the price
        // is shown anyway.
        assertOption("Gunnery 4 to 3", 188, "must level piloting first", PilotUpgrades.option("gunnery",
                pilot(4, 5, 1000), 4, 5, null, cfg("PilotsMustLevelEvenly", "true")));
        // The next Edge level is 3, at 3 × 100.
        assertOption("Edge (level 3)", 300, null, PilotUpgrades.option("ED", pilot(4, 5, 1000, 20, 2), 4, 5, null,
                cfg("SkillXPCostED", "100")));
        assertOption("Infamy in the Atlas AS7-D (level 1)", 50, null,
                PilotUpgrades.option("INF", pilot(4, 5, 1000), 4, 5, "Atlas AS7-D", none));
        assertEquals("must be piloting a unit", PilotUpgrades.option("INF", pilot(4, 5, 1000), 4, 5, null, none).refusal);
    }

    @Test
    void theFirstRefusalFoundIsTheOneShown() {
        final Function<String, String> capped = cfg("MaxPilotUpgrades", "1", "SkillXPCostBUG", "100");
        // The unit-type refusal comes before the upgrade cap.
        assertEquals("for 'Mech pilots only", PilotUpgrades.option("BUG", pilot(4, 5, 1000, 1, 1), 4, 5, null, 1,
                capped).refusal);
        assertEquals("has the most upgrades allowed", PilotUpgrades.option("BUG", pilot(4, 5, 1000, 1, 1), 4, 5,
                null, 0, capped).refusal);
        // Infamy held already gets past the cap.
        final Pilot famous = pilot(4, 5, 1000);
        famous.setInfamy("Atlas AS7-D", 2);
        // Infamy level 3 costs 3 × 50 and is not stopped by the cap.
        assertOption("Infamy in the Atlas AS7-D (level 3)", 150, null, PilotUpgrades.option("INF", famous, 4, 5,
                "Atlas AS7-D", capped));
        assertEquals("must be piloting a unit", PilotUpgrades.option("INF", famous, 4, 5, null, capped).refusal);
        assertEquals("no such skill", PilotUpgrades.option("XYZ", famous, 4, 5, null, capped).refusal);
    }

    @Test
    void unitFitCeilingsAndSmallRules() {
        // The unit-type rules: ANK is for battle armor and infantry, AT is not, and an unknown
        // type gives no refusal.
        assertEquals("for battle armor and infantry only", PilotUpgrades.unitRefusal("ANK", 0));
        assertEquals("not for battle armor or infantry", PilotUpgrades.unitLimit("AT"));
        assertNull(PilotUpgrades.unitRefusal("BUG", Integer.MIN_VALUE));
        final Function<String, String> none = cfg();
        assertEquals(0, PilotUpgrades.bestGunnery(3, none));
        assertEquals(1, PilotUpgrades.bestPiloting(4, none));
        assertEquals(2, PilotUpgrades.bestTotal(3, 4, none));
        assertEquals(3, PilotUpgrades.levelMultiplier(3, 4, 4, 5));
        // Quick study adds 10% to 100 XP.
        assertEquals(110, PilotUpgrades.quickStudyXP(100, 10));
        // The removed list is comma-separated, compared after trimming and ignoring case; null
        // removes nothing.
        assertTrue(PilotUpgrades.removed("ms", " dm , Ms"));
        assertFalse(PilotUpgrades.removed("GT", null));
        assertTrue(PilotUpgrades.description(20).startsWith("Each level rerolls"));
    }
}
