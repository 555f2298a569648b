/*
 * Checks that MekSummaryOrder's comparators put the unit summaries read from data/units in the
 * expected order for each sort key.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import megamek.common.loaders.MekSummary;
import megamek.common.loaders.UnitFile;

import org.junit.jupiter.api.Test;

class MekSummaryOrderTest {

    /**
     * Copies the loaded summaries into a mutable list that sort can reorder, then joins the
     * chassis names, each followed by a semicolon, so one string comparison covers the whole
     * order.
     */
    private static String sorted(final int key) {
        final List<MekSummary> units = new ArrayList<>(UnitFile.summaries(new File("data/units")));
        units.sort(MekSummaryOrder.by(key));
        final StringBuilder sb = new StringBuilder();
        for (MekSummary u : units) {
            sb.append(u.getChassis()).append(';');
        }
        return sb.toString();
    }

    @Test
    void unitListSortsByTheStoredIndex() {
        // The same four chassis come out in a different order for each key, so a comparator that
        // ignored its key would fail at least one of these lines.
        assertEquals("Locust;Hunchback;Vedette;Shadow Hawk;", sorted(MekSummaryOrder.WEIGHT));
        assertEquals("Vedette;Locust;Shadow Hawk;Hunchback;", sorted(MekSummaryOrder.YEAR));
        assertEquals("Vedette;Locust;Hunchback;Shadow Hawk;", sorted(MekSummaryOrder.COST));
        // An unknown index keeps the files' order.
        assertEquals("Hunchback;Locust;Shadow Hawk;Vedette;", sorted(99));
    }
}
