/*
 * Prices and times the repair of a damaged unit, and the reloading of its ammo, from a string
 * settings bag. jobs() turns each category's damage into jobs: armor facings, structure locations,
 * or damaged parts found in the critical slots. categoryCost() and categorySeconds() price each
 * job from per-point or per-crit prices, labor and the gap between the job's tech roll and the
 * base roll, then scale by rollMultiplier(). The totals add categories 1 to 6 from arrays indexed
 * by category. The ammo methods quote, price and refill bins from their missing shots; only
 * reload() changes the unit, and no state is kept between calls.
 */
package common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import megamek.common.CriticalSlot;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.Mounted;
import megamek.common.equipment.WeaponType;
import megamek.common.units.Entity;

/**
 * The cost and time of repairing a damaged unit, and the cost of reloading its ammo.
 *
 * Work is grouped by category: 1 armor, 2 internal structure, 3 weapon crits, 4 equipment crits,
 * 5 system crits and 6 engine crits.
 */
public final class RepairCosts {

    private RepairCosts() {
    }

    /** A read of a settings bag by key. */
    public interface Settings {
        /**
         * Values may be null or blank: number() then uses its fallback, and partsFree() reads null
         * as "null", which parses as false.
         */
        String get(String key);
    }

    /** A job of a category on a unit: where it is, how many crits or points, and the crit to repair. */
    static final class Job {

        final int location;
        /**
         * The slot handed to the tech roll: the first damaged slot found for a crit job, 13 for
         * front armor, 14 for rear armor and 15 for structure.
         */
        final int slot;
        // True for a run of armor or structure points.
        final boolean armor;
        // The job size: the points of damage for armor or structure, the crits for a crit.
        final int points;
        // The crit repaired, null for armor and structure.
        final CriticalSlot crit;

        Job(int location, int slot, boolean armor, int points, CriticalSlot crit) {
            this.location = location;
            this.slot = slot;
            this.armor = armor;
            this.points = points;
            this.crit = crit;
        }

    }

    /** The multiplier paid for a 2d6 repair roll, 1 at or below 2 and 36 above 12. */
    public static double rollMultiplier(int roll) {
        // Rolls of 2 or less pay nothing extra, and rolls above 12 pay as much as a 12.
        if (roll <= 2) {
            return 1.0;
        } else if (roll > 12) {
            return 36.0;
        }
        // Indexed directly by the roll, so entries 0 to 2 are never read; a roll of 8 reads index
        // 8 and pays 2.4, 36 over the 15 ways 2d6 make 8 or more.
        final double[] payout = { 1, 1, 1, 1.03, 1.09, 1.2, 1.38, 1.72, 2.4, 3.6, 5.92, 12, 36 };
        return payout[roll];
    }

    /** Keeps a roll between 3 and 12. */
    public static int clampRoll(int roll) {
        // For example, 15 becomes 12 and 1 becomes 3.
        return Math.max(3, Math.min(12, roll));
    }

    /** The best grade from 3 down to 1 with any techs in the list, else 0. */
    public static int bestTech(List<Integer> techs) {
        for (int tech = 3; tech > 0; tech--) {
            // Index 0 is never checked, so a list with techs only at grade 0 still gives 0, as
            // does a null or short list.
            if (techs != null && tech < techs.size() && techs.get(tech) != null && techs.get(tech).intValue() > 0) {
                return tech;
            }
        }
        return 0;
    }

