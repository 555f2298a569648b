/*
 * Plain stand-in for MegaMek's LosEffects: what lies between two hexes. The line runs through the
 * hexes between the two (a straight hex line; where it runs along a hex edge the side that hides
 * less counts) from the attacker's height to the target's, both from the hex level plus the unit's
 * live elevation and height. Ground or a building rising above the line blocks it; woods, jungle
 * and smoke the line passes through add their cover (light 1, heavy 2) and three points block.
 */
package megamek.common;

import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * Line of sight between an attacker and a target.
 */
public class LosEffects {

    /** Cover points that block sight. */
    private static final int BLOCKING_COVER = 3;

    private final boolean canSee;
    private final int cover;
    private final int targetCover;

    private LosEffects(boolean canSee, int cover, int targetCover) {
        this.canSee = canSee;
        this.cover = cover;
        this.targetCover = targetCover;
    }

    /**
     * Line of sight from attackerPos to targetPos, for the attacker and target at their live
     * elevations (the positions may be hypothetical). None between boards or from or to water
     * deep enough to hide the unit.
     */
    public static LosEffects calculateLOS(Game game, Entity attacker, Targetable target, Coords attackerPos,
            Coords targetPos, boolean spotting) {
        Board board = attacker == null ? null : game.getBoard(attacker.getBoardId());
        if (board == null || target == null || !board.contains(attackerPos) || !board.contains(targetPos)
                || target.getBoardId() != attacker.getBoardId()) {
            return new LosEffects(false, 0, 0);
        }
        Hex toHex = board.getHex(targetPos);
        int targetTop = target instanceof Entity e ? e.getElevation() + e.height()
                : toHex.terrainLevel(Hex.BUILDING);
        int attackerTop = attacker.getElevation() + attacker.height();
        if (attackerTop < 0 || targetTop < 0) {
            return new LosEffects(false, 0, 0);
        }
        double from = board.getHex(attackerPos).getLevel() + attackerTop;
        double to = toHex.getLevel() + targetTop;
        int targetCover = target instanceof Entity ? coverOf(toHex) : 0;
        LosEffects a = trace(board, attackerPos, targetPos, from, to, 1e-6, targetCover);
        LosEffects b = trace(board, attackerPos, targetPos, from, to, -1e-6, targetCover);
        return !a.canSee || (b.canSee && b.cover < a.cover) ? b : a;
    }

    /** Follows the hex line (nudged to one side of hex edges) between the two hexes. */
    private static LosEffects trace(Board board, Coords a, Coords b, double from, double to, double nudge,
            int targetCover) {
        int n = a.distance(b);
        double az = a.cubeZ() + nudge;
        double bz = b.cubeZ() + nudge;
        int cover = 0;
        for (int i = 1; i < n; i++) {
            double t = (double) i / n;
            Coords c = Coords.ofCube(a.getX() + (b.getX() - a.getX()) * t, az + (bz - az) * t);
            Hex h = board.getHex(c);
            double line = from + (to - from) * t;
            if (h == null || h.getLevel() + h.terrainLevel(Hex.BUILDING) > line) {
                return new LosEffects(false, 0, 0);
            }
            int foliage = h.containsTerrain(Hex.FOLIAGE_ELEV) ? h.terrainLevel(Hex.FOLIAGE_ELEV) : 2;
            if (h.getLevel() + foliage > line) {
                cover += coverOf(h);
            }
        }
        return new LosEffects(cover < BLOCKING_COVER, cover, targetCover);
    }

    /** Cover the hex gives: woods or jungle by level, smoke 2 when heavy (2 or 4) else 1. */
    public static int coverOf(Hex h) {
        int smoke = h.terrainLevel(Hex.SMOKE);
        return h.terrainLevel(Hex.WOODS) + h.terrainLevel(Hex.JUNGLE)
                + (smoke == 0 ? 0 : (smoke == 2 || smoke == 4) ? 2 : 1);
    }

    public boolean canSee() {
        return canSee;
    }

    /** To-hit modifier of the cover between, plus the cover of the target's own hex. */
    public ToHitData losModifiers(Game game) {
        if (!canSee) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "no line of sight");
        }
        ToHitData mods = new ToHitData(0, "line of sight");
        mods.addModifier(cover, "intervening cover");
        mods.addModifier(targetCover, "target in cover");
        return mods;
    }
}
