/*
 * Plain stand-in for MegaMek's AmmoMounted: an ammo bin, loaded full when mounted.
 */
package megamek.common.equipment;

import megamek.common.units.Entity;

/**
 * An ammo bin on a unit.
 */
public class AmmoMounted extends Mounted<AmmoType> {

    public AmmoMounted(Entity entity, AmmoType type) {
        super(entity, type);
        shotsLeft = type.getShots();
        originalShots = shotsLeft;
    }
}
