/*
 * A block that brings outside values into the graph. It has one output list, which starts with a
 * single Real output, and no inputs. Its label is the only name it shows.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Values fed into the graph from outside: a block with outputs only.
 */
public class ExternalInputSpec extends BlockSpec {
    /**
     * The label comes from EditorUtils.newLabel with this prefix. In EditorTest the first such
     * block is named "externalInput_0".
     */
    private String label = EditorUtils.newLabel("externalInput");
    private final List<VariableSpec> outputs = new ArrayList<>();

    public ExternalInputSpec() {
        // Starts with one Real output, "output_001", whose value is "0.0". Further outputs are
        // added to the list that getOutputs returns.
        outputs.add(new VariableSpec("output_001", DataType.Real.toString(), "0.0"));
    }

    @Override
    public List<VariableSpec> getOutputs() {
        return outputs;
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
