/*
 * Checks the edge trigger catalogue. A pilot's edge triggers can be switched off by key. They are
 * read from the "edgeoff:" list or from the older run of booleans, and written back to MegaMek
 * pilot options. The head-hit pair folds into a single choice, and the labels of the triggers
 * turned off are listed for a unit type.
 */
package common.campaign.pilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import megamek.common.options.PilotOptions;

import org.junit.jupiter.api.Test;

class EdgeTriggersTest {

    /** The triggers a pilot has off after reading the codec token(s). */
    private static Pilot read(final String codec) {
        // Gunnery 4, piloting 5 and no XP; only the triggers matter here.
        final Pilot p = new Pilot(4, 5, 0);
        EdgeTriggers.read(new StringTokenizer(codec), p);
        return p;
    }

    /**
     * Lists the keys the pilot has off, in catalogue order. It then adds "bogus" when an unknown
     * key also reads as off.
     */
    private static String off(final Pilot p) {
        final StringBuilder sb = new StringBuilder();
        for (String key : EdgeTriggers.keys()) {
            sb.append(p.usesEdgeOn(key) ? "" : key + " ");
        }
        sb.append(p.usesEdgeOn("bogus") ? "" : "bogus");
        return sb.toString().trim();
    }

    @Test
    void triggersAPilotTurnedOffReachMegaMek() {
        final Pilot p = read("edgeoff:headhit_any,ko");
        final PilotOptions options = new PilotOptions();
        EdgeTriggers.applyTo(options, p);
        // With only headhit_any off, the general head-hit option is off but the through-armor one
        // stays on, which headHitChoice reports as HEAD_HIT_THROUGH_ARMOR.
        assertFalse(options.getOption("edge_when_headhit").booleanValue());
        assertTrue(options.getOption("mw_edge_headhit_armor").booleanValue());
        assertFalse(options.getOption("edge_when_ko").booleanValue());
        assertFalse(options.getOption("edge_when_aero_ko").booleanValue());
        assertTrue(options.getOption("edge_when_tac").booleanValue());
        assertTrue(options.getOption("edge_when_fire").booleanValue());
        assertEquals(EdgeTriggers.HEAD_HIT_THROUGH_ARMOR, EdgeTriggers.headHitChoice(p));
    }

    @Test
    void catalogueAndCodec() {
        // Unit type 1 has 7 triggers, and there are 13 keys in all.
        assertEquals(7, EdgeTriggers.forUnitType(1).size());
        assertEquals("edge_when_headhit", EdgeTriggers.forUnitType(0).get(0).option());
        assertEquals(13, EdgeTriggers.keys().size());
        assertFalse(EdgeTriggers.isKnown(null));
        // The keys come out sorted and comma-joined whatever the set order. An empty set still
        // gives the bare prefix.
        assertEquals("edgeoff:ko,tac", EdgeTriggers.encode(Set.of("tac", "ko")));
        assertEquals("edgeoff:", EdgeTriggers.encode(Set.of()));
        // The older form is a run of booleans: false in the second and fourth places turns off ko
        // and explosion.
        assertEquals("ko explosion", off(read("true false true false")));
        // The empty name between commas is skipped. The unknown "bogus" is still held as off,
        // whereas unlisted unknown keys read as on.
        assertEquals("tac fire bogus", off(read("edgeoff:fire,,tac,bogus")));
        // A single "false" turns off only tac, and an empty codec leaves everything on.
        assertEquals("tac", off(read("false")));
        assertEquals("", off(read("")));
    }

    @Test
    void headHitChoicesAndLabels() {
        assertEquals(Map.of("headhit", false, "headhit_any", true), EdgeTriggers.headHitKeys(2));
        assertEquals(Map.of("headhit", true, "headhit_any", false), EdgeTriggers.headHitKeys(1));
        // With both head-hit keys off, the choice is HEAD_HIT_NEVER.
        assertEquals(EdgeTriggers.HEAD_HIT_NEVER, EdgeTriggers.headHitChoice(read("edgeoff:headhit,headhit_any")));
        // Labels come in catalogue order. "fire" has no label for unit type 0 but does for type 1.
        assertEquals(List.of("Head Hits that don't get through the armor", "KO Rolls"),
                EdgeTriggers.labelsOff(0, Set.of("headhit_any", "ko", "fire")));
        assertEquals(List.of("Supercharger Rolls", "Fire Rolls"), EdgeTriggers.labelsOff(1, Set.of("masc_fails", "fire")));
    }
}
