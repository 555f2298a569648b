/*
 * Plain stand-in for MegaMek's GameListenerAdapter: a listener to subclass for just the events
 * wanted.
 */
package megamek.common.event;

/**
 * A game listener that ignores every event.
 */
public class GameListenerAdapter implements GameListener {
}
