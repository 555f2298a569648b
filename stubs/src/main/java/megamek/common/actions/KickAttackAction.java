/*
 * Plain stand-in for MegaMek's KickAttackAction: the to-hit number and damage of a 'Mek's kick
 * with leg 1 (left) or 2 (right).
 */
package megamek.common.actions;

import megamek.common.ToHitData;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Mek;
import megamek.common.units.Targetable;

/**
 * A kick.
 */
public final class KickAttackAction {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private KickAttackAction() {
    }

    /** Piloting plus the kick modifier; impossible for non-'Meks, prone kickers or a lost leg. */
    public static ToHitData toHit(Game game, int attackerId, Targetable target, int leg) {
        Entity ae = game.getEntity(attackerId);
        if (!(ae instanceof Mek mek) || ae.getCrew() == null || ae.isProne() || target == null
                || ae.getPosition() == null || target.getPosition() == null
                || ae.getPosition().distance(target.getPosition()) != 1
                || mek.isLocationBad(leg == RIGHT ? Mek.LOC_RLEG : Mek.LOC_LLEG)) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "cannot kick");
        }
        ToHitData toHit = new ToHitData(ae.getCrew().getPiloting(), "piloting skill");
        toHit.addModifier(Game.rulesManager.getRulesPhysical().getKickModifier(), "kick");
        return toHit;
    }

    /** A fifth of the kicker's tonnage. */
    public static int getDamageFor(Entity ae, int leg, boolean targetInfantry) {
        return (int) Math.floor(ae.getWeight() / 5);
    }
}
