package eu.lanletix.daccosim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The order in which FMUs step: stages separated by '@', the nodes of a stage by '&'. For example
 * "Fmu1&Fmu2@Fmu3" steps Fmu1 and Fmu2, then Fmu3.
 */
public class Pipeline {
    private final List<Stage> stages = new ArrayList<>();

    public Pipeline() {
    }

    public Pipeline(String text) {
        if (text == null || text.trim().isEmpty()) return;
        for (String stage : text.trim().split("@"))
            stage(stages.size() + 1).nodes().addAll(Arrays.asList(stage.split("&")));
    }

    public List<Stage> stages() {
        return stages;
    }

    /**
     * The stage numbered i, from 1, made with the stages before it when missing.
     */
    public Stage stage(int i) {
        while (stages.size() < i) stages.add(new Stage(String.valueOf(stages.size() + 1)));
        return stages.get(i - 1);
    }

    public int nodesCount() {
        return stages.stream().mapToInt(s -> s.nodes().size()).sum();
    }

    @Override
    public String toString() {
        return stages.stream().map(s -> String.join("&", s.nodes())).collect(Collectors.joining("@"));
    }

    public static class Stage {
        private final String id;
        private final List<String> nodes = new ArrayList<>();

        Stage(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public List<String> nodes() {
            return nodes;
        }

        public Stage add(String node) {
            nodes.add(node);
            return this;
        }
    }
}
