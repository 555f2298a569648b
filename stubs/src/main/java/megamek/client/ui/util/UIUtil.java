/*
 * Plain stand-in for MegaMek's UIUtil: sizes scaled by the GUI scale preference.
 */
package megamek.client.ui.util;

import megamek.client.ui.clientGUI.GUIPreferences;

/**
 * UI helpers.
 */
public final class UIUtil {

    private UIUtil() {
    }

    /** The size in pixels at the current GUI scale. */
    public static int scaleForGUI(int value) {
        return Math.round(value * GUIPreferences.getInstance().getGUIScale());
    }
}
