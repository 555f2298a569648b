/*
 * Checks which weather, fog, EMI, wind and light values a map type can produce, their display
 * names, and how a recon order fixing one condition is encoded to a comma-separated token and
 * decoded back. The map data comes from the campaign file, and the tests rely on its planet 2
 * having map entries 0 and 1.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.AdvancedTerrain;
import common.CampaignData;
import common.Planet;
import common.util.MMNetXStream;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The conditions a map type can have, and the recon order that fixes one. */
class ClimateOddsTest {

    /**
     * Loaded once for the class; entry 1 of this planet is the swamp map type used below.
     */
    private static final Planet LUTHIEN = ((CampaignData) new MMNetXStream()
            .fromXML(new File("data/campaign.xml"))).getPlanet(2);

    @Test
    void conditionsAMapTypeCanHave() {
        // The expected list is not simply the indexes with nonzero odds: index 1 is in it and
        // index 2 is not.
        assertEquals(List.of(0, 1, 3), ClimateOdds.possible(0, ClimateOdds.LIGHTS, new int[] { 300, 0, 200, 0 }));
        // Swamp: rain always falls, so "no weather" can't come up; a fog sometimes does.
        final AdvancedTerrain swamp = ReconOrder.entry(LUTHIEN, 1).getAdvancedTerrain();
        assertEquals(List.of(1, 3), ReconOrder.possible(ReconOrder.Kind.WEATHER, swamp));
        assertEquals(List.of(0, 1), ReconOrder.possible(ReconOrder.Kind.FOG, swamp));
        assertEquals(List.of(0), ReconOrder.possible(ReconOrder.Kind.EMI, swamp));
        // A terrain string whose only nonzero field is the last one is expected to allow EMI value
        // 1 alone.
        assertEquals(List.of(1), ClimateOdds.emis(new AdvancedTerrain("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1000")));
        // Names come from the kind and value together, and value 0 of LIGHT reads "none".
        assertEquals("Heavy rain", ReconOrder.name(ReconOrder.Kind.WEATHER, 3));
        assertEquals("Tornado F4", ReconOrder.name(ReconOrder.Kind.WIND, 6));
        assertEquals("none", ReconOrder.name(ReconOrder.Kind.LIGHT, 0));
    }

    @Test
    void reconOrderTravelsAsOneToken() {
        assertEquals(List.of(0, 1), ReconOrder.entries(LUTHIEN));
        assertEquals("Swamp", ReconOrder.entryName(ReconOrder.entry(LUTHIEN, 1)));
        // The token is planet id, entry index, kind name and value. A null kind gives "-" and -1
        // whatever value was passed, and an edge order gives "EDGE" and -1.
        assertEquals("2,1,FOG,2", ReconOrder.of(LUTHIEN, 1, ReconOrder.Kind.FOG, 2).encode());
        assertEquals("2,0,-,-1", ReconOrder.of(LUTHIEN, 0, null, 5).encode());
        assertEquals("2,1,EDGE,-1", ReconOrder.ofEdge(LUTHIEN, 1).encode());
        // Round-tripping value 0 checks that "no weather" survives decoding and is not taken as
        // unset.
        final ReconOrder clear = ReconOrder.decode(ReconOrder.of(LUTHIEN, 0, ReconOrder.Kind.WEATHER, 0).encode());
        assertEquals(ReconOrder.Kind.WEATHER, clear.kind);
        assertEquals(0, clear.value);
        assertTrue(ReconOrder.decode("2,1,EDGE,-1").edge);
        // An unknown kind name and a token with too few fields both decode to null, not to a
        // partial order.
        assertNull(ReconOrder.decode("2,1,RAIN,1"));
        assertNull(ReconOrder.decode("2,1"));
    }
}
