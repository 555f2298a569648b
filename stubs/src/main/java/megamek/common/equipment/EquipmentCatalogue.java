/*
 * Plain stand-in for MegaMek's equipment tables: the small catalogue of weapons, ammo and other
 * equipment this stand-in knows, with their game statistics, indexed by internal and display name.
 */
package megamek.common.equipment;

import static megamek.common.equipment.AmmoType.AmmoTypeEnum.AC;
import static megamek.common.equipment.AmmoType.AmmoTypeEnum.AC_LBX;
import static megamek.common.equipment.AmmoType.AmmoTypeEnum.LRM;
import static megamek.common.equipment.AmmoType.AmmoTypeEnum.MG;
import static megamek.common.equipment.AmmoType.AmmoTypeEnum.NA;
import static megamek.common.equipment.AmmoType.AmmoTypeEnum.SRM;
import static megamek.common.equipment.AmmoType.Munitions.M_CLUSTER;
import static megamek.common.equipment.AmmoType.Munitions.M_STANDARD;
import static megamek.common.enums.TechBase.ALL;
import static megamek.common.enums.TechBase.CLAN;
import static megamek.common.enums.TechBase.IS;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The equipment catalogue.
 */
final class EquipmentCatalogue {

    /**
     * Holds only the few weapons, ammo tons and other items added in the static block below, far
     * fewer than MegaMek's full equipment tables, so a name missing from them gives null from
     * EquipmentType.get here even where MegaMek knows the item.
     */
    static final Map<String, EquipmentType> BY_NAME = new HashMap<>();

    private static final EquipmentFlag E = EquipmentFlag.ENERGY;
    private static final EquipmentFlag B = EquipmentFlag.BALLISTIC;
    private static final EquipmentFlag M = EquipmentFlag.MISSILE;

    private EquipmentCatalogue() {
    }

    private static int[] years(int... y) {
        return y;
    }

    private static int[] range(int min, int s, int m, int l) {
        return new int[] { min, s, m, l };
    }

    private static void add(EquipmentType t) {
        BY_NAME.put(t.getInternalName().toLowerCase(Locale.ROOT), t);
        BY_NAME.put(t.getName().toLowerCase(Locale.ROOT), t);
    }

