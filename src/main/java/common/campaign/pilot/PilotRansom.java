/*
 * Prices a captive pilot's ransom and carries the list of captives as one line of text. price adds
 * the configured base to skillLevelsXP and abilitiesXP, and both take their rates and factors from
 * PilotUpgrades, so a ransom follows what the same gains would cost in the shop. encode and decode
 * turn Captive records into a semicolon-separated line and back, and text and untext wrap the
 * free-text fields. Every member is static and keeps no state between calls; results depend only
 * on the pilot, the base ratings and the config function passed in.
 */
package common.campaign.pilot;

import common.campaign.pilot.skills.PilotSkill;

import java.util.function.Function;

/**
 * Ransoming a pilot back out of captivity.
 *
 * The price is RansomBasePrice (0 by default) plus what the captive's gained
 * skill levels, abilities and infamy would cost in XP, valued through
 * PilotUpgrades' own numbers. Captives travel as an encoded list.
 */
public final class PilotRansom {

    private PilotRansom() {
    }

    // ------------------------------------------------------------------ pricing

    /** Total experience levels the captive learned, infamy included. */
    public static int levels(Pilot p, int baseGunnery, int basePiloting) {
        int levels = PilotFlu.levels(p, baseGunnery, basePiloting);
        for (int infamy : p.getInfamyLevels().values()) {
            // Negative infamy values are clamped to 0 so they cannot cancel levels counted
            // elsewhere.
            levels += Math.max(0, infamy);
        }
        return levels;
    }

    /**
     * The ransom price. Never negative, never above int. A captive who
     * learned nothing costs exactly RansomBasePrice.
     */
    public static int price(Pilot p, int baseGunnery, int basePiloting,
            Function<String, String> config) {
        // The sum is a long, so large configured prices cannot wrap before the clamp below.
        long price = PilotUpgrades.intCfg(config, "RansomBasePrice", 0)
                + skillLevelsXP(p, baseGunnery, basePiloting, config)
                + abilitiesXP(p, config);
        // Clamped to 0..Integer.MAX_VALUE: a negative RansomBasePrice cannot give a negative
        // ransom, and a huge total stops at the int limit.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, price));
    }

    /**
     * What the skill levels they gained cost to buy, the escalation included.
     *
     * Walked level by level: the side with the higher cost factor is counted
     * first, so its levels take the lower places on the escalating ramp.
     */
    public static long skillLevelsXP(Pilot p, int baseGunnery, int basePiloting,
            Function<String, String> config) {
        // Lower ratings are better, so levels gained are base minus current; a pilot worse than
        // base counts 0.
        int gunnery = Math.max(0, baseGunnery - p.getGunnery());
        int piloting = Math.max(0, basePiloting - p.getPiloting());
        double gun = PilotUpgrades.skillFactor(p, true, config);
        double pil = PilotUpgrades.skillFactor(p, false, config);
        // On equal factors gunnery is counted first.
        boolean gunneryFirst = gun >= pil;
        int first = gunneryFirst ? gunnery : piloting;
        long perLevel = Math.max(0, PilotUpgrades.perLevel(config));
        long xp = 0;
        // Example with perLevel 125, gunnery factor 1.5, piloting 1, one level on each side: k=1
        // gives round(187.5)=188, k=2 gives 250, 438 in all.
        for (int k = 1; k <= gunnery + piloting; k++) {
            double factor = k <= first ? (gunneryFirst ? gun : pil)
                    : (gunneryFirst ? pil : gun);
            xp += Math.max(0, Math.round(perLevel * k * factor));
        }
        return xp;
    }

