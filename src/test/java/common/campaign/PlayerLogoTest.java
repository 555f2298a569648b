/*
 * Checks that the default logo survives a trip to its image path and back, and that an
 * unrecognised logo path maps to an empty name.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlayerLogoTest {

    @Test
    void theDefaultLogoIsALogo() {
        assertEquals(PlayerLogo.DEFAULT, PlayerLogo.fromImagePath(PlayerLogo.imagePath(PlayerLogo.DEFAULT)));
        assertEquals("", PlayerLogo.fromImagePath("data/images/logos/wolf.png"));
    }
}
