/*
 * Plain stand-in for MegaMek's rules access: the fixed modifiers of the physical attack rules.
 */
package megamek.common.game;

/**
 * Where rule modifiers are read.
 */
public class RulesManager {

    /** Physical attack modifiers. */
    public static class RulesPhysical {

        /** To-hit modifier of a kick. */
        public int getKickModifier() {
            return -2;
        }
    }

    private final RulesPhysical physical = new RulesPhysical();

    public RulesPhysical getRulesPhysical() {
        return physical;
    }
}
