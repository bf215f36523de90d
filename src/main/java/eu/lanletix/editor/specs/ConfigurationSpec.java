/*
 * Holds the simulation settings the configuration dialog edits, kept as the text the user typed,
 * plus the variables to export and the stepper variables as "label.name" ids. Each setting has a
 * getter and a setter of the same name. Both collection setters copy what they are given. The two
 * per-FMU lookups turn those ids back into bare variable names for a single block. They do this by
 * matching the block's label as a prefix.
 */
package eu.lanletix.editor.specs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulation settings of the diagram, kept as the texts of the configuration dialog. Variable
 * ids are "label.name".
 */
public class ConfigurationSpec implements Serializable {
    /**
     * Defaults are texts, not numbers, so a setting can hold input that does not parse yet.
     * Checking it is left to whoever saves the dialog.
     */
    private String startTime = "0.0";
    private String stopTime = "10.0";
    private String coInitMethod = "Iterative Propagation";
    private String tolerance = "1.0E-5";
    private String maxIter = "20";
    private String stepperMethod = "Constant";
    private String stepSize = "1.0";
    private String safetyFactor = "0.9";
    private String order = "3";
    private boolean transmitDerivatives;
    private boolean export;
    private String cellSeparator = ";";
    private String decimalSeparator = ".";
    private String interpolationOption = "None";
    private String interpolationData = "1.0";
    private String pipeline = "";
    /**
     * Ids of the form "label.name", in the order they were added.
     */
    private List<String> variablesToExport = new ArrayList<>();
    /**
     * A LinkedHashMap, so iteration follows insertion order. Each value is the stepper's number
     * for that variable id.
     */
    private Map<String, Double> stepperVariables = new LinkedHashMap<>();

    public String startTime() { return startTime; }

    public void startTime(String startTime) { this.startTime = startTime; }

    public String stopTime() { return stopTime; }

    public void stopTime(String stopTime) { this.stopTime = stopTime; }

    public String coInitMethod() { return coInitMethod; }

    public void coInitMethod(String coInitMethod) { this.coInitMethod = coInitMethod; }

    public String tolerance() { return tolerance; }

    public void tolerance(String tolerance) { this.tolerance = tolerance; }

    public String maxIter() { return maxIter; }

    public void maxIter(String maxIter) { this.maxIter = maxIter; }

    public String stepperMethod() { return stepperMethod; }

    public void stepperMethod(String stepperMethod) { this.stepperMethod = stepperMethod; }

    public String stepSize() { return stepSize; }

    public void stepSize(String stepSize) { this.stepSize = stepSize; }

    public String safetyFactor() { return safetyFactor; }

    public void safetyFactor(String safetyFactor) { this.safetyFactor = safetyFactor; }

    public String order() { return order; }

    public void order(String order) { this.order = order; }

    public boolean transmitDerivatives() { return transmitDerivatives; }

    public void transmitDerivatives(boolean transmitDerivatives) { this.transmitDerivatives = transmitDerivatives; }

    public boolean export() { return export; }

    public void export(boolean export) { this.export = export; }

    public String cellSeparator() { return cellSeparator; }

    public void cellSeparator(String cellSeparator) { this.cellSeparator = cellSeparator; }

    public String decimalSeparator() { return decimalSeparator; }

    public void decimalSeparator(String decimalSeparator) { this.decimalSeparator = decimalSeparator; }

    public String interpolationOption() { return interpolationOption; }

    public void interpolationOption(String interpolationOption) { this.interpolationOption = interpolationOption; }

    public String interpolationData() { return interpolationData; }

    public void interpolationData(String interpolationData) { this.interpolationData = interpolationData; }

    public String pipeline() { return pipeline; }

    public void pipeline(String pipeline) { this.pipeline = pipeline; }

    public List<String> variablesToExport() { return variablesToExport; }

    /**
     * Copies into a fresh ArrayList. An immutable list such as one from List.of can be passed in
     * and still be changed here later.
     */
    public void variablesToExport(List<String> variablesToExport) { this.variablesToExport = new ArrayList<>(variablesToExport); }

    public Map<String, Double> stepperVariables() { return stepperVariables; }

    /**
     * Copies into a fresh LinkedHashMap, so a Map.of argument stays editable. The copy keeps the
     * source map's own iteration order, which Map.of does not fix.
     */
    public void stepperVariables(Map<String, Double> stepperVariables) { this.stepperVariables = new LinkedHashMap<>(stepperVariables); }

    /**
     * Names, without the label, of the exported variables of the given FMU.
     */
    public List<String> variablesToExport(FmuSpec fmu) {
        return namesOf(fmu, variablesToExport);
    }

    /**
     * Bare names of the stepper variables that belong to the given FMU, in the map's key order.
     */
    public List<String> stepperVariables(FmuSpec fmu) {
        return namesOf(fmu, stepperVariables.keySet());
    }

    /**
     * Keeps only the ids starting with the label plus ".", then strips that prefix. With label
     * "Fmu1", "Fmu1.x" gives "x", while "Fmu10.y" and "removed.x" are dropped. If no id matches,
     * the list is empty.
     */
    private static List<String> namesOf(FmuSpec fmu, Iterable<String> ids) {
        List<String> names = new ArrayList<>();
        ids.forEach(id -> { if (id.startsWith(fmu.getLabel() + ".")) names.add(id.substring(fmu.getLabel().length() + 1)); });
        return names;
    }
}
