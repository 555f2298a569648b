/*
 * Builds the XP shop for a pilot: each Option carries a label, an XP cost and a refusal, and
 * options lists what the screen shows. option works out one purchase: it takes the unit-type
 * refusal and the upgrade cap, then prices gunnery, piloting, infamy or a table skill, applies the
 * Gifted discount, and adds the XP check last. Earlier refusals win over later ones through first.
 * Every config read goes through intCfg, dblCfg or boolCfg, so a missing or unreadable value falls
 * back to its default. The ceilings, removal check and cost factors are also used by PilotRansom.
 */
package common.campaign.pilot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The experience shop: what a pilot can be bought, what that costs in XP, and
 * why not.
 *
 * Knobs are read from the campaign config:
 *   BaseRollToLevel, MultiplierPerPreviousLevel - the price of a level.
 *   GunneryUpgradeCostMultiplier                - gunnery's extra factor.
 *   BestGunnerySkill, BestPilotingSkill,
 *   BestTotalPilot                              - the skill ceilings.
 *   MaxPilotUpgrades                            - cap on held skills; -1 is none.
 *   PilotsMustLevelEvenly                       - keep gunnery and piloting close.
 *   SkillXPCost<Abbreviation>                   - what an ability costs; 0 is not sold.
 *   RemovedPilotSkills                          - abbreviations never for sale.
 */
public final class PilotUpgrades {

    /**
     * Keys passed to option for the two ratings; they are matched ignoring case.
     */
    public static final String GUNNERY = "gunnery";
    public static final String PILOTING = "piloting";

    /**
     * Infamy: fame in one unit model, bought like a skill and keyed by the
     * model name.
     */
    public static final String INFAMY = "INF";

    /**
     * These are the 4 and 5 that bestGunnery, bestPiloting and bestTotal shift from.
     */
    public static final int REFERENCE_GUNNERY = 4;
    public static final int REFERENCE_PILOTING = 5;
    public static final int BEST_LEGAL_SKILL = 0;

