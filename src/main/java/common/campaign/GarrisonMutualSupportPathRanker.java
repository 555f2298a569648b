/*
 * Scores candidate move paths for a garrison-controlled Princess unit by extending the
 * mutual-support ranker and routing its scoring hooks through three helpers. Each ranking pass
 * first primes the caution engine, the exchange scorer and the tactical layer with the same paths,
 * game and enemies, then lets the base ranker score each path; every single ranked path then goes
 * through the exchange re-ranking. The overridden hooks adjust individual terms: vetoes and
 * tactics in the movement term, leg breaches in hazards, caution in the facing and hold terms, and
 * the plan's posture gates closing, aggression and combat posture. The latest values of several
 * terms are kept in fields so doctrineScores can report them.
 */
package common.campaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntSupplier;

import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.CombatPosture;
import megamek.client.bot.princess.MutualSupportPathRanker;
import megamek.client.bot.princess.Princess;
import megamek.client.bot.princess.RankedPath;
import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Layers garrison doctrine on the mutual-support path ranking: the
 * unmoved-enemy caution engine, the tactical layer, the exchange re-ranking,
 * vetoes and the force-level posture (HOLD/ENGAGE/RUSH).
 */
public class GarrisonMutualSupportPathRanker extends MutualSupportPathRanker {

    private final UnmovedEnemyCaution caution;
    private final GarrisonTactics tactics;
    private final GarrisonExchange exchange;
    /**
     * Hold bonus removed by the most recent calculatePositionHoldMod call, 0 when none was
     * removed; only doctrineScores reads it.
     */
    private double lastHoldWithdrawn = 0;
    /**
     * Leg-breach extra added by the most recent checkPathForHazards call, reported by
     * doctrineScores.
     */
    private double lastLegBreach = 0;
    /**
     * Veto penalty subtracted by the most recent calculateMovementMod call, reported by
     * doctrineScores.
     */
    private double lastVeto = 0;

    public GarrisonMutualSupportPathRanker(Princess owner, IntSupplier cautionPercent) {
        super(owner);
        // The helpers get lambdas that call back into this ranker, so their calculations reuse the
        // base ranker's own evaluation, terrain and withdrawal logic.
        caution = new UnmovedEnemyCaution(owner, this, cautionPercent,
                u -> evaluateAsMoved(u), u -> incomingFireTerrainDiscount(u));
        tactics = new GarrisonTactics(owner, 15, u -> attackerMovementDamageDiscount(u), u -> isWithdrawing(u));
        exchange = new GarrisonExchange(owner, this, u -> evaluateAsMoved(u));
    }

    /** @return the unmoved-enemy caution engine. */
    public UnmovedEnemyCaution caution() {
        return caution;
    }

    /** @return the exchange scorer. */
    public GarrisonExchange exchange() {
        return exchange;
    }

    @Override
    protected RankedPath rankPath(MovePath path, Game game, int maxRange, double fallTolerance,
            List<Entity> enemies, Coords friendsCoords) {
        // The exchange scorer receives each path's finished base ranking, including every hook
        // adjustment below, and its result is what gets ranked.
        return exchange.rerank(super.rankPath(path, game, maxRange, fallTolerance, enemies, friendsCoords));
    }

    /** @return the tactical layer. */
    public GarrisonTactics tactics() {
        return tactics;
    }

    @Override
    public TreeSet<RankedPath> rankPaths(List<MovePath> movePaths, Game game, int maxRange,
            double fallTolerance, List<Entity> enemies, List<Entity> friends) {
        // All three helpers must be primed before the base pass starts, because base scoring calls
        // back into them for every path; only the exchange scorer has an end step, placed in
        // finally so it runs even if ranking throws.
        caution.startPass(movePaths, game, enemies);
        exchange.startPass(movePaths, game, enemies);
        tactics.startPass(movePaths, game, enemies);
        try {
            return super.rankPaths(movePaths, game, maxRange, fallTolerance, enemies, friends);
        } finally {
            exchange.endPass();
        }
    }

    @Override
    protected double calculateMovementMod(MovePath pathCopy, Game game, List<Entity> enemies,
            StringBuilder formula) {
        // the veto penalty is subtracted on top of the base and tactical terms
        lastVeto = GarrisonVetoes.penalty(pathCopy, enemies, caution);
        return super.calculateMovementMod(pathCopy, game, enemies, formula)
                + tactics.adjustment(pathCopy, formula) - lastVeto;
    }

    @Override
    protected double getMovePathSuccessProbability(MovePath movePath) {
        // drop any cached value for this path so the probability is recomputed
        if (movePath != null) {
            // The ranker state caches success probabilities by path key; removing the entry makes
            // every call compute a fresh value instead of reusing an earlier one.
            getPathRankerState().getPathSuccessProbabilities().remove(movePath.getKey());
        }
        return super.getMovePathSuccessProbability(movePath);
    }

