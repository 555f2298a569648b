/*
 * Picks, once per round, an enemy for the bot's shooters to concentrate on and a posture for its
 * movement, and caches both against the game's current round number. focus() and multiplier() run
 * choose() lazily. choose() sums, for each enemy, the fire our fighting units could put on it
 * after closing by their best move, divides that by its armour plus structure, and weights it by
 * threat share or BV. posture() runs decide() lazily; decide() compares both sides' best expected
 * fire at current range and, when we lose that trade, at three hexes. Start hexes from consecutive
 * rounds feed the standing-still guess, and counters feed summary().
 */
package common.campaign;

import common.util.MWLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import megamek.client.bot.princess.Princess;
import megamek.common.board.Coords;
import megamek.common.units.EjectedCrew;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * The garrison bot's plan for the round, kept in one place. Two parts. The <b>focus</b> is the
 * enemy the bot most profitably hurts, scored from that enemy's remaining armour and structure
 * against what the bot's own units can put on it; {@linkplain #multiplier(Targetable) the
 * multiplier} boosts attacks on it. The <b>posture</b> is whether the garrison is
 * {@linkplain Posture#ENGAGE fighting}, {@linkplain Posture#HOLD standing off} or
 * {@linkplain Posture#RUSH closing in} this round, decided by weighing both sides' expected fire
 * at the current ranges and up close.
 *
 * <p>Both parts are off unless switched on by system property.
 */
public final class GarrisonPlan {

    /** The score name a move's posture is recorded under. */
    public static final String POSTURE_SCORE = "garrisonPosture";
    /**
     * Read once when the class loads and used only as the starting value of focusOn; anything but
     * a case-insensitive true, including an unset property, leaves focus off.
     */
    public static final boolean FOCUS = "true".equalsIgnoreCase(System.getProperty("mekwars.garrison.focus", "false"));
    /**
     * Posture has no runtime switch: when this is false, posture() always returns ENGAGE and
     * summary() leaves out the posture counts.
     */
    public static final boolean POSTURE = "true".equalsIgnoreCase(System.getProperty("mekwars.garrison.plan", "false"));

    /**
     * Applied to attacks on the focus; an unset or unparseable property gives 1.5.
     */
    public static final double FOCUS_BONUS =
            parse(System.getProperty("mekwars.garrison.focusBonus"), 1.5);
    /**
     * decide() stays in ENGAGE while the enemy's expected fire is at most 1.25 times ours; with
     * ours at 40, theirs may reach 50.
     */
    static final double ENGAGE_RATIO = 1.25;
    /**
     * Share of our fighting units that must be able to close for RUSH; with 6 units the bar is
     * 4.5, so at least 5 must qualify.
     */
    static final double RUSH_SHARE = 0.75;
    /**
     * A unit can close when its distance to the nearest enemy, minus the better of its run and
     * jump MP, is at most this many hexes.
     */
    static final int CLOSE_RANGE = 4;
    /** How much close-range fire the enemy may have over ours and still be rushed. */
    static final double RUSH_RATIO = 1.1;

    /** The lowest threat share an enemy is scored with when picking the focus. */
    static final double MIN_THREAT = 0.25;
    /** The TMM assumed for an enemy that has not moved yet. */
    static final int UNMOVED_TMM = 2;

    /** What the plan says to do this round. */
    public enum Posture {
        /**
         * ENGAGE is also returned whenever posture is off, there is no game, or deciding throws.
         */
        ENGAGE, HOLD, RUSH
    }

    /** The round the posture was settled for, and the settled posture itself. */
    private int postureRound = Integer.MIN_VALUE;
    /**
     * Starts at ENGAGE and is overwritten by each decide(); postureRound at MIN_VALUE forces a
     * decision on the first call.
     */
    private Posture posture = Posture.ENGAGE;
    /**
     * Logged with the posture; it stays empty until the first decision.
     */
    private String postureReason = "";

    /** Where the armed enemies stood last turn, kept so this turn can tell who held the ground. */
    private final Map<Integer, Coords> lastStart = new HashMap<>();
    /**
     * Hexes armed enemies started this round from, added with putIfAbsent so the first sighting in
     * the round wins; it becomes lastStart when the next consecutive round is decided.
     */
    private final Map<Integer, Coords> thisStart = new HashMap<>();
    /**
     * Round that thisStart belongs to; a gap of more than one round leaves lastStart empty, so no
     * enemy is judged standing from history.
     */
    private int startRound = Integer.MIN_VALUE;

    /** Rounds spent under each posture, for the summary. */
    private volatile long holdTurns = 0, rushTurns = 0, engageTurns = 0;

    /**
     * Source of the game, the enemy list and our own units; every decision reads live state
     * through it.
     */
    private final Princess bot;

    /** The round the focus was picked for. */
    private int round = Integer.MIN_VALUE;
    /**
     * Entity.NONE means no focus; choose() leaves it there when no enemy scores above zero.
     */
    private int focusId = Entity.NONE;
    private String focusName = "-";
    private double focusScore = 0;

    /** Turns this garrison spent with an enemy to focus on, for the round-report. */
    private volatile long turnsWithFocus = 0;

    public GarrisonPlan(final Princess bot) {
        this.bot = bot;
    }

    /**
     * Trims before parsing, so " 2.0 " gives 2.0; an absent property or a non-number gives the
     * fallback.
     */
    private static double parse(final String value, final double fallback) {
        try {
            return (value == null) ? fallback : Double.parseDouble(value.trim());
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    /** Whether this side is focusing: starts from the flag and can be switched at runtime. */
    private volatile boolean focusOn = FOCUS;

    /**
     * Replaces this round's focus with a specific unit by id, settled like any other focus would
     * be so the bonus and the report keep working.
     */
    public synchronized void overrideFocus(final int id) {
        // Without a game there is no round to tie the override to, so the held focus is left
        // untouched.
        if (bot.getGame() == null) {
            return;
        }
        // Stamping the current round keeps focus() from re-choosing over the override later this
        // round, unless the unit is gone.
        round = bot.getGame().getCurrentRound();
        focusId = id;
        final Entity entity = bot.getGame().getEntity(id);
        // An id not found in the game still becomes the focus under the name "-"; the next focus()
        // call counts it as gone and chooses again.
        focusName = (entity == null) ? "-" : entity.getDisplayName();
    }

    /**
     * Takes effect at the next focus() call; off makes focus() and multiplier() neutral without
     * clearing the held target.
     */
    public void setFocusOn(final boolean on) {
        focusOn = on;
    }

    /**
     * Whether the focus value is scaled by the enemy's {@linkplain Entity#getStrength() BV}
     * instead of its threat share. Off by default.
     */
    private volatile boolean focusByBv = false;

    /**
     * Affects only later choices; the focus already picked this round is kept until the round ends
     * or the target is gone.
     */
    public void setFocusByBv(final boolean on) {
        focusByBv = on;
    }

    /**
     * The focus value of one enemy. The killable fraction is {@code expectedDamage / armour}.
     * With {@code bvScaled} on, the fraction (capped at one) scales that enemy's value; off, the
     * threat share scales it.
     */
    static double focusScore(final double expectedDamage, final double armour,
            final double threatShare, final double bv, final boolean bvScaled) {
        // Example: 30 expected damage on 60 armour is 0.5; with threat share 0.8 the value is 0.4,
        // while BV scaling with BV 1200 gives 600. Without BV scaling the fraction is not capped,
        // so overkill still raises the score; choose() always passes armour of at least one.
        return bvScaled
                ? Math.min(1.0, expectedDamage / armour) * Math.max(0.0, bv)
                : (expectedDamage / armour) * threatShare;
    }

    /**
     * This round's focus target, by entity id, or {@link Entity#NONE} when focusing is off, there
     * is no game, or nothing was worth focusing. Chosen at the first call of the round, and chosen
     * again when the held target is gone.
     */
    public synchronized int focus() {
        // Checked ahead of the round cache, so turning focus off takes effect at once.
        if (!focusOn || (bot.getGame() == null)) {
            return Entity.NONE;
        }
        final int now = bot.getGame().getCurrentRound();
        final Entity held = (focusId == Entity.NONE) ? null : bot.getGame().getEntity(focusId);
        // A missing entity also counts as gone, alongside destroyed, doomed, positionless or
        // off-board ones.
        final boolean gone = (held == null) || held.isDestroyed() || held.isDoomed()
                || (held.getPosition() == null) || held.isOffBoard();
        // A round in which choose() found nothing is not retried until the next round, because
        // focusId is then NONE and the gone test is skipped.
        if ((now != round) || ((focusId != Entity.NONE) && gone)) {
            round = now;
            choose();
        }
        return focusId;
    }

    /** The bonus on a target for this round: boosted when it is the posted focus, otherwise unchanged. */
    public double multiplier(final Targetable target) {
        // focus() runs first so focusId is current for this round; targets that are not entities
        // are never boosted.
        if (!(target instanceof final Entity entity) || (focus() == Entity.NONE)) {
            return 1.0;
        }
        return (entity.getId() == focusId) ? FOCUS_BONUS : 1.0;
    }

    /**
     * Keeps only a strictly higher positive score, so a tie goes to the earlier enemy in the list
     * and all-zero scores leave no focus.
     */
    private void choose() {
        int bestId = Entity.NONE;
        double best = 0;
        String bestName = "-";
        try {
            for (final Entity enemy : bot.getEnemyEntities()) {
                // Airborne units and ejected crews are never candidates, along with units that are
                // gone or off the board.
                if ((enemy == null) || (enemy instanceof EjectedCrew) || enemy.isDestroyed()
                        || enemy.isDoomed() || (enemy.getPosition() == null) || enemy.isOffBoard()
                        || enemy.isAirborne()) {
                    continue;
                }
                // total armour plus structure, each clamped at zero, and never below one
                final double armour = Math.max(1,
                        Math.max(0, enemy.getTotalArmor()) + Math.max(0, enemy.getTotalInternal()));
                // Floored so low-threat enemies still score; an enemy with share 0.1 is weighed as
                // 0.25.
                final double threatShare = Math.max(MIN_THREAT, GarrisonTactics.threatShare(enemy));
                // Enemies that have finished moving are scored at the modifier their move earned;
                // the rest get UNMOVED_TMM.
                final int tmm = enemy.isDone() ? movedTmm(enemy) : UNMOVED_TMM;
                double expectedDamage = 0.0;
                for (final Entity owned : bot.getEntitiesOwned()) {
                    // Units the turn order says won't fight add nothing to expected damage.
                    if ((owned == null) || (owned.getPosition() == null) || owned.isOffBoard()
                            || (owned instanceof EjectedCrew)
                            || GarrisonTurnOrder.wontFight(bot, owned)) {
                        continue;
                    }
                    // the range left after the shooter closes by its best move
                    final int close = Math.max(1,
                            owned.getPosition().distance(enemy.getPosition())
                                    - Math.max(owned.getRunMP(), owned.getAnyTypeMaxJumpMP()));
                    // Every shooter adds its fire here, so the total assumes all our units aim at
                    // this one enemy.
                    expectedDamage += GarrisonTactics.expectedFireAt(owned, close, tmm);
                }
                // With BV scaling off, a BV of 0 is passed and focusScore ignores it.
                final double value = focusScore(expectedDamage, armour, threatShare,
                        focusByBv ? enemy.getStrength() : 0, focusByBv);
                if (value > best) {
                    best = value;
                    bestId = enemy.getId();
                    bestName = enemy.getDisplayName();
                }
            }
        } catch (final Exception e) {
            // A failure partway keeps the best enemy found so far as the focus.
            MWLogger.errLog(e);
        }
        focusId = bestId;
        focusScore = best;
        focusName = bestName;
        if (bestId != Entity.NONE) {
            // Counted per choice, so a mid-round re-choice after the target is gone counts again.
            ++turnsWithFocus;
            MWLogger.infoLog(String.format(Locale.ROOT,
                    "Garrison: %s's focus this turn (%d): %s (%.2f)",
                    bot.getName(), round, bestName, best));
        }
    }

    /** the posture for this round, settled once and then read for every route */
    public synchronized Posture posture() {
        // This ENGAGE is neither cached nor counted in the summary.
        if (!POSTURE || (bot.getGame() == null)) {
            return Posture.ENGAGE;
        }
        final int now = bot.getGame().getCurrentRound();
        // Cached for the round so every route ranked this round sees the same posture and the
        // counters move once per round.
        if (now == postureRound) {
            return posture;
        }
        // Stamped before deciding so a throwing decision is not retried on every call this round.
        postureRound = now;
        try {
            decide(now);
        } catch (final Exception e) {
            MWLogger.errLog(e);
            // A throw midway may already have changed the posture, so it is reset to ENGAGE.
            posture = Posture.ENGAGE;
        }
        if (posture == Posture.HOLD) {
            ++holdTurns;
        } else if (posture == Posture.RUSH) {
            ++rushTurns;
        } else {
            ++engageTurns;
        }
        MWLogger.infoLog(String.format(Locale.ROOT,
                "Garrison: %s's posture this turn (%d): %s (%s)",
                bot.getName(), now, posture, postureReason));
        return posture;
    }

    /** An enemy here this round: armed, fielded, on the board. */
    private boolean armedEnemy(final Entity entity) {
        // Units with no firepower are left out of both the trade and the start-hex record.
        return (entity != null) && !(entity instanceof EjectedCrew) && !entity.isDestroyed()
                && !entity.isDoomed() && (entity.getPosition() != null)
                && !entity.isOffBoard() && !entity.isAirborne()
                && (GarrisonTactics.firepower(entity) > 0);
    }

    private boolean fighting(final Entity entity) {
        // Unlike armedEnemy, this checks neither firepower, doom nor being airborne; the turn
        // order's won't-fight test is what drops a unit.
        return (entity != null) && (entity.getPosition() != null) && !entity.isOffBoard()
                && !(entity instanceof EjectedCrew) && !entity.isDestroyed()
                && !GarrisonTurnOrder.wontFight(bot, entity);
    }

    /**
     * The TMM of an enemy that has moved: -1 when it spent no MP and standing still counts in
     * this game, otherwise a third of the hexes it moved.
     */
    private int movedTmm(final Entity entity) {
        // Spending no MP counts as standing still only when the game's rule is on and this unit
        // qualifies.
        if ((entity.mpUsed == 0) && StandingStill.on(bot.getGame())
                && StandingStill.canStandStill(entity)) {
            return -1;
        }
        // Example: 7 hexes moved gives 2, since integer division rounds down; a negative distance
        // gives 0.
        return Math.max(0, entity.delta_distance / 3);
    }

    /** The TMM of an enemy standing where it is: -1 when standing still counts, otherwise 0. */
    private int standingTmm(final Entity entity) {
        // Used for enemies stands() judges to be standing, whose move this round is not read.
        return (StandingStill.on(bot.getGame()) && StandingStill.canStandStill(entity)) ? -1 : 0;
    }

    /**
     * Whether this enemy is taken to stand still: it is stranded, or it started this turn on the
     * same hex it started the last one.
     */
    private boolean stands(final Entity entity) {
        // A stranded enemy stands with no history needed.
        if (GarrisonTactics.isStranded(entity)) {
            return true;
        }
        final Coords before = lastStart.get(entity.getId());
        // Needs a start hex from the round just before; in the first round or after a gap only
        // stranded enemies stand.
        return (before != null) && before.equals(thisStart.get(entity.getId()));
    }

    /**
     * Settles this round's posture: engage unless the enemy's expected fire beats ours by more
     * than {@link #ENGAGE_RATIO}; then rush when enough of our units can close and the
     * close-range trade is within {@link #RUSH_RATIO}, otherwise hold.
     */
    private void decide(final int now) {
        // last turn's starting positions become the ones compared against, this turn's are gathered anew
        if (now != startRound) {
            // lastStart is refilled only when the previous decision was exactly one round ago;
            // otherwise it stays empty.
            lastStart.clear();
            if (now == startRound + 1) {
                lastStart.putAll(thisStart);
            }
            thisStart.clear();
            startRound = now;
        }
        final List<Entity> enemies = new ArrayList<>();
        for (final Entity enemy : bot.getEnemyEntities()) {
            if (!armedEnemy(enemy)) {
                continue;
            }
            enemies.add(enemy);
            // Recorded only for an enemy that has not moved yet or moved zero hexes, so the stored
            // hex is where it began the round.
            if (!enemy.isDone() || (enemy.delta_distance == 0)) {
                thisStart.putIfAbsent(enemy.getId(), enemy.getPosition());
            }
        }
        final List<Entity> mine = new ArrayList<>();
        for (final Entity owned : bot.getEntitiesOwned()) {
            if (fighting(owned)) {
                mine.add(owned);
            }
        }
        // With nobody to weigh on one side, the bot keeps fighting.
        if (enemies.isEmpty() || mine.isEmpty()) {
            posture = Posture.ENGAGE;
            postureReason = "nothing to weigh";
            return;
        }
        // the case as it stands: everybody shoots, everybody answers
        double ours = 0, theirs = 0;
        for (final Entity unit : mine) {
            double bestForUs = 0;
            // Each of our units counts its best single target at current range, with 1 plus the
            // standing modifier for a standing enemy and 2 for one that moves.
            for (final Entity foe : enemies) {
                bestForUs = Math.max(bestForUs, GarrisonTactics.expectedFireAt(unit,
                        unit.getPosition().distance(foe.getPosition()),
                        1 + (stands(foe) ? standingTmm(foe) : 1)));
            }
            ours += bestForUs;
        }
        for (final Entity foe : enemies) {
            double bestAgainstUs = 0;
            // Each enemy counts its best shot at any of our units, with 1 when that enemy is
            // judged standing and 2 otherwise.
            for (final Entity unit : mine) {
                bestAgainstUs = Math.max(bestAgainstUs, GarrisonTactics.expectedFireAt(foe,
                        foe.getPosition().distance(unit.getPosition()),
                        (stands(foe) ? 0 : 1) + 1));
            }
            theirs += bestAgainstUs;
        }
        // No enemy fire at all also means ENGAGE; with ours 40, theirs 48 engages and theirs 52
        // goes on to the close-range weighing.
        if ((theirs <= 0) || (theirs <= (ours * ENGAGE_RATIO))) {
            posture = Posture.ENGAGE;
            postureReason = String.format(Locale.ROOT, "fire here %.0f against their %.0f", ours, theirs);
            return;
        }
        // losing the trade: count who can close, and weigh the fight at three hexes
        int canClose = 0;
        double oursRush = 0, theirsRush = 0;
        for (final Entity unit : mine) {
            // Example: nearest enemy 9 hexes away with run 5 leaves 4, within CLOSE_RANGE, so the
            // unit counts.
            final int reach = Math.max(unit.getRunMP(), unit.getAnyTypeMaxJumpMP());
            int nearest = Integer.MAX_VALUE;
            for (final Entity foe : enemies) {
                nearest = Math.min(nearest, unit.getPosition().distance(foe.getPosition()));
            }
            if ((nearest - reach) <= CLOSE_RANGE) {
                ++canClose;
            }
            double bestForUs = 0;
            for (final Entity foe : enemies) {
                // Every pair is weighed at a fixed 3 hexes whatever their real distance, with
                // UNMOVED_TMM in place of the 1 used at current range.
                bestForUs = Math.max(bestForUs, GarrisonTactics.expectedFireAt(unit, 3,
                        UNMOVED_TMM + (stands(foe) ? standingTmm(foe) : 1)));
            }
            oursRush += bestForUs;
        }
        for (final Entity foe : enemies) {
            double bestAgainstUs = 0;
            for (final Entity unit : mine) {
                // Same fixed 3-hex range for the enemy side, with UNMOVED_TMM in place of the 1
                // used above.
                bestAgainstUs = Math.max(bestAgainstUs, GarrisonTactics.expectedFireAt(foe,
                        3, (stands(foe) ? 0 : 1) + UNMOVED_TMM));
            }
            theirsRush += bestAgainstUs;
        }
        // Both tests must pass; with oursRush 30, theirsRush may reach 33 before the answer is
        // HOLD.
        if ((canClose >= (RUSH_SHARE * mine.size())) && (theirsRush <= (oursRush * RUSH_RATIO))) {
            posture = Posture.RUSH;
            postureReason = String.format(Locale.ROOT,
                    "losing the trade here (%.0f against their %.0f), %d of %d can close and up close it's %.0f against %.0f",
                    ours, theirs, canClose, mine.size(), oursRush, theirsRush);
        } else {
            // HOLD covers both failures: too few units in reach, or a close fight still lost by
            // more than RUSH_RATIO.
            posture = Posture.HOLD;
            postureReason = String.format(Locale.ROOT,
                    "losing the trade here (%.0f against their %.0f); %d of %d could close, up close %.0f against %.0f",
                    ours, theirs, canClose, mine.size(), oursRush, theirsRush);
        }
    }

    /** For the round-report: turns focused, and the target it settled on most recently. */
    public String summary() {
        // Posture counts are added only when the posture property is on.
        return turnsWithFocus + " turns with a focus target"
                + " (last: " + focusName + ")"
                + (POSTURE ? "; postures: " + engageTurns + " engage, "
                        + holdTurns + " hold, " + rushTurns + " rush" : "");
    }
}
