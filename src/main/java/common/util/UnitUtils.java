/*
 * What the repair and reload prices read off a unit: whether a damaged slot can be worked on yet,
 * the names the price keys take, whether a part is the engine or out of order, how many slots a
 * part fills, the target number of a repair job, and an ammo bin's full load.
 */
package common.util;

import megamek.common.CriticalSlot;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.Mounted;
import megamek.common.units.Entity;
import megamek.common.units.Mek;

/**
 * Unit facts for {@link RepairCosts}.
 */
public final class UnitUtils {

    /** The tech grades 0 to 3, as the price keys name them. */
    private static final String[] TECHS = { "Green", "Regular", "Veteran", "Elite" };

    /** The job slot RepairCosts gives a structure job (13 and 14 are front and rear armour). */
    private static final int STRUCTURE_SLOT = 15;

    private UnitUtils() {
    }

    /**
     * Whether a slot can't be worked on: one in a location with no structure left waits for the
     * structure to be rebuilt, and one not on the unit has nothing to repair.
     */
    public static boolean isNonRepairableCrit(final Entity unit, final CriticalSlot cs) {
        int loc = locationOf(unit, cs);
        return (loc == Entity.LOC_NONE) || unit.isLocationBad(loc);
    }

    /** The armour type of a location, for the {@code CostPoint<name>} key. */
    public static String getArmorShortName(final Entity unit, final int location) {
        return shortName(unit.getArmorType(location));
    }

    /** The structure type of a unit, for the {@code CostPoint<name>IS} key. */
    public static String getInternalShortName(final Entity unit) {
        return shortName(unit.getStructureType());
    }

    /** A type's name as the price keys write it, letters and digits only: "Ferro-Fibrous" gives FerroFibrous. */
    private static String shortName(final String type) {
        return type.replaceAll("[^A-Za-z0-9]", "");
    }

    public static boolean isEngineCrit(final CriticalSlot cs) {
        return (cs != null) && (cs.getType() == CriticalSlot.TYPE_SYSTEM) && (cs.getIndex() == Mek.SYSTEM_ENGINE);
    }

    /**
     * Whether the part in a slot is out of order, so it is replaced rather than repaired: equipment
     * that is destroyed or missing, or a system with the hits that knock it out (three for the
     * engine, two for the gyro and the sensors, one for the rest).
     */
    public static boolean isDestroyedOrDamaged(final Entity unit, final CriticalSlot cs) {
        if (cs.getType() != CriticalSlot.TYPE_SYSTEM) {
            return (cs.getMount() != null) && (cs.getMount().isDestroyed() || cs.getMount().isMissing());
        }
        int system = cs.getIndex();
        int disabling = system == Mek.SYSTEM_ENGINE ? Mek.ENGINE_HITS_TO_DESTROY
                : (system == Mek.SYSTEM_GYRO) || (system == Mek.SYSTEM_SENSORS) ? 2 : 1;
        return (unit instanceof Mek) && (((Mek) unit).getHitCriticals(system) >= disabling);
    }

    /** @return the name of tech grade 0 to 3, for the {@code <name>TechRepairCost} key. */
    public static String techDescription(final int techType) {
        return TECHS[techType];
    }

    /**
     * The slots the part in a slot fills: a piece of equipment's slots in every location, a
     * system's in its own location (an actuator is one part, the engine's six slots another).
     */
    public static int getNumberOfCrits(final Entity unit, final CriticalSlot cs) {
        int home = locationOf(unit, cs);
        int count = 0;
        for (int loc = 0; loc < unit.locations(); loc++) {
            for (int slot = 0; slot < unit.getNumberOfCriticalSlots(loc); slot++) {
                CriticalSlot other = unit.getCritical(loc, slot);
                if ((other == null) || (other.getType() != cs.getType())) {
                    continue;
                }
                if ((cs.getType() == CriticalSlot.TYPE_SYSTEM) ? (loc == home) && (other.getIndex() == cs.getIndex())
                        : other.getMount() == cs.getMount()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The 2d6 target number of a repair job for a tech: 9 for a green tech's armour job, one less
     * for each grade better and each level of the house's tech; structure is one harder, a part
     * two and the engine three.
     *
     * @param slot the job's slot: a critical slot of the location, or 13 and 14 for armour and 15
     *             for structure when {@code armor} is set
     */
    public static int getTechRoll(final Entity unit, final int location, final int slot, final int techType,
            final boolean armor, final int houseTechLevel) {
        int roll = 9 - techType - houseTechLevel;
        if (armor) {
            return (slot == STRUCTURE_SLOT) ? roll + 1 : roll;
        }
        return roll + (isEngineCrit(unit.getCritical(location, slot)) ? 3 : 2);
    }

    /** A bin's full load: its original shots when bought by the shot, else a ton's worth. */
    public static int getShots(final Mounted<?> ammo) {
        return byShot(ammo) ? ammo.getOriginalShots() : ((AmmoType) ammo.getType()).getShots();
    }

    /** Whether a bin is bought by the shot rather than by the ton: battle armour and ProtoMek ammo. */
    public static boolean byShot(final Mounted<?> ammo) {
        AmmoType type = (AmmoType) ammo.getType();
        return type.hasFlag(AmmoType.F_BATTLEARMOR) || type.hasFlag(AmmoType.F_PROTOMEK);
    }

    /** @return the location holding this very slot, or LOC_NONE when the unit has no such slot. */
    private static int locationOf(final Entity unit, final CriticalSlot cs) {
        for (int loc = 0; loc < unit.locations(); loc++) {
            for (int slot = 0; slot < unit.getNumberOfCriticalSlots(loc); slot++) {
                if (unit.getCritical(loc, slot) == cs) {
                    return loc;
                }
            }
        }
        return Entity.LOC_NONE;
    }
}
