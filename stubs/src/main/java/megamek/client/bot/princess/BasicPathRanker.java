/*
 * Plain stand-in for MegaMek's BasicPathRanker: ranks each candidate move of a bot unit by adding
 * up score terms - the chance to complete it, hazards, the damage it can deal and take at the end
 * hex, facing, aggression, close range and holding position - and the doctrine terms subclasses
 * add. The terms here are plain; the bot developer refines them.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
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

    private final Princess owner;
    private final PathEnumerator pathEnumerator;
    private final PathRankerState pathRankerState = new PathRankerState();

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
        Coords friendsCoords = friends.stream().map(Entity::getPosition).filter(p -> p != null).findFirst()
                .orElse(null);
        TreeSet<RankedPath> ranked = new TreeSet<>();
        for (MovePath path : movePaths) {
            ranked.add(rankPath(path, game, maxRange, fallTolerance, enemies, friendsCoords));
        }
        return ranked;
    }

    /** The path's rank: its expected damage exchange times its success chance, plus every other term. */
    protected RankedPath rankPath(MovePath path, Game game, int maxRange, double fallTolerance, List<Entity> enemies,
            Coords friendsCoords) {
        Entity mover = path.getEntity();
        Coords end = path.getFinalCoords();
        double success = getMovePathSuccessProbability(path);
        double fallMod = (1 - success) * mover.getWeight();
        double hazards = checkPathForHazards(path, mover, game);
        FiringPhysicalDamage out = new FiringPhysicalDamage();
        double in = 0;
        Entity closest = null;
        for (Entity enemy : enemies) {
            if (enemy.getPosition() == null || end == null || enemy.isDestroyed()) {
                continue;
            }
            int range = end.distance(enemy.getPosition());
            closest = (closest == null || range < end.distance(closest.getPosition())) ? enemy : closest;
            out.firingDamage = Math.max(out.firingDamage,
                    FireControl.getMaxDamageAtRange(mover, range, false, false) * attackerMovementDamageDiscount(path));
            in += FireControl.getMaxDamageAtRange(enemy, range, false, false) * incomingFireTerrainDiscount(path);
        }
        double distance = closest == null ? 0 : end.distance(closest.getPosition());
        double damage = out.getMaximumDamageEstimate() * owner.getBehaviorSettings().getBraveryValue() - in;
        double rank = success * damage - fallMod - hazards
                + calculateMovementMod(path, game, enemies, new StringBuilder())
                + calculateFacingMod(mover, game, path, closest == null ? null : closest.getPosition(), friendsCoords,
                        closest != null && closest.isDone())
                + calculateAggressionMod(mover, path, game)
                + calculateCloseRangeIncentive(mover, distance)
                + calculatePositionHoldMod(path, game, out, damage, distance);
        Map<String, Double> doctrine = doctrineScores();
        for (double term : doctrine.values()) {
            rank += term;
        }
        resolvePosture(game, mover.getId());
        RankedPath ranked = new RankedPath(rank, path, "rank");
        ranked.getScores().put("successProbability", success);
        ranked.getScores().put("fallMod", fallMod);
        ranked.getScores().put("damageExpectedPath", out.getMaximumDamageEstimate());
        ranked.getScores().putAll(doctrine);
        ranked.setExpectedDamage(out.getMaximumDamageEstimate());
        return ranked;
    }

    /** Chance the path is completed without a failed roll, cached by path key. */
    protected double getMovePathSuccessProbability(MovePath path) {
        return pathRankerState.getPathSuccessProbabilities().computeIfAbsent(path.getKey(), k -> 1.0);
    }

    public double checkPathForHazards(MovePath path, Entity mover, Game game) {
        return 0;
    }

    protected double calculateMovementMod(MovePath path, Game game, List<Entity> enemies, StringBuilder formula) {
        return 0;
    }

    protected double calculateFacingMod(Entity mover, Game game, MovePath path, Coords closestEnemy,
            Coords friendsCoords, boolean enemyHasMoved) {
        return 0;
    }

    /** Closing in: minus the distance to the closest enemy, times hyper-aggression. */
    protected double calculateAggressionMod(Entity mover, MovePath path, Game game) {
        Coords end = path.getFinalCoords();
        int distance = getOwner().getEnemyEntities().stream().map(Entity::getPosition)
                .filter(p -> p != null && end != null).mapToInt(end::distance).min().orElse(0);
        return -distance * owner.getBehaviorSettings().getHyperAggressionValue();
    }

    protected double calculateCloseRangeIncentive(Entity mover, double distanceToClosestEnemy) {
        return 0;
    }

    protected double calculatePositionHoldMod(MovePath path, Game game, FiringPhysicalDamage damage,
            double damageExchange, double distanceToClosestEnemy) {
        return 0;
    }

    /** Extra score terms by name, added to each path's rank and scores. */
    protected Map<String, Double> doctrineScores() {
        return new HashMap<>();
    }

    protected CombatPosture resolvePosture(Game game, int entityId) {
        return CombatPosture.ENGAGE;
    }

    /** Whether the unit has moved this round. */
    protected boolean evaluateAsMoved(Entity entity) {
        return entity.isDone();
    }

    /** Share of enemy fire the path's end lets through. */
    protected double incomingFireTerrainDiscount(MovePath path) {
        return 1.0;
    }

    /** Multiplier on the mover's own damage after this move. */
    protected double attackerMovementDamageDiscount(MovePath path) {
        return 1.0;
    }

    /** Whether the unit is pulling out under forced withdrawal. */
    protected boolean isWithdrawing(Entity entity) {
        return owner.getBehaviorSettings().isForcedWithdrawal() && entity.isCrippled(true);
    }
}
