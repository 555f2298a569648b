/*
 * Plain stand-in for MegaMek's AmmoMounted: an ammo bin, loaded full when mounted.
 */
package megamek.common.equipment;

/**
 * An ammo bin on a unit.
 */
public class AmmoMounted extends Mounted<AmmoType> {

    public AmmoMounted(AmmoType type) {
        super(type);
        shotsLeft = type.getShots();
        originalShots = shotsLeft;
    }
}
