/*
 * Shared base for the external block property panels: it builds the editable variable table with
 * combo-box editors for type and variability, attaches a sorter and a name filter, adds and
 * removes rows, and validates the form. A subclass must call variables() and assign label and
 * count before addRow, removeRow or formNotCheck are used, because those methods work directly on
 * these fields. formNotCheck checks the label first, then names, variabilities and values, and
 * stops at the first failure with a single error dialog. Columns are read by fixed position: 0
 * type, 1 name, 2 variability, 3 initial value.
 */
package eu.lanletix.editor.views;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.Spec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.javafmi.framework.FmiContainer;

import static eu.lanletix.daccosim.DataType.Real;
import static eu.lanletix.editor.DialogUtils.addSorter;
import static eu.lanletix.editor.DialogUtils.addTooltip;
import static eu.lanletix.editor.DialogUtils.checkers;
import static eu.lanletix.editor.DialogUtils.externalPropertiesVariabilityComboBox;
import static eu.lanletix.editor.DialogUtils.typeComboBox;
import static eu.lanletix.editor.EditorUtils.defaultValueOf;
import static eu.lanletix.editor.EditorUtils.labelCount;
import static eu.lanletix.editor.EditorUtils.showErrorDialog;

abstract class ExternalPropertiesDisplay extends JPanel {
    final JDialog dialog;
    protected JLabel count;
    JTextField label;
    JTable variables;
    /**
     * Set by variables(); the save code and the filter field both change its row filter.
     */
    TableRowSorter<TableModel> tableSorter;


    ExternalPropertiesDisplay(JDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Each accessor takes a view row index and returns the cell's toString, so it follows the
     * sorter's current order and filter.
     */
    static String typeAt(JTable table, int row) {
        return table.getValueAt(row, 0).toString();
    }

    static String nameAt(JTable table, int row) {
        return table.getValueAt(row, 1).toString();
    }

    static String variabilityAt(JTable table, int row) {
        return table.getValueAt(row, 2).toString();
    }

    static String valueAt(JTable table, int row) {
        return table.getValueAt(row, 3).toString();
    }

    Component variables(List<String> headers, List<VariableSpec> connectorList) {
        variables = new JTable(new DefaultTableModel(headers.toArray(new String[]{}), 0));
        addTooltip(variables);
        addTableListener();
        // JTable.getColumn looks columns up by header text and throws IllegalArgumentException
        // when no header matches.
        variables.getColumn("Type").setCellEditor(new DefaultCellEditor(typeComboBox()));
        variables.getColumn("Variability").setCellEditor(new DefaultCellEditor(externalPropertiesVariabilityComboBox()));
        variables.getTableHeader().setBackground(Color.LIGHT_GRAY);
        variables.getTableHeader().setOpaque(false);
        tableSorter = addSorter(variables);
        // Rows are loaded after the listener is attached. Their insert events report no single
        // column, so the listener leaves the spec's initial values as they are.
        connectorList.forEach(c -> ((DefaultTableModel) variables.getModel()).addRow(new Object[]{c.getType(), c.getName(), c.getVariability(), c.getValue()}));
        JScrollPane jScrollPane = new JScrollPane(variables);
        jScrollPane.setPreferredSize(new Dimension(440, 450));
        return jScrollPane;
    }

    // Resets the initial value to the type's default whenever the type column changes
    private void addTableListener() {
        variables.getModel().addTableModelListener(e -> {
            // Insert and delete events carry TableModelEvent.ALL_COLUMNS and stop here. So does
            // the event fired by the column-3 write below, which keeps the listener from looping.
            if (e.getColumn() != 0) return;
            // The event row is a model index, but typeAt reads through the view, so the index is
            // converted first.
            String type = typeAt(variables, variables.convertRowIndexToView(e.getFirstRow()));
            variables.getModel().setValueAt(defaultValueOf(type), e.getFirstRow(), 3);
        });
    }

    void addRow() {
        ((DefaultTableModel) variables.getModel()).addRow(new String[]{Real.toString(), newVariableName(), "continuous", "0.0"});
        count.setText("count: " + variables.getModel().getRowCount());
    }

    private String newVariableName() {
        // Example: with four rows, shown or hidden by the filter, and the prefix "input_", the
        // name is input_005. The padding is three digits.
        return String.format("%s%03d", varNamePrefix(), variables.getModel().getRowCount() + 1);
    }

    abstract String varNamePrefix();

    void removeRow() {
        // Selected view rows are mapped to model rows and sorted ascending. The list is then
        // reversed so the highest index is removed first. Example: for model rows 2 and 5,
        // removing 5 first leaves row 2 in place, while removing 2 first would shift 5 to 4.
        List<Integer> indexesToDelete = Arrays.stream(this.variables.getSelectedRows()).boxed().map(i -> this.variables.convertRowIndexToModel(i)).sorted().collect(Collectors.toList());
        Collections.reverse(indexesToDelete);
        indexesToDelete.forEach(i -> ((DefaultTableModel) variables.getModel()).removeRow(i));
        count.setText("count: " + variables.getModel().getRowCount());
    }

    boolean formNotCheck(Spec spec) {
        // Clearing the row filter makes the checks, and the save that follows, cover the rows
        // that the filter text hides.
        tableSorter.setRowFilter(null);
        return !labelIsCorrect(spec) || !outputsAreCorrect();
    }

    private boolean labelIsCorrect(Spec spec) {
        if (label.getText().isEmpty()) {
            showErrorDialog(dialog, "label cannot be empty");
            return false;
        }
        // A positive labelCount for this text and spec is treated as a clash with an existing
        // label.
        if (labelCount(label.getText(), spec) > 0) {
            showErrorDialog(dialog, "this label already exists");
            return false;
        }
        return true;
    }

    private boolean outputsAreCorrect() {
        // The && chain stops at the first failing check, so at most one error dialog appears.
        return checkNames() && checkVariability() && checkValues();
    }

    private boolean checkNames() {
        // Example: with names a, b, a, the third row finds "a" already in the set and the save is
        // rejected.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < variables.getRowCount(); i++) {
            if (names.contains(nameAt(variables, i))) {
                showErrorDialog(dialog, "name " + nameAt(variables, i) + " is repeated");
                return false;
            }
            names.add(nameAt(variables, i));
        }
        return true;
    }

