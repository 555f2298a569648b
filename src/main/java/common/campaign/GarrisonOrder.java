/*
 * Holds one garrison force's spawn order and converts it to and from a single pipe-separated
 * message. Callers build an order with the constructor and the chainable add and set methods, then
 * call encode; the receiver moves past the prefix and hands the remaining tokens to decode, which
 * rebuilds the order or returns null. Text fields pass through safe on the way out so they cannot
 * add separators or lines. Every field after the units keeps its default when the message ends
 * early, so a message that stops after the units still decodes.
 */
package common.campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import megamek.client.bot.AIType;

/**
 * One garrison force's spawn order: its units, human pilots and the behavior
 * that runs it.
 * 
 * Wire form:
 * PL|GARB|&lt;opID&gt;|&lt;name&gt;|&lt;behavior&gt;|&lt;team&gt;|&lt;edge&gt;|&lt;count&gt;
 * (|&lt;file&gt;|&lt;id&gt;|&lt;pilot&gt;|&lt;gunnery&gt;|&lt;piloting&gt;) x count
 * |&lt;humanCount&gt;(|&lt;human&gt;) x humanCount
 * |&lt;aiType&gt;|&lt;unmovedEnemyCaution&gt;|&lt;moveScoring&gt;|&lt;exchangeVariant&gt;
 * |&lt;forcedWithdrawal&gt;|&lt;camo&gt;|&lt;greeting&gt;
 * 
 * Every field after the units is optional when decoding; an absent field keeps
 * its default. "-" stands in for an empty text field.
 */
public class GarrisonOrder {
    /**
     * Every encoded message begins with this text; decode expects its tokenizer to be already past
     * it.
     */
    public static final String PREFIX = "PL|GARB|";
    /**
     * decode rejects a unit count above this; encode writes units.size() without checking it.
     */
    public static final int MAX_UNITS = 100;
    /**
     * decode rejects a human count above this.
     */
    public static final int MAX_HUMANS = 12;

    public int opID;
    public String name;
    public String behavior;
    public int team;
    public int edge;
    /**
     * Filled in call order by addUnit; encode writes and decode reads the units in list order.
     */
    public final List<Unit> units = new ArrayList<Unit>();
    public final List<String> humans = new ArrayList<String>();
    public AIType aiType = AIType.PRINCESS;
    /**
     * A percent; both the setter and decode pass it through GarrisonBot.cautionPercent.
     */
    public int unmovedEnemyCaution = GarrisonBot.DEFAULT_UNMOVED_ENEMY_CAUTION;
    public GarrisonMoveScoring moveScoring = GarrisonMoveScoring.DEFAULT;
    /** The force's exchange-scorer variant, or "" for none. Optional on the wire. */
    public String exchangeVariant = "";
    /** Forced-withdrawal override: null = no override, otherwise forces the stance. Optional on the wire. */
    public Boolean forcedWithdrawal = null;
    /** Camo path for the force's units, or "" = no camo. Optional on the wire. */
    public String camo = "";
    /** Greeting text for the force, or "" = none. Optional on the wire. */
    public String greeting = "";

    /**
     * Written as five consecutive fields: file, id, pilot, gunnery, piloting.
     */
    public static class Unit {
        public final String file;
        public final int id;
        public final String pilot;
        public final int gunnery;
        public final int piloting;

        public Unit(String file, int id, String pilot, int gunnery, int piloting) {
            this.file = file;
            this.id = id;
            this.pilot = pilot;
            this.gunnery = gunnery;
            this.piloting = piloting;
        }
    }

    public GarrisonOrder(int opID, String name, String behavior, int team, int edge) {
        this.opID = opID;
        this.name = name;
        this.behavior = behavior;
        this.team = team;
        this.edge = edge;
    }

