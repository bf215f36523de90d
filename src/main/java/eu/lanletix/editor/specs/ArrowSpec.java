package eu.lanletix.editor.specs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The value of an edge: the blocks it joins and its connections from an output name of the source
 * to an input name of the target.
 */
public class ArrowSpec implements Serializable {
    private BlockSpec source;
    private BlockSpec target;
    private final List<Connection> connections = new ArrayList<>();

    public BlockSpec getSource() {
        return source;
    }

    public void setSource(BlockSpec source) {
        this.source = source;
    }

    public BlockSpec getTarget() {
        return target;
    }

    public void setTarget(BlockSpec target) {
        this.target = target;
    }

    public boolean isConnected() {
        return source != null && target != null;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    /**
     * The connections with "label.name" ids, as the graph's arrows take them.
     */
    public List<Connection> formalConnections() {
        return connections.stream().map(c -> new Connection(source.getLabel() + "." + c.getFrom(), target.getLabel() + "." + c.getTo())).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return connections.stream().map(c -> c.getFrom() + " -> " + c.getTo()).collect(Collectors.joining("\n"));
    }

    public static class Connection implements Serializable {
        private final String from;
        private final String to;

        public Connection(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }
}
