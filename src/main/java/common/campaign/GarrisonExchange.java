/*
 * Scores each candidate move of one garrison unit by the fire it can trade with the enemy from the
 * path's end, and replaces the stock path rank with that score. startPass runs once per moving
 * unit and builds the shared state: a Foe record per enemy, the team centre, the preferred range,
 * the home edge, and the once-a-round posture and enemy-intent readings. rerank then calls parts
 * and partsHere for every stock-ranked path and combines the terms with trade. Line-of-sight,
 * reply and position results are cached by hex and by the mover's elevation, so repeated paths to
 * one hex cost little. rerank passes paths through unchanged until a startPass has finished, and
 * endPass closes the pass's timing.
 */
package common.campaign;

import common.util.MWLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import megamek.client.bot.PhysicalOption;
import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.Princess;
import megamek.client.bot.princess.RankedPath;
import megamek.client.bot.princess.UnitBehavior;
import megamek.common.Hex;
import megamek.common.LosEffects;
import megamek.common.ToHitData;
import megamek.common.actions.KickAttackAction;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.compute.ComputeArc;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.EjectedCrew;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;
import megamek.common.units.IBuilding;
import megamek.common.units.Mek;

/**
 * The garrison bot's exchange move scorer.
 *
 * <p>A path is ranked as
 * <pre>
 *   success x ( bravery x out - in )  +  next  +  position  -  edge  -  approach  -  fall  -  path  -  roof
 * </pre>
 * where <b>out</b> is what the mover can do to the enemy from the path's end,
 * <b>in</b> is what the enemy can answer with there, <b>next</b> is the same
 * trade priced one turn on, and <b>position</b> is the trade against where the
 * enemy is likely to stand next turn.
 */
public final class GarrisonExchange {
    /**
     * Keys written into each reranked path's score map beside the stock scores. SCORE holds the
     * final rank, and POSTURE_SCORE is 1.0 while the force holds and 0.0 while it presses.
     * ROOF_SCORE is written only under the "roof" switch, and INTENT_SCORE and WAVE_SCORE only
     * when enemy intent is tracked.
     */
    public static final String SCORE = "garrisonExchange";
    public static final String OUT_SCORE = "exchangeOut";
    public static final String IN_SCORE = "exchangeIn";
    public static final String NEXT_SCORE = "exchangeNext";
    public static final String POSITION_SCORE = "exchangePosition";
    public static final String EDGE_SCORE = "exchangeEdge";
    public static final String POSTURE_SCORE = "exchangeHold";
    public static final String ROOF_SCORE = "exchangeRoof";
    public static final String INTENT_SCORE = "exchangeIntent";
    public static final String WAVE_SCORE = "exchangeWave";

    /** What next turn is worth beside this one. */
    static final double NEXT_WEIGHT = doubleProperty("mekwars.garrison.exchangeNext", 0.25);

    /** What a better place is worth beside the shots from here. */
    static final double POSITION_WEIGHT = doubleProperty("mekwars.garrison.exchangePosition", 0.5);

    /** Sampled next-turn hexes per enemy. */
    static final int LIKELY_SAMPLES = 10;

    /** Hexes from the board edge that cost anything. */
    static final int EDGE_ROOM = 3;

    /** Cost per hex inside that room. */
    static final double EDGE_PER_HEX = doubleProperty("mekwars.garrison.exchangeEdge", 2.0);

    /** Cost of not facing the nearest enemy, per hexside. */
    static final double FACING_PER_HEXSIDE = 1.5;

    /** Cost per hex of distance from the fight while nothing can be fired at. */
    static final double APPROACH_PER_HEX = doubleProperty("mekwars.garrison.exchangeApproach", 0.5);

    /** Teammates within this many hexes count as support. */
    static final int SUPPORT_RADIUS = 5;

    /** Cost per hex beyond {@link #SUPPORT_RADIUS} of the team centre. */
    static final double SUPPORT_PER_HEX = doubleProperty("mekwars.garrison.exchangeSupport", 0.5);

    /** Share of a reply still charged when the rest of the force would draw that fire anyway. */
    static final double CONCENTRATION = doubleProperty("mekwars.garrison.exchangeConcentration", 0.25);

    /** Whether the stock veto score is subtracted even in team mode. */
    static final boolean VETOES = "true".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangeVetoes", "false"));

    /** Team-aware mode: charge only the fire beyond what the rest of the force would draw. */
    static final boolean TEAM = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangeTeam", "true"));

    static final double WORN_TARGET_BONUS = 0.5;

    /** Whether the force decides each round to hold or press. */
    static final boolean POSTURE = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangePosture", "true"));

    /** Below this force ratio the force holds. */
    static final double HOLD_BELOW = doubleProperty("mekwars.garrison.exchangeHoldBelow", 0.8);

    /** What a kill is worth, in turns of the target's peak damage. */
    static final double KILL_TURNS = doubleProperty("mekwars.garrison.exchangeKillTurns", 2.0);

    /** The share of damage taken to count against the centre of the body. */
    static final double CENTRE_SHARE = 0.2;

    /**
     * The focus target's worth is multiplied by 1 + (focusMoves - 1) x backing. With the default
     * 1.5 and full backing that is 1.5; for an unsupported unit that is holding it is 1 + 0.5 x
     * 0.25 = 1.125. startPass turns focus off entirely when this is 1 or less.
     */
    static final double FOCUS_MOVES = doubleProperty("mekwars.garrison.exchangeFocus", 1.5);

    /** Whether woods and smoke count as cover. */
    static final boolean COVER = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangeCover", "true"));

    /** Hexes beyond the preferred range a holding force may stand before being pulled in. */
    static final int HOLD_BAND_SLACK = 2;

    /** Cost per hex a holding force stands beyond that. */
    static final double HOLD_PULL = doubleProperty("mekwars.garrison.exchangeHoldPull", 0.5);

    /**
     * The support cost per hex is multiplied by this while a v5-or-later force holds, so a lone
     * unit is pulled back toward the team centre twice as hard.
     */
    static final double HOLD_SUPPORT = 2.0;

    /** Focus and kill weight left to an unsupported unit while holding. */
    static final double ALONE_SHARE = 0.25;

    /** Whether the posture is taken from the best local target. */
    static final boolean LOCAL = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangeLocal", "true"));

    /** Whether units close to their own best range. */
    static final boolean PREF_RANGE = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangePrefRange", "true"));

    /** Whether a holding force keeps room from its home edge. */
    static final boolean HOME_ROOM = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangeHomeRoom", "true"));

    /** Below this local ratio the force holds. */
    static final double PRESS_RATIO = doubleProperty("mekwars.garrison.exchangePressRatio", 1.0);

    /** Enemies within this many hexes of a target back it up. */
    static final int SUPPORT_DIST = 6;

    /** Hexes from the home edge a holding force keeps. */
    static final int HOLD_ROOM = 6;

    /**
     * Cost per hex of standing nearer than prefRange - DEPTH_SLACK where the advantage at that
     * range is negative. For example, with a preferred range of 6 and the nearest enemy at 2, the
     * cost is 0.5 x (6 - 2 - 2) = 1.0.
     */
    static final double RANGE_KEEP = doubleProperty("mekwars.garrison.exchangeRangeKeep", 0.5);

    /** How much our own damage counts beside the advantage when picking a preferred range. */
    static final double PREF_DAMAGE_WEIGHT = 0.25;

    /**
     * Hexes of give used by three terms: the range-keep term, the inner side of the wave band, and
     * the depth-support cost against lineDistance.
     */
    static final int DEPTH_SLACK = 2;

    static final int TETHER = 10;

    /**
     * Aliases that useVariant swaps in for the first token of a variant. Anything after that token
     * is appended, so "v7+kick" expands to "v6+nolocal+open:press+kick".
     */
    public static final Map<String, String> NAMED = Map.of(
        "v7", "v6+nolocal+open:press",
        "v8", "v6+nolocal+open:press+stay");

    /**
     * Share of the mover's peak damage charged under "stay" when neither the end hex nor the
     * enemies' likely positions offer a shot.
     */
    static final double STAY_SHARE = doubleProperty("mekwars.garrison.exchangeStay", 0.5);

    /**
     * Share of killTurns x the target's peak that kickWorth credits for each whole leg a kick is
     * expected to take off.
     */
    static final double KICK_LEG_LOSS = doubleProperty("mekwars.garrison.exchangeKickLeg", 0.5);

    static final double FALL_TURN_SHARE = 0.5;

    /**
     * Under "short", a pressing unit is charged this share of poor x myPeak, where poor is how far
     * its best shot falls below its peak.
     */
    static final double SHORT_SHARE = doubleProperty("mekwars.garrison.exchangeShort", 0.5);

    /** Nearest hexes of an enemy's reach checked for sight on each of our other units. */
    static final int OTHERS_HEXES = 24;

    /**
     * Under "shoot", a pressing unit whose end hex gives no raw shot at all is charged this share
     * of its peak.
     */
    static final double SHOOT_SHARE = doubleProperty("mekwars.garrison.exchangeShoot", 0.5);

    /**
     * In roofRisk, the enemy's fire on the building must reach this multiple of the damage needed
     * before the risk counts in full. For example, with 20 needed and 20 of fire, able is 20 / 40
     * = 0.5.
     */
    static final double ROOF_SURE = doubleProperty("mekwars.garrison.exchangeRoofSure", 2.0);

    /**
     * Under "brawl", cost per hex beyond BRAWL_RANGE from the focus target, or from the nearest
     * enemy when there is no focus.
     */
    static final double BRAWL_PER_HEX = doubleProperty("mekwars.garrison.exchangeBrawl", 1.0);

    /**
     * The property is read as a double and cut to an int, so a value of 3.9 gives 3.
     */
    static final int BRAWL_RANGE = (int) doubleProperty("mekwars.garrison.exchangeBrawlRange", 3.0);

    /**
     * Multiplies the side cost of a shot when the moved target's side table toward the end hex is
     * not 0. Applies only under "stab".
     */
    static final double STAB_BONUS = doubleProperty("mekwars.garrison.exchangeStab", 1.5);

    /**
     * Under "corner", cost per hex by which the room behind a hex falls short of the fastest
     * threatening enemy's reach.
     */
    static final double CORNER_PER_HEX = doubleProperty("mekwars.garrison.exchangeCorner", 1.0);

    /** Target modifier of a unit that cannot move. */
    static final int IMMOBILE_TARGET = -4;

    /**
     * Used by useVariant when neither the bot nor the system property gives a variant.
     */
    public static final String DEFAULT_VERSION = "v7+kick";

    /** Below this share of covered hexes a board counts as open. */
    static final double OPEN_BELOW = doubleProperty("mekwars.garrison.exchangeOpenBelow", 0.1);

    /** Whether the bot orders its moves. */
    static final boolean ORDER = !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.exchangeOrder", "true"));

    /** Princess's default bravery, which bravery values are scaled against. */
    static final double DEFAULT_BRAVERY = 1.5;

    /**
     * Both sentinels hold the same value, but they are never compared with each other: NO_LOS
     * comes only from los results, and AS_IS only from elevation lookups.
     */
    private static final int NO_LOS = Integer.MIN_VALUE;
    private static final int AS_IS = Integer.MIN_VALUE;

    /**
     * Found once at class load; it stays null when RankedPath has no such method.
     * setExpectedDamage then logs once and does nothing.
     */
    private static final Method SET_EXPECTED_DAMAGE;

    /**
     * Makes sure the missing-method warning is logged only once for the whole process.
     */
    private static volatile boolean warnedExpectedDamage;

    static {
        // Linkage errors are caught as well as reflection failures, so a mismatched library leaves
        // the handle null rather than failing class loading.
        Method m = null;
        try {
            m = RankedPath.class.getDeclaredMethod("setExpectedDamage", double.class);
            m.setAccessible(true);
        } catch (Exception | LinkageError ex) {
            m = null;
        }
        SET_EXPECTED_DAMAGE = m;
        warnedExpectedDamage = false;
    }

    /** Share of its fire a teammate that has not moved yet is counted with. */
    static final double KILL_TEAM_UNMOVED = doubleProperty("mekwars.garrison.exchangeKillTeamUnmoved", 0.7);

    /**
     * Under "brave", the bravery that scales our own fire in rerank is multiplied by this, so 1.0
     * becomes 1.5.
     */
    static final double BRAVE_SCALE = doubleProperty("mekwars.garrison.exchangeBrave", 1.5);

    /**
     * Range in hexes over which brace takes an enemy's best close damage.
     */
    static final int BRACE_RANGE = 3;

    /**
     * Share of the unanswered close fire that brace charges.
     */
    static final double BRACE_SHARE = doubleProperty("mekwars.garrison.exchangeBrace", 0.5);

    /** To be considered worn, a unit must have lost at least this share of its armour. */
    static final double WOUNDED_LOSS = doubleProperty("mekwars.garrison.exchangeWounded", 0.1);

    /** Hexes the enemy must close per round to count as advancing. */
    static final double ADVANCE_PER_ROUND = doubleProperty("mekwars.garrison.exchangeAdvancePerRound", 1.0);

    /** How many rounds back enemy positions are compared. */
    static final int INTENT_ROUNDS = 2;

    /**
     * The default cost per hex of standing off the wave line when the force advances on a parked
     * enemy; decideApproach swaps in MEET_PER_HEX when it meets an advancing one.
     */
    static final double WAVE_PER_HEX = doubleProperty("mekwars.garrison.exchangeWave", 1.5);

    static final int WAVE_SLACK = 2;

    /**
     * Cost per hex off the line when the force closes on an advancing enemy while losing the
     * exchange.
     */
    static final double MEET_PER_HEX = doubleProperty("mekwars.garrison.exchangeMeet", 3.0);

    /**
     * Under "camp", the cost per hex of standing nearer than CAMP_KEEP of our maximum range, and
     * the cost per hex moved by a unit that already has an enemy in range.
     */
    static final double CAMP_PER_HEX = doubleProperty("mekwars.garrison.exchangeCamp", 2.0);

    /**
     * The share of maximum range a camping unit keeps. For example, a maximum range of 15 gives
     * Math.round(9.0) = 9 hexes.
     */
    static final double CAMP_KEEP = 0.6;

