/*
 * Plain stand-in for MegaMek's PilotOptions: a pilot's special options, here the Edge points and
 * the situations Edge is spent in (each on unless turned off; the head-hit-through-armour choice
 * off).
 */
package megamek.common.options;

/**
 * A pilot's options.
 */
public class PilotOptions extends AbstractOptions {

    public static final String EDGE = "edge";

    private static final String[] EDGE_WHEN = { "headhit", "tac", "ko", "explosion", "masc_fails",
        "uac_jams_or_malfunctions", "eject_fails", "breach", "tank_destroyed", "tank_turret_blown_off",
        "tank_motive_crit", "fire", "headhit_any", "aero_ko" };

    public PilotOptions() {
        define(EDGE, 0);
        for (String when : EDGE_WHEN) {
            define("edge_when_" + when, true);
        }
        define("mw_edge_headhit_armor", false);
    }
}
