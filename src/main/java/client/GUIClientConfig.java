/*
 * The client's settings: a plain file of key=value lines in the install directory, read once when
 * the client starts and written back whole by saveConfig. Blank lines and lines starting with '#'
 * are skipped (and so not written back); a line without '=' counts as a key with an empty value.
 * A file that is missing or can't be read leaves the settings empty, and a failed save is logged,
 * so neither stops the client.
 */
package client;

import common.util.MWLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String-keyed client settings kept in {@code mwclient.cfg}, e.g. {@code SERVERIP}, {@code SERVERPORT},
 * {@code USETLS}, {@code UPDATEURL}, {@code USERNAME}, {@code PASSWORD} and {@code ui.theme}.
 */
public class GUIClientConfig {

    /** The file's name in the install directory. */
    public static final String FILE = "mwclient.cfg";

    private final File file;

    /** In file order, so a saved file keeps the order the player wrote. */
    private final Map<String, String> params = new LinkedHashMap<>();

    /** Reads the settings from {@code file}; a missing or unreadable file gives no settings. */
    public GUIClientConfig(final File file) {
        this.file = file;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final int eq = line.indexOf('=');
                params.put((eq < 0 ? line : line.substring(0, eq)).trim(),
                        eq < 0 ? "" : line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            MWLogger.errLog("Client settings " + file + " not read, starting without them: " + e);
        }
    }

    /** The setting, or null when it is not set. */
    public String getParam(final String key) {
        return params.get(key);
    }

    /** The setting as a whole number; 0 when it is not set or not a number. */
    public int getIntParam(final String key) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            // parseInt(null) also lands here.
            return 0;
        }
    }

    public void setParam(final String key, final String value) {
        params.put(key, value);
    }

    /** Writes every setting back to the file; a failure is logged. */
    public void saveConfig() {
        final StringBuilder out = new StringBuilder();
        params.forEach((k, v) -> out.append(k).append('=').append(v).append(System.lineSeparator()));
        try {
            Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            MWLogger.errLog("Client settings " + file + " not saved: " + e);
        }
    }
}
