/*
 * Plain stand-in for MegaMek's MutualSupportPathRanker: the path ranker of Caspar bots, ranking as
 * the basic ranker does and keeping each unit within support range of the rest of its force.
 */
package megamek.client.bot.princess;

import java.util.List;

import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Caspar's path ranker.
 */
public class MutualSupportPathRanker extends BasicPathRanker {

    /** Hexes from the nearest friend within which a unit counts as supported. */
    private static final int SUPPORT_RANGE = 3;

    public MutualSupportPathRanker(Princess owner) {
        super(owner);
    }

    /** The basic term, less a point per hex the path ends beyond support range of the nearest friend. */
    @Override
    protected double calculateMovementMod(MovePath path, Game game, List<Entity> enemies, StringBuilder formula) {
        Coords end = path.getFinalCoords();
        int nearest = getOwner().getEntitiesOwned().stream()
                .filter(f -> f != path.getEntity() && f.getPosition() != null && end != null)
                .mapToInt(f -> f.getPosition().distance(end)).min().orElse(0);
        formula.append(", support ").append(nearest);
        return super.calculateMovementMod(path, game, enemies, formula) - Math.max(0, nearest - SUPPORT_RANGE);
    }
}