    /**
     * Working copies of the tunables. useVariant resets them to the static defaults and then
     * applies the version and switches. Their initial values match the v6 base, so the scorer
     * still behaves sensibly if it runs before any variant is applied.
     */
    private boolean team = TEAM;
    private boolean vetoes = VETOES;
    private double concentration = CONCENTRATION;
    private double nextWeight = NEXT_WEIGHT;
    private boolean teamNext = true;
    private double positionWeight = POSITION_WEIGHT;
    private double edgePerHex = EDGE_PER_HEX;
    private double approachPerHex = APPROACH_PER_HEX;
    private boolean pullFromAnywhere = true;
    private double supportPerHex = SUPPORT_PER_HEX;
    private double facingPerHexside = FACING_PER_HEXSIDE;
    private boolean posture = POSTURE;
    private double killTurns = KILL_TURNS;
    private double focusMoves = FOCUS_MOVES;
    private boolean order = ORDER;
    private boolean cover = COVER;
    /**
     * Feature gates by version: v5 adds cover, board smoothing, holding pull and backing; v6 adds
     * the local target, the preferred range and the home room.
     */
    private boolean v5 = true;
    private boolean v6 = true;
    private boolean v6Local = true;
    private boolean v6Pref = true;
    private boolean v6Home = true;
    /**
     * Switches that are off until named in the variant; useVariant turns them all off before
     * parsing.
     */
    private boolean depthSupport = false;
    private boolean openBoard = false;
    private double coverShare = Double.NaN;
    /**
     * The board the cover share was taken from, compared by identity so each board is measured
     * only once.
     */
    private Object measuredBoard = null;
    private double lineDistance = Double.NaN;
    /**
     * The mover's centre armour and structure now and when whole. Both are at least 1, so the kill
     * chances divided by them stay finite.
     */
    private boolean selfKill = false;
    private double myCentreLeft = 1.0;
    private double myCentreWhole = 1.0;
    private boolean wornKill = false;
    private boolean stay = false;
    private boolean kick = false;
    private boolean shortfall = false;
    private boolean smooth = false;
    private boolean fullIn = false;
    private boolean othersLos = false;
    private boolean shoot = false;
    private boolean elev = false;
    private boolean roof = false;
    private boolean brawl = false;
    private boolean stab = false;
    private boolean corner = false;
    private boolean brave = false;
    private boolean killTeam = false;
    private boolean moveFit = false;
    private boolean wounded = false;
    private boolean intent = false;
    private boolean advance = false;
    private boolean meet = false;
    private boolean camp = false;
    private boolean bvFocus = false;
    /** Enemy positions by round, for telling whether they advance. */
    private final Map<Integer, Map<Integer, Coords>> seenByRound = new HashMap<>();
    /**
     * The round trackIntent last ran for, so the positions are recorded only once per round even
     * though every unit starts a pass.
     */
    private int intentRound = Integer.MIN_VALUE;
    /**
     * False until at least one enemy has a recorded position from an earlier round in the window.
     */
    private boolean intentKnown = false;

    /**
     * The end hex and elevation of the path that parts is scoring; both are set only for the
     * length of that call, so los and the caches can tell the path's end from any other hex.
     */
    private Coords pathEnd = null;
    private int pathElevation = 0;
    /**
     * The mover's best typical damage over ranges 1 to 30; it prices kills of the mover, falls,
     * and shortfall costs.
     */
    private double myPeak = 0.0;
    private final Princess owner;
    private final BasicPathRanker ranker;

    /** Whether a unit has moved this round. */
    private final Predicate<Entity> hasMoved;

    /**
     * Applies a variant: a version, optionally a name from {@link #NAMED}, then
     * switches joined by '+'. Switches prefixed "open:" apply only on an open
     * board, "cover:" only on a covered one. Nothing is redone while the
     * variant and the board kind stay the same.
     */
    void useVariant(String v) {
        // The cache key includes the board kind because "open:" and "cover:" switches change with
        // it, so moving to a different kind of board rebuilds the settings.
        String full = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        String key = full + (openBoard ? "#open" : "#cover");
        if (key.equals(variant)) {
            return;
        }
        variant = key;
        // The split is limited to two so that only the first token goes through alias lookup, and
        // the rest is kept as written.
        String[] named = (full.isEmpty() ? DEFAULT_VERSION : full).split("\\+", 2);
        String expanded = NAMED.getOrDefault(named[0].trim(), named[0].trim())
                + (named.length > 1 ? "+" + named[1] : "");
        // After expansion, the first token is the version and every later token is a switch.
        String[] parts = expanded.split("\\+");
        String want = parts[0].trim();

        // Base: the v6 shape
        team = TEAM;
        vetoes = VETOES;
        concentration = CONCENTRATION;
        nextWeight = NEXT_WEIGHT;
        teamNext = true;
        positionWeight = POSITION_WEIGHT;
        edgePerHex = EDGE_PER_HEX;
        approachPerHex = APPROACH_PER_HEX;
        pullFromAnywhere = true;
        supportPerHex = SUPPORT_PER_HEX;
        facingPerHexside = FACING_PER_HEXSIDE;
        posture = POSTURE;
        killTurns = KILL_TURNS;
        focusMoves = FOCUS_MOVES;
        order = ORDER;
        cover = COVER;
        v5 = true;
        v6 = true;
        v6Local = LOCAL;
        v6Pref = PREF_RANGE;
        v6Home = HOME_ROOM;

        // Earlier versions remove features
        if (want.equals("v1") || want.equals("v2") || want.equals("v3")
                || want.equals("v4") || want.equals("v5")) {
            v6 = false;
        }
        if (want.equals("v1") || want.equals("v2") || want.equals("v3")
                || want.equals("v4")) {
            cover = false;
            v5 = false;
        }
        if (want.equals("v1") || want.equals("v2") || want.equals("v3")) {
            posture = false;
            killTurns = 0;
            focusMoves = 1;
            order = false;
        }
        // v1 and v2 share a flat early shape; team mode and the facing cost stay on only for v2.
        if (want.equals("v1") || want.equals("v2")) {
            team = want.equals("v2");
            vetoes = false;
            concentration = 0.25;
            nextWeight = 0.5;
            teamNext = false;
            positionWeight = 0;
            edgePerHex = 0;
            approachPerHex = 0.25;
            pullFromAnywhere = false;
            supportPerHex = 0;
            facingPerHexside = want.equals("v2") ? FACING_PER_HEXSIDE : 0;
        } else if (want.equals("v3")) {
            team = true;
            vetoes = false;
            concentration = 0.25;
            nextWeight = 0.25;
            positionWeight = 0.5;
            edgePerHex = 2.0;
            approachPerHex = 0.5;
            supportPerHex = 0.5;
            facingPerHexside = FACING_PER_HEXSIDE;
        }
        // Every switch starts off
        depthSupport = false;
        selfKill = false;
        wornKill = false;
        stay = false;
        kick = false;
        shortfall = false;
        smooth = false;
        fullIn = false;
        othersLos = false;
        shoot = false;
        elev = false;
        roof = false;
        brawl = false;
        stab = false;
        corner = false;
        brave = false;
        killTeam = false;
        moveFit = false;
        wounded = false;
        intent = false;
        advance = false;
        meet = false;
        camp = false;
        bvFocus = false;

        // Switches apply in order, so a later one overrides an earlier one; "nokill+killx2", for
        // example, ends with double kill weight.
        for (int i = 1; i < parts.length; i++) {
            String s = parts[i].trim();
            if (s.startsWith("open:")) {
                if (openBoard) {
                    applySwitch(s.substring(5));
                }
            } else if (s.startsWith("cover:")) {
                if (!openBoard) {
                    applySwitch(s.substring(6));
                }
            } else {
                applySwitch(s);
            }
        }
    }

