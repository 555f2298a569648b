/*
 * Ranks candidate move paths for a garrison-controlled Princess unit on top of BasicPathRanker
 * scoring, routing its hooks through three helpers. A ranking pass primes the caution engine, the
 * exchange scorer and the tactical layer with the pass's paths, game and enemies before the base
 * scoring runs, and each ranked path is handed to the exchange scorer for re-ranking. The hooks
 * then adjust single terms: vetoes and tactics change movement, leg breaches add to hazards,
 * caution affects facing and hold, and the plan's posture decides closing, aggression and combat
 * posture. Fields keep the latest garrison terms for doctrineScores.
 */
package common.campaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntSupplier;

import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.CombatPosture;
import megamek.client.bot.princess.Princess;
import megamek.client.bot.princess.RankedPath;
import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Layers garrison doctrine on top of the BasicPathRanker scoring: the
 * unmoved-enemy caution engine, the tactical layer, the exchange re-ranking,
 * vetoes and the force-level posture (HOLD/ENGAGE/RUSH).
 */
public class GarrisonPathRanker extends BasicPathRanker {

    private final UnmovedEnemyCaution caution;
    private final GarrisonTactics tactics;
    private final GarrisonExchange exchange;
    /**
     * Hold bonus withdrawn by the latest calculatePositionHoldMod call, or 0; only doctrineScores
     * reads it.
     */
    private double lastHoldWithdrawn = 0;
    /**
     * Leg-breach extra from the latest checkPathForHazards call, reported by doctrineScores.
     */
    private double lastLegBreach = 0;
    /**
     * Veto penalty from the latest calculateMovementMod call, reported by doctrineScores.
     */
    private double lastVeto = 0;

    public GarrisonPathRanker(Princess owner, IntSupplier cautionPercent) {
        super(owner);
        // The lambdas give the helpers access to this ranker's own evaluation, terrain discount,
        // movement discount and withdrawal checks.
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
        // Re-ranking sees the complete base result, with every hook adjustment already applied.
        return exchange.rerank(super.rankPath(path, game, maxRange, fallTolerance, enemies, friendsCoords));
    }

    /** @return the tactical layer. */
    public GarrisonTactics tactics() {
        return tactics;
    }

    @Override
    public TreeSet<RankedPath> rankPaths(List<MovePath> movePaths, Game game, int maxRange,
            double fallTolerance, List<Entity> enemies, List<Entity> friends) {
        // Priming must precede the base pass, since base scoring calls into all three helpers per
        // path; the exchange scorer's end step sits in finally so it runs even when ranking
        // throws.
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
            // Success probabilities are cached by path key in the ranker state; dropping the entry
            // stops an earlier value from being reused.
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
        // Example: under ENGAGE, a unit without a contact wish from the tactical layer gets no
        // pull unless the caution engine is rushing.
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
        // A non-GarrisonBot owner, or a GarrisonBot without a plan, yields ENGAGE and so keeps the
        // base behavior everywhere posture is checked.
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
        // Stored for doctrineScores and added to the base hazard value.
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
        // Example: a hold bonus of 2.0 on a path with a positive caution charge is recorded as
        // withdrawn and the method returns 0 minus the no-shot charge; without a charge, or with a
        // hold value of zero or less, the hold value stays.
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
        // Adds to a copy, so the base map is never changed; the garrison entries reflect the
        // latest hook calls, not pass totals.
        Map<String, Double> scores = new HashMap<>(super.doctrineScores());
        scores.put("garrisonUnmovedCaution", caution.lastPenalty());
        scores.put("garrisonHoldRange", tactics.lastHoldRange());
        scores.put("garrisonStrandedTarget", tactics.lastStranded());
        scores.put("garrisonHoldWithdrawn", lastHoldWithdrawn);
        scores.put("garrisonLegBreach", lastLegBreach);
        scores.put("garrisonNoShot", caution.lastNoShot());
        scores.put("garrisonParkedFire", caution.lastParked());
        scores.put("garrisonRush", caution.rushing() ? 1.0 : 0.0);
        // The ordinal depends on the order of the Posture constants, so reordering them changes
        // this value.
        scores.put("garrisonPosture", (double) posture().ordinal());
        scores.put("garrisonVeto", lastVeto);
        return scores;
    }
}
