/*
 * Assigns each MegaMek munition type a fixed bit in a long and converts munition sets to masks by
 * OR-ing those bits. The public constants fix the bit positions, a static initialiser copies them
 * into an EnumMap keyed by the MegaMek enum, and the toLong overloads and of() all resolve through
 * that map. Because M_STANDARD is 0 and unmapped munitions also give 0, a mask alone cannot tell
 * standard ammo from an empty set or from munitions missing from the table.
 */
package common.util;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import megamek.common.equipment.AmmoType;

/**
 * One bit per munition type, so that sets of munitions can be handled as
 * {@code long} bit masks. {@code M_STANDARD} has no bit.
 */
public final class MMMunitions {

    private MMMunitions() {
    }

    /**
     * Zero, so OR-ing it into a mask changes nothing; test for standard ammo by the munition set,
     * not by the mask.
     */
    public static final long M_STANDARD = 0L;
    /**
     * Bits 0 to 45 run in order from here, apart from the entries that are placed at higher bits.
     */
    public static final long M_CLUSTER = 1L << 0;
    public static final long M_ARMOR_PIERCING = 1L << 1;
    public static final long M_FLECHETTE = 1L << 2;
    public static final long M_INCENDIARY_AC = 1L << 3;
    public static final long M_PRECISION = 1L << 4;
    public static final long M_TRACER = 1L << 5;
    public static final long M_FLAK = 1L << 6;
    /**
     * Bit 62, out of sequence with its neighbours; each constant fixes its own position,
     * independent of declaration order.
     */
    public static final long M_CASELESS = 1L << 62;
    public static final long M_EXTENDED_RANGE = 1L << 7;
    public static final long M_HIGH_EXPLOSIVE = 1L << 8;
    /**
     * Bits 57 and 58 sit between the block ending at bit 55 and the airburst block starting at bit
     * 59.
     */
    public static final long M_IATM_IMP = 1L << 57;
    public static final long M_IATM_IIW = 1L << 58;
    public static final long M_FRAGMENTATION = 1L << 9;
    public static final long M_LISTEN_KILL = 1L << 10;
    public static final long M_ANTI_TSM = 1L << 11;
    public static final long M_NARC_CAPABLE = 1L << 12;
    public static final long M_ARTEMIS_CAPABLE = 1L << 13;
    public static final long M_DEAD_FIRE = 1L << 14;
    public static final long M_HEAT_SEEKING = 1L << 15;
    public static final long M_TANDEM_CHARGE = 1L << 16;
    public static final long M_ARTEMIS_V_CAPABLE = 1L << 17;
    public static final long M_SMOKE_WARHEAD = 1L << 18;
    public static final long M_INCENDIARY_LRM = 1L << 19;
    public static final long M_FLARE = 1L << 20;
    public static final long M_SEMIGUIDED = 1L << 21;
    public static final long M_SWARM = 1L << 22;
    public static final long M_SWARM_I = 1L << 23;
    public static final long M_THUNDER = 1L << 24;
    public static final long M_THUNDER_AUGMENTED = 1L << 25;
    public static final long M_THUNDER_INFERNO = 1L << 26;
    public static final long M_THUNDER_VIBRABOMB = 1L << 27;
    public static final long M_THUNDER_ACTIVE = 1L << 28;
    public static final long M_FOLLOW_THE_LEADER = 1L << 29;
    public static final long M_MULTI_PURPOSE = 1L << 30;
    public static final long M_INFERNO = 1L << 31;
    public static final long M_AX_HEAD = 1L << 32;
    public static final long M_TORPEDO = 1L << 33;
    public static final long M_NARC_EX = 1L << 34;
    public static final long M_ECM = 1L << 35;
    public static final long M_HAYWIRE = 1L << 36;
    public static final long M_NEMESIS = 1L << 37;
    public static final long M_EXPLOSIVE = 1L << 38;
    public static final long M_HOMING = 1L << 39;
    public static final long M_FASCAM = 1L << 40;
    public static final long M_INFERNO_IV = 1L << 41;
    public static final long M_VIBRABOMB_IV = 1L << 42;
    public static final long M_SMOKE = 1L << 43;
    public static final long M_LASER_INHIB = 1L << 44;
    public static final long M_DAVY_CROCKETT_M = 1L << 45;
    public static final long M_WATER = 1L << 48; // bits 46 and 47 are unused
    /**
     * Each of the following doubles the previous: PAINT_OBSCURANT is bit 49, OIL_SLICK 50,
     * ANTI_FLAME_FOAM 51, CORROSIVE 52, COOLANT 53, CHAFF 54, and INCENDIARY, M_WATER * 128, is
     * bit 55.
     */
    public static final long M_PAINT_OBSCURANT = M_WATER * 2;
    public static final long M_OIL_SLICK = M_WATER * 4;
    public static final long M_ANTI_FLAME_FOAM = M_WATER * 8;
    public static final long M_CORROSIVE = M_WATER * 16;
    public static final long M_COOLANT = M_WATER * 32;
    public static final long M_CHAFF = M_WATER * 64;
    public static final long M_INCENDIARY = M_WATER * 128;
    /**
     * Bit 59; ANTI_PERSONNEL and MINE_CLEARANCE double it to bits 60 and 61.
     */
    public static final long M_AIRBURST = 1L << 59;
    public static final long M_ANTI_PERSONNEL = 2 * M_AIRBURST;
    public static final long M_MINE_CLEARANCE = 2 * M_ANTI_PERSONNEL;
    /**
     * Long.MIN_VALUE is bit 63 alone, the sign bit, so any mask containing it is negative; test
     * masks with & and != 0 rather than > 0, and shift them with >>> to avoid sign extension.
     */
    public static final long M_FAE = Long.MIN_VALUE;