    static {
        // internal name, name, tons, slots, price, BV, tech base, years, damage, heat, ranges,
        // rack size, ammo family, flags
        add(new WeaponType("ISSmallLaser", "Small Laser", 0.5, 1, 11250, 9, IS, years(2400), 3, 1,
                range(0, 1, 2, 3), 0, NA, E));
        add(new WeaponType("ISMediumLaser", "Medium Laser", 1, 1, 40000, 46, IS, years(2300), 5, 3,
                range(0, 3, 6, 9), 0, NA, E));
        add(new WeaponType("ISLargeLaser", "Large Laser", 5, 2, 100000, 123, IS, years(2316), 8, 8,
                range(0, 5, 10, 15), 0, NA, E));
        add(new WeaponType("ISERLargeLaser", "ER Large Laser", 5, 2, 200000, 163, IS, years(2620), 8, 12,
                range(0, 7, 14, 19), 0, NA, E));
        add(new WeaponType("ISPPC", "PPC", 7, 3, 200000, 176, IS, years(2460), 10, 10,
                range(3, 6, 12, 18), 0, NA, E));
        add(new WeaponType("ISAC5", "AC/5", 8, 4, 125000, 70, IS, years(2250), 5, 1,
                range(3, 6, 12, 18), 5, AC, B));
        add(new WeaponType("ISAC10", "AC/10", 12, 7, 200000, 123, IS, years(2460), 10, 3,
                range(0, 5, 10, 15), 10, AC, B));
        add(new WeaponType("ISAC20", "AC/20", 14, 10, 300000, 178, IS, years(2500), 20, 7,
                range(0, 3, 6, 9), 20, AC, B));
        add(new WeaponType("ISLBXAC10", "LB 10-X AC", 11, 6, 400000, 148, IS, years(2595), 10, 2,
                range(0, 6, 12, 18), 10, AC_LBX, B));
        // per rack size: tons, slots, price, BV, heat, shots per ton of ammo
        int[][] lrm = { { 2, 1, 30000, 45, 2, 24 }, { 5, 2, 100000, 90, 4, 12 }, { 7, 3, 175000, 136, 5, 8 },
            { 10, 5, 250000, 181, 6, 6 } };
        int[][] srm = { { 1, 1, 10000, 21, 2, 50 }, { 2, 1, 60000, 39, 3, 25 }, { 3, 2, 80000, 59, 4, 15 } };
        for (int i = 0; i < lrm.length; i++) {
            int[] r = lrm[i];
            add(new WeaponType("ISLRM" + (5 * i + 5), "LRM-" + (5 * i + 5), r[0], r[1], r[2], r[3], IS, years(2300),
                    WeaponType.DAMAGE_BY_CLUSTERTABLE, r[4], range(6, 7, 14, 21), 5 * i + 5, LRM, M));
        }
        for (int i = 0; i < srm.length; i++) {
            int[] r = srm[i];
            add(new WeaponType("ISSRM" + (2 * i + 2), "SRM-" + (2 * i + 2), r[0], r[1], r[2], r[3], IS, years(2370),
                    WeaponType.DAMAGE_BY_CLUSTERTABLE, r[4], range(0, 3, 6, 9), 2 * i + 2, SRM, M));
        }
        add(new WeaponType("ISMachineGun", "Machine Gun", 0.5, 1, 5000, 5, ALL, years(1950), 2, 0,
                range(0, 1, 2, 3), 1, MG, B, EquipmentFlag.MG));

        // internal name, name, tech base, years (IS, Clan), family, rack size, damage per shot,
        // shots per ton, price per ton, BV, munition, flags
        add(new AmmoType("ISAC5 Ammo", "Ammo AC/5", IS, years(2250), AC, 5, 5, 20, 4500, 9, M_STANDARD));
        add(new AmmoType("ISAC10 Ammo", "Ammo AC/10", IS, years(2460), AC, 10, 10, 10, 6000, 15, M_STANDARD));
        add(new AmmoType("ISAC20 Ammo", "Ammo AC/20", IS, years(2500), AC, 20, 20, 5, 10000, 22, M_STANDARD));
        add(new AmmoType("ISLBXAC10 Ammo", "Ammo LB 10-X AC", IS, years(2595), AC_LBX, 10, 10, 10, 12000, 19,
                M_STANDARD));
        add(new AmmoType("ISLBXAC10 CL Ammo", "Ammo LB 10-X Cluster", IS, years(2595), AC_LBX, 10, 1, 10, 20000,
                19, M_CLUSTER));
        // an ammo ton is worth an eighth of its weapon's BV
        for (int i = 0; i < lrm.length; i++) {
            add(new AmmoType("ISLRM" + (5 * i + 5) + " Ammo", "Ammo LRM-" + (5 * i + 5), IS, years(2300), LRM,
                    5 * i + 5, 1, lrm[i][5], 30000, lrm[i][3] / 8, M_STANDARD));
        }
        for (int i = 0; i < srm.length; i++) {
            add(new AmmoType("ISSRM" + (2 * i + 2) + " Ammo", "Ammo SRM-" + (2 * i + 2), IS, years(2370), SRM,
                    2 * i + 2, 2, srm[i][5], 27000, srm[i][3] / 8, M_STANDARD));
        }
        add(new AmmoType("ISMG Ammo", "Ammo MG", ALL, years(1950), MG, 1, 2, 200, 1000, 1, M_STANDARD,
                EquipmentFlag.MG));
        add(new AmmoType("CLLRM10 Ammo", "Ammo LRM-10 (Clan)", CLAN, years(2820), LRM, 10, 1, 12, 30000, 11,
                M_STANDARD));
        add(new AmmoType("CLSRM6 Ammo", "Ammo SRM-6 (Clan)", CLAN, years(2820), SRM, 6, 2, 15, 27000, 7,
                M_STANDARD));

        // internal name, name, tons, slots, price, tech base, years, flags
        add(new MiscType("Heat Sink", "Heat Sink", 1, 1, 2000, ALL, years(2022), EquipmentFlag.HEAT_SINK));
        add(new MiscType("ISDoubleHeatSink", "Double Heat Sink", 1, 3, 6000, IS, years(2567, 2567),
                EquipmentFlag.HEAT_SINK, EquipmentFlag.DOUBLE_HEAT_SINK));
        add(new MiscType("JumpJet", "Jump Jet", 0.5, 1, 200, ALL, years(2471), EquipmentFlag.JUMP_JET));
        add(new MiscType("ISCASE", "CASE", 0.5, 1, 50000, IS, years(2476), EquipmentFlag.CASE));
        add(new MiscType("ISCASEII", "CASE II", 1, 1, 175000, IS, years(3064), EquipmentFlag.CASEII));
    }
}
