/*
 * Scores candidate movement paths for one moving unit by the harm enemies that have not yet moved
 * could deal once they move, charged at the path's end hex, facing and target movement modifier. A
 * pass starts with startPass, which builds one Threat per eligible enemy from its reachable hexes
 * and per-range damage and records parked enemies and the rush decision. After that, penalty,
 * chargeOf, noShotCharge, parkedCharge and flankable are called per path and share per-hex caches
 * that startPass clears. Round-to-round enemy positions and the audit counters outlive passes, so
 * one instance is meant to serve a whole game.
 */
package common.campaign;

import common.util.MWLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.PathEnumerator;
import megamek.client.bot.princess.Princess;
import megamek.client.bot.princess.ProbabilityCalculator;
import megamek.common.LosEffects;
import megamek.common.ToHitData;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.EjectedCrew;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.Mek;
import megamek.common.units.QuadMek;
import megamek.common.units.Tank;

/**
 * Caution about enemy units that have not moved yet this round. Each such enemy's
 * reach is read from the movement paths Princess has enumerated for it, or estimated
 * from its walk, run and jump MP where those paths cannot be read, and each candidate
 * path of the moving unit is charged the expected side and rear fire and kicks those
 * enemies could land at the path's end hex and facing.
 *
 * <p>Further charges, each behind a system property: fire from enemies that stay
 * parked on their hex ({@code mekwars.garrison.parked}), extra exposure for paths
 * whose own fire is weak ({@code mekwars.garrison.noShot}), and explosive ammunition
 * a side or rear hit could set off ({@code mekwars.garrison.ammoRisk}).
 */
public final class UnmovedEnemyCaution {

    /**
     * Score keys published for callers; nothing in this class reads them.
     */
    public static final String SCORE = "garrisonUnmovedCaution";
    public static final String HOLD_WITHDRAWN_SCORE = "garrisonHoldWithdrawn";

    /** Weight of a rear hit in the harm table. */
    static final double REAR_HARM = 2.0;
    /** Weight of a side hit in the harm table. */
    static final double SIDE_HARM = 0.5;
    /** Longest enemy weapon range considered. */
    static final int MAX_RANGE = 12;
    /** Target movement modifier used when it cannot be computed. */
    static final int TARGET_MOVEMENT_MODIFIER = 2;
    /** Upper bound of the base target movement modifier. */
    static final int MAX_TARGET_MOVEMENT_MODIFIER = 8;
    /** Lower bound of the mover's target movement modifier. */
    static final int MIN_TARGET_MOVEMENT_MODIFIER = -1;

    /** Slots indexed by {@code targetMovementModifier - MIN_TARGET_MOVEMENT_MODIFIER}. */
    private static final int MODIFIER_SLOTS = MAX_TARGET_MOVEMENT_MODIFIER - MIN_TARGET_MOVEMENT_MODIFIER + 1;

    /** Enemy paths whose attacker movement modifier exceeds this are ignored. */
    private static final int MAX_MOVEMENT_MODIFIER = 6;
    /** Attacker modifier for jumping when it cannot be computed; kicks need a smaller one. */
    private static final int JUMP_MODIFIER = 3;

    /**
     * Further score keys exposed for callers; this class does not use them itself.
     */
    public static final String NO_SHOT_SCORE = "garrisonNoShot";
    public static final String PARKED_SCORE = "garrisonParkedFire";
    public static final String RUSH_SCORE = "garrisonRush";

    /**
     * Charges paths whose own damage is low the extra exposure of taking enemy fire
     * at full front weight. Off by default.
     */
    public static final boolean NO_SHOT = Boolean.parseBoolean(
            System.getProperty("mekwars.garrison.noShot", "false"));
    /**
     * Adds the mover's explosive ammunition harm to rear and flank hits. Off by default.
     */
    public static final boolean AMMO_RISK = Boolean.parseBoolean(
            System.getProperty("mekwars.garrison.ammoRisk", "false"));
    /**
     * Treats enemies standing on the hex they held at the start of last round as
     * parked. Off by default.
     */
    public static final boolean PARKED = Boolean.parseBoolean(
            System.getProperty("mekwars.garrison.parked", "false"));

    /** Own damage at which the no-shot charge falls to zero. */
    static final double NO_SHOT_FULL_FIRE = 10.0;
    /** Fraction of a parked enemy's expected fire charged to a hex. */
    static final double PARKED_SHARE = 0.75;
    /**
     * A rush is decided when at least this share of the fighting units can get within
     * {@link #RUSH_RANGE} hexes of a parked enemy.
     */
    static final double RUSH_SHARE = 0.75;
    static final int RUSH_RANGE = 3;
    static final double REFERENCE_HIT = 8.0;
    /** Cap on the ammunition harm of one direction. */
    static final double MAX_AMMO_HARM = 4.0;

    /**
     * Splits each threat's fire over our units within its reach. Off by default.
     */
    static final boolean THREAT_SHARE = Boolean.parseBoolean(
            System.getProperty("mekwars.garrison.threatShare", "false"));

    /**
     * Princess's path enumerator and its enemy paths, read reflectively because they are
     * not exposed; null when they cannot be reached.
     */
    private static final Field PATH_ENUMERATOR;
    /**
     * Princess's getUnitPaths method; null whenever the field or method lookup failed, and both
     * are then treated as unreadable.
     */
    private static final Method UNIT_PATHS;
    /**
     * Static, so the missing-paths warning is logged at most once per JVM however many instances
     * run.
     */
    private static volatile boolean warned = false;

    static {
        // Locals let the finals be assigned exactly once, whichever branch runs.
        Field pathEnumerator = null;
        Method unitPaths = null;
        try {
            pathEnumerator = BasicPathRanker.class.getDeclaredField("pathEnumerator");
            pathEnumerator.setAccessible(true);
            unitPaths = PathEnumerator.class.getDeclaredMethod("getUnitPaths");
            unitPaths.setAccessible(true);
        } catch (Exception | LinkageError ex) {
            pathEnumerator = null;
            unitPaths = null;
        }
        PATH_ENUMERATOR = pathEnumerator;
        UNIT_PATHS = unitPaths;
    }

