/*
 * Plain stand-in for MegaMek's TechBase: whose technology a piece of equipment is.
 */
package megamek.common.enums;

/**
 * Inner Sphere, Clan, or usable by both.
 */
public enum TechBase {
    IS, CLAN, ALL
}
