/*
 * Plain stand-in for MegaMek's IHonorUtil: whether an enemy has broken and is fleeing.
 */
package megamek.client.bot.princess;

/**
 * Tracks broken enemies.
 */
public interface IHonorUtil {

    /** Whether that player's forces are broken, as seen by the bot player. */
    boolean isEnemyBroken(int entityId, int playerId, boolean forcedWithdrawal);
}
