/*
 * Adds a fixed penalty to a garrison path score for each of two conditions: a 1-2 hex jump that
 * lands near an enemy, and a path the given UnmovedEnemyCaution judges flankable. penalty combines
 * both checks, and each is gated by a flag read once when the class loads; any value except false,
 * in any case, leaves a check on.
 */
package common.campaign;

import java.util.List;

import megamek.common.board.Coords;
import megamek.common.moves.MovePath;
import megamek.common.units.EjectedCrew;
import megamek.common.units.Entity;

/**
 * Penalties applied on top of a garrison's path score: short jumps near enemies and paths that
 * leave the unit flankable. Each check can be turned off with a system property.
 */
public final class GarrisonVetoes {

    /** Whether short jumps near enemies are penalized ({@code mekwars.garrison.vetoShortJump}). */
    public static final boolean SHORT_JUMP =
            !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.vetoShortJump", "true"));

    /** Whether flankable paths are penalized ({@code mekwars.garrison.vetoFlank}). */
    public static final boolean FLANK =
            !"false".equalsIgnoreCase(System.getProperty("mekwars.garrison.vetoFlank", "true"));

    /** The breakdown key this check contributes under. */
    public static final String SCORE = "garrisonVeto";

    /** The penalty added for each vetoed condition. */
    public static final double VETO = 2000;

    /** How close an enemy must be to the landing hex for a short jump to be vetoed. */
    static final int SHORT_JUMP_RANGE = 12;

    /** Range used for the flank check. */
    public static final int FLANK_RANGE = 3;

    private GarrisonVetoes() {
    }

    /**
     * @return whether {@code path} is a jump of 1-2 hexes that ends within
     * {@link #SHORT_JUMP_RANGE} of an on-board enemy (ejected crews ignored).
     */
    public static boolean shortHop(MovePath path, List<Entity> enemies) {
        // Walking paths, paths with no end hex and jumps outside 1-2 hexes never count.
        if ((path == null) || !path.isJumping() || (path.getFinalCoords() == null)) {
            return false;
        }
        int hexes = path.getHexesMoved();
        if ((hexes < 1) || (hexes > 2)) {
            return false;
        }
        Coords end = path.getFinalCoords();
        for (Entity e : enemies) {
            // Ejected crews and enemies with no position or off the board are ignored. The first
            // enemy in range decides: one 12 hexes from the landing hex counts, one 13 away does
            // not.
            if ((e == null) || (e instanceof EjectedCrew) || (e.getPosition() == null) || e.isOffBoard()) {
                continue;
            }
            if (e.getPosition().distance(end) <= SHORT_JUMP_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The total penalty this applies, so it can be folded into a score and shown in the breakdown.
     */
    public static double penalty(MovePath path, List<Entity> enemies, UnmovedEnemyCaution caution) {
        // The penalties add up, so a short hop that is also flankable costs 4000; a null caution
        // skips the flank check.
        double penalty = 0;
        if (SHORT_JUMP && shortHop(path, enemies)) {
            penalty += VETO;
        }
        if (FLANK && (caution != null) && caution.flankable(path)) {
            penalty += VETO;
        }
        return penalty;
    }
}
