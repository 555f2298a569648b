/*
 * Holds seven non-negative integer settings that add an optional lead win condition and an
 * optional round-by-round easing of the op's BV ratio and destroyed percent. A rule comes from a
 * settings lookup through fromConfig or from a pipe-separated message through decode. encode
 * writes the same seven values in SETTINGS order, so decode(encode()) gives an equal rule. For the
 * lead arm, callers ask hasLead and leadNeeded. For the slide arm, they ask ratioNeeded and
 * destroyedNeeded, passing the op's own percent and the current round. All fields are final and
 * set once in the constructor.
 */
package common.campaign;

import java.util.StringTokenizer;
import java.util.function.Function;

/**
 * A victory rule on top of the op's BV conditions, in two parts.
 *
 * <p><b>A lead</b> ({@code leadRatio} &amp; {@code leadDestroyed} percent) is a further way to win: a side needs a
 * lead of {@code leadRatio}% (scaled by its edge in starting BV, see {@link #leadNeeded}) with
 * {@code leadDestroyed}% destroyed. Off while {@code leadRatio} is 0.
 *
 * <p><b>A slide</b> ({@code slideAfter}, {@code ratioStep}, {@code destroyedStep}, {@code ratioFloor},
 * {@code destroyedFloor}) eases the op's BV conditions as the fight drags on. Each round past {@code slideAfter}
 * lowers the op's ratio by {@code ratioStep} and its destroyed percent by {@code destroyedStep}, down to
 * {@code ratioFloor} and {@code destroyedFloor}. It only eases, never tightens. Off unless {@code slideAfter} and at
 * least one step are set.
 *
 * <p>With both off, only the op's BV conditions apply.
 */
public final class VictoryRule {

    /**
     * The setting names, in the same order as the constructor parameters and the encoded fields;
     * fromConfig and decode both rely on that order and on there being seven.
     */
    public static final String[] SETTINGS = {
            "VictoryLeadRatioPercent", "VictoryLeadDestroyedPercent",
            "VictorySlideAfterRound", "VictorySlideRatioStep", "VictorySlideDestroyedStep",
            "VictorySlideRatioFloor", "VictorySlideDestroyedFloor" };

    /**
     * Marks a message as an encoded rule; decode rejects any string that does not start with it.
     */
    final static String PREFIX = "VIC|";

    /** The lead needed, a whole percent, 0 meaning the lead arm is off. */
    public final int leadRatio;
    /** The destroyed percent that goes with the lead. */
    public final int leadDestroyed;
    /** The last round before the slide starts, 0 for none. */
    public final int slideAfter;
    /** How much the op's ratio drops each round past {@code slideAfter}. */
    public final int ratioStep;

    /** How much the op's destroyed percent drops each round past {@code slideAfter}. */
    public final int destroyedStep;

    /** What the ratio drop cannot go below. */
    public final int ratioFloor;

    /** What the destroyed drop cannot go below. */
    public final int destroyedFloor;

    public VictoryRule(int ratio, int destroyed, int after, int ratioStep, int destroyedStep,
                       int ratioFloor, int destroyedFloor) {
        // Every value is clamped at 0, so a negative setting or message field acts like 0, which
        // switches the matching arm or step off.
        leadRatio = Math.max(0, ratio);
        leadDestroyed = Math.max(0, destroyed);
        slideAfter = Math.max(0, after);
        this.ratioStep = Math.max(0, ratioStep);
        this.destroyedStep = Math.max(0, destroyedStep);
        this.ratioFloor = Math.max(0, ratioFloor);
        this.destroyedFloor = Math.max(0, destroyedFloor);
    }

    /** Is the lead arm on? */
    public boolean hasLead() {
        return leadRatio > 0;
    }

    /** The lead a side needs, scaled up by its edge in starting BV over the enemy. */
    public int leadNeeded(long ownStartBV, long enemyStartBV) {
        // No scaling when the side started no stronger or the enemy's starting BV is not positive,
        // which also keeps the division below from dividing by zero. Example: leadRatio 150, own
        // 3100, enemy 2000 gives (465000 + 1999) / 2000 = 233, the ceiling of 232.5; with own 3000
        // it gives exactly 225.
        if ((ownStartBV <= enemyStartBV) || (enemyStartBV <= 0)) {
            return leadRatio;
        }
        // a round up: a side must end above the mark, and rounding down would hand it the tie as well
        return (int) Math.min(Integer.MAX_VALUE,
                (leadRatio * ownStartBV + enemyStartBV - 1) / enemyStartBV);
    }

