/*
 * The base class of operator blocks. Each has a type text plus its own input and output lists. The
 * default constructor adds one output named "output", and subclasses add their inputs. The copy
 * constructor builds new VariableSpecs for both lists, so a copy and its source never share port
 * objects.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Operators compute their single output from their inputs, all of the operator's type.
 */
public abstract class OperatorSpec extends BlockSpec {
    /**
     * Read by the default constructor when it creates the output. A later setType does not change
     * the type of ports that already exist.
     */
    protected String type = DataType.Real.toString();
    protected final List<VariableSpec> inputs = new ArrayList<>();
    protected final List<VariableSpec> outputs = new ArrayList<>();

    public OperatorSpec() {
        outputs.add(new VariableSpec("output", type, "0.0"));
    }

    /**
     * Does not run the default constructor, so no extra "output" is added. The ports come only
     * from the original. The label is not copied here.
     */
    public OperatorSpec(OperatorSpec toBeCloned) {
        this.type = toBeCloned.type;
        inputs.addAll(copy(toBeCloned.inputs));
        outputs.addAll(copy(toBeCloned.outputs));
    }

    private static List<VariableSpec> copy(List<VariableSpec> variables) {
        // Copies each port with its own variability, not the default one for its type.
        return variables.stream().map(v -> new VariableSpec(v.getName(), v.getType(), v.getVariability(), v.getValue())).collect(Collectors.toList());
    }

    @Override
    public List<VariableSpec> getInputs() {
        return inputs;
    }

    @Override
    public List<VariableSpec> getOutputs() {
        return outputs;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
