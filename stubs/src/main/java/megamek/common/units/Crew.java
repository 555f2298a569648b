/*
 * Plain stand-in for MegaMek's crew: the pilot's name, gunnery and piloting skills, the hits the
 * crew has taken and the special pilot options (Edge triggers) it carries.
 */
package megamek.common.units;

import megamek.common.options.PilotOptions;

/**
 * A unit's pilot or crew.
 */
public class Crew {

    /** Hits at which the crew is dead. */
    public static final int DEATH = 6;

    private final String name;
    private int gunnery;
    private int piloting;
    private int hits;
    private final PilotOptions options = new PilotOptions();

    public Crew(String name, int gunnery, int piloting) {
        this.name = name;
        this.gunnery = gunnery;
        this.piloting = piloting;
    }

    public String getName() {
        return name;
    }

    public int getGunnery() {
        return gunnery;
    }

    public int getPiloting() {
        return piloting;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = Math.min(DEATH, Math.max(0, hits));
    }

    public boolean isDead() {
        return hits >= DEATH;
    }

    /** Whether the crew can act: alive. */
    public boolean isActive() {
        return !isDead();
    }

    public PilotOptions getOptions() {
        return options;
    }
}
