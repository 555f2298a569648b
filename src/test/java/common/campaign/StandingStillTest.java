/*
 * Checks the standing-still rule against a real Locust loaded into a game. A unit that moved gets
 * +1 whether or not the option is set. A unit that did not move gets 0 with the option off and -1
 * with it on. The same holds when the modifier is read from an empty move path.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import megamek.common.game.Game;
import megamek.common.loaders.UnitFile;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

import org.junit.jupiter.api.Test;

class StandingStillTest {

    @Test
    void standingStillCountsOnlyUnderTheRule() throws IOException {
        final Game game = new Game();
        final Entity mek = UnitFile.load(new File("data/units/Locust_LCT-1V.unit"));
        game.addEntity(mek);
        mek.delta_distance = 4;
        mek.mpUsed = 4;
        // Four hexes moved at range 9 gives +1 even with the option off.
        assertEquals(1, StandingStill.targetModifier(game, mek, 9));
        mek.mpUsed = 0;
        mek.delta_distance = 0;
        assertEquals(0, StandingStill.targetModifier(game, mek, 9));
        assertEquals(0, StandingStill.ofPath(new MovePath(game, mek), game));
        game.getOptions().getOption(StandingStill.OPTION).setValue(true);
        // Once the option is set, the same unmoved unit gives -1 as a target and from its empty
        // path.
        assertEquals(-1, StandingStill.targetModifier(game, mek, 9));
        assertEquals(-1, StandingStill.ofPath(new MovePath(game, mek), game));
        // A shut-down unit is immobile: it could not have moved, so it does not stand still.
        mek.setShutDown(true);
        assertEquals(0, StandingStill.ofPath(new MovePath(game, mek), game));
    }
}
