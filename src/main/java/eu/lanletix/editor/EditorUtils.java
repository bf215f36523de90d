package eu.lanletix.editor;

import com.mxgraph.view.mxGraph;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.BlockSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * Access to the blocks, arrows and configuration of the open diagram, and conversions of the
 * values kept as text by the specs.
 */
public class EditorUtils {
    static Editor editor;
    static ConfigurationSpec configuration = new ConfigurationSpec();

    public static Editor getEditor() {
        return editor;
    }

    public static ConfigurationSpec configuration() {
        return configuration;
    }

    /**
     * Values of the vertices, or of the edges, of the editor's diagram; none without an editor.
     */
    private static Stream<Object> values(boolean vertices) {
        if (editor == null) return Stream.empty();
        mxGraph graph = editor.getGraphComponent().getGraph();
        Object[] cells = vertices ? graph.getChildVertices(graph.getDefaultParent()) : graph.getChildEdges(graph.getDefaultParent());
        return Arrays.stream(cells).map(c -> graph.getModel().getValue(c));
    }

    public static Stream<BlockSpec> getCellSpecs() {
        return values(true).filter(v -> v instanceof BlockSpec).map(v -> (BlockSpec) v);
    }

    public static List<Spec> vertexesOf() {
        return getCellSpecs().collect(Collectors.toList());
    }

    public static List<ArrowSpec> arrowsOf() {
        return values(false).filter(v -> v instanceof ArrowSpec).map(v -> (ArrowSpec) v).collect(Collectors.toList());
    }

    public static Set<Spec> arrowSources() {
        return arrowsOf().stream().map(ArrowSpec::getSource).collect(Collectors.toSet());
    }

    public static Set<Spec> arrowTargets() {
        return arrowsOf().stream().map(ArrowSpec::getTarget).collect(Collectors.toSet());
    }

    public static boolean variableIsDefined(String variable) {
        return getCellSpecs().anyMatch(s -> s.allVariables().contains(variable));
    }

    /**
     * The first "prefix_n" that no block holds.
     */
    public static String newLabel(String prefix) {
        int n = 0;
        while (labelCount(prefix + "_" + n) > 0) n++;
        return prefix + "_" + n;
    }

    public static int labelCount(String label) {
        return labelCount(label, null);
    }

    /**
     * Number of blocks other than the given spec whose label is the given one.
     */
    public static int labelCount(String label, Spec spec) {
        return (int) vertexesOf().stream().filter(s -> s != spec && s.label().equals(label)).count();
    }

    /**
     * Drops the connections of the spec's arrows whose output or input the blocks no longer have,
     * and the exported variables no block has.
     */
    public static void removeConnectionsAndOutputs(Spec spec) {
        arrowsOf().stream().filter(a -> a.isConnected() && (a.getSource() == spec || a.getTarget() == spec)).forEach(a -> a.getConnections().removeIf(c ->
                a.getSource().getOutputs().stream().noneMatch(o -> o.getName().equals(c.getFrom())) ||
                a.getTarget().getInputs().stream().noneMatch(i -> i.getName().equals(c.getTo()))));
        configuration.variablesToExport().removeIf(v -> !variableIsDefined(v));
    }

    /**
     * Renames the exported variables of a block whose label changed.
     */
    public static void updateVariablesToExport(String previousLabel, String label) {
        configuration.variablesToExport().replaceAll(v -> v.startsWith(previousLabel + ".") ? label + v.substring(previousLabel.length()) : v);
    }

    public static Object valueOf(VariableSpec variable) {
        return valueOf(variable.getType(), variable.getValue());
    }

    public static Object valueOf(String type, String value) {
        switch (DataType.valueOf(type)) {
            case Real:
                return Double.parseDouble(value);
            case Boolean:
                return Boolean.parseBoolean(value);
            case String:
                return value;
            default:
                return Integer.parseInt(value);
        }
    }

    public static String defaultValueOf(String type) {
        switch (DataType.valueOf(type)) {
            case Real:
                return "0.0";
            case Boolean:
                return "false";
            case String:
                return "";
            default:
                return "0";
        }
    }

    public static String defaultVariabilityOf(String type) {
        return DataType.valueOf(type) == DataType.Real ? "continuous" : "discrete";
    }

    public static boolean isDouble(Object value) {
        try {
            Double.parseDouble(String.valueOf(value));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void showErrorDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs the task in its own thread while the modal dialog shows; the task shows the cancel
     * button when it is done.
     */
    public static void doInBackground(DaccosimDialog dialog, Runnable task) {
        dialog.cancelButton().setVisible(false);
        new Thread(task).start();
        dialog.setVisible(true);
    }
}
