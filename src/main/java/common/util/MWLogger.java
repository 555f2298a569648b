/*
 * Writes error and info lines, each stamped with the time, to the console and to a log file under
 * logs/ in the working directory. The file is opened on first use and appended to; when it can't
 * be opened or written, the console line still appears. Nothing here throws, since callers log
 * from catch blocks and from bot threads.
 */
package common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The log every part of the client and the shared code writes to.
 */
public final class MWLogger {

    /** The folder the log file goes in, relative to the working directory. */
    public static final String FOLDER = "logs";

    private static final String FILE = "mwclient.log";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static PrintWriter out;

    private MWLogger() {
    }

    /** Logs a failure. */
    public static void errLog(final String message) {
        write("ERROR", message);
    }

    /** Logs a caught exception with its stack trace. */
    public static void errLog(final Exception e) {
        final StringWriter trace = new StringWriter();
        if (null != e) {
            e.printStackTrace(new PrintWriter(trace));
        }
        write("ERROR", trace.toString().trim());
    }

    /** Logs what happened, for the record. */
    public static void infoLog(final String message) {
        write("INFO", message);
    }

    private static synchronized void write(final String level, final String message) {
        final String line = LocalDateTime.now().format(TIME) + " " + level + " " + message;
        try {
            ("ERROR".equals(level) ? System.err : System.out).println(line);
            if (null == out) {
                final File folder = new File(FOLDER);
                folder.mkdirs();
                out = new PrintWriter(new FileWriter(new File(folder, FILE), true), true);
            }
            out.println(line);
        } catch (final Exception | Error ignored) {
            // A log that can't be written must not take its caller down.
        }
    }
}
