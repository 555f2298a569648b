/*
 * Plain stand-in for MegaMek's EntityAction: something a unit declares to do this phase.
 */
package megamek.common.actions;

/**
 * A declared action of one unit.
 */
public interface EntityAction {

    int getEntityId();
}
