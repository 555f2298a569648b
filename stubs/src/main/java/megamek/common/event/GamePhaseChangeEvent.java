/*
 * Plain stand-in for MegaMek's GamePhaseChangeEvent: the game moved from one phase to another.
 */
package megamek.common.event;

import megamek.common.enums.GamePhase;

/**
 * A phase change.
 */
public class GamePhaseChangeEvent extends GameEvent {

    private final GamePhase oldPhase;
    private final GamePhase newPhase;

    public GamePhaseChangeEvent(Object source, GamePhase oldPhase, GamePhase newPhase) {
        super(source);
        this.oldPhase = oldPhase;
        this.newPhase = newPhase;
    }

    public GamePhase getOldPhase() {
        return oldPhase;
    }

    public GamePhase getNewPhase() {
        return newPhase;
    }

    @Override
    public void fireEvent(GameListener listener) {
        listener.gamePhaseChange(this);
    }
}
