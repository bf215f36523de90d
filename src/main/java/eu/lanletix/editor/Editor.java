/*
 * Main window: an mxGraph diagram whose vertex values are block specs and whose edge values are
 * ArrowSpec objects, with menus to add blocks, save, open, run and export. The constructor stores
 * the window in EditorUtils.editor, which the static helpers and the exporter read to reach the
 * diagram. A double click on a cell opens a modal dialog chosen by the type of its value, and OK
 * writes the form back into that spec. Every change to the graph model sets the modified flag, and
 * save and open clear it. run saves first when needed, because it resolves the FMU paths against
 * the folder of the saved .dsg.
 */
package eu.lanletix.editor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mxgraph.model.mxCell;
import com.mxgraph.swing.handler.mxKeyboardHandler;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxEvent;
import com.mxgraph.view.mxConnectionConstraint;
import com.mxgraph.view.mxGraph;

import eu.lanletix.MxGraphToDsg;
import eu.lanletix.SimulationProvider;
import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.editor.specs.AdderSpec;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.BlockSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.MultiplierSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;
import eu.lanletix.editor.views.ConfigurationDisplay;
import eu.lanletix.editor.views.ExternalInputPropertiesDisplay;
import eu.lanletix.editor.views.ExternalOutputPropertiesDisplay;
import eu.lanletix.editor.views.FmuExportationDisplay;
import eu.lanletix.editor.views.FmuInfoDisplay;
import eu.lanletix.editor.views.GainAndOffsetPropertiesDisplay;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.function.Supplier;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Main window of the graph editor. Blocks hold their spec as cell value and arrows an ArrowSpec.
 * A .dsg is saved as the JSON of the graph that MxGraphToDsg builds, with the editor's diagram
 * and configuration added as a "diagram" field (Java serialization in Base64), which the engine
 * ignores. The FMUs are copied into the "fmu" folder beside the .dsg, where the graph's FMU paths
 * point.
 */
public class Editor extends JFrame {
    /**
     * Style of the operator blocks, drawn as ellipses whose arrows end on the ellipse outline.
     */
    private static final String OPERATOR_STYLE = "shape=ellipse;perimeter=ellipsePerimeter";
    private final mxGraph graph = new mxGraph() {
        @Override
        public Object createEdge(Object parent, String id, Object value, Object source, Object target, String style) {
            // An edge drawn by the user gets a fresh ArrowSpec, while an edge created with an
            // ArrowSpec as value keeps it.
            return super.createEdge(parent, id, value instanceof ArrowSpec ? value : new ArrowSpec(), source, target, style);
        }

        // Keeps the blocks joined by an arrow in its ArrowSpec.
        @Override
        public void cellConnected(Object edge, Object terminal, boolean source, mxConnectionConstraint constraint) {
            // The superclass attaches the edge first; then the spec records the block at that end.
            super.cellConnected(edge, terminal, source, constraint);
            ArrowSpec arrow = (ArrowSpec) getModel().getValue(edge);
            // A null terminal, when an end is detached, clears that end of the spec; every other
            // terminal is a vertex, whose value is cast to BlockSpec.
            BlockSpec block = terminal == null ? null : (BlockSpec) getModel().getValue(terminal);
            if (source) arrow.setSource(block);
            else arrow.setTarget(block);
        }
    };
    private final mxGraphComponent graphComponent = new mxGraphComponent(graph);
    /**
     * Null until the first save or open; save then asks for a file.
     */
    private File file;
    /**
     * True when the diagram changed since the last save or open; run saves first while it is set.
     */
    private boolean modified;

