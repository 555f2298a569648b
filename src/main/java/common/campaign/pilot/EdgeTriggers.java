/*
 * Holds the Edge trigger catalogue for Meks and vehicles, and converts a pilot's set of disabled
 * trigger keys to and from one codec token. encode writes the sorted "edgeoff:" form. read takes
 * either that token or the four positional booleans of the older form, and stores the result on
 * the Pilot. applyTo then copies the pilot's triggers into PilotOptions, splitting the head-hit
 * key pair into two separate options. headHitChoice and headHitKeys convert between that key pair
 * and the three-way choice used for editing.
 */
package common.campaign.pilot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import megamek.common.options.IOption;
import megamek.common.options.PilotOptions;

/**
 * Edge trigger names and codecs. A trigger is on by default; a pilot keeps the set of triggers turned off.
 */
public final class EdgeTriggers {

    /**
     * Options prefix for the simple on/off triggers: "edge_when_&lt;key&gt;". (Head hits also use a separate armor option, see below.)
     */
    public static final String PREFIX = "edge_when_";

    /** Codec field prefix: edgeoff:tac,ko,... */
    public static final String FIELD = "edgeoff:";

    /** Head-hit trigger key. */
    public static final String HEAD_HIT = "headhit";

    /** Key flagging "every head hit, even ones that don't get through the armor". */
    public static final String HEAD_HIT_ANY = "headhit_any";

    /** Option for Edge on head hits only when the damage gets through the armor. */
    public static final String HEAD_HIT_ARMOR_OPTION = "mw_edge_headhit_armor";

    /** Option for Edge on aerospace KO rolls; follows the KO trigger. */
    public static final String AERO_KO_OPTION = "edge_when_aero_ko";

    /** The head-hit trigger as the three-way choice it is edited as. */
    public static final List<String> HEAD_HIT_CHOICES = List.of("Every Head Hit",
          "Only Through the Armor", "Never");
    /**
     * Indexes into HEAD_HIT_CHOICES: headHitChoice returns one of these, and headHitKeys takes
     * one.
     */
    public static final int HEAD_HIT_EVERY = 0;
    public static final int HEAD_HIT_THROUGH_ARMOR = 1;
    public static final int HEAD_HIT_NEVER = 2;

    /** Positional order of the older boolean codec: "tac,ko,headhit,explosion". */
    public static final List<String> OLD_ORDER = List.of("tac", "ko", "headhit", "explosion");

    private static final String AC_JAM_TIP = "An Ultra or Rotary autocannon jams: the jam roll is made again.";
    private static final String BREACH_TIP = "A breach roll (underwater or in vacuum) would breach a location: it is made again.";

    /** One Edge trigger: codec key, display label and tooltip. */
    public static final class Trigger {
        public final String key;
        public final String label;
        public final String tip;

        Trigger(String key, String label, String tip) {
            this.key = key;
            this.label = label;
            this.tip = tip;
        }

        /** The pilot option name that enables this trigger. */
        public String option() {
            return PREFIX + key;
        }
    }

    /**
     * Mek triggers in display order; labelsOff walks this order when it lists the triggers turned
     * off.
     */
    private static final List<Trigger> MEK = List.of(new Trigger(HEAD_HIT, "Head Hits", "A hit lands on the head: its location is rolled again, aimed shots too. Every head hit, only one whose damage is more than the head's armor left (Edge waits for the damage), or never."),
          new Trigger("tac", "TAC Rolls", "A hit-location roll of 2 would cause a critical hit through the armor: the location is rolled again, without it."),
          new Trigger("ko", "KO Rolls", "The pilot fails a roll to stay conscious: it is made again."),
          new Trigger("explosion", "Explosion Rolls", "A critical hit lands on ammo or other equipment that explodes: the critical is rolled again."),
          new Trigger("masc_fails", "MASC Rolls", "A MASC or supercharger roll fails: it is made again."),
          new Trigger("uac_jams_or_malfunctions", "Autocannon Jams", AC_JAM_TIP),
          new Trigger("eject_fails", "Ejection Rolls", "The pilot fails the roll to eject safely: it is made again."),
          new Trigger("breach", "Breach Rolls", BREACH_TIP));

    /**
     * Shares the masc_fails, uac_jams_or_malfunctions and breach keys with MEK, so one disabled
     * key turns that trigger off for both unit types; masc_fails only has a different label here.
     */
    private static final List<Trigger> VEHICLE = List.of(new Trigger("tank_destroyed", "Destroying Crits", "A critical hit would kill the crew, blow up ammo or a fuel tank, wreck the engine or a VTOL's rotor: it is rolled again."),
          new Trigger("tank_turret_blown_off", "Turret Crits", "A critical hit would blow the turret off: it is rolled again."),
          new Trigger("tank_motive_crit", "Motive Rolls", "A motive damage roll would immobilize the vehicle: it is made again."),
          new Trigger("masc_fails", "Supercharger Rolls", "A supercharger roll fails: it is made again."),
          new Trigger("uac_jams_or_malfunctions", "Autocannon Jams", AC_JAM_TIP),
          new Trigger("breach", "Breach Rolls", BREACH_TIP),
          new Trigger("fire", "Fire Rolls", "The vehicle fails the roll to avoid the effects of fire in its hex: it is made again."));

    /**
     * Union of every key the codec may carry, including HEAD_HIT_ANY, which no Trigger in either
     * list has.
     */
    private static final Set<String> KEYS;

    static {
        // The LinkedHashSet drops the keys both lists share. The order is the Mek keys, then the
        // vehicle-only keys, then HEAD_HIT_ANY last.
        Set<String> keys = new LinkedHashSet<>();
        for (Trigger t : MEK) keys.add(t.key);
        for (Trigger t : VEHICLE) keys.add(t.key);
        keys.add(HEAD_HIT_ANY);
        KEYS = Collections.unmodifiableSet(keys);
    }

