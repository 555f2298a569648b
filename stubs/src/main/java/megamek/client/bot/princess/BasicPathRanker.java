/*
 * Plain stand-in for MegaMek's BasicPathRanker: ranks each candidate move of a bot unit by adding
 * up score terms, each from an overridable hook - the chance to complete the move and the fall it
 * risks, hazards, the damage the unit can deal and take at the end hex, movement, facing,
 * aggression, closing in and holding position. The doctrine terms of subclasses go into each
 * path's scores beside the stock ones.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import megamek.common.Hex;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.moves.MoveStep;
import megamek.common.units.Entity;

/**
 * The standard ground unit path ranker.
 */
public class BasicPathRanker implements PathRanker {

    /** The most damage a unit can deal by fire and physical attack from a path's end. */
    public static class FiringPhysicalDamage {
        public double firingDamage;
        public double physicalDamage;

        public double getMaximumDamageEstimate() {
            return Math.max(firingDamage, physicalDamage);
        }
    }

    /** Target number of an average gunner at medium range, the yardstick for fire discounts. */
    private static final int AVERAGE_SHOT = 6;

    private final Princess owner;
    /** The owner's candidate moves of every unit; subclasses reach it by reflection. */
    private final PathEnumerator pathEnumerator;
    private final PathRankerState pathRankerState = new PathRankerState();
    /** The pass's enemies on the board and their centre, the same for each of its paths. */
    private List<Entity> live;
    private Coords enemyCentre;

    public BasicPathRanker(Princess owner) {
        this.owner = owner;
        pathEnumerator = owner.getPathEnumerator();
    }

    protected Princess getOwner() {
        return owner;
    }

    protected PathRankerState getPathRankerState() {
        return pathRankerState;
    }

    @Override
    public TreeSet<RankedPath> rankPaths(List<MovePath> movePaths, Game game, int maxRange, double fallTolerance,
            List<Entity> enemies, List<Entity> friends) {
        live = enemies.stream().filter(e -> e.getPosition() != null && !e.isDestroyed()).toList();
        enemyCentre = centre(live);
        TreeSet<RankedPath> ranked = new TreeSet<>();
        for (MovePath path : movePaths) {
            // The friends' centre is no term of this ranking.
            ranked.add(rankPath(path, game, maxRange, fallTolerance, enemies, null));
        }
        return ranked;
    }

    /**
     * The path's rank: success chance times (damage dealt times bravery, less damage taken), less the
     * expected fall and hazards, plus the movement, facing, aggression, closing-in and hold terms.
     */
    protected RankedPath rankPath(MovePath path, Game game, int maxRange, double fallTolerance, List<Entity> enemies,
            Coords friendsCoords) {
        Entity mover = path.getEntity();
        Coords end = path.getFinalCoords();
        double success = getMovePathSuccessProbability(path);
        double fallMod = (1 - success) * Math.ceil(mover.getWeight() / 10);
        FiringPhysicalDamage out = new FiringPhysicalDamage();
        double in = 0;
        Entity closest = null;
        double ownFire = attackerMovementDamageDiscount(path);
        double fireIn = incomingFireTerrainDiscount(path);
        for (Entity enemy : live) {
            int range = end.distance(enemy.getPosition());
            closest = (closest == null || range < end.distance(closest.getPosition())) ? enemy : closest;
            out.firingDamage = Math.max(out.firingDamage,
                    FireControl.getMaxDamageAtRange(mover, range, false, false) * ownFire);
            if (range == 1 && mover.getWeight() > 0) {
                out.physicalDamage = Math.max(out.physicalDamage, Math.floor(mover.getWeight() / 5) * 0.5);
            }
            in += FireControl.getMaxDamageAtRange(enemy, range, false, false) * fireIn;
        }
        double distance = closest == null ? 0 : end.distance(closest.getPosition());
        double exchange = out.getMaximumDamageEstimate() * owner.getBehaviorSettings().getBraveryValue() - in;
        double rank = success * exchange - fallMod
                - checkPathForHazards(path, mover, game)
                + calculateMovementMod(path, game, enemies, new StringBuilder())
                + calculateFacingMod(mover, game, path, enemyCentre, closest == null ? null : closest.getPosition(),
                        closest != null && evaluateAsMoved(closest))
                + calculateAggressionMod(mover, path, game)
                + calculateCloseRangeIncentive(mover, distance)
                + calculatePositionHoldMod(path, game, out, in, success);
        resolvePosture(game, mover.getId());
        RankedPath ranked = new RankedPath(rank, path, null);
        ranked.getScores().put("successProbability", success);
        ranked.getScores().put("fallMod", fallMod);
        ranked.getScores().put("damageExpectedPath", out.getMaximumDamageEstimate());
        ranked.getScores().putAll(doctrineScores());
        ranked.setExpectedDamage(out.getMaximumDamageEstimate());
        return ranked;
    }

    /** Where the units stand on average, or null when none stands anywhere. */
    private static Coords centre(List<Entity> units) {
        List<Coords> at = units.stream().map(Entity::getPosition).filter(p -> p != null).toList();
        return at.isEmpty() ? null : new Coords((int) Math.round(at.stream().mapToInt(Coords::getX).average().orElse(0)),
                (int) Math.round(at.stream().mapToInt(Coords::getY).average().orElse(0)));
    }

