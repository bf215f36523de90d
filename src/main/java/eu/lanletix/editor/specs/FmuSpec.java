/*
 * An FMU block built from an FMU file. The constructor reads the model description once. It makes
 * one VariableSpec per model variable, with a default value for its type. The same object is also
 * put in the inputs or outputs list when its causality is "input" or "output". The label is the
 * file name without ".fmu", numbered if that name is already in use. allVariables covers every
 * model variable, not only the ports.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DaccosimUtils;
import eu.lanletix.editor.EditorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.javafmi.modeldescription.ScalarVariable;

/**
 * An FMU block: its variables come from the FMU's model description, its inputs and outputs are
 * the variables of that causality.
 */
public class FmuSpec extends BlockSpec {
    private String label;
    private File file;
    /**
     * Every model variable, in model-description order. Each entry of inputs and outputs is the
     * same object as one entry here.
     */
    private final List<VariableSpec> variables = new ArrayList<>();
    private final List<VariableSpec> inputs = new ArrayList<>();
    private final List<VariableSpec> outputs = new ArrayList<>();
    /**
     * Filled by code outside this class, since the constructor leaves them empty.
     */
    private final List<VariableSpec> beforeInitValues = new ArrayList<>();
    private final List<VariableSpec> inInitValues = new ArrayList<>();
    private final List<String> flowVariables = new ArrayList<>();
    private boolean static_;

    public FmuSpec(File file) {
        this.file = file;
        // Drops a trailing ".fmu" in any letter case. For example, "Fmu1.FMU" becomes "Fmu1",
        // while "a.fmu.bak" stays as it is.
        String name = file.getName().replaceAll("(?i)\\.fmu$", "");
        // A second block of the same FMU gets a numbered label.
        this.label = EditorUtils.labelCount(name) == 0 ? name : EditorUtils.newLabel(name);
        for (ScalarVariable variable : DaccosimUtils.getModelDescription(file).getModelVariables()) {
            // The start value is EditorUtils' default for the type, not the start value from the
            // model description.
            VariableSpec spec = new VariableSpec(variable.getName(), variable.getTypeName(), variable.getVariability(), EditorUtils.defaultValueOf(variable.getTypeName()));
            variables.add(spec);
            // Variables with any other causality, such as parameters, are kept only in variables.
            if ("input".equals(variable.getCausality())) inputs.add(spec);
            if ("output".equals(variable.getCausality())) outputs.add(spec);
        }
    }

    public File file() {
        return file;
    }

    public void file(File file) {
        this.file = file;
    }

    public String getFilename() {
        return file.getName();
    }

    public String fileName() {
        return getFilename();
    }

    public List<VariableSpec> getVariables() {
        return variables;
    }

    @Override
    public List<VariableSpec> getInputs() {
        return inputs;
    }

    @Override
    public List<VariableSpec> getOutputs() {
        return outputs;
    }

    /**
     * Returns the same live list as getInputs, as formalOutputs does for outputs.
     */
    public List<VariableSpec> formalInputs() {
        return inputs;
    }

    public List<VariableSpec> formalOutputs() {
        return outputs;
    }

    public List<VariableSpec> getBeforeInitValues() {
        return beforeInitValues;
    }

    public List<VariableSpec> getInInitValues() {
        return inInitValues;
    }

    public List<String> getFlowVariables() {
        return flowVariables;
    }

    public boolean isStatic_() {
        return static_;
    }

    /**
     * Overridden so the export choices list every model variable, not just inputs and outputs.
     * EditorTest expects "Fmu1.x", "Fmu1.der(x)" and "Fmu1.k" among them.
     */
    @Override
    public List<String> allVariables() {
        return variables.stream().map(v -> getLabel() + "." + v.getName()).collect(Collectors.toList());
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
