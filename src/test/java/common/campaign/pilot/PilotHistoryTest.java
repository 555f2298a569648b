/*
 * Checks a pilot's service history. Events are stored with '=' between fields and ';' between
 * events. Recording with a current faction first notes the service under it. Told lines skip
 * unknown kinds, and the stored list is bounded.
 */
package common.campaign.pilot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PilotHistoryTest {

    @Test
    void recordEncodeAndTell() {
        final PilotHistory h = new PilotHistory();
        // Given a faction and commander, recording also adds a "served" event ahead of the
        // capture, hence two events.
        h.record(new PilotHistory.Event("captured", "2024-01-02", "Davion", "Kurita Raider", "Hesperus II"),
                "Steiner", "Col. X");
        assertEquals(2, h.events().size());
        assertEquals("served==Steiner=Col. X=;captured=2024-01-02=Davion=Kurita Raider=Hesperus II", h.encode());
        assertEquals(List.of("Served Steiner (Col. X)", "Captured by Kurita Raider (Davion) on Hesperus II"),
                h.lines("Liao"));
        assertEquals("Davion", h.lastFaction());

        final PilotHistory d = new PilotHistory();
        // The unknown "weird" event is kept, so there are three, but it is not told in the lines.
        d.decode("defected==X==;weird=a=b=c=d;ransomed=2025-03-04=Steiner=Hauptmann K=");
        assertEquals(3, d.events().size());
        assertEquals(List.of("Defected to X", "Ransomed back by Hauptmann K (Steiner)"), d.lines(null));
        assertEquals(List.of("Serving Liao; nothing earlier on record."), new PilotHistory().lines("Liao"));
        // With no events, a named faction gives a "Serving" line, while a blank one gives "Nothing
        // on record yet."
        assertEquals(List.of("Nothing on record yet."), new PilotHistory().lines(" "));
    }

    @Test
    void historyKeepsTheFirstAndTheLatestTwenty() {
        final PilotHistory h = new PilotHistory();
        // Twenty-one events are recorded. The list keeps 20: the first (H0) stays, and the oldest
        // after it (H1) is the one dropped.
        for (int i = 0; i < 21; i++) {
            h.record(new PilotHistory.Event("joined", "2024-01-01", "H" + i, "", ""), null, null);
        }
        assertEquals(20, h.events().size());
        assertEquals("H0", h.events().get(0).faction);
        assertEquals("H2", h.events().get(1).faction);
        // Separators become a single space, and null becomes an empty string.
        assertEquals("A b", PilotHistory.clean("A;;b"));
        assertEquals("", PilotHistory.clean(null));
    }
}
