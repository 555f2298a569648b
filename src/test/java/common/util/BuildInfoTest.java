/*
 * Checks the build stamp and the sign-on gate. The main entry point prints the version, build id
 * or both. The id and version are read from stamp properties, with "dev" and "unreleased"
 * fallbacks. Client protocol numbers are parsed and compared, giving a refusal message for older
 * clients. Small helpers tidy the sign-on colour and ids.
 */
package common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BuildInfoTest {

    /**
     * Swaps System.out for a buffer so main's output can be read. The finally block puts it back
     * even if main throws, so later tests still print normally.
     */
    private static String run(final String... args) {
        final PrintStream before = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            BuildInfo.main(args);
        } finally {
            System.setOut(before);
        }
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void mainPrintsTheBuiltStamp() {
        // The build writes the stamp, so a built client is not "dev".
        final String version = run("version");
        // A built stamp gives a three-part numeric version and a date-commit id, not "dev".
        assertTrue(version.matches("[0-9]+\\.[0-9]+\\.[0-9]+"), version);
        assertTrue(run("id").matches("[0-9-]+\\.[0-9a-f]+"), run("id"));
        // With no argument, or an unknown one, main prints version, build and protocol 5 together.
        assertEquals("version " + version + ", build " + run("id") + ", protocol 5", run());
        assertEquals(run(), run("anything else"));
    }

    @Test
    void idAndVersionComeFromTheStamp() {
        final Properties p = new Properties();
        p.setProperty("date", "D");
        p.setProperty("commit", "c1");
        p.setProperty("version", "1.2.3+45");
        // The id is the date and commit joined by a dot.
        assertEquals("D.c1", BuildInfo.id(p));
        assertEquals("1.2.3+45", BuildInfo.version(p));
        // A "+45" suffix makes the version not a release. A two-part version reads as
        // "unreleased", and missing properties give "dev" for both.
        assertFalse(BuildInfo.isRelease(BuildInfo.version(p)));
        assertTrue(BuildInfo.isRelease("1.2.3"));
        p.setProperty("version", "1.2");
        assertEquals("unreleased", BuildInfo.version(p));
        assertEquals("dev", BuildInfo.id(new Properties()));
        assertEquals("dev", BuildInfo.version(new Properties()));
    }

    @Test
    void protocolGateRefusesOlderClients() {
        assertEquals(4, BuildInfo.parseProtocol(" 4 "));
        // The number is trimmed first, and text that does not parse gives 0.
        assertEquals(0, BuildInfo.parseProtocol("x"));
        // With no setting the minimum client protocol is 5. A client at that protocol gets no
        // refusal.
        assertEquals(5, BuildInfo.minimumClientProtocol(null));
        assertEquals(3, BuildInfo.minimumClientProtocol("3"));
        assertNull(BuildInfo.whyClientRefused(5, 5, "u"));
        // Protocol 0 is told it is older than numbered ones. With an empty URL, the message points
        // only to the self-update.
        assertEquals("Your client is out of date for this server (it needs protocol 5, yours is older than"
                + " numbered ones). Close MekWars and start it again: it updates itself. If it doesn't,"
                + " Download the new client and sign on with it.", BuildInfo.whyClientRefused(0, 5, ""));
        // With a URL the message names the client's protocol and gives the download link.
        assertTrue(BuildInfo.whyClientRefused(4, 5, "http://x").contains("yours is 4)")
                && BuildInfo.whyClientRefused(4, 5, "http://x").contains("client: http://x and"));
    }

    @Test
    void signOnInputsAreTidied() {
        // The colour is trimmed, and null gives black.
        assertEquals("red", BuildInfo.signOnColour("  red "));
        assertEquals("black", BuildInfo.signOnColour(null));
        // The six-element sign-on array gains an empty element in the fifth place, giving seven.
        assertEquals(java.util.List.of("a", "b", "c", "d", "", "e", "f"),
                java.util.List.of(BuildInfo.withDroppedColour(new String[] {"a", "b", "c", "d", "e", "f"})));
        // Dotted parts count as a version string; digits without dots do not.
        assertTrue(BuildInfo.isVersionString("1.2.3.4.5"));
        assertFalse(BuildInfo.isVersionString("12345"));
        // An id with a space is replaced by "?", and a valid one is trimmed.
        assertEquals("?", BuildInfo.safeId("1.0 beta"));
        assertEquals("2024.abc+1", BuildInfo.safeId(" 2024.abc+1 "));
    }
}
