/*
 * Plain stand-in for MegaMek's option groups: a fixed set of named options with their defaults,
 * looked up by name.
 */
package megamek.common.options;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named options with defaults.
 */
public abstract class AbstractOptions {

    private final Map<String, IOption> options = new LinkedHashMap<>();

    protected void define(String name, Object defaultValue) {
        options.put(name, new BasicOption(name, defaultValue));
    }

    /** The option, null for a name not defined here. */
    public IOption getOption(String name) {
        return options.get(name);
    }

    /** The option's boolean value, false for an unknown name. */
    public boolean booleanOption(String name) {
        IOption o = getOption(name);
        return o != null && o.booleanValue();
    }

    /** The option's int value, 0 for an unknown name. */
    public int intOption(String name) {
        IOption o = getOption(name);
        return o == null ? 0 : o.intValue();
    }
}