    private boolean checkVariability() {
        for (int i = 0; i < variables.getRowCount(); i++) {
            // Only Real rows may use continuous variability. A row of any other type with
            // continuous variability is rejected.
            if (DataType.valueOf(typeAt(variables, i)) != Real && variabilityAt(variables, i).equals(FmiContainer.Variability.continuous.name())) {
                showErrorDialog(dialog, nameAt(variables, i) + " has a variability (" + variabilityAt(variables, i) + ") not valid for its type (" + typeAt(variables, i) + ")");
                return false;
            }
        }
        return true;
    }

    private boolean checkValues() {
        for (int i = 0; i < variables.getRowCount(); i++) {
            // The value string is checked by the checker registered in DialogUtils.checkers for
            // the row's type.
            if (!checkers.get(DataType.valueOf(typeAt(variables, i))).check(valueAt(variables, i))) {
                showErrorDialog(dialog, nameAt(variables, i) + " has a value (" + valueAt(variables, i) + ") not valid for its type (" + typeAt(variables, i) + ")");
                return false;
            }
        }
        return true;
    }

    JTextField filterTextField() {
        JTextField filter = new JTextField();
        filter.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                // All three document callbacks rerun the filter, so it follows every insertion,
                // removal and attribute change.
                doFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                doFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                doFilter();
            }

            // Case-insensitive filter on the name column; the text is quoted, asterisks dropped
            void doFilter() {
                if (filter.getText().isEmpty()) tableSorter.setRowFilter(null);
                // Example: typing a.b[1]* gives the pattern (?i)\Qa.b[1]\E.
                String text = "(?i)" + Pattern.quote(filter.getText().replace("*", ""));
                // The filter is applied to column 1 only. RowFilter.regexFilter uses Matcher.find,
                // so a name is kept when the pattern occurs anywhere in it.
                tableSorter.setRowFilter(RowFilter.regexFilter(text, 1));
            }
        });
        return filter;
    }


}
