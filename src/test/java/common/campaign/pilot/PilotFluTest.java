/*
 * Checks how a pilot's flu payout is scaled. Skill and ability levels give one factor at a
 * configured rate per level, held to a cap. Infamy in the unit being piloted gives a second
 * factor. The two factors multiply. A flat infamy bonus and the rounding of a scaled payout are
 * checked too.
 */
package common.campaign.pilot;

import static common.campaign.pilot.PilotUpgradesTest.cfg;
import static common.campaign.pilot.PilotUpgradesTest.pilot;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PilotFluTest {

    private static final Function<String, String> CFG = cfg("PilotFluBonusPerLevel", ".05",
            "PilotFluSkillCap", "1.2", "InfamyFluBonusPerLevel", ".1", "InfamyFlatFluPerLevel", "2");

    @Test
    void multiplierFromSkillsAbilitiesAndInfamy() {
        // 1.365 is 1.05 (one level at 0.05) times 1.3 (infamy 3 at 0.1).
        assertEquals(1.365, PilotFlu.multiplier(3, 6, 4, 5, 3, CFG), 1e-9);
        // Edge L2, Astech L1, Dodge, Trait and Infamy: the trait and infamy add no level.
        final Pilot p = pilot(3, 5, 0, 20, 2, 2, 1, 1, 1, 15, 1);
        p.setInfamy("Atlas AS7-D", 3);
        assertEquals(6, PilotFlu.levels(p, 4, 5));
        // Six levels at 0.05 would give 1.3, held to the 1.2 cap. Infamy 3 at 0.1 adds a factor of
        // 1.3, so 1.2 × 1.3 = 1.56.
        assertEquals(1.2, PilotFlu.fluMultiplier(p, 4, 5, CFG), 1e-9);
        assertEquals(1.56, PilotFlu.multiplier(p, 4, 5, "Atlas AS7-D", CFG), 1e-9);
        // With no unit named, infamy adds nothing.
        assertEquals(1.2, PilotFlu.multiplier(p, 4, 5, null, CFG), 1e-9);
    }

    @Test
    void flatFluAndScaling() {
        // Three infamy levels at a flat 2 per level give 6.
        assertEquals(6, PilotFlu.infamyFlu(3, CFG));
        assertEquals(0, PilotFlu.infamyFlu(pilot(4, 5, 0), null, CFG));
        // 10 × 1.25 = 12.5 rounds to 13. A negative payout is left unscaled.
        assertEquals(13, PilotFlu.apply(10, 1.25));
        assertEquals(-4, PilotFlu.apply(-4, 2));
    }
}
