/*
 * Model node at the graph's exit: the inputs it is built with receive values over arrows, and its
 * step does nothing.
 */
package eu.lanletix.daccosim.model.nodes;

import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.InitialValue;
import eu.lanletix.daccosim.model.Input;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the values that reach its inputs out of the graph.
 */
public class ExternalOutput extends GraphNode {
    private final List<InitialValue> initialValues;

    public ExternalOutput(String id, List<InitialValue> initialValues, Input... inputs) {
        super(id);
        this.initialValues = initialValues;
        super.inputs(Arrays.asList(inputs));
    }

    @Override
    public void init() {
        // Each initial value is written to the input of the same name; a name that matches no
        // input gets null from input() and fails here with a NullPointerException.
        initialValues.forEach(v -> input(v.name()).value(v.value()));
    }

    @Override
    public void step(double stepSize) {
    }
}
