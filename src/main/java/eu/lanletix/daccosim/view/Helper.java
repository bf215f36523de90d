/*
 * Each factory is one constructor call plus fluent setters, so callers can build a whole view
 * graph in nested expressions.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;

/**
 * Factories for the view nodes and variables, and the split of "node.variable" ids.
 */
public class Helper {

    public static FMU FMU(String id, String path) {
        return new FMU(id, path);
    }

    public static ExternalInput externalInput(String id) {
        return new ExternalInput(id);
    }

    public static ExternalOutput externalOutput(String id) {
        return new ExternalOutput(id);
    }

    public static Operator adderOperator(String id) {
        return new Operator(id, Operator.Type.Adder);
    }

    public static Operator multiplierOperator(String id) {
        return new Operator(id, Operator.Type.Multiplier);
    }

    public static Operator offsetOperator(String id, Object value) {
        return new Operator(id, Operator.Type.Offset).value(value);
    }

    public static Operator gainOperator(String id, Object value) {
        return new Operator(id, Operator.Type.Gain).value(value);
    }

    /**
     * Ports made without a value start at the default for their type, so a Real input starts at
     * 0.0.
     */
    public static Input input(String id, DataType type, String variability) {
        return input(id, type, defaultValueOf(type), variability);
    }

    public static Input input(String id, DataType type, Object value, String variability) {
        // The cast is needed because value and variability return Variable.
        return (Input) new Input(id, type).value(value).variability(variability);
    }

    public static Output output(String id, DataType type, String variability) {
        return output(id, type, defaultValueOf(type), variability);
    }

    public static Output output(String id, DataType type, Object value, String variability) {
        return (Output) new Output(id, type).value(value).variability(variability);
    }

    public static Variable var(String id, DataType type) {
        // A variable made without a variability keeps the discrete default of Variable.
        return new Variable(id, type);
    }

    public static Variable var(String id, DataType type, String variability) {
        return new Variable(id, type).variability(variability);
    }

    public static InitialValue initialValue(String name, Object value) {
        return new InitialValue(name, value);
    }

    public static Arrow arrow(String from, String to) {
        return new Arrow(from, to);
    }

    /**
     * The part before the first dot: "fmu1.a.b" gives "fmu1".
     */
    public static String nodeId(String variableId) {
        // For an id with no dot, indexOf gives -1, which Math.max raises to 0, so no node part is
        // taken.
        return variableId.substring(0, Math.max(0, variableId.indexOf('.')));
    }

    /**
     * The part after the first dot, so variable names may hold dots: "fmu1.a.b" gives "a.b".
     */
    public static String ioId(String variableId) {
        // For an id with no dot, indexOf + 1 is 0 and the whole id is returned, so "x" gives "x".
        return variableId.substring(variableId.indexOf('.') + 1);
    }

    /**
     * Real gives 0.0, Boolean false and String an empty string; every other type, Integer among
     * them, gives the int 0.
     */
    public static Object defaultValueOf(DataType type) {
        switch (type) {
            case Real:
                return 0.0;
            case Boolean:
                return false;
            case String:
                return "";
            default:
                return 0;
        }
    }
}
