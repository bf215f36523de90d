/*
 * Static helpers that build the small Swing widgets the dialogs share, and a map from each
 * DataType to a check of the text typed for a value of that type. The table helpers each attach
 * one behaviour to an existing JTable: sorting, a tooltip showing the hovered cell's text, and a
 * first-row selection on focus. The combo boxes list plain strings, so callers read the selected
 * type back by its enum name.
 */
package eu.lanletix.editor;

import eu.lanletix.daccosim.DataType;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Widgets and value checks shared by the dialogs.
 */
public class DialogUtils {

    /**
     * Tells whether a text is acceptable as a value; the checkers map holds one per type.
     */
    public interface Checker {
        boolean check(String value);
    }

    /**
     * Whether a text is a valid value of each type.
     */
    public static final Map<DataType, Checker> checkers = new EnumMap<>(DataType.class);

    static {
        checkers.put(DataType.Real, EditorUtils::isDouble);
        checkers.put(DataType.Integer, EditorUtils::isInteger);
        // Enumeration values are written as their integer codes, so they pass the same check as
        // Integer.
        checkers.put(DataType.Enumeration, EditorUtils::isInteger);
        // Only the exact lowercase words pass: "True" or "1" is rejected.
        checkers.put(DataType.Boolean, v -> v.equals("true") || v.equals("false"));
        // Any text is a valid String, the empty one included.
        checkers.put(DataType.String, v -> true);
    }

    public static JLabel labelOf(String text) {
        return new JLabel(text);
    }

    public static JPanel removeAddButtons(ActionListener add, ActionListener remove) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The remove button is added first, so "-" shows left of "+".
        JButton removeButton = new JButton("-");
        removeButton.addActionListener(remove);
        JButton addButton = new JButton("+");
        addButton.addActionListener(add);
        panel.add(removeButton);
        panel.add(addButton);
        return panel;
    }

    public static JComboBox<String> typeComboBox() {
        // Items are the enum constant names in declaration order, the form DataType.valueOf reads
        // back.
        return new JComboBox<>(Arrays.stream(DataType.values()).map(Enum::name).toArray(String[]::new));
    }

    /**
     * The types the operators compute with.
     */
    public static JComboBox<String> operableTypesComboBox() {
        return new JComboBox<>(new String[]{DataType.Real.name(), DataType.Integer.name(), DataType.Boolean.name()});
    }

    public static JComboBox<String> externalPropertiesVariabilityComboBox() {
        // The same two words defaultVariabilityOf returns: Real gets "continuous", the other types
        // "discrete".
        return new JComboBox<>(new String[]{"continuous", "discrete"});
    }

    public static TableRowSorter<TableModel> addSorter(JTable table) {
        // The sorter works on the model the table holds now; the returned sorter lets the caller
        // set filters on it.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);
        return sorter;
    }

    /**
     * Shows the text of the cell under the mouse as tooltip, for cells too narrow to show it.
     */
    public static void addTooltip(JTable table) {
        table.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());
                // rowAtPoint and columnAtPoint return -1 outside the cells, where there is no
                // value to show.
                Object value = row < 0 || column < 0 ? null : table.getValueAt(row, column);
                // A null text removes the tooltip, so empty cells and the area below the rows show
                // none.
                table.setToolTipText(value == null ? null : value.toString());
            }
        });
    }

    /**
     * Selects the first row when the table gets the focus with nothing selected, so the keys act
     * on a row.
     */
    public static void addFocusListener(JTable table) {
        table.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // The row count guard is needed because selecting row 0 of an empty table throws
                // an IllegalArgumentException.
                if (table.getSelectedRow() == -1 && table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
            }
        });
    }
}
