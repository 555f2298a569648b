/*
 * Checks pilot ransom. The price is a base plus what the pilot's skill levels, abilities and
 * infamy would cost as XP in the upgrade shop. Captives travel as a line of comma-separated
 * fields, ';' between captives, that decodes back while skipping broken entries.
 */
package common.campaign.pilot;

import static common.campaign.pilot.PilotUpgradesTest.cfg;
import static common.campaign.pilot.PilotUpgradesTest.pilot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PilotRansomTest {

    @Test
    void ransomIsWhatTheGainsWouldCostInTheShop() {
        // Gunnery 3, piloting 4, and Edge at level 2.
        final Pilot p = pilot(3, 4, 0, 20, 2);
        p.setInfamy("Atlas AS7-D", 2);
        final Function<String, String> cfg = cfg("RansomBasePrice", "1000", "SkillXPCostED", "100",
                "InfamyXPCost", "50");
        assertEquals(438, PilotRansom.skillLevelsXP(p, 4, 5, cfg));
        // Edge levels 1 and 2 at 100 each step cost 100 + 200, and infamy levels 1 and 2 at 50
        // cost 50 + 100, so 300 + 150 = 450.
        assertEquals(450, PilotRansom.abilitiesXP(p, cfg));
        // 1000 base + 438 + 450 = 1888.
        assertEquals(1888, PilotRansom.price(p, 4, 5, cfg));
        assertEquals(6, PilotRansom.levels(p, 4, 5));
        // Unset, infamy costs what the shop asks, 50 a level: 438 + 50 + 100.
        assertEquals(588, PilotRansom.price(p, 4, 5, cfg()));
        // A negative base gives 0 for a pilot with nothing bought.
        assertEquals(0, PilotRansom.price(pilot(4, 5, 0), 4, 5, cfg("RansomBasePrice", "-5")));
        // With natural aptitude in gunnery, piloting is the dearer side and is counted first.
        assertEquals(350, PilotRansom.skillLevelsXP(pilot(3, 4, 0, 5, 1), 4, 5, cfg()));
    }

    @Test
    void captivesListRoundTrips() {
        final String line = PilotRansom.encode(List.of(
                new PilotRansom.Captive(7, "Kai", 3, 4, "ED", "Atlas AS7-D", "Davion", 5, 1888),
                new PilotRansom.Captive(8, null, 4, 5, "", "x", "y", 0, 0)));
        // Text fields are encoded so they cannot clash with the commas and semicolons. A null name
        // comes out as an empty field.
        assertEquals("7,S2Fp,3,4,RUQ,QXRsYXMgQVM3LUQ,RGF2aW9u,5,1888;8,,4,5,,eA,eQ,0,0", line);
        // The trailing "bad,entry" is skipped, leaving the two captives.
        final List<PilotRansom.Captive> back = PilotRansom.decode(line + ";bad,entry");
        assertEquals(2, back.size());
        assertEquals("Atlas AS7-D", back.get(0).unit);
        assertEquals("", back.get(1).name);
        // An empty list encodes as "-", which decodes to nothing.
        assertEquals("-", PilotRansom.encode(List.of()));
        assertEquals(0, PilotRansom.decode("-").size());
    }
}
