/*
 * Checks that OutdatedMegaMekException builds its user message from the ability and pilot names
 * given, and keeps the ability in its option field.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OutdatedMegaMekExceptionTest {

    @Test
    void namesTheAbilityAndThePilot() {
        final OutdatedMegaMekException ex = new OutdatedMegaMekException("hot_dog", "Kai");
        assertEquals("Your client is out of date: its MegaMek doesn't know the pilot ability \"hot_dog\" that Kai"
                + " has. Download the current client and start it again; until then your units can't go into a"
                + " game.", ex.getMessage());
        assertEquals("hot_dog", ex.option);
    }
}
