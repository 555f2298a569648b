/*
 * Plain stand-in for MegaMek's Coords: a hex position on a board of offset columns, where odd
 * columns sit half a hex lower. Distances and bearings go through cube coordinates and hex
 * centres; directions 0..5 run clockwise from north, the same numbering as unit facings.
 */
package megamek.common.board;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable hex position (column x, row y), compared by value.
 */
public final class Coords {

    private static final double ROOT3 = Math.sqrt(3);

    private final int x;
    private final int y;

    public Coords(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Cube z of this hex; cube x is the column. */
    public int cubeZ() {
        return y - (x - (x & 1)) / 2;
    }

    /** The hex nearest to the cube point (x, z). */
    public static Coords ofCube(double x, double z) {
        double y = -x - z;
        long rx = Math.round(x);
        long rz = Math.round(z);
        long ry = Math.round(y);
        if (Math.abs(rx - x) > Math.abs(rz - z) && Math.abs(rx - x) > Math.abs(ry - y)) {
            rx = -ry - rz;
        } else if (Math.abs(rz - z) >= Math.abs(ry - y)) {
            rz = -rx - ry;
        }
        int col = (int) rx;
        return new Coords(col, (int) rz + (col - (col & 1)) / 2);
    }

    /** Steps between the two hexes. */
    public int distance(Coords c) {
        int dx = c.x - x;
        int dz = c.cubeZ() - cubeZ();
        return Math.max(Math.abs(dx), Math.max(Math.abs(dz), Math.abs(dx + dz)));
    }

    /** The neighbouring hex in direction dir (0 north, then clockwise). */
    public Coords translated(int dir) {
        int odd = x & 1;
        return switch (((dir % 6) + 6) % 6) {
            case 0 -> new Coords(x, y - 1);
            case 1 -> new Coords(x + 1, y - 1 + odd);
            case 2 -> new Coords(x + 1, y + odd);
            case 3 -> new Coords(x, y + 1);
            case 4 -> new Coords(x - 1, y + odd);
            default -> new Coords(x - 1, y - 1 + odd);
        };
    }

    /** Bearing from this hex's centre to c's, 0..359 clockwise from north (0 for the same hex). */
    public int degree(Coords c) {
        double dx = 1.5 * (c.x - x);
        double dy = ROOT3 * ((c.y + 0.5 * (c.x & 1)) - (y + 0.5 * (x & 1)));
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int deg = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)));
        return (deg + 360) % 360;
    }

    /** Hex direction 0..5 towards c: the hex side its bearing passes nearest to. */
    public int direction(Coords c) {
        return (int) Math.round(degree(c) / 60.0) % 6;
    }

    /** This hex and every hex within n steps, on or off any board. */
    public List<Coords> allAtDistanceOrLess(int n) {
        List<Coords> out = new ArrayList<>();
        for (int cx = x - n; cx <= x + n; cx++) {
            for (int cy = y - n - 1; cy <= y + n + 1; cy++) {
                Coords c = new Coords(cx, cy);
                if (distance(c) <= n) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Coords c) && c.x == x && c.y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    /** Board notation, 1-based column and row as on the printed map (0,0 is 0101). */
    @Override
    public String toString() {
        return String.format("%02d%02d", x + 1, y + 1);
    }
}