    /** Abbreviation, display name, skill id, description. */
    public static final Object[][] SKILLS = {
            { "DM", "Dodge Maneuver", 1,
                    "'Mechs: instead of making a physical attack, the 'Mech can dodge. +2 to the target number of physical attacks against it that turn (2 harder)." },
            { "MA", "Maneuvering Ace", 7,
                    "'Mechs: can step sideways like a four-legged 'Mech, and -1 to the target number to move into rubble or stand up in rubble (1 easier). Hovercraft, VTOLs and WiGE: -1 to the target number of sideslip rolls. Aerospace: -1 to the target number of out-of-control rolls, and maneuvers cost 1 thrust less." },
            { "MS", "Melee Specialist", 3,
                    "'Mechs: -1 to the target number of the 'Mech's physical attacks (1 easier), and they do 1 more damage." },
            { "PR", "Pain Resistance", 4,
                    "'Mechs, ProtoMeks and aerospace: +1 added to the dice on rolls to stay conscious after a pilot hit and to wake up (1 easier; a roll never goes above 12). Ammo explosions do 1 less damage to the pilot." },
            { "IM", "Iron Man", 13,
                    "Ammo explosions do 1 less damage to the pilot." },
            { "TG", "Tactical Genius", 8,
                    "Reroll initiative once a turn; the second roll stands." },
            { "WS", "Weapon Specialist", 12,
                    "-2 to the target number of attacks with one weapon (2 easier), picked from the unit when the skill is bought." },
            { "GB", "Gunnery/Ballistic", 9,
                    "-1 to the target number of attacks with ballistic weapons (1 easier): machine guns, autocannons, Gauss rifles." },
            { "GL", "Gunnery/Laser", 10,
                    "-1 to the target number of attacks with energy weapons (1 easier): lasers, PPCs, flamers." },
            { "GM", "Gunnery/Missile", 11,
                    "-1 to the target number of attacks with missile weapons (1 easier): LRMs, SRMs and the like." },
            { "SV", "Survivalist", 14,
                    "+20% chance of getting home after ejecting and being left on the field." },
            { "QS", "Quick Study", 17,
                    "+10% to all XP the pilot earns." },
            { "ED", "Edge", 20,
                    "Each level rerolls one roll a battle that goes against the pilot. Pick which rolls in the hangar: Customize Unit, Edge Selections." },
            { "HD", "Hot Dog", 26,
                    "'Mechs and aerospace: -1 to the target number of heat rolls (1 easier): avoiding shutdown and ammo explosions, starting up again, heat damage to the pilot. Nothing else changes: heat's to-hit and movement penalties stay the same." },
            { "AM", "Amphibious", 27,
                    "'Mechs: -1 to the target number of the roll to enter water, any depth (1 easier). Nothing else changes." },
            { "CB", "Chumbawamba", 28,
                    "'Mechs: -1 to the target number of the roll to stand up from prone (1 easier). Nothing else changes. I get knocked down, but I get up again." },
            { "TAP", "Six Years of Tap", 29,
                    "'Mechs: -1 to the target number of the piloting rolls a jump's landing causes (1 easier): landing with leg, foot or gyro damage or prototype jump jets, landing in water, heavy woods or on ice, and jumping too far in low gravity. Nothing else changes: not death from above (the attack, the roll after it or the fall), jumping in high gravity, standing up after a fall, or any roll while walking or running." },
            { "BUG", "Bug Stomper", 30,
                    "-1 to the target number of kicks at conventional infantry or battle armor, in the hex or next to it (1 easier). Nothing else changes." },
            { "ANK", "Ankle Biter", 31,
                    "-1 to the target number of leg attacks on a 'Mech (1 easier). Nothing else changes." },
            { "AT", "Astech", 2,
                    "The unit needs one bay fewer in the hangar for each level of Astech (three fewer at level 3), but never less than 1 bay." },
            { "MT", "Med Tech", 19,
                    "The pilot heals 1 extra point of damage every tick." },
            { "EI", "Enhanced Interface", 16,
                    "Clan neural interface to the targeting system: easier targeting and piloting, but the pilot can take damage when the unit's internal structure is hit." },
            { "GT", "Gifted", 18,
                    "Upgrades bought with XP cost 5% less." },
            { "NAG", "Natural Aptitude: Gunnery", 5,
                    "Gunnery upgrades cost 40% less. Piloting upgrades cost the usual price." },
            { "NAP", "Natural Aptitude: Piloting", 6,
                    "Piloting upgrades cost 40% less. Gunnery upgrades cost the usual price." },
            { "TN", "Trait", 15,
                    "A faction trait: changes which abilities the pilot tends to gain." },
            { "CPT", "Clan Pilot Training", 21,
                    "+1 to the target number of the unit's physical attacks (1 harder): Clan warriors don't train for them." },
            { "VDNI", "VDNI", 22,
                    "Direct neural interface implant: better gunnery and piloting, with a risk of feedback damage." },
            { "BVDNI", "Buffered VDNI", 23,
                    "Buffered neural interface implant: like VDNI, with less feedback risk." },
            { "PS", "Pain Shunt", 24,
                    "Implant that blocks pain, so damage hampers the pilot less." },
            { "INF", "Infamy", 25,
                    "Fame in one unit model (for example Atlas AS7-D), bought while the pilot is in it. Whenever they fight in that model and come back, your House gets 10 more flu a level from a battle that pays it flu, and the pilot's Renown for C-bills is multiplied by 1.25 at level 1, 1.5 at level 2, 1.75 at level 3 and so on. It stays with the pilot for good but counts only in that model. No effect in combat." } };

    /**
     * Equals Integer.MIN_VALUE, the unit-type value that turns off unit checks in unitRefusal.
     */
    public static final int ANY_UNIT = Integer.MIN_VALUE;

    /** One thing the shop will sell. */
    public static final class Option {
        public final String key;
        public final String label;
        /** XP the purchase costs; 0 means it is not for sale. */
        public final int cost;
        /** Null when the purchase can be made now; otherwise why not. */
        public final String refusal;

        Option(String key, String label, int cost, String refusal) {
            this.key = key;
            this.label = label;
            this.cost = cost;
            this.refusal = refusal;
        }
    }

