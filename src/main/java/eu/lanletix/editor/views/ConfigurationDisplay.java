/*
 * Builds a tabbed Swing form that edits a co-simulation configuration held in a ConfigurationSpec
 * and writes the edited values back when saved. The constructor builds four tabs (general
 * settings, variables to export, stepper variables, pipeline stages) from the spec and from the
 * cell specs returned by getCellSpecs. It then replays the stored stepper method and export flag
 * so that the enabled state of fields and tabs matches the spec, and item listeners keep that
 * state in step as the user edits. saveForm runs its checks in a fixed order and stops at the
 * first failure with an error dialog; only when all pass does it copy the fields into the spec,
 * write the pipeline to the configuration, mark the editor modified and close the dialog.
 */
package eu.lanletix.editor.views;

import eu.lanletix.SimulationProvider;
import eu.lanletix.daccosim.Pipeline;
import eu.lanletix.editor.DaccosimDialog;
import eu.lanletix.editor.DialogUtils;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.Spec;
import eu.lanletix.editor.specs.BlockSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.FmuSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.wrapper.Simulation;

import static eu.lanletix.editor.DialogUtils.labelOf;
import static eu.lanletix.editor.DialogUtils.removeAddButtons;
import static eu.lanletix.editor.EditorUtils.configuration;
import static eu.lanletix.editor.EditorUtils.getCellSpecs;
import static eu.lanletix.editor.EditorUtils.getEditor;

/**
 * Tabs are added in the order General, Vars to export, Stepper vars, Pipeline, and the code
 * addresses them by position: index 0 controls the reset button, 1 follows the export flag and 2
 * follows the stepper method. Reordering the tabs in the constructor changes which tab each of
 * these switches.
 */
public class ConfigurationDisplay extends JPanel{

    /**
     * Decimal separators offered while the cell separator is ";". When the cell separator becomes
     * ",", the decimal combo switches to the one-item list below, so a comma cannot serve as both
     * separators.
     */
    private static final String[] DECIMAL_SEPARATORS_OPT_1 = new String[]{".", ","};
    private static final String[] DECIMAL_SEPARATORS_OPT_2 = new String[]{"."};
    /**
     * Holds the DaccosimDialog passed to the constructor; it is the parent of every error and
     * selector dialog opened here and is disposed once saveForm succeeds.
     */
    private final JDialog dialog;
    private final JTabbedPane tabbedPane;
    /**
     * Shows "count: shown/total" for the export table, where total is the number of variables
     * offered by all cells.
     */
    protected JLabel varToExportCount;
    /**
     * Shows "count: rows/total" for the stepper table, where total is the number of state
     * variables found in the FMU cells.
     */
    protected JLabel stepperVarsCount;

    private ConfigurationSpec spec;
    /**
     * Parsed from spec.pipeline() and only read when the pipeline table is built; saveForm
     * assembles a new Pipeline from the table instead of changing this one.
     */
    private Pipeline pipeline;
    private JTextField startTime;
    private JTextField stopTime;
    private JTextField tolerance;
    private JTextField maxIter;
    private JComboBox coInitMethod;
    private JComboBox<String> methodCombo;
    private JTextField stepSize;
    private JTextField safetyFactor;
    private JCheckBox transmitDerivativesCheckBox, exportCheckBox;
    private JComboBox<String> cellSeparator, decimalSeparator, interpolationComboBox;
    private JTextField interpolationValue;
    private JTable varToExport, pipelineTable, stepperVars;


