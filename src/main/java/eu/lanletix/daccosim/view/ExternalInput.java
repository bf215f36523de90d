/*
 * Graph node that feeds values into the graph through its outputs and carries initial values; both
 * setters return this so calls can be chained.
 */
package eu.lanletix.daccosim.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExternalInput extends GraphNode {
    private List<InitialValue> initialValues = new ArrayList<>();

    public ExternalInput(String id) {
        super(id);
    }

    public ExternalInput outputs(Output... outputs) {
        super.outputs(Arrays.asList(outputs));
        return this;
    }

    public List<InitialValue> initialValues() {
        return initialValues;
    }

    public ExternalInput initialValues(InitialValue... initialValues) {
        // The list becomes a fixed-size view of the arguments, so adding to or removing from it
        // later fails.
        this.initialValues = Arrays.asList(initialValues);
        return this;
    }
}
