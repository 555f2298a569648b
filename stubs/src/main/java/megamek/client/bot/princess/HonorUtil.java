/*
 * Plain stand-in for MegaMek's HonorUtil: tells whether an enemy has broken; this stand-in takes
 * no enemy as broken.
 */
package megamek.client.bot.princess;

/**
 * Broken-enemy tracking.
 */
public class HonorUtil implements IHonorUtil {

    @Override
    public boolean isEnemyBroken(int entityId, int playerId, boolean forcedWithdrawal) {
        return false;
    }
}
