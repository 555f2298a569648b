/*
 * Records each unit's custom weapon order when start is called, keyed by unit id as a string, and
 * later compares units' current orders with those snapshots. start must run first for a unit,
 * because keepChanges ignores units whose external id was never recorded. Changed, non-empty
 * orders go to WeaponOrderHandler and the snapshot moves forward, so a second keepChanges with no
 * new edits stores nothing. The order file is saved on every call regardless. ownUnits gathers the
 * local player's units to pass in.
 */
package client;

import common.util.MWLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import megamek.client.Client;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.weapons.handlers.WeaponOrderHandler;

/**
 * Tracks the custom weapon orders of the player's units and saves the ones the
 * player changed into MegaMek's weapon order file.
 */
public final class WeaponOrders {
    /** The tracked units, keyed by unit id, with each one's custom order when it was started. */
    private final Map<String, Map<Integer, Integer>> snapshots = new HashMap<>();
    
    /** Loads the unit's default custom weapon order and records it for the given unit id. */
    public void start(final Entity entity, final int unitId) {
        try {
            // A failure is logged, and the snapshot is still taken from whatever order the unit
            // holds.
            entity.loadDefaultCustomWeaponOrder();
        } catch (final RuntimeException ex) {
            MWLogger.errLog(ex);
        }
        
        // The int id is stored as a string so it matches getExternalIdAsString in keepChanges; a
        // repeated id overwrites the earlier snapshot.
        snapshots.put(Integer.toString(unitId), customOrder(entity));
    }

    /**
     * Stores the weapon order of every tracked unit whose order changed since it
     * was recorded (an empty custom order is skipped), then saves the weapon
     * order file.
     *
     * @return the number of units whose order was stored
     */
    public int keepChanges(final Collection<Entity> units) {
        int kept = 0;
        
        for (final Entity unit : units) {
            try {
                final String id = unit.getExternalIdAsString();
                if ((id != null) && snapshots.containsKey(id)) {
                    
                    final Map<Integer, Integer> now = customOrder(unit);
                    // Stores an order that differs from its snapshot unless it is an empty map; a
                    // move from custom to non-custom (now is null) counts as a change and is
                    // stored with an empty map.
                    if (!Objects.equals(now, snapshots.get(id)) && ((now == null) || !now.isEmpty())) {
                        WeaponOrderHandler.setWeaponOrder(unit.getChassis(), unit.getModel(),
                                unit.getWeaponSortOrder(), (now == null) ? new HashMap<>() : now);
                        
                        // Moving the snapshot forward stops the same change from being counted
                        // again.
                        snapshots.put(id, now);
                        kept++;
                    }
                }
            } catch (final RuntimeException ex) {
                // A failure on one unit is logged, and the loop goes on with the rest.
                MWLogger.errLog(ex);
            }
        }
        
        try {
            // Saved even when no unit was stored.
            WeaponOrderHandler.saveWeaponOrderFile();
        } catch (final Exception ex) {
            MWLogger.errLog("Couldn't save the weapon orders");
            MWLogger.errLog(ex);
        }
        
        return kept;
    }
    
    /** The local player's units in the game, both in and out of play. */
    public static List<Entity> ownUnits(final Client client) {
        final List<Entity> units = new ArrayList<>();
        
        if ((client == null) || (client.getGame() == null)) {
            return units;
        }
        
        final Game game = client.getGame();
        final int me = client.getLocalPlayerNumber();
        // all is a separate list, so the out-of-game units are added to it and not to the list the
        // game returned.
        final List<Entity> all = new ArrayList<>(game.getEntitiesVector());
        all.addAll(game.getOutOfGameEntitiesVector());
        
        for (final Entity unit : all) {
            if ((unit != null) && (unit.getOwnerId() == me)) {
                units.add(unit);
            }
        }
        
        return units;
    }
    
    /** A copy of the unit's custom weapon order, or {@code null} when it does not use a custom order. */
    static Map<Integer, Integer> customOrder(final Entity entity) {
        // A custom sort order with no map counts as not custom, and null is returned.
        if (entity.getWeaponSortOrder().isCustom() && (entity.getCustomWeaponOrder() != null)) {
            return new HashMap<>(entity.getCustomWeaponOrder());
        }
        
        return null;
    }
}
