/*
 * Plain stand-in for MegaMek's EquipmentType: the common data of weapons, ammo and other
 * equipment (names, weight, slots, price, battle value, tech base, introduction years, flags),
 * and the look-up of the catalogue by internal or display name.
 */
package megamek.common.equipment;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import megamek.common.enums.TechBase;
import megamek.common.units.Entity;

/**
 * A kind of equipment, shared by every unit that mounts it.
 */
public abstract class EquipmentType {

    private final String internalName;
    private final String name;
    private final double tonnage;
    private final int criticals;
    private final double cost;
    private final int bv;
    private final TechBase techBase;
    private final int introYear;
    private final int clanIntroYear;
    private final Set<EquipmentFlag> flags;
    private final boolean explosive;

    /**
     * @param years Inner Sphere then Clan introduction year; one year serves both
     */
    protected EquipmentType(String internalName, String name, double tonnage, int criticals,
            double cost, int bv, TechBase techBase, int[] years, boolean explosive,
            EquipmentFlag... flags) {
        this.internalName = internalName;
        this.name = name;
        this.tonnage = tonnage;
        this.criticals = criticals;
        this.cost = cost;
        this.bv = bv;
        this.techBase = techBase;
        introYear = years[0];
        clanIntroYear = years[years.length - 1];
        this.explosive = explosive;
        this.flags = flags.length == 0 ? EnumSet.noneOf(EquipmentFlag.class) : EnumSet.of(flags[0], flags);
    }

    /** The catalogue entry with that internal or display name (any case), or null. */
    public static EquipmentType get(String name) {
        return name == null ? null : EquipmentCatalogue.BY_NAME.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public String getInternalName() {
        return internalName;
    }

    public String getName() {
        return name;
    }

    public double getTonnage(Entity entity) {
        return tonnage;
    }

    /** Critical slots it fills. */
    public int getCriticalSlots() {
        return criticals;
    }

    /** Price of the given size (1.0 = one item, or one ton of ammo). */
    public double getCost(Entity entity, boolean isArmored, int location, double size) {
        return cost * size;
    }

    public int getBV() {
        return bv;
    }

    public TechBase getTechBase() {
        return techBase;
    }

    public boolean hasFlag(EquipmentFlag flag) {
        return flags.contains(flag);
    }

    /** Whether it is in production by that year, by Clan or by Inner Sphere dates. */
    public boolean isAvailableIn(int year, boolean clanDates) {
        return year >= (clanDates ? clanIntroYear : introYear);
    }

    /** Whether a critical hit on this mount sets off an explosion. */
    public boolean isExplosive(Mounted<?> mounted) {
        return explosive;
    }
}
