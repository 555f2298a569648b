/*
 * Plain stand-in for MegaMek's ToHitData: a 2d6 target number built from a base value and
 * modifiers, each with its reason. IMPOSSIBLE and AUTOMATIC_SUCCESS are markers, not numbers.
 */
package megamek.common;

/**
 * A roll's target number and how it came about.
 */
public class ToHitData {

    public static final int IMPOSSIBLE = Integer.MAX_VALUE;
    public static final int AUTOMATIC_SUCCESS = Integer.MAX_VALUE - 1;

    private int value;
    private final StringBuilder desc = new StringBuilder();

    public ToHitData(int value, String reason) {
        this.value = value;
        desc.append(reason);
    }

    /** Adds a modifier; a marker value stays as it is. */
    public void addModifier(int modifier, String reason) {
        if (value < AUTOMATIC_SUCCESS && modifier != 0) {
            value += modifier;
            desc.append(modifier > 0 ? " + " : " - ").append(Math.abs(modifier)).append(" (").append(reason).append(')');
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc.toString();
    }
}
