/*
 * Validates the editor's graph and simulation settings, reporting the first problem it finds in an
 * error dialog. graphNotCheck first prunes configured export and stepper variables that are no
 * longer defined. It then runs each check in a fixed order and stops at the first failure, so each
 * call shows at most one dialog. The checks read the graph through EditorUtils; the editor
 * argument is only passed on to showErrorDialog.
 */
package eu.lanletix.editor;

import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.OperatorSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GraphChecker {

    /**
     * Returns true when the graph fails and false when every check passes. A null editor fails at
     * once, before any pruning runs.
     */
    static boolean graphNotCheck(Editor editor) {
        if (editor == null) return true;
        // Pruning must come before the empty-list checks at the end, because removing undefined
        // names can leave a list empty, and those checks then report it.
        removeVariablesToExportIfTheyDontExist();
        removeStepperVariablesIfTheyDontExist();
        if (!fmuPathsExist(editor)) return true;
        if (!thereAreVertexes(editor)) return true;
        if (idsAreRepeated(editor)) return true;
        if (!arrowsAreConnected(editor)) return true;
        if (!arrowsHaveConnections(editor)) return true;
        if (operatorInputNotConnected(editor)) return true;
        if (operatorOutputNotConnected(editor)) return true;
        if (externalOutputNotConnected(editor)) return true;
        if (externalInputNotConnected(editor)) return true;
        if (exportEnabledWithEmptyVarList(editor)) return true;
        if (dynamicStepperEnabledWithEmptyVarList(editor)) return true;
        return false;
    }

    private static boolean fmuPathsExist(Editor editor) {
        // Finds the first FMU whose file name is empty or whose file is missing on disk. The casts
        // run only after isAnFmu passes, because && short-circuits. A null result means no FMU
        // path is bad, which includes a graph with no FMUs.
        Spec spec = EditorUtils.vertexesOf().stream().filter(v -> isAnFmu(v) && (((FmuSpec) v).fileName().isEmpty() || !((FmuSpec) v).file().exists())).findFirst().orElse(null);
        if (spec == null) return true;
        EditorUtils.showErrorDialog(editor, "Path of fmu " + spec.getLabel() + " is wrong");
        return false;
    }

    private static boolean thereAreVertexes(Editor editor) {
        if (EditorUtils.vertexesOf().size() > 0) return true;
        EditorUtils.showErrorDialog(editor, "Graph does not have any block");
        return false;
    }

    /**
     * Operators are skipped, so only the labels of other blocks must be unique. With labels A, B,
     * A, the second A shows the dialog and returns true.
     */
    private static boolean idsAreRepeated(Editor editor) {
        Set<String> ids = new HashSet<>();
        for (Spec spec : EditorUtils.vertexesOf()) {
            String label = spec.getLabel();
            if (isAnOperator(spec)) continue;
            if (!ids.contains(label)) ids.add(label);
            else {
                EditorUtils.showErrorDialog(editor, "Some blocks have the same id: " + label);
                return true;
            }
        }
        return false;
    }

    private static boolean arrowsAreConnected(Editor editor) {
        // allMatch is true on an empty stream, so a graph with no arrows passes this check and the
        // next one.
        boolean match = EditorUtils.arrowsOf().stream().allMatch(ArrowSpec::isConnected);
        if (!match) EditorUtils.showErrorDialog(editor, "Some arrows are not connected");
        return match;
    }

    private static boolean arrowsHaveConnections(Editor editor) {
        boolean match = EditorUtils.arrowsOf().stream().noneMatch(a -> a.getConnections().isEmpty());
        if (!match) EditorUtils.showErrorDialog(editor, "Some arrows have no connections defined");
        return match;
    }

    private static boolean operatorInputNotConnected(Editor editor) {
        // An operator counts as having an input only if it is the target of some arrow. The target
        // set is built once instead of once per vertex.
        Set<Spec> specSet = EditorUtils.arrowTargets();
        boolean match = EditorUtils.vertexesOf().stream().anyMatch(c ->
                isAnOperator(c) && !specSet.contains(c));
        if (match) EditorUtils.showErrorDialog(editor, "Some operators have no input connected");
        return match;
    }

    private static boolean isAnOperator(Spec spec) {
        return spec instanceof OperatorSpec;
    }

    private static boolean isAnFmu(Spec spec) {
        return spec instanceof FmuSpec;
    }

    private static boolean operatorOutputNotConnected(Editor editor) {
        // Mirrors the input check: each operator must be the source of some arrow.
        Set<Spec> specSet = EditorUtils.arrowSources();
        boolean match = EditorUtils.vertexesOf().stream().anyMatch(c -> isAnOperator(c) && !specSet.contains(c));
        if (match) EditorUtils.showErrorDialog(editor, "Some operators have no output connected");
        return match;
    }

    private static boolean externalInputNotConnected(Editor editor) {
        // An external input feeds the graph, so it must appear as an arrow source, while an
        // external output must appear as a target.
        Set<Spec> specSet = EditorUtils.arrowSources();
        boolean match = EditorUtils.vertexesOf().stream().anyMatch(c -> (c instanceof ExternalInputSpec) && !specSet.contains(c));
        if (match) EditorUtils.showErrorDialog(editor, "Some external inputs are not connected");
        return match;
    }

    private static boolean externalOutputNotConnected(Editor editor) {
        Set<Spec> specSet = EditorUtils.arrowTargets();
        boolean match = EditorUtils.vertexesOf().stream().anyMatch(c -> (c instanceof ExternalOutputSpec) && !specSet.contains(c));
        if (match) EditorUtils.showErrorDialog(editor, "Some external outputs are not connected");
        return match;
    }

    private static void removeVariablesToExportIfTheyDontExist() {
        // Pruning applies only while export is enabled, so a disabled export keeps its list
        // unchanged.
        if (!EditorUtils.configuration().export()) return;
        List<String> variables = EditorUtils.configuration().variablesToExport();
        // Iterates over a copy so that removing from the live list cannot break the iteration.
        // List.remove(Object) drops one occurrence per call, and the copy holds every duplicate,
        // so all occurrences are removed.
        new ArrayList<>(variables).stream().filter(v -> !EditorUtils.variableIsDefined(v)).forEach(variables::remove);
    }

    private static void removeStepperVariablesIfTheyDontExist() {
        // A Constant stepper needs no variables, so its map is left alone. Any other method name
        // counts as dynamic and is pruned.
        if (EditorUtils.configuration().stepperMethod().equals("Constant")) return;
        Map<String, Double> variables = EditorUtils.configuration().stepperVariables();
        // The keys are copied first, because removing entries while streaming the live key set
        // would throw a ConcurrentModificationException.
        new ArrayList<>(variables.keySet()).stream().filter(v -> !EditorUtils.variableIsDefined(v)).forEach(variables::remove);
    }

    private static boolean exportEnabledWithEmptyVarList(Editor editor) {
        boolean result = EditorUtils.configuration().export() && EditorUtils.configuration().variablesToExport().isEmpty();
        if (result)
            EditorUtils.showErrorDialog(editor, "Simulation is marked for exportation but variable list is empty");
        return result;
    }

    private static boolean dynamicStepperEnabledWithEmptyVarList(Editor editor) {
        boolean result = !EditorUtils.configuration().stepperMethod().equals("Constant") && EditorUtils.configuration().stepperVariables().isEmpty();
        if (result)
            EditorUtils.showErrorDialog(editor, "Simulation is using a dynamic stepper but stepper variable list is empty");
        return result;
    }
}
