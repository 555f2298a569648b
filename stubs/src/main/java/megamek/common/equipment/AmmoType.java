/*
 * Plain stand-in for MegaMek's AmmoType: one ton of ammunition for an ammo family and rack size,
 * with its damage per shot, shots per ton, price per ton, munition kinds and availability.
 */
package megamek.common.equipment;

import java.util.EnumSet;

import megamek.common.enums.TechBase;

/**
 * A kind of ammunition.
 */
public class AmmoType extends EquipmentType {

    public static final EquipmentFlag F_MG = EquipmentFlag.MG;
    public static final EquipmentFlag F_BATTLEARMOR = EquipmentFlag.BATTLEARMOR;
    public static final EquipmentFlag F_PROTOMEK = EquipmentFlag.PROTOMEK;

    /** Ammo families; NA is the family of weapons that need no ammo. */
    public enum AmmoTypeEnum {
        NA, AC, AC_LBX, AC_ULTRA, GAUSS, LRM, SRM, MRM, MG, ATM, ROCKET_LAUNCHER, ARROW_IV, INFANTRY;

        /** The family with that index, throwing for an unknown one. */
        public static AmmoTypeEnum fromIndex(int index) {
            if (index < 0 || index >= values().length) {
                throw new IllegalArgumentException("No ammo family with index " + index);
            }
            return values()[index];
        }
    }

    /** Munition kinds a ton of ammo can be loaded with. */
    public enum Munitions {
        M_STANDARD, M_AIRBURST, M_ANTI_FLAME_FOAM, M_ANTI_PERSONNEL, M_ANTI_TSM, M_ARMOR_PIERCING,
        M_ARTEMIS_CAPABLE, M_ARTEMIS_V_CAPABLE, M_AX_HEAD, M_CASELESS, M_CHAFF, M_CLUSTER, M_COOLANT,
        M_CORROSIVE, M_DAVY_CROCKETT_M, M_DEAD_FIRE, M_ECM, M_EXPLOSIVE, M_EXTENDED_RANGE, M_FAE,
        M_FASCAM, M_FLAK, M_FLARE, M_FLECHETTE, M_FOLLOW_THE_LEADER, M_FRAGMENTATION, M_HAYWIRE,
        M_HEAT_SEEKING, M_HIGH_EXPLOSIVE, M_HOMING, M_IATM_IIW, M_IATM_IMP, M_INCENDIARY,
        M_INCENDIARY_AC, M_INCENDIARY_LRM, M_INFERNO, M_INFERNO_IV, M_LASER_INHIB, M_LISTEN_KILL,
        M_MINE_CLEARANCE, M_MULTI_PURPOSE, M_NARC_CAPABLE, M_NARC_EX, M_NEMESIS, M_OIL_SLICK,
        M_PAINT_OBSCURANT, M_PRECISION, M_SEMIGUIDED, M_SMOKE, M_SMOKE_WARHEAD, M_SWARM, M_SWARM_I,
        M_TANDEM_CHARGE, M_THUNDER, M_THUNDER_ACTIVE, M_THUNDER_AUGMENTED, M_THUNDER_INFERNO,
        M_THUNDER_VIBRABOMB, M_TORPEDO, M_TRACER, M_VIBRABOMB_IV, M_WATER
    }

    private final AmmoTypeEnum ammoType;
    private final int rackSize;
    private final int damagePerShot;
    private final int shots;
    private final EnumSet<Munitions> munitions;

    AmmoType(String internalName, String name, TechBase techBase, int[] years, AmmoTypeEnum ammoType,
            int rackSize, int damagePerShot, int shots, double costPerTon, int bv, Munitions munition,
            EquipmentFlag... flags) {
        super(internalName, name, 1.0, 1, costPerTon, bv, techBase, years, true, flags);
        this.ammoType = ammoType;
        this.rackSize = rackSize;
        this.damagePerShot = damagePerShot;
        this.shots = shots;
        munitions = EnumSet.of(munition);
    }

    public AmmoTypeEnum getAmmoType() {
        return ammoType;
    }

    public int getRackSize() {
        return rackSize;
    }

    /** Damage of one missile or one shell. */
    public int getDamagePerShot() {
        return damagePerShot;
    }

    /** Shots in a full ton. */
    public int getShots() {
        return shots;
    }

    public EnumSet<Munitions> getMunitionType() {
        return EnumSet.copyOf(munitions);
    }

    /** Whether a weapon can fire this ammo: same family and rack size. */
    public boolean fits(WeaponType weapon) {
        return weapon.getAmmoType() == ammoType && weapon.getRackSize() == rackSize;
    }

    /** An empty bin cannot explode. */
    @Override
    public boolean isExplosive(Mounted<?> mounted) {
        return super.isExplosive(mounted) && (mounted == null || mounted.getUsableShotsLeft() > 0);
    }
}