    private PilotUpgrades() {
    }

    // ------------------------------------------------------------------ menu
    /**
     * Everything on offer for this pilot, buyable or refused, so the screen
     * can show the refusal. {@code infamyKey} is the model name for new
     * infamy, or null when the pilot is not in a unit.
     */
    public static List<Option> options(Pilot p, int baseGunnery, int basePiloting,
            String infamyKey, Function<String, String> config) {
        // MIN_VALUE: no unit type, so no unit refusals.
        return options(p, baseGunnery, basePiloting, infamyKey, Integer.MIN_VALUE, config);
    }

    /**
     * {@code unitType}: the type of the pilot's unit, or MIN_VALUE for none.
     * Skills the unit type cannot use are left out rather than refused.
     */
    public static List<Option> options(Pilot p, int baseGunnery, int basePiloting,
            String infamyKey, int unitType, Function<String, String> config) {
        // Gunnery and piloting are always listed, even when refused or priced at 0. Table skills
        // are listed only when they fit the unit type and cost more than 0.
        List<Option> out = new ArrayList<>();
        out.add(option(GUNNERY, p, baseGunnery, basePiloting, infamyKey, unitType, config));
        out.add(option(PILOTING, p, baseGunnery, basePiloting, infamyKey, unitType, config));
        for (Object[] skill : SKILLS) {
            // Skills unusable in this unit type and skills not for sale are not listed.
            if (unitRefusal((String) skill[0], unitType) != null) {
                continue;
            }
            Option option = option((String) skill[0], p, baseGunnery, basePiloting,
                    infamyKey, unitType, config);
            if (option.cost > 0) {
                out.add(option);
            }
        }
        return out;
    }

    public static Option option(String key, Pilot p, int baseGunnery, int basePiloting,
            String infamyKey, Function<String, String> config) {
        return option(key, p, baseGunnery, basePiloting, infamyKey,
                Integer.MIN_VALUE, config);
    }

    /**
     * Why a skill does not fit the unit type: null when it does. MIN_VALUE
     * opts out of every check.
     */
    public static String unitRefusal(String key, int unitType) {
        // With no unit type, no skill is refused for its unit.
        if (unitType == Integer.MIN_VALUE) {
            return null;
        }
        // BUG is refused for every type except 0.
        if ("BUG".equalsIgnoreCase(key) && unitType != 0) {
            return "for 'Mech pilots only";
        }
        // ANK is refused for every type except 4 and 2.
        if ("ANK".equalsIgnoreCase(key)
                && unitType != 4
                && unitType != 2) {
            return "for battle armor and infantry only";
        }
        // AT is the reverse of ANK: it is refused only for types 4 and 2.
        if ("AT".equalsIgnoreCase(key)
                && (unitType == 4
                    || unitType == 2)) {
            return "not for battle armor or infantry";
        }
        return null;
    }

    /** The unit types checked by unitLimit. */
    private static final int[] UNIT_TYPES = { 0, 1, 2, 3, 4, 5 };

    /** The first unit-type refusal a skill has, or null when it fits every type. */
    public static String unitLimit(String key) {
        // The types are tried in order, so ANK reports its type-0 refusal and AT its type-2
        // refusal.
        for (int type : UNIT_TYPES) {
            String refusal = unitRefusal(key, type);
            if (refusal != null) {
                return refusal;
            }
        }
        return null;
    }

    /** The config key listing skill abbreviations never for sale. */
    public static final String REMOVED_SKILLS = "RemovedPilotSkills";

