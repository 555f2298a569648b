/*
 * Plain stand-in for MegaMek's PhysicalOption: a physical attack a bot may make, with its expected
 * damage and kind (4 kick with leg 1, 5 kick with leg 2).
 */
package megamek.client.bot;

import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * A physical attack option.
 */
public class PhysicalOption {

    public static final int KICK_LEFT = 4;
    public static final int KICK_RIGHT = 5;

    public final Entity attacker;
    public final Targetable target;
    public final double expectedDmg;
    public final int type;

    /** The last argument (equipment used, e.g. a club) is unused here. */
    public PhysicalOption(Entity attacker, Targetable target, double expectedDmg, int type, Object equipment) {
        this.attacker = attacker;
        this.target = target;
        this.expectedDmg = expectedDmg;
        this.type = type;
    }
}
