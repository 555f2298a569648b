/*
 * Plain stand-in for MegaMek's RankedPath: a move path with its rank, the score terms that made the
 * rank, and the damage it is expected to deal. Higher ranks sort first.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import megamek.common.moves.MovePath;

/**
 * A scored move path.
 */
public class RankedPath implements Comparable<RankedPath> {

    private static final AtomicLong MADE = new AtomicLong();

    private final long serial = MADE.incrementAndGet();
    private final double rank;
    private final MovePath path;
    private final Map<String, Double> scores = new HashMap<>();
    private double expectedDamage;

    public RankedPath(double rank, MovePath path, String reason) {
        this.rank = rank;
        this.path = path;
    }

    public double getRank() {
        return rank;
    }

    public MovePath getPath() {
        return path;
    }

    /** The live score terms by name. */
    public Map<String, Double> getScores() {
        return scores;
    }

    void setExpectedDamage(double expectedDamage) {
        this.expectedDamage = expectedDamage;
    }

    /** Best first; of equal ranks the one ranked first, so a battle replays the same. */
    @Override
    public int compareTo(RankedPath other) {
        int c = Double.compare(other.rank, rank);
        return c != 0 ? c : Long.compare(serial, other.serial);
    }
}
