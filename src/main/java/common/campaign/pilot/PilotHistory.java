/*
 * Keeps a pilot's story as an ordered, capped list of immutable events, and converts it to and
 * from one wire token and to display lines. Every field goes through clean, which removes the ';'
 * and '=' separators that encode and decode split on. record and decode apply the same cap, and
 * both keep the first entry. describe turns each known kind into a sentence and drops unknown
 * ones; PilotAwards also uses clean for its award names.
 */
package common.campaign.pilot;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A pilot's life story: a capped list of what happened to them, oldest first.
 *
 * <p>Wire form: {@code -} when empty, else {@code kind=date=faction=who=where} entries joined by {@code ;}. All fields are
 * scrubbed of the reserved separators.</p>
 */
public final class PilotHistory {

    /**
     * These six kinds are the only ones describe turns into text.
     */
    public static final String JOINED = "joined";
    public static final String SERVED = "served";
    public static final String CAPTURED = "captured";
    public static final String RANSOMED = "ransomed";
    public static final String DEFECTED = "defected";
    public static final String FOLLOWED = "followed";

    /** Maximum number of events kept. */
    public static final int MAX_EVENTS = 20;

    /** Length cap on each field. */
    public static final int MAX_FIELD = 60;

    /**
     * One event: kind plus date / faction / who / where, any of which may be empty; all
     * scrubbed of the reserved separators at construction.
     */
    public static final class Event {
        /**
         * Every field is cleaned, so none is null, none is longer than MAX_FIELD, and none
         * contains a separator.
         */
        public final String kind;
        public final String date; // yyyy-MM-dd, UTC
        public final String faction;
        public final String who;
        public final String where;

        public Event(String kind, String date, String faction, String who, String where) {
            this.kind = clean(kind);
            this.date = clean(date);
            this.faction = clean(faction);
            this.who = clean(who);
            this.where = clean(where);
        }

        String encode() {
            // A defection to faction X with the other fields empty encodes as "defected==X==".
            return kind + "=" + date + "=" + faction + "=" + who + "=" + where;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public List<Event> events() {
        return Collections.unmodifiableList(events);
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

    /** The faction of the last event (empty when there is none). */
    public String lastFaction() {
        // The result can be empty even when events exist, if the last event has no faction.
        return events.isEmpty() ? "" : events.get(events.size() - 1).faction;
    }

    /**
     * Append an event. On an empty history, an event other than <i>joined</i> is preceded by a <i>served</i> entry for
     * {@code formerFaction} when that is not empty. Past {@link #MAX_EVENTS} the second entry is dropped, never the first.
     * A null event or blank kind is ignored.
     *
     * @param formerFaction the faction the pilot served before
     * @param formerWho     who the pilot served under there
     */
    public void record(Event e, String formerFaction, String formerWho) {
        if ((e == null) || e.kind.isEmpty()) {
            return;
        }
        // Only the very first event can get the served entry in front of it, so a history that
        // starts this way has two entries after one call.
        if (events.isEmpty() && !JOINED.equals(e.kind) && !clean(formerFaction).isEmpty()) {
            events.add(new Event(SERVED, "", formerFaction, formerWho, ""));
        }
        events.add(e);
        // With 20 events, a 21st removes index 1: the oldest entry stays and the second-oldest is
        // dropped.
        while (events.size() > MAX_EVENTS) {
            // The first entry is kept: eviction drops the second entry.
            events.remove(1);
        }
    }

    /** A fresh event dated from the system clock (UTC). */
    public static Event today(String kind, String faction, String who, String where) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form the date field expects.
        return new Event(kind, LocalDate.now(ZoneOffset.UTC).toString(), faction, who, where);
    }

    public String encode() {
        if (events.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (Event e : events) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.encode());
        }
        return sb.toString();
    }

    /** Replace contents from an encoded blob; tolerant of absence ("-" / null). */
    public void decode(String token) {
        events.clear();
        if ((token == null) || token.trim().equals("-")) {
            return;
        }
        for (String entry : token.split(";")) {
            // "served==X==" splits into five fields. Entries with fewer than five fields or an
            // empty kind are skipped, fields past the fifth are ignored, and unknown kinds are
            // kept.
            String[] f = entry.split("=", -1); // keep the empty later fields
            if ((f.length < 5) || clean(f[0]).isEmpty()) {
                continue;
            }
            events.add(new Event(f[0], f[1], f[2], f[3], f[4]));
        }
        while (events.size() > MAX_EVENTS) {
            // An oversized blob loses its second entry, like a record() past the cap.
            events.remove(1);
        }
    }

    /** Sanitise one display string: the reserved separators become spaces, whitespace collapses, length caps. */
    public static String clean(String s) {
        if (s == null) {
            return "";
        }
        // Each reserved character, CR, LF and tab becomes a space, then runs of whitespace
        // collapse: "A;;b" becomes "A b".
        String c = s.replaceAll("[#$*|^~%`;=,!&@\\r\\n\\t]", " ")
              .replaceAll("\\s+", " ").trim();
        // Trimmed again after the cut, in case it ends on a space.
        return (c.length() > MAX_FIELD) ? c.substring(0, MAX_FIELD).trim() : c;
    }

    /**
     * The story as display lines, one per described event. With nothing to show, a single line naming
     * {@code currentHouse}, or a plain "nothing on record" line when that is empty.
     */
    public List<String> lines(String currentHouse) {
        List<String> lines = new ArrayList<>();
        for (Event e : events) {
            String line = describe(e);
            if (line != null) {
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            // This fallback also covers a history whose events are all of unknown kinds.
            String house = (currentHouse == null) ? "" : currentHouse.trim();
            lines.add(house.isEmpty() ? "Nothing on record yet." : "Serving " + house + "; nothing earlier on record.");
        }
        return lines;
    }

    /** One event as a display line, or null for an unknown kind. */
    public static String describe(Event e) {
        String text;
        switch (e.kind) {
            case SERVED:
                // An empty faction reads as "Served an unknown faction", with the commander in
                // brackets when present.
                text = "Served " + orUnknown(e.faction) + (e.who.isEmpty() ? "" : " (" + e.who + ")");
                break;
            case JOINED:
                text = "Joined " + orUnknown(e.faction);
                break;
            case CAPTURED:
                // The captor's name is used first; the faction is then shown in brackets, or used
                // alone as "by X forces" when no name is given.
                if (!e.who.isEmpty()) {
                    text = "Captured by " + e.who + (e.faction.isEmpty() ? "" : " (" + e.faction + ")");
                } else {
                    text = "Captured" + (e.faction.isEmpty() ? "" : " by " + e.faction + " forces");
                }
                text = text + (e.where.isEmpty() ? "" : " on " + e.where);
                break;
            case RANSOMED:
                text = "Ransomed back" + (e.who.isEmpty() ? "" : " by " + e.who)
                      + (e.faction.isEmpty() ? "" : " (" + e.faction + ")");
                break;
            case DEFECTED:
                // With no name given, the line names only the faction, or "an unknown faction"
                // when that is empty too.
                text = "Defected to " + (e.who.isEmpty() ? orUnknown(e.faction)
                      : e.who + (e.faction.isEmpty() ? "" : " (" + e.faction + ")"));
                break;
            case FOLLOWED:
                text = "Followed " + (e.who.isEmpty() ? "their commander" : e.who) + " to " + orUnknown(e.faction);
                break;
            default:
                // Unknown kinds give null, which lines skips.
                return null;
        }
        return text;
    }

    private static String orUnknown(String faction) {
        return faction.isEmpty() ? "an unknown faction" : faction;
    }
}
