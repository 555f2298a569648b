/*
 * Unchecked exception that carries the name of a pilot ability the MegaMek library does not
 * define, along with a ready-made message for the player naming both the ability and the pilot.
 */
package common.util;

/**
 * Thrown when a pilot has a pilot ability that this client's MegaMek does
 * not define. The units stay, but can't go into a game until the client is
 * updated.
 */
public class OutdatedMegaMekException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    /** The MegaMek name of the option this client's library does not know. */
    public final String option;

    public OutdatedMegaMekException(final String option, final String pilot) {
        super("Your client is out of date: its MegaMek doesn't know the pilot"
                + " ability \"" + option + "\" that " + pilot + " has."
                + " Download the current client and start it again;"
                + " until then your units can't go into a game.");
        // Kept apart from the message so a handler can read the option name without parsing text.
        this.option = option;
    }
}
