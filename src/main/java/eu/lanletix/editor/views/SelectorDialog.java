/*
 * Shows a list of strings in a table, lets the user narrow it with a text filter, and collects the
 * chosen strings. The constructor builds the filter field, the table and, in multiple mode, a
 * count label, then wires OK to saveForm and shows the dialog. In single mode one row is picked by
 * selection or a double click. In multiple mode a Boolean column, backed by the shared checked set
 * of model row indices, is toggled by clicking or by the space key. saveForm fills selectedItems
 * and disposes the dialog, after which callers read the result through selectedItems().
 */
package eu.lanletix.editor.views;

import eu.lanletix.editor.DaccosimDialog;
import eu.lanletix.editor.DialogUtils;
import eu.lanletix.editor.EditorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Dialog that enable the selection of variables within a given set. The user can filter the row and select or unselect 
 * variables as he wants. It is also possible to confirm by using the 'Ok' button.
 */
class SelectorDialog extends DaccosimDialog {

    /**
     * Source strings; both table models read their rows straight from this list, so its size is
     * the model row count.
     */
    private final List<String> items;

    /**
     * Model row indices whose checkbox is ticked in multiple mode; getValueAt answers column 0
     * from this set rather than from the DefaultTableModel's own data.
     */
    Set<Integer> checked = new HashSet<>();

    /**
     * Filled only by saveForm; stays empty if the dialog is cancelled or OK fails.
     */
    private final List<String> selectedItems = new ArrayList<>();

    private final boolean multiple;

    /**
     * Created only when multiple is true, so it stays null in single mode.
     */
    private JLabel count;

    private JTable itemsTable;

    /**
     * Sorter installed on itemsTable; the filter field and saveForm both swap its row filter.
     */
    private TableRowSorter<TableModel> tableSorter;

    /**
     * Creates a selector dialog with a default title
     *
     * @param owner    dialog owner
     * @param items    items that will feed the content of the table
     * @param multiple true if selection is possible for multiple variables
     */
    SelectorDialog(JDialog owner, List<String> items, boolean multiple) {
        this(owner, multiple ? "Select variables" : "Select variable", items, multiple);
    }

    /**
     * Creates a selector dialog with a given title
     *
     * @param owner    dialog owner
     * @param title    dialog title
     * @param items    items that will feed the content of the table
     * @param multiple true if selection is possible for multiple variables
     */
    SelectorDialog(JDialog owner, String title, List<String> items, boolean multiple) {
        super(owner);
        this.items = items;
        this.multiple = multiple;
        setTitle(title);
        setSize(new Dimension(350, 350));
        setLocationRelativeTo(owner);
        withButtons();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(DialogUtils.labelOf("Filter"),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(filterTextField(),
                new GridBagConstraints(1, 0, 1, 1, 0.9, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0,
                        0));
        // itemsTable() must run before the count label is built, because the label reads the
        // table's row count for its initial total.
        panel.add(itemsTable(),
                new GridBagConstraints(0, 1, 2, 1, 1, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
        if (multiple) {
            panel.add(count = DialogUtils.labelOf("count: 0/" + itemsTable.getRowCount()),
                    new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0,
                            0));
        }

        add(panel);

        // OK goes through saveForm, which keeps the dialog open when nothing is selected in single
        // mode; cancel just disposes, leaving selectedItems empty.
        okRunnable(this::saveForm);

        cancelRunnable(this::dispose);

        // Made visible only after every component and handler is attached.
        setVisible(true);
    }

    /**
     * Text field used to filter rows in the table
     *
     * @return text field with document listener attached to it
     */
    private JTextField filterTextField() {
        JTextField filter = new JTextField();
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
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

            // Rebuilds the row filter on every document change. The text is quoted, asterisks
            // are dropped and (?i) makes the match case-insensitive, so typing a.b* gives the
            // pattern (?i)\Qa.b\E. It is matched against the name column, index 1 in multiple
            // mode and 0 in single mode. An empty field yields the pattern (?i)\Q\E, which
            // matches every row.
            void doFilter() {
                if (filter.getText().isEmpty()) {
                    tableSorter.setRowFilter(null);
                }
                String text = "(?i)" + Pattern.quote(filter.getText().replace("*", ""));
                tableSorter.setRowFilter(RowFilter.regexFilter(text, multiple ? 1 : 0));
                // the count label only exists in multiple selection mode
                if (count != null) {
                    // The total is the visible row count after filtering, while checked.size()
                    // still includes ticked rows now hidden; for example, 3 ticked with 10 rows
                    // left visible shows count: 3/10.
                    count.setText("count: " + checked.size() + "/" + itemsTable.getRowCount());
                }
            }
        });
        return filter;
    }

    /**
     * Get the selected items from the dialog.
     *
     * @return the selected items
     */
    List<String> selectedItems() {
        return selectedItems;
    }

