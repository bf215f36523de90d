/*
 * Holds the nodes, arrows, settings and optional export of a graph, and is where such a graph is
 * read from or written to JSON with Gson and converted to model form. commit first builds every
 * model node and attaches it to the new model graph. Only then does it resolve each arrow's ends
 * by their "node.variable" path, so arrows are wired once all nodes exist. modelOf picks the model
 * class from the view node's class and, for operators, from the operator type.
 */
package eu.lanletix.daccosim.view;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.model.nodes.operators.Adder;
import eu.lanletix.daccosim.model.nodes.operators.Gain;
import eu.lanletix.daccosim.model.nodes.operators.Multiplier;
import eu.lanletix.daccosim.model.nodes.operators.Offset;
import eu.lanletix.daccosim.model.nodes.v2.FMULocal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The graph as read from a .dng or .dsg file or drawn in the editor. It is written to and read from
 * .dsg files as JSON, and commit() turns it into the runnable model graph.
 */
public class Graph {
    private List<GraphNode> nodes = new ArrayList<>();
    private List<Arrow> arrows = new ArrayList<>();
    /**
     * Starts with default settings, so a new graph has settings before any are read.
     */
    private eu.lanletix.daccosim.model.Graph.Settings settings = new eu.lanletix.daccosim.model.Graph.Settings();
    private eu.lanletix.daccosim.model.Graph.Export export;

    public List<GraphNode> nodes() {
        return nodes;
    }

    public Graph nodes(GraphNode... nodes) {
        // Copied into a new list, so the caller's array is not kept.
        this.nodes = new ArrayList<>(Arrays.asList(nodes));
        return this;
    }

    public List<Arrow> arrows() {
        return arrows;
    }

    public Graph arrows(Arrow... arrows) {
        this.arrows = new ArrayList<>(Arrays.asList(arrows));
        return this;
    }

    public eu.lanletix.daccosim.model.Graph.Settings settings() {
        return settings;
    }

    /**
     * Null until a variable is logged or export settings are given.
     */
    public eu.lanletix.daccosim.model.Graph.Export export() {
        return export;
    }

    public Graph export(String[] variables) {
        // Replaces any earlier export with one for the given variables.
        this.export = new eu.lanletix.daccosim.model.Graph.Export(variables);
        return this;
    }

    /**
     * Builds the runnable model graph: one model node per view node, with the same variables,
     * and one model arrow per view arrow. Settings and export are handed on.
     */
    public eu.lanletix.daccosim.model.Graph commit() {
        eu.lanletix.daccosim.model.Graph graph = new eu.lanletix.daccosim.model.Graph(settings, export);
        nodes.forEach(n -> {
            eu.lanletix.daccosim.model.GraphNode node = modelOf(n);
            // Each node gets its graph before any arrow is resolved; FMULocal.init later reads the
            // settings through this link.
            node.graph(graph);
            graph.nodes().add(node);
        });
        arrows.forEach(a -> {
            // Paths resolve against the nodes added above; if the lookup gives null, the check
            // below fails and throws.
            eu.lanletix.daccosim.model.Variable from = graph.variable(a.from());
            eu.lanletix.daccosim.model.Variable to = graph.variable(a.to());
            // Example: fmu1.out -> fmu2.in passes only when out is an Output of fmu1 and in is an
            // Input of fmu2; an arrow in the other direction throws.
            if (!(from instanceof eu.lanletix.daccosim.model.Output) || !(to instanceof eu.lanletix.daccosim.model.Input))
                throw new DaccosimException("Connection " + a.from() + " -> " + a.to() + " must go from an output to an input");
            graph.arrows().add(new eu.lanletix.daccosim.model.Arrow((eu.lanletix.daccosim.model.Output) from, (eu.lanletix.daccosim.model.Input) to));
        });
        return graph;
    }

