/*
 * Holds the nodes, the arrows, the settings and the optional export options of a graph. The node
 * and arrow lists are returned as they are, so callers fill them in place. Settings nests the
 * co-initialization and stepper options, each field with a default, and their setters return the
 * object so calls chain. variable resolves a "node.variable" path through the node list; the
 * executor, stepper and exporter all look up variables this way.
 */
package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.CoInitializer;
import eu.lanletix.daccosim.Stepper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The runnable graph built by view.Graph.commit(). Settings and Export are shared with the view
 * graph, which holds the same objects while it is edited or read from a file.
 */
public class Graph {
    /**
     * GraphExecutor reads arrows by index, so their order decides which arrow sets a non-flow
     * input.
     */
    private final List<GraphNode> nodes = new ArrayList<>();
    private final List<Arrow> arrows = new ArrayList<>();
    private final Settings settings;
    /**
     * May be null, in which case nothing is logged.
     */
    private final Export export;

    public Graph(Settings settings, Export export) {
        this.settings = settings;
        this.export = export;
    }

    public List<GraphNode> nodes() {
        return nodes;
    }

    public List<Arrow> arrows() {
        return arrows;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * The input, output or variable named "node.variable", or null.
     */
    public Variable variable(String path) {
        // The first node in list order whose id plus a dot starts the path wins: with nodes a then
        // a.b, path a.b.x resolves to node a and name b.x.
        GraphNode node = nodes.stream().filter(n -> path.startsWith(n.id() + ".")).findFirst().orElse(null);
        if (node == null) return null;
        // The name is everything after the node id and its dot, and may itself hold dots.
        String name = path.substring(node.id().length() + 1);
        // When a node has several entries with the same name, an input wins over an output, and an
        // output over another variable.
        return node.input(name) != null ? node.input(name) : node.output(name) != null ? node.output(name) : node.variable(name);
    }

    /**
     * Null when nothing is logged.
     */
    public Export export() {
        return export;
    }

    public static class Settings {
        private double startTime = 0;
        /**
         * With no change, a run goes from 0 to 10.
         */
        private double stopTime = 10;
        /**
         * Null until coInitialization() or coInitialize is first called; isCoInitialized tests
         * just that.
         */
        private CoInitialization coInitialization;
        private Stepper stepper = new Stepper();
        /**
         * Text with no stages leaves every node in the executor's first stage.
         */
        private String pipeline = "";

        public double startTime() {
            return startTime;
        }

        public Settings startTime(double startTime) {
            this.startTime = startTime;
            return this;
        }

        public double stopTime() {
            return stopTime;
        }

        public Settings stopTime(double stopTime) {
            this.stopTime = stopTime;
            return this;
        }

        /**
         * Method names are taken with or without spaces, so the editor's "Newton Raphson" and the
         * file's "NewtonRaphson" give the same method.
         */
        public Settings coInitialize(String method, double residualsTolerance, int maxIterations) {
            // valueOf throws IllegalArgumentException for a name that matches no method once
            // spaces are removed, such as Newton-Raphson.
            coInitialization().method(CoInitializer.Method.valueOf(method.replace(" ", ""))).residualsTolerance(residualsTolerance).maxIterations(maxIterations);
            return this;
        }

        /**
         * Created on first use, so a shell option such as initializer: turns co-initialization on
         * for a graph whose file has no initializer line.
         */
        public CoInitialization coInitialization() {
            if (coInitialization == null) coInitialization = new CoInitialization();
            return coInitialization;
        }

        public boolean isCoInitialized() {
            // Also true after a plain read of coInitialization(), because that call creates the
            // object.
            return coInitialization != null;
        }

        public Stepper stepper() {
            return stepper;
        }

        public Stepper stepper(eu.lanletix.daccosim.Stepper.Method method) {
            // Returns the stepper settings, not this Settings, so a chain goes on with the
            // stepper.
            return stepper.method(method);
        }

        public String pipeline() {
            return pipeline;
        }

        public Settings pipeline(String pipeline) {
            this.pipeline = pipeline;
            return this;
        }

        public static class CoInitialization {
            private CoInitializer.Method method = CoInitializer.Method.IterativePropagation;
            /**
             * Compared with the largest absolute residual over the Real arrows.
             */
            private double residualsTolerance = 1e-5;
            /**
             * Without a setter call, co-initialization uses iterative propagation and stops after
             * 20 iterations or once the residuals are small enough.
             */
            private int maxIterations = 20;

            public CoInitializer.Method method() {
                return method;
            }

            public CoInitialization method(CoInitializer.Method method) {
                this.method = method;
                return this;
            }

            public double residualsTolerance() {
                return residualsTolerance;
            }

            public CoInitialization residualsTolerance(double residualsTolerance) {
                this.residualsTolerance = residualsTolerance;
                return this;
            }

            public int maxIterations() {
                return maxIterations;
            }

            public CoInitialization maxIterations(int maxIterations) {
                this.maxIterations = maxIterations;
                return this;
            }
        }

        public static class Stepper {
            private eu.lanletix.daccosim.Stepper.Method method = eu.lanletix.daccosim.Stepper.Method.ConstantStep;
            /**
             * Also the first trial size of adaptive methods, which then change it after each try.
             */
            private double stepSize = 1;
            /**
             * Multiplies the error-based resize factor, which the stepper then clamps between 0.1
             * and 2.
             */
            private double safetyFactor = 0.9;
            /**
             * Read only by AdamsBashforth: values under 1 act as 1, and values over 4 still use
             * the fourth-order predictor.
             */
            private int order = 2;
            /**
             * Keeps insertion order.
             */
            private Map<String, Double> stepperVariables = new LinkedHashMap<>();
            private boolean transmitDerivatives;

            public eu.lanletix.daccosim.Stepper.Method method() {
                return method;
            }

            public Stepper method(eu.lanletix.daccosim.Stepper.Method method) {
                this.method = method;
                return this;
            }

            public double stepSize() {
                return stepSize;
            }

            public Stepper stepSize(double stepSize) {
                this.stepSize = stepSize;
                return this;
            }

            public double safetyFactor() {
                return safetyFactor;
            }

            public Stepper safetyFactor(double safetyFactor) {
                this.safetyFactor = safetyFactor;
                return this;
            }

            public int order() {
                return order;
            }

            public Stepper order(int order) {
                this.order = order;
                return this;
            }

            /**
             * Keyed by variable id, "node.variable", with the tolerance of each.
             */
            public Map<String, Double> stepperVariables() {
                return stepperVariables;
            }

            public Stepper stepperVariables(Map<String, Double> stepperVariables) {
                // Copied, so later changes to the caller's map do not reach the settings, while
                // the getter returns the live map.
                this.stepperVariables = new LinkedHashMap<>(stepperVariables);
                return this;
            }

            public boolean transmitDerivatives() {
                return transmitDerivatives;
            }

            public Stepper transmitDerivatives(boolean transmitDerivatives) {
                this.transmitDerivatives = transmitDerivatives;
                return this;
            }
        }
    }

    public static class Export {
        private List<String> variables;
        private String cellSeparator = ",";
        private String decimalSeparator = ".";
        /**
         * Any nonzero interval gives interpolated rows at that spacing from the start time.
         */
        private double interpolationInterval = 0.0;
        private String folder = ".";
        /**
         * GraphExecutor names the output file folder/prefix.csv.
         */
        private String prefix = "";

        public Export(String... variables) {
            // The varargs array goes into a new ArrayList, so variables() can be added to in
            // place.
            this.variables = new ArrayList<>(Arrays.asList(variables));
        }

        /**
         * Logged variable ids, "node.variable".
         */
        public List<String> variables() {
            return variables;
        }

        public String cellSeparator() {
            return cellSeparator;
        }

        public Export cellSeparator(String cellSeparator) {
            this.cellSeparator = cellSeparator;
            return this;
        }

        public String decimalSeparator() {
            return decimalSeparator;
        }

        public Export decimalSeparator(String decimalSeparator) {
            this.decimalSeparator = decimalSeparator;
            return this;
        }

        /**
         * 0.0 means no interpolation: one row per step.
         */
        public double interpolationInterval() {
            return interpolationInterval;
        }

        public Export interpolationInterval(double interpolationInterval) {
            this.interpolationInterval = interpolationInterval;
            return this;
        }

        public String folder() {
            return folder;
        }

        public Export folder(String folder) {
            this.folder = folder;
            return this;
        }

        public String prefix() {
            return prefix;
        }

        public Export prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }
    }
}