    /**
     * Generate a table with the list of items given at the dialog creation. If dialog is in
     * multiple selection mode, one column with boolean will be added to enable to select multiple
     * objects.
     *
     * @return scrollable table component with the list of items to filter.
     */
    private Component itemsTable() {
        // The model kind fixes the column layout the rest of the dialog relies on: the name is
        // column 1 in multiple mode and column 0 in single mode.
        DefaultTableModel model = multiple ? multipleModel() : singleModel();

        itemsTable = new JTable(model);

        if (!multiple) {
            itemsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else {
            // Keeps the checkbox column narrow so the name column takes the remaining width.
            itemsTable.getColumnModel().getColumn(0).setMaxWidth(30);
        }
        itemsTable.setRowHeight(20);
        DialogUtils.addTooltip(itemsTable);
        tableSorter = DialogUtils.addSorter(itemsTable);
        DialogUtils.addFocusListener(itemsTable);

        if (!multiple) {
            itemsTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // A double click confirms straight away, using the row that the click
                    // selected.
                    if (e.getClickCount() == 2) {
                        saveForm();
                    }
                }
            });
        } else {

            itemsTable.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() != KeyEvent.VK_SPACE) {
                        return;
                    }
                    // If any selected row is already ticked, space unticks all selected rows; only
                    // when none is ticked does it tick them all. For example, with rows 2 and 5
                    // selected and only row 2 ticked, the reduce yields true and both become
                    // unticked. With no selection the result is false and the forEach has nothing
                    // to set.
                    Boolean anyTicked = Arrays.stream(itemsTable.getSelectedRows()).boxed()
                            .map(i -> (Boolean) itemsTable.getValueAt(i, 0)).reduce((b1, b2) -> b1 || b2).orElse(false);
                    // JTable.setValueAt converts view rows to model rows, so checked receives
                    // model indices even when the table is filtered or sorted.
                    Arrays.stream(itemsTable.getSelectedRows()).forEach(i -> itemsTable.setValueAt(!anyTicked, i, 0));
                }
            });
        }
        itemsTable.getTableHeader().setBackground(Color.LIGHT_GRAY);
        itemsTable.getTableHeader().setOpaque(false);
        return new JScrollPane(itemsTable);
    }

    /**
     * Create a basic table model for the multiple selection. Each cell in the first column will be
     * editable, the other are read only.
     *
     * @return table model
     */
    private DefaultTableModel multipleModel() {
        // Row count and cell values are answered from items and checked rather than from the
        // superclass storage, which is created with zero rows.
        return new DefaultTableModel(new Object[] {"",
                "Name"}, 0) {
            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public int getRowCount() {
                return items.size();
            }

            @Override
            public void setValueAt(Object aValue, int row, int column) {
                super.setValueAt(aValue, row, column);
                // Ticking adds the model row to checked and unticking removes it; the label then
                // shows the checked total over the visible row count.
                if (column == 0) {
                    if ((Boolean) aValue) {
                        checked.add(row);
                    } else {
                        checked.remove(row);
                    }
                    count.setText("count: " + checked.size() + "/" + itemsTable.getRowCount());
                }
            }

            @Override
            public Object getValueAt(int row, int column) {
                // Column 0 reports the tick state from checked, and column 1 reports the item
                // name.
                return column == 0 ? checked.contains(row) : items.get(row);
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the checkbox column can be edited.
                return column < 1;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Declaring Boolean for column 0 makes JTable render and edit it as checkboxes.
                return columnIndex == 0 ? Boolean.class : String.class;
            }
        };
    }

    /**
     * Create a basic table model for the simple selection, with a single read-only column of names.
     *
     * @return table model
     */
    private DefaultTableModel singleModel() {
        // One read-only column whose cells come directly from items.
        return new DefaultTableModel(new Object[] {"Name"}, 0) {

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public int getRowCount() {
                return items.size();
            }

            @Override
            public Object getValueAt(int row, int column) {
                return items.get(row);
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell can be edited, so a click or double click only selects the row.
                return false;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }
        };
    }

    /**
     * Save the selection of items when user click on OK.
     */
    private void saveForm() {
        // The current filter is saved and removed so the loop below sees every row, not just the
        // visible ones; it is put back only on the error path, where the dialog stays open.
        RowFilter<? super TableModel, ? super Integer> filter = tableSorter.getRowFilter();
        tableSorter.setRowFilter(null);
        if (!multiple) {
            // getSelectedRow returns -1 when no row is selected.
            if (itemsTable.getSelectedRow() == -1) {
                EditorUtils.showErrorDialog(this, "There is no row selected");
                tableSorter.setRowFilter(filter);
                return;
            }
            selectedItems.add(valueAt(itemsTable.getSelectedRow()).toString());
        } else {
            // Collects the name of each ticked row over the full, unfiltered table.
            IntStream.range(0, itemsTable.getRowCount())
                    .filter(i -> (Boolean) itemsTable.getValueAt(i, 0))
                    .forEach(i -> selectedItems.add(itemsTable.getValueAt(i, 1).toString()));
        }

        // Closes the dialog; the caller then reads the result through selectedItems().
        dispose();
    }

    /**
     * Gets the value of a cell of the table, managing the potential filter applied on the table
     *
     * @param row row position in the view
     * @return the value at the corresponding position
     */
    private Object valueAt(int row) {
        // Converts the view row to a model row through the sorter before reading the model, so
        // sorting does not shift which item is returned.
        return itemsTable.getModel().getValueAt(itemsTable.getRowSorter().convertRowIndexToModel(row), 1);
    }
}