    /** Is the slide arm on, its lag and a real step set together? */
    public boolean slides() {
        // A lag with both steps 0, or steps with a lag of 0, leaves the slide off.
        return (slideAfter > 0) && ((ratioStep > 0) || (destroyedStep > 0));
    }

    /** Is the whole rule off? */
    public boolean isOff() {
        return !hasLead() && !slides();
    }

    /**
     * The ratio a mission must carry this round. Eases only once {@code round} is past {@code slideAfter} and a
     * ratio step is set, and then only loosens, down to {@code ratioFloor}. It never asks more than
     * {@code opPercent}.
     */
    public int ratioNeeded(int opPercent, int round) {
        return eased(opPercent, round, ratioStep, ratioFloor);
    }

    /** The same, for the destroyed percent that step and floor steer. */
    public int destroyedNeeded(int opPercent, int round) {
        return eased(opPercent, round, destroyedStep, destroyedFloor);
    }

    private int eased(int op, int round, int step, int floor) {
        // A step of 0 keeps this value at the op's even while the other value slides; rounds up to
        // and including slideAfter are unchanged.
        if (!slides() || (round <= slideAfter) || (step <= 0)) {
            return op;
        }
        // Computed in long so a large step times many rounds cannot overflow before the clamp.
        long drop = (long) step * (round - slideAfter);
        // Example: op 300, slideAfter 4, step 20, floor 200: round 7 drops 60 to 240, and round 10
        // would drop 120 but stops at 200. When op is already below the floor, min(op, floor) is
        // op, so the result stays at op and the slide never raises it.
        return (int) Math.max(Math.min(op, floor), op - drop);
    }

    /** The rule as a message. */
    public String encode() {
        // Seven fields after PREFIX, in SETTINGS order, joined by '|'.
        return PREFIX + leadRatio + "|" + leadDestroyed + "|"
                + slideAfter + "|" + ratioStep + "|" + destroyedStep + "|"
                + ratioFloor + "|" + destroyedFloor;
    }

    /** Back to a rule, or null for any other or malformed message. */
    public static VictoryRule decode(final String message) {
        if ((message == null) || !message.startsWith(PREFIX)) {
            return null;
        }
        try {
            // StringTokenizer skips empty tokens, so a doubled separator just shifts the later
            // fields. A missing field throws NoSuchElementException and a non-number
            // NumberFormatException, both caught below as a malformed message; tokens past the
            // seventh are ignored.
            final StringTokenizer st = new StringTokenizer(message.substring(PREFIX.length()), "|");
            int[] v = new int[SETTINGS.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = Integer.parseInt(st.nextToken().trim());
            }
            // Goes through the constructor, so negative fields are clamped to 0 here too.
            return new VictoryRule(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The rule read from the given settings lookup, every setting 0 where it is missing or not a number.
     */
    public static VictoryRule fromConfig(Function<String, String> config) {
        int[] v = new int[SETTINGS.length];
        for (int i = 0; i < v.length; i++) {
            try {
                // A null lookup, or a lookup returning null, yields 0 for that setting, and all
                // zeros give a rule that isOff.
                String s = (config == null) ? null : config.apply(SETTINGS[i]);
                v[i] = (s == null) ? 0 : Integer.parseInt(s.trim());
            } catch (Exception ex) {
                // Only the bad setting falls back to 0; the others still load.
                v[i] = 0;
            }
        }
        return new VictoryRule(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing the encoded strings amounts to comparing all seven clamped fields; hashCode
        // uses the same string, so the two agree.
        return (o instanceof VictoryRule) && ((VictoryRule) o).encode().equals(encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        if (isOff()) {
            return "the op's BV conditions only";
        }
        // The lead clause comes first, and the slide clause is joined to it with a semicolon only
        // when both arms are on.
        String s = hasLead()
                ? "a lead of " + leadRatio + "% (times a side's edge at the start) with " + leadDestroyed
                + "% destroyed also wins"
                : "";
        if (slides()) {
            s = s + ((s.isEmpty()) ? "" : "; ") + "after round " + slideAfter
                    + " the op's BV conditions ease " + ratioStep + " and " + destroyedStep
                    + " points a round, to " + ratioFloor + "% and " + destroyedFloor + "%";
        }
        return s;
    }
}