    private EdgeTriggers() { }

    /** The triggers offered for a unit type (0 = Mek, 1 = vehicle); other types have none. */
    public static List<Trigger> forUnitType(int unitType) {
        if (unitType == 0) {
            return MEK;
        }
        if (unitType == 1) {
            return VEHICLE;
        }
        return Collections.emptyList();
    }

    /** The canonical trigger keys in codec order. */
    public static Set<String> keys() {
        return KEYS;
    }

    public static boolean isKnown(String key) {
        // A null key returns false instead of reaching the set lookup.
        return key != null && KEYS.contains(key);
    }

    /** The codec string for the disabled triggers, sorted so the codec is stable. */
    public static String encode(Set<String> off) {
        // The TreeSet sorts and removes duplicates: {"tac", "ko"} becomes "edgeoff:ko,tac", and an
        // empty set gives just "edgeoff:".
        return FIELD + String.join(",", new TreeSet<String>(off));
    }

    /**
     * Consume the disabled triggers from the codec: the sorted key codec, or the older positional booleans.
     */
    public static void read(StringTokenizer st, Pilot p) {
        // With no token left, FIELD itself is used, which parses to an empty set, so every trigger
        // stays on.
        String first = st.hasMoreTokens() ? st.nextToken() : FIELD;
        Set<String> off = new TreeSet<>();
        if (first.startsWith(FIELD)) {
            // Blank pieces, from a bare "edgeoff:" or from ",,", are skipped. Keys are not checked
            // against KEYS, so unknown ones are kept in the set.
            for (String key : first.substring(FIELD.length()).split(",")) {
                if (!key.isBlank()) {
                    off.add(key.trim());
                }
            }
        } else {
            // In the older form the first token is already tac's value, and each later position
            // takes the next token. A missing token counts as "true" (on). parseBoolean treats
            // anything but "true" as false, so "true false true false" turns off ko and explosion.
            String value = first;
            for (int i = 0; i < OLD_ORDER.size(); i++) {
                if (i > 0) {
                    value = st.hasMoreTokens() ? st.nextToken() : "true";
                }
                if (!Boolean.parseBoolean(value)) {
                    off.add(OLD_ORDER.get(i));
                }
            }
        }
        // Replaces the pilot's whole off set; nothing from the previous set is merged in.
        p.setEdgeOff(off);
    }

    /** Copy the pilot's Edge triggers into the given PilotOptions. */
    public static void applyTo(PilotOptions options, Pilot p) {
        // HEAD_HIT_ANY also gets an "edge_when_headhit_any" write here; set ignores any name
        // PilotOptions does not define.
        for (String key : KEYS) {
            if (!key.equals(HEAD_HIT)) {
                set(options, PREFIX + key, p.usesEdgeOn(key));
            }
        }
        // Head hits become two mutually exclusive options: the plain trigger only for EVERY, the
        // armor option only for THROUGH_ARMOR. NEVER leaves both false.
        int head = headHitChoice(p);
        set(options, PREFIX + HEAD_HIT, head == HEAD_HIT_EVERY);
        set(options, HEAD_HIT_ARMOR_OPTION, head == HEAD_HIT_THROUGH_ARMOR);
        set(options, AERO_KO_OPTION, p.usesEdgeOn("ko"));
    }

    /**
     * An option name the PilotOptions lacks is skipped instead of failing.
     */
    private static void set(PilotOptions options, String name, boolean value) {
        IOption o = options.getOption(name);
        if (o != null) {
            o.setValue(value);
        }
    }

    /** The pilot's head-hit trigger viewed as the three-way choice. */
    public static int headHitChoice(Pilot p) {
        // A disabled HEAD_HIT wins whatever HEAD_HIT_ANY says. Only when HEAD_HIT is on does
        // HEAD_HIT_ANY choose between every hit and through the armor.
        if (!p.usesEdgeOn(HEAD_HIT)) {
            return HEAD_HIT_NEVER;
        }
        return p.usesEdgeOn(HEAD_HIT_ANY) ? HEAD_HIT_EVERY : HEAD_HIT_THROUGH_ARMOR;
    }

    /** The enabled/disabled keys one head-hit choice stands for. */
    public static Map<String, Boolean> headHitKeys(int choice) {
        // Inverse of headHitChoice. EVERY gives both keys true; THROUGH_ARMOR gives headhit true
        // and headhit_any false; NEVER gives headhit false, which maps back to NEVER. An
        // out-of-range choice such as 5 maps to both true, the same as EVERY.
        Map<String, Boolean> keys = new LinkedHashMap<>();
        keys.put(HEAD_HIT, choice != HEAD_HIT_NEVER);
        keys.put(HEAD_HIT_ANY, choice != HEAD_HIT_THROUGH_ARMOR);
        return keys;
    }

    /** The labels of the triggers a pilot has turned off, in display order. */
    public static List<String> labelsOff(int unitType, Set<String> off) {
        List<String> labels = new ArrayList<>();
        // Unit types other than 0 and 1 give no labels. A head-hit trigger that is on but limited
        // to the armor still gets a line describing that limit; a fully disabled one gets its
        // plain label.
        for (Trigger t : forUnitType(unitType)) {
            if (off.contains(t.key)) {
                labels.add(t.label);
            } else if (t.key.equals(HEAD_HIT) && off.contains(HEAD_HIT_ANY)) {
                labels.add("Head Hits that don't get through the armor");
            }
        }
        return labels;
    }

}
