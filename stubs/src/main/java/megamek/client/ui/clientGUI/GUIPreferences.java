/*
 * Plain stand-in for MegaMek's GUIPreferences: the battle window's preferences by key, each with a
 * default, kept for the run of the program.
 */
package megamek.client.ui.clientGUI;

import java.util.Properties;

/**
 * Battle window preferences.
 */
public final class GUIPreferences {

    private static final GUIPreferences INSTANCE = new GUIPreferences();

    private final Properties defaults = new Properties();
    private final Properties values = new Properties(defaults);

    private GUIPreferences() {
        defaults.setProperty("GUIScale", "1.0");
        defaults.setProperty("SoundBingFilenameChat", "data/sounds/chat.wav");
    }

    public static GUIPreferences getInstance() {
        return INSTANCE;
    }

    public void setDefault(String key, int value) {
        defaults.setProperty(key, Integer.toString(value));
    }

    public void setValue(String key, String value) {
        values.setProperty(key, value);
    }

    public String getString(String key) {
        return values.getProperty(key);
    }

    public float getGUIScale() {
        return Float.parseFloat(getString("GUIScale"));
    }

    public String getSoundBingFilenameChat() {
        return getString("SoundBingFilenameChat");
    }
}
