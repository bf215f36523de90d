/*
 * Swing panel for editing an external input block. It shows a label field, a table of output
 * variables with add and remove buttons, and a row count. saveForm validates the form, writes the
 * label and rebuilt outputs back into the spec, updates connections and export variables, marks
 * the editor modified and closes the dialog. The label, variables and count fields are inherited
 * and are assigned while the constructor lays out the grid.
 */
package eu.lanletix.editor.views;

import eu.lanletix.editor.DialogUtils;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JTextField;

public class ExternalInputPropertiesDisplay extends ExternalPropertiesDisplay {
    private final ExternalInputSpec spec;
    private final JDialog dialog;

    public ExternalInputPropertiesDisplay(JDialog dialog, ExternalInputSpec spec) {
        super(dialog);
        this.dialog = dialog;
        this.spec = spec;
        // Row 0 holds the label caption and field, and row 1 holds the table spanning both
        // columns, which takes all spare space through its weights of 1.0. Row 2 holds the buttons
        // and the count, which shows the size at opening.
        setLayout(new GridBagLayout());
        add(DialogUtils.labelOf("Label: "),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        add(label = new JTextField(this.spec.getLabel()),
                new GridBagConstraints(1, 0, 1, 1, 0.9, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
        add(variables(Arrays.asList("Type", "Output name", "Variability", "Initial value"), this.spec.getOutputs()),
                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(DialogUtils.removeAddButtons(e -> addRow(), e -> removeRow()),
                new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        add(count = DialogUtils.labelOf("count: " + spec.getOutputs().size()),
                new GridBagConstraints(1, 2, 1, 1, 0.9, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
        setVisible(true);
    }

    public void saveForm() {
        // When validation fails, nothing is written and the dialog stays open.
        if (formNotCheck(spec)) return;
        // The old label is captured before it is overwritten, so export entries can be renamed
        // from the old label to the new one.
        String previousLabel = spec.getLabel();
        spec.setLabel(label.getText());
        // The outputs are replaced wholesale: each table row i becomes one VariableSpec, in table
        // order.
        spec.getOutputs().clear();
        IntStream.range(0, variables.getRowCount()).forEach(i -> spec.getOutputs().add(new VariableSpec(
                nameAt(variables, i),
                typeAt(variables, i),
                variabilityAt(variables, i),
                valueAt(variables, i))));
        // This runs after the outputs are rebuilt, so it works against the new output list.
        EditorUtils.removeConnectionsAndOutputs(spec);
        EditorUtils.updateVariablesToExport(previousLabel, spec.getLabel());
        EditorUtils.getEditor().setModified(true);
        // The dialog is disposed only after every change has been written and the editor is
        // flagged as modified.
        dialog.dispose();
    }

    @Override
    String varNamePrefix() {
        return "output_";
    }
}
