/*
 * Drives the Swing editor and its dialogs, the graph checker, FMU loading and FMU export from
 * tests. Blocks are added through the editor and joined with edges whose ArrowSpec gets port
 * connections. dialogsOf lets an action that opens modal dialogs run to the end: a background
 * thread records and closes each dialog. The configuration is a static in EditorUtils, so each
 * test starts from a fresh one.
 */
package eu.lanletix.editor;

import com.mxgraph.model.mxCell;
import com.mxgraph.view.mxGraph;

import eu.lanletix.MxGraphToDsg;
import eu.lanletix.SimulationProvider;
import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.VariableSpec;
import eu.lanletix.editor.views.ConfigurationDisplay;
import eu.lanletix.editor.views.ExternalOutputPropertiesDisplay;
import eu.lanletix.fmu.TestFmus;
import eu.lanletix.shell.Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Opens the editor's window: needs a display (xvfb-run on a machine without one).
class EditorTest {

    @BeforeEach
    void newConfiguration() {
        // EditorUtils holds the configuration statically. Without this reset, settings from one
        // test would leak into the next.
        EditorUtils.configuration = new ConfigurationSpec();
    }

    @Test
    void graphDrawnInTheEditorIsCheckedAndConverted() throws Exception {
        Editor editor = new Editor();
        mxGraph graph = editor.getGraphComponent().getGraph();
        mxCell input = editor.addBlock(new ExternalInputSpec());
        GainSpec gainSpec = new GainSpec();
        gainSpec.setValue("2.0");
        mxCell gain = editor.addBlock(gainSpec);
        mxCell output = editor.addBlock(new ExternalOutputSpec());
        // Only the gain's output is connected at first, so the check below fails on the gain's
        // missing input.
        connect(graph, gain, output, "output", "input_001");

        assertEquals("Some operators have no input connected", checkError(editor));

        connect(graph, input, gain, "output_001", "input");
        // graphNotCheck returns false when the graph passes.
        assertFalse(GraphChecker.graphNotCheck(editor));
        Graph dsg = MxGraphToDsg.toDaccosimGraph(editor);
        assertEquals(List.of("externalInput_0.output_001 -> gain_0.input", "gain_0.output -> externalOutput_0.input_001"),
                dsg.arrows().stream().map(a -> a.from() + " -> " + a.to()).sorted().collect(Collectors.toList()));
        // The nodes follow the order in which the blocks were added, so index 1 is the gain. Its
        // factor text "2.0" arrives as a number.
        assertEquals(2.0, ((Operator) dsg.nodes().get(1)).value());

        // a dynamic stepper whose variables name removed blocks has none left
        EditorUtils.configuration().stepperMethod("Euler");
        // An id for a block that no longer exists matches no FMU, so the filtered stepper list is
        // empty.
        EditorUtils.configuration().stepperVariables(Map.of("removed.x", 1e-3));
        assertEquals("Simulation is using a dynamic stepper but stepper variable list is empty", checkError(editor));
    }

