/*
 * Decides at client start-up whether to hand control to the external updater jar and exit.
 * checkAtStart resolves the update location from config through updateUrl, reads the marker file
 * for the last attempted version and time, fetches the published version with latestVersion, and
 * asks shouldUpdate. Only a yes rewrites the marker, spawns the updater through launchUpdater and
 * ends the JVM. The marker is the only state kept between runs. installStagedUpdater works on its
 * own and swaps in an updater jar that an update left in a subdirectory.
 */
package client;

import common.util.BuildInfo;
import common.util.MWLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Start-up update check for the client: reads the newest published version
 * from the update location, and if this build is older, spawns
 * {@value #UPDATER} in PLAYER mode and exits. Also installs an updater that
 * an update staged under {@link #STAGED_UPDATER}.
 */
public final class AutoUpdateCheck {
    /** The production server and its update location. */
    public static final String PROD_SERVER = "play.gameserver.example";
    public static final String PROD_UPDATE_URL =
            "https://downloads.gameserver.example/client/update";

    /**
     * Resolved against the install directory for the presence checks, and passed bare to -jar
     * because the updater process runs with the install directory as its working directory.
     */
    public static final String UPDATER = "MekWarsAutoUpdate.jar";
    /** Where an update stages a newer updater. */
    public static final String STAGED_UPDATER = "updater/" + UPDATER;

    /** The updater's main class; a real updater jar contains it. */
    static final String UPDATER_MAIN_CLASS = "updaters/MekWarsAutoUpdate.class";

    /** Files only older updaters read; deleted when a staged updater is checked. */
    static final String[] OLD_UPDATER_FILES = {"data/images/mekwarssplash.gif"};

    /** Records the last version an update was tried for, and when. */
    static final String MARKER = "logs/autoupdate-last.txt";

    /** How long a tried update blocks another try for the same version (10 minutes). */
    static final long RETRY_AFTER_MILLIS = 10 * 60 * 1000L;

    private AutoUpdateCheck() {}

    /**
     * Install updater/{@value #UPDATER} over the local {@value #UPDATER} when
     * they differ: write to a temporary file, then move it atomically into
     * place. A staged jar without the updater's main class is refused, and
     * the files listed in {@link #OLD_UPDATER_FILES} are deleted. Failures are
     * logged, never fatal.
     *
     * @return true if the updater was replaced
     */
    public static boolean installStagedUpdater(File installDir) {
        // With no staged jar there is nothing to do, and the cleanup of old files below is skipped
        // too.
        File staged = new File(installDir, STAGED_UPDATER);
        if (!staged.isFile()) {
            return false;
        }
        File updater = new File(installDir, UPDATER);
        // The .new file sits in the same directory as the target, so the final move can be a
        // rename; the catch deletes it if the write or move fails.
        File tmp = new File(installDir, UPDATER + ".new");
        boolean replaced = false;
        try {
            byte[] next = Files.readAllBytes(staged.toPath());
            // Byte-for-byte comparison: an identical staged jar is left alone and only the cleanup
            // runs, so later start-ups do not rewrite the updater again.
            if (!updater.isFile() || !Arrays.equals(next, Files.readAllBytes(updater.toPath()))) {
                // Checked only when the content differs, so a jar lacking the updater's main
                // class, or a file that is not a jar, never replaces the current updater.
                if (!isUpdaterJar(staged)) {
                    MWLogger.errLog("Not installing " + STAGED_UPDATER
                            + ": it isn't a whole updater jar");
                    return false;
                }
                // Writing to tmp first leaves the existing updater untouched if the write stops
                // partway; ATOMIC_MOVE throws where the file system cannot rename atomically,
                // which lands in the catch and keeps the old updater.
                Files.write(tmp.toPath(), next);
                Files.move(tmp.toPath(), updater.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                replaced = true;
                MWLogger.infoLog("Installed the updater the last update brought (" + STAGED_UPDATER + ")");
            }
            // Reached after an install and also when the staged jar already matches, but not when
            // the staged jar is refused; a failed delete is only logged.
            for (String old : OLD_UPDATER_FILES) {
                File f = new File(installDir, old);
                if (f.isFile() && !f.delete()) {
                    MWLogger.errLog("Couldn't delete " + old + ", which only older updaters read");
                }
            }
        } catch (Exception ex) {
            MWLogger.errLog("Couldn't install " + STAGED_UPDATER + " (the updater here stays): " + ex);
            // Clears a leftover .new; when nothing was written, delete just returns false.
            tmp.delete();
        }
        return replaced;
    }

    static boolean isUpdaterJar(File jar) {
        // Any IOException, including a file that is not a zip archive, counts as not an updater
        // jar; try-with-resources closes the archive on every path.
        try (ZipFile z = new ZipFile(jar)) {
            return z.getEntry(UPDATER_MAIN_CLASS) != null;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The update location for a config: an UPDATEURL setting of "-1" or "off"
     * turns updates off, a setting of at least 8 characters is used as is;
     * otherwise the production server gets the production location and any
     * other server gets none.
     */
    public static String updateUrl(String updateUrlSetting, String serverIp) {
        // Null or blank input becomes the empty string, which falls through to the server check.
        String u = updateUrlSetting == null ? "" : updateUrlSetting.trim();
        if (u.equals("-1") || u.equalsIgnoreCase("off")) {
            return null;
        }
        if (u.length() >= 8) {
            return u;
        }
        // The comparison ignores case and surrounding spaces, so " Play.GameServer.Example " still
        // gets PROD_UPDATE_URL.
        return PROD_SERVER.equalsIgnoreCase(serverIp == null ? "" : serverIp.trim())
                ? PROD_UPDATE_URL : null;
    }

    /**
     * Should this client start the updater? Not for dev builds, not without
     * an updater, not when the latest version is empty, equal to this build,
     * "dev" or not a valid id, and at most once per version per
     * {@link #RETRY_AFTER_MILLIS}.
     */
    public static boolean shouldUpdate(String ownBuild, String latest,
                                       boolean updaterPresent,
                                       String lastTriedVersion,
                                       long lastTriedAt, long now) {
        // A null latest (the fetch failed) or a missing updater jar means there is nothing to run.
        if (ownBuild == null || ownBuild.equals("dev") || latest == null || !updaterPresent) {
            return false;
        }
        String l = latest.trim();
        // A "?" from BuildInfo.safeId marks the published string as unusable, so it never triggers
        // an update.
        if (l.isEmpty() || l.equals(ownBuild) || "?".equals(BuildInfo.safeId(l)) || l.equals("dev")) {
            return false;
        }
        // Example: lastTriedAt 1,000,000 and now 1,300,000 differ by 300,000 ms, under 600,000, so
        // the same version is skipped; at now 1,600,000 the difference equals the limit and it is
        // tried again. A now earlier than lastTriedAt does not count as tried lately, so a clock
        // moved back never blocks updates.
        boolean triedLately = l.equals(lastTriedVersion)
                && now >= lastTriedAt
                && now - lastTriedAt < RETRY_AFTER_MILLIS;
        return !triedLately;
    }

    /**
     * The newest published client version: the first line of the update
     * location's LatestVersion.ver, or null on any failure.
     */
    public static String latestVersion(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    URI.create(url.replaceAll("/+$", "") + "/LatestVersion.ver").toURL().openConnection();
            // Five-second limits bound how long start-up can stall on an unreachable server.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setUseCaches(false);
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line counts; an empty body gives null and a blank line gives "",
                // which shouldUpdate rejects.
                String line = r.readLine();
                return line == null ? null : line.trim();
            }
        } catch (Exception ex) {
            // Bad URLs, network errors and timeouts all become null, which checkAtStart treats as
            // no update available.
            return null;
        }
    }

    /**
     * The start-up check: if an update is due, records it in the marker file,
     * spawns the updater in PLAYER mode and exits.
     */
    public static void checkAtStart(GUIClientConfig config, File installDir) {
        try {
            // A null location stops the check before any file or network access.
            String url = updateUrl(config.getParam("UPDATEURL"),
                    config.getParam("SERVERIP"));
            if (url == null) {
                return;
            }
            File marker = new File(installDir, MARKER);
            String lastVersion = null;
            long lastAt = 0L;
            if (marker.isFile()) {
                // The marker holds "<version> <millis>" separated by whitespace; any other shape
                // leaves lastVersion null, so it blocks nothing.
                String[] m = Files.readString(marker.toPath(), StandardCharsets.UTF_8).trim().split("\\s+");
                if (m.length == 2) {
                    lastVersion = m[0];
                    try {
                        lastAt = Long.parseLong(m[1]);
                    } catch (NumberFormatException nfe) {
                        // An unreadable time becomes 0, far enough in the past that the retry
                        // window has always passed.
                        lastAt = 0L;
                    }
                }
            }
            String own = BuildInfo.id();
            String latest = latestVersion(url);
            long now = System.currentTimeMillis();
            if (!shouldUpdate(own, latest,
                    new File(installDir, UPDATER).isFile(), lastVersion, lastAt, now)) {
                // Logs only when a different version exists but is held back, so an up-to-date
                // client starts silently.
                if (latest != null && !latest.equals(own)) {
                    MWLogger.infoLog("Client " + own + ", " + latest
                            + " is out; not updating now (dev build, no "
                            + UPDATER + ", or tried in the last 10 minutes)");
                }
                return;
            }
            // Written before launching, so if the client is started again after a failed update it
            // waits out RETRY_AFTER_MILLIS instead of relaunching at once.
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(), latest + " " + now, StandardCharsets.UTF_8);
            MWLogger.infoLog("Updating the client: " + own + " to " + latest);
            launchUpdater(url, installDir);
            // The spawned updater keeps running after this JVM exits.
            System.exit(0);
        } catch (Exception ex) {
            // Any failure, including marker I/O or a failed launch, is logged and start-up carries
            // on.
            MWLogger.errLog(ex);
        }
    }

    /**
     * Spawn the updater in PLAYER mode in the install directory, passing the
     * update location when there is one.
     */
    public static void launchUpdater(String url, File installDir) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExecutable());
        cmd.add("-jar");
        cmd.add(UPDATER);
        cmd.add("PLAYER");
        // Without a url, the updater gets only the PLAYER mode argument.
        if (url != null) {
            cmd.add(url);
        }
        // The relative jar name resolves in the install directory; the process is started but not
        // waited for.
        new ProcessBuilder(cmd).directory(installDir.getAbsoluteFile()).start();
    }

    static String javaExecutable() {
        File bin = new File(System.getProperty("java.home"), "bin");
        // Prefers javaw.exe, which opens no console window on Windows, then java.exe, then java;
        // if none exists under java.home, the plain "java" command is used.
        for (String name : new String[]{"javaw.exe", "java.exe", "java"}) {
            File exe = new File(bin, name);
            if (exe.isFile()) {
                return exe.getPath();
            }
        }
        return "java";
    }
}