    /** The grade each job gets, the largest jobs getting the best idle techs first.
     *
     * @param sizes      the jobs' sizes.
     * @param idle       the idle techs by grade, index 0 to 3.
     * @return the grade per job, -1 where no tech is left. */
    public static int[] spreadTechs(int[] sizes, int[] idle) {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            order.add(i);
        }
        // List.sort is stable, so jobs of equal size keep their index order.
        order.sort((a, b) -> Integer.compare(sizes[b], sizes[a]));
        final int[] left = new int[4];
        for (int g = 0; g <= 3 && g < idle.length; g++) {
            // Negative counts count as none, and grades missing from a short array stay at 0.
            left[g] = Math.max(0, idle[g]);
        }
        final int[] grades = new int[sizes.length];
        // Best grade first, taken from whatever is left.
        for (int i : order) {
            grades[i] = -1;
            // Each job takes one tech from the highest grade with any left, so it only falls back
            // to lower grades as higher ones run out. For example, sizes {2, 5} with idle {0, 1,
            // 0, 1} give job 1 grade 3 and job 0 grade 1.
            for (int g = 3; g >= 0; g--) {
                if (left[g] > 0) {
                    left[g]--;
                    grades[i] = g;
                    break;
                }
            }
        }
        return grades;
    }

    /** The points of armor a unit's facing is down, 0 for one at full or with no original armor. */
    public static int armorDamage(Entity unit, int location, boolean rear) {
        final int original = unit.getOArmor(location, rear);
        final int now = unit.getArmor(location, rear);
        // Armor above its original value counts as undamaged rather than as negative damage.
        if ((original <= 0) || (now > original)) {
            return 0;
        }
        // Armor below zero counts as zero, so original 20 and now -1 gives 20; original 20 and now
        // 13 gives 7.
        return (original - Math.max(0, now));
    }

    /** The points of internal structure a location is down, 0 for one at full or with no original structure. */
    public static int structureDamage(Entity unit, int location) {
        final int original = unit.getOInternal(location);
        final int now = unit.getInternal(location);
        if ((original <= 0) || (now > original)) {
            return 0;
        }
        // Same rules as armorDamage(): structure below zero counts as zero, and structure above
        // the original counts as none.
        return (original - Math.max(0, now));
    }

    /** Whether a repairable critical slot is damaged, breached or missing. */
    public static boolean needsRepair(Entity unit, CriticalSlot cs) {
        if ((cs == null) || UnitUtils.isNonRepairableCrit(unit, cs)) {
            return false;
        }
        return cs.isDamaged() || cs.isBreached() || cs.isMissing();
    }

    static boolean partsFree(Settings s) {
        // Only the text "true", in any case and with spaces trimmed, turns parts repair on.
        return Boolean.parseBoolean(String.valueOf(s.get("UsePartsRepair")).trim());
    }

    static double number(Settings s, String key, double fallback) {
        final String v = s.get(key);
        // Missing, blank or unparseable values all give the fallback, so a bad setting never
        // throws.
        if ((v == null) || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** The price of one armor point at a location, 0 when parts repair is on. */
    public static double armorPointCost(Entity unit, int location, Settings s) {
        if (partsFree(s)) {
            return 0.0;
        }
        return number(s, "CostPoint" + UnitUtils.getArmorShortName(unit, location), 1.0);
    }

    /** The price of one structure point, 0 when parts repair is on. */
    public static double structurePointCost(Entity unit, Settings s) {
        if (partsFree(s)) {
            return 0.0;
        }
        return number(s, "CostPoint" + UnitUtils.getInternalShortName(unit) + "IS", 1.0);
    }

    /** The price of repairing or replacing a critical slot, by kind; 0 when parts repair is on or only a breach needs fixing. */
    public static double critCost(Entity unit, CriticalSlot crit, Settings s) {
        if (partsFree(s) || (crit == null)) {
            return 0.0;
        }
        // A breach that is neither damaged nor missing costs no part.
        if (crit.isBreached() && !crit.isDamaged() && !crit.isMissing()) {
            return 0.0;
        }
        if (UnitUtils.isEngineCrit(crit)) {
            // Engine crits all use one price, whatever slot they are in, and never cost less than
            // 1.
            return Math.max(1.0, number(s, "EngineCritRepairCost", 1.0));
        }
        String part;
        if (crit.getType() == CriticalSlot.TYPE_SYSTEM) {
            part = "System";
        } else {
            final Mounted<?> mounted = crit.getMount();
            part = "Equipment";
            // Weapons with none of the three flags keep the "Equipment" price.
            if ((mounted != null) && (mounted.getType() instanceof WeaponType)) {
                final WeaponType weapon = (WeaponType) mounted.getType();
                if (weapon.hasFlag(WeaponType.F_ENERGY)) {
                    part = "EnergyWeapon";
                } else if (weapon.hasFlag(WeaponType.F_BALLISTIC)) {
                    part = "Ballistic";
                } else if (weapon.hasFlag(WeaponType.F_MISSILE)) {
                    part = "Missile";
                }
            }
        }
        // Missing parts, and damaged ones whose equipment is destroyed or damaged, are replaced.
        final boolean replace = crit.isMissing() || (crit.isDamaged() && UnitUtils.isDestroyedOrDamaged(unit, crit));
        // For example, a missing energy weapon slot reads "EnergyWeaponCritReplaceCost", and a
        // damaged system slot whose part still works reads "SystemCritRepairCost".
        final String key = part + (replace ? "CritReplaceCost" : "CritRepairCost");
        return Math.max(1.0, number(s, key, 1.0));
    }

    /** The labor price per job for a tech grade.
     *
     * @param techType 0 to 3 for a tech grade; anything else has no rate here. */
    public static double laborCost(int techType, Settings s) {
        // The pilot, type 4, falls here, so pilot work carries no labor price.
        if ((techType < 0) || (techType >= 4)) {
            return 0.0;
        }
        return number(s, UnitUtils.techDescription(techType) + "TechRepairCost", 0.0);
    }

    /** The work of a category on a unit: one job per damaged armor facing or structure location, and one
     * per damaged part among the crits, the engine counting as a single part. */
    static List<Job> jobs(Entity unit, int category) {
        final List<Job> jobs = new ArrayList<>();
        if (category == 1) {
            for (int loc = 0; loc < unit.locations(); loc++) {
                final int front = armorDamage(unit, loc, false);
                if (front > 0) {
                    // Front and rear armor of one location are separate jobs, each sized by its
                    // own missing points.
                    jobs.add(new Job(loc, 13, true, front, null));
                }
                if (unit.hasRearArmor(loc)) {
                    final int rear = armorDamage(unit, loc, true);
                    if (rear > 0) {
                        jobs.add(new Job(loc, 14, true, rear, null));
                    }
                }
            }
            return jobs;
        } else if (category == 2) {
            for (int loc = 0; loc < unit.locations(); loc++) {
                final int damage = structureDamage(unit, loc);
                if (damage > 0) {
                    jobs.add(new Job(loc, 15, true, damage, null));
                }
            }
            return jobs;
        }
        // Holds the parts already given a job: engine slots share one key, system slots are keyed
        // by location and index, and equipment by its mount.
        final Set<Object> charged = new HashSet<>();
        for (int loc = 0; loc < unit.locations(); loc++) {
            for (int slot = 0; slot < unit.getNumberOfCriticalSlots(loc); slot++) {
                final CriticalSlot cs = unit.getCritical(loc, slot);
                // categoryOf() returns 0 for slots it cannot place, and jobs are only built for
                // categories 1 to 6, so such slots never form a job.
                if (needsRepair(unit, cs) && (category == categoryOf(cs))) {
                    final Object part = UnitUtils.isEngineCrit(cs) ? "engine"
                            : switch (cs.getType()) {
                        case CriticalSlot.TYPE_SYSTEM -> "system " + loc + " " + cs.getIndex();
                        default -> cs.getMount();
                    };
                    // One job per part, however many slots it takes.
                    if ((part == null) || !charged.add(part)) {
                        continue;
                    }
                    // The job keeps the first slot met for the part, and its size is the part's
                    // crit count rather than the number of damaged slots.
                    jobs.add(new Job(loc, slot, false, UnitUtils.getNumberOfCrits(unit, cs), cs));
                }
            }
        }
        return jobs;
    }

    public static int categoryOf(CriticalSlot cs) {
        // Category 0 means no category; the engine check comes before the slot type, so engine
        // crits always land in 6.
        if (cs == null) {
            return 0;
        } else if (UnitUtils.isEngineCrit(cs)) {
            return 6;
        }
        return switch (cs.getType()) {
            case CriticalSlot.TYPE_SYSTEM -> 5;
            case CriticalSlot.TYPE_EQUIPMENT -> {
                final Mounted<?> m = cs.getMount();
                if (m == null) {
                    yield 0;
                }
                // Weapons are category 3 and other equipment 4; an equipment slot with no mount or
                // another slot type gets 0.
                yield (m.getType() instanceof WeaponType) ? 3 : 4;
            }
            default -> 0;
        };
    }

    /** The grade that runs a job, the pilot's own level when the pilot (type 4) does it. */
    static int workingTech(int techType, int pilotLevel) {
        return (techType == 4) ? pilotLevel : techType;
    }

    /** How far a job's tech roll lies above the base roll, 0 when it does not. */
    static int workMod(Entity unit, Job job, int techType, int baseRoll, int houseTechLevel) {
        final int jobRoll = UnitUtils.getTechRoll(unit, job.location, job.slot, techType, job.armor, houseTechLevel);
        // A job that rolls at or below the base roll adds nothing, so mod is never negative.
        return Math.max(0, jobRoll - baseRoll);
    }

    /** What a category's work costs: the price of the points each job repairs, a labor unit per job and one
     * for every level its roll lies above the base roll, all of it times the roll's multiplier.
     *
     * @param techType 0 to 3 for a tech grade, 4 for the pilot */
    public static double categoryCost(Entity unit, int category, int techType, int baseRoll,
            int pilotLevel, int houseTechLevel, Settings s) {
        final boolean pilot = techType == 4;
        final int tech = workingTech(techType, pilotLevel);
        final double labor = laborCost(techType, s);
        double cost = 0.0;
        for (Job job : jobs(unit, category)) {
            // Pilot work skips the roll gap for cost, though categorySeconds() still applies it.
            final int mod = pilot ? 0 : workMod(unit, job, tech, baseRoll, houseTechLevel);
            final double perPoint = switch (category) {
                case 1 -> armorPointCost(unit, job.location, s);
                case 2 -> structurePointCost(unit, s);
                // Crit jobs carry labor inside the per-point price, so labor is charged once per
                // crit and once more per job.
                default -> critCost(unit, job.crit, s) + labor;
            };
            // For example, an armor job of 7 points at 1.0, labor 10 and mod 1 adds 7 + 10 + 10 =
            // 27; at base roll 8 that becomes 27 × 2.4 = 64.8.
            cost += (perPoint * job.points) + (labor * mod) + labor;
        }
        // The multiplier applies to the category's summed cost, and the result is floored at 0.
        return Math.max(0.0, cost * rollMultiplier(baseRoll));
    }

    /** What a category's work takes: TimeForEachRepairPoint per job, or per crit for crit jobs, doubled
     * for every level the job's roll lies above the base roll, times the roll's multiplier.
     *
     * @return seconds. */
    public static int categorySeconds(Entity unit, int category, int techType, int baseRoll,
            int pilotLevel, int houseTechLevel, Settings s) {
        final int tech = workingTech(techType, pilotLevel);
        final double base = number(s, "TimeForEachRepairPoint", 60.0);
        int seconds = 0;
        for (Job job : jobs(unit, category)) {
            // Armor and structure jobs take one time unit however many points they repair; crit
            // jobs take one per crit.
            double wait = base * (job.armor ? 1 : job.points);
            final int mod = workMod(unit, job, tech, baseRoll, houseTechLevel);
            for (int i = 0; i < mod; i++) {
                // Each level of roll gap doubles the time; a 2-crit job at 60 seconds with mod 2
                // takes 120 × 4 = 480, and at base roll 5 that becomes 576.
                wait *= 2;
            }
            // Each job is truncated to whole seconds on its own before being added.
            seconds += (int) (wait * rollMultiplier(baseRoll));
        }
        return seconds;
    }

    /** What repairing a unit costs with the given techs and rolls per category. */
    public static int totalCost(Entity unit, int[] techs, int[] rolls, int pilotLevel,
            int houseTechLevel, Settings s) {
        double cost = 0.0;
        for (int c = 1; c <= 6; c++) {
            // techs and rolls are read at indices 1 to 6, so they need at least 7 entries; index 0
            // is unused.
            cost += categoryCost(unit, c, techs[c], rolls[c], pilotLevel, houseTechLevel, s);
        }
        // The summed cost is truncated to whole units only once, after all categories are added.
        return (int) cost;
    }

    /** What the same repair takes, in seconds. */
    public static int totalSeconds(Entity unit, int[] techs, int[] rolls, int pilotLevel, int houseTechLevel,
            Settings s) {
        int seconds = 0;
        for (int c = 1; c <= 6; c++) {
            seconds += categorySeconds(unit, c, techs[c], rolls[c], pilotLevel, houseTechLevel, s);
        }
        return seconds;
    }

    /** The tech grades, 0 to 3, that have work on the unit, 1 for each one in use. */
    public static int[] techsHeld(Entity unit, int[] techs) {
        final int[] held = new int[4];
        for (int c = 1; c <= 6; c++) {
            final int tech = techs[c];
            // Pilot work (4) and grades outside 0 to 3 mark nothing; a grade counts only if its
            // category has a job.
            if ((tech >= 0) && (tech <= 3) && hasWork(unit, c)) {
                held[tech] = 1;
            }
        }
        return held;
    }

    public static boolean hasWork(Entity unit, int category) {
        // Builds the full job list just to test whether it is empty.
        return !jobs(unit, category).isEmpty();
    }

    public static boolean hasDamage(Entity unit) {
        for (int c = 1; c <= 6; c++) {
            if (hasWork(unit, c)) {
                return true;
            }
        }
        return false;
    }

    /** A bin's full load: one for ammo with no location, else UnitUtils.getShots(). */
    public static int fullShots(Mounted<?> ammo) {
        if (ammo.getLocation() == Entity.LOC_NONE) {
            // Ammo with no location holds a single shot.
            return 1;
        }
        return UnitUtils.getShots(ammo);
    }

    /** The shots a bin is missing, 0 for a destroyed, missing or hit bin. */
    public static int missingShots(Mounted<?> ammo) {
        // Skipping destroyed, missing or hit bins here keeps them out of needsReload(),
        // reloadCost() and reload().
        if (ammo.isDestroyed() || ammo.isMissing() || ammo.isHit()) {
            return 0;
        }
        return Math.max(0, fullShots(ammo) - ammo.getUsableShotsLeft());
    }

    /** One shot's price. */
    public static double shotCost(Entity unit, Mounted<?> ammo, Settings s) {
        return shotCost(unit, (AmmoType) ammo.getType(), ammo.getLocation(), s);
    }

    /** One shot's price: the ton cost over the shots per ton, times AmmoCostMultiplier. */
    public static double shotCost(Entity unit, AmmoType type, int location, Settings s) {
        final double perTon = type.getCost(unit, false, location, 1.0);
        // For example, a ton cost of 10000 with 20 shots per ton gives 500 × 0.0024 = 1.2 per
        // shot; at least 1 shot per ton is assumed, so the division never uses zero.
        return Math.max(0.0, perTon) / Math.max(1, type.getShots()) * number(s, "AmmoCostMultiplier", 0.0024);
    }

    public static int ammoChangeCost(Settings s) {
        // The small epsilon stops a value a hair above a whole number from rounding up, and
        // negative settings give 0.
        return (int) Math.max(0.0, Math.ceil(number(s, "AmmoChangeCost", 100.0) - 1e-9));
    }

    /** A quote for loading one bin. */
    public static final class AmmoQuote {
        /** Whether the bin's ammo type is being changed. */
        public final boolean change;
        /**
         * Shots kept in the bin: 0 when the type changes, otherwise between 0 and the full load.
         */
        public final int shotsLeft;
        /**
         * The load the bin takes with the wanted ammo.
         */
        public final int fullShots;
        /**
         * The whole price of the load, in whole units.
         */
        public final int cost;

        AmmoQuote(boolean change, int shotsLeft, int fullShots, int cost) {
            this.change = change;
            this.shotsLeft = shotsLeft;
            this.fullShots = fullShots;
            this.cost = cost;
        }

        /** The shots to load, never negative. */
        public int toLoad() {
            return Math.max(0, fullShots - shotsLeft);
        }

    }

    /** What loading a bin with the wanted ammo costs: the missing shots when the wanted type matches the
     * bin's, the change price when the type is swapped. */
    public static AmmoQuote ammoQuote(Entity unit, Mounted<?> bin, AmmoType wanted, Settings s) {
        // Internal names are compared without regard to case, so differing case alone is not a
        // change.
        final boolean change = !bin.getType().getInternalName().equalsIgnoreCase(wanted.getInternalName());
        final int full;
        if (bin.getLocation() == Entity.LOC_NONE) {
            full = 1;
        } else if (UnitUtils.byShot(bin)) {
            // Bins counted by shot keep their original shot count; other bins take the wanted
            // type's shots per ton.
            full = bin.getOriginalShots();
        } else {
            full = wanted.getShots();
        }
        // A type change empties the bin; otherwise negative or excess shots are clamped into 0 to
        // full.
        final int left = change ? 0 : Math.min(full, Math.max(0, bin.getUsableShotsLeft()));
        final int missing = full - left;
        // Shot prices are rounded up to whole units.
        final int cost = (missing > 0)
                ? (change ? ammoChangeCost(s) : (int) Math.ceil((missing * shotCost(unit, wanted, bin.getLocation(), s)) - 1e-9))
                : 0;
        return new AmmoQuote(change, left, full, cost);
    }

    /** Whether any bin is missing a shot. */
    public static boolean needsReload(Entity unit) {
        for (Mounted<?> ammo : unit.getAmmo()) {
            if (missingShots(ammo) > 0) {
                return true;
            }
        }
        return false;
    }

    /** What loading every missing shot on a unit costs. */
    public static int reloadCost(Entity unit, Settings s) {
        double cost = 0.0;
        for (Mounted<?> ammo : unit.getAmmo()) {
            final int missing = missingShots(ammo);
            if (missing > 0) {
                cost += missing * shotCost(unit, ammo, s);
            }
        }
        // The sum over all bins is rounded up once, so it can be less than the sum of rounding up
        // each bin's price.
        return (int) Math.ceil(cost - 1e-9);
    }

    /** Refills every bin missing shots to its full load. */
    public static void reload(Entity unit) {
        for (Mounted<?> ammo : unit.getAmmo()) {
            if (missingShots(ammo) > 0) {
                // A bin with no location is refilled to the single shot fullShots() gives it.
                ammo.setShotsLeft(fullShots(ammo));
            }
        }
    }

}
