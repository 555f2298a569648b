/*
 * Damages a Hunchback loaded from its unit file, then checks RepairCosts: job lists, cost and time
 * of repair by category, roll and tech helpers, and ammo quotes and reloads. The expected figures
 * are worked from the settings each test passes.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import megamek.common.CriticalSlot;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.EquipmentType;
import megamek.common.loaders.UnitFile;
import megamek.common.units.Entity;
import megamek.common.units.Mek;

import org.junit.jupiter.api.Test;

class RepairCostsTest {

    /**
     * Seven zero counts, passed wherever a green tech's work is priced.
     */
    private static final int[] GREEN = new int[7];

    private static Entity hunchback() throws IOException {
        return UnitFile.load(new File("data/units/Hunchback_HBK-4G.unit"));
    }

    /**
     * Reads the arguments as key, value, key, value; keys left out read as null through m::get,
     * and an odd count fails with an index error on the last key.
     */
    private static RepairCosts.Settings settings(final String... pairs) {
        final Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m::get;
    }

    /**
     * Seven copies of one roll, the same length as GREEN.
     */
    private static int[] rolls(final int roll) {
        final int[] rolls = new int[7];
        Arrays.fill(rolls, roll);
        return rolls;
    }

    /** The right arm's medium laser slot. */
    private static CriticalSlot laser(final Entity unit) {
        // The loop has no upper bound: it returns at the first slot holding equipment in the right
        // arm.
        for (int slot = 0; ; slot++) {
            final CriticalSlot cs = unit.getCritical(Mek.LOC_RARM, slot);
            if ((cs != null) && (cs.getType() == CriticalSlot.TYPE_EQUIPMENT)) {
                return cs;
            }
        }
    }

    @Test
    void repairIsPricedAndTimed() throws IOException {
        final Entity unit = hunchback();
        assertFalse(RepairCosts.hasDamage(unit));
        // Leaves 13 of the right torso's 20 armour points, so the job below has 7 damaged points.
        unit.setArmor(13, Mek.LOC_RT, false);
        // A green tech's armour job rolls 9 against base 8: (7 + 10 + 10) x 2.4 = 64.8.
        final RepairCosts.Settings s = settings("GreenTechRepairCost", "10", "EliteTechRepairCost", "20",
                "EnergyWeaponCritRepairCost", "50", "EnergyWeaponCritReplaceCost", "200");
        // The cost is cut, not rounded: 64.8 gives 64, and 81.6 below gives 81.
        assertEquals(64, RepairCosts.totalCost(unit, GREEN, rolls(8), 0, 0, s));
        assertEquals(288, RepairCosts.totalSeconds(unit, GREEN, rolls(8), 0, 0, s));
        // The armour's type names its point price: (14 + 10 + 10) x 2.4 = 81.6.
        unit.setArmorAndStructureType("Ferro-Fibrous", "Standard");
        assertEquals(81, RepairCosts.totalCost(unit, GREEN, rolls(8), 0, 0,
                settings("GreenTechRepairCost", "10", "CostPointFerroFibrous", "2")));
        unit.setArmorAndStructureType("Standard", "Standard");
        // The category 1 job list holds this single torso armour job.
        final RepairCosts.Job job = RepairCosts.jobs(unit, 1).get(0);
        assertEquals(List.of(Mek.LOC_RT, 13, 7), List.of(job.location, job.slot, job.points));
        assertArrayEquals(new int[] { 1, 0, 0, 0 }, RepairCosts.techsHeld(unit, GREEN));

        // An elite tech in a house of tech level 1 rolls 7 on a part, 2 above base 5.
        unit.setArmor(20, Mek.LOC_RT, false);
        final CriticalSlot laser = laser(unit);
        laser.setHit(true);
        assertEquals(3, RepairCosts.categoryOf(laser));
        // The 70 is the repair price of 50 plus 20; once the mount is also hit, 220 is the replace
        // price of 200 plus 20.
        assertEquals((70 + 40 + 20) * 1.2, RepairCosts.categoryCost(unit, 3, 3, 5, 0, 1, s), 1e-9);
        // Time is compared to within one second.
        assertEquals(60 * 4 * 1.2, RepairCosts.categorySeconds(unit, 3, 3, 5, 0, 1, s), 1);
        laser.getMount().setHit(true);
        assertEquals((220 + 40 + 20) * 1.2, RepairCosts.categoryCost(unit, 3, 3, 5, 0, 1, s), 1e-9);
        // A part in a location with no structure waits for the structure.
        unit.setInternal(0, Mek.LOC_RARM);
        // Category 3, which holds the laser part, reports no work, while category 2 still does.
        assertFalse(RepairCosts.hasWork(unit, 3));
        assertTrue(RepairCosts.hasWork(unit, 2));
    }

    @Test
    void rollsDamageAndTechs() throws IOException {
        // Rolls of 2, 5 and 8 give 1.0, 1.2 and 2.4, and the multiplier tops out at 36 from 12
        // upward; clampRoll keeps rolls between 3 and 12.
        assertEquals(1.0, RepairCosts.rollMultiplier(2));
        assertEquals(1.2, RepairCosts.rollMultiplier(5));
        assertEquals(2.4, RepairCosts.rollMultiplier(8));
        assertEquals(36, RepairCosts.rollMultiplier(12));
        assertEquals(36, RepairCosts.rollMultiplier(13));
        assertEquals(12, RepairCosts.clampRoll(15));
        assertEquals(3, RepairCosts.clampRoll(1));
        final Entity unit = hunchback();
        // Negative armour counts as all 20 points lost, and armour above 20 counts as no damage
        // rather than negative damage.
        unit.setArmor(-1, Mek.LOC_RT, false);
        assertEquals(20, RepairCosts.armorDamage(unit, Mek.LOC_RT, false));
        unit.setArmor(25, Mek.LOC_RT, false);
        assertEquals(0, RepairCosts.armorDamage(unit, Mek.LOC_RT, false));
        assertArrayEquals(new int[] { 1, 3 }, RepairCosts.spreadTechs(new int[] { 2, 5 }, new int[] { 0, 1, 0, 1 }));
        assertArrayEquals(new int[] { 2, 0, -1 }, RepairCosts.spreadTechs(new int[] { 4, 4, 1 }, new int[] { 1, 0, 1, 0 }));
        assertEquals(1, RepairCosts.bestTech(List.of(0, 2, 0, 0)));
        assertEquals(0, RepairCosts.bestTech(null));
    }

    @Test
    void ammoIsQuotedPricedAndReloaded() throws IOException {
        final Entity unit = hunchback();
        final List<AmmoMounted> bins = unit.getAmmo();
        // An AC/20 ton of 10000 holds 5 shots: 2000 x 0.0006 = 1.2 a shot.
        final RepairCosts.Settings s = settings("AmmoCostMultiplier", "0.0006");
        assertEquals(1.2, RepairCosts.shotCost(unit, bins.get(0), s), 1e-9);
        assertFalse(RepairCosts.needsReload(unit));
        // Each AC/20 bin is now one shot short of its five.
        bins.get(0).setShotsLeft(4);
        bins.get(1).setShotsLeft(4);
        // Rounded up once over both bins: 2.4 gives 3, not 2 + 2.
        assertEquals(3, RepairCosts.reloadCost(unit, s));
        bins.get(1).setShotsLeft(2);
        // With 2 of 5 shots left, 3 are loaded: 3 x 1.2 = 3.6, rounded up to 4.
        final RepairCosts.AmmoQuote same = RepairCosts.ammoQuote(unit, bins.get(1), bins.get(1).getType(), s);
        assertEquals(List.of(false, 2, 5, 4, 3), List.of(same.change, same.shotsLeft, same.fullShots, same.cost,
                same.toLoad()));
        final AmmoType ac10 = (AmmoType) EquipmentType.get("ISAC10 Ammo");
        // Changing to AC/10 quotes the bin as empty and holding AC/10's full 10 shots.
        final RepairCosts.AmmoQuote swap = RepairCosts.ammoQuote(unit, bins.get(1), ac10, s);
        assertEquals(List.of(true, 0, 10, 100), List.of(swap.change, swap.shotsLeft, swap.fullShots, swap.cost));
        // A negative change cost is raised to 0, and a value just over 100 comes back as 100.
        assertEquals(0, RepairCosts.ammoChangeCost(settings("AmmoChangeCost", "-5")));
        assertEquals(100, RepairCosts.ammoChangeCost(settings("AmmoChangeCost", "100.0000000001")));
        // After the reload, bin 1 holds all 5 shots again and no reload is reported.
        RepairCosts.reload(unit);
        assertEquals(5, bins.get(1).getUsableShotsLeft());
        assertFalse(RepairCosts.needsReload(unit));
    }
}
