/*
 * Checks the mapping from MegaMek munition types to a long bit mask. Standard ammo is 0, and each
 * other munition has a single distinct bit. Named constants sit at fixed bit positions, and ammo
 * found by name yields its munition's bits.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import megamek.common.equipment.AmmoType;
import megamek.common.equipment.AmmoType.Munitions;
import megamek.common.equipment.EquipmentType;

import org.junit.jupiter.api.Test;

class MMMunitionsTest {

    @Test
    void munitionsBecomeAMask() {
        // Cluster and tracer set bits 1 and 32, which OR to 33.
        assertEquals(33, MMMunitions.toLong(EnumSet.of(Munitions.M_CLUSTER, Munitions.M_TRACER)));
        assertEquals(0, MMMunitions.toLong(EnumSet.of(Munitions.M_STANDARD)));
        // FAE takes the sign bit, so its mask is Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, MMMunitions.toLong(Munitions.M_FAE));
        assertEquals(1L << 55, MMMunitions.M_INCENDIARY);
        assertEquals(1L << 61, MMMunitions.M_MINE_CLEARANCE);
        assertEquals(1, MMMunitions.of((AmmoType) EquipmentType.get("ISLBXAC10 CL Ammo")));
        // Every munition but the standard one has a bit of its own.
        final Set<Long> bits = new HashSet<>();
        // Standard adds 0 and every other munition adds its own bit, so the set holds as many
        // values as there are munitions.
        for (Munitions m : Munitions.values()) {
            bits.add(MMMunitions.toLong(m));
        }
        assertEquals(Munitions.values().length, bits.size());
    }
}
