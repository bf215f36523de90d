/*
 * A block that hands graph values to the outside. It has one input list, which starts with a
 * single Real input, and no outputs. Its label is the only name it shows.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Values the graph hands outside: a block with inputs only.
 */
public class ExternalOutputSpec extends BlockSpec {
    /**
     * Labelled through EditorUtils.newLabel. EditorTest expects "externalOutput_0" for the first
     * one.
     */
    private String label = EditorUtils.newLabel("externalOutput");
    private final List<VariableSpec> inputs = new ArrayList<>();

    public ExternalOutputSpec() {
        // Starts with one Real input, "input_001", with value "0.0". The list that getInputs
        // returns is the live list.
        inputs.add(new VariableSpec("input_001", DataType.Real.toString(), "0.0"));
    }

    @Override
    public List<VariableSpec> getInputs() {
        return inputs;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
