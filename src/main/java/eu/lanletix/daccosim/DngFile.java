/*
 * Converts between a line-based text format and a co-simulation Graph in both directions. On
 * import, the text is split into lines and each line has its comments stripped and is tokenised.
 * The first token selects an entry in a static command table, and that command mutates the one
 * Graph shared by all lines, adding nodes, variables, arrows, export options or settings. Commands
 * resolve the nodes and variables named by earlier lines, so every definition must come before its
 * use. Export walks the graph in block, connection and settings order and writes lines that the
 * same command table can read back.
 */
package eu.lanletix.daccosim;

import eu.lanletix.daccosim.view.ExternalInput;
import eu.lanletix.daccosim.view.ExternalOutput;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.GraphNode;
import eu.lanletix.daccosim.view.Helper;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.daccosim.view.Variable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.javafmi.framework.FmiContainer;

/**
 * Stateless holder of static import and export routines; all parsing state lives in the Graph
 * being built.
 */
public class DngFile {

    /**
     * Usage messages thrown when a command has the wrong number of tokens; importDngFile prefixes
     * each with the line number.
     */
    private static final String FMU_ERROR_MSG = "FMU definition incorrect. Example: FMU <block_id> <file_path> [static]";
    private static final String EXTERNAL_INPUT_ERROR_MSG = "ExternalInput definition incorrect. Example: ExternalInput <block_id>";
    private static final String EXTERNAL_OUTPUT_ERROR_MSG = "ExternalOutput definition incorrect. Example: ExternalOutput <block_id>";
    private static final String ADDER_ERROR_MSG = "Adder definition incorrect. Example: Adder <block_id> <data_type>";
    private static final String MULTIPLIER_ERROR_MSG = "Multiplier definition incorrect. Example: Multiplier <block_id> <data_type>";
    private static final String OFFSET_ERROR_MSG = "Offset definition incorrect. Example: Offset <block_id> <data_type> <value>";
    private static final String GAIN_ERROR_MSG = "Gain definition incorrect. Example: Gain <block_id> <data_type> <value>";
    private static final String INPUT_ERROR_MSG = "Input definition incorrect. Example: Input <block_id> <var_name> <type> <variability> [flow]";
    private static final String OUTPUT_ERROR_MSG = "Output definition incorrect. Example: Output <block_id> <var_name> <type> <variability> [flow]";
    private static final String VARIABLE_ERROR_MSG = "Variable definition incorrect. Example: Variable <block_id> <var_name> <type> <variability>";
    private static final String CONNECTION_ERROR_MSG = "Connection definition incorrect. Example: Connection <output> <input>";
    private static final String CONNECTION_TYPE_MISMATCH_MSG = "Connection type mismatch. From type is %s. To type is %s.";
    private static final String CONNECTION_VARIABILITY_MISMATCH_MSG = "Connection variability mismatch. From variability is %s. To variability is %s.";
    private static final String INITIAL_VALUE_ERROR_MSG = "Initial value definition incorrect. Example: InitialValue <var_id> <value> [beforeInit|inInit]";
    private static final String INITIAL_VALUE_FMU_ERROR_MSG = "Initial value definition incorrect. FMU variables must have the mode: beforeInit or inInit";
    private static final String LOG_ERROR_MSG = "Log definition incorrect. Example: Log <var_id_1> [var_id_2] [var_id_3]... | Log all";
    private static final String EXPORT_ERROR_MSG = "Export definition incorrect. Example: Export <cell_separator> <decimal_separator> [interpolationInterval]";
    private static final String NEWTON_RAPHSON_ERROR_MSG = "Newton Raphson initializer definition incorrect. Example: NewtonRaphsonInitializer <maxIterations> <tolerance>";
    private static final String ITERATIVE_PROPAGATION_ERROR_MSG = "Iterative Propagation initializer definition incorrect. Example: IterativePropagationInitializer <maxIterations> <tolerance>";
    private static final String SIMULATION_ERROR_MSG = "Simulation definition incorrect. Example: Simulation <startTime> <stopTime>";
    private static final String CONSTANT_STEPPER_ERROR_MSG = "ConstantStepper definition incorrect. Example: ConstantStepper <stepSize> [transmitDerivatives]";
    private static final String EULER_STEPPER_ERROR_MSG = "EulerStepper definition incorrect. Example: EulerStepper <safetyFactor> [transmitDerivatives]";
    private static final String ADAMS_STEPPER_ERROR_MSG = "AdamsStepper definition incorrect. Example: AdamsStepper <safetyFactor> <order> [transmitDerivatives]";
    private static final String STEPPER_VARIABLE_ERROR_MSG = "StepperVariable definition incorrect. Example: StepperVariable <varId> <tolerance>";
    private static final String PIPELINE_ERROR_MSG = "Pipeline definition incorrect. Example: Pipeline Fmu1&Fmu2@Fmu3";

