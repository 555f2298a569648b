/*
 * The abilities a pilot holds, at most one of each id, kept in the order they were gained. Adding
 * an ability the pilot already holds replaces it, which is how a new Edge or Astech level lands.
 */
package common.campaign.pilot.skills;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A pilot's abilities by id.
 */
public class PilotSkills {

    private final Map<Integer, PilotSkill> skills = new LinkedHashMap<>();

    /** Adds an ability, or replaces the one of the same id. */
    public void add(final PilotSkill skill) {
        skills.put(skill.getId(), skill);
    }

    public Iterable<PilotSkill> getPilotSkills() {
        return skills.values();
    }

    public boolean has(final int id) {
        return skills.containsKey(id);
    }

    /** @return the ability of this id, or null when the pilot lacks it. */
    public PilotSkill getPilotSkill(final int id) {
        return skills.get(id);
    }

    /** @return how many abilities the pilot holds. */
    public int size() {
        return skills.size();
    }
}
