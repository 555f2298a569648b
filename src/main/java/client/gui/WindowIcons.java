/*
 * Loads the application icon at a fixed list of sizes once, on first demand and under the class
 * lock, and caches it as an unmodifiable list. apply gives that list to one window, and install
 * gives it to the shared root frame and the largest size to the task bar.
 */
package client.gui;

import common.util.MWLogger;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * The application's own icon, for every window and for the task bar, read from data/images/appicon/.
 *
 * <p>Every window is handed the whole set of sizes, and the platform picks the size it wants.
 */
public final class WindowIcons {

    /**
     * The sizes on disk, and the order they are returned in, smallest first.
     */
    public static final int[] SIZES = { 16, 20, 24, 32, 40, 48, 64, 128, 256 };

    /** Where the icon files live. */
    public static final String FOLDER = "data/images/appicon";

    /**
     * Null until the first images() call, after which it is never reassigned, even when empty, so
     * missing files are not looked for again.
     */
    private static List<Image> icons;

    private WindowIcons() {
    }

    /** Every icon this client carries; empty where the files are not on this machine. */
    public static synchronized List<Image> images() {
        // Under the class lock, callers arriving at the same time trigger only one load.
        if (icons == null) {
            icons = load(new File(FOLDER));
        }
        return icons;
    }

    /** What has been found in folder, smallest first. */
    static List<Image> load(File folder) {
        List<Image> found = new ArrayList<Image>();
        for (int size : SIZES) {
            // The names follow the size, e.g. "mwc-16.png"; a size with no file is skipped without
            // a log line.
            File file = new File(folder, "mwc-" + size + ".png");
            if (file.isFile()) {
                try {
                    BufferedImage image = ImageIO.read(file);
                    // ImageIO.read answers null for a file no reader understands, and such a file
                    // is dropped without a log line.
                    if (image != null) {
                        found.add(image);
                    }
                } catch (IOException e) {
                    // A client without its icons is still a client: the icon is skipped and the reason logged.
                    MWLogger.errLog("Window icon " + file + " not read: " + e.getMessage());
                }
            }
        }
        // The list is wrapped unmodifiable because every caller shares the same one.
        return Collections.unmodifiableList(found);
    }

    /** Gives one window the whole set; the platform takes the size that suits it. */
    public static void apply(Window window) {
        List<Image> logo = images();
        // With no icons, the window keeps the platform's default icon.
        if (!logo.isEmpty()) {
            window.setIconImages(logo);
        }
    }

    /**
     * Gives the application its icons everywhere at once: the dialogs that have no frame of their own and follow the
     * root frame instead, and, where this platform supports it, the task bar.
     */
    public static void install() {
        List<Image> logo = images();
        if (logo.isEmpty()) {
            return;
        }
        try {
            // A failure here is logged and does not stop the task bar step below.
            apply(JOptionPane.getRootFrame());
        } catch (RuntimeException e) {
            MWLogger.errLog(e);
        }

        // The task bar gets the largest icon.
        try {
            if (Taskbar.isTaskbarSupported()
                && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                // The last element is the largest, since SIZES is ascending and load keeps its
                // order.
                Taskbar.getTaskbar().setIconImage(logo.get(logo.size() - 1));
            }
        } catch (RuntimeException e) {
            MWLogger.errLog(e);
        }
    }
}
