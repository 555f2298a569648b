/*
 * Plain stand-in for MegaMek's ComputeArc: firing arcs by code, the bearing of a hex from a unit
 * relative to its facing, and whether a hex lies inside the arc of a unit at a hex facing a given way.
 */
package megamek.common.compute;

import megamek.common.board.Coords;

/**
 * Firing arcs.
 */
public final class ComputeArc {

    public static final int ARC_360 = 0;
    public static final int ARC_FORWARD = 1;
    public static final int ARC_REAR = 2;
    public static final int ARC_LEFT_ARM = 3;
    public static final int ARC_RIGHT_ARM = 4;

    private ComputeArc() {
    }

    /** Whether dest lies in that arc of a unit at src facing that way (its own hex always does). */
    public static boolean isInArc(Coords src, int facing, Coords dest, int arc) {
        if (src.equals(dest)) {
            return true;
        }
        int bearing = relativeBearing(src, facing, dest);
        return switch (arc) {
            case ARC_360 -> true;
            case ARC_REAR -> bearing >= 120 && bearing <= 240;
            case ARC_LEFT_ARM -> bearing <= 60 || bearing >= 240;
            case ARC_RIGHT_ARM -> bearing <= 120 || bearing >= 300;
            default -> bearing <= 60 || bearing >= 300;
        };
    }

    /** Bearing of dest from a unit at src, 0..359 clockwise from the way it faces. */
    public static int relativeBearing(Coords src, int facing, Coords dest) {
        return (src.degree(dest) - facing * 60 + 720) % 360;
    }
}
