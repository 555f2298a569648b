/*
 * Plain stand-in for MegaMek's UnitBehavior: what a bot unit is doing - withdrawing when it is
 * crippled under forced withdrawal, otherwise heading to its destination (the enemy).
 */
package megamek.client.bot.princess;

import megamek.common.units.Entity;

/**
 * Unit behaviour tracking.
 */
public class UnitBehavior {

    /** What a unit is doing. */
    public enum BehaviorType {
        ForcedWithdrawal, MoveToDestination, NoPathToDestination
    }

    public BehaviorType getBehaviorType(Entity entity, Princess owner) {
        return owner.isWithdrawing(entity) ? BehaviorType.ForcedWithdrawal : BehaviorType.MoveToDestination;
    }
}
