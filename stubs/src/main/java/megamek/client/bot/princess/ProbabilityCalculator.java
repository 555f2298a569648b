/*
 * Plain stand-in for MegaMek's ProbabilityCalculator tables: the chance a hit from the front, left
 * or right lands in each 'Mek location, from the 2d6 hit location tables.
 */
package megamek.client.bot.princess;

/**
 * Hit location odds by 'Mek location (0 head .. 7 left leg).
 */
public final class ProbabilityCalculator {

    /** Ways out of 36 to roll 2..12. */
    private static final int[] WAYS = { 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1 };
    /** Location hit on 2..12 from the front, left and right. */
    private static final int[] FRONT = { 1, 4, 4, 6, 2, 1, 3, 7, 5, 5, 0 };
    private static final int[] LEFT = { 3, 7, 5, 5, 7, 3, 1, 2, 4, 6, 0 };
    private static final int[] RIGHT = { 2, 6, 4, 4, 6, 2, 1, 3, 5, 7, 0 };

    public static final double[] hitProbabilitiesFront = odds(FRONT);
    public static final double[] hitProbabilitiesLeftSide = odds(LEFT);
    public static final double[] hitProbabilitiesRightSide = odds(RIGHT);

    private ProbabilityCalculator() {
    }

    private static double[] odds(int[] table) {
        double[] p = new double[8];
        for (int roll = 0; roll < table.length; roll++) {
            p[table[roll]] += WAYS[roll] / 36.0;
        }
        return p;
    }
}
