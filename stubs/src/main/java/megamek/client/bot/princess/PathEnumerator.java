/*
 * Plain stand-in for MegaMek's PathEnumerator: the candidate moves of every unit, by unit id. This
 * stand-in lists, for each unit, the path of standing still; move generation is the rules
 * developer's.
 */
package megamek.client.bot.princess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Candidate moves per unit.
 */
public class PathEnumerator {

    private final Map<Integer, List<MovePath>> unitPaths = new HashMap<>();

    /** Works out the candidate moves of the unit. */
    public void recalculateMovesFor(Game game, Entity mover) {
        unitPaths.put(mover.getId(), List.of(new MovePath(game, mover)));
    }

    /** Unit id to its candidate paths. */
    Map<Integer, List<MovePath>> getUnitPaths() {
        return unitPaths;
    }
}
