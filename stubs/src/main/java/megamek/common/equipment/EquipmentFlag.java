/*
 * Plain stand-in for MegaMek's equipment flags: the marks an equipment type carries, tested with
 * EquipmentType.hasFlag and Entity.hasWorkingMisc.
 */
package megamek.common.equipment;

/**
 * One equipment flag.
 */
public enum EquipmentFlag {
    ENERGY, BALLISTIC, MISSILE, ARTILLERY, MG, BATTLEARMOR, PROTOMEK,
    HEAT_SINK, DOUBLE_HEAT_SINK, JUMP_JET, CASE, CASEII, AMPHIBIOUS, FULLY_AMPHIBIOUS
}
