/*
 * Graph node that takes values from the graph through its inputs and carries initial values; both
 * setters return this for chaining.
 */
package eu.lanletix.daccosim.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExternalOutput extends GraphNode {
    private List<InitialValue> initialValues = new ArrayList<>();

    public ExternalOutput(String id) {
        super(id);
    }

    public ExternalOutput inputs(Input... inputs) {
        super.inputs(Arrays.asList(inputs));
        return this;
    }

    public List<InitialValue> initialValues() {
        return initialValues;
    }

    public ExternalOutput initialValues(InitialValue... initialValues) {
        // The list becomes a fixed-size view of the arguments, so adding to or removing from it
        // later fails.
        this.initialValues = Arrays.asList(initialValues);
        return this;
    }
}
