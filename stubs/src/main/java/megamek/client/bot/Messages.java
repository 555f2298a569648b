/*
 * Plain stand-in for MegaMek's bot messages: the bots' texts by key, from
 * megamek/client/bot/messages.properties, with {0}-style arguments.
 */
package megamek.client.bot;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Bot message texts.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("megamek.client.bot.messages");

    private Messages() {
    }

    /** The text, or "!key!" when there is none. */
    public static String getString(String key) {
        return megamek.client.ui.Messages.getString(BUNDLE, key);
    }

    public static String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
