/*
 * Plain stand-in for MegaMek's WeaponType: a weapon's damage (fixed, or by the cluster table for
 * missile racks), heat, range brackets, rack size and the ammo family it fires.
 */
package megamek.common.equipment;

import megamek.common.enums.TechBase;

/**
 * A kind of weapon.
 */
public class WeaponType extends EquipmentType {

    /** Damage marker of weapons whose hits come from the cluster hits table. */
    public static final int DAMAGE_BY_CLUSTERTABLE = -2;

    public static final EquipmentFlag F_ENERGY = EquipmentFlag.ENERGY;
    public static final EquipmentFlag F_BALLISTIC = EquipmentFlag.BALLISTIC;
    public static final EquipmentFlag F_MISSILE = EquipmentFlag.MISSILE;
    public static final EquipmentFlag F_ARTILLERY = EquipmentFlag.ARTILLERY;

    private final int damage;
    private final int heat;
    /** Minimum, short, medium and long range. */
    private final int[] ranges;
    private final int rackSize;
    private final AmmoType.AmmoTypeEnum ammoType;

    WeaponType(String internalName, String name, double tonnage, int criticals, double cost, int bv,
            TechBase techBase, int[] years, int damage, int heat, int[] ranges, int rackSize,
            AmmoType.AmmoTypeEnum ammoType, EquipmentFlag... flags) {
        super(internalName, name, tonnage, criticals, cost, bv, techBase, years, false, flags);
        this.damage = damage;
        this.heat = heat;
        this.ranges = ranges;
        this.rackSize = rackSize;
        this.ammoType = ammoType;
    }

    /** Damage per hit, or DAMAGE_BY_CLUSTERTABLE. */
    public int getDamage() {
        return damage;
    }

    /** Damage at that range in hexes: 0 beyond long range. */
    public int getDamage(int range) {
        return range > getLongRange() ? 0 : damage;
    }

    public int getHeat() {
        return heat;
    }

    public int getMinimumRange() {
        return ranges[0];
    }

    public int getShortRange() {
        return ranges[1];
    }

    public int getMediumRange() {
        return ranges[2];
    }

    public int getLongRange() {
        return ranges[3];
    }

    /** Missiles per salvo, or the autocannon's class. */
    public int getRackSize() {
        return rackSize;
    }

    /** The ammo family it fires, NA when it needs none. */
    public AmmoType.AmmoTypeEnum getAmmoType() {
        return ammoType;
    }
}
