/*
 * Plain stand-in for MegaMek's UI messages: the battle window's texts by key, from
 * megamek/client/ui/messages.properties, with the lookup the bot's texts share.
 */
package megamek.client.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Battle window texts.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("megamek.client.ui.messages");

    private Messages() {
    }

    /** The text, or "!key!" when there is none. */
    public static String getString(String key) {
        return getString(BUNDLE, key);
    }

    /** The bundle's text, or "!key!" when there is none. */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            return '!' + key + '!';
        }
    }
}
