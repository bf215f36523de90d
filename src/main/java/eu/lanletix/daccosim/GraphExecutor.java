/*
 * Drives one run of the graph. The constructor splits the nodes into stages: first the nodes that
 * no pipeline stage names, then each pipeline stage in order. execute calls initialize, then asks
 * a Stepper for each step size, and the Stepper calls stepNodes back. After each stage, propagate
 * copies output values to the connected inputs until a pass changes nothing. Operators never step
 * with the FMUs; computeOperators steps them with size 0 each time values are propagated, and
 * CoInitializer also calls it when it measures residuals.
 */
package eu.lanletix.daccosim;

import eu.lanletix.daccosim.exporters.NormalExporter;
import eu.lanletix.daccosim.model.Arrow;
import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.nodes.Operator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Runs a model graph: loads and initializes its nodes, co-initializes them when asked, steps them
 * from the start to the stop time moving each output's value along the arrows, and exports the
 * logged variables.
 */
public class GraphExecutor {
    private static final Logger logger = Logger.getLogger("daccosim");
    private final Graph graph;
    /**
     * Each list holds indices into graph.arrows() of the arrows ending at that input;
     * arrivingValue reads them.
     */
    private final Map<Input, List<Integer>> arrowsByInput;
    /**
     * Paths of inputs whose arriving value is the sum over all their arrows instead of the last
     * arrow's value.
     */
    private final Set<String> flowInputs;
    /**
     * The first list may be empty when the pipeline names every node.
     */
    private final List<List<GraphNode>> stages = new ArrayList<>();
    private boolean debugMode;

    public GraphExecutor(Graph graph) {
        this.graph = graph;
        this.arrowsByInput = DaccosimUtils.asMap(graph.arrows());
        this.flowInputs = DaccosimUtils.flowInputsIn(graph);
        Pipeline pipeline = new Pipeline(graph.settings().pipeline());
        // Nodes that the pipeline leaves out step first, all together.
        stages.add(graph.nodes().stream().filter(n -> pipeline.stages().stream().noneMatch(s -> s.nodes().contains(n.id()))).collect(Collectors.toList()));
        // Within a stage, nodes keep graph.nodes() order; a node named in two stages is in both
        // lists and steps in each.
        pipeline.stages().forEach(s -> stages.add(graph.nodes().stream().filter(n -> s.nodes().contains(n.id())).collect(Collectors.toList())));
    }

    public static Logger logger() {
        return logger;
    }

    public GraphExecutor debugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public Graph graph() {
        return graph;
    }

    public void execute() {
        // For example, folder out and prefix run give out/run.csv.
        File outputFile = graph.export() == null ? null : new File(graph.export().folder(), graph.export().prefix() + ".csv");
        logger.info(DaccosimUtils.printParameters(graph, outputFile, debugMode));
        initialize();
        // An empty variable list writes no file; the exporter is built after initialize, so its
        // first row holds the initialized values.
        NormalExporter exporter = outputFile == null || graph.export().variables().isEmpty() ? null : new NormalExporter(graph, outputFile);
        double time = graph.settings().startTime();
        if (exporter != null) exporter.export(time);
        Stepper stepper = new Stepper(this);
        // The 1e-9 margin stops a float sum that lands just under the stop time, such as ten steps
        // of 0.1 giving 0.9999999999999999, from taking a tiny extra step.
        while (time < graph.settings().stopTime() - 1e-9) {
            // The stepper returns the size it actually took, which is smaller than asked at the
            // stop time or after rollbacks.
            time += stepper.step(time);
            if (exporter != null) exporter.export(time);
        }
        if (exporter != null) exporter.close();
        stepper.logExecution();
        terminate();
    }

    /**
     * Loads and initializes the nodes, co-initializes them when asked, and leaves the FMUs ready
     * to step.
     */
    public void initialize() {
        graph.nodes().forEach(GraphNode::load);
        graph.nodes().forEach(GraphNode::init);
        // Fills the connected inputs from the first outputs before any residual is measured.
        propagate();
        if (graph.settings().isCoInitialized()) new CoInitializer(this).coInitialize();
        fmus().forEach(FMUProxy::exitInitializationMode);
    }

    public void terminate() {
        // Runs in parallel unless Iterator is forced to single-thread mode.
        Iterator.streamOf(graph.nodes()).forEach(GraphNode::terminate);
    }

    List<FMUProxy> fmus() {
        return graph.nodes().stream().filter(n -> n instanceof FMUProxy).map(n -> (FMUProxy) n).collect(Collectors.toList());
    }

    /**
     * Steps the stages in order, moving values along the arrows after each one.
     */
    public void stepNodes(double stepSize) {
        for (List<GraphNode> stage : stages) {
            // In the default parallel mode, the order of nodes inside a stage is not fixed.
            Iterator.streamOf(stage).filter(n -> !(n instanceof Operator)).forEach(n -> n.step(stepSize));
            // Lets the next stage step with the outputs this stage just produced.
            propagate();
        }
        // Derivatives are sent once, after all the stages.
        if (graph.settings().stepper().transmitDerivatives()) transmitDerivatives();
    }

    /**
     * Moves each output's value to the inputs it is connected to, and recomputes the operators,
     * until nothing changes. Inputs marked as flow receive the sum of their arrows.
     */
    public void propagate() {
        // Copied once, so values and newValues line up index by index with the same inputs.
        List<Input> inputs = new ArrayList<>(arrowsByInput.keySet());
        // With 3 nodes there are at most 4 passes; values that keep changing, as in a feedback
        // loop, stop at what the last pass wrote.
        for (int pass = 0; pass <= graph.nodes().size(); pass++) {
            computeOperators();
            List<Object> values = inputs.stream().map(Input::value).collect(Collectors.toList());
            List<Object> newValues = inputs.stream().map(this::arrivingValue).collect(Collectors.toList());
            // Pass 0 always writes, so the earliest return is on pass 1, once operators have seen
            // the new inputs.
            if (pass > 0 && !DaccosimUtils.areDifferent(values, newValues)) return;
            for (int i = 0; i < inputs.size(); i++) inputs.get(i).value(newValues.get(i));
        }
    }

    void computeOperators() {
        // Runs sequentially, unlike stepNodes.
        graph.nodes().stream().filter(n -> n instanceof Operator).forEach(n -> n.step(0));
    }

    private Object arrivingValue(Input input) {
        List<Integer> arrows = arrowsByInput.get(input);
        // Arrows carrying 2.0 and 3.5 give a flow input 5.5.
        if (flowInputs.contains(input.path()))
            return arrows.stream().mapToDouble(i -> (Double) graph.arrows().get(i).from().value()).sum();
        // A non-flow input takes its last arrow in graph.arrows() order, so earlier arrows into it
        // are overridden.
        return graph.arrows().get(arrows.get(arrows.size() - 1)).from().value();
    }

    private void transmitDerivatives() {
        for (Arrow arrow : graph.arrows()) {
            // An output with no derivative sends nothing.
            if (!(arrow.toNode() instanceof FMUProxy) || !((FMUProxy) arrow.toNode()).allowDerivativeTransmission(arrow.to().id())) continue;
            Double derivative = arrow.from().derivative();
            if (derivative != null) ((FMUProxy) arrow.toNode()).transmitDerivative(arrow.to().id(), derivative);
        }
    }
}
