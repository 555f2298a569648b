/*
 * A campaign pilot as the shared rules read it: gunnery and piloting (lower is better), the XP
 * to spend, the abilities held, infamy in each unit model, and the Edge triggers turned off. Also
 * checks the portrait names a pilot may carry.
 */
package common.campaign.pilot;

import common.campaign.PlayerLogo;
import common.campaign.pilot.skills.PilotSkill;
import common.campaign.pilot.skills.PilotSkills;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A pilot: ratings, experience, abilities, infamy and Edge triggers.
 */
public class Pilot {

    /** The ability id of Infamy, from its row in {@link PilotUpgrades#SKILLS}. */
    private static final int INFAMY = (Integer) PilotUpgrades.skill(PilotUpgrades.INFAMY)[2];

    private final int gunnery;
    private final int piloting;
    private final int experience;
    private final PilotSkills skills = new PilotSkills();
    /** Unit model name to the infamy level the pilot has in it. */
    private final Map<String, Integer> infamy = new HashMap<>();
    /** A trigger is on unless its key is here. */
    private Set<String> edgeOff = new TreeSet<>();

    public Pilot(final int gunnery, final int piloting, final int experience) {
        this.gunnery = gunnery;
        this.piloting = piloting;
        this.experience = experience;
    }

    /**
     * @return why a portrait, given relative to the portraits folder (as "mech/pilot.png"), is
     * not acceptable, or null when it is: the portrait rules of the logo paths.
     */
    public static String portraitProblem(final String path) {
        return PlayerLogo.problem(PlayerLogo.PORTRAITS + path);
    }

    public int getGunnery() {
        return gunnery;
    }

    public int getPiloting() {
        return piloting;
    }

    /** @return the XP the pilot has to spend. */
    public int getExperience() {
        return experience;
    }

    public PilotSkills getSkills() {
        return skills;
    }

    /** @return the infamy level in one unit model, 0 if none. */
    public int getInfamy(final String model) {
        return infamy.getOrDefault(model, 0);
    }

    public Map<String, Integer> getInfamyLevels() {
        return infamy;
    }

    /** Sets the infamy level in one unit model; holding infamy anywhere means holding the ability. */
    public void setInfamy(final String model, final int level) {
        infamy.put(model, level);
        if (!skills.has(INFAMY)) {
            skills.add(new PilotSkill(INFAMY, 0));
        }
    }

    /** Replaces the whole set of Edge triggers turned off. */
    public void setEdgeOff(final Set<String> off) {
        edgeOff = new TreeSet<>(off);
    }

    public boolean usesEdgeOn(final String key) {
        return !edgeOff.contains(key);
    }
}
