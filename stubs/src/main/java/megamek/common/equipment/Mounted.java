/*
 * Plain stand-in for MegaMek's Mounted: one piece of equipment mounted on a unit, with its
 * location, damage state and, for ammo, the shots in it.
 */
package megamek.common.equipment;

import megamek.common.units.Entity;

/**
 * A mounted piece of equipment of type T.
 */
public class Mounted<T extends EquipmentType> {

    private final T type;
    private int location = Entity.LOC_NONE;
    private int secondLocation = Entity.LOC_NONE;
    private boolean rearMounted;
    private boolean hit;
    private boolean destroyed;
    private boolean missing;
    private boolean breached;
    protected int shotsLeft;
    protected int originalShots;

    public Mounted(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }

    public String getName() {
        return type.getName();
    }

    public int getLocation() {
        return location;
    }

    /** Second location of equipment split over two, else LOC_NONE. */
    public int getSecondLocation() {
        return secondLocation;
    }

    public void setLocation(int location, int secondLocation, boolean rearMounted) {
        this.location = location;
        this.secondLocation = secondLocation;
        this.rearMounted = rearMounted;
    }

    public boolean isRearMounted() {
        return rearMounted;
    }

    /** Critically hit (and so out of action). */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    public boolean isDestroyed() {
        return destroyed || hit;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /** Lost with its location. */
    public boolean isMissing() {
        return missing;
    }

    /** Its location is open to vacuum or water. */
    public boolean isBreached() {
        return breached;
    }

    /** Out of action for any reason. */
    public boolean isCrippled() {
        return isDestroyed() || missing || breached;
    }

    /** Shots that can still be fired: none from a destroyed or lost bin. */
    public int getUsableShotsLeft() {
        return (isDestroyed() || missing) ? 0 : shotsLeft;
    }

    public void setShotsLeft(int shots) {
        shotsLeft = Math.max(0, shots);
    }

    /** Shots it held when loaded. */
    public int getOriginalShots() {
        return originalShots;
    }
}
