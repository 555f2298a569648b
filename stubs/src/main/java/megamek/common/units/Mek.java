/*
 * Plain stand-in for MegaMek's Mek: a 'Mek with eight locations (0 head, 1 centre torso, 2 right
 * and 3 left torso, 4 right and 5 left arm, 6 right and 7 left leg), the standard critical slot
 * layout with its systems, structure from the standard table by tonnage, and the 'Mek rules for
 * movement, heat, damage transfer, CASE and crippling.
 */
package megamek.common.units;

import megamek.common.CriticalSlot;
import megamek.common.ToHitData;
import megamek.common.compute.ComputeArc;
import megamek.common.equipment.EquipmentFlag;
import megamek.common.equipment.EquipmentType;
import megamek.common.equipment.MiscType;
import megamek.common.equipment.Mounted;

/**
 * A 'Mek.
 */
public abstract class Mek extends Entity {

    public static final int LOC_HEAD = 0;
    public static final int LOC_CT = 1;
    public static final int LOC_RT = 2;
    public static final int LOC_LT = 3;
    public static final int LOC_RARM = 4;
    public static final int LOC_LARM = 5;
    public static final int LOC_RLEG = 6;
    public static final int LOC_LLEG = 7;

    public static final int SYSTEM_LIFE_SUPPORT = 0;
    public static final int SYSTEM_SENSORS = 1;
    public static final int SYSTEM_COCKPIT = 2;
    public static final int SYSTEM_ENGINE = 3;
    public static final int SYSTEM_GYRO = 4;
    public static final int ACTUATOR_SHOULDER = 5;
    public static final int ACTUATOR_UPPER_ARM = 6;
    public static final int ACTUATOR_LOWER_ARM = 7;
    public static final int ACTUATOR_HAND = 8;
    public static final int ACTUATOR_HIP = 9;
    public static final int ACTUATOR_UPPER_LEG = 10;
    public static final int ACTUATOR_LOWER_LEG = 11;
    public static final int ACTUATOR_FOOT = 12;

    private static final String[] SYSTEM_NAMES = { "Life Support", "Sensors", "Cockpit", "Engine", "Gyro",
        "Shoulder", "Upper Arm", "Lower Arm", "Hand", "Hip", "Upper Leg", "Lower Leg", "Foot" };

    public static final int COCKPIT_STANDARD = 0;
    public static final int COCKPIT_TORSO_MOUNTED = 1;

    /** Engine hits that destroy the engine. */
    public static final int ENGINE_HITS_TO_DESTROY = 3;

    /** Internal structure of centre torso, side torso, arm and leg, for 20 to 100 tons by 5. */
    private static final int[][] STRUCTURE = {
        { 6, 5, 3, 4 }, { 8, 6, 4, 6 }, { 10, 7, 5, 7 }, { 11, 8, 6, 8 }, { 12, 10, 6, 10 },
        { 14, 11, 7, 11 }, { 16, 12, 8, 12 }, { 18, 13, 9, 13 }, { 20, 14, 10, 14 }, { 21, 15, 10, 15 },
        { 22, 15, 11, 15 }, { 23, 16, 12, 16 }, { 25, 17, 13, 17 }, { 27, 18, 14, 18 }, { 29, 19, 15, 19 },
        { 30, 20, 16, 20 }, { 31, 21, 17, 21 } };

    /** Location hit on 2..12 from the front (and rear), left and right. */
    private static final int[][] HIT_TABLE = { { 1, 4, 4, 6, 2, 1, 3, 7, 5, 5, 0 },
        { 3, 7, 5, 5, 7, 3, 1, 2, 4, 6, 0 }, { 2, 6, 4, 4, 6, 2, 1, 3, 5, 7, 0 } };

    private int cockpitType;

