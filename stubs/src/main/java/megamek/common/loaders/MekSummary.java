/*
 * Plain stand-in for MegaMek's MekSummary: the headline figures of a unit file (chassis, model,
 * tonnage, battle value, year, price, rules level) and the file it came from, for unit lists.
 */
package megamek.common.loaders;

import java.io.File;

/**
 * A unit file's summary.
 */
public record MekSummary(String chassis, String model, double tons, int bv, int year, long cost, String level,
        File sourceFile) {

    public String getChassis() {
        return chassis;
    }

    public String getModel() {
        return model;
    }

    public double getTons() {
        return tons;
    }

    public int getBV() {
        return bv;
    }

    public int getYear() {
        return year;
    }

    public long getCost() {
        return cost;
    }

    public String getLevel() {
        return level;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /** Chassis and model. */
    public String getName() {
        return (chassis + " " + model).trim();
    }
}
