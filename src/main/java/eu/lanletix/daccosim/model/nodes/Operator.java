/*
 * Base of the arithmetic blocks. It holds the data type they compute in and fluent setters for
 * their ports, which subclasses read in init and step.
 */
package eu.lanletix.daccosim.model.nodes;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.Output;

import java.util.Arrays;

/**
 * A block that computes its one output from its inputs at every step.
 */
public abstract class Operator extends GraphNode {
    /**
     * Real unless set; subclasses choose their arithmetic from this in init, so it must be set
     * before init runs.
     */
    protected DataType dataType = DataType.Real;

    public Operator(String id) {
        super(id);
    }

    public Operator dataType(DataType dataType) {
        this.dataType = dataType;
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

    /**
     * One computation of the output value, chosen once in init and then called at each step.
     */
    public interface Calculator {
        Object calculate();
    }
}