    /** A 'Mek with its system slots laid out; a quad has legs of six slots at 4 and 5. */
    protected Mek(int cockpitType, boolean quad) {
        super(8, 6, 12, 12, 12, quad ? 6 : 12, quad ? 6 : 12, 6, 6);
        this.cockpitType = cockpitType;
        boolean torsoCockpit = cockpitType == COCKPIT_TORSO_MOUNTED;
        int[] head = torsoCockpit ? new int[] { SYSTEM_SENSORS, SYSTEM_SENSORS, SYSTEM_LIFE_SUPPORT }
                : new int[] { SYSTEM_LIFE_SUPPORT, SYSTEM_SENSORS, SYSTEM_COCKPIT };
        systems(LOC_HEAD, head);
        if (!torsoCockpit) {
            crits[LOC_HEAD][4] = new CriticalSlot(SYSTEM_SENSORS);
            crits[LOC_HEAD][5] = new CriticalSlot(SYSTEM_LIFE_SUPPORT);
        }
        systems(LOC_CT, SYSTEM_ENGINE, SYSTEM_ENGINE, SYSTEM_ENGINE, SYSTEM_GYRO, SYSTEM_GYRO, SYSTEM_GYRO,
                SYSTEM_GYRO, SYSTEM_ENGINE, SYSTEM_ENGINE, SYSTEM_ENGINE);
        if (torsoCockpit) {
            systems(LOC_CT, SYSTEM_COCKPIT);
        }
        for (int loc = LOC_RARM; loc <= LOC_LLEG; loc++) {
            if (isArm(loc)) {
                systems(loc, ACTUATOR_SHOULDER, ACTUATOR_UPPER_ARM, ACTUATOR_LOWER_ARM, ACTUATOR_HAND);
            } else {
                systems(loc, ACTUATOR_HIP, ACTUATOR_UPPER_LEG, ACTUATOR_LOWER_LEG, ACTUATOR_FOOT);
            }
        }
    }

    private void systems(int loc, int... systems) {
        for (int s : systems) {
            addCritical(loc, new CriticalSlot(s));
        }
    }

    public static String getSystemName(int system) {
        return SYSTEM_NAMES[system];
    }

    /** Whether the location is an arm (quads have none). */
    public boolean isArm(int loc) {
        return loc == LOC_RARM || loc == LOC_LARM;
    }

    public boolean isLeg(int loc) {
        return loc >= LOC_RARM && !isArm(loc);
    }

    /** Sets the internal structure of every location from the standard table for its tonnage. */
    @Override
    public void autoSetInternal() {
        int[] row = STRUCTURE[Math.max(0, Math.min(STRUCTURE.length - 1, (int) getWeight() / 5 - 4))];
        initializeInternal(3, LOC_HEAD);
        initializeInternal(row[0], LOC_CT);
        for (int loc = LOC_RT; loc <= LOC_LLEG; loc++) {
            initializeInternal(loc <= LOC_LT ? row[1] : isLeg(loc) ? row[3] : row[2], loc);
        }
    }

    @Override
    protected boolean hasFixedSlots() {
        return true;
    }

    @Override
    protected int slotsFor(EquipmentType type) {
        return type.getCriticalSlots();
    }

    @Override
    public boolean hasRearArmor(int loc) {
        return loc == LOC_CT || loc == LOC_RT || loc == LOC_LT;
    }

    /** Where damage goes once this location is destroyed; LOC_NONE from head and centre torso. */
    public static int getInnerLocation(int loc) {
        return switch (loc) {
            case LOC_RT, LOC_LT -> LOC_CT;
            case LOC_RARM, LOC_RLEG -> LOC_RT;
            case LOC_LARM, LOC_LLEG -> LOC_LT;
            default -> LOC_NONE;
        };
    }

    /** The 'Mek hit location table: side 0 front, 1 rear, 2 left, 3 right; roll 2..12. */
    public static int hitLocation(int side, int roll) {
        return HIT_TABLE[side <= 1 ? 0 : side - 1][roll - 2];
    }

    @Override
    public int getHitLocation(int side, int roll) {
        return hitLocation(side, roll);
    }

    /** Piloting plus gyro hits (3 each), destroyed legs (5 each) and leg actuator hits (hip 2, others 1). */
    @Override
    public ToHitData getBasePilotingRoll() {
        ToHitData roll = super.getBasePilotingRoll();
        roll.addModifier(3 * getHitCriticals(SYSTEM_GYRO), "gyro damage");
        for (int loc = LOC_RARM; loc <= LOC_LLEG; loc++) {
            if (isLeg(loc)) {
                roll.addModifier(isLocationBad(loc) ? 5
                        : 2 * getHitCriticals(ACTUATOR_HIP, loc) + legActuatorHits(loc), "leg damage");
            }
        }
        return roll;
    }

    /** Upper leg, lower leg and foot actuator hits in the leg. */
    private int legActuatorHits(int loc) {
        return getHitCriticals(ACTUATOR_UPPER_LEG, loc) + getHitCriticals(ACTUATOR_LOWER_LEG, loc)
                + getHitCriticals(ACTUATOR_FOOT, loc);
    }

    public int getCockpitType() {
        return cockpitType;
    }