    @Override
    protected double calculateCloseRangeIncentive(Entity movingUnit, double distToEnemy) {
        /* A HOLD unit gains nothing for closing range; otherwise the pull only applies
         * to a unit that wants contact, or when rushing. */
        GarrisonPlan.Posture posture = posture();
        if (posture == GarrisonPlan.Posture.HOLD) {
            return 0;
        }
        // Example: under ENGAGE, a unit the tactical layer does not want in contact gets no
        // incentive unless the caution engine reports a rush.
        if (!tactics.wantsContact(movingUnit)
                && !caution.rushing() && posture != GarrisonPlan.Posture.RUSH) {
            return 0;
        }
        return super.calculateCloseRangeIncentive(movingUnit, distToEnemy);
    }

    /**
     * @return the force-level posture from the owner's plan, or ENGAGE when there is none.
     */
    private GarrisonPlan.Posture posture() {
        // An owner that is not a GarrisonBot, or one without a plan, falls back to ENGAGE, which
        // leaves the base posture, closing and aggression logic in force.
        final GarrisonPlan plan = getOwner() instanceof GarrisonBot
                ? ((GarrisonBot) getOwner()).plan() : null;
        return (plan == null) ? GarrisonPlan.Posture.ENGAGE : plan.posture();
    }

    @Override
    protected CombatPosture resolvePosture(Game game, int boardId) {
        // HOLD maps to DEFEND, RUSH to ATTACK; ENGAGE keeps the base choice
        GarrisonPlan.Posture posture = posture();
        if (posture == GarrisonPlan.Posture.HOLD) {
            return CombatPosture.DEFEND;
        }
        if (posture == GarrisonPlan.Posture.RUSH) {
            return CombatPosture.ATTACK;
        }
        return super.resolvePosture(game, boardId);
    }

    @Override
    protected double calculateAggressionMod(Entity movingUnit, MovePath path, Game game) {
        // no aggression term in HOLD
        return (posture() == GarrisonPlan.Posture.HOLD)
                ? 0 : super.calculateAggressionMod(movingUnit, path, game);
    }

    @Override
    public double checkPathForHazards(MovePath path, Entity movingUnit, Game game) {
        // Stored for doctrineScores and added to whatever the base hazard check returns.
        lastLegBreach = GarrisonTactics.legBreachExtra(path, movingUnit, game);
        return super.checkPathForHazards(path, movingUnit, game) + lastLegBreach;
    }

    @Override
    protected double calculatePositionHoldMod(MovePath path, Game game,
            BasicPathRanker.FiringPhysicalDamage damageEstimate, double expectedDamageTaken,
            double successProbability) {
        /* A positive hold bonus is withdrawn when the caution engine charges the path. */
        double hold = super.calculatePositionHoldMod(path, game, damageEstimate, expectedDamageTaken,
                successProbability);
        // Example: a hold bonus of 3.0 on a path the caution engine charges is recorded as 3.0
        // withdrawn and the method returns 0 minus the no-shot charge; an uncharged path, or a
        // hold value of zero or less, keeps its hold value.
        lastHoldWithdrawn = (hold > 0.0) && (caution.chargeOf(path) > 0.0) ? hold : 0.0;
        /* The no-shot charge is subtracted from what remains. */
        double noShot = caution.noShotCharge(path,
                damageEstimate == null ? 0.0 : damageEstimate.getMaximumDamageEstimate());
        return (lastHoldWithdrawn > 0.0 ? 0.0 : hold) - noShot;
    }

    @Override
    protected double calculateFacingMod(Entity movingUnit, Game game, MovePath path,
            Coords enemyMedianPosition, Coords closestEnemyPosition, boolean squareUpOnClosestEnemy) {
        // adds the caution engine's penalty for the path
        return super.calculateFacingMod(movingUnit, game, path, enemyMedianPosition,
                closestEnemyPosition, squareUpOnClosestEnemy) + caution.penalty(path);
    }

    @Override
    protected Map<String, Double> doctrineScores() {
        // Copies the base map so the added keys never alter it; the garrison values come from the
        // most recent hook calls, not from totals over the pass.
        Map<String, Double> scores = new HashMap<>(super.doctrineScores());
        scores.put("garrisonUnmovedCaution", caution.lastPenalty());
        scores.put("garrisonHoldRange", tactics.lastHoldRange());
        scores.put("garrisonStrandedTarget", tactics.lastStranded());
        scores.put("garrisonHoldWithdrawn", lastHoldWithdrawn);
        scores.put("garrisonLegBreach", lastLegBreach);
        scores.put("garrisonNoShot", caution.lastNoShot());
        scores.put("garrisonParkedFire", caution.lastParked());
        scores.put("garrisonRush", caution.rushing() ? 1.0 : 0.0);
        // Reported as the enum ordinal, so reordering the Posture constants changes this number.
        scores.put("garrisonPosture", (double) posture().ordinal());
        scores.put("garrisonVeto", lastVeto);
        return scores;
    }
}
