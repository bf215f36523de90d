package eu.lanletix.daccosim.model.nodes;

import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.InitialValue;
import eu.lanletix.daccosim.model.Output;

import java.util.Arrays;
import java.util.List;

/**
 * Feeds the graph from outside: its outputs hold the values set on them, starting from the
 * initial values.
 */
public class ExternalInput extends GraphNode {
    private final List<InitialValue> initialValues;

    public ExternalInput(String id, List<InitialValue> initialValues, Output... outputs) {
        super(id);
        this.initialValues = initialValues;
        super.outputs(Arrays.asList(outputs));
    }

    @Override
    public void init() {
        initialValues.forEach(v -> output(v.name()).value(v.value()));
    }

    @Override
    public void step(double stepSize) {
    }
}
