/*
 * Plain stand-in for MegaMek's GamePhaseChangeEvent: the game moved to another phase.
 */
package megamek.common.event;

import megamek.common.enums.GamePhase;

/**
 * A phase change.
 */
public class GamePhaseChangeEvent extends GameEvent {

    private final GamePhase newPhase;

    public GamePhaseChangeEvent(Object source, GamePhase newPhase) {
        super(source);
        this.newPhase = newPhase;
    }

    public GamePhase getNewPhase() {
        return newPhase;
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gamePhaseChange(this);
    }
}
