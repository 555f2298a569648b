/*
 * Checks the XStream setup used to read campaign data and properties. The full stream must load
 * the bundled campaign.xml with its houses, planets and continents. The properties-only stream
 * reads back Properties written by the full one. It throws ForbiddenClassException for any other
 * class.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.thoughtworks.xstream.security.ForbiddenClassException;

import common.CampaignData;
import common.Continent;
import common.Planet;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MMNetXStreamTest {

    @Test
    void readsTheCampaignDataFile() {
        // As the client loads it at start.
        final CampaignData data = (CampaignData) new MMNetXStream().fromXML(new File("data/campaign.xml"));
        // House 2 exists and house 9 does not, so looking up 9 gives null.
        assertNotNull(data.getHouse(2));
        assertNull(data.getHouse(9));
        final Planet planet = data.getPlanetByName("Hesperus II");
        assertEquals(planet, data.getPlanet(1));
        // The continent chances on the planet add to 100.
        assertEquals(100, planet.getEnvironments().getTotalEnivronmentPropabilities());
        final Continent badlands = planet.getEnvironments().toArray()[1];
        assertEquals("Badlands", badlands.getEnvironment().getName());
        assertEquals(50, badlands.getAdvancedTerrain().getEMIChance());
        assertEquals(0, badlands.getAdvancedTerrain().getNightChance());
        // The planet starts with no house control.
        assertEquals(0, planet.getControl().size());
    }

    @Test
    void propertiesOnlyReadsNothingElse() {
        final Properties p = new Properties();
        p.setProperty("a", "1");
        // Properties written by the full stream read back equal under the properties-only stream.
        // The full stream also round-trips a Point.
        assertEquals(p, MMNetXStream.propertiesOnly().fromXML(new MMNetXStream().toXML(p)));
        assertEquals(new Point(3, 4), new MMNetXStream().fromXML(new MMNetXStream().toXML(new Point(3, 4))));
        final String list = new MMNetXStream().toXML(new ArrayList<String>());
        // An ArrayList is outside the allowed types, so reading it throws ForbiddenClassException.
        assertThrows(ForbiddenClassException.class, () -> MMNetXStream.propertiesOnly().fromXML(list));
    }
}