    /**
     * EnumMap keyed by the MegaMek enum; its entries are written once in the static block below
     * and only read afterwards.
     */
    private static final Map<AmmoType.Munitions, Long> BITS =
            new EnumMap<>(AmmoType.Munitions.class);

    static {
        // Every constant above is registered here; a munition left out of this block maps to 0 in
        // toLong, the same value as M_STANDARD.
        BITS.put(AmmoType.Munitions.M_STANDARD, M_STANDARD);
        BITS.put(AmmoType.Munitions.M_CLUSTER, M_CLUSTER);
        BITS.put(AmmoType.Munitions.M_ARMOR_PIERCING, M_ARMOR_PIERCING);
        BITS.put(AmmoType.Munitions.M_FLECHETTE, M_FLECHETTE);
        BITS.put(AmmoType.Munitions.M_INCENDIARY_AC, M_INCENDIARY_AC);
        BITS.put(AmmoType.Munitions.M_PRECISION, M_PRECISION);
        BITS.put(AmmoType.Munitions.M_TRACER, M_TRACER);
        BITS.put(AmmoType.Munitions.M_FLAK, M_FLAK);
        BITS.put(AmmoType.Munitions.M_CASELESS, M_CASELESS);
        BITS.put(AmmoType.Munitions.M_EXTENDED_RANGE, M_EXTENDED_RANGE);
        BITS.put(AmmoType.Munitions.M_HIGH_EXPLOSIVE, M_HIGH_EXPLOSIVE);
        BITS.put(AmmoType.Munitions.M_IATM_IMP, M_IATM_IMP);
        BITS.put(AmmoType.Munitions.M_IATM_IIW, M_IATM_IIW);
        BITS.put(AmmoType.Munitions.M_FRAGMENTATION, M_FRAGMENTATION);
        BITS.put(AmmoType.Munitions.M_LISTEN_KILL, M_LISTEN_KILL);
        BITS.put(AmmoType.Munitions.M_ANTI_TSM, M_ANTI_TSM);
        BITS.put(AmmoType.Munitions.M_NARC_CAPABLE,
                M_NARC_CAPABLE);
        BITS.put(AmmoType.Munitions.M_ARTEMIS_CAPABLE,
                M_ARTEMIS_CAPABLE);
        BITS.put(AmmoType.Munitions.M_DEAD_FIRE, M_DEAD_FIRE);
        BITS.put(AmmoType.Munitions.M_HEAT_SEEKING,
                M_HEAT_SEEKING);
        BITS.put(AmmoType.Munitions.M_TANDEM_CHARGE,
                M_TANDEM_CHARGE);
        BITS.put(AmmoType.Munitions.M_ARTEMIS_V_CAPABLE,
                M_ARTEMIS_V_CAPABLE);
        BITS.put(AmmoType.Munitions.M_SMOKE_WARHEAD,
                M_SMOKE_WARHEAD);
        BITS.put(AmmoType.Munitions.M_INCENDIARY_LRM,
                M_INCENDIARY_LRM);
        BITS.put(AmmoType.Munitions.M_FLARE, M_FLARE);
        BITS.put(AmmoType.Munitions.M_SEMIGUIDED,
                M_SEMIGUIDED);
        BITS.put(AmmoType.Munitions.M_SWARM, M_SWARM);
        BITS.put(AmmoType.Munitions.M_SWARM_I, M_SWARM_I);
        BITS.put(AmmoType.Munitions.M_THUNDER, M_THUNDER);
        BITS.put(AmmoType.Munitions.M_THUNDER_AUGMENTED,
                M_THUNDER_AUGMENTED);
        BITS.put(AmmoType.Munitions.M_THUNDER_INFERNO,
                M_THUNDER_INFERNO);
        BITS.put(AmmoType.Munitions.M_THUNDER_VIBRABOMB,
                M_THUNDER_VIBRABOMB);
        BITS.put(AmmoType.Munitions.M_THUNDER_ACTIVE,
                M_THUNDER_ACTIVE);
        BITS.put(AmmoType.Munitions.M_FOLLOW_THE_LEADER,
                M_FOLLOW_THE_LEADER);
        BITS.put(AmmoType.Munitions.M_MULTI_PURPOSE,
                M_MULTI_PURPOSE);
        BITS.put(AmmoType.Munitions.M_INFERNO, M_INFERNO);
        BITS.put(AmmoType.Munitions.M_AX_HEAD, M_AX_HEAD);
        BITS.put(AmmoType.Munitions.M_TORPEDO, M_TORPEDO);
        BITS.put(AmmoType.Munitions.M_NARC_EX, M_NARC_EX);
        BITS.put(AmmoType.Munitions.M_ECM, M_ECM);
        BITS.put(AmmoType.Munitions.M_HAYWIRE, M_HAYWIRE);
        BITS.put(AmmoType.Munitions.M_NEMESIS, M_NEMESIS);
        BITS.put(AmmoType.Munitions.M_EXPLOSIVE, M_EXPLOSIVE);
        BITS.put(AmmoType.Munitions.M_HOMING, M_HOMING);
        BITS.put(AmmoType.Munitions.M_FASCAM, M_FASCAM);
        BITS.put(AmmoType.Munitions.M_INFERNO_IV, M_INFERNO_IV);
        BITS.put(AmmoType.Munitions.M_VIBRABOMB_IV,
                M_VIBRABOMB_IV);
        BITS.put(AmmoType.Munitions.M_SMOKE, M_SMOKE);
        BITS.put(AmmoType.Munitions.M_LASER_INHIB,
                M_LASER_INHIB);
        BITS.put(AmmoType.Munitions.M_DAVY_CROCKETT_M,
                M_DAVY_CROCKETT_M);
        BITS.put(AmmoType.Munitions.M_WATER, M_WATER);
        BITS.put(AmmoType.Munitions.M_PAINT_OBSCURANT,
                M_PAINT_OBSCURANT);
        BITS.put(AmmoType.Munitions.M_OIL_SLICK, M_OIL_SLICK);
        BITS.put(AmmoType.Munitions.M_ANTI_FLAME_FOAM,
                M_ANTI_FLAME_FOAM);
        BITS.put(AmmoType.Munitions.M_CORROSIVE, M_CORROSIVE);
        BITS.put(AmmoType.Munitions.M_COOLANT, M_COOLANT);
        BITS.put(AmmoType.Munitions.M_CHAFF, M_CHAFF);
        BITS.put(AmmoType.Munitions.M_INCENDIARY, M_INCENDIARY);
        BITS.put(AmmoType.Munitions.M_AIRBURST, M_AIRBURST);
        BITS.put(AmmoType.Munitions.M_ANTI_PERSONNEL,
                M_ANTI_PERSONNEL);
        BITS.put(AmmoType.Munitions.M_MINE_CLEARANCE,
                M_MINE_CLEARANCE);
        // Stored as the negative value Long.MIN_VALUE; unboxing gives back the same single bit.
        BITS.put(AmmoType.Munitions.M_FAE, M_FAE);
    }

    /** The munition's bit; 0 for a munition not in the table. */
    public static long toLong(final AmmoType.Munitions munition) {
        final Long bits = BITS.get(munition);
        // A munition the map does not contain reads as 0 rather than failing, so it contributes
        // nothing to a combined mask.
        return (null == bits) ? 0 : bits;
    }

    /** The bits of every munition in the set, combined. */
    public static long toLong(final EnumSet<AmmoType.Munitions> munitions) {
        // Starts from 0, so an empty set yields 0, as does a set holding only M_STANDARD.
        long bits = 0;
        for (final AmmoType.Munitions munition : munitions) {
            // OR only adds bits, so mixing in M_STANDARD leaves the result unchanged. Example:
            // {M_CLUSTER, M_TRACER} gives 1 | 32 = 33.
            bits |= toLong(munition);
        }
        return bits;
    }

    /** The bits of an ammo type's munitions. */
    public static long of(final AmmoType ammo) {
        // Delegates to the set overload with the ammo type's own munition set.
        return toLong(ammo.getMunitionType());
    }
}
