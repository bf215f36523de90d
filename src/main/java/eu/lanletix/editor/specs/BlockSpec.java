package eu.lanletix.editor.specs;

import eu.lanletix.editor.Spec;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A block of the diagram. Blocks without inputs or outputs keep the empty lists.
 */
public abstract class BlockSpec implements Spec {

    public List<VariableSpec> getInputs() {
        return new ArrayList<>();
    }

    public List<VariableSpec> getOutputs() {
        return new ArrayList<>();
    }

    /**
     * Ids, "label.name", of the variables that can be exported.
     */
    public List<String> allVariables() {
        return Stream.concat(getInputs().stream(), getOutputs().stream()).map(v -> getLabel() + "." + v.getName()).collect(Collectors.toList());
    }
}
