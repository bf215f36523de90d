/*
 * Displays read-only facts about an FMU in a two-column Property/Value table. fillProperties reads
 * the model description from the spec's file and adds three rows for any FMI version. For an FMI
 * 2.0 description it adds 16 more: generation date, capability flags, the co-simulation derivative
 * order, the default experiment settings and a hybrid-stepping flag. The constructor wraps the
 * table in a fixed-size scroll pane with no vertical scroll bar.
 */
package eu.lanletix.editor.views;

import eu.lanletix.editor.specs.FmuSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import org.javafmi.modeldescription.ModelDescription;
import org.javafmi.modeldescription.v2.Capabilities;

import static eu.lanletix.daccosim.DaccosimUtils.getModelDescription;
import static eu.lanletix.editor.DialogUtils.addTooltip;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.HORIZONTAL;

public class FmuInfoDisplay extends JPanel {

    private final FmuSpec spec;

    public FmuInfoDisplay(FmuSpec spec) {
        this.spec = spec;
        this.setLayout(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(infoTable());
        scrollPane.setPreferredSize(new Dimension(650, 405));
        // A 2.0 description fills 19 rows. At 20 px each that is 380 px, which with the 25 px
        // header equals the pane's 405 px height.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, CENTER, HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    }

    private Component infoTable() {
        // isCellEditable always returns false, so no cell can be edited.
        JTable table = new JTable(new DefaultTableModel(new String[]{"Property", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        addTooltip(table);
        fillProperties(table);
        table.getTableHeader().setBackground(Color.LIGHT_GRAY);
        table.getTableHeader().setOpaque(false);
        table.getTableHeader().setPreferredSize(new Dimension(625, 25));
        table.setRowHeight(20);
        // Setting width, minimum, maximum and preferred width all to 270 pins the Property column,
        // leaving the rest of the 625 px to Value.
        table.getColumn("Property").setWidth(270);
        table.getColumn("Property").setMinWidth(270);
        table.getColumn("Property").setMaxWidth(270);
        table.getColumn("Property").setPreferredWidth(270);
        table.setPreferredSize(new Dimension(625, 405));
        return table;
    }

    // FMI 2.0 descriptions additionally expose capabilities and default experiment settings
    private void fillProperties(JTable table) {
        // The description is read from the file behind the spec; the three rows below appear for
        // every FMI version.
        ModelDescription modelDescription = getModelDescription(spec.file());
        add(table, "modelName", modelDescription.getModelName());
        add(table, "generationTool", modelDescription.getGenerationTool());
        add(table, "fmiVersion", modelDescription.getFmiVersion());
        // Only the 2.0 description type gets the extra rows; other versions show only the three
        // above.
        if (modelDescription instanceof org.javafmi.modeldescription.v2.ModelDescription) {
            org.javafmi.modeldescription.v2.ModelDescription description = (org.javafmi.modeldescription.v2.ModelDescription) modelDescription;
            add(table, "generationDateAndTime", description.getGenerationDateAndTime());
            // check returns a boolean, and + "" turns it into the text "true" or "false" for the
            // String-only model.
            add(table, Capabilities.CanBeInstantiatedOnlyOncePerProcess.getName(), description.check(Capabilities.CanBeInstantiatedOnlyOncePerProcess) + "");
            add(table, Capabilities.NeedsExecutionTool.getName(), description.check(Capabilities.NeedsExecutionTool) + "");
            add(table, Capabilities.CanHandleVariableCommunicationStepSize.getName(), description.check(Capabilities.CanHandleVariableCommunicationStepSize) + "");
            add(table, Capabilities.CanInterpolateInputs.getName(), description.check(Capabilities.CanInterpolateInputs) + "");
            add(table, Capabilities.CanRunAsynchronuously.getName(), description.check(Capabilities.CanRunAsynchronuously) + "");
            add(table, Capabilities.CanNotUseMemoryManagementFunctions.getName(), description.check(Capabilities.CanNotUseMemoryManagementFunctions) + "");
            add(table, Capabilities.CanGetAndSetFMUState.getName(), description.check(Capabilities.CanGetAndSetFMUState) + "");
            add(table, Capabilities.CanSerializeFMUState.getName(), description.check(Capabilities.CanSerializeFMUState) + "");
            add(table, Capabilities.ProvidesDirectionalDerivative.getName(), description.check(Capabilities.ProvidesDirectionalDerivative) + "");
            add(table, "maxOutputDerivativeOrder", description.getCoSimulation().getMaxOutputDerivativeOrder() + "");
            add(table, "defaultExperimentTolerance", description.getDefaultExperiment().getTolerance() + "");
            add(table, "defaultExperimentStartTime", description.getDefaultExperiment().getStartTime() + "");
            add(table, "defaultExperimentStopTime", description.getDefaultExperiment().getStopTime() + "");
            add(table, "defaultExperimentStepSize", description.getDefaultExperiment().getStepSize() + "");
        }
    }

    /**
     * Appends one row, so the order of calls in fillProperties is the order shown.
     */
    private void add(JTable table, String property, String value) {
        ((DefaultTableModel) table.getModel()).addRow(new String[]{property, value});
    }
}
