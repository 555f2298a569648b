/*
 * Plain stand-in for MegaMek's IOption: a settable option with typed reads.
 */
package megamek.common.options;

/**
 * An option that can be changed.
 */
public interface IOption extends IBasicOption {

    void setValue(Object value);

    boolean booleanValue();

    int intValue();
}
