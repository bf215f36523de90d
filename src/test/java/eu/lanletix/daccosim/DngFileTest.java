/*
 * Checks the ".dng" text format, reading it with importDng and writing it with exportDng. Export
 * text read back must export the same text again. Bad lines must fail with a DaccosimException
 * naming their 1-based line. A graph saved as ".dsg" and loaded with Graph.from must export the
 * same text as the graph it came from.
 */
package eu.lanletix.daccosim;

import eu.lanletix.daccosim.view.Graph;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DngFileTest {
    /**
     * One sample that uses nodes, ports with flow, a static FMU with a quoted path containing a
     * space, connections, solver settings, logging and a pipeline.
     */
    static final String DNG = String.join("\n",
            "ExternalInput in",
            "Output in u Real continuous",
            "InitialValue in.u 2.0",
            "Gain g Real 3.0",
            "Input g input Real continuous",
            "Output g output Real continuous",
            "FMU f \"my fmus/test.fmu\" static",
            "Input f u Real continuous flow",
            "Output f y Real continuous",
            "ExternalOutput out",
            "Input out y Real continuous",
            "Connection in.u g.input",
            "Connection g.output f.u",
            "Connection f.y out.y",
            "NewtonRaphsonInitializer 20 1e-6",
            "EulerStepper 0.9",
            "StepperVariable f.y 0.01",
            "Simulation 0 5",
            "Export ; , 0.5",
            "Log g.output out.y",
            "Pipeline g@f");

    @Test
    void exportedTextReadsBackToTheSameGraph() {
        // The first export normalizes the text, so only the second round trip has to match
        // exactly. "1e-6" comes back as "1.0E-6" in Double's usual text form.
        String text = new String(DngFile.exportDng(DngFile.importDng(DNG)));
        assertEquals(text, new String(DngFile.exportDng(DngFile.importDng(text))));
        assertTrue(text.contains("FMU f \"my fmus/test.fmu\" static\n"));
        assertTrue(text.contains("NewtonRaphsonInitializer 20 1.0E-6\n"));
        assertTrue(text.contains("Input f u Real continuous flow\n"));
    }

    @Test
    void mistakesStopWithTheLineNumber() {
        assertEquals("Problem in line 1. nope node is not defined or it is used before its definition",
                assertThrows(DaccosimException.class, () -> DngFile.importDng("Connection nope.y g.input")).getMessage());
        // An Integer port with continuous variability is refused on the line that declares it.
        assertTrue(assertThrows(DaccosimException.class, () -> DngFile.importDng("ExternalOutput out\nInput out y Integer continuous"))
                .getMessage().startsWith("Problem in line 2. y has a variability (continuous) not valid"));
        assertTrue(assertThrows(DaccosimException.class, () -> DngFile.importDng("Adder a Real\nFoo a"))
                .getMessage().startsWith("Problem in line 2. Definition Foo does not exist"));
    }

    @Test
    void dsgFileKeepsNodesValuesAndSettings(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        File dsg = dir.resolve("g.dsg").toFile();
        // Saves through the view Graph that importDng returns. Reading it back must lose nothing
        // the text export shows.
        DngFile.importDng(DNG).save(dsg);
        Graph graph = Graph.from(dsg);
        assertEquals(new String(DngFile.exportDng(DngFile.importDng(DNG))), new String(DngFile.exportDng(graph)));
        // The saved file names each node's view class under a "CLASSNAME" key.
        assertTrue(Files.readString(dsg.toPath()).contains("\"CLASSNAME\": \"eu.lanletix.daccosim.view.FMU\""));
    }
}