    /**
     * Order matters here: the tabs must exist before processMethodSelection and
     * processExportCheckBox run, because both enable or disable tabs by index and
     * processMethodSelection also touches the stepper table header.
     */
    public ConfigurationDisplay(DaccosimDialog dialog, ConfigurationSpec configurationSpec){
        this.dialog = dialog;
        this.spec = configurationSpec;
        this.pipeline = new Pipeline(configurationSpec.pipeline());
        setLayout(new GridBagLayout());
        tabbedPane = new JTabbedPane();
        tabbedPane.add("General", generalPanel());
        tabbedPane.add("Vars to export", varsToExport());
        tabbedPane.add("Stepper vars", stepperVars());
        tabbedPane.add("Pipeline", pipeline());
        // The reset button is shown only while the General tab is selected, since reset writes
        // only fields on that tab.
        tabbedPane.addChangeListener(e -> dialog.resetButton().setVisible(tabbedPane.getSelectedIndex() == 0));
        // The selection made in generalPanel happened before the item listener was attached, so no
        // event fired; this synthetic SELECTED event, carrying spec.stepperMethod() as its item,
        // applies the matching step-size, safety-factor and tab-2 enabling once at start.
        processMethodSelection(new ItemEvent(methodCombo, ItemEvent.SELECTED, spec.stepperMethod(), ItemEvent.SELECTED));
        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        dialog.pack();
        // Runs after generalPanel has disabled the interpolation value field, so when the spec has
        // export on, the export-related controls end up enabled, the interpolation value field
        // unless its option is "None".
        processExportCheckBox(spec.export());
        setVisible(true);

    }
    /**
     * Lays out labels in column 0 and inputs spanning columns 1 to 3, with bold headings and
     * separators for the Co-Init, Stepper and Export groups; grid rows 5, 9 and 11 are unused, so
     * the groups sit in the order given by their row numbers.
     */
    private JPanel generalPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(label("Start time: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(startTime = new JTextField(spec.startTime()), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(label("Stop time: "), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        panel.add(stopTime = new JTextField(spec.stopTime()), new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(label("Co-Init", Font.BOLD, 14), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(1, 1, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 0), 0, 0));

        panel.add(label("Method: "), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(coInitMethod = new JComboBox(new String[]{"Iterative Propagation", "Newton Raphson"}), new GridBagConstraints(1, 2, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        // JComboBox ignores a selection that is not in its list, so a stored method name other
        // than the two listed leaves the first entry selected.
        coInitMethod.setSelectedItem(spec.coInitMethod());

        panel.add(label("Tolerance: "), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(tolerance = new JTextField(spec.tolerance()), new GridBagConstraints(1, 3, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(label("Max Iterations: "), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(maxIter = new JTextField(spec.maxIter()), new GridBagConstraints(1, 4, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(label("Stepper", Font.BOLD, 14), new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(1, 6, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 0), 0, 0));

        panel.add(label("Method: "), new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(methodCombo = new JComboBox(new String[]{"Constant", "Euler", "Adams Bashforth"}), new GridBagConstraints(1, 7, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        // The selection is set before the listener below is attached, so it fires nothing here;
        // the constructor replays it later.
        methodCombo.setSelectedItem(spec.stepperMethod());
        methodCombo.addItemListener(this::processMethodSelection);

        panel.add(label("Step size: "), new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(stepSize = new JTextField(spec.stepSize()), new GridBagConstraints(1, 8, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(label("Safety factor: "), new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(safetyFactor = new JTextField(spec.safetyFactor()), new GridBagConstraints(1, 10, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(transmitDerivativesCheckBox = transmitDerivativesCheckBox(), new GridBagConstraints(0, 12, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(exportCheckBox = exportCheckBox(), new GridBagConstraints(0, 13, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(1, 13, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 5, 0, 0), 0, 0));
        panel.add(label("Cell sep: "), new GridBagConstraints(0, 14, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        panel.add(cellSeparator = cellSeparatorCombo(), new GridBagConstraints(1, 14, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(label("Decimal sep: "), new GridBagConstraints(0, 15, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        panel.add(decimalSeparator = new JComboBox(DECIMAL_SEPARATORS_OPT_1), new GridBagConstraints(1, 15, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(label("Interpolation"), new GridBagConstraints(0, 16, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        panel.add(interpolationComboBox = new JComboBox(new String[]{"None", "Interval"}), new GridBagConstraints(1, 16, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(interpolationValue = new JTextField(spec.interpolationData()), new GridBagConstraints(2, 16, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        interpolationComboBox.setSelectedItem(spec.interpolationOption());
        // Only SELECTED events count, because a combo also fires DESELECTED for the previous item;
        // the value field is editable unless "None" is chosen.
        interpolationComboBox.addItemListener(e -> {
            if(e.getStateChange() != ItemEvent.SELECTED) return;
            interpolationValue.setEnabled(!e.getItem().equals("None"));
        });
        interpolationValue.setEnabled(false);

        // Selecting the cell separator now fires the listener from cellSeparatorCombo, which swaps
        // the decimal list first. For a spec with cell "," and decimal ".", the list becomes ["."]
        // and the next line selects "." from it. The listener reads the decimalSeparator field,
        // which is assigned at this point.
        cellSeparator.setSelectedItem(spec.cellSeparator());
        decimalSeparator.setSelectedItem(spec.decimalSeparator());

        return panel;
    }

    /**
     * The new combo starts with ";" selected without firing its listener, which matches the
     * two-item decimal list the general panel creates.
     */
    private JComboBox<String> cellSeparatorCombo() {
        JComboBox<String> cellSeparator = new JComboBox<>(new String[]{";", ","});
        cellSeparator.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED && e.getItem().toString().equals(",")){
                // A fresh DefaultComboBoxModel selects its first element, so every swap resets the
                // decimal separator to ".".
                decimalSeparator.setModel(new DefaultComboBoxModel<>(DECIMAL_SEPARATORS_OPT_2));
            }
            if(e.getStateChange() == ItemEvent.SELECTED && e.getItem().toString().equals(";")){
                decimalSeparator.setModel(new DefaultComboBoxModel<>(DECIMAL_SEPARATORS_OPT_1));
            }
        });
        return cellSeparator;
    }

    private JCheckBox transmitDerivativesCheckBox() {
        JCheckBox transmitDerivatives = new JCheckBox("Transmit derivatives");
        transmitDerivatives.setSelected(spec.transmitDerivatives());
        transmitDerivatives.setFont(fontWith(Font.PLAIN, 12));
        return transmitDerivatives;
    }

    private JCheckBox exportCheckBox() {
        JCheckBox exportCheckBox = new JCheckBox("Export");
        exportCheckBox.setSelected(spec.export());
        exportCheckBox.setFont(fontWith(Font.BOLD, 14));
        exportCheckBox.addItemListener(e -> processExportCheckBox(e.getStateChange() == ItemEvent.SELECTED));
        return exportCheckBox;
    }

    /**
     * Enables or disables every export-related control together, including the Vars to export tab
     * at index 1, so that tab cannot be opened while export is off.
     */
    private void processExportCheckBox(boolean selected) {
        cellSeparator.setEnabled(selected);
        decimalSeparator.setEnabled(selected);
        tabbedPane.setEnabledAt(1, selected);
        interpolationComboBox.setEnabled(selected);
        interpolationValue.setEnabled(selected && !"None".equals(interpolationComboBox.getSelectedItem()));
    }

    /**
     * The filter field is bound to the sorter that addSorter returns for this table, so typing
     * filters the rows shown without removing any from the model.
     */
    private JPanel varsToExport() {
        JPanel panel = new JPanel(new GridBagLayout());
        varToExport = createVariablesToExportMap(spec.variablesToExport());
        panel.add(labelOf("Filter"), new GridBagConstraints(0,0,1,1,0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,10,0,0),0,0));
        panel.add(filterTextField(DialogUtils.addSorter(varToExport)), new GridBagConstraints(1,0,2,1,0.9, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,10),0,0));
        panel.add(new JScrollPane(varToExport), new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(removeAddButtons(e -> addVarToExport(), e -> removeVarToExport()), new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
        panel.add(varToExportCount = labelOf("count: "+varToExport.getModel().getRowCount()+"/"+totalVarToExport()), new GridBagConstraints(1, 2, 1, 1, 0.9, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));

        return panel;
    }

    /**
     * Counts every variable of every cell, so a name reported by two cells counts twice.
     */
    private int totalVarToExport() {
        return exportableVariables().size();
    }

    private JPanel pipeline() {
        JPanel panel = new JPanel(new GridBagLayout());
        pipelineTable = createPipelineTable();
        panel.add(new JScrollPane(pipelineTable), new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        return panel;
    }

    /**
     * Only the Stage column is editable; the FMU column shows the cell labels and stays fixed.
     */
    private JTable createPipelineTable() {
        DefaultTableModel model = new DefaultTableModel(new String[]{"Stage", "FMU"}, 0){
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
        JTable table = new JTable(model);
        DialogUtils.addTooltip(table);
        DialogUtils.addSorter(table);
        table.getTableHeader().setBackground(Color.LIGHT_GRAY);
        table.getTableHeader().setOpaque(false);
        // When there are no stored stages, or the stored nodes no longer match the cells, every
        // cell starts in stage 1. Example: cells A, B, C against a stored pipeline of A and B give
        // rows (1,A), (1,B), (1,C). Otherwise each stored stage contributes one row per node.
        if(pipeline.stages().isEmpty() || nodesHaveChanged()) {
            getCellSpecs().forEach(v -> model.addRow(new String[]{"1", v.label()}));
        } else {
            pipeline.stages().forEach(s -> s.nodes().forEach(f -> model.addRow(new String[]{s.id(), f})));
        }
        return table;
    }

    /**
     * A count mismatch is enough to rebuild. With equal counts, each stored node must still be a
     * current cell label. Example: stored {A, B} against cells {A, C} has equal counts, but B is
     * missing, so the result is true.
     */
    private boolean nodesHaveChanged() {
        if(pipeline.nodesCount() != getCellSpecs().count())
            return true;
        Set<String> nodes = getCellSpecs().map(Spec::label).collect(Collectors.toSet());
        return !pipeline.stages().stream().allMatch(s -> nodes.containsAll(s.nodes()));
    }

    private JPanel stepperVars() {
        JPanel panel = new JPanel(new GridBagLayout());
        stepperVars = createVariablesStepperMap(spec.stepperVariables());
        panel.add(labelOf("Filter"), new GridBagConstraints(0,0,1,1,0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,10,0,0),0,0));
        panel.add(filterTextField(DialogUtils.addSorter(stepperVars)), new GridBagConstraints(1,0,2,1,0.9, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,10),0,0));
        panel.add(new JScrollPane(stepperVars), new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(removeAddButtons(e -> addStepperVar(), e -> removeStepperVar()), new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
        panel.add(stepperVarsCount = labelOf("count: "+stepperVars.getModel().getRowCount()+"/"+totalStepperVars()), new GridBagConstraints(1, 2, 1, 1, 0.9, 0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));

        return panel;
    }

    /**
     * Counts the state variables found in the FMU cells; building this list loads a simulation for
     * each FMU cell.
     */
    private int totalStepperVars() {
        return stepperVariables().size();
    }

    /**
     * All three document events run the same filter, so typing, deleting and attribute changes all
     * refresh the rows.
     */
    private JTextField filterTextField(TableRowSorter<TableModel> tableSorter) {
        JTextField filter = new JTextField();
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) { doFilter();}
            @Override
            public void removeUpdate(DocumentEvent e) { doFilter(); }
            @Override
            public void insertUpdate(DocumentEvent e) { doFilter(); }
            void doFilter() {
                if (filter.getText().isEmpty())
                    tableSorter.setRowFilter(null);
                // "(?i)" makes the match case-insensitive. The text is quoted so names such as
                // "fmu.x[1]" or "der(x)" match literally, and "*" is dropped. Example: typing
                // "Tank.H*" yields "(?i)\QTank.H\E", and regexFilter, which uses find, keeps any
                // row whose column 0 contains "tank.h".
                String text = "(?i)" + Pattern.quote(filter.getText()
                        .replace("*", ""));
                tableSorter.setRowFilter(RowFilter.regexFilter(text, 0));
                varToExportCount.setText("count: "+varToExport.getRowCount()+"/"+totalVarToExport());
            }
        });
        return filter;
    }

    /**
     * Read-only one-column table; its sorter is added afterwards in varsToExport, where it is also
     * handed to the filter field.
     */
    private JTable createVariablesToExportMap(List<String> variablesToExport) {
        DefaultTableModel model = new DefaultTableModel(new String[]{"Variable name"}, 0){
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        DialogUtils.addTooltip(table);
        table.getTableHeader().setBackground(Color.LIGHT_GRAY);
        table.getTableHeader().setOpaque(false);
        variablesToExport.forEach(v -> model.addRow(new String[]{v}));
        return table;
    }

    /**
     * Only the Tolerance column can be edited. Values are stored as strings made by Double
     * concatenation, so 0.00001 appears as "1.0E-5", which Double.parseDouble reads back in
     * saveForm.
     */
    private JTable createVariablesStepperMap(Map<String, Double> content) {
        DefaultTableModel model = new DefaultTableModel(new String[]{"Variable name", "Tolerance"}, 0){
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }
        };
        JTable table = new JTable(model);
        DialogUtils.addTooltip(table);
        DialogUtils.addSorter(table);
        table.getColumn("Tolerance").setMaxWidth(70);
        table.getTableHeader().setBackground(Color.LIGHT_GRAY);
        table.getTableHeader().setOpaque(false);
        content.forEach((k, v) -> model.addRow(new String[]{k, v+""}));
        return table;
    }

    /**
     * Collects the names in all the table's rows, hidden by the filter or not, and offers only
     * the remaining exportable variables in a SelectorDialog; whatever comes back from
     * selectedItems is appended as new rows, and the count label is refreshed.
     */
    private void addVarToExport() {
        //remove the vars already present
        Set<String> alreadySelected = IntStream.range(0, varToExport.getModel().getRowCount()).boxed().map(i -> varToExport.getModel().getValueAt(i, 0).toString()).collect(Collectors.toSet());
        List<String> exportableVariables = exportableVariables().stream().filter(v -> !alreadySelected.contains(v)).collect(Collectors.toList());
        SelectorDialog selector = new SelectorDialog(dialog, exportableVariables, true);
        selector.selectedItems().forEach(c -> ((DefaultTableModel)varToExport.getModel()).addRow(new String[]{c}));
        varToExportCount.setText("count: "+varToExport.getRowCount()+"/"+totalVarToExport());
    }

    /**
     * Converts selected view rows to model rows and removes them from the highest index down.
     * Example: with model rows 1 and 3 selected, row 3 goes first; removing row 1 first would
     * shift the old row 3 to index 2 and delete the wrong row.
     */
    private void removeVarToExport() {
        List<Integer> indexesToDelete = Arrays.stream(varToExport.getSelectedRows()).boxed().map(i -> varToExport.convertRowIndexToModel(i)).sorted().collect(Collectors.toList());
        Collections.reverse(indexesToDelete);
        indexesToDelete.forEach(i -> ((DefaultTableModel)varToExport.getModel()).removeRow(i));
        varToExportCount.setText("count: "+varToExport.getRowCount()+"/"+totalVarToExport());
    }

    /**
     * Works like addVarToExport, but the candidates are the FMU state variables and each added row
     * gets the default tolerance 1.0E-5.
     */
    private void addStepperVar() {
        //remove the vars already present
        Set<String> alreadySelected = IntStream.range(0, stepperVars.getModel().getRowCount()).boxed().map(i -> stepperVars.getModel().getValueAt(i, 0).toString()).collect(Collectors.toSet());
        List<String> variablesForStepper = stepperVariables().stream().filter(v -> !alreadySelected.contains(v)).collect(Collectors.toList());
        SelectorDialog selector = new SelectorDialog(dialog, variablesForStepper, true);
        selector.selectedItems().forEach(c -> ((DefaultTableModel)stepperVars.getModel()).addRow(new String[]{c, 0.00001+""}));
        stepperVarsCount.setText("count: "+stepperVars.getModel().getRowCount()+"/"+totalStepperVars());
    }

    private void removeStepperVar() {
        List<Integer> indexesToDelete = Arrays.stream(stepperVars.getSelectedRows()).boxed().map(i -> stepperVars.convertRowIndexToModel(i)).sorted().collect(Collectors.toList());
        Collections.reverse(indexesToDelete);
        indexesToDelete.forEach(i -> ((DefaultTableModel)stepperVars.getModel()).removeRow(i));
        stepperVarsCount.setText("count: "+stepperVars.getModel().getRowCount()+"/"+totalStepperVars());
    }

    /**
     * Flattens the allVariables list of every cell spec into one list, keeping duplicates and cell
     * order.
     */
    private List<String> exportableVariables() {
        return getCellSpecs().map(BlockSpec::allVariables).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * For each FMU cell whose simulation SimulationProvider can supply, collects the model
     * variable names and keeps each variable v for which a variable named "der(v)" also exists,
     * prefixing it with the cell label. Example: an FMU labelled "tank" with variables "h" and
     * "der(h)" yields "tank.h". The LinkedHashSet drops duplicates and keeps first-seen order;
     * cells without a simulation add nothing.
     */
    private List<String> stepperVariables() {
        Set<String> result = new LinkedHashSet<>();
        getCellSpecs().filter(s -> s instanceof FmuSpec).map(s -> (FmuSpec)s).forEach(s -> {
            Simulation simulation = SimulationProvider.getSimulation(s.file());
            if(simulation == null)
                return;
            ModelDescription modelDescription = (ModelDescription) simulation.getModelDescription();
            Set<String> variables = new HashSet<>();
            Arrays.stream(modelDescription.getModelVariables()).forEach(v -> variables.add(v.getName()));

            Arrays.stream(modelDescription.getModelVariables()).
                    filter(v -> variables.contains("der("+v.getName()+")")).
                    forEach(v -> result.add(s.label()+"."+ v.getName()));
        });
        return new ArrayList<>(result);
    }

    /**
     * Ignores DESELECTED events, so each change of method runs once. "Constant" disables the
     * Stepper vars tab and safety factor and enables step size; "Euler" and "Adams Bashforth" do
     * the reverse and prepare the stepper table. Any other item only resets the column header.
     */
    private void processMethodSelection(ItemEvent e) {
        if(e.getStateChange() != ItemEvent.SELECTED)
            return;
        stepperVars.getTableHeader().getColumnModel().getColumn(1).setHeaderValue("Tolerance");
        if(e.getItem().toString().equals("Constant")) {
            tabbedPane.setEnabledAt(2,false);
            Arrays.stream(new Component[]{stepSize}).forEach(c -> c.setEnabled(true));
            Arrays.stream(new Component[]{ safetyFactor}).forEach(c -> c.setEnabled(false));
        }
        if(e.getItem().toString().equals("Euler")) {
            prepareStepperVariablesTab();
            Arrays.stream(new Component[]{ safetyFactor}).forEach(c -> c.setEnabled(true));
            Arrays.stream(new Component[]{stepSize}).forEach(c -> c.setEnabled(false));
        }
        if(e.getItem().toString().equals("Adams Bashforth")) {
            prepareStepperVariablesTab();
            Arrays.stream(new Component[]{ safetyFactor}).forEach(c -> c.setEnabled(true));
            Arrays.stream(new Component[]{stepSize}).forEach(c -> c.setEnabled(false));
        }
    }

    /**
     * Enables the Stepper vars tab. When the spec already holds stepper variables, the table keeps
     * its rows; otherwise all rows are cleared and refilled with every candidate at 1.0E-5 each
     * time this runs.
     */
    private void prepareStepperVariablesTab() {
        tabbedPane.setEnabledAt(2,true);
        if(spec.stepperVariables().size() > 0)
            return;
        while (stepperVars.getRowCount() >0) ((DefaultTableModel)stepperVars.getModel()).removeRow(0);
        stepperVariables().forEach(v -> ((DefaultTableModel)stepperVars.getModel()).addRow(new String[]{v, 0.00001+""}));
    }

    /**
     * Start and stop time are each checked as numbers before their order is compared, because that
     * comparison parses both without catching errors. Every check method shows its own error
     * dialog, so this method only returns on failure, leaving the dialog open and the spec
     * unchanged.
     */
    public void saveForm() {
        //General
        if(!checkIsDouble("startTime", startTime)) return;
        if(!checkIsDouble("stopTime", stopTime)) return;
        if(!checkStopAndStartTimeAreCorrect()) return;

        if(!checkIsDouble("tolerance", tolerance)) return;
        if(!checkIsInt("maxIter", maxIter)) return;
        if(!checkCorrectStepSize()) return;
        if(!checkSafetyFactor()) return;
        if(!checkIsDouble("interpolation value", interpolationValue)) return;

        //Variable Step
        if(!checkVariableStepperList()) return;
        //Pipeline
        if(!checkPipeline()) return;

        spec.startTime(startTime.getText());
        spec.stopTime(stopTime.getText());
        spec.coInitMethod(coInitMethod.getSelectedItem().toString());
        spec.tolerance(tolerance.getText());
        spec.maxIter(maxIter.getText());
        spec.stepperMethod(methodComboItem());
        spec.stepSize(stepSize.getText());
        spec.safetyFactor(safetyFactor.getText());
        // Order is written as the fixed value "3"; the form has no field for it.
        spec.order("3");
        spec.transmitDerivatives(transmitDerivativesCheckBox.isSelected());
        spec.export(exportCheckBox.isSelected());
        spec.cellSeparator(cellSeparator.getSelectedItem().toString());
        spec.decimalSeparator(decimalSeparator.getSelectedItem().toString());
        spec.interpolationOption(interpolationComboBox.getSelectedItem().toString());
        spec.interpolationData(interpolationValue.getText());
        spec.variablesToExport(IntStream.range(0, varToExport.getModel().getRowCount()).boxed().map(i -> varToExport.getModel().getValueAt(i, 0).toString()).collect(Collectors.toList()));
        // A "Constant" stepper stores an empty map whatever the table holds; otherwise each model
        // row becomes a name-to-tolerance entry, with the tolerance text parsed as a double.
        spec.stepperVariables(spec.stepperMethod().equals("Constant") ? Collections.emptyMap() :
                IntStream.range(0, stepperVars.getModel().getRowCount()).boxed().collect(Collectors.toMap(i -> stepperVars.getModel().getValueAt(i, 0).toString(), i -> Double.parseDouble(stepperVars.getModel().getValueAt(i, 1).toString()))));
        // Rows are sorted by stage number and each FMU label is added to its stage; the stream
        // sort is stable, so labels in one stage keep table order. Example: rows (2,B), (1,A),
        // (1,C) give stage 1 = A, C and stage 2 = B. The result goes to configuration(), not to
        // spec.
        Pipeline pipeline = new Pipeline();
        IntStream.range(0, pipelineTable.getModel().getRowCount()).boxed().map(i -> new String[]{(String)pipelineTable.getModel().getValueAt(i, 0),(String)pipelineTable.getModel().getValueAt(i, 1)}).
                sorted(Comparator.comparing(s -> Integer.parseInt(s[0]))).
                forEach(s -> pipeline.stage(Integer.parseInt(s[0])).add(s[1]));
        configuration().pipeline(pipeline.toString());
        getEditor().setModified(true);
        dialog.dispose();
    }

    /**
     * First rejects any stage text that is not an integer, naming the 1-based row. Then, in sorted
     * order, the smallest stage must be 1 and each next stage must equal the previous or exceed it
     * by one. Examples: 1, 1, 2, 4 fails at 4; 2, 3 fails with "First stage must be 1"; an empty
     * table passes.
     */
    private boolean checkPipeline() {
        for (int i = 0; i < pipelineTable.getModel().getRowCount(); i++)
            try{
                Integer.parseInt((String)pipelineTable.getModel().getValueAt(i, 0));
            }catch (NumberFormatException e){
                EditorUtils.showErrorDialog(dialog, "The row "+(i+1)+" contains a not valid number in stage column");
                return false;
            }
        List<String[]> rows = IntStream.range(0, pipelineTable.getModel().getRowCount()).boxed().map(i -> new String[]{(String) pipelineTable.getModel().getValueAt(i, 0), (String) pipelineTable.getModel().getValueAt(i, 1)}).sorted(Comparator.comparing(s -> Integer.parseInt(s[0]))).collect(Collectors.toList());
        int stage = rows.isEmpty() ? 1 : Integer.parseInt(rows.get(0)[0]);
        if(stage != 1){
            EditorUtils.showErrorDialog(dialog,"First stage must be 1");
            return false;
        }
        for (String[] row : rows) {
            int nextStage = Integer.parseInt(row[0]);
            if(stage == nextStage || stage + 1 == nextStage) {
                stage = nextStage;
                continue;
            }
            EditorUtils.showErrorDialog(dialog,"The stages must be consecutive");
            return false;
        }
        return true;
    }

    /**
     * Checked even when disabled, as under the "Euler" and "Adams Bashforth" methods, which start
     * with this step size. Any value below 1e-200 is rejected, which covers zero and every
     * negative step size.
     */
    private boolean checkCorrectStepSize() {
        if(!EditorUtils.isDouble(stepSize.getText())){
            EditorUtils.showErrorDialog(dialog,"The field stepSize must be a real number");
            return false;
        }
        if(Double.parseDouble(stepSize.getText()) < 1.e-200){
            EditorUtils.showErrorDialog(dialog,"Step size must be greater than 0");
            return false;
        }
        return true;
    }

    /**
     * A disabled field, as under the "Constant" method, is not checked. The range is inclusive:
     * 0.8 and 0.85 pass, 0.79 and 0.95 fail.
     */
    private boolean checkSafetyFactor(){
        if(!safetyFactor.isEnabled())
            return true;
        if(!checkIsDouble("safetyFactor", safetyFactor)) return false;
        double safetyFactor = Double.parseDouble(this.safetyFactor.getText());
        if(safetyFactor < 0.8 || safetyFactor > 0.9){
            EditorUtils.showErrorDialog(dialog,"Safety factor must be between 0.8 and 0.9");
            return false;
        }
        return true;
    }

    /**
     * Not checked for "Constant". For the other methods the table must have rows and every
     * Tolerance cell, hidden by the filter or not, must read as a double, so "1.0E-5" passes and
     * "abc" fails with its value in the message.
     */
    private boolean checkVariableStepperList() {
        if("Constant".equals(methodComboItem())) return true;
        if(stepperVars.getModel().getRowCount() == 0){
            EditorUtils.showErrorDialog(dialog, "List for stepper variables is empty. It must be filled when a variable stepper is selected.");
            return false;
        }
        for (int i = 0; i < stepperVars.getModel().getRowCount(); i++) {
            if(!EditorUtils.isDouble(stepperVars.getModel().getValueAt(i, 1))){
                EditorUtils.showErrorDialog(dialog, "Tolerance must be a double number. "+stepperVars.getModel().getValueAt(i, 1)+" is not valid.");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when nothing is selected; checkVariableStepperList then calls equals on the
     * "Constant" literal, so a null item goes on to the variable-stepper checks.
     */
    private String methodComboItem() {
        return methodCombo.getSelectedItem() != null ? methodCombo.getSelectedItem().toString() : null;
    }

    /**
     * Disabled fields count as valid, so a field switched off by the method or export choice never
     * blocks saving.
     */
    private boolean checkIsDouble(String fieldName, JTextField field) {
        if(field.isEnabled() && !EditorUtils.isDouble(field.getText())){
            EditorUtils.showErrorDialog(dialog,"The field "+fieldName+" must be a real number");
            return false;
        }
        return true;
    }

    private boolean checkIsInt(String fieldName, JTextField field) {
        if(field.isEnabled() && !EditorUtils.isInteger(field.getText())){
            EditorUtils.showErrorDialog(dialog,"The field "+fieldName+" must be an integer number");
            return false;
        }
        return true;
    }

    /**
     * Equal start and stop times are accepted; only a stop time smaller than the start time is
     * refused.
     */
    private boolean checkStopAndStartTimeAreCorrect() {
        double startTime = Double.parseDouble(this.startTime.getText());
        double stopTime = Double.parseDouble(this.stopTime.getText());
        if(stopTime < startTime){
            EditorUtils.showErrorDialog(dialog,"Stop time cannot be smaller than the start time");
            return false;
        }
        return true;
    }

    private JLabel label(String text) {
        return label(text, Font.PLAIN, 12);
    }

    /**
     * Both label helpers use the same "arial" font, only style and size vary, matching the check
     * box fonts built with fontWith.
     */
    private JLabel label(String text, int style, int size) {
        JLabel jLabel = new JLabel(text);
        jLabel.setFont(fontWith(style, size));
        jLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        return jLabel;
    }

    private Font fontWith(int style, int size) {return new Font("arial", style, size); }

    /**
     * Default values come from a fresh ConfigurationSpec. Setting the method combo and export
     * check box fires their listeners when the value changes, so the enabling of fields and tabs
     * follows. The cell separator is set before the decimal separator so that the decimal list is
     * swapped before a value is chosen from it.
     */
    public void reset() {
        ConfigurationSpec defaults = new ConfigurationSpec();
        startTime.setText(defaults.startTime());
        stopTime.setText(defaults.stopTime());
        tolerance.setText(defaults.tolerance());
        maxIter.setText(defaults.maxIter());
        methodCombo.setSelectedItem(defaults.stepperMethod());
        stepSize.setText(defaults.stepSize());
        safetyFactor.setText(defaults.safetyFactor());
        exportCheckBox.setSelected(defaults.export());
        cellSeparator.setSelectedItem(defaults.cellSeparator());
        decimalSeparator.setSelectedItem(defaults.decimalSeparator());
    }
}
