/*
 * Edits a gain or offset operator through a form with a label, a type chosen from the operable
 * types, the gain or offset value, and a one-column table of channel names. saveForm first checks
 * the value against the selected type, then checks that channel names are unique. It then writes
 * label, type and value into the spec and rebuilds its inputs and outputs from the channels: each
 * channel gives an input "<name>_in" and an output "<name>_out" of the new type. Finally it has
 * the editor update connections and exported variables, marks the editor modified and closes the
 * dialog.
 */
package eu.lanletix.editor.views;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import static eu.lanletix.editor.DialogUtils.addTooltip;
import static eu.lanletix.editor.DialogUtils.checkers;
import static eu.lanletix.editor.DialogUtils.operableTypesComboBox;
import static eu.lanletix.editor.DialogUtils.removeAddButtons;
import static eu.lanletix.editor.EditorUtils.defaultValueOf;
import static eu.lanletix.editor.EditorUtils.defaultVariabilityOf;
import static eu.lanletix.editor.EditorUtils.getEditor;
import static eu.lanletix.editor.EditorUtils.removeConnectionsAndOutputs;
import static eu.lanletix.editor.EditorUtils.showErrorDialog;
import static eu.lanletix.editor.EditorUtils.updateVariablesToExport;
import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.LINE_START;
import static java.awt.GridBagConstraints.NONE;

public class GainAndOffsetPropertiesDisplay extends JPanel {
    private final JDialog dialog;
    private final OperatorSpec spec;
    private final JTextField label;
    private final JTextField value;
    private final JComboBox<String> type;
    /**
     * Holds channel names only; the _in and _out suffixes are added on save and stripped on load.
     */
    private JTable channels;

    public GainAndOffsetPropertiesDisplay(JDialog dialog, OperatorSpec spec) {
        this.dialog = dialog;
        this.spec = spec;
        this.setLayout(new GridBagLayout());
        add(label("Label: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, LINE_START, NONE, new Insets(0, 10, 0, 0), 0, 0));
        add(label = new JTextField(this.spec.getLabel().isEmpty() ? "" : this.spec.getLabel()), new GridBagConstraints(1, 0, 1, 1, 1, 0, CENTER, HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
        add(label("Type: "), new GridBagConstraints(0, 1, 1, 1, 0, 0, LINE_START, NONE, new Insets(5, 10, 0, 0), 0, 0));
        add(type = operableTypesComboBox(), new GridBagConstraints(1, 1, 1, 1, 1, 0, CENTER, HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
        // On a non-editable JComboBox, a type missing from the list leaves the current selection
        // unchanged.
        type.setSelectedItem(this.spec.getType());
        add(label((spec instanceof GainSpec ? "Gain" : "Offset") + " value: "), new GridBagConstraints(0, 2, 1, 1, 0, 0, LINE_START, NONE, new Insets(5, 10, 0, 0), 0, 0));
        add(value = new JTextField(this.spec.getLabel()), new GridBagConstraints(1, 2, 1, 1, 1, 0, CENTER, HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0));
        // The spec must be a GainSpec or an OffsetSpec; any other OperatorSpec reaches the
        // OffsetSpec cast.
        value.setText(spec instanceof GainSpec ? ((GainSpec) spec).getValue() : ((OffsetSpec) spec).getValue());
        add(channelList(), new GridBagConstraints(0, 3, 2, 1, 1, 1, CENTER, BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(removeAddButtons(e -> this.addChannel(), e -> this.removeChannel()), new GridBagConstraints(0, 4, 2, 1, 0, 0, LINE_START, NONE, new Insets(0, 5, 0, 0), 0, 0));
        setVisible(true);
    }

    // Channel names are the input names without their "_in" suffix
    private Component channelList() {
        channels = new JTable(new DefaultTableModel(new String[]{"Channels"}, 0));
        addTooltip(channels);
        channels.getTableHeader().setBackground(Color.LIGHT_GRAY);
        channels.getTableHeader().setOpaque(false);
        // Each input name loses its last three characters. Example: speed_in becomes speed.
        spec.getInputs().forEach(i -> ((DefaultTableModel) channels.getModel()).addRow(new String[]{i.getName().substring(0, i.getName().length() - 3)}));
        JScrollPane pane = new JScrollPane(channels);
        pane.setMinimumSize(new Dimension(400, 125));
        pane.setMaximumSize(new Dimension(400, 125));
        return pane;
    }

    private void addChannel() {
        ((DefaultTableModel) channels.getModel()).addRow(new String[]{"channel_" + channels.getRowCount()});
    }

    private void removeChannel() {
        // getSelectedRows returns ascending indexes, so removing from the last one keeps the
        // earlier indexes valid. The table has no sorter, so view and model rows coincide.
        int[] selectedRows = channels.getSelectedRows();
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            ((DefaultTableModel) channels.getModel()).removeRow(selectedRows[i]);
        }
    }

    private boolean checkNames() {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < channels.getRowCount(); i++) {
            if (names.contains(nameAt(channels, i))) {
                showErrorDialog(dialog, "Channel " + nameAt(channels, i) + " is repeated");
                return false;
            }
            names.add(nameAt(channels, i));
        }
        return true;
    }

    public void saveForm() {
        // The value is checked against the selected type, not the spec's stored type, before
        // anything is changed.
        if (!checkers.get(DataType.valueOf(type.getSelectedItem().toString())).check(value.getText())) {
            showErrorDialog(dialog, "Value (" + value.getText() + ") not valid for its type (" + type.getSelectedItem().toString() + ")");
            return;
        }
        if (!checkNames()) return;
        String previousLabel = spec.getLabel();
        // An empty label field keeps the current label instead of being rejected.
        if (!label.getText().isEmpty()) spec.setLabel(label.getText());
        spec.setType(type.getSelectedItem().toString());
        if (spec instanceof GainSpec) ((GainSpec) spec).setValue(value.getText());
        else ((OffsetSpec) spec).setValue(value.getText());
        spec.getInputs().clear();
        spec.getOutputs().clear();
        // Example: channels a and b with type Real give inputs a_in, b_in and outputs a_out,
        // b_out. Each gets the default variability and value of that type.
        IntStream.range(0, channels.getRowCount()).forEach(i -> {
            // spec.getType() already holds the newly selected type because setType ran above.
            spec.getInputs().add(new VariableSpec(nameAt(channels, i) + "_in", spec.getType(), defaultVariabilityOf(spec.getType()), defaultValueOf(spec.getType())));
            spec.getOutputs().add(new VariableSpec(nameAt(channels, i) + "_out", spec.getType(), defaultVariabilityOf(spec.getType()), defaultValueOf(spec.getType())));
        });
        removeConnectionsAndOutputs(spec);
        // The previous label is passed so exported variables follow a rename.
        updateVariablesToExport(previousLabel, spec.getLabel());
        getEditor().setModified(true);
        dialog.dispose();
    }

    private String nameAt(JTable channels, int row) {
        return channels.getValueAt(row, 0).toString();
    }

    /**
     * Every field caption gets a bold 12 pt Arial font and a fixed preferred size of 80 by 20 px.
     */
    private JLabel label(String label) {
        JLabel jLabel = new JLabel(label);
        jLabel.setFont(new Font("arial", Font.BOLD, 12));
        jLabel.setAlignmentX(CENTER_ALIGNMENT);
        jLabel.setPreferredSize(new Dimension(80, 20));
        return jLabel;
    }

}
