/*
 * The Java FMU that FmuExporter writes (JavaFMI loads a Java FMU's class as
 * siani.javafmi.<modelName>). It runs the graph in its resources, graph.dsg and the FMUs it names,
 * with this program's engine: the graph's ExternalInput outputs are its inputs and its
 * ExternalOutput inputs its outputs. Each doStep steps the graph's nodes once.
 */
package siani.javafmi;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.view.ExternalInput;
import eu.lanletix.daccosim.view.ExternalOutput;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.GraphNode;
import eu.lanletix.daccosim.view.Helper;
import eu.lanletix.daccosim.view.Variable;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.javafmi.framework.FmiContainer;
import org.javafmi.framework.FmiSimulation;

public class GraphFmu extends FmiSimulation {
    public static final String GRAPH = "graph.dsg";
    // Set by define(), which FmiSimulation's constructor calls: so no initializer here
    private Graph graph;
    /**
     * Built in the constructor body, after define() has already set graph during the superclass
     * constructor.
     */
    private final GraphExecutor executor;
    /**
     * Values the host has written, keyed by engine variable, in first-written order. init writes
     * them back after the executor's initialization.
     */
    private final Map<eu.lanletix.daccosim.model.Variable, Object> inputs = new LinkedHashMap<>();
    /**
     * Until init runs, a written input is only stored. From then on, each write also propagates
     * through the graph.
     */
    private boolean initialized;

    public GraphFmu() {
        // Points each FMU node at the absolute file of the resource with its stored path. This
        // runs before commit, so the engine model opens the files packed with this FMU.
        graph.nodes().stream().filter(n -> n instanceof FMU).map(n -> (FMU) n).forEach(f -> f.path(resource(f.path()).getAbsolutePath()));
        eu.lanletix.daccosim.model.Graph model = graph.commit();
        executor = new GraphExecutor(model);
        for (GraphNode node : graph.nodes()) {
            if (node instanceof ExternalInput)
                node.outputs().forEach(o -> register(o.id(), port(model.variable(node.id() + "." + o.id()), true)));
            if (node instanceof ExternalOutput)
                node.inputs().forEach(i -> register(i.id(), port(model.variable(node.id() + "." + i.id()), false)));
        }
    }

    @Override
    public Model define() {
        // Runs inside FmiSimulation's constructor. This is why graph is not initialized in its
        // declaration, where an initializer would overwrite it afterwards.
        graph = Graph.from(resource(GRAPH));
        return model(this, graph);
    }

    /**
     * The FMU's variables: the ExternalInput outputs, then the ExternalOutput inputs, which may
     * depend on every input.
     */
    public static Model model(FmiContainer container, Graph graph) {
        Model model = container.model("GraphFmu");
        FmiContainer.ModelStructure structure = container.modelStructure();
        List<String> inputs = new ArrayList<>();
        for (GraphNode node : graph.nodes())
            if (node instanceof ExternalInput) for (Variable output : node.outputs()) {
                model.add(scalar(container, output).causality(Causality.input));
                // The input references are numbered 1 to n in the order added. Each output depends
                // on all of them.
                inputs.add(String.valueOf(inputs.size() + 1));
            }
        // Outputs go on numbering after the inputs. With two inputs, the first output is unknown
        // "3" and depends on "1" and "2", and the second is "4".
        int index = inputs.size();
        for (GraphNode node : graph.nodes())
            if (node instanceof ExternalOutput) for (Variable input : node.inputs()) {
                model.add(scalar(container, input).causality(Causality.output));
                structure.addOutput(container.unknown(String.valueOf(++index)).dependencies(inputs.toArray(new String[0])));
            }
        return model.add(structure);
    }

    private static FmiContainer.ScalarVariable<?> scalar(FmiContainer container, Variable variable) {
        FmiContainer.Var var = container.variable(variable.id());
        // A variable without a value starts at Helper's default for its type.
        Object start = variable.value() != null ? variable.value() : Helper.defaultValueOf(variable.type());
        // Real and Integer starts must be Numbers, Boolean ones a Boolean and String ones a
        // String. Any type other than Real, Boolean or String is declared as Integer.
        FmiContainer.ScalarVariable<?> scalar = variable.type() == DataType.Real ? var.asReal().start(((Number) start).doubleValue()) :
                variable.type() == DataType.Boolean ? var.asBoolean().start((Boolean) start) :
                        variable.type() == DataType.String ? var.asString().start((String) start) :
                                var.asInteger().start(((Number) start).intValue());
        // The variability text must equal the name of a Variability constant.
        return scalar.variability(Variability.valueOf(variable.variability()));
    }

    private org.javafmi.framework.Variable<Object> port(eu.lanletix.daccosim.model.Variable variable, boolean input) {
        return new org.javafmi.framework.Variable<Object>() {
            @Override
            public Object getValue() {
                return variable.value();
            }

            @Override
            public Status setValue(Object value) {
                // Output ports refuse writes.
                if (!input) return Status.ERROR;
                // Kept so that init can put the value back after initialization.
                inputs.put(variable, value);
                variable.value(value);
                // After init, a write is pushed through the graph at once, so outputs read right
                // after a set already reflect it.
                if (initialized) executor.propagate();
                return Status.OK;
            }
        };
    }

    private File resource(String name) {
        try {
            // getResource gives null for a missing name, so a missing resource fails with a
            // NullPointerException here.
            return new File(getClass().getClassLoader().getResource(name).toURI());
        } catch (URISyntaxException e) {
            throw new DaccosimException(e.getMessage());
        }
    }

    @Override
    public Status init() {
        // The order matters. Initialize first, then restore inputs written before init, then
        // propagate, so those inputs reach the outputs. The flag is set only at the end, so no
        // setter propagates during this sequence.
        executor.initialize();
        // Inputs set before initialization outlive the ExternalInputs' initial values
        inputs.forEach(eu.lanletix.daccosim.model.Variable::value);
        executor.propagate();
        initialized = true;
        return Status.OK;
    }

    @Override
    public Status doStep(double stepSize) {
        // Each call advances every node by the host's step size. It always reports OK.
        executor.stepNodes(stepSize);
        return Status.OK;
    }

    @Override
    public Status reset() {
        // Resetting is not supported and always reports an error.
        return Status.ERROR;
    }

    @Override
    public Status terminate() {
        executor.terminate();
        return Status.OK;
    }
}
