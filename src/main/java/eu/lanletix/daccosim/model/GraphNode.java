/*
 * Base of every runnable node. It holds the node's id, the graph it belongs to, and its inputs,
 * outputs and internal variables, each of which can be looked up by id. Subclasses hand their
 * variables in through the protected setters, which mark each variable as belonging to this node
 * so that its path resolves. The hooks load, init and terminate do nothing here; step has no body
 * and must be given by each subclass.
 */
package eu.lanletix.daccosim.model;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphNode {
    private final String id;
    private Graph graph;
    private List<Input> inputs = new ArrayList<>();
    private List<Output> outputs = new ArrayList<>();
    private List<Variable> variables = new ArrayList<>();

    public GraphNode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Graph graph() {
        return graph;
    }

    public void graph(Graph graph) {
        this.graph = graph;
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
        this.inputs = own(inputs);
    }

    protected void outputs(List<Output> outputs) {
        this.outputs = own(outputs);
    }

    protected void variables(List<Variable> variables) {
        this.variables = own(variables);
    }

    private <T extends Variable> List<T> own(List<T> variables) {
        // Sets each variable's node before copying the list, so later changes to the caller's list
        // do not reach this node; the variable objects themselves are shared.
        variables.forEach(v -> v.node(this));
        return new ArrayList<>(variables);
    }

    public Input input(String name) {
        // Linear search by id: when ids repeat, the first match wins, and null comes back when
        // none matches.
        return inputs.stream().filter(i -> i.id().equals(name)).findFirst().orElse(null);
    }

    public Output output(String name) {
        return outputs.stream().filter(o -> o.id().equals(name)).findFirst().orElse(null);
    }

    public Variable variable(String name) {
        return variables.stream().filter(v -> v.id().equals(name)).findFirst().orElse(null);
    }

    public void load() {
    }

    public void init() {
    }

    public abstract void step(double stepSize);

    public void terminate() {
    }
}
