/*
 * Base of the editor-side nodes: an id plus inputs, outputs and internal variables, each list
 * replaced by a copy when set. Unlike the model node, it has no graph link, no lifecycle and no
 * lookup by name.
 */
package eu.lanletix.daccosim.view;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphNode {
    private final String id;
    private List<Input> inputs = new ArrayList<>();
    private List<Output> outputs = new ArrayList<>();
    private List<Variable> variables = new ArrayList<>();

    public GraphNode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public List<Input> inputs() {
        return inputs;
    }

    public List<Output> outputs() {
        return outputs;
    }

    public List<Variable> variables() {
        return variables;
    }

    protected void inputs(List<Input> inputs) {
        // A copy, so the caller's list stays separate, though the variables in it are shared.
        this.inputs = new ArrayList<>(inputs);
    }

    protected void outputs(List<Output> outputs) {
        this.outputs = new ArrayList<>(outputs);
    }

    protected void variables(List<Variable> variables) {
        this.variables = new ArrayList<>(variables);
    }
}