    @Test
    void configurationKeepsWhatItsFiltersHide(@TempDir Path dir) throws Exception {
        Editor editor = new Editor();
        editor.addBlock(new FmuSpec(TestFmus.write(dir.toFile(), "Fmu1")));
        ConfigurationSpec spec = EditorUtils.configuration();
        spec.stepperMethod("Euler");
        // The step size and interpolation texts are emptied to see which of them the save still
        // checks.
        spec.stepSize("");
        spec.stepperVariables(Map.of("Fmu1.x", 1e-3));
        spec.export(true);
        spec.variablesToExport(List.of("Fmu1.y"));
        spec.interpolationData("");
        ConfigurationDisplay display = new ConfigurationDisplay(new DaccosimDialog(editor), spec);
        JTabbedPane tabs = all(display, JTabbedPane.class).get(0);
        Container exportTab = (Container) tabs.getComponentAt(1), stepperTab = (Container) tabs.getComponentAt(2);
        // The filters of both tabs get "z(", which hides every row. The "(" must be taken as plain
        // text, not as a pattern.
        all(exportTab, JTextField.class).get(0).setText("z(");
        all(stepperTab, JTextField.class).get(0).setText("z(");

        // the selectors offer what the tables lack, hidden rows included, and their filters take "(" as well
        assertEquals(List.of("Fmu1.u Fmu1.x Fmu1.der(x) Fmu1.k Fmu1.c Fmu1.tau | 1"), dialogsOf(() -> button(exportTab, "+").doClick()));
        // The stepper selector offers no rows at all.
        assertEquals(List.of(" | 0"), dialogsOf(() -> button(stepperTab, "+").doClick()));
        // Euler starts with the step size, even though its field is off
        assertEquals(List.of("The field stepSize must be a real number"), dialogsOf(display::saveForm));
        // The fifth text field of the first tab is the step size, as the stored "0.5" below shows.
        all((Container) tabs.getComponentAt(0), JTextField.class).get(4).setText("0.5");
        JTable stepperVars = all(stepperTab, JTable.class).get(0);
        // Column 1 of the first stepper row holds the variable's number. A non-number there blocks
        // saving, even though the filter hides the row.
        stepperVars.getModel().setValueAt("abc", 0, 1);
        assertEquals(List.of("Tolerance must be a double number. abc is not valid."), dialogsOf(display::saveForm));
        stepperVars.getModel().setValueAt("0.002", 0, 1);
        // the interpolation value, unused with "None", is left empty
        assertEquals(List.of(), dialogsOf(display::saveForm));
        assertEquals("0.5", spec.stepSize());
        // The table text "0.002" is stored as a Double under the same id.
        assertEquals(Map.of("Fmu1.x", 0.002), spec.stepperVariables());
    }

    @Test
    void externalOutputChecksTheRowsItsFilterHides() {
        new Editor();
        ExternalOutputSpec spec = new ExternalOutputSpec();
        spec.getInputs().add(new VariableSpec("a", "Real", "abc"));
        ExternalOutputPropertiesDisplay display = new ExternalOutputPropertiesDisplay(new DaccosimDialog(null), spec);
        // Typing "input_" hides the row "a" from view. The save must still validate it.
        all(display, JTextField.class).get(1).setText("input_");
        assertEquals(List.of("a has a value (abc) not valid for its type (Real)"), dialogsOf(display::saveForm));
    }

