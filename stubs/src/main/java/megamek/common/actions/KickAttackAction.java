/*
 * Plain stand-in for MegaMek's KickAttackAction: a 'Mek's kick with leg 1 (left) or 2 (right) at
 * an adjacent unit in its front arc, its to-hit number and its damage.
 */
package megamek.common.actions;

import megamek.common.Hex;
import megamek.common.LosEffects;
import megamek.common.ToHitData;
import megamek.common.board.Board;
import megamek.common.compute.Compute;
import megamek.common.compute.ComputeArc;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Mek;
import megamek.common.units.Targetable;

/**
 * A kick.
 */
public class KickAttackAction implements EntityAction {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private final int entityId;
    private final int targetId;
    private final int leg;

    /** A kick of that unit at the unit targetId with that leg. */
    public KickAttackAction(int entityId, int targetId, int leg) {
        this.entityId = entityId;
        this.targetId = targetId;
        this.leg = leg;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getLeg() {
        return leg;
    }

    /** The kicking leg's location. */
    static int legLocation(int leg) {
        return leg == RIGHT ? Mek.LOC_RLEG : Mek.LOC_LLEG;
    }

    /**
     * Piloting plus the kick modifier, attacker and target movement, leg actuator hits (upper
     * and lower leg 2, foot 1), a prone (-2) or immobile (-4) target and the target hex's cover.
     * Impossible unless a standing biped 'Mek with a working hip kicks a unit in the next hex
     * within one level, in its front arc.
     */
    public static ToHitData toHit(Game game, int attackerId, Targetable target, int leg) {
        Entity ae = game.getEntity(attackerId);
        int loc = legLocation(leg);
        Board board = ae == null ? null : game.getBoard(ae);
        if (!(ae instanceof Mek mek) || !(target instanceof Entity te) || board == null
                || ae.getCrew() == null || !ae.getCrew().isActive() || ae.isProne() || ae.isShutDown()
                || ae.getPosition() == null || te.getPosition() == null || te.getBoardId() != ae.getBoardId()
                || ae.getPosition().distance(te.getPosition()) != 1 || te.isDestroyed() || te.isDoomed()
                || mek.isLocationBad(loc) || mek.getHitCriticals(Mek.ACTUATOR_HIP, loc) > 0
                || Math.abs(level(board, te) - level(board, ae)) > 1
                || !ComputeArc.isInArc(ae.getPosition(), ae.getFacing(), te.getPosition(), ComputeArc.ARC_FORWARD)) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "cannot kick");
        }
        ToHitData toHit = new ToHitData(ae.getCrew().getPiloting(), "piloting skill");
        toHit.addModifier(Game.rulesManager.getRulesPhysical().getKickModifier(), "kick");
        toHit.addModifier(Compute.getAttackerMovementModifier(game, attackerId).getValue(), "attacker movement");
        toHit.addModifier(Compute.getTargetMovementModifier(game, te).getValue(), "target movement");
        toHit.addModifier(te.isProne() ? -2 : 0, "target prone");
        toHit.addModifier(2 * (mek.getHitCriticals(Mek.ACTUATOR_UPPER_LEG, loc)
                + mek.getHitCriticals(Mek.ACTUATOR_LOWER_LEG, loc)) + mek.getHitCriticals(Mek.ACTUATOR_FOOT, loc),
                "leg actuator damage");
        toHit.addModifier(LosEffects.coverOf(board.getHex(te.getPosition())), "target in cover");
        return toHit;
    }

    private static int level(Board board, Entity e) {
        Hex h = board.getHex(e.getPosition());
        return (h == null ? 0 : h.getLevel()) + e.getElevation();
    }

    /** A fifth of the kicker's tonnage, halved for each upper or lower leg actuator hit in that leg. */
    public static int getDamageFor(Entity ae, int leg, boolean targetInfantry) {
        int damage = (int) Math.floor(ae.getWeight() / 5);
        if (ae instanceof Mek mek) {
            int loc = legLocation(leg);
            damage >>= mek.getHitCriticals(Mek.ACTUATOR_UPPER_LEG, loc)
                    + mek.getHitCriticals(Mek.ACTUATOR_LOWER_LEG, loc);
        }
        return damage;
    }
}
