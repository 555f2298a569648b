/*
 * Plain stand-in for MegaMek's CriticalSlot: one slot of a unit location, holding either a system
 * (engine, gyro, cockpit, actuator... numbered by Mek.SYSTEM_*) or a piece of mounted equipment,
 * with its damage state.
 */
package megamek.common;

import megamek.common.equipment.Mounted;

/**
 * A filled critical slot.
 */
public class CriticalSlot {

    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_EQUIPMENT = 1;

    private final int type;
    private final int index;
    private final Mounted<?> mount;
    private boolean hit;
    private boolean destroyed;
    private boolean missing;
    private boolean breached;

    /** A system slot; index is one of Mek.SYSTEM_*. */
    public CriticalSlot(int system) {
        type = TYPE_SYSTEM;
        index = system;
        mount = null;
    }

    /** A slot of that equipment, with its equipment number. */
    public CriticalSlot(int equipmentNum, Mounted<?> mount) {
        type = TYPE_EQUIPMENT;
        index = equipmentNum;
        this.mount = mount;
    }

    public int getType() {
        return type;
    }

    /** System number, or the equipment number of the mount. */
    public int getIndex() {
        return index;
    }

    /** The equipment, null for a system slot. */
    public Mounted<?> getMount() {
        return mount;
    }

    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    /** Destroyed: hit, or its location destroyed. */
    public boolean isDestroyed() {
        return destroyed || hit;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public boolean isMissing() {
        return missing;
    }

    public boolean isBreached() {
        return breached;
    }

    /** Needs repair: hit or destroyed. */
    public boolean isDamaged() {
        return isDestroyed();
    }

    /** Whether a critical hit rolled here can still strike something: not gone with its location. */
    public boolean isHittable() {
        return !destroyed && !missing;
    }
}