    /**
     * Returns this so calls can be chained; MAX_UNITS is not enforced here.
     */
    public GarrisonOrder addUnit(String file, int id, String pilot, int gunnery, int piloting) {
        units.add(new Unit(file, id, pilot, gunnery, piloting));
        return this;
    }

    public GarrisonOrder addHuman(String name) {
        humans.add(name);
        return this;
    }

    /** Builder-style; null sets PRINCESS. */
    public GarrisonOrder setAIType(AIType type) {
        aiType = (type == null) ? AIType.PRINCESS : type;
        return this;
    }

    /** Builder-style; the value is clamped by GarrisonBot.cautionPercent. */
    public GarrisonOrder setUnmovedEnemyCaution(int percent) {
        unmovedEnemyCaution = GarrisonBot.cautionPercent(percent);
        return this;
    }

    /** Builder-style; null sets "". */
    public GarrisonOrder setExchangeVariant(String variant) {
        // The value is trimmed, so a whitespace-only variant becomes empty and encodes as "-".
        exchangeVariant = (variant == null) ? "" : variant.trim();
        return this;
    }

    /** Builder-style; null means no override. */
    public GarrisonOrder setForcedWithdrawal(Boolean on) {
        forcedWithdrawal = on;
        return this;
    }

    /**
     * Decodes an on-wire boolean field: true/yes/on/1 = true, false/no/off/0 =
     * false, anything else null.
     */
    public static Boolean flag(String s) {
        // Null is treated as empty text, which matches no case and yields null; matching ignores
        // case and outer spaces, so " YES " gives true.
        final String v = (s == null) ? "" : s.trim().toLowerCase(java.util.Locale.ROOT);
        switch (v) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return true;
            case "false":
            case "no":
            case "off":
            case "0":
                return false;
            default:
                return null; // unrecognized word
        }
    }

    /** Builder-style; null sets "". */
    public GarrisonOrder setCamo(String path) {
        camo = (path == null) ? "" : path.trim();
        return this;
    }

    /** Builder-style; null sets "". */
    public GarrisonOrder setGreeting(String text) {
        greeting = (text == null) ? "" : text.trim();
        return this;
    }

    /**
     * Builder-style; null sets PRINCESS.
     */
    public GarrisonOrder setMoveScoring(GarrisonMoveScoring scoring) {
        moveScoring = (scoring == null) ? GarrisonMoveScoring.PRINCESS : scoring;
        return this;
    }

    /**
     * Example: opID 7, name Alpha, behavior Hold, team 2, edge 1, one unit (mech.mtf, 3, Pilot, 4,
     * 5), no humans and all defaults encode as
     * PL|GARB|7|Alpha|Hold|2|1|1|mech.mtf|3|Pilot|4|5|0|PRINCESS|100|DEFAULT|-|-|-|-.
     */
    public String encode() {
        final StringBuilder msg = new StringBuilder(PREFIX);
        msg.append(opID).append('|').append(safe(name)).append('|').append(safe(behavior));
        msg.append('|').append(team).append('|').append(edge).append('|').append(units.size());
        for (Unit u : units) {
            msg.append('|').append(safe(u.file)).append('|').append(u.id);
            msg.append('|').append(safe(u.pilot)).append('|').append(u.gunnery).append('|').append(u.piloting);
        }
        msg.append('|').append(humans.size());
        for (String h : humans) {
            msg.append('|').append(safe(h));
        }
        msg.append('|').append(aiType.name());
        msg.append('|').append(unmovedEnemyCaution);
        msg.append('|').append(moveScoring.name());
        msg.append('|').append(exchangeVariant.isEmpty() ? "-" : safe(exchangeVariant));
        // A three-state value: null writes "-", which flag later decodes back to null; true writes
        // 1 and false writes 0.
        msg.append('|').append(forcedWithdrawal == null ? "-" : forcedWithdrawal ? "1" : "0");
        msg.append('|').append(camo.isEmpty() ? "-" : safe(camo));
        msg.append('|').append(greeting.isEmpty() ? "-" : safe(greeting));
        return msg.toString();
    }

    /**
     * Decodes past the prefix, returning null on any malformed field. Unit and
     * human counts are range-checked before looping.
     */
    public static GarrisonOrder decode(StringTokenizer st) {
        try {
            // Fields are read in exactly the order encode writes them; a missing token throws and
            // a non-numeric one fails to parse, both ending in the catch below.
            final int opID = Integer.parseInt(st.nextToken().trim());
            final String name = st.nextToken().trim();
            final String behavior = st.nextToken().trim();
            final int team = Integer.parseInt(st.nextToken().trim());
            final int edge = Integer.parseInt(st.nextToken().trim());
            final int count = Integer.parseInt(st.nextToken().trim());
            // A name of "-" is what safe writes for a null or blank name, so such an order is
            // rejected, as is any unit count outside 1 to MAX_UNITS.
            if ((count < 1) || (count > MAX_UNITS) || name.length() == 0 || name.equals("-")) {
                return null;
            }
            final GarrisonOrder order = new GarrisonOrder(opID, name, behavior, team, edge);
            for (int i = 0; i < count; i++) {
                final String file = st.nextToken().trim();
                final int id = Integer.parseInt(st.nextToken().trim());
                final String pilot = st.nextToken().trim();
                final int gunnery = Integer.parseInt(st.nextToken().trim());
                final int piloting = Integer.parseInt(st.nextToken().trim());
                order.addUnit(file, id, pilot, gunnery, piloting);
            }
            // the humans group is optional; absent = no humans
            if (st.hasMoreTokens()) {
                // Checked before the loop so a corrupt count cannot add more than MAX_HUMANS
                // names; a count larger than the remaining tokens still fails through the catch.
                final int humans = Integer.parseInt(st.nextToken().trim());
                if ((humans < 0) || (humans > MAX_HUMANS)) {
                    return null;
                }
                for (int i = 0; i < humans; i++) {
                    order.addHuman(st.nextToken().trim());
                }
            }
            // the AI type is optional; absent = PRINCESS
            if (st.hasMoreTokens()) {
                // The second argument names this order as the source of the value for the
                // GarrisonBot parser.
                order.aiType = GarrisonBot.aiType(st.nextToken(), "the server's garrison order for " + name);
            }
            if (st.hasMoreTokens()) {
                order.unmovedEnemyCaution = GarrisonBot.cautionPercent(st.nextToken(), "the server's garrison order for " + name);
            }
            if (st.hasMoreTokens()) {
                order.moveScoring = GarrisonMoveScoring.parse(st.nextToken(),
                        "the server's garrison order for " + name, GarrisonMoveScoring.PRINCESS);
            }
            // the trailing fields (absent = defaults)
            if (st.hasMoreTokens()) {
                final String v = st.nextToken().trim();
                // Reverses the empty marker that encode writes: a "-" field becomes the empty
                // string again.
                order.exchangeVariant = "-".equals(v) ? "" : v;
            }
            // An unrecognized word leaves the override null instead of failing the whole order.
            if (st.hasMoreTokens()) order.forcedWithdrawal = flag(st.nextToken());
            if (st.hasMoreTokens()) {
                final String v = st.nextToken().trim();
                order.camo = "-".equals(v) ? "" : v;
            }
            if (st.hasMoreTokens()) {
                final String v = st.nextToken().trim();
                order.greeting = "-".equals(v) ? "" : v;
            }
            return order;
        } catch (Exception ex) {
            return null; // NoSuchElementException (short message) or NumberFormatException
        }
    }

    /**
     * Replaces the separator and line breaks with spaces so a text field stays one token on one
     * line, and turns null or blank text into "-" so no field is empty. Example: " a|b " becomes
     * "a b".
     */
    static String safe(String s) {
        if (s == null) {
            return "-";
        }
        s = s.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return s.length() == 0 ? "-" : s;
    }
}
