/*
 * Plain stand-in for MegaMek's MoveStepType: the kinds of step a move path is made of.
 */
package megamek.common.enums;

/**
 * A movement step kind.
 */
public enum MoveStepType {
    FORWARDS, BACKWARDS, TURN_LEFT, TURN_RIGHT, GET_UP, GO_PRONE, START_JUMP, EJECT
}
