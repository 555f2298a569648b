/*
 * Checks MunitionRules: whyNot returns null when an ammo may go into a bin, or a reason naming the
 * ammo, and fits refuses a unit kind. The allowed-list helpers parse, name and match munition
 * entries by family and size.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import megamek.common.equipment.AmmoType;
import megamek.common.equipment.EquipmentType;
import megamek.common.loaders.UnitFile;
import megamek.common.units.Aero;
import megamek.common.units.Entity;

import org.junit.jupiter.api.Test;

class MunitionRulesTest {

    /**
     * Casts the equipment found by name to AmmoType, so every name passed here must be an ammo
     * entry.
     */
    private static AmmoType ammo(final String name) {
        return (AmmoType) EquipmentType.get(name);
    }

    @Test
    void saysWhyAmmoMayNotGoIntoABin() throws IOException {
        final Entity unit = UnitFile.load(new File("data/units/Hunchback_HBK-4G.unit"));
        final AmmoType lbx = ammo("ISLBXAC10 Ammo");
        final AmmoType cluster = ammo("ISLBXAC10 CL Ammo");
        // The allowed set comes from parse, so whyNot is tested against the entry format that
        // parse produces.
        final Set<String> allowed = MunitionRules.parse("ac_lbx:m_cluster");
        // Each assertion below trips one refusal: an empty allowed set, year 2500, an ammo of
        // another kind, a Clan ammo for this unit, and a null ammo.
        assertNull(MunitionRules.whyNot(unit, lbx, cluster, 3050, allowed));
        assertEquals("Ammo LB 10-X Cluster isn't issued here", MunitionRules.whyNot(unit, lbx, cluster, 3050, Set.of()));
        assertEquals("Ammo LB 10-X Cluster isn't available to this unit in 2500",
                MunitionRules.whyNot(unit, lbx, cluster, 2500, allowed));
        assertEquals("Ammo AC/10 doesn't fit a bin of Ammo LB 10-X AC",
                MunitionRules.whyNot(unit, lbx, ammo("ISAC10 Ammo"), 3050, allowed));
        assertEquals("Ammo LRM-10 (Clan) isn't available to this unit in 3050",
                MunitionRules.whyNot(unit, ammo("ISLRM10 Ammo"), ammo("CLLRM10 Ammo"), 3050, allowed));
        assertEquals("that ammo doesn't exist", MunitionRules.whyNot(unit, lbx, null, 3050, allowed));
        // Expects null for a lower-case name with no allowed entries at year 1000, where the
        // cluster ammo above was refused for both reasons.
        assertNull(MunitionRules.whyNot(unit, lbx, ammo("islbxac10 ammo"), 1000, Set.of()));
        assertFalse(MunitionRules.fits(new Aero(), ammo("ISLRM10 Ammo"), ammo("ISLRM10 Ammo")));
    }

    @Test
    void allowedListParsing() {
        // Entries are split on commas or spaces, upper-cased and stripped of the M_ prefix;
        // ":HOMING", with no family, and "lrm", with no munition, are dropped.
        assertEquals(Set.of("AC:TRACER", "ROCKET_LAUNCHER-7:HOMING"),
                MunitionRules.parse("ac:m_tracer, ROCKET_LAUNCHER-7:M_HOMING  :HOMING lrm"));
        // family takes an enum name in any case or an ordinal written as text, and gives null for
        // a negative or out-of-range number or an unknown name.
        assertEquals(AmmoType.AmmoTypeEnum.AC, MunitionRules.family("ac"));
        assertEquals(AmmoType.AmmoTypeEnum.ATM, MunitionRules.family("" + AmmoType.AmmoTypeEnum.ATM.ordinal()));
        assertNull(MunitionRules.family("-1"));
        assertNull(MunitionRules.family("9999"));
        assertNull(MunitionRules.family("NA"));
        assertEquals("ROCKET_LAUNCHER-12:HOMING", MunitionRules.entry(AmmoType.AmmoTypeEnum.ROCKET_LAUNCHER, 12,
                AmmoType.Munitions.M_HOMING));
        final AmmoType cluster = ammo("ISLBXAC10 CL Ammo");
        // The size must match too: the LB 10-X cluster matches AC_LBX-10 but not AC_LBX-20, while
        // plain AC/5 ammo passes with an empty set.
        assertTrue(MunitionRules.isAllowed(cluster, Set.of("AC_LBX-10:CLUSTER")));
        assertFalse(MunitionRules.isAllowed(cluster, Set.of("AC_LBX-20:CLUSTER")));
        assertTrue(MunitionRules.isAllowed(ammo("ISAC5 Ammo"), Set.of()));
    }
}
