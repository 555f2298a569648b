/*
 * Plain stand-in for MegaMek's GameOptions: the game's rule options with their defaults, which a
 * battle's settings overwrite by name.
 */
package megamek.common.options;

import java.util.List;

/**
 * A game's rule options.
 */
public class GameOptions extends AbstractOptions {

    public static final String ADVANCED_MEK_HIT_LOCATIONS = "tacops_advanced_mek_hit_locations";
    /** Whether a unit that spends no MP counts as standing still (target modifier -1). */
    public static final String STANDING_STILL = "tacops_standing_still";

    public GameOptions() {
        define(ADVANCED_MEK_HIT_LOCATIONS, false);
        define(STANDING_STILL, false);
    }

    /** Sets each known option to the value given for it; unknown names are left out. */
    public void applyOptions(List<? extends IBasicOption> values) {
        for (IBasicOption v : values) {
            IOption o = getOption(v.getName());
            if (o != null) {
                o.setValue(v.getValue());
            }
        }
    }
}
