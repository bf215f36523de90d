package eu.lanletix.editor;

import com.mxgraph.model.mxCell;
import com.mxgraph.view.mxGraph;

import eu.lanletix.MxGraphToDsg;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.fmu.TestFmus;
import eu.lanletix.shell.Main;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Opens the editor's window: needs a display (xvfb-run on a machine without one).
class EditorTest {

    @Test
    void graphDrawnInTheEditorIsCheckedAndConverted() throws Exception {
        Editor editor = new Editor();
        mxGraph graph = editor.getGraphComponent().getGraph();
        mxCell input = editor.addBlock(new ExternalInputSpec());
        GainSpec gainSpec = new GainSpec();
        gainSpec.setValue("2.0");
        mxCell gain = editor.addBlock(gainSpec);
        mxCell output = editor.addBlock(new ExternalOutputSpec());
        connect(graph, gain, output, "output", "input_001");

        assertEquals("Some operators have no input connected", checkError(editor));

        connect(graph, input, gain, "output_001", "input");
        assertFalse(GraphChecker.graphNotCheck(editor));
        Graph dsg = MxGraphToDsg.toDaccosimGraph(editor);
        assertEquals(List.of("externalInput_0.output_001 -> gain_0.input", "gain_0.output -> externalOutput_0.input_001"),
                dsg.arrows().stream().map(a -> a.from() + " -> " + a.to()).sorted().collect(Collectors.toList()));
        assertEquals(2.0, ((Operator) dsg.nodes().get(1)).value());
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
        FmuExporter.exportFmu(dir.resolve("exported.fmu").toFile());

        Files.writeString(dir.resolve("exp.dng"), String.join("\n", "ExternalInput in", "Output in u Real continuous", "InitialValue in.u 5.0",
                "FMU e exported.fmu", "Input e output_001 Real continuous", "Output e input_001 Real continuous",
                "Connection in.u e.output_001", "ConstantStepper 1", "Simulation 0 2", "Log e.input_001"));
        Main.main(new String[]{"input:" + dir.resolve("exp.dng")});
        // y = k u + c of the test FMU, k = 1 and c = 0, after the gain: 3 x 5
        assertEquals(List.of("time,e.input_001", "0.0,15.0", "1.0,15.0", "2.0,15.0"), Files.readAllLines(dir.resolve("exp.csv")));
    }

    private static void connect(mxGraph graph, mxCell from, mxCell to, String output, String input) {
        mxCell edge = (mxCell) graph.insertEdge(graph.getDefaultParent(), null, null, from, to);
        ((ArrowSpec) edge.getValue()).getConnections().add(new ArrowSpec.Connection(output, input));
    }

    /**
     * Runs the checker, which must fail, and returns the message of the error dialog it shows,
     * closing that dialog.
     */
    private static String checkError(Editor editor) {
        String[] message = new String[1];
        Thread closer = new Thread(() -> {
            while (message[0] == null) {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && window instanceof JDialog) {
                        message[0] = ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage().toString();
                        SwingUtilities.invokeLater(window::dispose);
                    }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
        assertTrue(GraphChecker.graphNotCheck(editor));
        return message[0];
    }
}