    public static Option option(String key, Pilot p, int baseGunnery, int basePiloting,
            String infamyKey, int unitType, Function<String, String> config) {
        // From here refusal holds the first reason found. Later checks go through first and do not
        // replace it.
        String refusal = unitRefusal(key, unitType);
        // -1 (the default) means no cap on held skills.
        int maxSkills = intCfg(config, "MaxPilotUpgrades", -1);
        // The cap compares the number of skills held. A cap of 0 refuses everything, and infamy
        // below can clear this refusal; a unit-type refusal found first stays the one shown.
        if (maxSkills >= 0 && p.getSkills().size() >= maxSkills) {
            refusal = first(refusal, "has the most upgrades allowed");
        }

        boolean even = boolCfg(config, "PilotsMustLevelEvenly", false);
        // With natural aptitude in a skill, that skill may run one level
        // further ahead when levelling evenly.
        int gun = p.getGunnery() + (p.getSkills().has(5) ? 1 : 0);
        int pil = p.getPiloting() + (p.getSkills().has(6) ? 1 : 0);
        // The price of a level rises with each level already gained over the base.
        int perLevel = perLevel(config)
                * levelMultiplier(p.getGunnery(), p.getPiloting(), baseGunnery, basePiloting);
        // The lowest gunnery plus piloting this pilot may reach.
        int bestTotal = bestTotal(baseGunnery, basePiloting, config);

        // label and cost are both set in every branch below before use; an unknown table key
        // returns early.
        String label;
        double cost;
        // Example: base 4/5, pilot at 3/5, default config: multiplier 1+9-8=2, perLevel 125*2=250,
        // times 1.5 gives 375 XP for gunnery 3 to 2.
        if (GUNNERY.equalsIgnoreCase(key)) {
            label = "Gunnery " + p.getGunnery() + " to " + (p.getGunnery() - 1);
            cost = perLevel * skillFactor(p, true, config);
            // The drop is refused if the new gunnery falls below its own ceiling or if the new
            // total falls below bestTotal.
            if (p.getGunnery() - 1 < bestGunnery(baseGunnery, config)
                    || p.getGunnery() - 1 + p.getPiloting() < bestTotal) {
                refusal = first(refusal, "at the skill ceiling");
            } else if (even && pil - (gun - 1) > 1) {
                refusal = first(refusal, "must level piloting first");
            }
        } else if (PILOTING.equalsIgnoreCase(key)) {
            label = "Piloting " + p.getPiloting() + " to " + (p.getPiloting() - 1);
            cost = perLevel * skillFactor(p, false, config);
            if (p.getPiloting() - 1 < bestPiloting(basePiloting, config)
                    || p.getGunnery() + p.getPiloting() - 1 < bestTotal) {
                refusal = first(refusal, "at the skill ceiling");
            } else if (even && gun - (pil - 1) > 1) {
                refusal = first(refusal, "must level gunnery first");
            }
        } else if (INFAMY.equalsIgnoreCase(key)) {
            // The next infamy level is priced at (level+1) times InfamyXPCost, 50 by default, so
            // the third level costs 150.
            int level = infamyKey == null ? 0 : p.getInfamy(infamyKey);
            label = infamyKey == null ? "Infamy"
                    : "Infamy in the " + infamyKey + " (level " + (level + 1) + ")";
            cost = intCfg(config, "InfamyXPCost", 50) * (level + 1);
            // A pilot who already holds infamy is not stopped by the upgrade cap.
            if (p.getSkills().has(25)
                    && "has the most upgrades allowed".equals(refusal)) {
                // The check above compares the exact refusal text, so only the upgrade-cap refusal
                // is cleared here.
                refusal = null;
            }
            if (infamyKey == null) {
                refusal = first(refusal, "must be piloting a unit");
            }
        } else {
            // The key is looked up by abbreviation or display name.
            Object[] skill = skill(key);
            if (skill == null) {
                return new Option(key, key, 0, "no such skill");
            }
            label = (String) skill[1];
            int id = (Integer) skill[2];
            // A removed skill is never for sale.
            cost = removed((String) skill[0], config.apply(REMOVED_SKILLS)) ? 0
                    : intCfg(config, "SkillXPCost" + skill[0], 0);
            // A held skill that is not Edge or Astech is refused. Edge and Astech offer their next
            // level.
            if (p.getSkills().has(id)) {
                // Edge and Astech are bought a level at a time; any other
                // skill only once.
                int level = Math.max(1, p.getSkills().getPilotSkill(id).getLevel());
                // Edge's level is read as at least 1. At stored level 2 the label shows level 3
                // and the price is triple. MaxEdgeChanges caps the stored level.
                if (id == 20) {
                    if (level >= intCfg(config, "MaxEdgeChanges", 5)) {
                        refusal = first(refusal, "at its highest level");
                    }
                    label = "Edge (level " + (level + 1) + ")";
                    // The nth edge level costs n times the xp.
                    cost *= level + 1;
                } else if (id == 2) {
                    // Astech's stored level starts at 0, so the next one
                    // bought is level astech + 2.
                    int astech = Math.max(0, p.getSkills().getPilotSkill(id).getLevel());
                    // Astech levels 0 and 1 can still be raised, so the labelled level stops at 3.
                    if (astech >= 2) {
                        refusal = first(refusal, "at its highest level");
                    }
                    label = "Astech (level " + (astech + 2) + ")";
                    cost *= astech + 2;
                } else {
                    refusal = first(refusal, "already has it");
                }
            }
        }

        // Gifted takes a percentage off; values above 1 are read as percent.
        if (p.getSkills().has(18) && cost > 0) {
            // Example: GiftedPercent 5 becomes 0.05, and a 375 XP cost becomes 356.25, rounded to
            // 356.
            double gifted = dblCfg(config, "GiftedPercent", 5);
            if (gifted > 1) {
                gifted /= 100;
            }
            // The discount is clamped to 0..1, so a cost never rises and never goes negative.
            cost *= 1 - Math.max(0, Math.min(1, gifted));
        }

        int xp = (int) Math.round(cost);
        // A cost that rounds to 0 or less is reported as 0 and not for sale, and options then
        // leaves it off the list.
        if (xp <= 0) {
            return new Option(key, label, 0, first(refusal, "not for sale"));
        }
        // The XP check runs only when nothing else refused the purchase, so the shortfall is shown
        // only for an otherwise allowed purchase.
        if (refusal == null && p.getExperience() < xp) {
            refusal = "needs " + (xp - p.getExperience()) + " more XP";
        }
        return new Option(key, label, xp, refusal);
    }

