/*
 * Plain stand-in for MegaMek's weapon sort order: how a unit's weapons are listed, CUSTOM meaning
 * the player's own order.
 */
package megamek.common.enums;

/**
 * A weapon list ordering.
 */
public enum WeaponSortOrder {
    DEFAULT, CUSTOM;

    public boolean isCustom() {
        return this == CUSTOM;
    }
}
