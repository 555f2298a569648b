/*
 * Plain stand-in for MegaMek's BotMemory: what a bot remembers between turns - here the ids of
 * its withdrawing units that were attacked and so may shoot back.
 */
package megamek.client.bot.princess;

import java.util.HashSet;
import java.util.Set;

/**
 * A bot's memory.
 */
public class BotMemory {

    private final Set<Integer> attackedWhileFleeingIds = new HashSet<>();

    /** Whether that withdrawing unit may fire. */
    public boolean isAttackedWhileFleeing(int entityId) {
        return attackedWhileFleeingIds.contains(entityId);
    }
}
