/*
 * Plain stand-in for MegaMek's GamePhase: the phases of a game round, the report phases among
 * them marked.
 */
package megamek.common.enums;

/**
 * A game phase.
 */
public enum GamePhase {
    LOUNGE(false), DEPLOYMENT(false), INITIATIVE(false), MOVEMENT(false), FIRING(false), PHYSICAL(false),
    END(false), END_REPORT(true), VICTORY(false);

    private final boolean report;

    GamePhase(boolean report) {
        this.report = report;
    }

    /** Whether this phase shows the players a report. */
    public boolean isReport() {
        return report;
    }
}
