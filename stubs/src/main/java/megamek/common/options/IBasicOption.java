/*
 * Plain stand-in for MegaMek's IBasicOption: an option name with a value, as game options travel.
 */
package megamek.common.options;

/**
 * A named option value.
 */
public interface IBasicOption {

    String getName();

    Object getValue();
}
