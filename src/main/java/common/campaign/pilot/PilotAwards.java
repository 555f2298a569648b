/*
 * Tracks a pilot's award lines as name-to-count pairs in first-grant order, plus a count of
 * battles won, and converts them to a semicolon token and back. Every name goes through
 * PilotHistory.clean on add and on lookup, so the ';' and '=' separators used by encode never
 * appear in a key. The static helpers work out how much experience is owed for a running total and
 * pick the leading entry of a tally.
 */
package common.campaign.pilot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The awards a pilot has earned: free-form names with counts (shown as "Ace x 3") and the number of battles won.
 * Also holds the helpers for how many experience awards are owed and for picking the top entry of a tally.
 */
public final class PilotAwards {

    /** Award names. */
    public static final String ACE = "Ace";
    public static final String VETERAN = "Veteran";

    /** Cap on distinct award lines. */
    public static final int MAX_AWARDS = 40;

    /**
     * setBattlesWon never stores a negative value; addBattleWon increments with no upper bound.
     */
    private int battlesWon = 0;
    /**
     * A LinkedHashMap keeps the order of first grant, which encode and describe both follow.
     */
    private final Map<String, Integer> awards = new LinkedHashMap<>();

    public int getBattlesWon() {
        return battlesWon;
    }

    public void setBattlesWon(int won) {
        battlesWon = Math.max(0, won);
    }

    /** One more battle won. */
    public void addBattleWon() {
        battlesWon++;
    }

    public int count(String name) {
        // The name is cleaned before lookup, so "Ace;" and "Ace" share one count.
        Integer n = awards.get(PilotHistory.clean(name));
        return n == null ? 0 : n;
    }

    /**
     * Grant an award (count grows by {@code times}). Refuses empty names, non-positive counts, and brand-new lines past
     * {@link #MAX_AWARDS}.
     *
     * @return true when the award was added
     */
    public boolean add(String name, int times) {
        String key = PilotHistory.clean(name);
        // At the cap an existing line can still grow; only a brand-new 41st name is refused.
        if (key.isEmpty() || times <= 0
              || (!awards.containsKey(key) && awards.size() >= MAX_AWARDS)) {
            return false;
        }
        // Counts add up: Ace at 2 plus add("Ace", 1) gives 3.
        awards.put(key, count(key) + times); // the encoded line keeps its position
        return true;
    }

    public Map<String, Integer> all() {
        return Collections.unmodifiableMap(awards);
    }

    public boolean isEmpty() {
        // A pilot with no battles won and no awards encodes as "-".
        return battlesWon == 0 && awards.isEmpty();
    }

    /** Wire form: "-" when nothing on record, else
     *  {@code battlesWon;Name=count(;Name=count)*} with Names already cleaned of separators. */
    public String encode() {
        if (isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        // For example, 5 battles, Ace once and Veteran twice encode as "5;Ace=1;Veteran=2".
        sb.append(battlesWon);
        for (Map.Entry<String, Integer> e : awards.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Rebuild from {@link #encode()}; a null or "-" token leaves nothing on record. */
    public void decode(String token) {
        // Clearing first means a malformed token leaves a partial record, never a mix with the old
        // contents.
        battlesWon = 0;
        awards.clear();
        if ((token == null) || token.trim().equals("-")) {
            return;
        }
        String[] parts = token.split(";");
        try {
            // A negative number is clamped to 0 by setBattlesWon; text that is not a number leaves
            // the count at 0.
            setBattlesWon(Integer.parseInt(parts[0].trim()));
        } catch (NumberFormatException ignored) {
            // keep 0
        }
        for (int i = 1; i < parts.length; i++) {
            // Entries with no '=' or with an empty name are skipped. The rest go through add, so
            // counts of zero or less are dropped, repeated names are summed, and the cap still
            // applies.
            int eq = parts[i].lastIndexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                add(parts[i].substring(0, eq), Integer.parseInt(parts[i].substring(eq + 1).trim()));
            } catch (NumberFormatException ignored) {
                // skip a malformed line
            }
        }
    }

    /** The display label for one line: {@code "Ace"} once, {@code "Ace x 3"} from a second award onward. */
    public static String label(String name, int count) {
        // A count of 1 or less shows the bare name.
        return count > 1 ? name + " x " + count : name;
    }

    /** All lines joined, e.g. {@code "Ace, Veteran x 2"}. */
    public String describe() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : awards.entrySet()) {
            out.add(label(e.getKey(), e.getValue()));
        }
        return String.join(", ", out);
    }

    /**
     * Experience points owed for a running total at a one-point-per-{@code per} rate, given how many were already paid out.
     * A rate of zero or less turns the award off.
     */
    public static int due(int total, int per, int given) {
        if (per <= 0) {
            return 0;
        }
        // Integer division rounds down. For example, total 25, per 10 and given 1 gives 25 / 10 -
        // 1 = 1 owed. If more was paid than is due, the result is 0.
        return Math.max(0, total / per - given);
    }

    /**
     * Pick the most-counted entry of a tally, or {@code null} when none reaches the minimum. Ties among the leaders break at
     * random, and only a count of at least {@code min} (and at least 1) is considered.
     */
    public static <T> T pickTop(Map<T, Integer> counts, int min, Random random) {
        // A bigger count resets the tie list, and an equal count joins it. For {A=3, B=5, C=5}
        // with min 2: A makes 3 the best, B replaces A at 5, then C ties with B. A null value
        // counts as 0.
        int best = Math.max(1, min); // a count of 0 or less never wins
        List<T> tied = new ArrayList<>();
        for (Map.Entry<T, Integer> e : counts.entrySet()) {
            int n = (e.getValue() == null) ? 0 : e.getValue();
            if (n > best) {
                best = n;
                tied.clear();
            }
            if (n == best) {
                tied.add(e.getKey());
            }
        }
        if (tied.isEmpty()) {
            return null;
        }
        // random is only drawn from when two or more entries tie.
        return tied.get((tied.size() == 1) ? 0 : random.nextInt(tied.size()));
    }

}
