/*
 * Checks that portrait names are accepted only as image files in a subfolder of the portraits
 * folder. Traversal, absolute, wrong-type, empty and null names each get a problem message.
 */
package common.campaign.pilot;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PilotTest {

    @Test
    void portraitNamesStayInsideThePortraitsFolder() {
        assertNull(Pilot.portraitProblem("mech/pilot.png"));
        assertNull(Pilot.portraitProblem("mech/heavy/Pilot 2.JPG"));
        // A bare file name, ".." segments, a leading slash, a non-image extension, an empty name
        // and null must all give a problem.
        for (String bad : new String[] { "pilot.png", "../logos/x/pilot.png", "mech/../../x.png", "/mech/pilot.png",
                "mech/pilot.exe", "", null }) {
            assertNotNull(Pilot.portraitProblem(bad), String.valueOf(bad));
        }
    }
}
