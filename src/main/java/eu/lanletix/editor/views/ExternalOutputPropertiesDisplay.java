/*
 * Edits an external output block through a form with a label field, a name filter, a table of the
 * spec's inputs, add and remove buttons, and a row counter. The variable table, its filter and the
 * validation come from ExternalPropertiesDisplay. This class lays out the form and supplies the
 * "input_" name prefix. In saveForm it validates the form, writes the label and rows back into the
 * spec, has the editor update connections and exported variables, and closes the dialog.
 */
package eu.lanletix.editor.views;

import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JTextField;

import static eu.lanletix.editor.DialogUtils.labelOf;
import static eu.lanletix.editor.DialogUtils.removeAddButtons;
import static eu.lanletix.editor.EditorUtils.getEditor;
import static eu.lanletix.editor.EditorUtils.removeConnectionsAndOutputs;
import static eu.lanletix.editor.EditorUtils.updateVariablesToExport;
import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.LINE_END;
import static java.awt.GridBagConstraints.LINE_START;
import static java.awt.GridBagConstraints.NONE;

public class ExternalOutputPropertiesDisplay extends ExternalPropertiesDisplay {

    private final ExternalOutputSpec spec;

    public ExternalOutputPropertiesDisplay(JDialog dialog, ExternalOutputSpec spec) {
        super(dialog);
        this.spec = spec;
        setLayout(new GridBagLayout());
        add(labelOf("Label: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, LINE_START, NONE, new Insets(0, 10, 0, 0), 0, 0));
        add(label = new JTextField(this.spec.getLabel()), new GridBagConstraints(1, 0, 2, 1, 0.9, 0, CENTER, HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
        add(labelOf("Filter: "), new GridBagConstraints(0, 1, 1, 1, 0, 0, LINE_START, NONE, new Insets(10, 10, 0, 0), 0, 0));
        add(filterTextField(), new GridBagConstraints(1, 1, 2, 1, 0.9, 0, CENTER, HORIZONTAL, new Insets(10, 5, 0, 10), 0, 0));
        // Header order must match the fixed column positions used by typeAt, nameAt, variabilityAt
        // and valueAt (0 to 3). "Type" and "Variability" must also appear here, because the
        // superclass looks those columns up by name.
        add(variables(Arrays.asList("Type", "Input name", "Variability", "Initial value"), this.spec.getInputs()), new GridBagConstraints(0, 2, 2, 1, 1, 1, CENTER, BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(removeAddButtons(e -> this.addRow(), e -> this.removeRow()), new GridBagConstraints(0, 3, 2, 1, 0, 0, LINE_START, NONE, new Insets(0, 5, 0, 0), 0, 0));
        // Shows the starting number of inputs; addRow and removeRow update it afterwards.
        add(count = labelOf("count: " + spec.getInputs().size()), new GridBagConstraints(1, 3, 1, 1, 0.9, 0, LINE_END, NONE, new Insets(0, 0, 0, 15), 0, 0));
        setVisible(true);
    }

    public void saveForm() {
        // Validation runs before anything changes, so a rejected form leaves the spec untouched
        // and the dialog open for correction.
        if (formNotCheck(spec)) return;
        // Clearing the row filter makes getRowCount cover every row, so rows hidden by the filter
        // text are still saved.
        tableSorter.setRowFilter(null);
        String previousLabel = spec.getLabel();
        spec.setLabel(this.label.getText());
        // The inputs are replaced as a whole by the table rows, read in the table's current view
        // order.
        spec.getInputs().clear();
        IntStream.range(0, this.variables.getRowCount()).forEach(i -> spec.getInputs().add(new VariableSpec(nameAt(variables, i), typeAt(variables, i), variabilityAt(variables, i), valueAt(variables, i))));
        removeConnectionsAndOutputs(this.spec);
        // The old and new label are both passed so that exported variables follow a rename of the
        // block.
        updateVariablesToExport(previousLabel, this.spec.getLabel());
        getEditor().setModified(true);
        dialog.dispose();
    }

    @Override
    String varNamePrefix() {
        return "input_";
    }
}
