/*
 * Plain stand-in for MegaMek's PathEnumerator: the candidate moves of every unit, by unit id. For
 * each unit it searches the hexes and facings it can reach on the ground (least MP first, within
 * run MP, or walk MP once it steps backwards) and by jumping, and keeps the cheapest legal path to
 * each hex and facing of each kind, plus standing still.
 */
package megamek.client.bot.princess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Candidate moves per unit.
 */
public class PathEnumerator {

    private static final MoveStepType[] GROUND = { MoveStepType.FORWARDS, MoveStepType.BACKWARDS,
        MoveStepType.TURN_LEFT, MoveStepType.TURN_RIGHT };
    private static final MoveStepType[] JUMP = { MoveStepType.FORWARDS, MoveStepType.TURN_LEFT,
        MoveStepType.TURN_RIGHT };

    private final Map<Integer, List<MovePath>> unitPaths = new HashMap<>();

    /** Works out the candidate moves of the unit: standing still, walking or running, and jumping. */
    public void recalculateMovesFor(Game game, Entity mover) {
        List<MovePath> paths = new ArrayList<>();
        MovePath still = new MovePath(game, mover);
        paths.add(still);
        if (mover.getPosition() != null && !mover.isImmobile()) {
            MovePath start = mover.isProne() ? still.copy().addStep(MoveStepType.GET_UP) : still;
            paths.addAll(search(start, GROUND, Math.max(mover.getRunMP(), start.getMpUsed())));
            if (!mover.isProne() && mover.getJumpMP() > 0) {
                paths.addAll(search(still.copy().addStep(MoveStepType.START_JUMP), JUMP, mover.getJumpMP()));
            }
        }
        unitPaths.put(mover.getId(), paths);
    }

    /**
     * The least-MP path to every hex, facing and backwards-or-not reached from start with those
     * steps within the budget, keeping per hex and facing the cheapest whole legal path.
     */
    private static List<MovePath> search(MovePath start, MoveStepType[] kinds, int budget) {
        Map<Object, MovePath> best = new HashMap<>();
        Map<MovePath.Key, MovePath> legal = new LinkedHashMap<>();
        PriorityQueue<MovePath> open = new PriorityQueue<>(Comparator.comparingInt(MovePath::getMpUsed));
        open.add(start);
        best.put(state(start), start);
        while (!open.isEmpty()) {
            MovePath p = open.poll();
            if (best.get(state(p)) != p) {
                continue;
            }
            // Paths come off the queue by MP, so the first legal one to a hex and facing is the cheapest.
            if (p.isMoveLegal()) {
                legal.putIfAbsent(p.getKey(), p);
            }
            for (MoveStepType kind : kinds) {
                MovePath next = p.copy().addStep(kind);
                if (!next.getLastStep().isLegal() || next.getMpUsed() > budget) {
                    continue;
                }
                Object state = state(next);
                MovePath known = best.get(state);
                if (known == null || known.getMpUsed() > next.getMpUsed()) {
                    best.put(state, next);
                    open.add(next);
                }
            }
        }
        legal.remove(new MovePath(start.getGame(), start.getEntity()).getKey());
        return new ArrayList<>(legal.values());
    }

    /** Search state: where the path ends and whether it stepped backwards (walk MP only). */
    private static Object state(MovePath p) {
        boolean back = p.getStepVector().stream().anyMatch(s -> s.getType() == MoveStepType.BACKWARDS);
        return List.of(p.getKey(), back);
    }

    /** Unit id to its candidate paths. */
    Map<Integer, List<MovePath>> getUnitPaths() {
        return unitPaths;
    }
}
