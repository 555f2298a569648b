/*
 * Encodes and decodes a planet's control points for each house, and checks those houses against
 * campaign data. encode writes the count and then the pairs in ascending house order; decode reads
 * exactly that many pairs into a fresh map.
 */
package common.campaign;

import common.CampaignData;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The control standings of one planet: house ids mapped to their control points, with house id
 * -1 allowed for a house-less share.
 * <p>
 * Wire form: {@code PL|PCU|<planet id>|<count>} followed by {@code <house id>|<points>} pairs.
 */
public final class PlanetControl {

    /** Task tag of this message. */
    public static final String TASK = "PCU";

    /** Upper bound on the house count accepted when decoding. */
    private static final int MAX_HOUSES = 500;

    public final int planetID;
    public final HashMap<Integer, Integer> control;

    private PlanetControl(int planetID, HashMap<Integer, Integer> control) {
        this.planetID = planetID;
        this.control = control;
    }

    public static String encode(int planetID, Map<Integer, Integer> control) {
        // Sorted -- the wire form must not depend on HashMap order.
        StringBuilder sb = new StringBuilder("PL|" + TASK + "|" + planetID + "|" + control.size());
        for (Map.Entry<Integer, Integer> e : new TreeMap<>(control).entrySet()) {
            sb.append('|').append(e.getKey()).append('|').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * @return whether every house in the standings, other than -1, is known to {@code campaign}.
     */
    public boolean housesKnownTo(CampaignData campaign) {
        // An empty standings map is known to any campaign, and house -1 is never looked up.
        for (int house : control.keySet()) {
            if ((house != -1) && (campaign.getHouse(house) == null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the control standings parsed from a tokenizer positioned just after the tag, or
     * null when malformed -- negative points included.
     */
    public static PlanetControl decode(StringTokenizer st) {
        try {
            int planetID = Integer.parseInt(st.nextToken().trim());
            int count = Integer.parseInt(st.nextToken().trim());
            // Counts below 0 or above MAX_HOUSES are rejected before any pair is read.
            if ((count < 0) || (count > MAX_HOUSES)) {
                return null;
            }
            HashMap<Integer, Integer> control = new HashMap<>();
            for (int i = 0; i < count; i++) {
                int house = Integer.parseInt(st.nextToken().trim());
                int points = Integer.parseInt(st.nextToken().trim());
                // One negative value rejects the whole message; a repeated house id keeps its last
                // points.
                if (points < 0) {
                    return null;
                }
                // Houses with zero points are left out.
                if (points > 0) {
                    control.put(house, points);
                }
            }
            return new PlanetControl(planetID, control);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
