/*
 * Plain stand-in for MegaMek's MiscType: equipment that is neither weapon nor ammo, such as heat
 * sinks, jump jets and CASE, told apart by its flags.
 */
package megamek.common.equipment;

import megamek.common.enums.TechBase;

/**
 * A kind of other equipment.
 */
public class MiscType extends EquipmentType {

    public static final EquipmentFlag F_HEAT_SINK = EquipmentFlag.HEAT_SINK;
    public static final EquipmentFlag F_DOUBLE_HEAT_SINK = EquipmentFlag.DOUBLE_HEAT_SINK;
    public static final EquipmentFlag F_JUMP_JET = EquipmentFlag.JUMP_JET;
    public static final EquipmentFlag F_CASE = EquipmentFlag.CASE;
    public static final EquipmentFlag F_CASEII = EquipmentFlag.CASEII;
    public static final EquipmentFlag F_AMPHIBIOUS = EquipmentFlag.AMPHIBIOUS;
    public static final EquipmentFlag F_FULLY_AMPHIBIOUS = EquipmentFlag.FULLY_AMPHIBIOUS;

    MiscType(String internalName, String name, double tonnage, int criticals, double cost,
            TechBase techBase, int[] years, EquipmentFlag... flags) {
        super(internalName, name, tonnage, criticals, cost, 0, techBase, years, false, flags);
    }
}
