/*
 * Plain stand-in for MegaMek's Configuration: where the engine's data folders are, relative to the
 * install directory the program runs in.
 */
package megamek.common;

import java.io.File;

/**
 * Data folder locations.
 */
public final class Configuration {

    private Configuration() {
    }

    public static File dataDir() {
        return new File("data");
    }

    public static File unitsDir() {
        return new File(dataDir(), "units");
    }

    /** Holds default.gif and a folder per portrait category. */
    public static File portraitImagesDir() {
        return new File(dataDir(), "images/portraits");
    }
}