    private static eu.lanletix.daccosim.model.GraphNode modelOf(GraphNode node) {
        // Each port becomes a plain model Input or Output with the same id, type, variability and
        // value; the casts are needed because the fluent setters return Variable.
        eu.lanletix.daccosim.model.Input[] inputs = node.inputs().stream().map(i -> (eu.lanletix.daccosim.model.Input) new eu.lanletix.daccosim.model.Input(i.id(), i.type()).variability(i.variability()).value(i.value())).toArray(eu.lanletix.daccosim.model.Input[]::new);
        eu.lanletix.daccosim.model.Output[] outputs = node.outputs().stream().map(o -> (eu.lanletix.daccosim.model.Output) new eu.lanletix.daccosim.model.Output(o.id(), o.type()).variability(o.variability()).value(o.value())).toArray(eu.lanletix.daccosim.model.Output[]::new);
        // FMU nodes get internal variables without values, both lists of initial values and a copy
        // of the flow variables.
        if (node instanceof FMU) {
            FMU fmu = (FMU) node;
            return new FMULocal(fmu.id(), fmu.path()).static_(fmu.static_()).inputs(inputs).outputs(outputs)
                    .variables(fmu.variables().stream().map(v -> new eu.lanletix.daccosim.model.Variable(v.id(), v.type()).variability(v.variability())).toArray(eu.lanletix.daccosim.model.Variable[]::new))
                    .beforeInitValues(initialValues(fmu.beforeInitValues())).inInitValues(initialValues(fmu.inInitValues()))
                    .flowVariables(new ArrayList<>(fmu.flowVariables()));
        }
        if (node instanceof ExternalInput)
            return new eu.lanletix.daccosim.model.nodes.ExternalInput(node.id(), initialValues(((ExternalInput) node).initialValues()), outputs);
        if (node instanceof ExternalOutput)
            return new eu.lanletix.daccosim.model.nodes.ExternalOutput(node.id(), initialValues(((ExternalOutput) node).initialValues()), inputs);
        // Any node that is neither an FMU nor an external node is taken to be an Operator; a node
        // of another class would throw ClassCastException here.
        Operator operator = (Operator) node;
        // Adder and Multiplier ignore the operator's value, while Offset and Gain take it as their
        // constant; Gain is the remaining type.
        eu.lanletix.daccosim.model.nodes.Operator result =
                operator.type() == Operator.Type.Adder ? new Adder(node.id()) :
                operator.type() == Operator.Type.Multiplier ? new Multiplier(node.id()) :
                operator.type() == Operator.Type.Offset ? new Offset(node.id()).value(operator.value()) :
                new Gain(node.id()).value(operator.value());
        // The data type is set here, before init, which is where Gain chooses its arithmetic from
        // it.
        return result.dataType(operator.dataType()).inputs(inputs).outputs(outputs);
    }

    /**
     * Copies view initial values into model ones, with name and value unchanged.
     */
    private static List<eu.lanletix.daccosim.model.InitialValue> initialValues(List<InitialValue> values) {
        return values.stream().map(v -> new eu.lanletix.daccosim.model.InitialValue(v.name(), v.value())).collect(Collectors.toList());
    }

    public static Graph from(File file) {
        try {
            // The whole file is read as UTF-8 and parsed in one go.
            return gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Graph.class);
        } catch (IOException | RuntimeException e) {
            throw new DaccosimException("Problem reading " + file.getName() + ". " + e.getMessage());
        }
    }

    public void save(File file) {
        try {
            // Overwrites the file with pretty-printed JSON in UTF-8.
            Files.write(file.toPath(), gson().toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DaccosimException("Problem writing " + file.getName() + ". " + e.getMessage());
        }
    }

    private static Gson gson() {
        // A new Gson on each call, with adapters for the abstract node type and for initial
        // values, inputs and outputs; reading and writing both use this same mapping.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(GraphNode.class, new Adapters.GraphNodeAdapter())
                .registerTypeAdapter(InitialValue.class, new Adapters.InitialValueJsonDeserializer())
                .registerTypeAdapter(Input.class, new Adapters.InputJsonDeserializer())
                .registerTypeAdapter(Output.class, new Adapters.OutputJsonDeserializer())
                .create();
    }
}
