/*
 * Reads a build stamp from a classpath properties resource once, when the class initialises, and
 * derives from it the build id, the version string and whether this is a plain release. Every
 * no-argument method reads that shared stamp through a pure overload that takes the properties, so
 * tests can pass their own. It also holds the protocol gate used at sign-on: parse the client's
 * announced protocol, read the configured minimum, and build the refusal text when the client is
 * below it. The remaining helpers tidy small inputs: a sign-on colour, a record missing one field,
 * and version-string and id checks for log lines.
 */
package common.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Identifies this build: the date and commit it was built from, its version
 * and the wire protocol it speaks.
 *
 * <p>The stamp is read from a properties resource on the classpath. Keys:
 * {@code date}, {@code commit} and {@code version}. Without a commit the id
 * and the version are {@code "dev"}, which {@link #isRelease(String)} does
 * not treat as a release.
 *
 * <p>Compatibility between client and server is decided by
 * {@link #PROTOCOL}, not by the id.
 */
public final class BuildInfo {
    /** Bump when wire semantics change. */
    public static final int PROTOCOL = 5;

    /** The build stamp resource (see the class comment). */
    public static final String RESOURCE = "/common/mekwars-build.properties";

    /**
     * Loaded once during class initialisation and shared by id(), version() and everything built
     * on them; RESOURCE is a constant, so it is already set when load() runs here.
     */
    private static final Properties STAMP = load();

    /** What this software is called, for printing to people. */
    public static final String PRODUCT = "MekWars: Havoc";

    /** Release numbering: MAJOR.MINOR.PATCH, e.g. 1.0.0. */
    private static final String RELEASE = "[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}";

    private BuildInfo() {
    }

    private static Properties load() {
        final Properties p = new Properties();
        // getResourceAsStream gives null when the resource is absent, as when running from a
        // source tree; the null check turns that into an empty stamp instead of an exception, and
        // try-with-resources closes the stream otherwise.
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                p.load(in);
            }
        } catch (final Exception ignored) {
            // An empty stamp is a valid answer: run from source.
        }
        // The result is never null, so callers need no null check; an empty stamp makes id() and
        // version() answer dev.
        return p;
    }

    /** {@code "<date>.<commit>"}, the commit alone without a date; {@code "dev"} without a commit. */
    public static String id() {
        return id(STAMP);
    }

    /** Pure core of {@link #id()}, testable against synthetic stamps. */
    public static String id(final Properties p) {
        // clean() maps a missing key to the empty string and trims, so a commit of only spaces
        // counts as no commit.
        final String commit = clean(p.getProperty("commit"));
        final String date = clean(p.getProperty("date"));
        if (commit.isEmpty()) {
            return "dev";
        }
        // Example: date=D and commit=c1 give D.c1; commit=c1 with no date gives c1.
        return date.isEmpty() ? commit : (date + "." + commit);
    }

    /**
     * The version of this client.
     *
     * @return {@code "dev"} when there is no build stamp, the stamped version
     *         ({@code 1.2.3}, optionally followed by {@code +<number>} and
     *         {@code +uncommitted}), or {@code "unreleased"}
     */
    public static String version() {
        return version(STAMP);
    }

    /**
     * Pure core of {@link #version()}, testable against synthetic stamps.
     *
     * <p>A stamp that names a commit but carries no usable version gives
     * {@code "unreleased"}.
     */
    public static String version(final Properties p) {
        final String commit = clean(p.getProperty("commit"));
        // The commit, not the version, decides dev: a stamp with a version but no commit still
        // answers dev.
        if (commit.isEmpty()) {
            return "dev";
        }
        final String version = clean(p.getProperty("version"));
        // Accepted shapes are 1.2.3, 1.2.3+45, 1.2.3+uncommitted and 1.2.3+45+uncommitted; 1.2,
        // 1.2.3-rc or a missing version all give unreleased. The build number after the first plus
        // is capped at six digits.
        if (!version.matches(RELEASE
                + "(\\+[0-9]{1,6})?(\\+uncommitted)?")) {
            return "unreleased";
        }
        return version;
    }

    /**
     * True if this client is a plain release ({@code 1.0.0} style numbering),
     * as opposed to running from a source tree or from an unstamped build.
     */
    public static boolean isRelease() {
        // Only the bare form counts: version() may return 1.2.3+45 or 1.2.3+uncommitted, which
        // fail here, and dev and unreleased fail too.
        return isRelease(version());
    }

    /** Pure core of {@link #isRelease()}, testable. */
    public static boolean isRelease(final String version) {
        // matches() needs the whole string to fit the pattern, so 1.2.3 passes while 1.2.3+45 does
        // not.
        return (null != version) && version.matches(RELEASE);
    }

    /** The product name plus its version, for people: {@code "MekWars: Havoc 1.0.0"}. */
    public static String productVersion() {
        return PRODUCT + " " + version();
    }

    /** Human-readable one-liner for logs. */
    public static String describe() {
        // Example with no stamp: version dev, build dev, protocol 5.
        return "version " + version() + ", build " + id()
                + ", protocol " + PROTOCOL;
    }

    /** Prints {@link #describe()}; {@code version} or {@code id} print just that part. */
    public static void main(String[] args) {
        // Any other first argument, or none, falls through to the full describe() line.
        final String what = (args.length > 0) ? args[0] : "";
        System.out.println(what.equals("version") ? version()
                : what.equals("id") ? id() : describe());
    }

    /**
     * Parse the client's announced protocol.
     *
     * @return the announced protocol, or 0 when absent, unreadable or negative.
     */
    public static int parseProtocol(final String protocol) {
        if (null == protocol) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first; a negative number is clamped to 0, and text or
            // a value past int range throws NumberFormatException and also gives 0, so 0 always
            // means no usable protocol.
            return Math.max(0, Integer.parseInt(protocol.trim()));
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }

    /** The configured sign-on colour, trimmed, or {@code "black"} when blank. */
    public static String signOnColour(final String setting) {
        // A null or all-whitespace setting falls back to black; otherwise the trimmed text is
        // returned, so "  red " becomes red.
        return ((null != setting) && !setting.trim().isEmpty())
                ? setting.trim()
                : "black";
    }

    /**
     * Repair a record that lacks the colour field: records of 6 or 8 fields
     * get an empty field inserted at position 4. Any other record is
     * returned unchanged.
     */
    public static String[] withDroppedColour(final String[] fields) {
        // A 7- or 9-field record already has the field and is passed through untouched, as is
        // null.
        if ((null == fields) || ((fields.length != 8) && (fields.length != 6))) {
            return fields;
        }
        final String[] restored = new String[fields.length + 1];
        // Example with 6 fields a to f: a, b, c and d are copied to slots 0 to 3, an empty string
        // goes to slot 4, and e and f move to slots 5 and 6, giving 7 fields; 8 fields give 9 the
        // same way.
        System.arraycopy(fields, 0, restored, 0, 4);
        restored[4] = "";
        System.arraycopy(fields, 4, restored, 5, fields.length - 4);
        return restored;
    }

    /**
     * The lowest client protocol a server accepts, read from its setting.
     * A missing, unparseable or negative setting gives {@link #PROTOCOL}.
     */
    public static int minimumClientProtocol(final String setting) {
        try {
            // A null setting throws NullPointerException on trim(), which the broad catch turns
            // into the PROTOCOL default just like unparseable text. A setting of 0 is kept and
            // admits every client, since parseProtocol never returns less than 0.
            final int minimum = Integer.parseInt(setting.trim());
            return (minimum < 0) ? BuildInfo.PROTOCOL : minimum;
        } catch (final Exception ex) {
            return BuildInfo.PROTOCOL;
        }
    }

    /**
     * The message a client is given when its protocol is below the minimum,
     * or {@code null} if it is fine.
     *
     * <p>{@code downloadUrl} may be blank, in which case no URL is shown.
     */
    public static String whyClientRefused(final int clientProtocol, final int minimum,
                                          final String downloadUrl) {
        // A client exactly at the minimum is accepted.
        if (clientProtocol >= minimum) {
            return null;
        }
        // clean() turns a null URL into a blank one, which selects the wording without a link.
        final String url = clean(downloadUrl);
        // A protocol of 0 is what parseProtocol gives for an absent or unreadable announcement, so
        // it is worded as older than any numbered protocol rather than printed as 0.
        return "Your client is out of date for this server (it needs protocol "
                + minimum + ", yours is "
                + ((clientProtocol == 0) ? "older than numbered ones" : String.valueOf(clientProtocol))
                + "). Close MekWars and start it again: it updates itself."
                + " If it doesn't, "
                + (url.isEmpty() ? "Download the new client and sign on with it."
                                 : "Download the new client: " + url + " and sign on with it.");
    }

    /** True if {@code s} is one to five dot-separated numbers of up to four digits each. */
    public static boolean isVersionString(final String s) {
        // Example: 1, 1.0 and 1.2.3.4.5 pass; 1.2.3.4.5.6 has too many parts and 12345 has too
        // many digits.
        return (null != s)
                && s.matches("[0-9]{1,4}(\\.[0-9]{1,4}){0,4}");
    }

    /**
     * A build id received from elsewhere, fit for a log line, or {@code "?"}
     * when it is not a short string of letters, digits, dots, pluses and
     * minuses.
     */
    public static String safeId(final String build) {
        final String c = clean(build);
        // The id is trimmed before the check; an empty id, one over 40 characters, or one holding
        // spaces or other symbols gives ?, so only text fitting the pattern reaches the log.
        return c.matches("[A-Za-z0-9.+-]{1,40}") ? c : "?";
    }

    private static String clean(final String s) {
        // Shared normaliser: null becomes the empty string and anything else is trimmed, so
        // callers test isEmpty() instead of null.
        return (null == s) ? "" : s.trim();
    }
}
