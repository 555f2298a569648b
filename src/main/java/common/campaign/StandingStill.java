/*
 * The standing-still rule for the garrison bots: when the game's option is on, a unit that could
 * move but spent no MP this round is easier to hit, a target movement modifier of -1 instead of 0.
 */
package common.campaign;

import megamek.common.compute.Compute;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;
import megamek.common.units.EntityMovementType;

/**
 * Whether standing still counts in a game, which units it counts for, and the target movement
 * modifier that follows.
 */
public final class StandingStill {

    /** The game option that puts the rule in force. */
    public static final String OPTION = "tacops_standing_still";

    private StandingStill() {
    }

    public static boolean on(final Game game) {
        return game.getOptions().booleanOption(OPTION);
    }

    /** A unit that could have moved and is on the ground: the immobile and the airborne don't stand still. */
    public static boolean canStandStill(final Entity unit) {
        return !unit.isImmobile() && !unit.isAirborne();
    }

    /**
     * @return the unit's target movement modifier from its move this round, -1 when it stood still
     * under the rule, or {@code fallback} when it can't be worked out.
     */
    public static int targetModifier(final Game game, final Entity unit, final int fallback) {
        try {
            if ((unit.mpUsed == 0) && on(game) && canStandStill(unit)) {
                return -1;
            }
            return Compute.getTargetMovementModifier(unit.delta_distance,
                    unit.moved == EntityMovementType.MOVE_JUMP, unit.isAirborne(), game).getValue();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /** @return -1 for a path that spends no MP when standing still counts for its unit, else 0. */
    public static int ofPath(final MovePath path, final Game game) {
        return (path.getMpUsed() == 0) && on(game) && canStandStill(path.getEntity()) ? -1 : 0;
    }
}
