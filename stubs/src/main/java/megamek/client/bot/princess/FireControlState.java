/*
 * Plain stand-in for MegaMek's FireControlState: the bot's firing-phase state, here the order its
 * units shoot in.
 */
package megamek.client.bot.princess;

import java.util.LinkedList;

import megamek.common.units.Entity;

/**
 * A bot's firing state.
 */
public class FireControlState {

    private final LinkedList<Entity> orderedFiringEntities = new LinkedList<>();

    /** The live shooting order. */
    public LinkedList<Entity> getOrderedFiringEntities() {
        return orderedFiringEntities;
    }
}