    /** Hit slots of that system in all locations. */
    public int getHitCriticals(int system) {
        int hits = 0;
        for (int loc = 0; loc < locations(); loc++) {
            hits += getHitCriticals(system, loc);
        }
        return hits;
    }

    /** Hit or destroyed slots of that system in the location. */
    public int getHitCriticals(int system, int loc) {
        int hits = 0;
        for (int slot = 0; slot < getNumberOfCriticalSlots(loc); slot++) {
            CriticalSlot cs = getCritical(loc, slot);
            if (cs != null && cs.getType() == CriticalSlot.TYPE_SYSTEM && cs.getIndex() == system
                    && (cs.isDestroyed() || cs.isMissing())) {
                hits++;
            }
        }
        return hits;
    }

    public int getEngineHits() {
        return getHitCriticals(SYSTEM_ENGINE);
    }

    public boolean locationHasCase(int loc) {
        return hasMiscIn(MiscType.F_CASE, loc);
    }

    public boolean hasCASEII(int loc) {
        return hasMiscIn(MiscType.F_CASEII, loc);
    }

    private boolean hasMiscIn(EquipmentFlag flag, int loc) {
        for (Mounted<?> m : getMisc()) {
            if (m.getLocation() == loc && m.getType().hasFlag(flag) && !m.isMissing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canChangeSecondaryFacing() {
        return !isProne();
    }

    @Override
    public int getWeaponArc(int equipmentNum) {
        Mounted<?> m = getEquipment(equipmentNum);
        if (!m.isRearMounted() && isArm(m.getLocation())) {
            return m.getLocation() == LOC_RARM ? ComputeArc.ARC_RIGHT_ARM : ComputeArc.ARC_LEFT_ARM;
        }
        return super.getWeaponArc(equipmentNum);
    }

    @Override
    public int height() {
        return isProne() ? 0 : 1;
    }

    /**
     * Walk MP after leg damage (a lost leg leaves 1 MP on two legs, one less per lost leg on four;
     * a hip hit halves, other leg actuator hits take 1 each) and heat (1 per 5 points).
     */
    @Override
    public int getWalkMP() {
        return Math.max(0, legWalkMP() - getHeat() / 5);
    }

    /** Walk MP after leg damage alone. */
    private int legWalkMP() {
        int mp = getOriginalWalkMP();
        int legs = 0;
        int lost = 0;
        for (int loc = LOC_RARM; loc <= LOC_LLEG; loc++) {
            if (!isLeg(loc)) {
                continue;
            }
            legs++;
            if (isLocationBad(loc)) {
                lost++;
            } else if (getHitCriticals(ACTUATOR_HIP, loc) > 0) {
                mp /= 2;
            } else {
                mp -= legActuatorHits(loc);
            }
        }
        if (lost > 0) {
            mp = legs == 2 ? (lost == 1 ? 1 : 0) : (lost >= legs - 1 ? 0 : mp - lost);
        }
        return Math.max(0, mp);
    }

    @Override
    public int getWalkHeat() {
        return 1;
    }

    @Override
    public int getRunHeat() {
        return 2;
    }

    @Override
    public int getSprintHeat() {
        return 3;
    }

    @Override
    public int getJumpHeat(int hexesJumped) {
        return Math.max(3, hexesJumped);
    }

    /** Head or centre torso lost, the engine destroyed, or the crew dead. */
    @Override
    public boolean hasFatalDamage() {
        return super.hasFatalDamage() || isLocationBad(LOC_HEAD) || isLocationBad(LOC_CT)
                || getEngineHits() >= ENGINE_HITS_TO_DESTROY
                || getHitCriticals(SYSTEM_COCKPIT) > 0;
    }

    /** Engine or gyro destroyed, or too few legs left to walk. */
    @Override
    public boolean isPermanentlyImmobilized(boolean checkCrew) {
        return super.isPermanentlyImmobilized(checkCrew) || getEngineHits() >= ENGINE_HITS_TO_DESTROY
                || getHitCriticals(SYSTEM_GYRO) >= 2 || legWalkMP() == 0;
    }

    /** A side torso or a leg lost, two engine hits, or a gyro hit. */
    @Override
    protected boolean hasCripplingDamage() {
        for (int loc = LOC_RT; loc <= LOC_LLEG; loc++) {
            if (!isArm(loc) && isLocationBad(loc)) {
                return true;
            }
        }
        return getEngineHits() >= 2 || getHitCriticals(SYSTEM_GYRO) > 0;
    }
}
