/*
 * Plain stand-in for MegaMek's LosEffects: what lies between two hexes. This stand-in sees every
 * hex on the same board and adds no terrain modifier; the rules developer replaces the body.
 */
package megamek.common;

import megamek.common.board.Coords;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * Line of sight between an attacker and a target.
 */
public class LosEffects {

    private final boolean canSee;
    private final int modifier;

    private LosEffects(boolean canSee, int modifier) {
        this.canSee = canSee;
        this.modifier = modifier;
    }

    /** Line of sight from attackerPos to targetPos, for units at their live elevations. */
    public static LosEffects calculateLOS(Game game, Entity attacker, Targetable target, Coords attackerPos,
            Coords targetPos, boolean spotting) {
        return new LosEffects(attackerPos != null && targetPos != null, 0);
    }

    public boolean canSee() {
        return canSee;
    }

    /** To-hit modifier from intervening terrain. */
    public ToHitData losModifiers(Game game) {
        return new ToHitData(canSee ? modifier : ToHitData.IMPOSSIBLE, canSee ? "line of sight" : "no line of sight");
    }
}
