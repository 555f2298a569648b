/*
 * Plain stand-in for MegaMek's basic option: a name and a value. Its value keeps the type it
 * started with: text given later is parsed into that type.
 */
package megamek.common.options;

/**
 * A named option holding a boolean, int or string value.
 */
public class BasicOption implements IOption {

    private final String name;
    private Object value;

    public BasicOption(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** Stores the value, parsing text into the type of a boolean or int option. */
    @Override
    public void setValue(Object newValue) {
        if (newValue instanceof String s && value instanceof Boolean) {
            value = Boolean.parseBoolean(s.trim());
        } else if (newValue instanceof String s && value instanceof Integer) {
            value = Integer.parseInt(s.trim());
        } else {
            value = newValue;
        }
    }

    @Override
    public boolean booleanValue() {
        return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public int intValue() {
        return value instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(value).trim());
    }
}
