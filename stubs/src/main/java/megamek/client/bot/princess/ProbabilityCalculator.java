/*
 * Plain stand-in for MegaMek's ProbabilityCalculator tables: the chance a hit from the front, left
 * or right lands in each 'Mek location, from the 2d6 hit location tables.
 */
package megamek.client.bot.princess;

import megamek.common.compute.Compute;
import megamek.common.units.Mek;

/**
 * Hit location odds by 'Mek location (0 head .. 7 left leg).
 */
public final class ProbabilityCalculator {

    public static final double[] hitProbabilitiesFront = odds(0);
    public static final double[] hitProbabilitiesLeftSide = odds(2);
    public static final double[] hitProbabilitiesRightSide = odds(3);

    private ProbabilityCalculator() {
    }

    private static double[] odds(int side) {
        double[] p = new double[8];
        for (int roll = 2; roll <= 12; roll++) {
            p[Mek.hitLocation(side, roll)] += Compute.oddsOf(roll);
        }
        return p;
    }
}