    @Test
    void fmuWithoutCoSimulationIsRefusedEachTime(@TempDir Path dir) throws Exception {
        // A minimal FMU whose model description declares only ModelExchange and no variables.
        Path fmu = dir.resolve("me.fmu");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fmu.toFile()))) {
            zip.putNextEntry(new ZipEntry("modelDescription.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><fmiModelDescription fmiVersion=\"2.0\" modelName=\"me\" guid=\"me\">"
                    + "<ModelExchange modelIdentifier=\"me\"/><ModelVariables/><ModelStructure/></fmiModelDescription>").getBytes());
        }
        // Tried twice, so a second request for the same file is refused too rather than passing.
        for (int i = 0; i < 2; i++)
            assertEquals("Selected file me.fmu does not support co-simulation",
                    assertThrows(DaccosimException.class, () -> SimulationProvider.getSimulation(fmu.toFile())).getMessage());
    }

    @Test
    void graphWithAnFmuBlockExportedAsAnFmuRunsInAnotherGraph(@TempDir Path dir) throws Exception {
        Editor editor = new Editor();
        mxGraph graph = editor.getGraphComponent().getGraph();
        mxCell input = editor.addBlock(new ExternalInputSpec());
        GainSpec gainSpec = new GainSpec();
        gainSpec.setValue("3.0");
        mxCell gain = editor.addBlock(gainSpec);
        mxCell fmu = editor.addBlock(new FmuSpec(TestFmus.write(dir.toFile(), "Fmu1")));
        mxCell output = editor.addBlock(new ExternalOutputSpec());
        connect(graph, input, gain, "output_001", "input");
        connect(graph, gain, fmu, "output", "u");
        connect(graph, fmu, output, "y", "input_001");
        // Exports the editor's current graph: the gain feeds the test FMU, whose output drives the
        // ExternalOutput.
        FmuExporter.exportFmu(dir.resolve("exported.fmu").toFile());

        // The exported FMU's ports carry the external blocks' variable ids. "output_001" is its
        // input and "input_001" its output.
        Files.writeString(dir.resolve("exp.dng"), String.join("\n", "ExternalInput in", "Output in u Real continuous", "InitialValue in.u 5.0",
                "FMU e exported.fmu", "Input e output_001 Real continuous", "Output e input_001 Real continuous",
                "Connection in.u e.output_001", "ConstantStepper 1", "Simulation 0 2", "Log e.input_001"));
        // Main runs the ".dng" file, and the assertion below reads the results from "exp.csv"
        // beside it.
        Main.main(new String[]{"input:" + dir.resolve("exp.dng")});
        // y = k u + c of the test FMU, k = 1 and c = 0, after the gain: 3 x 5
        assertEquals(List.of("time,e.input_001", "0.0,15.0", "1.0,15.0", "2.0,15.0"), Files.readAllLines(dir.resolve("exp.csv")));
    }

    private static void connect(mxGraph graph, mxCell from, mxCell to, String output, String input) {
        // insertEdge gives the edge an ArrowSpec value, as the cast shows. The port pair is added
        // to it as output name then input name.
        mxCell edge = (mxCell) graph.insertEdge(graph.getDefaultParent(), null, null, from, to);
        ((ArrowSpec) edge.getValue()).getConnections().add(new ArrowSpec.Connection(output, input));
    }

    /**
     * Runs the checker, which must fail, and returns the message of the error dialog it shows.
     */
    private static String checkError(Editor editor) {
        // Any number of dialogs may appear, but only the first one's text is returned.
        return dialogsOf(() -> assertTrue(GraphChecker.graphNotCheck(editor))).get(0);
    }

    /**
     * Runs the action while another thread closes each dialog that it shows, and returns what
     * they showed: a message, or the names that a selector offers, then how many show once "(" is
     * typed in its filter.
     */
    private static List<String> dialogsOf(Runnable action) {
        // Both collections are thread-safe because the closer thread and the event thread both
        // touch them.
        List<String> shown = new CopyOnWriteArrayList<>();
        Set<Window> seen = ConcurrentHashMap.newKeySet();
        // Every 50 ms the closer looks for dialogs that are newly showing. The seen set ensures
        // each is read and disposed once. Reading and disposing run on the event thread through
        // invokeLater.
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && window instanceof JDialog && seen.add(window))
                        SwingUtilities.invokeLater(() -> {
                            try {
                                shown.add(textOf((JDialog) window));
                            } catch (RuntimeException e) {
                                // A failure while reading a dialog is recorded as text, so the
                                // test's assertion shows it and the dialog is still disposed.
                                shown.add(e.toString());
                            }
                            window.dispose();
                        });
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon, so a closer that is never interrupted cannot keep the JVM alive.
        closer.setDaemon(true);
        closer.start();
        // Runs on the calling thread. A modal dialog blocks it until the closer disposes that
        // dialog.
        action.run();
        closer.interrupt();
        return shown;
    }

    private static String textOf(JDialog dialog) {
        Component content = dialog.getContentPane().getComponent(0);
        // Message dialogs give their message. Any other dialog is taken to be a selector with a
        // table.
        if (content instanceof JOptionPane) return ((JOptionPane) content).getMessage().toString();
        JTable table = all(dialog, JTable.class).get(0);
        // Column 1 holds the offered names. They are joined with spaces before the filter changes
        // the row count.
        String offered = IntStream.range(0, table.getRowCount()).mapToObj(i -> table.getValueAt(i, 1).toString()).collect(Collectors.joining(" "));
        // Typing "(" into the first field filters the table. The count after " | " shows how many
        // rows still match.
        all(dialog, JTextField.class).get(0).setText("(");
        return offered + " | " + table.getRowCount();
    }

    /**
     * Collects every descendant of the given type, depth first, through nested containers. The
     * container itself is not included.
     */
    private static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(all((Container) component, type));
        }
        return found;
    }

    private static AbstractButton button(Container container, String text) {
        // Throws NoSuchElementException when no button has exactly this text.
        return all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }
}