    /**
     * The owner supplies behaviour settings, honour checks and weapon ranges; percent is read once
     * per pass, hasMoved decides which enemies still count as unmoved, and cover returns the
     * fraction of fire a path lets through.
     */
    UnmovedEnemyCaution(Princess owner, BasicPathRanker ranker, IntSupplier percent, Predicate<Entity> hasMoved,
            ToDoubleFunction<MovePath> cover) {
        this.owner = owner;
        this.ranker = ranker;
        this.percent = percent;
        this.hasMoved = hasMoved;
        this.cover = cover;
    }

    /** The path enumerator of this ranker; null when it cannot be read. */
    public static PathEnumerator pathEnumerator(BasicPathRanker ranker) {
        // Unreadable handles and access failures both come back as null, so callers only need one
        // null check.
        if (PATH_ENUMERATOR == null) return null;
        try {
            return (PathEnumerator) PATH_ENUMERATOR.get(ranker);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Princess's enemy move paths for this ranker, or null where they cannot be read. */
    @SuppressWarnings("unchecked")
    static Map<Integer, List<MovePath>> unitPaths(BasicPathRanker ranker) {
        // Static variant for callers outside a pass; unlike the instance method it never logs.
        PathEnumerator enumerator = pathEnumerator(ranker);
        if (enumerator == null || UNIT_PATHS == null) return null;
        try {
            return (Map<Integer, List<MovePath>>) UNIT_PATHS.invoke(enumerator);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Princess's enemy move paths for this pass's ranker, null where they cannot be read. */
    @SuppressWarnings("unchecked")
    private Map<Integer, List<MovePath>> unitPaths() {
        // Same lookup as the static version, but a failure here also triggers the one-time
        // warning.
        PathEnumerator enumerator = pathEnumerator(ranker);
        if (enumerator != null && UNIT_PATHS != null) {
            try {
                return (Map<Integer, List<MovePath>>) UNIT_PATHS.invoke(enumerator);
            } catch (Exception ex) {
                // Fall through to the warning below.
            }
        }
        // Reached on every failure, including a null enumerator, so the warning fires the first
        // time any pass runs without readable paths.
        if (!warned) {
            warned = true;
            MWLogger.errLog("Garrison: can't read Princess's enemy paths in this MegaMek (" +
                    "UnmovedEnemyCaution); estimating enemy reach from run and jump MP");
        }
        return null;
    }

    /**
     * One unmoved enemy: its best damage at each range and the hexes it can reach,
     * each with the attacker movement modifier of getting there.
     */
    private static final class Threat {
        /**
         * The enemy's current hex, always the first entry of reach with modifier 0.
         */
        Coords position;
        /**
         * Largest distance from position to any reach hex, used with maxRange to skip hexes this
         * threat cannot affect.
         */
        int radius;
        /**
         * Capped at MAX_RANGE and never negative, so damage has maxRange + 1 entries and index 0
         * stays 0.
         */
        int maxRange;
        /** Damage available at {@code i} hexes. */
        double[] damage;
        /**
         * Crew skill used as the base target number of ranged shots.
         */
        int gunnery;
        int piloting;
        /**
         * True only for Mek enemies when the mover is not an airborne VTOL or WiGE.
         */
        boolean kicks;
        /**
         * Kick damage as one point per five tons, rounded up: a 55-ton enemy gives 11.
         */
        double kickDamage;
        /** Hexes the unit can stand in, parallel to {@code modifier}. */
        Coords[] reach;
        /** Attacker movement modifier for each hex in {@code reach}. */
        int[] modifier;
        /** Fraction of the threat's fire counted against the mover. */
        double share = 1;
    }

    /**
     * Prepares a pass for the unit about to move: builds the threats of the unmoved
     * enemies and the parked-enemy state that the path charges use.
     */
    void startPass(List<MovePath> paths, Game game, List<Entity> enemies) {
        // Every cache is keyed by hex for this mover, so all of them must be emptied before a new
        // mover's paths are ranked.
        threats.clear();
        byHex.clear();
        byHexNoShot.clear();
        flankByHex.clear();
        parked.clear();
        parkedByHex.clear();
        lastPenalty = 0;
        lastSideRear = 0;
        lastParked = 0;
        lastNoShot = 0;
        ammoRear = 0;
        ammoRight = 0;
        ammoLeft = 0;
        lastPath = null;
        lastPassUsedPrincessReach = false;
        // Read once here so every path in the pass sees the same percent even if the supplier
        // changes mid-pass.
        passPercent = GarrisonBot.cautionPercent(percent.getAsInt());
        // Zero for any owner that is not a GarrisonBot, so front shots then add nothing to the
        // exposure.
        passFrontFire = owner instanceof GarrisonBot
                ? (GarrisonBot.cautionPercent(((GarrisonBot) owner).getUnmovedEnemyFrontFire()) / 100.0) : 0;
        this.game = game;
        // The mover is taken from the first path; later checks compare each path's entity to it
        // and charge nothing for a different unit.
        mover = paths == null || paths.isEmpty() ? null : paths.get(0).getEntity();
        // Any early return leaves threats and parked empty, so every charge method returns 0 for
        // the rest of the pass.
        if (passPercent == 0 || mover == null || mover.getPosition() == null
                || game == null || enemies == null) {
            return;
        }
        // An airborne aerospace unit on a ground map is not charged.
        if (mover.isAirborneAeroOnGroundMap()) {
            return;
        }
        // Counts only passes that actually build threats.
        passes++;
        // Fetched once per pass and shared by all enemies; null sends every threat to the MP
        // estimate.
        Map<Integer, List<MovePath>> unitPaths = unitPaths();
        // One enemy throwing is logged and skipped so the others still become threats.
        for (Entity enemy : enemies) {
            try {
                Threat t = threat(enemy, unitPaths);
                if (t != null) {
                    threats.add(t);
                }
            } catch (Exception ex) {
                MWLogger.errLog(ex);
            }
        }
        // Set inside threat() when any enemy used Princess's paths.
        if (lastPassUsedPrincessReach) {
            passesWithPrincessReach++;
        }
        try {
            // Ammunition harm depends only on the mover, so it is computed once per pass for the
            // three non-front directions.
            if (AMMO_RISK && mover instanceof Mek) {
                ammoRear = ammoHarm((Mek) mover, 3);
                ammoRight = ammoHarm((Mek) mover, 2);
                ammoLeft = ammoHarm((Mek) mover, 4);
            }
            // Runs even when there are no threats, because parked fire and the rush decision are
            // charged separately.
            trackParked(enemies);
        } catch (Exception ex) {
            MWLogger.errLog(ex);
        }
    }

    /**
     * Ammunition harm of a hit from one direction (2 right, 4 left, 3 rear, otherwise
     * front): for each intact location, its hit probability times the chance its armour
     * gives way times the share of its critical slots holding explosive ammunition,
     * times what an explosion there would cost, capped at {@link #MAX_AMMO_HARM}. A
     * vented location costs only its own armour and structure, any other the whole unit.
     */
    public static double ammoHarm(Mek unit, int direction) {
        // Directions 2 and 4 use their side tables; the rear, 3, and any other value use the front
        // table, with rear armour chosen below.
        double[] table = direction == 2
                ? ProbabilityCalculator.hitProbabilitiesRightSide
                : direction == 4 ? ProbabilityCalculator.hitProbabilitiesLeftSide
                        : ProbabilityCalculator.hitProbabilitiesFront;
        // Only a rear hit reads rear armour, and only where the location has it.
        boolean rear = direction == 3;
        // Total remaining armour and structure, the cost charged when an unvented ammunition
        // explosion would take the whole unit.
        double unitWorth = Math.max(0, unit.getTotalArmor()) + Math.max(0, unit.getTotalInternal());
        int engineHits = unit.getEngineHits();
        double extra = 0.0;
        // Only the first eight locations are weighed, and fewer when the unit has fewer.
        for (int loc = 0; loc < 8 && loc < unit.locations(); loc++) {
            if (unit.isLocationBad(loc)) {
                continue;
            }
            // Explosive and hittable slot counts plus whether the location is vented; engine hits
            // are passed so slot counting can take them into account.
            VolleyValue.Slots slots = VolleyValue.slots(unit, loc, engineHits);
            if (slots.explosive == 0 || slots.hittable == 0) {
                continue;
            }
            // Negative armour values are treated as zero, which makes breach 1 below.
            int armor = Math.max(0, unit.getArmor(loc, rear && unit.hasRearArmor(loc)));
            // Breach is 8 divided by the armour, capped at 1: 16 armour gives 0.5, 8 or less gives
            // 1.
            double breach = armor <= 0 ? 1.0
                    : Math.min(1.0, 8.0 / armor);
            double onAmmo = VolleyValue.CRITICALS_PER_ROLL
                    * slots.explosive / slots.hittable;
            // Example: vented location with 10 armour and 6 structure costs 16; unvented costs
            // unitWorth.
            double lost = slots.vented
                    ? Math.max(0, unit.getArmor(loc)) + Math.max(0, unit.getInternal(loc))
                    : unitWorth;
            // The sum is divided by 8.0 once per location term before the cap below.
            extra += table[loc] * breach * onAmmo * lost / 8.0;
        }
        // The result falls in 0 to MAX_AMMO_HARM, so ammunition never dominates the side or rear
        // weights by more than 4.
        return Math.min(MAX_AMMO_HARM, extra);
    }

    /**
     * Records the unmoved, armed, not stranded enemies that are parked (on the hex they
     * held at the start of last round, or under a HOLD posture), and decides once per
     * round whether this side rushes.
     */
    private void trackParked(List<Entity> enemies) {
        // Without a GarrisonPlan the posture is ENGAGE, which keeps full side and rear charges and
        // allows a rush only with PARKED on.
        GarrisonPlan plan = owner instanceof GarrisonBot ? ((GarrisonBot) owner).plan() : null;
        GarrisonPlan.Posture posture = plan == null ? GarrisonPlan.Posture.ENGAGE : plan.posture();
        // RUSH halves every side and rear charge this pass through charge().
        sideRearScale = posture == GarrisonPlan.Posture.RUSH ? 0.5 : 1.0;
        int round = game.getCurrentRound();
        // A new round rolls the maps: if it follows the tracked round directly, this round's
        // starting hexes become last round's; after a gap or on the first call last round's map is
        // empty, so no enemy counts as standing.
        if (round != trackedRound) {
            lastRoundStart = round == trackedRound + 1 ? roundStart : new HashMap<>();
            roundStart = new HashMap<>();
            trackedRound = round;
        }
        for (Entity e : enemies) {
            if (e == null || e instanceof EjectedCrew || e.isOffBoard()
                    || e.getPosition() == null || !game.onTheSameBoard(mover, e)) {
                continue;
            }
            // An enemy's hex is recorded while it is still unmoved, or once done if it moved no
            // distance; putIfAbsent keeps the first hex seen in the round.
            boolean unmoved = !hasMoved.test(e);
            // Remember where each enemy stood before moving this round.
            if (unmoved || (e.isDone() && e.delta_distance == 0)) {
                roundStart.putIfAbsent(e.getId(), e.getPosition());
            }
            // Null when the enemy was not seen at the start of last round, and equals then fails,
            // so it is not standing.
            Coords before = lastRoundStart.get(e.getId());
            boolean standing = PARKED && e.getPosition().equals(before);
            boolean holding = posture == GarrisonPlan.Posture.HOLD;
            // Parked means standing or holding, and also unmoved, not stranded and with positive
            // firepower; the negated comparison also rejects a NaN firepower.
            if (!standing && !holding || !unmoved || GarrisonTactics.isStranded(e)
                    || !(GarrisonTactics.firepower(e) > 0)) {
                continue;
            }
            parked.add(e);
        }
        // Counts passes, not enemies, so a pass with three parked enemies adds one.
        if (!parked.isEmpty()) {
            passesWithParked++;
        }
        // The rush is decided once per round by the first pass of that round and kept for later
        // passes, even if parked changes.
        if (rushDecidedRound != round) {
            rushDecidedRound = round;
            // RUSH forces a rush; ENGAGE rushes only with PARKED on and decideRush agreeing; HOLD
            // never rushes.
            rushing = posture == GarrisonPlan.Posture.RUSH
                    || (posture == GarrisonPlan.Posture.ENGAGE && PARKED && decideRush());
            if (rushing) {
                rushTurns++;
            }
        }
    }

    /**
     * Rush when at least two enemies are parked and at least {@link #RUSH_SHARE} of our
     * fighting units can, with their run or jump MP, get within {@link #RUSH_RANGE}
     * hexes of the nearest parked enemy.
     */
    private boolean decideRush() {
        // A single parked enemy never triggers a rush.
        if (parked.size() < 2) {
            return false;
        }
        int fighting = 0;
        int canClose = 0;
        for (Entity u : owner.getEntitiesOwned()) {
            if (u == null || u.getPosition() == null || u.isOffBoard()
                    || u.isImmobile() || u instanceof EjectedCrew
                    || GarrisonTurnOrder.wontFight(owner, u)) {
                continue;
            }
            fighting++;
            // Reach is the better of run and jump MP, ignoring terrain.
            int reach = Math.max(u.getRunMP(), u.getAnyTypeMaxJumpMP());
            int nearest = Integer.MAX_VALUE;
            for (Entity p : parked) {
                nearest = Math.min(nearest, p.getPosition().distance(u.getPosition()));
            }
            // Example: nearest parked enemy 8 hexes away with run 5 leaves 3, within RUSH_RANGE,
            // so the unit counts as able to close.
            if (nearest - reach <= RUSH_RANGE) {
                canClose++;
            }
        }
        // With 4 fighting units at least 3 must be able to close, since 3 >= 0.75 * 4; no fighting
        // units means no rush.
        return fighting > 0 && canClose >= RUSH_SHARE * fighting;
    }

    private Threat threat(Entity enemy, Map<Integer, List<MovePath>> unitPaths) {
        // Moved, ejected, off-board, board-less, other-board and broken enemies produce no threat;
        // broken status follows the forced-withdrawal setting.
        if (enemy == null || hasMoved.test(enemy) || enemy instanceof EjectedCrew
                || enemy.isOffBoard() || enemy.getPosition() == null
                || !game.onTheSameBoard(mover, enemy)
                || owner.getHonorUtil().isEnemyBroken(enemy.getId(), enemy.getOwnerId(),
                owner.getBehaviorSettings().isForcedWithdrawal())) {
            return null;
        }
        Threat t = new Threat();
        t.position = enemy.getPosition();
        // The enemy's reported maximum range against the mover, clamped to 0 through 12.
        t.maxRange = Math.max(0, Math.min(MAX_RANGE,
                owner.getMaxWeaponRange(enemy, mover.isAirborne())));
        // Index 0 is never filled because a shot from the mover's own hex is skipped in exposure.
        t.damage = new double[t.maxRange + 1];
        boolean shoots = false;
        for (int d = 1; d <= t.maxRange; d++) {
            t.damage[d] = FireControl.getMaxDamageAtRange(enemy, d, false, false);
            shoots |= t.damage[d] > 0;
        }
        // A Mek with no ranged damage still becomes a threat when it can kick.
        t.kicks = enemy instanceof Mek && !mover.isAirborneVTOLorWIGE();
        if (!shoots && !t.kicks) {
            return null;
        }
        t.gunnery = enemy.getCrew().getGunnery();
        t.piloting = enemy.getCrew().getPiloting();
        t.kickDamage = Math.ceil(enemy.getWeight() / 5.0);

        // Princess's own enemy paths where they are readable, a radius estimate where
        // they are not. Each hex keeps the smallest modifier of reaching it.
        Map<Coords, Integer> reach = new LinkedHashMap<>();
        // The enemy's current hex always costs modifier 0, so staying put is an option in both
        // reach sources.
        reach.put(t.position, 0);
        // Missing or empty path lists for this enemy fall back to the estimate below.
        List<MovePath> paths = unitPaths == null ? null : unitPaths.get(enemy.getId());
        if (paths != null && !paths.isEmpty()) {
            // One enemy with readable paths is enough to mark the whole pass.
            lastPassUsedPrincessReach = true;
            // The modifier depends on the movement type alone, so each type is resolved once.
            Map<EntityMovementType, Integer> modifiers = new EnumMap<>(EntityMovementType.class);
            for (MovePath p : paths) {
                Coords end = p.getFinalCoords();
                // Paths ending nowhere or on another board are ignored.
                if (end == null || p.getFinalBoardId() != enemy.getBoardId()) {
                    continue;
                }
                EntityMovementType type = p.getLastStepMovementType();
                // A path with no last-step type is priced as standing still, modifier 0.
                int mod = type == null ? 0
                        : modifiers.computeIfAbsent(type, ty -> movementModifier(enemy, ty));
                // Paths with a modifier above 6 are dropped; merge keeps the cheapest modifier for
                // each end hex.
                if (mod <= MAX_MOVEMENT_MODIFIER) {
                    reach.merge(end, mod, Math::min);
                }
            }
        } else {
            // Estimate used when the enemy's paths cannot be read; it ignores terrain and blocking
            // units.
            int walk = enemy.getWalkMP();
            int run = enemy.getRunMP();
            int jump = enemy.getAnyTypeMaxJumpMP();
            int walkMod = movementModifier(enemy, EntityMovementType.MOVE_WALK);
            int runMod = movementModifier(enemy, EntityMovementType.MOVE_RUN);
            int jumpMod = movementModifier(enemy, EntityMovementType.MOVE_JUMP);
            Board board = game.getBoard(enemy);
            // Every on-board hex within run or jump range, priced by the distance to it.
            for (Coords c : t.position.allAtDistanceOrLess(Math.max(run, jump))) {
                // A null board skips the bounds check, so every hex in range is kept.
                if (board != null && !board.contains(c)) {
                    continue;
                }
                int dist = t.position.distance(c);
                // Example with walk 4, run 6, jump 5: a hex 5 away costs the run modifier, since 5
                // > walk but 5 <= run; a jumper with jump above run pays the jump modifier only
                // beyond run.
                int mod = dist == 0 ? 0 : dist <= walk ? walkMod : dist <= run ? runMod : jumpMod;
                reach.merge(c, mod, Math::min);
            }
        }
        // Copied into parallel arrays so exposure loops over plain indexes; insertion order keeps
        // the current hex first.
        t.reach = new Coords[reach.size()];
        t.modifier = new int[reach.size()];
        int i = 0;
        for (Map.Entry<Coords, Integer> e : reach.entrySet()) {
            t.reach[i] = e.getKey();
            t.modifier[i] = e.getValue();
            // Radius is measured over the hexes actually kept, so it may be less than run or jump
            // MP near board edges.
            t.radius = Math.max(t.radius, t.position.distance(e.getKey()));
            i++;
        }
        // Example with the share on: four of our units within radius plus range give share 0.25;
        // with it off the threat counts in full.
        t.share = THREAT_SHARE ? 1.0 / targetsInReach(t.position, t.radius + Math.max(1, t.maxRange)) : 1;
        return t;
    }

    /** Our units within {@code reach} hexes of {@code from}, at least one. */
    private int targetsInReach(Coords from, int reach) {
        // Counts destroyed units as absent but keeps immobile ones.
        int n = 0;
        for (Entity u : owner.getEntitiesOwned()) {
            if (u == null || u.getPosition() == null || u.isOffBoard()
                    || u instanceof EjectedCrew || u.isDestroyed()
                    || !game.onTheSameBoard(mover, u)) {
                continue;
            }
            if (u.getPosition().distance(from) <= reach) {
                n++;
            }
        }
        // At least 1 so the caller's division never divides by zero.
        return Math.max(1, n);
    }

    /** The enemy's attacker movement modifier for a movement type, with stock values as fallback. */
    private int movementModifier(Entity enemy, EntityMovementType type) {
        try {
            // The game's own modifier for that movement type; the fallback values below are used
            // only if this throws.
            return Compute.getAttackerMovementModifier(game, enemy.getId(), type).getValue();
        } catch (Exception ex) {
            // Fallback values: none 0, walk 1, jump JUMP_MODIFIER, any other type 2.
            switch (type) {
                case MOVE_NONE:
                    return 0;
                case MOVE_WALK:
                    return 1;
                case MOVE_JUMP:
                    return JUMP_MODIFIER;
                default:
                    return 2;
            }
        }
    }

    /**
     * The total charge of a path: side and rear exposure to unmoved enemies plus fire
     * from parked enemies. Records the parts for the accessors and the audit counters.
     */
    double penalty(MovePath path) {
        // Reset first so an early return leaves the accessors at zero rather than the last path's
        // values.
        lastPenalty = 0;
        lastSideRear = 0;
        lastParked = 0;
        pathsRanked++;
        // A path for another unit is never charged.
        if (passPercent == 0 || path == null || path.getEntity() != mover) {
            return 0;
        }
        // Parked fire is charged even without threats, since parked enemies are tracked
        // separately.
        double sideRear = threats.isEmpty() ? 0 : charge(path);
        double parkedFire = parkedCharge(path);
        double p = sideRear + parkedFire;
        lastSideRear = sideRear;
        lastParked = parkedFire;
        lastPenalty = p;
        // Remembered so chargeOf can return this side and rear part without recomputing.
        lastPath = path;
        if (p > 0) {
            pathsPenalised++;
            if (p > maxPenalty) {
                maxPenalty = p;
            }
        }
        return p;
    }

    /** The side and rear charge under {@link #penalty(MovePath)}. */
    double chargeOf(MovePath path) {
        // Identity match only: an equal but different path object is recomputed.
        if (path != null && path == lastPath) {
            return lastSideRear;
        }
        if (threats.isEmpty() || passPercent == 0 || path == null || path.getEntity() != mover) {
            return 0;
        }
        return charge(path);
    }

    /** The exposure at the path's end hex and facing, scaled by posture and caution percent. */
    private double charge(MovePath path) {
        // Only the end hex, facing and target movement modifier matter; the route itself does not.
        Coords end = path.getFinalCoords();
        int facing = path.getFinalFacing();
        if (end == null || facing < 0 || facing > 5
                || path.getFinalBoardId() != mover.getBoardId()) {
            return 0;
        }
        // The modifier in the cache key is never below -1, so slot is at least 0; -1 maps to slot
        // 0 and 8 to slot 9.
        int tmm = targetMovementModifier(path);
        int slot = tmm - MIN_TARGET_MOVEMENT_MODIFIER;
        // The cached row is built from the first path that reaches this hex and slot; later paths
        // with the same end hex and modifier reuse it, including its cover factor.
        double[][] hex = byHex.computeIfAbsent(end, c -> new double[MODIFIER_SLOTS][]);
        if (hex[slot] == null) {
            hex[slot] = exposure(end, path, tmm, passFrontFire);
        }
        // Example: a cached 6.0 in RUSH at 50 percent gives 6.0 * 0.5 * 0.5 = 1.5.
        return hex[slot][facing] * sideRearScale * passPercent / 100.0;
    }

    /**
     * The extra exposure of a path when enemy fire is weighed at full front weight
     * rather than the pass's front-fire fraction, weighted by how little damage the
     * mover deals ({@code myDamage}); zero from {@link #NO_SHOT_FULL_FIRE} damage up.
     */
    public double noShotCharge(MovePath path, double myDamage) {
        // Reset so lastNoShot reflects only this call.
        lastNoShot = 0;
        if (!NO_SHOT || threats.isEmpty() || passPercent == 0 || path == null
                || path.getEntity() != mover || passFrontFire >= 1.0) {
            return 0;
        }
        // Example: 4 own damage gives weight 1 - 0.4 = 0.6; 10 or more gives 0 and nothing is
        // charged.
        double weight = 1.0 - Math.min(1.0, Math.max(0.0, myDamage) / NO_SHOT_FULL_FIRE);
        if (weight <= 0.0) {
            return 0;
        }
        Coords end = path.getFinalCoords();
        int facing = path.getFinalFacing();
        if (end == null || facing < 0 || facing > 5
                || path.getFinalBoardId() != mover.getBoardId()) {
            return 0;
        }
        int tmm = targetMovementModifier(path);
        int slot = tmm - MIN_TARGET_MOVEMENT_MODIFIER;
        double[][] base = byHex.computeIfAbsent(end, c -> new double[MODIFIER_SLOTS][]);
        if (base[slot] == null) {
            base[slot] = exposure(end, path, tmm, passFrontFire);
        }
        // Built with front weight 1.0 and kept in its own map so the normal exposure cache is
        // untouched.
        double[][] full = byHexNoShot.computeIfAbsent(end, c -> new double[MODIFIER_SLOTS][]);
        if (full[slot] == null) {
            full[slot] = exposure(end, path, tmm, 1.0);
        }
        // Only the excess over the normal exposure is charged; a negative difference counts as
        // zero.
        double extra = Math.max(0, full[slot][facing] - base[slot][facing]) * weight * passPercent / 100.0;
        lastNoShot = extra;
        if (extra > 0) {
            pathsNoShotCharged++;
        }
        return extra;
    }

    /** The parked-fire charge under {@link #penalty(MovePath)}, zero while rushing. */
    public double parkedCharge(MovePath path) {
        // Unlike the other charges this does not compare the path's entity with the mover.
        if (parked.isEmpty() || rushing || passPercent == 0 || path == null) {
            return 0;
        }
        Coords end = path.getFinalCoords();
        if (end == null || path.getFinalBoardId() != mover.getBoardId()) {
            return 0;
        }
        int tmm = targetMovementModifier(path);
        int slot = tmm - MIN_TARGET_MOVEMENT_MODIFIER;
        // NaN marks an uncomputed slot, since 0 is a valid sum when no parked enemy can see the
        // hex.
        double[] byTmm = parkedByHex.computeIfAbsent(end, c -> {
            double[] a = new double[MODIFIER_SLOTS];
            Arrays.fill(a, Double.NaN);
            return a;
        });
        if (Double.isNaN(byTmm[slot])) {
            double sum = 0;
            for (Entity p : parked) {
                // A parked enemy on the end hex itself is skipped.
                int d = p.getPosition().distance(end);
                if (d < 1) {
                    continue;
                }
                // Parked fire needs line of sight; its modifiers add to the target number.
                int losModifier;
                try {
                    LosEffects los = LosEffects.calculateLOS(game, p, mover,
                            p.getPosition(), end, false);
                    // An enemy without line of sight adds nothing for this hex.
                    if (!los.canSee()) {
                        continue;
                    }
                    ToHitData mods = los.losModifiers(game);
                    // Modifier values at the top of the int range are treated as no shot and
                    // skipped.
                    if (mods == null || mods.getValue() == Integer.MAX_VALUE
                            || mods.getValue() == Integer.MAX_VALUE - 1) {
                        continue;
                    }
                    // Negative line-of-sight modifiers are raised to zero; if the line-of-sight
                    // check throws, the shot is priced with no modifier at all.
                    losModifier = Math.max(0, mods.getValue());
                } catch (Exception ex) {
                    losModifier = 0;
                }
                // The reach used here is run MP plus MAX_RANGE, not the threat radius used for
                // unmoved enemies.
                double share = THREAT_SHARE
                        ? 1.0 / targetsInReach(p.getPosition(), p.getRunMP() + MAX_RANGE) : 1;
                // Example: expected fire of 8 with share 1 adds 0.75 * 8 = 6 to the hex.
                sum += PARKED_SHARE * share * GarrisonTactics.expectedFireAt(p, d, tmm + losModifier);
            }
            byTmm[slot] = sum;
        }
        return byTmm[slot] * passPercent / 100.0;
    }

    /** The mover's target movement modifier at the end of the path. */
    int targetMovementModifier(MovePath path) {
        // Built from hexes moved, jumping and airborne status; any exception gives the fixed
        // modifier 2.
        try {
            int tmm = Compute.getTargetMovementModifier(path.getHexesMoved(),
                    path.isJumping(), path.isAirborne(), game).getValue();
            // Clamp the base modifier before adding the standing-still adjustment.
            int floor = Math.max(0, Math.min(MAX_TARGET_MOVEMENT_MODIFIER, tmm));
            // The standing-still adjustment can take the result down to -1 but no lower.
            return Math.max(MIN_TARGET_MOVEMENT_MODIFIER, floor + StandingStill.ofPath(path, game));
        } catch (Exception ex) {
            return TARGET_MOVEMENT_MODIFIER;
        }
    }

    /**
     * Expected harm at {@code at} for each of the six facings: for every threat, its
     * worst shot and kick from any hex it can reach, weighted by the arc the shot lands
     * in and the threat's share. Fire is reduced by the cover the path lets through;
     * {@code frontWeight} is added to every shot's weight, and is the only weight of
     * shots into the front.
     */
    private double[] exposure(Coords at, MovePath path, int targetMovementModifier, double frontWeight) {
        double[] fire = new double[6];
        double[] kick = new double[6];
        // Tanks, and quad Meks under the advanced hit-location option, use the narrow front arc in
        // harm().
        boolean tankLike = mover instanceof Tank
                || (mover instanceof QuadMek
                && game.getOptions().booleanOption("tacops_advanced_mek_hit_locations"));
        double[] best = new double[6];
        double[] bestKick = new double[6];
        for (Threat t : threats) {
            // Skip threats that cannot reach shooting range of this hex.
            if (t.position.distance(at) > t.radius + Math.max(1, t.maxRange)) {
                continue;
            }
            // Each threat contributes its worst shot per facing, not the sum of its options.
            Arrays.fill(best, 0);
            Arrays.fill(bestKick, 0);
            // Each reach hex is a place the threat might move to; only its best option per facing
            // counts.
            for (int i = 0; i < t.reach.length; i++) {
                Coords from = t.reach[i];
                int d = from.distance(at);
                // Firing from the mover's own hex is not possible, so that reach hex is skipped.
                if (d == 0) {
                    continue;
                }
                // Example: 10 damage, gunnery 4, target modifier 2, 5 hexes (+2) and reach
                // modifier 1 give target number 9, 10/36, so 2.78 expected.
                double shot = d <= t.maxRange
                        ? t.damage[d] * hitChance(t.gunnery + targetMovementModifier
                        + rangeModifier(d) + t.modifier[i])
                        : 0;
                // Kicks only from adjacent hexes reached without jumping.
                double kicked = d == 1 && t.kicks && t.modifier[i] < JUMP_MODIFIER
                        ? t.kickDamage * hitChance(t.piloting - 2 + targetMovementModifier + t.modifier[i])
                        : 0;
                if (shot <= 0 && kicked <= 0) {
                    continue;
                }
                // Angle of the shooter relative to each possible facing of the mover.
                int bearing = at.degree(from);
                for (int f = 0; f < 6; f++) {
                    // Rotating by the facing gives the angle in the mover's frame: bearing 180 at
                    // facing 0 gives 180, a rear hit; at facing 3 it gives 0, a front hit.
                    double harm = harmFor(tankLike, ((bearing + (6 - f) * 60) % 360));
                    if (harm > 0) {
                        // A side or rear shot weighs its arc harm plus frontWeight; kicks count
                        // only when they land in the side or rear.
                        best[f] = Math.max(best[f], shot * (harm + frontWeight));
                        bestKick[f] = Math.max(bestKick[f], kicked);
                    } else if (frontWeight > 0) {
                        // A front shot counts only through frontWeight, so with front fire off it
                        // adds nothing.
                        best[f] = Math.max(best[f], shot * frontWeight);
                    }
                }
            }
            for (int f = 0; f < 6; f++) {
                fire[f] += best[f] * t.share;
                kick[f] += bestKick[f] * t.share;
            }
        }
        // One cover factor scales ranged fire on every facing; kicks are added unscaled.
        double coverLetsThrough = cover.applyAsDouble(path);
        double[] penalty = new double[6];
        for (int f = 0; f < 6; f++) {
            penalty[f] = fire[f] * coverLetsThrough + kick[f];
        }
        return penalty;
    }

    /** The arc harm plus, for non-tank-like units, the ammunition harm of the rear or flank hit. */
    private double harmFor(boolean tankLike, int angle) {
        // Ammunition harm is added only for hits that already land in a side or rear arc.
        double harm = harm(tankLike, angle);
        if (harm <= 0 || tankLike) {
            return harm;
        }
        // Angles under 180 outside the rear band are the right flank, above it the left.
        return angle >= 150 && angle <= 210 ? harm + ammoRear
                : harm + (angle < 180 ? ammoRight : ammoLeft);
    }

    /**
     * Arc weight of a hit from an angle in the target's frame: 0 in the front arc, REAR_HARM from
     * 150 to 210, SIDE_HARM otherwise.
     */
    public static double harm(boolean tankLike, int angle) {
        // Tank-like units have a front of only the 60 degrees around 0, so 60 is a side hit for
        // them but a front hit for a Mek.
        if (tankLike) {
            if (angle > 330 || angle < 30) {
                return 0;
            }
        } else if (angle > 270 || angle < 90) {
            return 0;
        }
        // The rear band is inclusive: exactly 150 or 210 degrees counts as rear.
        return angle >= 150 && angle <= 210 ? REAR_HARM : SIDE_HARM;
    }

    /** Ranged-attack range modifier: +0 up to 3 hexes, +2 up to 6, +4 beyond. */
    static int rangeModifier(int distance) {
        // Example: 3 hexes gives 0, 4 gives 2, 7 gives 4.
        return distance <= 3 ? 0 : distance <= 6 ? 2 : 4;
    }

    /** Chance to roll at least the target number on 2d6. */
    static double hitChance(int targetNumber) {
        // Target numbers of 2 or less always hit; above 12 never, so the table index stays within
        // bounds.
        if (targetNumber <= 2) {
            return 1;
        }
        // Example: target number 8 gives 15/36, about 0.42.
        return targetNumber > 12 ? 0 : TWO_D6_AT_LEAST[targetNumber];
    }

    /**
     * Whether an unmoved enemy could shoot or kick into the side or rear of the path's
     * end hex and facing from within three hexes.
     */
    public boolean flankable(MovePath path) {
        if (threats.isEmpty() || path == null || path.getEntity() != mover) {
            return false;
        }
        Coords end = path.getFinalCoords();
        int facing = path.getFinalFacing();
        if (end == null || facing < 0 || facing > 5
                || path.getFinalBoardId() != mover.getBoardId()) {
            return false;
        }
        // Cached per end hex for the pass and cleared by startPass.
        return flankByHex.computeIfAbsent(end, this::flankFacings)[facing];
    }

    /** The facings at {@code at} whose side or rear a threat can hit from one to three hexes away. */
    private boolean[] flankFacings(Coords at) {
        boolean[] out = new boolean[6];
        boolean tankLike = mover instanceof Tank
                || (mover instanceof QuadMek
                && game.getOptions().booleanOption("tacops_advanced_mek_hit_locations"));
        for (Threat t : threats) {
            // Hexes more than the radius plus three away are out of reach for every reach hex, so
            // the threat is skipped.
            if (t.position.distance(at) > t.radius + 3) {
                continue;
            }
            for (int i = 0; i < t.reach.length; i++) {
                Coords from = t.reach[i];
                int d = from.distance(at);
                // Only reach hexes one to three away count, regardless of the threat's range.
                if (d < 1 || d > 3) {
                    continue;
                }
                // Ranged options use the same movement-modifier limit as path reading.
                boolean shoots = d <= t.maxRange && t.damage[d] > 0 && t.modifier[i] <= MAX_MOVEMENT_MODIFIER;
                boolean kicks = d == 1 && t.kicks && t.modifier[i] < JUMP_MODIFIER;
                if (!shoots && !kicks) {
                    continue;
                }
                int bearing = at.degree(from);
                for (int f = 0; f < 6; f++) {
                    // Uses the plain arc harm, so ammunition risk does not decide flankability.
                    if (!out[f] && harm(tankLike, ((bearing + (6 - f) * 60) % 360)) > 0) {
                        out[f] = true;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Total of the most recent penalty call, zero if it returned early.
     */
    double lastPenalty() {
        return lastPenalty;
    }

    double lastParked() {
        return lastParked;
    }

    double lastNoShot() {
        return lastNoShot;
    }

    /** Whether this side is rushing the parked enemies this round. */
    public boolean rushing() {
        // Checked against parked too, so a rush decided earlier in the round reads false once no
        // enemy is parked.
        return rushing && !parked.isEmpty();
    }

    /** The parked enemies of the current pass. */
    public List<Entity> parked() {
        // A copy, so callers cannot change the pass's list.
        return new ArrayList<>(parked);
    }

    /**
     * The ammunition harm of the current pass as [rear, right, left]; zero unless
     * {@link #AMMO_RISK} is on and the mover is a Mek.
     */
    public double[] ammoHarms() {
        // Returns a new array each call in the order rear, right, left.
        return new double[] { ammoRear, ammoRight, ammoLeft };
    }

    /** The caution percent of the current pass. */
    public int lastPercent() {
        return passPercent;
    }

    /** Whether the current pass read any enemy reach from Princess's paths. */
    public boolean lastPassUsedPrincessReach() {
        return lastPassUsedPrincessReach;
    }

    /** Audit: passes run, and how many of them used Princess's enemy paths. */
    public long passes() {
        return passes;
    }

    public long passesWithPrincessReach() {
        return passesWithPrincessReach;
    }

    /** Audit: paths ranked, and how many of them were charged. */
    public long pathsRanked() {
        return pathsRanked;
    }

    public long pathsPenalised() {
        return pathsPenalised;
    }

    /** The largest single penalty charged. */
    public double maxPenalty() {
        return maxPenalty;
    }

    /**
     * One line for logs built from the audit counters; the largest penalty appears only when some
     * path was charged, formatted with a dot decimal.
     */
    public String summary() {
        return passes + " moves weighed with it (" + passesWithPrincessReach
                + " from Princess's enemy paths), " + pathsPenalised + " of " + pathsRanked
                + " paths penalised"
                + (pathsPenalised > 0
                        ? String.format(Locale.ROOT, " (largest %.1f)", maxPenalty) : "")
                + "; " + pathsNoShotCharged + " paths that couldn't shoot back charged; parked enemies in "
                + passesWithParked + " moves, " + rushTurns + " rush turns";
    }

    private final Princess owner;
    /** The ranker whose enemy paths are read. */
    private final BasicPathRanker ranker;
    /** Caution percent, read at the start of each pass. */
    private final IntSupplier percent;
    /**
     * True for enemies that have already moved; those are never threats or parked.
     */
    private final Predicate<Entity> hasMoved;
    /**
     * Fraction of ranged fire a path lets through, multiplied into fire in exposure.
     */
    private final ToDoubleFunction<MovePath> cover;

    /**
     * Zero disables every charge in the pass.
     */
    private int passPercent = 0;
    /**
     * Weight added to every shot in exposure, and the only weight of front shots.
     */
    private double passFrontFire = 0.0;
    /**
     * Null outside a valid pass; every per-path method compares the path's entity with it.
     */
    private Entity mover = null;
    private Game game = null;
    private final List<Threat> threats = new ArrayList<>();
    /** Exposure per destination hex, per target movement modifier slot, per facing. */
    private final Map<Coords, double[][]> byHex = new HashMap<>();
    private double lastPenalty = 0;
    private double lastSideRear = 0;
    private double lastParked = 0;
    private double lastNoShot = 0;
    /**
     * Used by chargeOf to reuse the last side and rear charge for the same path object.
     */
    private MovePath lastPath = null;
    private boolean lastPassUsedPrincessReach = false;
    /** Ammunition harm added to rear, right and left hits. */
    private double ammoRear = 0;
    private double ammoRight = 0;
    private double ammoLeft = 0;
    /** Exposure at full front weight, laid out like {@link #byHex}. */
    private final Map<Coords, double[][]> byHexNoShot = new HashMap<>();
    /** Flankable facings per destination hex. */
    private final Map<Coords, boolean[]> flankByHex = new HashMap<>();

    /**
     * Round whose starting hexes are in roundStart; the minimum means none yet.
     */
    private int trackedRound = Integer.MIN_VALUE;
    /**
     * Enemy id to hex at the start of the tracked round.
     */
    private Map<Integer, Coords> roundStart = new HashMap<>();
    /**
     * Enemy id to hex at the start of the previous round, compared with current positions to find
     * standing enemies.
     */
    private Map<Integer, Coords> lastRoundStart = new HashMap<>();
    /**
     * Rebuilt every pass by trackParked.
     */
    private final List<Entity> parked = new ArrayList<>();
    /**
     * Parked-fire sum per end hex and modifier slot, NaN until computed.
     */
    private final Map<Coords, double[]> parkedByHex = new HashMap<>();
    /**
     * Round in which the rush was last decided; the flag below holds until the round changes.
     */
    private int rushDecidedRound = Integer.MIN_VALUE;
    private boolean rushing = false;
    /** 0.5 in the RUSH posture, 1.0 otherwise. */
    private double sideRearScale = 1.0;

    /** Audit counters, read by {@link #summary}. */
    private volatile long passes = 0;
    /**
     * Incremented, like the other counters, without synchronisation; volatile only makes the
     * latest value visible to readers.
     */
    private volatile long passesWithPrincessReach = 0;
    private volatile long pathsRanked = 0;
    private volatile long pathsPenalised = 0;
    private volatile double maxPenalty = 0;
    private volatile long passesWithParked = 0;
    private volatile long rushTurns = 0;
    private volatile long pathsNoShotCharged = 0;

    /** Chance of rolling at least the index on 2d6. */
    private static final double[] TWO_D6_AT_LEAST = {
            1, 1, 1, 35.0 / 36, 33.0 / 36, 30.0 / 36, 26.0 / 36,
            21.0 / 36, 15.0 / 36, 10.0 / 36, 6.0 / 36, 3.0 / 36, 1.0 / 36 };
}
