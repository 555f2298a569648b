/*
 * Plain stand-in for MegaMek's WeaponMounted: a mounted weapon and the ammo bin it feeds from.
 */
package megamek.common.equipment;

/**
 * A weapon on a unit.
 */
public class WeaponMounted extends Mounted<WeaponType> {

    private AmmoMounted linkedAmmo;

    public WeaponMounted(WeaponType type) {
        super(type);
    }

    /** The bin it fires from, null for weapons that need none or have none left. */
    public AmmoMounted getLinkedAmmo() {
        return linkedAmmo;
    }

    /** Feeds the weapon from that bin; the bin must fit the weapon. */
    public void setLinkedAmmo(AmmoMounted ammo) {
        if (ammo != null && !ammo.getType().fits(getType())) {
            throw new IllegalArgumentException(ammo.getName() + " does not fit " + getName());
        }
        linkedAmmo = ammo;
    }

    /** Heat it makes when fired. */
    public int getCurrentHeat() {
        return getType().getHeat();
    }
}
