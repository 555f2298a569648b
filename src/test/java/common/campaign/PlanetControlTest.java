/*
 * Checks the planet control update. It is a line carrying a planet ID and each house's share. The
 * decoded shares must drop into the campaign data loaded from data/campaign.xml and replace the
 * planet's control. Lines that break the count or the value rules must come back as null.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.CampaignData;
import common.Planet;
import common.util.MMNetXStream;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

class PlanetControlTest {

    /**
     * Skips the "PL" and "PCU" tokens, because PlanetControl.decode starts at the planet ID.
     */
    private static PlanetControl decode(final String line) {
        final StringTokenizer st = new StringTokenizer(line, "|");
        st.nextToken();
        st.nextToken();
        return PlanetControl.decode(st);
    }

    @Test
    void standingsUpdateTheCampaignData() {
        final String line = PlanetControl.encode(2, Map.of(3, 40, -1, 10, 1, 50));
        // The map order is unspecified, yet the line lists houses by ascending ID: -1, 1, 3.
        assertEquals("PL|PCU|2|3|-1|10|1|50|3|40", line);
        final CampaignData data = (CampaignData) new MMNetXStream().fromXML(new File("data/campaign.xml"));
        final PlanetControl pcu = decode(line);
        assertTrue(pcu.housesKnownTo(data));
        final Planet planet = data.getPlanet(pcu.planetID);
        planet.setControl(pcu.control);
        assertEquals(Map.of(-1, 10, 1, 50, 3, 40), data.getPlanetByName("Luthien").getControl());
        // House 9 is not in the campaign data, so the update is not applied.
        assertFalse(decode("PL|PCU|2|1|9|5").housesKnownTo(data));
    }

    @Test
    void malformedStandingsAreRefused() {
        // Three entries are given, but house 1's zero share is dropped, leaving only house 2.
        assertEquals(Map.of(2, 7), decode("PL|PCU|1|3|1|0|2|5|2|7").control);
        // Refused in turn: a negative share, a count of 501, a count of two with one entry, and a
        // non-numeric planet ID.
        assertNull(decode("PL|PCU|1|1|2|-5"));
        assertNull(decode("PL|PCU|1|501"));
        assertNull(decode("PL|PCU|1|2|1|5"));
        assertNull(decode("PL|PCU|x|0"));
    }
}