    /**
     * 1 plus the levels the pilot has gained over the base ratings, never
     * below 1.
     */
    public static int levelMultiplier(int gunnery, int piloting, int baseGunnery, int basePiloting) {
        // Example: base 4/5, pilot at 3/4 gives 1+9-7=3. A pilot worse than base still gets 1.
        return Math.max(1, 1 + (baseGunnery + basePiloting) - (gunnery + piloting));
    }

    /** The level's price at a level of one: base roll to level, times the per-level multiplier. */
    static int perLevel(Function<String, String> config) {
        // Defaults give 125*1. PilotRansom clamps the result at 0, so a negative config value
        // cannot make the price negative there.
        return intCfg(config, "BaseRollToLevel", 125) * intCfg(config, "MultiplierPerPreviousLevel", 1);
    }

    /** Cost factor for a gunnery or piloting level: gunnery's multiplier and the pilot's aptitude. */
    static double skillFactor(Pilot p, boolean gunnery, Function<String, String> config) {
        // With defaults, a gunnery level costs 1.5 times a piloting level before aptitude.
        return gunnery ? dblCfg(config, "GunneryUpgradeCostMultiplier", 1.5)
                * aptitude(p, 5, config)
                : aptitude(p, 6, config);
    }

    /** Natural Aptitude discounts only its own side. Values above 1 are read as percent. */
    static double aptitude(Pilot p, int aptitudeId, Function<String, String> config) {
        // Aptitude ids 5 and 6 are the table's NAG and NAP rows. Without the skill the factor is
        // 1.
        if (!p.getSkills().has(aptitudeId)) {
            return 1;
        }
        // The default 40 is read as 0.40, giving a factor of 0.6. The clamp keeps the factor in
        // 0..1.
        double off = dblCfg(config, "NaturalAptitudePercent", 40.0);
        if (off > 1) {
            off /= 100.0;
        }
        return 1 - Math.max(0, Math.min(1.0, off));
    }

