/*
 * Editor-side description of an FMU block: its file path, ports, internal variables, flow
 * variables, static flag and its two lists of initial values. These are set through fluent setters
 * that copy the given arrays into new lists. It holds no running FMU; Graph.commit turns it into
 * an FMULocal that carries the same settings.
 */
package eu.lanletix.daccosim.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FMU extends GraphNode {
    private String path;
    /**
     * Handed to FMULocal.static_ on commit, where a true value makes step skip doStep.
     */
    private boolean static_;
    /**
     * Names of FMU variables; commit passes a copy of this list to the model node.
     */
    private List<String> flowVariables = new ArrayList<>();
    private List<InitialValue> beforeInitValues = new ArrayList<>();
    private List<InitialValue> inInitValues = new ArrayList<>();

    public FMU(String id, String path) {
        super(id);
        this.path = path;
    }

    public String path() {
        return path;
    }

    public FMU path(String path) {
        this.path = path;
        return this;
    }

    public boolean static_() {
        return static_;
    }

    public FMU static_(boolean static_) {
        this.static_ = static_;
        return this;
    }

    /**
     * The array is copied into a new list, but the port objects themselves are shared with the
     * caller.
     */
    public FMU inputs(Input... inputs) {
        super.inputs(Arrays.asList(inputs));
        return this;
    }

    public FMU outputs(Output... outputs) {
        super.outputs(Arrays.asList(outputs));
        return this;
    }

    /**
     * Only the id, type and variability of these reach the model on commit; their values are not
     * passed on.
     */
    public FMU variables(Variable... variables) {
        super.variables(Arrays.asList(variables));
        return this;
    }

    public List<String> flowVariables() {
        return flowVariables;
    }

    public FMU flowVariables(String... flowVariables) {
        // A new ArrayList, so adding to flowVariables() later does not touch the caller's array.
        this.flowVariables = new ArrayList<>(Arrays.asList(flowVariables));
        return this;
    }

    /**
     * Values set before the FMU enters initialization mode.
     */
    public List<InitialValue> beforeInitValues() {
        return beforeInitValues;
    }

    public FMU beforeInitValues(InitialValue... initialValues) {
        this.beforeInitValues = new ArrayList<>(Arrays.asList(initialValues));
        return this;
    }

    /**
     * Values set while the FMU is in initialization mode.
     */
    public List<InitialValue> inInitValues() {
        return inInitValues;
    }

    public FMU inInitValues(InitialValue... initialValues) {
        this.inInitValues = new ArrayList<>(Arrays.asList(initialValues));
        return this;
    }
}
