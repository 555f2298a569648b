/*
 * Computes the Free Level-up multiplier from a pilot's skill levels and infamy, reading each
 * tuning value by key through a config lookup via PilotUpgrades. Levels are the gunnery and
 * piloting steps below the base values plus the summed ability levels. skillPart turns the levels
 * into a capped additive factor, infamyPart turns the infamy level into an uncapped one, and
 * multiplier multiplies the two. apply then scales a whole-number amount by a chosen multiplier.
 */
package common.campaign.pilot;

import common.campaign.pilot.skills.PilotSkill;

import java.util.function.Function;

/**
 * The Free Level-ups formula: turns a pilot's skill levels and infamy into a multiplier.
 *
 * <p>
 * The skill part is steered by {@code PilotFluBonusPerLevel} (additive per level, capped at {@code PilotFluSkillCap}).
 * The infamy part is multiplicative ({@code 1 + InfamyFluBonusPerLevel * infamy}).
 * </p>
 */
public final class PilotFlu {

    private PilotFlu() {
        // never instantiated
    }

    /**
     * The multiplier formula: skill part times infamy part.
     *
     * @param infamyLevel total infamy level
     */
    public static double multiplier(int gunnery, int piloting, int baseGunnery, int basePiloting, int infamyLevel,
          Function<String, String> config) {
        // This overload counts only gunnery and piloting steps, not ability levels; the Pilot
        // overload counts both.
        return skillPart(gunnery, piloting, baseGunnery, basePiloting, config)
              * infamyPart(infamyLevel, config);
    }

    /**
     * How many levels gunnery and piloting are better than the base values; neither skill counts below zero.
     */
    public static int levelsAbove(int gunnery, int piloting, int baseGunnery, int basePiloting) {
        // Lower skill values are better. With base 4/5 and a pilot at 3/6, gunnery gives 1 and
        // piloting gives 0, for a total of 1.
        return Math.max(0, baseGunnery - gunnery) + Math.max(0, basePiloting - piloting);
    }

    /**
     * The levels of all the pilot's abilities, skipping skill ids 25 and 15.
     */
    public static int abilityLevels(Pilot p) {
        int levels = 0;
        for (PilotSkill s : p.getSkills().getPilotSkills()) {
            if ((s.getId() != 25) && (s.getId() != 15)) {
                levels += abilityLevel(s);
            }
        }
        return levels;
    }

    /**
     * What one ability counts for: skill id 20 counts its level (at least one), skill id 2 its level plus one,
     * everything else one.
     */
    public static int abilityLevel(PilotSkill s) {
        if (s.getId() == 20) {
            // A level of 0 or less still counts as one.
            return Math.max(1, s.getLevel());
        }
        if (s.getId() == 2) {
            // Level 0 counts 1 and level 2 counts 3; a negative level is treated as 0 and counts
            // 1.
            return Math.max(0, s.getLevel()) + 1;
        }
        return 1;
    }

    /** Levels above base plus all ability levels: the total the bonus steps off. */
    public static int levels(Pilot p, int baseGunnery, int basePiloting) {
        return levelsAbove(p.getGunnery(), p.getPiloting(), baseGunnery, basePiloting) + abilityLevels(p);
    }

    /** 1 + PilotFluBonusPerLevel x levels, capped at PilotFluSkillCap. */
    public static double skillPart(int levels, Function<String, String> config) {
        // 0.0 is the fallback handed to dblCfg, so without that key every level adds nothing.
        double perLevel = PilotUpgrades.dblCfg(config, "PilotFluBonusPerLevel", 0.0);
        // A cap below 1.0 is raised to 1.0. With 0.05 per level, 6 levels and a cap of 1.2, the
        // raw 1.3 is cut to 1.2.
        double cap = Math.max(1.0, PilotUpgrades.dblCfg(config, "PilotFluSkillCap", 1.0));
        return Math.min(1.0 + perLevel * Math.max(0, levels), cap);
    }

    public static double skillPart(int gunnery, int piloting, int baseGunnery, int basePiloting,
          Function<String, String> config) {
        return skillPart(levelsAbove(gunnery, piloting, baseGunnery, basePiloting), config);
    }

    /** Uncapped multiplicative infamy bonus: 1 + InfamyFluBonusPerLevel x infamyLevel. */
    public static double infamyPart(int infamyLevel, Function<String, String> config) {
        double perLevel = PilotUpgrades.dblCfg(config, "InfamyFluBonusPerLevel", 0.0);
        // A negative rate or infamy level counts as zero, so this factor never drops below 1.0. A
        // rate of 0.1 at infamy 3 gives 1.3.
        return 1.0 + Math.max(0.0, perLevel) * Math.max(0, infamyLevel);
    }

    /** Flat Free-Level-Up points an infamy level adds: InfamyFlatFluPerLevel x infamyLevel. */
    public static int infamyFlu(int infamyLevel, Function<String, String> config) {
        int perLevel = PilotUpgrades.intCfg(config, "InfamyFlatFluPerLevel", 0);
        // A rate of 2 at infamy 3 gives 6 points; negative inputs give 0.
        return Math.max(0, perLevel) * Math.max(0, infamyLevel);
    }

    /**
     * Flat FLU points from the pilot's infamy under {@code infamyKey}: {@link #infamyFlu(int, Function)} at that level.
     * A {@code null} key counts as infamy level 0.
     */
    public static int infamyFlu(Pilot p, String infamyKey, Function<String, String> config) {
        return infamyFlu((infamyKey == null) ? 0 : p.getInfamy(infamyKey), config);
    }

    /** Convenience: the skill part for a pilot, given the base gunnery and piloting. */
    public static double fluMultiplier(Pilot p, int baseGunnery, int basePiloting, Function<String, String> config) {
        // Only the skill part is returned here, with abilities included but no infamy factor.
        return skillPart(levels(p, baseGunnery, basePiloting), config);
    }

    /**
     * The full multiplier for a pilot: skill part from all levels times the infamy part under {@code infamyKey}.
     */
    public static double multiplier(Pilot p, int baseGunnery, int basePiloting, String infamyKey,
          Function<String, String> config) {
        return skillPart(levels(p, baseGunnery, basePiloting), config)
              * infamyPart((infamyKey == null) ? 0 : p.getInfamy(infamyKey), config);
    }

    /**
     * Scale a positive amount by the multiplier, rounded to a whole number; zero and negative amounts pass unchanged.
     */
    public static int apply(int amount, double multiplier) {
        // Math.round rounds halves up: 10 at 1.25 gives 12.5, which becomes 13.
        return (amount > 0) ? (int) Math.round(amount * multiplier) : amount;
    }

}
