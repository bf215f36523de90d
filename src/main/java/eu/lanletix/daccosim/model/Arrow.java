package eu.lanletix.daccosim.model;

/**
 * Carries the value of an output to an input after each step.
 */
public class Arrow {
    private final Output from;
    private final Input to;

    public Arrow(Output from, Input to) {
        this.from = from;
        this.to = to;
    }

    public Output from() {
        return from;
    }

    public Input to() {
        return to;
    }

    public GraphNode fromNode() {
        return from.node();
    }

    public GraphNode toNode() {
        return to.node();
    }
}
