/*
 * One ability a pilot holds: its id in PilotUpgrades.SKILLS and its level. Edge and Astech are
 * bought a level at a time; any other ability is held once.
 */
package common.campaign.pilot.skills;

/**
 * A pilot's ability and its level.
 */
public class PilotSkill {

    private final int id;
    private final int level;

    public PilotSkill(final int id, final int level) {
        this.id = id;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }
}
