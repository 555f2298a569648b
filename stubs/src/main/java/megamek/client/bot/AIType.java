/*
 * Plain stand-in for MegaMek's AIType: the bot kinds a game can be given.
 */
package megamek.client.bot;

/**
 * A bot kind.
 */
public enum AIType {
    PRINCESS, CASPAR;

    /** The kind with that name (any case), or null. */
    public static AIType fromString(String text) {
        for (AIType t : values()) {
            if (t.name().equalsIgnoreCase(text == null ? "" : text.trim())) {
                return t;
            }
        }
        return null;
    }
}