    /**
     * Measures the share of covered hexes on the mover's board, once per board,
     * and whether it counts as open (below {@link #OPEN_BELOW}).
     */
    private void measureBoard() {
        // A failing board lookup keeps the previous measurement and openBoard unchanged.
        Board b;
        try {
            b = game.getBoard(mover);
        } catch (Exception ex) {
            return;
        }
        // The identity check repeats the scan only when the board object changes.
        if (b == null || b == measuredBoard) {
            return;
        }
        measuredBoard = b;
        int n = 0;
        int covered = 0;
        // Counts hexes that carry any of the three checked terrain types. Null hexes are counted
        // neither as hexes nor as covered.
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                Hex h = b.getHex(x, y);
                if (h == null) {
                    continue;
                }
                n++;
                if (h.containsTerrain(1)
                        || h.containsTerrain(5)
                        || h.containsTerrain(22)) {
                    covered++;
                }
            }
        }
        // A board with no hexes counts as fully covered, so it is never treated as open.
        coverShare = n == 0 ? 1 : (double) covered / n;
        openBoard = coverShare < OPEN_BELOW;
    }

    /** The share of covered hexes on the last measured board. */
    public double coverShare() {
        return coverShare;
    }

    /** One variant switch. Unknown ones are logged and skipped. */
    private void applySwitch(String s) {
        // Several switches carry other settings with them: "advance" and "meet" also track intent,
        // and "camp" turns posture off. "killx2" doubles the static default rather than the
        // current kill weight, so "nokill" before it is undone.
        switch (s) {
            case "press" -> posture = false;
            case "drop" -> {
            }
            case "nosup" -> supportPerHex = 0;
            case "share" -> team = false;
            case "nopos" -> positionWeight = 0;
            case "next" -> {
                nextWeight = 0.5;
                teamNext = false;
            }
            case "nolocal" -> v6Local = false;
            case "nopref" -> v6Pref = false;
            case "nohome" -> v6Home = false;
            case "depth" -> depthSupport = true;
            case "selfkill" -> selfKill = true;
            case "worn" -> wornKill = true;
            case "nofocus" -> focusMoves = 1;
            case "nokill" -> killTurns = 0;
            case "noorder" -> order = false;
            case "noedge" -> edgePerHex = 0;
            case "nopull" -> pullFromAnywhere = false;
            case "stay" -> stay = true;
            case "kick" -> kick = true;
            case "short" -> shortfall = true;
            case "smooth" -> smooth = true;
            case "fullin" -> fullIn = true;
            case "otherslos" -> othersLos = true;
            case "shoot" -> shoot = true;
            case "elev" -> elev = true;
            case "roof" -> roof = true;
            case "brawl" -> brawl = true;
            case "stab" -> stab = true;
            case "corner" -> corner = true;
            case "brave" -> brave = true;
            case "move" -> moveFit = true;
            case "killteam" -> killTeam = true;
            case "wounded" -> wounded = true;
            case "intent" -> intent = true;
            case "advance" -> {
                advance = true;
                intent = true;
            }
            case "meet" -> {
                meet = true;
                intent = true;
            }
            case "bvfocus" -> bvFocus = true;
            case "camp" -> {
                camp = true;
                posture = false;
            }
            case "killx2" -> killTurns = 2 * KILL_TURNS;
            // Unknown switches are logged with the variant key and otherwise ignored, so a typo
            // leaves the other switches in force.
            default -> MWLogger.errLog("Garrison: unknown exchange switch \"" + s
                    + "\" in " + variant);
        }
    }

    /** Whether the exchange is on and its variant orders the moves. */
    boolean ordersMoves() {
        // The variant is refreshed before order is read, because ordersMoves can be called before
        // any pass has applied it.
        String own = owner instanceof GarrisonBot
                ? ((GarrisonBot) owner).exchangeVariant() : null;
        useVariant(own != null ? own : System.getProperty("mekwars.garrison.exchangeVariant"));
        return on() && order;
    }

    /** One enemy, as seen for this pass. */
    static final class Foe {
        /**
         * Filled once per pass by foe and then read by every term of partsHere.
         */
        Entity unit;
        GarrisonUnitProfile profile;

        /** Has moved this round. */
        boolean moved;

        /** Where it could fire from, parallel to {@code modifier} and {@code budget}. */
        Coords[] reach;
        /**
         * The modifier is the attacker movement modifier for firing from the matching reach hex;
         * the budget is the heat budget for the move that gets it there. Index 0 is always the
         * enemy's current hex.
         */
        int[] modifier;
        int[] budget;

        /** Target movement modifier for shots at it. */
        int tmm;

        /**
         * The farthest the enemy can move next turn, running or jumping. It bounds the likely
         * hexes, the brace reach, the corner room and the next-turn ranges.
         */
        int nextReach;
        /**
         * Starts at 1. foe raises it for damaged enemies and scales it by the fire-value
         * multiplier, and it multiplies every shot we take at this enemy.
         */
        double value = 1;

        /** Where it could plausibly stand next turn. */
        Coords[] likely = new Coords[0];

        /** Its best shot at any one of our other units. */
        double others;

        /** Its shots at our other units, summed. */
        double othersSum;

        /** Centre torso armour and structure left, or a fifth of the total for non-Meks. */
        double centreLeft;

        /** Its best typical damage at any range. */
        double peak;

        /** Fire the rest of our force can put on it. */
        double teamFire;

        /** Whether it is the force's focus target. */
        boolean focus;
    }

    /**
     * A supplier that may throw, so safeValue can catch failures inside the call itself.
     */
    private interface IntCall {
        int get();
    }

    /**
     * True only after a pass has finished building; until then rerank returns stock paths
     * unchanged.
     */
    private boolean active = false;
    private Entity mover;
    private Game game;
    private GarrisonUnitProfile me;
    private final List<Foe> foes = new ArrayList<>();
    /**
     * Our fighting units on this board, the mover included; at least 1.
     */
    private int fighting = 1;
    /**
     * Princess bravery over DEFAULT_BRAVERY, so the default bravery gives 1.0 and a bravery of 3
     * gives 2.0.
     */
    private double bravery = 1.0;
    /**
     * The mover's run or jump, whichever is larger; it bounds the ranges nextTurn can reach.
     */
    private int myNextReach = 0;
    /** Target modifier bonus for standing still, as {@link StandingStill#targetModifier}. */
    private int standStill = 0;
    /**
     * Line-of-sight modifiers for the mover at its current elevation. The cache is kept across
     * passes within a round and cleared when the round changes.
     */
    private final Map<Long, Integer> los = new HashMap<>();
    /**
     * The round the line-of-sight caches belong to.
     */
    private int losRound = Integer.MIN_VALUE;
    /** Each enemy's reach hexes, best optimistic shot first. */
    private final Map<Long, Integer[]> sortedByHex = new HashMap<>();
    /** Each enemy's optimistic shot from each reach hex, ignoring line of sight. */
    private final Map<Long, double[]> optimisticByHex = new HashMap<>();
    /**
     * An enemy's best reply on a hex, keyed by enemy, the mover's target modifier, the hex and the
     * facing.
     */
    private final Map<Long, Double> replyByHex = new HashMap<>();
    /** The trade from a hex against one enemy's likely positions. */
    private final Map<Long, double[]> positionByHex = new HashMap<>();
    /** {@link #los} by the mover's elevation. */
    private final Map<Integer, Map<Long, Integer>> losAtElevation = new HashMap<>();
    /** {@link #replyByHex} by elevation. */
    private final Map<Integer, Map<Long, Double>> replyAtElevation = new HashMap<>();
    /** {@link #positionByHex} by elevation. */
    private final Map<Integer, Map<Long, double[]>> positionAtElevation = new HashMap<>();
    /**
     * The rounded mean position of our other units, without the mover; null when the mover is
     * alone.
     */
    private Coords teamCentre = null;
    private int boardWidth = 0;

    private int boardHeight = 0;
    /**
     * Work counters read by summary.
     */
    private volatile long passes = 0;

    private volatile long pathsScored = 0;
    private volatile long passNanos = 0;
    private volatile long maxPassNanos = 0;
    private long passStart = 0;
    /** What the last pass saw, for the log. */
    private volatile String lastBands = "";
    /**
     * The enemy-intent reading, refreshed once a round by trackIntent.
     */
    private boolean enemyAdvancing = false;
    private double enemyClosing = Double.NaN;
    /**
     * Ids of enemies that moved no more than one hex a round over the window.
     */
    private final Set<Integer> parkedFoes = new HashSet<>();
    /**
     * Whether the force is closing on the enemy as a line this round.
     */
    private boolean approaching = false;
    private double wavePerHex = WAVE_PER_HEX;

    /** The distance from the enemy the force closes to as a line. */
    private double waveLine = Double.NaN;
    /**
     * Round counts of the intent outcomes, reported by summary.
     */
    private volatile long advancingRounds = 0;
    private volatile long parkedRounds = 0;
    private volatile long waveRounds = 0;
    /**
     * True when the "wounded" switch is on and the mover is the most worn of its force, which
     * makes partsHere add the brace cost.
     */
    private boolean braceHere = false;
    private volatile long holdTurns = 0;
    private volatile long pressTurns = 0;
    /**
     * The range the mover tries to hold, at least 1.
     */
    private int prefRange = 1;
    /** Our typical damage less the enemy's share, by range. */
    private double[] advantage = new double[GarrisonUnitProfile.MAX_RANGE + 1];

    /** The local target the force presses, or -1. */
    private int localFocusId = -1;
    /**
     * -1 when unknown, otherwise the index used by roomFromHome.
     */
    private int homeEdge = -1;
    /** The variant and board kind the settings were built for. */
    private String variant = "";
    /**
     * An exponential average of the round's ratio, half the previous value and half the new one;
     * NaN before the first round.
     */
    private double smoothedRatio = Double.NaN;
    private final List<Coords> teammates = new ArrayList<>();
    /**
     * The round the posture was last decided for. The first mover of a round decides it for the
     * rest.
     */
    private int postureRound = Integer.MIN_VALUE;
    /**
     * Whether the force holds this round. Holding changes the reply sharing, the approach pull and
     * the focus backing.
     */
    private boolean holding = false;

    GarrisonExchange(Princess owner, BasicPathRanker ranker, Predicate<Entity> hasMoved) {
        this.owner = owner;
        this.ranker = ranker;
        this.hasMoved = hasMoved;
    }

    /** Whether this exchange is the one scoring moves. */
    boolean on() {
        return owner instanceof GarrisonBot
                && ((GarrisonBot) owner).getMoveScoring()
                == GarrisonMoveScoring.EXCHANGE;
    }

    /**
     * Builds the enemies' values, the mover's value, and the force it stands
     * with, for one unit's paths.
     */
    void startPass(List<MovePath> paths, Game game, List<Entity> enemies) {
        // Any pass that was never ended is closed first, so its time is still counted.
        finishPass();
        // The per-mover caches are dropped because they hold results for the previous mover.
        active = false;
        foes.clear();
        sortedByHex.clear();
        optimisticByHex.clear();
        replyByHex.clear();
        positionByHex.clear();
        replyAtElevation.clear();
        positionAtElevation.clear();
        pathEnd = null;
        this.game = game;
        // The mover is the entity of the first path; every path passed in is taken to belong to
        // it.
        mover = paths == null || paths.isEmpty() ? null : paths.get(0).getEntity();
        // These early returns leave active false, so rerank passes every path through unchanged.
        if (!on() || mover == null || mover.getPosition() == null
                || game == null || enemies == null
                || mover.isAirborneAeroOnGroundMap()
                || withdrawing(mover)) {
            return;
        }
        passStart = System.nanoTime();
        // The board is measured before the variant is applied, because "open:" and "cover:"
        // switches depend on the result.
        measureBoard();
        String own = owner instanceof GarrisonBot
                ? ((GarrisonBot) owner).exchangeVariant() : null;
        useVariant(own != null ? own : System.getProperty("mekwars.garrison.exchangeVariant"));
        // Line of sight changes as units move between rounds, so those caches are kept for one
        // round only.
        if (game.getCurrentRound() != losRound) {
            los.clear();
            losAtElevation.clear();
            losRound = game.getCurrentRound();
        }
        me = new GarrisonUnitProfile(mover);
        // -1 when a unit standing still is harder to hit under the StandingStill rules, otherwise
        // 0.
        standStill = StandingStill.on(game) && StandingStill.canStandStill(mover)
                ? -1 : 0;
        // A unit with no range has nothing to trade, so the pass stays inactive.
        if (me.maxRange == 0) {
            return;
        }
        bravery = owner.getBehaviorSettings() == null ? 1.0
                : owner.getBehaviorSettings().getBraveryValue() / DEFAULT_BRAVERY;
        myNextReach = Math.max(mover.getRunMP(), mover.getAnyTypeMaxJumpMP());
        // For a Mek, the centre is its centre-torso armour plus structure. Any other unit uses a
        // fifth of its totals. Negative values count as zero, and each result is at least 1.
        if (mover instanceof Mek) {
            myCentreLeft = Math.max(1, Math.max(0, mover.getArmor(Mek.LOC_CT))
                    + Math.max(0, mover.getInternal(Mek.LOC_CT)));
            myCentreWhole = Math.max(1, Math.max(0, mover.getOArmor(Mek.LOC_CT))
                    + Math.max(0, mover.getOInternal(Mek.LOC_CT)));
        } else {
            myCentreLeft = Math.max(1, (Math.max(0, mover.getTotalArmor())
                    + Math.max(0, mover.getTotalInternal())) / 5.0);
            myCentreWhole = Math.max(1, (Math.max(0, mover.getTotalOArmor())
                    + Math.max(0, mover.getTotalOInternal())) / 5.0);
        }
        myPeak = 0;
        for (int d = 1; d <= GarrisonUnitProfile.MAX_RANGE; d++) {
            myPeak = Math.max(myPeak, me.typical(d));
        }
        // Our other units that will fight on this board; they draw enemy fire, add team fire and
        // define the team centre.
        List<Entity> mine = new ArrayList<>();
        for (Entity u : owner.getEntitiesOwned()) {
            if (u != null && u != mover && u.getPosition() != null
                    && !u.isOffBoard() && !(u instanceof EjectedCrew)
                    && !GarrisonTurnOrder.wontFight(owner, u)
                    && game.onTheSameBoard(mover, u)) {
                mine.add(u);
            }
        }
        fighting = mine.size() + 1;
        Map<Integer, List<MovePath>> unitPaths
                = UnmovedEnemyCaution.unitPaths(ranker);
        // Each enemy is built in its own try, so one failure drops only that enemy and is logged.
        for (Entity e : enemies) {
            try {
                Foe f = foe(e, unitPaths, mine);
                if (f != null) {
                    foes.add(f);
                }
            } catch (Exception ex) {
                MWLogger.errLog(ex);
            }
        }

        // The fire the rest of the force can put on each enemy, unmoved units counted at a share
        if (killTeam && !foes.isEmpty()) {
            for (Entity u : mine) {
                GarrisonUnitProfile up;
                try {
                    up = new GarrisonUnitProfile(u);
                } catch (Exception ex) {
                    continue;
                }
                double share = u.isDone() ? 1.0 : KILL_TEAM_UNMOVED;
                for (Foe f : foes) {
                    int d = u.getPosition().distance(f.unit.getPosition());
                    if (d >= 1 && d <= up.maxRange) {
                        f.teamFire += share * up.typical(d);
                    }
                }
            }
        }
        try {
            boardWidth = game.getBoard(mover).getWidth();
            boardHeight = game.getBoard(mover).getHeight();
        } catch (Exception ex) {
            boardWidth = 0;
            boardHeight = 0;
        }
        // The order matters: trackIntent fills parkedFoes, which likelyPositions reads, and
        // mostWorn, preferredRange and homeEdge are ready before any path is scored.
        trackIntent(mine);
        likelyPositions(mine);
        teammates.clear();
        for (Entity u : mine) {
            teammates.add(u.getPosition());
        }
        braceHere = wounded && mostWorn(mine);
        preferredRange();
        homeEdge(mine);
        decidePosture(mine);
        // A v6 local target that is being pressed overrides the plan's focus. Otherwise the plan
        // picks its own focus when focus is on, and without focus the plan is set back to its
        // default.
        int focusId = -1;
        if (v6 && localFocusId != -1 && focusMoves > 1
                && owner instanceof GarrisonBot) {
            ((GarrisonBot) owner).plan().setFocusOn(true);
            ((GarrisonBot) owner).plan().setFocusByBv(bvFocus);
            ((GarrisonBot) owner).plan().overrideFocus(localFocusId);
            focusId = localFocusId;
        } else if (focusMoves > 1) {
            GarrisonPlan plan = owner instanceof GarrisonBot
                    ? ((GarrisonBot) owner).plan() : null;
            if (plan != null) {
                plan.setFocusOn(true);
                plan.setFocusByBv(bvFocus);
                focusId = plan.focus();
            }
        } else if (owner instanceof GarrisonBot) {
            ((GarrisonBot) owner).plan().setFocusOn(GarrisonPlan.FOCUS);
        }
        for (Foe f : foes) {
            f.focus = focusId != -1 && f.unit.getId() == focusId;
        }

        // The team centre is averaged without the mover, unlike the centres in trackIntent and
        // likelyPositions, which include it.
        teamCentre = null;
        if (!mine.isEmpty()) {
            double tx = 0;
            double ty = 0;
            for (Entity u : mine) {
                tx += u.getPosition().getX();
                ty += u.getPosition().getY();
            }
            teamCentre = new Coords((int) Math.round(tx / mine.size()),
                    (int) Math.round(ty / mine.size()));
        }

        // How far the rest of the force stands from the enemy, on average
        lineDistance = Double.NaN;
        if (!mine.isEmpty() && !foes.isEmpty()) {
            double sum = 0;
            for (Entity u : mine) {
                sum += nearestFoe(u.getPosition());
            }
            lineDistance = sum / mine.size();
        }
        try {
            boardWidth = game.getBoard(mover).getWidth();
            boardHeight = game.getBoard(mover).getHeight();
        } catch (Exception ex) {
            boardWidth = 0;
            boardHeight = 0;
        }
        lastBands = mover.getShortName() + " band " + me.band();
        // Set last, so rerank never sees a half-built pass.
        active = true;
        passes++;
    }

    /** Closes the pass's timing. Idempotent. */
    void endPass() {
        finishPass();
    }

    private void finishPass() {
        // A start time of 0 means there is no open pass, which makes repeated calls harmless.
        if (passStart == 0) {
            return;
        }
        long took = System.nanoTime() - passStart;
        passNanos += took;
        maxPassNanos = Math.max(maxPassNanos, took);
        passStart = 0;
    }

    /** Whether the unit is withdrawing or heading somewhere instead of fighting. */
    private boolean withdrawing(Entity unit) {
        // ForcedWithdrawal and MoveToDestination always count. NoPathToDestination counts only
        // when the unit also won't fight. A failing lookup counts as fighting.
        try {
            UnitBehavior.BehaviorType b = owner.getUnitBehaviorTracker()
                    .getBehaviorType(unit, owner);
            return b == UnitBehavior.BehaviorType.ForcedWithdrawal
                    || b == UnitBehavior.BehaviorType.MoveToDestination
                    || b == UnitBehavior.BehaviorType.NoPathToDestination
                    && GarrisonTurnOrder.wontFight(owner, unit);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * @param unitPaths each enemy's ranked paths by unit id, or {@code null}
     * @param mine      the mover's own force
     */
    private Foe foe(Entity e, Map<Integer, List<MovePath>> unitPaths, List<Entity> mine) {
        // Enemies that are crew, off board, unplaced, destroyed, doomed or on another board give
        // no Foe and are skipped by startPass.
        if (e == null || (e instanceof EjectedCrew) || e.isOffBoard()
                || e.getPosition() == null || e.isDestroyed() || e.isDoomed()
                || !game.onTheSameBoard(mover, e)) {
            return null;
        }
        Foe f = new Foe();
        f.unit = e;
        f.profile = new GarrisonUnitProfile(e);
        f.moved = hasMoved.test(e);
        f.nextReach = Math.max(e.getRunMP(), e.getAnyTypeMaxJumpMP());
        // A stranded enemy gets the immobile modifier. One that has moved uses the modifier from
        // its actual move. One that has not moved is taken to walk, and any failing call falls
        // back to 1.
        if (GarrisonTactics.isStranded(e)) {
            f.tmm = IMMOBILE_TARGET;
        } else if (f.moved) {
            f.tmm = StandingStill.targetModifier(game, e, 0);
        } else {
            f.tmm = safeValue(() -> Compute.getTargetMovementModifier(
                    e.getWalkMP(), false, false, game).getValue(), 1);
        }
        // A prone target is one step harder to hit.
        if (e.isProne()) {
            f.tmm++;
        }
        // A damaged enemy is worth more: one at 60% of its starting totals gives lostOnly 0.4 and
        // a value of 1.2 x its fire-value multiplier.
        double lostOnly = 1.0 - fraction(e);
        f.value = (1.0 + WORN_TARGET_BONUS * lostOnly) * GarrisonTactics.fireValueMultiplier(e);
        if (e instanceof Mek) {
            f.centreLeft = Math.max(1, Math.max(0, e.getArmor(Mek.LOC_CT))
                    + Math.max(0, e.getInternal(Mek.LOC_CT)));
        } else {
            f.centreLeft = Math.max(1, (Math.max(0, e.getTotalArmor())
                    + Math.max(0, e.getTotalInternal())) / 5.0);
        }
        for (int d = 1; d <= GarrisonUnitProfile.MAX_RANGE; d++) {
            f.peak = Math.max(f.peak, f.profile.typical(d));
        }
        // Where it can fire from, with the attacker modifier and heat budget there
        Map<Coords, int[]> reach = new LinkedHashMap<>();
        // An enemy that has moved or is stranded can fire only from where it stands, using its
        // actual movement modifier and its actual heat budget.
        if (f.moved || GarrisonTactics.isStranded(e)) {
            int mod = safeValue(() -> Compute.getAttackerMovementModifier(
                    game, e.getId()).getValue(), 0);
            reach.put(e.getPosition(), new int[]{mod, f.profile.heatBudget(e.moved, e.delta_distance)});
        } else {
            reach.put(e.getPosition(), new int[]{0, f.profile.heatBudget(
                EntityMovementType.MOVE_NONE, 0)});
            // An unmoved enemy reaches the end hexes of its ranked paths on this board. Each hex
            // keeps the lowest movement modifier found, and ties keep the first path.
            List<MovePath> paths = unitPaths == null ? null : unitPaths.get(e.getId());
            Map<EntityMovementType, Integer> mods = new HashMap<>();
            if (paths != null && !paths.isEmpty()) {
                for (MovePath p : paths) {
                    Coords end = p.getFinalCoords();
                    if (end == null || p.getFinalBoardId() != e.getBoardId()) {
                        continue;
                    }
                    EntityMovementType type = p.getLastStepMovementType();
                    int mod = type == null ? 0 : mods.computeIfAbsent(type,
                            t -> movementModifier(e, t)).intValue();
                    int budget = f.profile.heatBudget(type, p.getHexesMoved());
                    int[] was = reach.get(end);
                    if (was != null && mod >= was[0]) {
                        continue;
                    }
                    reach.put(end, new int[]{mod, budget});
                }
            } else {
                // No paths known: every hex within its run or jump
                int walk = e.getWalkMP();
                int run = e.getRunMP();
                int jump = e.getAnyTypeMaxJumpMP();
                for (Coords c : e.getPosition().allAtDistanceOrLess(Math.max(run, jump))) {
                    if (game.getBoard(e) != null && !game.getBoard(e).contains(c)) {
                        continue;
                    }
                    int d = e.getPosition().distance(c);
                    EntityMovementType type = d == 0 ? EntityMovementType.MOVE_NONE
                            : d <= walk ? EntityMovementType.MOVE_WALK
                            : d <= run ? EntityMovementType.MOVE_RUN : EntityMovementType.MOVE_JUMP;
                    int mod = mods.computeIfAbsent(type,
                            t -> movementModifier(e, t)).intValue();
                    int[] was = reach.get(c);
                    if (was != null && mod >= was[0]) {
                        continue;
                    }
                    reach.put(c, new int[]{mod, f.profile.heatBudget(type, d)});
                }
            }
        }

        // The map is flattened into parallel arrays so the scoring loops can walk them by index.
        f.reach = new Coords[reach.size()];
        f.modifier = new int[reach.size()];
        f.budget = new int[reach.size()];
        int i = 0;
        for (Map.Entry<Coords, int[]> r : reach.entrySet()) {
            f.reach[i] = r.getKey();
            f.modifier[i] = r.getValue()[0];
            f.budget[i] = r.getValue()[1];
            i++;
        }
        if (othersLos) {
            othersWithSight(f, mine);
            return f;
        }
        // Its shot at each of our other units from its nearest reach hex
        for (Entity u : mine) {
            int bestDistance = Integer.MAX_VALUE;
            int bestMod = 0;
            for (int k = 0; k < f.reach.length; k++) {
                int d = f.reach[k].distance(u.getPosition());
                if (d < bestDistance) {
                    bestDistance = d;
                    bestMod = f.modifier[k];
                }
            }
            int uTmm = StandingStill.targetModifier(game, u, 1);
            double on = f.profile.expected(Math.max(1, bestDistance),
                    bestMod + uTmm, f.budget[0], f.profile.allArcs());
            f.others = Math.max(f.others, on);
            f.othersSum += on;
        }
        return f;
    }

    /** As the shots at our other units in {@link #foe}, but checking line of sight and cover. */
    private void othersWithSight(Foe f, List<Entity> mine) {
        // Reach hexes are sorted by distance to the teammate, and only the nearest OTHERS_HEXES in
        // range with sight are tried. The teammate's own cover is added to the modifier.
        for (Entity u : mine) {
            Coords at = u.getPosition();
            int uTmm = StandingStill.targetModifier(game, u, 1);
            int uCover = cover(at, u);
            Integer[] order = new Integer[f.reach.length];
            for (int k = 0; k < order.length; k++) {
                order[k] = k;
            }
            Arrays.sort(order, (a, b) -> Integer.compare(f.reach[a].distance(at),
                    f.reach[b].distance(at)));
            double on = 0;
            for (int i = 0; i < order.length && i < OTHERS_HEXES; i++) {
                int k = order[i];
                int d = f.reach[k].distance(at);
                if (d < 1 || d > f.profile.maxRange) {
                    continue;
                }
                int l = los(f.unit, f.reach[k], u, at);
                if (l == NO_LOS) {
                    continue;
                }
                on = Math.max(on, f.profile.expected(d,
                        f.modifier[k] + uTmm + l + uCover, f.budget[k],
                        f.profile.allArcs()));
            }

            f.others = Math.max(f.others, on);
            f.othersSum += on;
        }
    }

    /**
     * An enemy's best shot at our other units this pass.
     *
     * @return that shot, or -1 when the enemy is not known to this pass
     */
    public double othersOf(int enemyId) {
        // A linear search over this pass's foes; -1 tells callers the enemy was filtered out or no
        // pass has run.
        for (Foe f : foes) {
            if (f.unit.getId() == enemyId) {
                return f.others;
            }
        }
        return -1;
    }

    /** Once a round, whether the enemy is closing on our force or staying put. */
    private void trackIntent(List<Entity> mine) {
        // Runs only when intent is tracked, and only for the first pass of each round.
        if (!intent) {
            return;
        }
        int now = game.getCurrentRound();
        if (now == intentRound) {
            return;
        }
        intentRound = now;
        Map<Integer, Coords> seen = new HashMap<>();
        for (Foe f : foes) {
            seen.put(f.unit.getId(), f.unit.getPosition());
        }
        seenByRound.put(now, seen);
        // Only the window of INTENT_ROUNDS earlier rounds is kept. Later rounds are dropped as
        // well, so a round counter that starts over does not leave stale entries.
        seenByRound.keySet().removeIf(r -> r < now - INTENT_ROUNDS || r > now);
        int base = Integer.MIN_VALUE;
        // The comparison round is the oldest one recorded in the window. For example, in round 5
        // that is round 3 if it was seen, otherwise round 4.
        for (int r = now - INTENT_ROUNDS; r < now; r++) {
            if (seenByRound.containsKey(r)) {
                base = r;
                break;
            }
        }
        parkedFoes.clear();
        intentKnown = false;
        enemyAdvancing = false;
        enemyClosing = Double.NaN;
        if (base == Integer.MIN_VALUE) {
            return;
        }
        // This centre includes the mover, so even a lone unit has a reference point.
        double cx = mover.getPosition().getX();
        double cy = mover.getPosition().getY();
        for (Entity u : mine) {
            cx += u.getPosition().getX();
            cy += u.getPosition().getY();
        }
        Coords centre = new Coords((int) Math.round(cx / (mine.size() + 1)),
                (int) Math.round(cy / (mine.size() + 1)));
        Map<Integer, Coords> then = seenByRound.get(base);
        int rounds = now - base;
        double closing = 0;
        int n = 0;
        for (Foe f : foes) {
            Coords was = then.get(f.unit.getId());
            if (was == null) {
                continue;
            }
            Coords is = f.unit.getPosition();
            // How much nearer our centre it is than it was
            closing += was.distance(centre) - is.distance(centre);
            n++;
            // At most a hex a round counts as parked
            if (was.distance(is) <= rounds) {
                parkedFoes.add(f.unit.getId());
            }
        }
        if (n == 0) {
            return;
        }
        intentKnown = true;
        // Closing is averaged per enemy and per round. For example, two enemies closing 4 and 2
        // hexes over 2 rounds give (6 / 2) / 2 = 1.5, which counts as advancing.
        enemyClosing = closing / n / rounds;
        enemyAdvancing = enemyClosing >= ADVANCE_PER_ROUND;
        if (enemyAdvancing) {
            advancingRounds++;
        } else {
            parkedRounds++;
        }
    }

    /** Samples where each enemy is likely to stand next turn, nearest our force first. */
    private void likelyPositions(List<Entity> mine) {
        double cx = mover.getPosition().getX();
        double cy = mover.getPosition().getY();
        for (Entity u : mine) {
            cx += u.getPosition().getX();
            cy += u.getPosition().getY();
        }
        Coords centre = new Coords((int) Math.round(cx / (mine.size() + 1)),
                (int) Math.round(cy / (mine.size() + 1)));
        for (Foe f : foes) {
            // A parked enemy is taken to stay exactly where it is.
            if (intent && parkedFoes.contains(f.unit.getId())) {
                f.likely = new Coords[]{f.unit.getPosition()};
                continue;
            }
            List<Coords> cand = new ArrayList<>();
            // An unmoved enemy's candidates are its reach hexes; otherwise every board hex within
            // next turn's reach, or within 1 hex when it cannot move.
            if (!f.moved && f.reach.length > 1) {
                cand.addAll(Arrays.asList(f.reach));
            } else {
                for (Coords c : f.unit.getPosition().allAtDistanceOrLess(Math.max(1, f.nextReach))) {
                    if (game.getBoard(f.unit) != null && !game.getBoard(f.unit).contains(c)) {
                        continue;
                    }
                    cand.add(c);
                }
            }
            // Candidates nearest our centre come first, so the sample favours hexes that close on
            // us.
            cand.sort((a, b) -> Integer.compare(a.distance(centre), b.distance(centre)));
            // Samples spread evenly over the nearest share. For example, 100 candidates keep 40
            // and sample indices 0, 4, 8 ... 36, while 7 candidates are all taken.
            int keep = Math.min(cand.size(), Math.max(LIKELY_SAMPLES, cand.size() * 2 / 5));
            int n = Math.min(LIKELY_SAMPLES, keep);
            f.likely = new Coords[n];
            for (int i = 0; i < n; i++) {
                f.likely[i] = cand.get((int) ((long) i * keep / Math.max(1, n)));
            }
        }
    }

    /** The trade from a hex and facing against one enemy's likely positions: {ours, theirs}. */
    private double[] position(Foe f, Coords end, int facing) {
        // The enemy id, facing and hex are packed into one key; the elevation is handled by the
        // choice of cache map.
        long key = ((long) (f.unit.getId() & 0xffff) << 40) | ((long) facing << 32)
                | ((long) (end.getX() & 0xffff) << 16) | (end.getY() & 0xffff);
        int at = moverElevationAt(end);
        Map<Long, double[]> cache = at == AS_IS ? positionByHex
                : positionAtElevation.computeIfAbsent(at, x -> new HashMap<>());
        double[] done = cache.get(key);
        if (done != null) {
            return done;
        }
        // We are taken to stand and fire from the end hex, and the enemy to walk to each sampled
        // hex.
        int standing = me.heatBudget(EntityMovementType.MOVE_NONE, 0);
        int walkMod = movementModifier(f.unit, EntityMovementType.MOVE_WALK);
        double mine = 0;
        double theirs = 0;
        int n = 0;
        for (Coords p : f.likely) {
            int d = end.distance(p);
            // A sample on the end hex itself is skipped and not counted, so the averages are taken
            // over the other samples only, and out-of-range samples count as zero.
            if (d < 1) {
                continue;
            }
            n++;
            if (d <= me.maxRange) {
                int l = los(mover, end, f.unit, p);
                if (l != NO_LOS) {
                    // The enemy is taken to face our team centre
                    double side = 1;
                    if (teamCentre != null) {
                        try {
                            side = f.profile.sideCost(f.unit.sideTable(end,
                                    false, p.direction(teamCentre), p));
                        } catch (Exception ex) {
                            side = 1;
                        }
                    }
                    mine += me.bestAt(end, facing, p, f.tmm + l + cover(p, f.unit),
                            standing) * side;
                }
            }
            if (d <= f.profile.maxRange) {
                int l = los(f.unit, p, mover, end);
                if (l != NO_LOS) {
                    int side;
                    try {
                        side = mover.sideTable(p, false, facing, end);
                    } catch (Exception ex) {
                        side = 0;
                    }
                    theirs += f.profile.expected(d, walkMod + l + cover(end, mover)
                            + standStill, f.budget[0], f.profile.allArcs())
                            * me.sideCost(side);
                }
            }
        }
        // With no usable sample, the trade is zero on both sides.
        double[] result = n == 0 ? new double[]{0, 0}
                : new double[]{mine / n, theirs / n};
        cache.put(key, result);
        return result;
    }

    /** Once a round, whether our force out-shoots theirs, and so holds or presses. */
    private void decidePosture(List<Entity> mine) {
        // Without posture the force never holds, but "meet" still needs the round's fire totals
        // for its approach decision.
        if (!posture) {
            holding = false;
            if (!meet) {
                return;
            }
        }
        // The first mover of the round decides for the whole force, using the positions at that
        // moment.
        int now = game.getCurrentRound();
        if (now == postureRound) {
            return;
        }
        postureRound = now;
        List<Entity> force = new ArrayList<>(mine);
        force.add(mover);
        double ours = 0;
        double theirs = 0;
        try {
            Map<Integer, GarrisonUnitProfile> profiles = new HashMap<>();
            for (Entity u : force) {
                profiles.put(u.getId(), u == mover ? me
                        : new GarrisonUnitProfile(u));
            }
            // Our side: each unit's best shot from where it stands
            for (Entity u : force) {
                GarrisonUnitProfile p = profiles.get(u.getId());
                double best = 0;
                for (Foe f : foes) {
                    Coords at = f.unit.getPosition();
                    int d = u.getPosition().distance(at);
                    if (d < 1 || d > p.maxRange) {
                        continue;
                    }
                    int l = los(u, u.getPosition(), f.unit, at);
                    if (l == NO_LOS) {
                        continue;
                    }
                    best = Math.max(best, p.expected(d, 1 + f.tmm + l + cover(at,
                            f.unit), p.heatBudget(
                            EntityMovementType.MOVE_WALK, 1), p.allArcs()));
                }
                ours += best;
            }
            // Their side: each enemy's best shot at us
            for (Foe f : foes) {
                double best = 0;
                for (Entity u : force) {
                    int d = f.unit.getPosition().distance(u.getPosition());
                    if (d < 1 || d > f.profile.maxRange) {
                        continue;
                    }
                    int l = los(f.unit, f.unit.getPosition(), u, u.getPosition());
                    if (l == NO_LOS) {
                        continue;
                    }
                    int tmm = StandingStill.targetModifier(game, u, 1);
                    best = Math.max(best, f.profile.expected(d, 1 + tmm + l
                            + cover(u.getPosition(), u), f.budget[0],
                            f.profile.allArcs()));
                }
                theirs += best;
            }
        } catch (Exception ex) {
            MWLogger.errLog(ex);
        }
        // With no enemy fire the ratio is taken as 1.5, which is above both the hold and press
        // thresholds.
        double ratio = theirs > 0 ? ours / theirs : 1.5;
        localFocusId = -1;
        if (!posture) {
            decideApproach(force, ours, theirs);
            lastPosture = String.format(Locale.ROOT,
                    "round %d press, no posture (ours %.1f, theirs %.1f)",
                    now, ours, theirs) + intentNote();
            return;
        }
        // For each enemy, the fire our force could bring after closing its reach is divided by the
        // fire of enemies within SUPPORT_DIST of it, the target included. For example, 18 brought
        // against 10 backing gives 1.8, and a value of 1.2 makes the score 2.16.
        if (v6 && v6Local) {
            // The best target: what our force brings to it over what backs it up
            double bestScore = 0;
            int bestId = -1;
            try {
                Map<Integer, GarrisonUnitProfile> profiles = new HashMap<>();
                for (Entity u : force) {
                    profiles.put(u.getId(), u == mover ? me : new GarrisonUnitProfile(u));
                }
                for (Foe target : foes) {
                    Coords at = target.unit.getPosition();
                    double brought = 0;
                    double closeSum = 0;
                    for (Entity u : force) {
                        int reachU = Math.max(u.getRunMP(), u.getAnyTypeMaxJumpMP());
                        int d = Math.max(1, u.getPosition().distance(at) - reachU);
                        brought += profiles.get(u.getId()).typical(Math.min(d, GarrisonUnitProfile.MAX_RANGE));
                        closeSum += d;
                    }
                    int closeAvg = (int) Math.max(1, Math.round(closeSum / Math.max(1, force.size())));
                    double back = 0;
                    for (Foe g : foes) {
                        int apart = g.unit.getPosition().distance(at);
                        if (apart <= SUPPORT_DIST) {
                            back += g.profile.typical(Math.min(GarrisonUnitProfile.MAX_RANGE, closeAvg + apart));
                        }
                    }
                    double score = brought / Math.max(1.0, back);
                    if (score * target.value > bestScore) {
                        bestScore = score * target.value;
                        bestId = target.unit.getId();
                    }
                }
            } catch (Exception ex) {
                MWLogger.errLog(ex);
            }
            // The smoothing halves the weight of each past round. With no enemies the best score
            // is 0, so the force holds unless intent says the enemy is not advancing.
            smoothedRatio = Double.isNaN(smoothedRatio) ? bestScore : 0.5 * smoothedRatio + 0.5 * bestScore;
            holding = smoothedRatio < PRESS_RATIO && (!intent || enemyAdvancing);
            decideApproach(force, ours, theirs);
            // A local focus is set only while pressing.
            localFocusId = holding ? -1 : bestId;
            if (holding) {
                holdTurns++;
            } else {
                pressTurns++;
            }
            lastPosture = String.format(Locale.ROOT,
                    "round %d %s (local best %.2f, smoothed %.2f; force ours %.1f, theirs %.1f)",
                    now, holding ? "hold" : "press", bestScore, smoothedRatio, ours, theirs) + intentNote();
            return;
        }
        // v5 and later smooth the raw ratio over rounds; earlier versions hold on the ratio as it
        // stands this round.
        if (v5) {
            smoothedRatio = Double.isNaN(smoothedRatio) ? ratio
                    : 0.5 * smoothedRatio + 0.5 * ratio;
            ratio = smoothedRatio;
        }
        holding = theirs > 0 && ratio < HOLD_BELOW
                && (!intent || enemyAdvancing);
        decideApproach(force, ours, theirs);
        if (holding) {
            holdTurns++;
        } else {
            pressTurns++;
        }
        lastPosture = String.format(Locale.ROOT,
                "round %d %s (ours %.1f, theirs %.1f)", now,
                holding ? "hold" : "press", ours, theirs) + intentNote();
    }

    /** Whether the force closes as a line, on a parked enemy (advance) or an advancing one (meet). */
    private void decideApproach(List<Entity> force, double ours, double theirs) {
        // Runs on every posture decision and clears the line first, so a line from an earlier
        // round never survives.
        approaching = false;
        waveLine = Double.NaN;
        if (!intentKnown || holding || foes.isEmpty()) {
            return;
        }
        // Losing means under HOLD_BELOW of their fire; quiet means neither side has a shot.
        boolean losing = theirs > 0 && ours / theirs < HOLD_BELOW;
        boolean quiet = ours <= 0 && theirs <= 0;
        boolean parked = advance && posture && !enemyAdvancing && (losing || quiet);
        boolean coming = meet && enemyAdvancing && losing;
        if (!parked && !coming) {
            return;
        }
        double line = 0;
        int n = 0;
        int pace = Integer.MAX_VALUE;
        int anyPace = Integer.MAX_VALUE;
        for (Entity u : force) {
            int d = nearestFoe(u.getPosition());
            if (d == Integer.MAX_VALUE) {
                continue;
            }
            line += d;
            n++;
            anyPace = Math.min(anyPace, u.getWalkMP());
            // The slowest Mek sets the pace, or the slowest unit when there is no Mek
            if (u instanceof Mek) {
                pace = Math.min(pace, u.getWalkMP());
            }
        }
        if (n == 0) {
            return;
        }
        // One walk nearer than the force stands now
        waveLine = line / n - Math.max(1, pace == Integer.MAX_VALUE ? anyPace : pace);
        approaching = true;
        wavePerHex = coming ? MEET_PER_HEX : WAVE_PER_HEX;
        waveRounds++;
    }

    /** The enemy's intent, for the posture log. */
    private String intentNote() {
        if (!intent) {
            return "";
        }
        String enemy = intentKnown
                ? String.format(Locale.ROOT, "; enemy closing %.1f a round, %s",
                        enemyClosing, enemyAdvancing ? "advancing" : "not advancing")
                : "; enemy not seen before";
        return enemy + (approaching ? String.format(Locale.ROOT, "; line to %.1f", waveLine) : "");
    }

    private volatile String lastPosture = "-";

    /** The range where our damage best beats the enemy's share, within our reach. */
    private void preferredRange() {
        // The start is the top of our band, which stays in place when v6 or the preferred range is
        // off.
        prefRange = Math.max(1, me.bandTo);
        advantage = new double[GarrisonUnitProfile.MAX_RANGE + 1];
        double best = -Double.MAX_VALUE;
        for (int r = 1; r <= GarrisonUnitProfile.MAX_RANGE; r++) {
            double theirs = 0;
            for (Foe f : foes) {
                theirs += f.profile.typical(r);
            }
            // The enemies' summed fire is split over our fighting units. Own damage adds a quarter
            // to the pick, and >= makes ties go to the longer range. For example, at range 5 with
            // 12 of ours, 20 of theirs and 4 fighting, the advantage is 7 and the pick is 10.
            advantage[r] = me.typical(r) - theirs / Math.max(1, fighting);
            double pick = advantage[r] + PREF_DAMAGE_WEIGHT * me.typical(r);
            if (v6 && v6Pref && r <= me.maxRange && pick >= best) {
                best = pick;
                prefRange = r;
            }
        }
    }

    /** The board edge nearest our force's centre: 0 west, 1 north, 2 east, 3 south. */
    private void homeEdge(List<Entity> mine) {
        homeEdge = -1;
        try {
            int w = game.getBoard(mover).getWidth();
            int h = game.getBoard(mover).getHeight();
            double cx = mover.getPosition().getX();
            double cy = mover.getPosition().getY();
            for (Entity u : mine) {
                cx += u.getPosition().getX();
                cy += u.getPosition().getY();
            }
            cx /= (mine.size() + 1);
            cy /= (mine.size() + 1);
            // The distance from the force centre to each edge in index order; the smallest wins,
            // and ties go to the lower index. For example, a centre at (5, 15) on a 30 by 20 board
            // gives {5, 15, 24, 4}, so the home edge is 3.
            double[] room = {cx, cy, w - 1 - cx, h - 1 - cy};
            int best = 0;
            for (int i = 1; i < room.length; i++) {
                if (room[i] < room[best]) {
                    best = i;
                }
            }
            homeEdge = best;
        } catch (Exception ex) {
            homeEdge = -1;
        }
    }

    private int roomFromHome(Coords end) {
        // An unknown edge or board gives unlimited room, which makes the home-room cost zero.
        if (homeEdge < 0 || boardWidth <= 0 || boardHeight <= 0) {
            return Integer.MAX_VALUE;
        }
        switch (homeEdge) {
            case 0: return end.getX();
            case 1: return end.getY();
            case 2: return boardWidth - 1 - end.getX();
            default: return boardHeight - 1 - end.getY();
        }
    }

    /** The to-hit modifier woods, jungle and smoke give a unit in a hex. */
    private int cover(Coords hex, Entity unit) {
        // Foliage adds its level, capped at 3; smoke adds 2 at levels 2 and 4 and 1 otherwise. The
        // foliage counts only when the second terrain checked is absent or its level is at least
        // the unit's height plus one. Any failure gives 0.
        if (!cover || hex == null || unit == null) {
            return 0;
        }
        try {
            Board b = game.getBoard(unit);
            Hex h = b == null ? null : b.getHex(hex);
            if (h == null) {
                return 0;
            }
            int mod = 0;
            int woods = 0;
            if (h.containsTerrain(1)) {
                woods = h.terrainLevel(1);
            }
            if (h.containsTerrain(5)) {
                woods = Math.max(woods, h.terrainLevel(5));
            }
            if (woods > 0) {
                // Foliage only covers a unit it reaches over
                boolean tallEnough = !h.containsTerrain(54)
                        || unit.height() + 1 <= h.terrainLevel(54);
                if (tallEnough) {
                    mod += Math.min(3, woods);
                }
            }
            if (h.containsTerrain(20)) {
                int smoke = h.terrainLevel(20);
                mod += smoke == 2 || smoke == 4 ? 2 : 1;
            }
            return mod;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Integer.MAX_VALUE when there are no foes; callers test for it before using the distance.
     */
    private int nearestFoe(Coords c) {
        int best = Integer.MAX_VALUE;
        for (Foe f : foes) {
            best = Math.min(best, c.distance(f.unit.getPosition()));
        }
        return best;
    }

    /**
     * True when any teammate stands within SUPPORT_RADIUS of the hex.
     */
    private boolean supported(Coords end) {
        for (Coords c : teammates) {
            if (c.distance(end) <= SUPPORT_RADIUS) {
                return true;
            }
        }
        return false;
    }

    private double edge(Coords end) {
        if (boardWidth <= 0 || boardHeight <= 0) {
            return 0;
        }
        // Room is the distance to the nearest edge. For example, 1 hex of room costs 2 x (3 - 1) =
        // 4, and 3 or more costs nothing.
        int room = Math.min(Math.min(end.getX(), end.getY()),
                Math.min(boardWidth - 1 - end.getX(), boardHeight - 1 - end.getY()));
        return edgePerHex * Math.max(0, EDGE_ROOM - room);
    }

    /**
     * The share of starting armour plus structure that is left, clamped to 0..1; a unit with no
     * starting totals counts as whole.
     */
    private static double fraction(Entity e) {
        double start = e.getTotalOArmor() + e.getTotalOInternal();
        if (start <= 0) {
            return 1;
        }
        return Math.max(0, Math.min(1, (Math.max(0, e.getTotalArmor())
                + Math.max(0, e.getTotalInternal())) / start));
    }

    private int movementModifier(Entity e, EntityMovementType type) {
        try {
            // When the rules call fails, a fixed table is used: 0 standing, 1 walking, 3 jumping
            // and 2 for anything else.
            return Compute.getAttackerMovementModifier(game, e.getId(), type).getValue();
        } catch (Exception ex) {
            return switch (type) {
                case MOVE_NONE -> 0;
                case MOVE_WALK -> 1;
                case MOVE_JUMP -> 3;
                default -> 2;
            };
        }
    }

    /**
     * Read once per constant at class load; a missing or malformed property gives the fallback.
     */
    private static double doubleProperty(String key, double fallback) {
        try {
            return Double.parseDouble(System.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** The call's value, or the fallback when it fails or gives an impossible or automatic roll. */
    private static int safeValue(IntCall call, int fallback) {
        // The two largest int values and the smallest are treated as marker rolls, so they return
        // the fallback.
        try {
            int v = call.get();
            return v != Integer.MAX_VALUE && v != Integer.MAX_VALUE - 1 && v != Integer.MIN_VALUE ? v : fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }

    /** Re-ranks a stock-ranked path of the current mover by the exchange. */
    RankedPath rerank(RankedPath stock) {
        // Stock paths pass through unchanged when no pass is active or the path belongs to another
        // unit.
        if (!active || stock == null || stock.getPath() == null
                || stock.getPath().getEntity() != mover) {
            return stock;
        }
        try {
            MovePath path = stock.getPath();
            Coords end = path.getFinalCoords();
            if (end == null) {
                return stock;
            }
            // Stock terms are reused: success probability scales the trade, and fall, path damage
            // and the garrison veto are subtracted.
            Map<String, Double> s = stock.getScores();
            double success = s.getOrDefault("successProbability", 1.0);
            double fallMod = s.getOrDefault("fallMod", 0.0);
            double pathDamage = s.getOrDefault("damageExpectedPath", 0.0);
            double veto = s.getOrDefault("garrisonVeto", 0.0);
            double[] parts = parts(path);
            double out = parts[0];
            double in = parts[1];
            double next = parts[2];
            double approach = parts[3];
            double position = parts[5];
            double edge = parts[6];
            double roofCost = parts[7];
            // Under "move", replies are damped more than our own fire. For example, a 10-hex jump
            // multiplies in by e^-0.73, about 0.48, and out by e^-0.47, about 0.63.
            if (moveFit) {
                // Long moves and jumps shoot and get shot less
                double h = Math.min(path.getHexesMoved(), 10) / 10.0;
                boolean j = path.isJumping();
                in *= Math.exp(-0.44 * h - (j ? 0.29 : 0.0));
                out *= Math.exp(-0.38 * h - (j ? 0.09 : 0.0));
            }
            double courage = brave ? bravery * BRAVE_SCALE : bravery;
            // The stock veto is subtracted unless team mode is on without the vetoes switch.
            double rank = trade(success, courage, out, in, fullIn) + nextWeight * next + positionWeight * position
                    - edge - approach - fallMod - pathDamage - roofCost - (team && !vetoes ? 0.0 : veto);
            String reason = String.format(Locale.ROOT,
                    "exchange %.1f = %.2f x (%.2f x out %.1f - in %.1f) + %.2f x next %.1f + %.2f x position %.1f - edge %.1f - approach %.1f - fall %.1f - path %.1f - roof %.1f (veto %.0f); stock %.1f",
                    rank, success, courage, out, in, nextWeight, next, positionWeight, position, edge,
                    approach, fallMod, pathDamage, roofCost, veto, stock.getRank());
            // The new path starts with the stock scores and then overwrites or adds the exchange
            // keys.
            RankedPath ranked = new RankedPath(rank, path, reason);
            ranked.getScores().putAll(s);
            ranked.getScores().put(SCORE, rank);
            ranked.getScores().put(OUT_SCORE, out);
            ranked.getScores().put(IN_SCORE, in);
            ranked.getScores().put(NEXT_SCORE, next);
            ranked.getScores().put(POSITION_SCORE, position);
            ranked.getScores().put(EDGE_SCORE, edge);
            if (roof) {
                ranked.getScores().put(ROOF_SCORE, roofCost);
            }
            ranked.getScores().put(POSTURE_SCORE, holding ? 1.0 : 0.0);
            if (intent) {
                ranked.getScores().put(INTENT_SCORE, !intentKnown ? -1.0 : enemyAdvancing ? 1.0 : 0.0);
                ranked.getScores().put(WAVE_SCORE, parts[8]);
            }
            // The raw fire from the end hex becomes the path's expected damage.
            setExpectedDamage(ranked, parts[4]);
            pathsScored++;
            return ranked;
        } catch (Exception ex) {
            // Any failure keeps the stock rank for this path alone.
            MWLogger.errLog(ex);
            return stock;
        }
    }

    /** Sets a ranked path's expected damage, where this MegaMek allows it. */
    private static void setExpectedDamage(RankedPath ranked, double damage) {
        // The reflection handle can be null here, and an invoke that fails is ignored, so the new
        // rank stands either way.
        if (SET_EXPECTED_DAMAGE == null) {
            if (!warnedExpectedDamage) {
                warnedExpectedDamage = true;
                MWLogger.errLog("Garrison: can't set a ranked path's expected damage in this MegaMek (GarrisonExchange)");
            }
            return;
        }
        try {
            SET_EXPECTED_DAMAGE.invoke(ranked, damage);
        } catch (Exception ex) {
        }
    }

    /**
     * The trade of a path.
     *
     * @return {out, in, next, approach, raw fire, position, edge, roof, wave}
     */
    public double[] parts(MovePath path) {
        // pathEnd is set only for this call, so los and the caches use the path's final elevation
        // at its end hex; finally clears it even when scoring throws.
        pathEnd = path.getFinalCoords();
        pathElevation = path.getFinalElevation();
        try {
            return partsHere(path);
        } finally {
            pathEnd = null;
        }
    }

    private double[] partsHere(MovePath path) {
        Coords end = path.getFinalCoords();
        int facing = path.getFinalFacing();
        EntityMovementType type = path.getLastStepMovementType();
        // myMod is our attacker modifier for how the path ends. myTmm is our defence from the
        // hexes moved, plus the stand-still bonus when no MP is used.
        int myMod = type == null ? 0 : movementModifier(mover, type);
        int myTmm = safeValue(() -> Compute.getTargetMovementModifier(path.getHexesMoved(),
                path.isJumping(), path.isAirborne(), game).getValue(), 0)
                + (path.getMpUsed() == 0 ? standStill : 0);
        int budget = me.heatBudget(type, path.getHexesMoved());

        // Out: our best shot from the end hex
        double out = 0;
        double outRaw = 0;
        // Out is the single best target's worth, not a sum, because a unit fires at one target;
        // outRaw keeps that target's plain fire.
        for (Foe f : foes) {
            Coords at = f.unit.getPosition();
            int d = end.distance(at);
            double fire = 0;
            if (d >= 1 && d <= me.maxRange) {
                int losMod = los(mover, end, f.unit, at);
                if (losMod != NO_LOS) {
                    fire = me.bestAt(end, facing, at,
                            myMod + f.tmm + losMod + cover(at, f.unit), budget);
                }
            }
            // An adjacent enemy adds a kick. It is valued by kickValue under the "kick" switch and
            // by the profile's plain kick otherwise.
            if (d == 1) {
                fire += kick
                        ? kickValue(me, mover, end, facing, myMod + f.tmm, f.unit, at, f.peak, myPeak)
                        : me.kick(myMod + f.tmm);
            }
            double side = 1;
            // The side we strike is priced only for enemies that have moved, since an unmoved one
            // can still turn.
            if (f.moved && fire > 0) {
                try {
                    int table = f.unit.sideTable(end);
                    side = f.profile.sideCost(table);
                    if (stab && table != 0) {
                        side *= STAB_BONUS;
                    }
                } catch (Exception ex) {
                    side = 1;
                }
            }
            // While holding, a unit with no teammate within SUPPORT_RADIUS keeps only ALONE_SHARE
            // of the focus and kill bonus.
            double backing = v5 && holding && !supported(end) ? ALONE_SHARE : 1;
            double worth = fire * f.value * side
                    * (f.focus ? 1 + (focusMoves - 1) * backing : 1);
            // The chance the shot kills, priced at killTurns of the target's peak
            if (killTurns > 0 && fire > 0) {
                // For example, 10 fire on a centre of 20 gives 10 x 0.2 / 20 = 0.1, worth 0.1 x 2
                // x a peak of 30 = 6. Under "killteam" only the gain beyond the team counts: with
                // team fire 95 that gives min(1, 1.05) - 0.95 = 0.05.
                double kill = Math.min(1, fire * CENTRE_SHARE * side / f.centreLeft);
                if (killTeam) {
                    double others = Math.min(1, f.teamFire * CENTRE_SHARE / f.centreLeft);
                    kill = Math.max(0, Math.min(1,
                            (fire * side + f.teamFire) * CENTRE_SHARE / f.centreLeft) - others);
                }
                worth += kill * killTurns * f.peak * backing;
            }
            if (worth > out) {
                out = worth;
                outRaw = fire;
            }
        }

        // In: the enemy's replies on the end hex
        double in = 0;
        double onMe = 0;
        int myCover = cover(end, mover);
        for (Foe f : foes) {
            // Our cover is added to our target modifier, and each enemy's reply is its best shot
            // from anywhere it can reach.
            double best = bestReply(f, end, facing, myTmm + myCover);
            if (best <= 0) {
                continue;
            }
            in += team && !holding
                    ? Math.max(0, best - f.others) + concentration * Math.min(best, f.others)
                    : best * best / (best + f.othersSum);
            onMe += best * best / (best + f.others);
        }
        // "selfkill" charges the whole chance of losing the mover; "worn" charges only the extra
        // chance that its lost armour adds.
        if (selfKill && killTurns > 0 && onMe > 0) {
            in += Math.min(1, onMe * CENTRE_SHARE / myCentreLeft) * killTurns * myPeak;
        } else if (wornKill && killTurns > 0 && onMe > 0 && myCentreLeft < myCentreWhole) {
            // Only the kill chance beyond what the same fire would have on an unworn mover
            double now = Math.min(1, onMe * CENTRE_SHARE / myCentreLeft);
            double whole = Math.min(1, onMe * CENTRE_SHARE / myCentreWhole);
            in += Math.max(0, now - whole) * killTurns * myPeak;
        }

        // Next: the trade one turn on
        double next = 0;
        int nearestGap = Integer.MAX_VALUE;
        // engage is the range we want plus how far we can move. An unmoved enemy's reach also
        // narrows the gap it leaves.
        int engage = (v6 && v6Pref ? prefRange : Math.max(1, me.bandTo))
                + myNextReach;
        for (Foe f : foes) {
            int d = end.distance(f.unit.getPosition());
            next += nextTurn(f, d);
            nearestGap = Math.min(nearestGap, d - engage - (f.moved ? 0 : f.nextReach));
        }
        double gapPull = nearestGap == Integer.MAX_VALUE ? 0
                : approachPerHex * Math.max(0, nearestGap);
        // The approach pull applies only when the end hex gives no shot.
        double approach = out > 0 ? 0 : gapPull;
        if (out <= 0) {
            Coords nearest = null;
            for (Foe f : foes) {
                if (nearest == null || end.distance(f.unit.getPosition()) < end.distance(nearest)) {
                    nearest = f.unit.getPosition();
                }
            }
            if (nearest != null && !nearest.equals(end)) {
                int toward = end.direction(nearest);
                // Hexsides between our facing and the nearest enemy, from 0 to 3; a unit that can
                // twist has one free. For example, 3 hexsides with a twist cost 2 x 1.5 = 3.
                int diff = Math.abs(facing - toward) % 6;
                diff = Math.min(diff, 6 - diff);
                approach += facingPerHexside * Math.max(0, diff - (me.canTwist ? 1 : 0));
            }
        }

        // Position: the trade against where the enemy is likely to stand next turn
        double posOut = 0;
        double posIn = 0;
        for (Foe f : foes) {
            double[] p = position(f, end, facing);
            double theirs = p[1];
            // posOut is the best single sampled trade, scaled by bravery and value; posIn sums
            // every enemy's share, with the same team sharing as in.
            posOut = Math.max(posOut, bravery * p[0] * f.value);
            posIn += team && !holding
                    ? Math.max(0, theirs - f.others) + concentration * Math.min(theirs, f.others)
                    : theirs * theirs / Math.max(1e-9, theirs + f.othersSum);
        }

        // Holding replaces the approach with a pull to within the preferred range plus slack. For
        // example, a preferred range of 6 and an enemy at 11 cost 0.5 x 3 = 1.5; under v6 with the
        // home room on, 2 hexes from home add 2 x (6 - 2) = 8.
        if (holding) {
            approach = 0;
            if (v5) {
                int nearest = Integer.MAX_VALUE;
                for (Foe f : foes) {
                    nearest = Math.min(nearest, end.distance(f.unit.getPosition()));
                }
                if (nearest != Integer.MAX_VALUE) {
                    approach = HOLD_PULL * Math.max(0, nearest - ((v6 && v6Pref ? prefRange
                        : Math.max(1, me.bandTo)) + HOLD_BAND_SLACK));
                    if (v6 && v6Home) {
                        approach += EDGE_PER_HEX * Math.max(0, HOLD_ROOM - roomFromHome(end));
                    }
                }
            }
        }
        // A pressing unit with no shot now or next turn is pulled toward its preferred range from
        // any distance.
        if (pullFromAnywhere && !holding && out <= 0 && posOut <= 0 && approachPerHex > 0) {
            int nearest = Integer.MAX_VALUE;
            for (Foe f : foes) {
                nearest = Math.min(nearest, end.distance(f.unit.getPosition()));
            }
            if (nearest != Integer.MAX_VALUE) {
                approach = Math.max(approach, approachPerHex
                        * Math.max(0, nearest - (v6 && v6Pref ? prefRange : Math.max(1, me.bandTo))));
            }
        }

        // How far the best shot here falls short of our peak
        double best = Math.max(outRaw, posOut / Math.max(1e-9, bravery));
        double poor = myPeak <= 0 ? 0 : 1 - Math.min(1, best / myPeak);
        // Under "smooth", a unit that has a shot is still pulled, scaled by how poor that shot is.
        if (smooth && !holding && (out > 0 || posOut > 0)) {
            approach = Math.max(approach, poor * gapPull);
            if (pullFromAnywhere && approachPerHex > 0) {
                int nearest = Integer.MAX_VALUE;
                for (Foe f : foes) {
                    nearest = Math.min(nearest, end.distance(f.unit.getPosition()));
                }
                if (nearest != Integer.MAX_VALUE) {
                    approach = Math.max(approach, poor * approachPerHex
                            * Math.max(0, nearest - (v6 && v6Pref ? prefRange : Math.max(1, me.bandTo))));
                }
            }
        }
        if (shortfall && !holding) {
            approach += SHORT_SHARE * poor * myPeak;
        }
        if (shoot && !holding && outRaw <= 0) {
            approach += SHOOT_SHARE * myPeak;
        }
        if (stay && !holding && out <= 0 && posOut <= 0) {
            approach += STAY_SHARE * myPeak;
        }
        int brawlGap = brawl ? brawlDistance(end) : Integer.MAX_VALUE;
        if (brawlGap != Integer.MAX_VALUE) {
            approach += BRAWL_PER_HEX * Math.max(0, brawlGap - BRAWL_RANGE);
        }
        if (corner) {
            approach += cornerCost(end);
        }
        double wave = 0;
        // The line is a band: the cost is per hex beyond the target or nearer than target minus
        // DEPTH_SLACK. For example, a target of 9 costs 1.5 x 3 = 4.5 at 12 and 1.5 x 2 = 3 at 5.
        if (approaching && !Double.isNaN(waveLine)) {
            int nearest = nearestFoe(end);
            if (nearest != Integer.MAX_VALUE) {
                // Cost of standing off the line, either side
                double target = Math.max(waveLine,
                        v6 && v6Pref ? prefRange : Math.max(1, me.bandTo));
                wave = wavePerHex * (Math.max(0, nearest - target)
                        + Math.max(0, (target - DEPTH_SLACK) - nearest));
                approach += wave;
            }
        }
        // A camping unit pays for standing nearer than its kept range and, if an enemy was already
        // in range at its start, for every hex it moves.
        if (camp) {
            int nearest = nearestFoe(end);
            if (nearest != Integer.MAX_VALUE) {
                approach += CAMP_PER_HEX * Math.max(0,
                        Math.round(CAMP_KEEP * me.maxRange) - nearest);
            }
            int from = nearestFoe(mover.getPosition());
            if (from != Integer.MAX_VALUE && from <= me.maxRange) {
                approach += CAMP_PER_HEX * path.getHexesMoved();
            }
        }
        // Never applied under "brawl", which wants to close.
        if (v6 && v6Pref && RANGE_KEEP > 0 && !brawl) {
            int nearest = Integer.MAX_VALUE;
            for (Foe f : foes) {
                nearest = Math.min(nearest, end.distance(f.unit.getPosition()));
            }
            if (nearest < prefRange - DEPTH_SLACK && nearest >= 1 && nearest <= GarrisonUnitProfile.MAX_RANGE
                    && advantage[nearest] < 0) {
                approach += RANGE_KEEP * (prefRange - DEPTH_SLACK - nearest);
            }
        }
        if (teamCentre != null) {
            double perHex = supportPerHex * (v5 && holding ? HOLD_SUPPORT : 1);
            // Under "depth", a unit is charged for standing nearer the enemy than the force's
            // average line allows, and for straying more than 10 hexes from the team centre.
            if (depthSupport && !Double.isNaN(lineDistance)) {
                approach += perHex * Math.max(0, lineDistance - nearestFoe(end)
                        - DEPTH_SLACK);
                approach += supportPerHex * Math.max(0, end.distance(teamCentre) - TETHER);
            } else {
                approach += perHex * Math.max(0, end.distance(teamCentre)
                        - SUPPORT_RADIUS);
            }
        }
        if (braceHere) {
            approach += brace(end);
        }
        double roofCost = roof ? roofRisk(path, end, facing, myTmm + myCover) : 0;
        // The array order matches the parts javadoc, and rerank reads it by index.
        return new double[]{out, in, next, approach, outRaw, posOut - posIn, edge(end), roofCost, wave};
    }

    /** Whether the mover is worn and no teammate is more worn. */
    private boolean mostWorn(List<Entity> mine) {
        // The mover must have lost at least WOUNDED_LOSS of its armour; a teammate exactly as worn
        // does not stop it from counting as most worn.
        double left = armorLeft(mover);
        if (left > 1.0 - WOUNDED_LOSS) {
            return false;
        }
        for (Entity u : mine) {
            if (armorLeft(u) < left) {
                return false;
            }
        }
        return true;
    }

    /** The share of its armour a unit has left. */
    static double armorLeft(Entity e) {
        // A unit with no starting armour counts as untouched.
        int whole = e.getTotalOArmor();
        return whole <= 0 ? 1 : (double) Math.max(0, e.getTotalArmor()) / whole;
    }

    /** Cost of the close-range fire that could reach a hex beyond what our units there can answer. */
    double brace(Coords end) {
        List<Double> fire = new ArrayList<>();
        for (Foe f : foes) {
            // An unmoved enemy gets twice its reach before it counts as able to close.
            int reach = f.moved ? f.nextReach : 2 * f.nextReach;
            if (end.distance(f.unit.getPosition()) - reach > BRACE_RANGE) {
                continue;
            }
            double close = 0;
            for (int r = 1; r <= BRACE_RANGE && r <= GarrisonUnitProfile.MAX_RANGE; r++) {
                close = Math.max(close, f.profile.typical[r]);
            }
            if (close > 0) {
                fire.add(close);
            }
        }
        // The mover answers one threat and each teammate within SUPPORT_RADIUS another. Only the
        // weaker threats beyond that are charged: fires of 12, 9, 6 and 4 with 2 answering cost
        // 0.5 x (6 + 4) = 5.
        int answered = 1;
        for (Coords c : teammates) {
            if (c.distance(end) <= SUPPORT_RADIUS) {
                answered++;
            }
        }
        if (fire.size() <= answered) {
            return 0;
        }
        fire.sort(Collections.reverseOrder());
        double cost = 0;
        for (int i = answered; i < fire.size(); i++) {
            cost += fire.get(i);
        }
        return BRACE_SHARE * cost;
    }

    /** What standing on a building floor costs, by the chance the enemy brings it down. */
    double roofRisk(MovePath path, Coords end, int facing, int myTmm) {
        try {
            Board b = game.getBoard(mover);
            Hex h = b == null ? null : b.getHex(end);
            // Only hexes with the checked terrain, on a floor from 1 to the building's height,
            // with a building that has CF there, carry any risk.
            if (h == null || !h.containsTerrain(24)) {
                return 0;
            }
            int floors = h.terrainLevel(24);
            int floor = path.getFinalElevation();
            IBuilding bldg = b.getBuildingAt(end);
            if (floor < 1 || floor > floors || bldg == null || !bldg.hasCFIn(end)) {
                return 0;
            }
            int cf = bldg.getCurrentCF(end);
            // The load includes other grounded units on the same floor.
            double load = mover.getWeight();
            for (Entity e : game.getEntitiesVector(end)) {
                if (e != mover && e.getElevation() == floor && !e.isAirborne()) {
                    load += e.getWeight();
                }
            }
            double collapse = Math.ceil(cf / 10.0);
            double fall = Math.round(mover.getWeight() / 10.0) * (floor + 1) + FALL_TURN_SHARE * myPeak;
            double cost = collapse + fall;
            double needed = GarrisonDrop.needed(cf, bldg.getArmor(end),
                    bldg.getDamageToScale(), load);
            // When the building needs no more damage, the full collapse and fall cost is charged.
            if (needed <= 0) {
                return cost;
            }
            double onBuilding = 0;
            double onMe = 0;
            for (Foe f : foes) {
                double bf = buildingFire(f, end);
                if (bf <= 0) {
                    continue;
                }
                onBuilding += bf;
                onMe += bestReply(f, end, facing, myTmm);
            }
            if (onBuilding <= 0) {
                return 0;
            }
            // Fire spent on the building is fire not spent on us
            double givenUp = Math.min(1, onMe / onBuilding) * needed;
            double able = Math.min(1, onBuilding / (ROOF_SURE * needed));
            return able * Math.max(0, cost - givenUp);
        } catch (Exception ex) {
            return 0;
        }
    }

    /** An enemy's best fire at the building in a hex. */
    private double buildingFire(Foe f, Coords end) {
        double best = 0;
        for (int k = 0; k < f.reach.length; k++) {
            Coords from = f.reach[k];
            int d = from.distance(end);
            if (d < 1) {
                continue;
            }
            double v = 0;
            // An adjacent enemy adds its kick to a shot at a modifier of -10. Other ranges shoot
            // at four below the hex's modifier, and sight is checked only when that shot could
            // beat the best so far.
            if (d == 1) {
                v = f.profile.kickDamage + f.profile.expected(1, -10,
                         f.budget[k], f.profile.allArcs());
            } else if (d <= f.profile.maxRange) {
                double optimistic = f.profile.expected(d, f.modifier[k] - 4,
                        f.budget[k], f.profile.allArcs());
                if (optimistic <= best) {
                    continue;
                }
                int l = los(f.unit, from, mover, end);
                if (l == NO_LOS) {
                    continue;
                }
                v = f.profile.expected(d, f.modifier[k] - 4 + l,
                        f.budget[k], f.profile.allArcs());
            }
            best = Math.max(best, v);
        }
        return best;
    }

    /**
     * What a kick from one hex at an adjacent unit is worth.
     *
     * @param kicker      the kicker's profile
     * @param kickerUnit  the kicker
     * @param from        where the kicker stands
     * @param facing      the kicker's facing, or negative when it can still turn
     * @param modifier    movement modifiers added to the kick's to-hit
     * @param target      the unit kicked
     * @param at          where the target stands
     * @param targetPeak  the target's peak damage
     * @param kickerPeak  the kicker's peak damage
     */
    public double kickValue(GarrisonUnitProfile kicker, Entity kickerUnit,
            Coords from, int facing, int modifier, Entity target, Coords at,
            double targetPeak, double kickerPeak) {
        // Needs a kicker with kick damage and a target exactly 1 hex away.
        if (kicker.kickDamage <= 0 || target == null || from == null
                || at == null || from.distance(at) != 1) {
            return 0;
        }
        // A negative facing means the kicker can still turn, so the arc is not checked.
        if (facing >= 0 && !ComputeArc.isInArc(from, facing, at, 1)) {
            return 0;
        }
        // The target's legs must be in reach of the kicker's
        int kickerLevel = hexLevel(from);
        int targetLevel = hexLevel(at) + Math.max(0, target.getElevation());
        if (kickerLevel < targetLevel || kickerLevel > targetLevel + Math.max(1, target.getHeight())) {
            return 0;
        }
        int kickMod;
        try {
            kickMod = Game.rulesManager.getRulesPhysical().getKickModifier();
        } catch (Exception | LinkageError ex) {
            // If the rules are unavailable, -2 is used as the kick modifier.
            kickMod = -2;
        }
        double hit = UnmovedEnemyCaution.hitChance(kicker.piloting + kickMod + modifier);
        return kickWorth(hit, kicker.kickDamage, kickerUnit, target,
                targetPeak, kickerPeak);
    }

    /** A kick's damage plus the worth of a leg lost or a fall, less the kicker's own fall on a miss. */
    double kickWorth(double hit, double damage, Entity kickerUnit, Entity target,
            double targetPeak, double kickerPeak) {
        // Only a standing Mek can lose a leg or be knocked down.
        double onHit = damage;
        if (target instanceof Mek && !target.isProne()) {
            double legLoss = 0;
            int legs = 0;
            // A leg that still has structure counts as lost when the damage covers its armour plus
            // structure. For example, 10 damage against legs of 4+4 and 8+6 gives legLoss 0.5.
            for (int loc : new int[] {Mek.LOC_LLEG, Mek.LOC_RLEG}) {
                if (target.getInternal(loc) > 0) {
                    legs++;
                    if (damage >= Math.max(0, target.getArmor(loc))
                            + target.getInternal(loc)) {
                        legLoss += 1;
                    }
                }
            }
            legLoss = legs == 0 ? 0 : legLoss / legs;
            double stays = UnmovedEnemyCaution.hitChance(pilotingRoll(target));
            // The target falls on a lost leg or, if no leg is lost, on a failed piloting roll.
            double falls = legLoss + (1 - legLoss) * (1 - stays);
            onHit += legLoss * KICK_LEG_LOSS * killTurns * targetPeak
                    + falls * fallCost(target, targetPeak);
        }
        // A miss risks the kicker's own fall, priced at its own fall cost; the result is never
        // negative.
        double missFalls = 1 - UnmovedEnemyCaution.hitChance(pilotingRoll(kickerUnit));
        return Math.max(0, hit * onHit - (1 - hit) * missFalls
                * fallCost(kickerUnit, kickerPeak));
    }

    /** Whether the variant scores kicks. */
    public boolean kicks() {
        return kick;
    }

    /**
     * The adjacent enemy and leg whose kick is worth more than the stock
     * option's expected damage.
     *
     * @return the better kick, or {@code null} to keep the stock one
     */
    public PhysicalOption betterKick(Entity attacker, Game g,
            PhysicalOption stock) {
        // Only a standing, placed Mek is considered.
        if (!kick || attacker == null || g == null
                || !(attacker instanceof Mek)
                || attacker.isProne() || attacker.getPosition() == null) {
            return null;
        }
        // The stock pick's expected damage is the bar to beat, so the stock option stands unless a
        // kick is worth strictly more.
        double bestValue = expectedDamage(stock);
        PhysicalOption best = null;
        Entity bestTarget = null;
        double kickerPeak = peakOf(new GarrisonUnitProfile(attacker));
        for (Entity t : g.getEntitiesVector()) {
            if (t == null || t.getPosition() == null || t.isOffBoard()
                    || t instanceof EjectedCrew || !attacker.isEnemyOf(t)
                    || !g.onTheSameBoard(attacker, t)
                    || attacker.getPosition().distance(t.getPosition()) != 1) {
                continue;
            }
            double targetPeak = peakOf(new GarrisonUnitProfile(t));
            // Both legs are tried against every adjacent enemy; rolls above 12 cannot hit and are
            // skipped.
            for (int leg : new int[] {KickAttackAction.LEFT, KickAttackAction.RIGHT}) {
                ToHitData th = KickAttackAction.toHit(g, attacker.getId(), t, leg);
                if (th == null || th.getValue() > 12) {
                    continue;
                }
                int damage = KickAttackAction.getDamageFor(attacker, leg,
                        t.isConventionalInfantry());
                double v = kickWorth(UnmovedEnemyCaution.hitChance(th.getValue()),
                        damage, attacker, t, targetPeak, kickerPeak);
                if (v > bestValue) {
                    bestValue = v;
                    bestTarget = t;
                    best = new PhysicalOption(attacker, t, v,
                            leg == KickAttackAction.LEFT ? PhysicalOption.KICK_LEFT : PhysicalOption.KICK_RIGHT, null);
                }
            }
        }
        if (best != null) {
            MWLogger.infoLog("Garrison exchange: " + attacker.getDisplayName()
                    + " kicks " + bestTarget.getDisplayName() + " (worth "
                    + String.format(Locale.ROOT, "%.1f", bestValue)
                    + ", stock's pick "
                    + String.format(Locale.ROOT, "%.1f", expectedDamage(stock)) + ")");
        }
        return best;
    }

    /** The stock option's expected damage, read from its private field. */
    static double expectedDamage(PhysicalOption o) {
        // 0 when the option is null or the field cannot be read, so then any positive kick beats
        // it.
        if (o == null) {
            return 0;
        }
        try {
            Field f = PhysicalOption.class
                    .getDeclaredField("expectedDmg");
            f.setAccessible(true);
            return Math.max(0, f.getDouble(o));
        } catch (Exception | LinkageError ex) {
            return 0;
        }
    }

    /** A unit's best typical damage at any range. */
    static double peakOf(GarrisonUnitProfile p) {
        double best = 0;
        for (int d = 1; d <= GarrisonUnitProfile.MAX_RANGE; d++) {
            best = Math.max(best, p.typical(d));
        }
        return best;
    }

    /**
     * The trade: with {@code fullIn} off, success scales both sides; with it on,
     * only what we deal.
     */
    public static double trade(double success, double bravery, double out,
            double in, boolean fullIn) {
        // For example, success 0.8, bravery 1, out 10 and in 4 give 0.8 x 6 = 4.8, or 8 - 4 = 4
        // with fullIn.
        return fullIn ? success * bravery * out - in
                : success * (bravery * out - in);
    }

    /** What a fall is worth: a tenth of the weight, and half the peak damage. */
    static double fallCost(Entity e, double peak) {
        // For example, a 50-ton unit with a peak of 20 costs 5 + 10 = 15.
        return e.getWeight() / 10.0 + FALL_TURN_SHARE * peak;
    }

    /** The unit's base piloting roll, 13 when impossible, 7 when unknown. */
    static int pilotingRoll(Entity e) {
        try {
            // Rolls above 12 become 13, so any hit-chance table reads them as hopeless.
            int v = e.getBasePilotingRoll().getValue();
            return v > 12 ? 13 : v;
        } catch (Exception ex) {
            return 7;
        }
    }

    /**
     * Any failure gives level 0.
     */
    private int hexLevel(Coords c) {
        try {
            Hex h = game.getBoard(mover).getHex(c);
            return h == null ? 0 : h.getLevel();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * An enemy's best shot at the mover standing in a hex, from anywhere it can
     * reach, checked for line of sight best first.
     *
     * @param myTmm the mover's target modifier there, cover included
     */
    double bestReply(Foe f, Coords end, int facing, int myTmm) {
        // An enemy with no range and no kick cannot reply.
        if (f.profile.maxRange == 0 && f.profile.kickDamage <= 0) {
            return 0;
        }
        // The target modifier is shifted by 8 and clamped to 0..31 so it fits in 5 bits; very
        // large modifiers share a key.
        long key = ((long) (f.unit.getId() & 0xffff) << 40)
                | ((long) Math.max(0, Math.min(31, myTmm + 8)) << 32)
                | ((long) (end.getX() & 0xffff) << 16) | (end.getY() & 0xffff);
        // Facing is mixed in only for the final reply, because the side we show depends on it
        // while the optimistic values do not.
        long replyKey = (key << 3) ^ ((long) facing << 61) ^ facing;
        int at = moverElevationAt(end);
        Map<Long, Double> replies = at == AS_IS ? replyByHex
                : replyAtElevation.computeIfAbsent(at, x -> new HashMap<>());
        Double done = replies.get(replyKey);
        if (done != null) {
            return done;
        }
        Integer[] order = sortedByHex.get(key);
        double[] optimistic = optimisticByHex.get(key);
        // Optimistic values ignore sight and side and are cached per hex and modifier, so each
        // enemy's reach is ranked only once.
        if (optimistic == null) {
            optimistic = new double[f.reach.length];
            for (int k = 0; k < f.reach.length; k++) {
                int d = f.reach[k].distance(end);
                double v = d >= 1 && d <= f.profile.maxRange
                        ? f.profile.expected(d, f.modifier[k] + myTmm,
                                f.budget[k], f.profile.allArcs()) : 0;
                if (d == 1) {
                    v += kick ? kickValue(f.profile, f.unit, f.reach[k], -1,
                            f.modifier[k] + myTmm, mover, end, myPeak, f.peak)
                            : f.profile.kick(f.modifier[k] + myTmm);
                }
                optimistic[k] = v;
            }
            optimisticByHex.put(key, optimistic);
        }
        if (order == null) {
            order = new Integer[f.reach.length];
            for (int k = 0; k < order.length; k++) {
                order[k] = k;
            }
            final double[] o = optimistic;
            Arrays.sort(order, (a, b) -> Double.compare(o[b], o[a]));
            sortedByHex.put(key, order);
        }
        double worstSide = 1;
        for (int side = 0; side < 4; side++) {
            worstSide = Math.max(worstSide, me.sideCost(side));
        }
        double best = 0;
        for (Integer k : order) {
            // No later hex can beat the best found, even on the worst side
            if (optimistic[k] <= 0 || optimistic[k] * worstSide <= best) {
                break;
            }
            Coords from = f.reach[k];
            int d = from.distance(end);
            if (d < 1) {
                continue;
            }
            int losMod = los(f.unit, from, mover, end);
            if (losMod == NO_LOS) {
                continue;
            }
            double v = d <= f.profile.maxRange
                    ? f.profile.expected(d, f.modifier[k] + myTmm + losMod,
                            f.budget[k], f.profile.allArcs()) : 0;
            if (d == 1) {
                // An enemy that has moved kicks with its current facing; one that has not moved
                // may turn.
                v += kick ? kickValue(f.profile, f.unit, from, f.moved ? f.unit.getFacing() : -1,
                        f.modifier[k] + myTmm, mover, end, myPeak, f.peak)
                        : f.profile.kick(f.modifier[k] + myTmm);
            }
            int side;
            try {
                side = mover.sideTable(from, false, facing, end);
            } catch (Exception ex) {
                side = 0;
            }
            best = Math.max(best, v * me.sideCost(side));
        }
        replies.put(replyKey, best);
        return best;
    }

    /** Cost of too little room behind a hex, away from the enemies that can reach it. */
    double cornerCost(Coords end) {
        if (boardWidth <= 0 || boardHeight <= 0 || end == null) {
            return 0;
        }
        double cx = 0;
        double cy = 0;
        int n = 0;
        int need = 0;
        for (Foe f : foes) {
            Coords at = f.unit.getPosition();
            if (at == null) {
                continue;
            }
            // Only enemies that can reach and fire at the hex next turn count; the room needed is
            // the fastest one's reach.
            if (end.distance(at) > f.nextReach + Math.max(1, f.profile.maxRange)) {
                continue;
            }
            cx += planeX(at);
            cy += planeY(at);
            n++;
            need = Math.max(need, f.nextReach);
        }
        if (n == 0) {
            return 0;
        }
        // The direction away from those enemies' centre; a hex at that centre costs nothing.
        double dx = planeX(end) - cx / n;
        double dy = planeY(end) - cy / n;
        double len = Math.hypot(dx, dy);
        if (len < 1e-6) {
            return 0;
        }
        return CORNER_PER_HEX * Math.max(0, need - roomAlong(end, dx / len, dy / len));
    }

    /** The distance from a hex to the board edge along a unit direction, in the plane. */
    double roomAlong(Coords from, double ux, double uy) {
        // Intersects a ray from the hex with the board rectangle in plane coordinates; a zero
        // direction gives 0 room.
        double x = planeX(from);
        double y = planeY(from);
        double maxX = planeX(new Coords(boardWidth - 1, 0));
        double maxY = boardHeight - 0.5;
        double t = Double.MAX_VALUE;
        if (ux > 1e-9) {
            t = Math.min(t, (maxX - x) / ux);
        } else if (ux < -1e-9) {
            t = Math.min(t, -x / ux);
        }
        if (uy > 1e-9) {
            t = Math.min(t, (maxY - y) / uy);
        } else if (uy < -1e-9) {
            t = Math.min(t, -y / uy);
        }
        return t == Double.MAX_VALUE ? 0 : Math.max(0, t);
    }

    /** The hex's x in the plane. */
    static double planeX(Coords c) {
        // Hex columns sit about sqrt(3)/2 of a row apart.
        return c.getX() * 0.866;
    }

    /** The hex's y in the plane; odd columns sit half a hex lower. */
    static double planeY(Coords c) {
        return c.getY() + ((c.getX() & 1) == 1 ? 0.5 : 0);
    }

    /** The distance to the focus target, or to the nearest enemy when there is none. */
    int brawlDistance(Coords end) {
        // The first focused foe's distance is returned at once.
        int nearest = Integer.MAX_VALUE;
        for (Foe f : foes) {
            int d = end.distance(f.unit.getPosition());
            if (f.focus) {
                return d;
            }
            nearest = Math.min(nearest, d);
        }
        return nearest;
    }

    /**
     * The trade with one enemy next turn: the best range our move can reach,
     * averaged with the worst the enemy can force when it moves farther.
     */
    double nextTurn(Foe f, int distance) {
        int mine = myNextReach;
        int theirs = f.nextReach;
        double best = -Double.MAX_VALUE;
        // The best trade over every range our move can reach next turn. For example, at distance 8
        // with reach 5, ranges 3 to 13 are tried.
        for (int r = Math.max(1, distance - mine); r <= distance + mine; r++) {
            best = Math.max(best, exchangeAt(f, r));
        }
        if (best == -Double.MAX_VALUE) {
            best = 0;
        }
        // An enemy at least as fast as we are cannot force a worse range than we choose, so only
        // the best counts.
        if (theirs <= mine) {
            return best;
        }
        double worst = Double.MAX_VALUE;
        for (int r = Math.max(1, distance - theirs); r <= distance + theirs;
                r++) {
            worst = Math.min(worst, exchangeAt(f, r));
        }
        return worst == Double.MAX_VALUE ? best : (best + worst) / 2;
    }

    private double exchangeAt(Foe f, int r) {
        // Ranges beyond 30 give nothing to either side.
        double mineAt = r <= GarrisonUnitProfile.MAX_RANGE ? me.typical[r] : 0;
        double theirsAt = r <= GarrisonUnitProfile.MAX_RANGE ? f.profile.typical[r] : 0;
        double cost = team && teamNext
            ? Math.max(0, theirsAt - f.others) + concentration * Math.min(theirsAt, f.others)
            : theirsAt / Math.max(1, fighting);
        // Our fire is split over all foes because we fire at one at a time, while each enemy's
        // cost is charged in full.
        return bravery * mineAt * f.value / Math.max(1, foes.size()) - cost;
    }

    /**
     * The line-of-sight to-hit modifier between two units at two hexes, cached,
     * or {@link #NO_LOS} when there is no sight.
     */
    private int los(Entity attacker, Coords from, Entity target, Coords to) {
        // Ids take 12 bits and coordinates 10 bits each.
        long key = (((long) (attacker.getId() & 0xfff) << 52)
                | ((long) (target.getId() & 0xfff) << 40)
                | ((long) (from.getX() & 0x3ff) << 30)
                | ((long) (from.getY() & 0x3ff) << 20)
                | ((long) (to.getX() & 0x3ff) << 10)
                | (to.getY() & 0x3ff));
        int at = AS_IS;
        // The mover stands at its path elevation only at the scored path's end; every other hex
        // uses the current elevation.
        if ((attacker == mover && from.equals(pathEnd))
                || (target == mover && to.equals(pathEnd))) {
            at = moverElevationAt(pathEnd);
        }
        Map<Long, Integer> cache = at == AS_IS ? los
                : losAtElevation.computeIfAbsent(at, x -> new HashMap<>());
        Integer hit = cache.get(key);
        if (hit != null) {
            return hit;
        }
        // The elevation is set only for the LOS call and is always restored in finally.
        int was = at == AS_IS ? 0 : mover.getElevation();
        int value;
        try {
            if (at != AS_IS) {
                mover.setElevation(at);
            }
            LosEffects effects = LosEffects.calculateLOS(game, attacker, target,
                    from, to, false);
            if (!effects.canSee()) {
                value = NO_LOS;
            } else {
                ToHitData mods = effects.losModifiers(game);
                // Negative modifiers are clamped to 0, and a failure counts as clear sight with no
                // modifier.
                value = mods == null || mods.getValue() == Integer.MAX_VALUE
                        || mods.getValue() == Integer.MAX_VALUE - 1 ? NO_LOS
                        : Math.max(0, mods.getValue());
            }
        } catch (Exception ex) {
            value = 0;
        } finally {
            if (at != AS_IS) {
                mover.setElevation(was);
            }
        }
        cache.put(key, value);
        return value;
    }

    /**
     * The mover's elevation at a path's end when it differs from where it
     * stands now, or {@link #AS_IS}.
     */
    private int moverElevationAt(Coords c) {
        // Applies only under "elev", and only for the scored path's end hex when its elevation
        // differs.
        if (!elev || mover == null || pathEnd == null || c == null
                || !c.equals(pathEnd)) {
            return AS_IS;
        }
        return pathElevation == mover.getElevation() ? AS_IS : pathElevation;
    }

    /** One line on the scorer's work and last posture, for the log. */
    public String summary() {
        // Closes any open pass first, so its time is included; the per-move average divides by at
        // least 1.
        finishPass();
        long n = Math.max(1, passes);
        String intentCounts = intent ? String.format(Locale.ROOT,
                      "; enemy advancing %d rounds, not %d; closed as a line %d",
                      advancingRounds, parkedRounds, waveRounds) : "";
        return String.format(Locale.ROOT,
                "exchange: %d moves scored (%d paths), %.0f ms a move (most %.0f); held %d turns, pressed %d%s (last %s); last %s",
                passes, pathsScored, passNanos / 1e6 / n, maxPassNanos / 1e6,
                holdTurns, pressTurns, intentCounts, lastPosture, lastBands);
    }

    /** The exchange of a bot's ground path ranker, or {@code null}. */
    static GarrisonExchange of(Object bot) {
        // Only the two garrison ground rankers carry an exchange.
        if (!(bot instanceof GarrisonBot)) {
            return null;
        }
        BasicPathRanker r = ((GarrisonBot) bot).groundPathRanker();
        return r instanceof GarrisonPathRanker
            ? ((GarrisonPathRanker) r).exchange()
            : (r instanceof GarrisonMutualSupportPathRanker
                ? ((GarrisonMutualSupportPathRanker) r).exchange() : null);
    }

    /** A bot's exchange summary, or why there is none. */
    public static String summaryOf(Object bot) {
        // Reports why there is no summary instead of returning null.
        if (!(bot instanceof GarrisonBot)
                || ((GarrisonBot) bot).getMoveScoring() != GarrisonMoveScoring.EXCHANGE) {
            return "exchange: off";
        }
        BasicPathRanker r = ((GarrisonBot) bot).groundPathRanker();
        GarrisonExchange x = r instanceof GarrisonPathRanker
                ? ((GarrisonPathRanker) r).exchange()
                : (r instanceof GarrisonMutualSupportPathRanker
                ? ((GarrisonMutualSupportPathRanker) r).exchange() : null);
        return x == null ? "exchange: no ranker" : x.summary();
    }

    /** The mover's preferred range. */
    public int preferredRangeNow() {
        // Set by the last pass; at least 1.
        return prefRange;
    }

    /** The local target the force presses, or -1. */
    public int localFocus() {
        return localFocusId;
    }

    /** Whether the force is holding. */
    public boolean holdingNow() {
        return holding;
    }

    /** The profile of the unit being scored, or {@code null} when no pass is active. */
    public GarrisonUnitProfile moverProfile() {
        // The profile belongs to the last mover, and is hidden once a pass is inactive.
        return active ? me : null;
    }

    /** Whether a pass is active. */
    public boolean active() {
        return active;
    }

}
