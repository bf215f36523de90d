package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.DataType;

/**
 * A variable of a model node. Its value is held here, except where a subclass reads or writes it
 * through the node, as FMU variables do.
 */
public class Variable {
    private final String id;
    private final DataType type;
    private String variability = "discrete";
    private GraphNode node;
    private Object value;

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

    public String variability() {
        return variability;
    }

    public Variable variability(String variability) {
        this.variability = variability;
        return this;
    }

    public GraphNode node() {
        return node;
    }

    void node(GraphNode node) {
        this.node = node;
    }

    /**
     * "node.variable", as the files write it.
     */
    public String path() {
        return node.id() + "." + id;
    }

    public Object value() {
        return value;
    }

    public Variable value(Object value) {
        this.value = value;
        return this;
    }

    /**
     * The derivative of a Real variable, or null when the node gives none.
     */
    public Double derivative() {
        return null;
    }
}
