/*
 * Plain stand-in for MegaMek's path ranker state: what a ranker caches between paths, here the
 * success chance of each path by its key.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.Map;

import megamek.common.moves.MovePath;

/**
 * A ranker's cache.
 */
public class PathRankerState {

    private final Map<MovePath.Key, Double> pathSuccessProbabilities = new HashMap<>();

    public Map<MovePath.Key, Double> getPathSuccessProbabilities() {
        return pathSuccessProbabilities;
    }
}
