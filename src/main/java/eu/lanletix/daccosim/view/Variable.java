package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;

/**
 * A named port or internal variable of a view node, as written in .dng and .dsg files.
 */
public class Variable {
    private final String id;
    private final DataType type;
    private Object value;
    private String variability = "discrete";

    public Variable(String id, DataType type) {
        this.id = id;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public DataType type() {
        return type;
    }

    public Object value() {
        return value;
    }

    public Variable value(Object value) {
        this.value = value;
        return this;
    }

    public String variability() {
        return variability;
    }

    public Variable variability(String variability) {
        this.variability = variability;
        return this;
    }
}
