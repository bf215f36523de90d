/*
 * Editor-side operator block: its kind, the data type it computes in and the constant used by
 * Offset and Gain. These are set through fluent setters, and Graph.commit reads them to build the
 * matching model operator.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;

import java.util.Arrays;

public class Operator extends GraphNode {
    private final Type type;
    /**
     * Real unless set; Graph.commit hands it on to the model operator.
     */
    private DataType dataType = DataType.Real;
    /**
     * The constant of an Offset or Gain; unused by Adder and Multiplier.
     */
    private Object value;

    public Operator(String id, Type type) {
        super(id);
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public DataType dataType() {
        return dataType;
    }

    public Operator dataType(String dataType) {
        // Takes the type's name: a name that matches no DataType constant makes valueOf throw
        // IllegalArgumentException, so "Integer" works but "int" does not.
        this.dataType = DataType.valueOf(dataType);
        return this;
    }

    public Object value() {
        return value;
    }

    public Operator value(Object value) {
        this.value = value;
        return this;
    }

    public Operator inputs(Input... inputs) {
        super.inputs(Arrays.asList(inputs));
        return this;
    }

    public Operator outputs(Output... outputs) {
        super.outputs(Arrays.asList(outputs));
        return this;
    }

    public enum Type {
        /**
         * Graph.commit maps each kind to its model class, with Gain as the last case.
         */
        Adder, Multiplier, Offset, Gain
    }
}
