package eu.lanletix.daccosim.view;

/**
 * A connection from an output to an input, both given as "node.variable".
 */
public class Arrow {
    private final String from;
    private final String to;

    public Arrow(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String from() {
        return from;
    }

    public String to() {
        return to;
    }
}