    public Editor() {
        // Static reference through which EditorUtils reads this diagram; the last editor built is
        // the one they see.
        EditorUtils.editor = this;
        // Labels cannot be typed in place; the block's properties are changed through the dialog a
        // double click opens.
        graph.setCellsEditable(false);
        // Edges must end on a cell, so an arrow has a block at both ends.
        graph.setAllowDanglingEdges(false);
        // An arrow cannot end on another arrow, which keeps every terminal value a BlockSpec for
        // the cast in cellConnected.
        graph.setConnectableEdges(false);
        // Adds mxGraph's key bindings to the graph component, such as Delete for the selected
        // cells.
        new mxKeyboardHandler(graphComponent);
        // Fires for every model change, including the root replacement in open, which is why open
        // clears the flag afterwards.
        graph.getModel().addListener(mxEvent.CHANGE, (sender, event) -> setModified(true));
        graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Object cell = graphComponent.getCellAt(e.getX(), e.getY());
                // Clicks on empty space or single clicks do nothing.
                if (e.getClickCount() == 2 && cell != null) openDialogOf(graph.getModel().getValue(cell));
            }
        });
        setJMenuBar(menuBar());
        add(graphComponent, BorderLayout.CENTER);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(900, 600);
        // Writes the first title, "Daccosim editor - new graph", before any file is known.
        setModified(false);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new Editor().setVisible(true));
    }

    public mxGraphComponent getGraphComponent() {
        return graphComponent;
    }

    public File getFile() {
        return file;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        // For a modified graph saved as plant.dsg the title reads "Daccosim editor - plant.dsg *".
        setTitle("Daccosim editor - " + (file == null ? "new graph" : file.getName()) + (modified ? " *" : ""));
    }

    private JMenuBar menuBar() {
        JMenuBar bar = new JMenuBar();
        bar.add(menu("File", item("Open...", this::open), item("Save", this::save), item("Export FMU...", this::exportFmu)));
        bar.add(menu("Blocks", item("FMU...", this::addFmu),
                block("Adder", AdderSpec::new), block("Multiplier", MultiplierSpec::new), block("Offset", OffsetSpec::new), block("Gain", GainSpec::new),
                block("External input", ExternalInputSpec::new), block("External output", ExternalOutputSpec::new)));
        bar.add(menu("Simulation", item("Configuration...", this::configure), item("Run", this::run)));
        return bar;
    }

    private static JMenu menu(String name, JMenuItem... items) {
        JMenu menu = new JMenu(name);
        for (JMenuItem item : items) menu.add(item);
        return menu;
    }

    private static JMenuItem item(String name, Runnable action) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(e -> action.run());
        return item;
    }

    private JMenuItem block(String name, Supplier<BlockSpec> spec) {
        // The supplier runs on each click, so every inserted block gets its own spec.
        return item(name, () -> addBlock(spec.get()));
    }

    /**
     * Inserts the block as a new vertex, placed after the blocks already there.
     */
    public mxCell addBlock(BlockSpec spec) {
        // The number of existing vertices gives a grid slot, five per row: with seven blocks
        // present the new one goes to x = 40 + 160 * 2 = 360, y = 40 + 120 * 1 = 160.
        int count = graph.getChildVertices(graph.getDefaultParent()).length;
        boolean operator = spec instanceof OperatorSpec;
        // Operators are 50 by 50 ellipses, other blocks 120 by 50 rectangles.
        return (mxCell) graph.insertVertex(graph.getDefaultParent(), null, spec, 40 + 160 * (count % 5), 40 + 120 * (count / 5),
                operator ? 50 : 120, 50, operator ? OPERATOR_STYLE : null);
    }

    private void addFmu() {
        File chosen = choose(false, "fmu");
        if (chosen == null) return;
        try {
            // A file for which SimulationProvider returns no simulation is refused with an error
            // dialog, and no block is added.
            if (SimulationProvider.getSimulation(chosen) == null) throw new DaccosimException(chosen.getName() + " is not an FMU");
            addBlock(new FmuSpec(chosen));
        } catch (DaccosimException e) {
            EditorUtils.showErrorDialog(this, e.getMessage());
        }
    }

    private void openDialogOf(Object value) {
        // A new dialog for each double click, so the display shows the spec's current values.
        DaccosimDialog dialog = new DaccosimDialog(this);
        if (value instanceof ExternalInputSpec) {
            ExternalInputPropertiesDisplay display = new ExternalInputPropertiesDisplay(dialog, (ExternalInputSpec) value);
            show(dialog, "External input", display, display::saveForm);
        } else if (value instanceof ExternalOutputSpec) {
            ExternalOutputPropertiesDisplay display = new ExternalOutputPropertiesDisplay(dialog, (ExternalOutputSpec) value);
            show(dialog, "External output", display, display::saveForm);
        } else if (value instanceof GainSpec || value instanceof OffsetSpec) {
            GainAndOffsetPropertiesDisplay display = new GainAndOffsetPropertiesDisplay(dialog, (OperatorSpec) value);
            show(dialog, value instanceof GainSpec ? "Gain" : "Offset", display, display::saveForm);
        } else if (value instanceof FmuSpec) {
            // The FMU display is read-only: OK only closes the dialog.
            show(dialog, ((FmuSpec) value).getLabel(), new FmuInfoDisplay((FmuSpec) value), dialog::dispose);
        } else if (value instanceof ArrowSpec && ((ArrowSpec) value).isConnected()) {
            editConnections(dialog, (ArrowSpec) value);
        }
        // The dialogs are modal, so this runs after the dialog closed and redraws the labels the
        // form may have changed.
        graph.refresh();
    }

    private void show(DaccosimDialog dialog, String title, JPanel panel, Runnable ok) {
        dialog.setTitle(title);
        // The panel goes in before withButtons, taking the center while the buttons go south.
        dialog.add(panel);
        dialog.withButtons();
        // The given action replaces the default dispose, so it decides whether the dialog closes.
        dialog.okRunnable(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // Blocks here until the modal dialog is closed.
        dialog.setVisible(true);
    }

    /**
     * A table of the arrow's connections; a new row joins the next output of the source to the
     * next input of the target.
     */
    private void editConnections(DaccosimDialog dialog, ArrowSpec arrow) {
        // Names of the source block's outputs and of the target block's inputs feed the combo
        // editors of the two columns.
        String[] outputs = arrow.getSource().getOutputs().stream().map(VariableSpec::getName).toArray(String[]::new);
        String[] inputs = arrow.getTarget().getInputs().stream().map(VariableSpec::getName).toArray(String[]::new);
        DefaultTableModel model = new DefaultTableModel(new String[]{"From", "To"}, 0);
        arrow.getConnections().forEach(c -> model.addRow(new String[]{c.getFrom(), c.getTo()}));
        JTable table = new JTable(model);
        table.getColumn("From").setCellEditor(new DefaultCellEditor(new JComboBox<>(outputs)));
        table.getColumn("To").setCellEditor(new DefaultCellEditor(new JComboBox<>(inputs)));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(DialogUtils.removeAddButtons(e -> {
            // The new row index picks the output and input at the same position, clamped to the
            // last one: with 2 outputs, 3 inputs and 3 rows already, the new row joins outputs[1]
            // to inputs[2].
            int row = model.getRowCount();
            // Nothing is added when either block has no variable to join.
            if (outputs.length > 0 && inputs.length > 0)
                model.addRow(new String[]{outputs[Math.min(row, outputs.length - 1)], inputs[Math.min(row, inputs.length - 1)]});
        }, e -> {
            // Nothing is removed when no row is selected; the table has no sorter, so the view row
            // is the model row.
            if (table.getSelectedRow() != -1) model.removeRow(table.getSelectedRow());
        }), BorderLayout.SOUTH);
        show(dialog, "Connections", panel, () -> {
            // Stops an open combo editor so its value is in the model before the rows are read.
            if (table.isEditing()) table.getCellEditor().stopCellEditing();
            // The arrow's connections are rebuilt from the rows in table order, so rows removed in
            // the table are dropped from the arrow.
            arrow.getConnections().clear();
            for (int i = 0; i < model.getRowCount(); i++)
                arrow.getConnections().add(new ArrowSpec.Connection(model.getValueAt(i, 0).toString(), model.getValueAt(i, 1).toString()));
            // Changing the spec's connections is no graph model change, so the CHANGE listener
            // never sees it and the flag is set here.
            setModified(true);
            dialog.dispose();
        });
    }

    private void configure() {
        DaccosimDialog dialog = new DaccosimDialog(this);
        ConfigurationDisplay display = new ConfigurationDisplay(dialog, EditorUtils.configuration());
        // Of all the dialogs opened here, only the configuration one shows the Reset button.
        dialog.resetButton().setVisible(true);
        dialog.resetButton().addActionListener(e -> display.reset());
        show(dialog, "Configuration", display, display::saveForm);
    }

    private File choose(boolean save, String extension) {
        // Starts in the folder of the current file, or in the working directory before a first
        // save.
        JFileChooser chooser = new JFileChooser(file == null ? new File(".").getAbsoluteFile() : file.getAbsoluteFile().getParentFile());
        chooser.setFileFilter(new FileNameExtensionFilter("." + extension, extension));
        if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) return null;
        File chosen = chooser.getSelectedFile();
        // On save a name without the extension gets it, so "model" becomes "model.dsg"; on open
        // the chosen file is kept as is.
        return save && !chosen.getName().endsWith("." + extension) ? new File(chosen.getPath() + "." + extension) : chosen;
    }

    private boolean save() {
        // The first save asks for the file; if the chooser is cancelled, file stays null and
        // nothing is written.
        if (file == null && (file = choose(true, "dsg")) == null) return false;
        try {
            File fmuFolder = new File(file.getAbsoluteFile().getParentFile(), "fmu");
            // Each FMU is copied into the fmu folder beside the .dsg, the place the saved graph's
            // FMU paths point to.
            for (FmuSpec fmu : EditorUtils.getCellSpecs().filter(s -> s instanceof FmuSpec).map(s -> (FmuSpec) s).toArray(FmuSpec[]::new)) {
                File copy = new File(fmuFolder, fmu.getFilename());
                // An FMU already in that folder, as after an earlier save, is not copied onto
                // itself.
                if (copy.getAbsoluteFile().equals(fmu.file().getAbsoluteFile())) continue;
                fmuFolder.mkdirs();
                Files.copy(fmu.file().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The spec now points at the copy, so later saves skip it.
                fmu.file(copy);
            }
            // The engine's graph is written first, then read back as JSON so the diagram field can
            // be added to it.
            MxGraphToDsg.toDaccosimGraph(this).save(file);
            JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // The cell tree and the configuration are stored together as one array, in the
                // order open reads them back; Java serialization needs both to be Serializable.
                out.writeObject(new Object[]{graph.getModel().getRoot(), EditorUtils.configuration});
            }
            json.addProperty("diagram", Base64.getEncoder().encodeToString(bytes.toByteArray()));
            // Rewrites the file as pretty-printed JSON holding the graph plus the diagram field.
            Files.write(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(json).getBytes(StandardCharsets.UTF_8));
            setModified(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            EditorUtils.showErrorDialog(this, "Problem saving " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    private void open() {
        File chosen = choose(false, "dsg");
        if (chosen == null) return;
        try {
            JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            // A .dsg with no diagram field cannot be turned back into cells, so it is refused.
            if (!json.has("diagram")) throw new DaccosimException(chosen.getName() + " was not saved by the editor: it holds no diagram");
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(json.get("diagram").getAsString())))) {
                Object[] diagram = (Object[]) in.readObject();
                // Replaces all the cells at once; the specs come back as the cell values and
                // arrows keep their ArrowSpec.
                graph.getModel().setRoot(diagram[0]);
                EditorUtils.configuration = (ConfigurationSpec) diagram[1];
            }
            // file changes only after the diagram decoded, so a failed open leaves the previous
            // file in place.
            file = chosen;
            File fmuFolder = new File(file.getAbsoluteFile().getParentFile(), "fmu");
            // Points each FMU spec at its file in the fmu folder beside the opened .dsg, where
            // save copied it.
            EditorUtils.getCellSpecs().filter(s -> s instanceof FmuSpec).forEach(s -> ((FmuSpec) s).file(new File(fmuFolder, ((FmuSpec) s).getFilename())));
            // Clears the flag that the setRoot change event just set.
            setModified(false);
        } catch (Exception e) {
            e.printStackTrace();
            EditorUtils.showErrorDialog(this, "Problem opening " + chosen.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Runs the saved graph in its own thread, with the FMUs and the CSV in the .dsg's folder.
     */
    private void run() {
        // Nothing runs when GraphChecker.graphNotCheck returns true.
        if (GraphChecker.graphNotCheck(this)) return;
        // A new or modified graph is saved first; a failed or cancelled save stops the run.
        if ((file == null || modified) && !save()) return;
        File folder = file.getAbsoluteFile().getParentFile();
        Graph dsg = MxGraphToDsg.toDaccosimGraph(this);
        // The graph's FMU paths are relative to the .dsg, so they are made absolute against its
        // folder before the engine opens them.
        dsg.nodes().stream().filter(n -> n instanceof FMU).map(n -> (FMU) n).forEach(f -> f.path(new File(folder, f.path()).getAbsolutePath()));
        // The export settings, when present, are pointed at the .dsg folder, which is where the
        // CSV is written.
        if (dsg.export() != null) dsg.export().folder(folder.getAbsolutePath());
        // The simulation runs off the Swing event thread so the window stays responsive; the
        // result dialogs are posted back to that thread.
        new Thread(() -> {
            try {
                new GraphExecutor(dsg.commit()).execute();
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Simulation finished"));
            } catch (Throwable e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> EditorUtils.showErrorDialog(this, "Simulation failed: " + e.getMessage()));
            }
        }).start();
    }

    private void exportFmu() {
        // The target file is chosen first; cancelling the chooser exports nothing.
        File chosen = choose(true, "fmu");
        if (chosen == null) return;
        DaccosimDialog dialog = new DaccosimDialog(this);
        FmuExportationDisplay display = new FmuExportationDisplay(dialog, chosen);
        dialog.setTitle("FMU export");
        dialog.add(display);
        dialog.withButtons();
        // Cancel calls the display's cancel instead of disposing the dialog.
        dialog.cancelRunnable(display::cancel);
        // A fixed size instead of pack.
        dialog.setSize(400, 150);
        dialog.setLocationRelativeTo(this);
        // This method never makes the dialog visible; everything after the setup is left to
        // display.execute.
        display.execute();
    }
}
