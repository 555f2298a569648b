/*
 * Maps an int sort key, one of the constants below, to an ascending Comparator over MekSummary, so
 * a caller can store the chosen ordering as a plain index.
 */
package common.util;

import java.util.Comparator;

import megamek.common.loaders.MekSummary;

/**
 * The orderings a list of mek summaries can be sorted by, each picked by
 * its index.
 */
public final class MekSummaryOrder {

    /**
     * These values are the indexes by() switches on; changing one changes which ordering an index
     * that callers already pass selects.
     */
    public static final int CHASSIS = 0;
    public static final int MODEL = 1;
    public static final int WEIGHT = 2;
    public static final int BV = 3;
    public static final int YEAR = 4;
    public static final int COST = 5;
    public static final int LEVEL = 6;

    private MekSummaryOrder() {
    }

    public static Comparator<MekSummary> by(final int key) {
        switch (key) {
            case CHASSIS:
                // Text keys compare by String natural order, which is case-sensitive: upper-case
                // letters sort before lower-case ones.
                return Comparator.comparing(MekSummary::getChassis);
            case MODEL:
                return Comparator.comparing(MekSummary::getModel);
            case WEIGHT:
                return Comparator.comparingDouble(MekSummary::getTons);
            case BV:
                return Comparator.comparingInt(MekSummary::getBV);
            case YEAR:
                return Comparator.comparingInt(MekSummary::getYear);
            case COST:
                return Comparator.comparingLong(MekSummary::getCost);
            case LEVEL:
                return Comparator.comparing(MekSummary::getLevel);
            // A constant-zero comparator leaves a stable sort, such as List.sort, in its input
            // order.
            default:
                // unknown keys treat every summary as equal
                return (a, b) -> 0;
        }
    }
}
