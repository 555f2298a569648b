/*
 * Plain stand-in for MegaMek's PathRanker: what ranks a bot unit's candidate moves.
 */
package megamek.client.bot.princess;

import java.util.List;
import java.util.TreeSet;

import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Ranks move paths.
 */
public interface PathRanker {

    /** The rankers a bot keeps. */
    enum PathRankerType {
        Basic
    }

    /** The paths ranked, best first. */
    TreeSet<RankedPath> rankPaths(List<MovePath> movePaths, Game game, int maxRange, double fallTolerance,
            List<Entity> enemies, List<Entity> friends);
}
