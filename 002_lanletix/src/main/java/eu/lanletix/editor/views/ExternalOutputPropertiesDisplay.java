package eu.lanletix.editor.views;

import eu.lanletix.editor.DialogUtils;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JTextField;

public class ExternalOutputPropertiesDisplay extends ExternalPropertiesDisplay {
    private final ExternalOutputSpec spec;

    public ExternalOutputPropertiesDisplay(JDialog dialog, ExternalOutputSpec spec) {
        super(dialog);
        this.spec = spec;
        // Same three-row layout as the input display, with the table editing the inputs.
        setLayout(new GridBagLayout());
        add(DialogUtils.labelOf("Label: "),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        add(label = new JTextField(this.spec.getLabel()),
                new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));

        add(connectors(Arrays.asList("Type", "Input name", "Variability", "Initial value"), this.spec.getInputs(), DialogUtils.externalOutputVariabilityComboBox()),
                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(DialogUtils.removeAddButtons(e -> addRow(), e -> removeRow()),
                new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        setVisible(true);
    }

    public void saveForm() {
        // Invalid forms leave the spec and dialog untouched.
        if (formNotCheck(spec)) return;
        // The prior label is needed to rename entries in the export list.
        String previousLabel = spec.getLabel();
        spec.setLabel(label.getText());
        // Inputs are replaced wholesale by the table rows, in row order.
        spec.getInputs().clear();
        IntStream.range(0, variables.getRowCount()).forEach(i -> spec.getInputs().add(new VariableSpec(
                nameAt(variables, i),
                typeAt(variables, i),
                variabilityAt(variables, i),
                valueAt(variables, i))));
        // Called once the new inputs and label are in place.
        EditorUtils.removeConnectionsAndOutputs(spec);
        EditorUtils.updateVariablesToExport(previousLabel, spec.getLabel());
        EditorUtils.getEditor().setModified(true);
        // Closes only on a successful save.
        dialog.dispose();
    }

    @Override
    String varNamePrefix() {
        return "input_";
    }
}