    /**
     * The best rating each side can reach: the configured ceiling, shifted by
     * how far the pilot's base is from 4/5.
     */
    public static int bestGunnery(int baseGunnery, Function<String, String> config) {
        // Example: default ceiling 1. A base of 3 shifts it to 0, and a base of 6 to 3. The result
        // is never below 0.
        return Math.max(0, intCfg(config, "BestGunnerySkill", 1) - (REFERENCE_GUNNERY - baseGunnery));
    }

    public static int bestPiloting(int basePiloting, Function<String, String> config) {
        // Same shift as gunnery, from 5: default 2, and a base of 4 gives 1.
        return Math.max(0, intCfg(config, "BestPilotingSkill", 2) - (REFERENCE_PILOTING - basePiloting));
    }

    /** The best gunnery plus piloting total, shifted the same way. */
    public static int bestTotal(int baseGunnery, int basePiloting, Function<String, String> config) {
        // Both shifts apply. A base of 3/4 turns the default 4 into 2.
        return Math.max(0, intCfg(config, "BestTotalPilot", 4) -
                                   (REFERENCE_GUNNERY - baseGunnery) - (REFERENCE_PILOTING - basePiloting));
    }

    /** Whether a comma list of abbreviations names this one, ignoring case and spaces. */
    public static boolean removed(String abbreviation, String list) {
        // A null list, as when RemovedPilotSkills is unset, removes nothing.
        if (abbreviation == null || list == null) {
            return false;
        }
        // Example: " dm , Ms" removes DM and MS.
        for (String s : list.split(",")) {
            if (s.trim().equalsIgnoreCase(abbreviation.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Quick Study bonus: the percentage on top of what the event
     * earned. Never a discount.
     */
    public static int quickStudyXP(int xp, int percent) {
        // Returns the whole award, bonus included, not the bonus alone. A non-positive xp gives 0,
        // and a non-positive percent leaves xp unchanged.
        if (xp <= 0 || percent <= 0) {
            return Math.max(0, xp);
        }
        // Example: 100 XP at 10 percent gives 110.
        return (int) Math.round(xp * (1 + percent / 100.0));
    }

    /** What the option does, for the card and the log. */
    public static String description(String key) {
        // Gunnery and piloting have fixed texts; any other key is looked up in the table by
        // abbreviation or display name, and an unknown key gives null.
        if (GUNNERY.equalsIgnoreCase(key)) {
            return "Lower is better: each level is -1 to the target "
                    + "number of every weapon attack (1 easier).";
        }
        if (PILOTING.equalsIgnoreCase(key)) {
            return "Lower is better: each level is -1 to the target "
                    + "number of piloting rolls and physical attacks (1 easier).";
        }
        Object[] s = skill(key);
        return s == null ? null : (String) s[3];
    }

    public static String description(int id) {
        // Returns the first row with that id, or null.
        for (Object[] s : SKILLS) {
            if ((Integer) s[2] == id) {
                return (String) s[3];
            }
        }
        return null;
    }

    static Object[] skill(String abbreviation) {
        for (Object[] s : SKILLS) {
            // Returns the first row whose abbreviation or display name matches, ignoring case, in
            // table order.
            if (((String) s[0]).equalsIgnoreCase(abbreviation)
                    || ((String) s[1]).equalsIgnoreCase(abbreviation)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Keeps an existing refusal, so the first reason found is the one shown.
     */
    private static String first(String current, String fallback) {
        return current != null ? current : fallback;
    }

    static int intCfg(Function<String, String> config, String key, int def) {
        try {
            String v = config.apply(key);
            // Values are parsed as double and rounded, so "2.6" reads as 3. Any exception,
            // including one from config.apply, gives the default.
            return v == null ? def : (int) Math.round(Double.parseDouble(v.trim()));
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static double dblCfg(Function<String, String> config, String key, double def) {
        try {
            String v = config.apply(key);
            // Unlike intCfg, no rounding is done, so fractional percents and multipliers keep
            // their value.
            return v == null ? def : Double.parseDouble(v.trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static boolean boolCfg(Function<String, String> config, String key, boolean def) {
        String v = config.apply(key);
        // There is no try here, so an exception from config.apply propagates. Any text except
        // "true", in any case, reads as false.
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }
}
