/*
 * A Princess honor utility that never treats an enemy as broken and keeps no record of targets.
 */
package common.campaign;

import megamek.client.bot.princess.HonorUtil;
import megamek.common.units.Targetable;

/**
 * An honor utility under which no enemy is ever broken.
 */
public class GarrisonHonor extends HonorUtil {

	@Override
	public boolean isEnemyBroken(final int entityId, final int playerId, final boolean forcedWithdrawal) {
		return false;
	}

	/**
	 * Ignores every call, so no target is ever marked.
	 */
	public void checkEnemyBroken(final Targetable target, final boolean forcedWithdrawal) {
		// nothing to track: no enemy is ever broken
	}
}