    /** Chance of passing the piloting rolls the path asks for (getting up), cached by path key. */
    protected double getMovePathSuccessProbability(MovePath path) {
        return pathRankerState.getPathSuccessProbabilities().computeIfAbsent(path.getKey(), k -> {
            double odds = Compute.oddsAbove(path.getEntity().getBasePilotingRoll().getValue());
            return path.getStepVector().stream().filter(s -> s.getType() == MoveStepType.GET_UP)
                    .mapToDouble(s -> odds).reduce(1.0, (a, b) -> a * b);
        });
    }

    /** Wading: a point per level of water depth along the path. */
    public double checkPathForHazards(MovePath path, Entity mover, Game game) {
        Board board = game.getBoard(mover);
        double hazard = 0;
        for (MoveStep step : path.getStepVector()) {
            Hex hex = board == null || step.getPosition() == null ? null : board.getHex(step.getPosition());
            hazard += hex == null ? 0 : hex.depth();
        }
        return hazard;
    }

    /** The target movement modifier the move earns. */
    protected double calculateMovementMod(MovePath path, Game game, List<Entity> enemies, StringBuilder formula) {
        int tmm = Compute.getTargetMovementModifier(path.getHexesMoved(), path.isJumping(), false, game).getValue();
        formula.append("tmm ").append(tmm);
        return tmm;
    }

    /** Minus two per hex side the end facing is turned away from the enemy's centre. */
    protected double calculateFacingMod(Entity mover, Game game, MovePath path, Coords enemyMedianPosition,
            Coords closestEnemyPosition, boolean squareUpOnClosestEnemy) {
        Coords toward = squareUpOnClosestEnemy ? closestEnemyPosition : enemyMedianPosition;
        Coords end = path.getFinalCoords();
        if (toward == null || end == null || toward.equals(end)) {
            return 0;
        }
        int off = Math.abs(end.direction(toward) - path.getFinalFacing()) % 6;
        return -2.0 * Math.min(off, 6 - off);
    }

    /** Closing in: minus the distance to the closest enemy, times hyper-aggression. */
    protected double calculateAggressionMod(Entity mover, MovePath path, Game game) {
        Coords end = path.getFinalCoords();
        int distance = getOwner().getEnemyEntities().stream().filter(e -> !e.isDestroyed()).map(Entity::getPosition)
                .filter(p -> p != null && end != null).mapToInt(end::distance).min().orElse(0);
        return -distance * owner.getBehaviorSettings().getHyperAggressionValue();
    }

    /** Minus a point per hex the closest enemy stands beyond the unit's longest reach. */
    protected double calculateCloseRangeIncentive(Entity mover, double distanceToClosestEnemy) {
        return -Math.max(0, distanceToClosestEnemy - owner.getMaxWeaponRange(mover));
    }

    /** Standing fast where the unit out-guns what it faces: a tenth of its damage, by the success chance. */
    protected double calculatePositionHoldMod(MovePath path, Game game, FiringPhysicalDamage damage,
            double damageTaken, double successProbability) {
        double dealt = damage == null ? 0 : damage.getMaximumDamageEstimate();
        return path.getHexesMoved() == 0 && dealt > damageTaken ? 0.1 * dealt * successProbability : 0;
    }

    /** Extra score terms by name, put into each path's scores. */
    protected Map<String, Double> doctrineScores() {
        return new HashMap<>();
    }

    /** Defend while withdrawing, otherwise engage. */
    protected CombatPosture resolvePosture(Game game, int entityId) {
        Entity unit = game.getEntity(entityId);
        return unit != null && isWithdrawing(unit) ? CombatPosture.DEFEND : CombatPosture.ENGAGE;
    }

    /** Whether the unit has moved this round. */
    protected boolean evaluateAsMoved(Entity entity) {
        return entity.isDone();
    }

    /** Share of enemy fire that still hits at the path's end: its movement modifier and cover against an average shot. */
    protected double incomingFireTerrainDiscount(MovePath path) {
        Entity mover = path.getEntity();
        Board board = mover.getGame() == null ? null : mover.getGame().getBoard(mover);
        Hex hex = board == null || path.getFinalCoords() == null ? null : board.getHex(path.getFinalCoords());
        int cover = hex == null ? 0 : hex.terrainLevel(Hex.WOODS) + hex.terrainLevel(Hex.JUNGLE)
                + (hex.containsTerrain(Hex.BUILDING) ? 1 : 0);
        int tmm = Compute.getTargetMovementModifier(path.getHexesMoved(), path.isJumping(), false, path.getGame()).getValue();
        return Compute.oddsAbove(AVERAGE_SHOT + tmm + cover) / Compute.oddsAbove(AVERAGE_SHOT);
    }

    /** Share of the mover's own fire that still hits after this move (attacker movement modifier). */
    protected double attackerMovementDamageDiscount(MovePath path) {
        int mod = Compute.getAttackerMovementModifier(path.getGame(), path.getEntity().getId(),
                path.getLastStepMovementType()).getValue();
        return Compute.oddsAbove(AVERAGE_SHOT + mod) / Compute.oddsAbove(AVERAGE_SHOT);
    }

    /** Whether the unit is pulling out under forced withdrawal. */
    protected boolean isWithdrawing(Entity entity) {
        return owner.isWithdrawing(entity);
    }
}