    /**
     * Maps the first token of a line, matched case-sensitively, to its handler. Each handler
     * receives the full token array with the keyword at index 0, so definition[1] is the first
     * argument. A handler either mutates the graph or throws.
     */
    private static final Map<String, Command> commands = new HashMap<String, Command>() {{
        put("FMU", (definition, graph) -> {
            // Accepts 3 or 4 tokens: keyword, block id, path and an optional flag.
            if (definition.length < 3 || definition.length > 4) throw new DaccosimException(FMU_ERROR_MSG);
            // Block ids must be unique across every node kind, so an FMU and an Adder cannot share
            // an id.
            assertNodeNotExist(graph, definition[1]);
            FMU fmu = Helper.FMU(definition[1], definition[2]);
            graph.nodes().add(fmu);
            // The flag is compared ignoring case, so "STATIC" also marks the FMU as static; any
            // other fourth word sets it to false.
            if (definition.length == 4) fmu.static_(definition[3].equalsIgnoreCase("static"));
        });
        put("ExternalInput", (definition, graph) -> {
            if (definition.length != 2) throw new DaccosimException(EXTERNAL_INPUT_ERROR_MSG);
            assertNodeNotExist(graph, definition[1]);
            graph.nodes().add(Helper.externalInput(definition[1]));
        });
        put("ExternalOutput", (definition, graph) -> {
            if (definition.length != 2) throw new DaccosimException(EXTERNAL_OUTPUT_ERROR_MSG);
            assertNodeNotExist(graph, definition[1]);
            graph.nodes().add(Helper.externalOutput(definition[1]));
        });
        put("Adder", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(ADDER_ERROR_MSG);
            assertNodeNotExist(graph, definition[1]);
            graph.nodes().add(Helper.adderOperator(definition[1]).dataType(definition[2]));
        });
        put("Multiplier", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(MULTIPLIER_ERROR_MSG);
            assertNodeNotExist(graph, definition[1]);
            graph.nodes().add(Helper.multiplierOperator(definition[1]).dataType(definition[2]));
        });
        put("Offset", (definition, graph) -> {
            if (definition.length != 4) throw new DaccosimException(OFFSET_ERROR_MSG);
            assertNodeNotExist(graph, definition[1]);
            // The value is parsed according to the data-type token. For example, "Offset o1 Real
            // 2.5" stores the Double 2.5, while an unrecognised type keeps the raw string.
            graph.nodes().add(Helper.offsetOperator(definition[1], valueOf(definition[2], definition[3])).dataType(definition[2]));
        });
        put("Gain", (definition, graph) -> {
            if (definition.length != 4) throw new DaccosimException(GAIN_ERROR_MSG);
            assertNodeNotExist(graph, definition[1]);
            graph.nodes().add(Helper.gainOperator(definition[1], valueOf(definition[2], definition[3])).dataType(definition[2]));
        });
        put("Input", (definition, graph) -> {
            if (definition.length < 5 || definition.length > 6) throw new DaccosimException(INPUT_ERROR_MSG);
            // The owning block must already be defined by an earlier line, or node() throws.
            GraphNode node = node(graph, definition[1]);
            // DataType.valueOf throws IllegalArgumentException for an unknown type name;
            // importDngFile wraps that exception with the line number.
            DataType type = DataType.valueOf(definition[3]);
            assertVariableNotExist(node, definition[2]);
            // Checks run in order: duplicate name, type/variability compatibility, then flow
            // validity. The first failure stops the line.
            assertVariableHasCorrectVariability(definition[2], type, definition[4]);
            // Any sixth token, whatever its text, counts as the flow marker.
            assertFlowVariableIsCorrect(definition[2], type, definition[4], definition.length == 6);
            node.inputs().add(Helper.input(definition[2], type, definition[4]));
            // The flow mark is stored only for FMU nodes. For other node kinds it is validated but
            // not kept, so exportVariables will not write it back.
            if (definition.length == 6 && node instanceof FMU) ((FMU) node).flowVariables().add(definition[2]);
        });
        put("Output", (definition, graph) -> {
            if (definition.length < 5 || definition.length > 6) throw new DaccosimException(OUTPUT_ERROR_MSG);
            GraphNode node = node(graph, definition[1]);
            DataType type = DataType.valueOf(definition[3]);
            assertVariableNotExist(node, definition[2]);
            assertVariableHasCorrectVariability(definition[2], type, definition[4]);
            assertFlowVariableIsCorrect(definition[2], type, definition[4], definition.length == 6);
            node.outputs().add(Helper.output(definition[2], type, definition[4]));
            if (definition.length == 6 && node instanceof FMU) ((FMU) node).flowVariables().add(definition[2]);
        });
        put("Variable", (definition, graph) -> {
            if (definition.length < 5 || definition.length > 6) throw new DaccosimException(VARIABLE_ERROR_MSG);
            GraphNode node = node(graph, definition[1]);
            DataType type = DataType.valueOf(definition[3]);
            assertVariableNotExist(node, definition[2]);
            assertVariableHasCorrectVariability(definition[2], type, definition[4]);
            node.variables().add(Helper.var(definition[2], type, definition[4]));
        });
        put("Connection", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(CONNECTION_ERROR_MSG);
            // Each endpoint token is resolved to an already-declared variable. The lookup searches
            // a node's inputs, internal variables and outputs alike.
            Variable from = variable(node(graph, Helper.nodeId(definition[1])), Helper.ioId(definition[1]));
            Variable to = variable(node(graph, Helper.nodeId(definition[2])), Helper.ioId(definition[2]));

            // Both endpoints must have the same data type. Otherwise the connection is rejected
            // before any arrow is added.
            if (from.type() != to.type()) throw new DaccosimException(String.format(CONNECTION_TYPE_MISMATCH_MSG, from.type(), to.type()));
            // checkVariability receives the source first and the target second; swapping them
            // would change which pairs are allowed.
            if (!checkVariability(from, to)) throw new DaccosimException(String.format(CONNECTION_VARIABILITY_MISMATCH_MSG, from.variability(), to.variability()));

            // The arrow keeps the raw endpoint tokens rather than the resolved Variable objects,
            // so exportConnections can write them back verbatim.
            graph.arrows().add(Helper.arrow(definition[1], definition[2]));
        });
        put("InitialValue", (definition, graph) -> {
            if (definition.length < 3 || definition.length > 4) throw new DaccosimException(INITIAL_VALUE_ERROR_MSG);
            // The value token is converted using the declared type of the target variable. For
            // example, an Integer variable given "3" stores Integer 3, and "3.5" raises a read
            // error.
            GraphNode node = node(graph, Helper.nodeId(definition[1]));
            Variable variable = variable(node, Helper.ioId(definition[1]));
            // For external input and output nodes, any fourth token is ignored and the value goes
            // into a single list.
            if (node instanceof ExternalOutput) ((ExternalOutput) node).initialValues().add(Helper.initialValue(variable.id(), valueOf(variable.type().toString(), definition[2])));
            if (node instanceof ExternalInput) ((ExternalInput) node).initialValues().add(Helper.initialValue(variable.id(), valueOf(variable.type().toString(), definition[2])));
            // FMU initial values need a fourth token that selects whether the value is applied
            // before or during initialisation.
            if (node instanceof FMU) {
                if (definition.length != 4) throw new DaccosimException(INITIAL_VALUE_FMU_ERROR_MSG);
                if (definition[3].equals("beforeInit")) ((FMU) node).beforeInitValues().add(Helper.initialValue(variable.id(), valueOf(variable.type().toString(), definition[2])));
                else if (definition[3].equals("inInit")) ((FMU) node).inInitValues().add(Helper.initialValue(variable.id(), valueOf(variable.type().toString(), definition[2])));
            }
        });
        put("Log", (definition, graph) -> {
            if (definition.length < 1) throw new DaccosimException(LOG_ERROR_MSG);
            // Every token after the keyword is treated as a variable reference.
            List<String> variables = new ArrayList<>(Arrays.asList(definition).subList(1, definition.length));
            // Each reference is resolved only to validate it; an unknown node or variable aborts
            // the whole line before anything is added.
            variables.forEach(v -> variable(node(graph, Helper.nodeId(v)), Helper.ioId(v)));
            // The export object is created on demand here and in Export, so Log and Export lines
            // may appear in either order.
            if (graph.export() == null) graph.export(new String[0]);
            // Several Log lines accumulate into the same list, and repeated ids are kept.
            graph.export().variables().addAll(variables);
        });
        put("Export", (definition, graph) -> {
            if (definition.length < 3 || definition.length > 4) throw new DaccosimException(EXPORT_ERROR_MSG);
            if (graph.export() == null) graph.export(new String[0]);
            graph.export().cellSeparator(definition[1]);
            graph.export().decimalSeparator(definition[2]);
            // The optional fourth token sets the interpolation interval; a non-numeric value
            // throws NumberFormatException, which is wrapped with the line number.
            if (definition.length == 4) graph.export().interpolationInterval(Double.parseDouble(definition[3]));
        });
        put("NewtonRaphsonInitializer", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(NEWTON_RAPHSON_ERROR_MSG);
            // Tokens come as maxIterations then tolerance, but coInitialize takes the tolerance
            // first. For example, "NewtonRaphsonInitializer 10 1e-5" calls
            // coInitialize("NewtonRaphson", 1e-5, 10).
            graph.settings().coInitialize(CoInitializer.Method.NewtonRaphson.name(), Double.parseDouble(definition[2]), Integer.parseInt(definition[1]));
        });
        put("IterativePropagationInitializer", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(ITERATIVE_PROPAGATION_ERROR_MSG);
            graph.settings().coInitialize(CoInitializer.Method.IterativePropagation.name(), Double.parseDouble(definition[2]), Integer.parseInt(definition[1]));
        });
        put("Simulation", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(SIMULATION_ERROR_MSG);
            // Both times are parsed as doubles and applied through chained setters on the settings
            // object.
            graph.settings().startTime(Double.parseDouble(definition[1])).stopTime(Double.parseDouble(definition[2]));
        });
        put("ConstantStepper", (definition, graph) -> {
            if (definition.length < 2 || definition.length > 3) throw new DaccosimException(CONSTANT_STEPPER_ERROR_MSG);
            // Any third token, whatever its text, switches transmitDerivatives on; exportSettings
            // writes it as "transmitDerivatives".
            graph.settings().stepper(Stepper.Method.ConstantStep).stepSize(Double.parseDouble(definition[1])).transmitDerivatives(definition.length == 3);
        });
        put("EulerStepper", (definition, graph) -> {
            if (definition.length < 2 || definition.length > 3) throw new DaccosimException(EULER_STEPPER_ERROR_MSG);
            graph.settings().stepper(Stepper.Method.Euler).safetyFactor(Double.parseDouble(definition[1])).transmitDerivatives(definition.length == 3);
        });
        put("AdamsStepper", (definition, graph) -> {
            if (definition.length < 3 || definition.length > 4) throw new DaccosimException(ADAMS_STEPPER_ERROR_MSG);
            // The second argument is the integer order; a fourth token of any text enables
            // transmitDerivatives.
            graph.settings().stepper(Stepper.Method.AdamsBashforth).safetyFactor(Double.parseDouble(definition[1])).order(Integer.parseInt(definition[2])).transmitDerivatives(definition.length == 4);
        });
        put("StepperVariable", (definition, graph) -> {
            if (definition.length != 3) throw new DaccosimException(STEPPER_VARIABLE_ERROR_MSG);
            // The referenced variable is resolved only to validate that it exists.
            variable(node(graph, Helper.nodeId(definition[1])), Helper.ioId(definition[1]));
            // The tolerance is keyed by the raw reference token, so exportSettings writes the same
            // token back.
            graph.settings().stepper().stepperVariables().put(definition[1], Double.parseDouble(definition[2]));
        });
        put("Pipeline", (definition, graph) -> {
            if (definition.length != 2) throw new DaccosimException(PIPELINE_ERROR_MSG);
            // The pipeline text is stored unparsed.
            graph.settings().pipeline(definition[1]);
        });
    }};

    /**
     * Allows a connection when the target is continuous, when both sides have the same
     * variability, or when the source is constant. For example, discrete to continuous passes, but
     * continuous to discrete fails.
     */
    private static boolean checkVariability(Variable output, Variable input) {
        return input.variability().equals(FmiContainer.Variability.continuous.name()) ||
            output.variability().equals(input.variability()) ||
            output.variability().equals(FmiContainer.Variability.constant.name());
    }

    /**
     * Only Real variables may be continuous. For example, "Input f1 x Integer continuous" throws,
     * while any other variability string passes this check unexamined for non-Real types.
     */
    private static void assertVariableHasCorrectVariability(String varName, DataType type, String variability) {
        if (type == DataType.Real) return;
        if (!variability.equals("continuous")) return;
        throw new DaccosimException(varName + " has a variability (" + variability + ") not valid for its type (" + type + ")");
    }

    /**
     * A flow marker is allowed only on a Real continuous variable; without the marker this check
     * does nothing.
     */
    private static void assertFlowVariableIsCorrect(String varName, DataType type, String variability, boolean flow) {
        if (!flow) return;
        if (type == DataType.Real && variability.equals("continuous")) return;
        throw new DaccosimException(varName + " has a variability (" + variability + ") and a type (" + type + ") not compatible with being flow variable.");
    }

    private static void assertNodeNotExist(Graph graph, String nodeId) {
        if (graph.nodes().stream().noneMatch(n -> n.id().equals(nodeId))) return;
        throw new DaccosimException("Node " + nodeId + " is already defined");
    }

    /**
     * Names must be unique across a node's inputs, internal variables and outputs together, so an
     * input and an output cannot share a name.
     */
    private static void assertVariableNotExist(GraphNode node, String ioId) {
        if (allVariables(node).stream().noneMatch(v -> v.id().equals(ioId))) return;
        throw new DaccosimException("Variable " + node.id() + "." + ioId + " is already defined");
    }

    /**
     * Returns the first match in input, variable, output order. The message covers both a typo and
     * a forward reference, because import is a single pass.
     */
    private static Variable variable(GraphNode node, String varName) {
        return allVariables(node).stream().filter(v -> v.id().equals(varName)).findFirst().orElseThrow(() -> new DaccosimException(node.id() + "." + varName + " variable is not defined or it is used before its definition"));
    }

    /**
     * Builds a new list on every call, so callers can filter it without touching the node's own
     * collections.
     */
    private static List<Variable> allVariables(GraphNode node) {
        List<Variable> variables = new ArrayList<>();
        variables.addAll(node.inputs());
        variables.addAll(node.variables());
        variables.addAll(node.outputs());
        return variables;
    }

    /**
     * Type names are matched exactly ("Real", "Integer", "Boolean"); anything else returns the raw
     * string. Boolean.valueOf never throws and yields false for any text other than "true" in any
     * case. Number parse failures are rethrown with the value and type.
     */
    private static Object valueOf(String type, String value) {
        try {
            return type.equals("Real") ? Double.valueOf(value) : type.equals("Integer") ? Integer.valueOf(value) : type.equals("Boolean") ? Boolean.valueOf(value) : value;
        } catch (Exception e) {
            throw new DaccosimException("Problem reading value " + value + " as " + type + " type. Exception message: " + e.getMessage());
        }
    }

    /**
     * Linear search by id; the first node with a matching id wins.
     */
    private static GraphNode node(Graph graph, String nodeId) {
        return graph.nodes().stream().filter(n -> n.id().equals(nodeId)).findFirst().orElseThrow(() -> new DaccosimException(nodeId + " node is not defined or it is used before its definition"));
    }

    /**
     * Decodes the file with the platform default charset. On IOException it prints the trace and
     * returns null, so callers must handle a null graph.
     */
    public static Graph importDng(File dngFile) {
        try {
            return importDng(new String(Files.readAllBytes(dngFile.toPath())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits only on "\n"; a trailing "\r" from CRLF files is removed later by the trim in
     * cleanLine.
     */
    public static Graph importDng(String text) {
        Graph graph = new Graph();
        importDngFile(Arrays.asList(text.split("\n")), graph);
        return graph;
    }

    private static void importDngFile(List<String> lines, Graph graph) {
        // Iterates by index so that errors can report the 1-based line number.
        IntStream.range(0, lines.size()).forEach(i -> {
            // Blank lines and lines holding only comments are skipped. Block comments are removed
            // within a single line only, because cleanLine sees one line at a time.
            if (cleanLine(lines.get(i)).isEmpty()) return;
            String[] split = splitLine(lines.get(i));
            try {
                // Any failure, including an unknown keyword, aborts the whole import. Parts of the
                // graph already built are discarded with it.
                command(split).execute(split, graph);
            } catch (Exception e) {
                throw new DaccosimException("Problem in line " + (i + 1) + ". " + e.getMessage());
            }
        });
    }

    // Splits on whitespace; double-quoted tokens are kept whole without their quotes
    private static String[] splitLine(String line) {
        List<String> result = new ArrayList<>();
        // Group 1 captures a quoted token and group 2 a bare one; each match fills only one of
        // them. For example, FMU f1 "my dir/a.fmu" static gives FMU, f1, my dir/a.fmu and static.
        Matcher matcher = Pattern.compile("\"([^\"]+)\"|\\s*([^\\s\"]+)\\s*").matcher(cleanLine(line));
        while (matcher.find())
            for (int i = 1; i <= matcher.groupCount(); i++) result.add(matcher.group(i));
        return result.stream().filter(Objects::nonNull).toArray(String[]::new);
    }

    /**
     * Blocks are written before connections and settings because import resolves names in one
     * pass. The bytes use the platform default charset.
     */
    public static byte[] exportDng(Graph graph) {
        StringBuilder result = new StringBuilder();
        exportBlocks(graph, result);
        exportConnections(graph, result);
        exportSettings(graph, result);
        return result.toString().getBytes();
    }

    private static void exportBlocks(Graph graph, StringBuilder result) {
        graph.nodes().forEach(n -> {
            if (n instanceof FMU) {
                // The path is wrapped in quotes so that paths containing spaces survive splitLine
                // on re-import.
                result.append("FMU ").append(n.id()).append(" \"").append(((FMU) n).path()).append("\"").append(((FMU) n).static_() ? " static" : "").append("\n");
            } else if (n instanceof ExternalOutput) {
                result.append("ExternalOutput ").append(n.id()).append("\n");
            } else if (n instanceof ExternalInput) {
                result.append("ExternalInput ").append(n.id()).append("\n");
            } else if (n instanceof Operator) {
                Operator op = (Operator) n;
                switch (op.type()) {
                    case Adder:
                        result.append("Adder ").append(n.id()).append(" ").append(op.dataType().name()).append("\n");
                        break;
                    case Multiplier:
                        result.append("Multiplier ").append(n.id()).append(" ").append(op.dataType().name()).append("\n");
                        break;
                    case Offset:
                        result.append("Offset ").append(n.id()).append(" ").append(op.dataType().name()).append(" ").append(op.value()).append("\n");
                        break;
                    case Gain:
                        result.append("Gain ").append(n.id()).append(" ").append(op.dataType().name()).append(" ").append(op.value()).append("\n");
                        break;
                    default:
                        break;
                }
            } else {
                // Nodes of any other kind are skipped together with their variables, because
                // returning here only moves the loop to the next node.
                return;
            }

            // A node's variables are written right after its block line so that they follow its
            // definition on re-import.
            exportVariables(n, result);
        });
    }

    private static void exportConnections(Graph graph, StringBuilder result) {
        // Writes the raw endpoint tokens stored by the Connection command.
        graph.arrows().forEach(a -> result.append("Connection ").append(a.from()).append(" ").append(a.to()).append("\n"));
    }

    private static void exportSettings(Graph graph, StringBuilder result) {
        // The Export and Log lines are written only when at least one variable is logged.
        if (graph.export() != null && !graph.export().variables().isEmpty()) {
            // Writing the export also fills in an empty prefix on the graph itself.
            if (graph.export().prefix().isEmpty()) graph.export().prefix("unknown");
            // The interpolation interval is always written, so re-import uses the four-token
            // Export form.
            result.append("Export ").append(graph.export().cellSeparator()).append(" ").append(graph.export().decimalSeparator()).append(" ").append(graph.export().interpolationInterval()).append("\n");
            result.append("Log");
            graph.export().variables().forEach(v -> result.append(" ").append(v));
            result.append("\n");
        }
        if (graph.settings().isCoInitialized()) {
            // The method name plus "Initializer" forms the keyword, for example NewtonRaphson
            // gives NewtonRaphsonInitializer. maxIterations is written before the tolerance to
            // match the parsing order.
            result.append(graph.settings().coInitialization().method().name()).append("Initializer ").append(graph.settings().coInitialization().maxIterations()).append(" ").append(graph.settings().coInitialization().residualsTolerance());
            result.append("\n");
        }
        // Each stepper method maps back to the keyword its import command uses; AdamsBashforth,
        // for example, is written as AdamsStepper.
        if (graph.settings().stepper().method() == Stepper.Method.ConstantStep)
            result.append("ConstantStepper ").append(graph.settings().stepper().stepSize()).append(graph.settings().stepper().transmitDerivatives() ? " transmitDerivatives" : "").append("\n");
        if (graph.settings().stepper().method() == Stepper.Method.Euler)
            result.append("EulerStepper ").append(graph.settings().stepper().safetyFactor()).append(graph.settings().stepper().transmitDerivatives() ? " transmitDerivatives" : "").append("\n");
        if (graph.settings().stepper().method() == Stepper.Method.AdamsBashforth)
            result.append("AdamsStepper ").append(graph.settings().stepper().safetyFactor()).append(" ").append(graph.settings().stepper().order()).append(graph.settings().stepper().transmitDerivatives() ? " transmitDerivatives" : "").append("\n");
        // Stepper variables come after the stepper line, and their references resolve because all
        // blocks and variables were written earlier.
        graph.settings().stepper().stepperVariables().forEach((k, v) -> result.append("StepperVariable ").append(k).append(" ").append(v).append("\n"));

        // The start and stop times are written on every export; the pipeline line is written only
        // when it is non-empty.
        result.append("Simulation ").append(graph.settings().startTime()).append(" ").append(graph.settings().stopTime()).append("\n");
        if (!graph.settings().pipeline().isEmpty()) result.append("Pipeline ").append(graph.settings().pipeline()).append("\n");
    }

    private static void exportVariables(GraphNode node, StringBuilder builder) {
        node.outputs().forEach(o -> {
            // Outputs, inputs and internal variables are written first, and initial values last,
            // because InitialValue needs its variable already declared.
            builder.append("Output " + node.id() + " " + o.id() + " " + o.type() + " " + o.variability());
            if (node instanceof FMU && ((FMU) node).flowVariables().contains(o.id())) builder.append(" flow");
            builder.append("\n");
        });
        node.inputs().forEach(i -> {
            builder.append("Input " + node.id() + " " + i.id() + " " + i.type() + " " + i.variability());
            if (node instanceof FMU && ((FMU) node).flowVariables().contains(i.id())) builder.append(" flow");
            builder.append("\n");
        });
        node.variables().forEach(v -> builder.append("Variable " + node.id() + " " + v.id() + " " + v.type() + " " + v.variability() + "\n"));
        if (node instanceof ExternalOutput)
            ((ExternalOutput) node).initialValues().forEach(i -> builder.append("InitialValue " + node.id() + "." + i.name() + " " + i.value() + "\n"));
        if (node instanceof ExternalInput)
            ((ExternalInput) node).initialValues().forEach(i -> builder.append("InitialValue " + node.id() + "." + i.name() + " " + i.value() + "\n"));
        if (node instanceof FMU) {
            ((FMU) node).beforeInitValues().forEach(i -> builder.append("InitialValue " + node.id() + "." + i.name() + " " + i.value() + " beforeInit\n"));
            ((FMU) node).inInitValues().forEach(i -> builder.append("InitialValue " + node.id() + "." + i.name() + " " + i.value() + " inInit\n"));
        }
    }

    /**
     * The keyword is the first token, matched exactly against the table; unknown keywords throw
     * with the offending word.
     */
    private static Command command(String[] split) {
        if (!commands.containsKey(split[0])) throw new DaccosimException("Definition " + split[0] + " does not exist");
        return commands.get(split[0]);
    }

    private static String cleanLine(String line) {
        // Removes line comments and block comments within the same line, then trims surrounding
        // whitespace, including a trailing carriage return.
        return line.replaceAll("//.*|(?s)/\\*.*?\\*/", "").trim();
    }

    /**
     * Lets each table entry be a lambda that takes the token array and the graph being built.
     */
    private interface Command {
        void execute(String[] definition, Graph graph);
    }
}