    /** What the abilities they gained cost: level n of an ability costs n times its price. */
    public static long abilitiesXP(Pilot p, Function<String, String> config) {
        long xp = 0;
        String removed = config.apply(PilotUpgrades.REMOVED_SKILLS);
        for (PilotSkill s : p.getSkills().getPilotSkills()) {
            int id = s.getId();
            // Infamy (25) is priced per model below; the trait (15) is skipped.
            if (id == 25 || id == 15) {
                continue;
            }
            String abbreviation = abbreviation(id);
            if (abbreviation == null || PilotUpgrades.removed(abbreviation, removed)) {
                continue;
            }
            long price = Math.max(0, PilotUpgrades.intCfg(config, "SkillXPCost" + abbreviation, 0));
            // Level n costs n times the price, so n levels cost price*n(n+1)/2; 3 levels at 100
            // give 600.
            long bought = PilotFlu.abilityLevel(s);
            xp += price * bought * (bought + 1) / 2;
        }
        // Infamy is a level a model each: same per-level price, a second
        // model is a second purchase. The default is the shop's too, 50.
        long infamyPrice = Math.max(0, PilotUpgrades.intCfg(config, "InfamyXPCost", 50));
        // Each model's infamy is summed on its own; levels 2 and 1 at 50 cost 150 plus 50.
        for (int infamy : p.getInfamyLevels().values()) {
            long l = Math.max(0, infamy);
            xp += infamyPrice * l * (l + 1) / 2;
        }
        return xp;
    }

    /** The registry's abbreviation for a skill id, or null. */
    static String abbreviation(int id) {
        // Returns the first table row with that id.
        for (Object[] skill : PilotUpgrades.SKILLS) {
            if ((Integer) skill[2] == id) {
                return (String) skill[0];
            }
        }
        return null;
    }

    // -------------------------------------------------------------------- wire

    /** One captive, as carried in the encoded list. */
    public static final class Captive {
        public final int id;
        public final String name;
        public final int gunnery;
        public final int piloting;
        public final String skills;
        /** What the captive was driving. */
        public final String unit;
        public final String captor;
        public final int ticksLeft;
        public final int price;

        public Captive(int id, String name, int gunnery, int piloting, String skills,
                String unit, String captor, int ticksLeft, int price) {
            this.id = id;
            this.name = name;
            this.gunnery = gunnery;
            this.piloting = piloting;
            this.skills = skills;
            this.unit = unit;
            this.captor = captor;
            this.ticksLeft = ticksLeft;
            this.price = price;
        }
    }

    /**
     * The whole captive list as one line, "-" when empty. Text fields are
     * carried base64 so commas and semicolons in them cannot break the split.
     */
    public static String encode(java.util.List<Captive> captives) {
        // A non-empty list always contains commas, so it can never be mistaken for this marker.
        if (captives.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (Captive c : captives) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            // The field order written here is the order decode reads back; any change must be made
            // in both.
            sb.append(c.id).append(',')
                    .append(text(c.name)).append(',')
                    .append(c.gunnery).append(',')
                    .append(c.piloting).append(',')
                    .append(text(c.skills)).append(',')
                    .append(text(c.unit)).append(',')
                    .append(text(c.captor)).append(',')
                    .append(c.ticksLeft).append(',')
                    .append(c.price);
        }
        return sb.toString();
    }

    public static java.util.List<Captive> decode(String s) {
        java.util.List<Captive> out = new java.util.ArrayList<>();
        // Null, blank and the "-" marker all decode to an empty list.
        if (s == null || s.trim().isEmpty() || s.trim().equals("-")) {
            return out;
        }
        for (String entry : s.trim().split(";")) {
            // The -1 limit keeps trailing empty fields, which an empty name or skills string
            // encodes to, so the count of 9 still holds.
            String[] f = entry.split(",", -1);
            if (f.length != 9) {
                continue;
            }
            try {
                // Parse errors from Integer.parseInt and bad base64 in untext are both
                // IllegalArgumentException, caught below.
                out.add(new Captive(
                        Integer.parseInt(f[0]), untext(f[1]),
                        Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        untext(f[4]), untext(f[5]), untext(f[6]),
                        Integer.parseInt(f[7]), Integer.parseInt(f[8])));
            } catch (IllegalArgumentException ignored) {
                // One mangled entry must not cost the rest of the list.
            }
        }
        return out;
    }

    public static String text(String s) {
        // The URL-safe alphabet without padding has no comma or semicolon. A null string is
        // written as empty and reads back as "", not null.
        return java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString((s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String untext(String s) {
        // Throws IllegalArgumentException on text that is not valid base64, which decode catches.
        return new String(java.util.Base64.getUrlDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8);
    }
}
