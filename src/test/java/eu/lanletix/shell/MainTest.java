/*
 * Runs the shell's Main end to end through its files: run writes the test FMU as Fmu1.fmu into a
 * temporary folder, writes a model text as a .dng file, calls Main.main with an input: option and
 * any extra options, then reads the CSV that Main leaves beside the model. The tests check the
 * values the blocks compute, co-initialization of an algebraic loop, Euler step sizes, and runs
 * started from .dsg, .simx and .dcs inputs.
 */
package eu.lanletix.shell;

import eu.lanletix.fmu.TestFmus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.lanletix.daccosim.DngFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    /**
     * Traced with in.u = 2: g gives 3*2 = 6, o gives 6+1 = 7, a gives 7+2 = 9, m gives 9*2 = 18,
     * and f gives k*u + c = 2*18 + 0 = 36, which reaches out.y. The trailing empty string makes
     * the joined text end in a newline, so the text each test appends starts on its own line.
     */
    static final String BLOCKS = String.join("\n",
            "ExternalInput in", "Output in u Real continuous", "InitialValue in.u 2.0",
            "Gain g Real 3.0", "Input g input Real continuous", "Output g output Real continuous",
            "Offset o Real 1.0", "Input o input Real continuous", "Output o output Real continuous",
            "Adder a Real", "Input a input_0 Real continuous", "Input a input_1 Real continuous", "Output a output Real continuous",
            "Multiplier m Real", "Input m input_0 Real continuous", "Input m input_1 Real continuous", "Output m output Real continuous",
            "FMU f Fmu1.fmu", "Input f u Real continuous", "Output f y Real continuous", "Variable f k Real fixed",
            "InitialValue f.k 2.0 beforeInit",
            "ExternalOutput out", "Input out y Real continuous",
            "Connection in.u g.input", "Connection g.output o.input", "Connection o.output a.input_0", "Connection in.u a.input_1",
            "Connection a.output m.input_0", "Connection in.u m.input_1", "Connection m.output f.u", "Connection f.y out.y", "");

    /**
     * The FMU is rewritten on every call, and the model text must name it Fmu1.fmu; the CSV is
     * expected at <name>.csv in the same folder.
     */
    static List<String> run(Path dir, String name, String text, String... options) throws Exception {
        TestFmus.write(dir.toFile(), "Fmu1");
        File dng = dir.resolve(name + ".dng").toFile();
        Files.writeString(dng.toPath(), text);
        String[] args = new String[options.length + 1];
        args[0] = "input:" + dng.getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        Main.main(args);
        return Files.readAllLines(dir.resolve(name + ".csv"));
    }

    @Test
    void dngRunWritesWhatTheBlocksCompute(@TempDir Path dir) throws Exception {
        // Export ; , gives ';' between columns and a decimal comma, as in "2,0". Steps of 0.5 over
        // 0 to 2 give rows at 0, 0.5, 1, 1.5 and 2, which with the header makes 6 lines.
        List<String> csv = run(dir, "model", BLOCKS + "ConstantStepper 0.5\nSimulation 0 2\nExport ; ,\nLog g.output o.output a.output m.output f.y out.y");
        assertEquals("time;g.output;o.output;a.output;m.output;f.y;out.y", csv.get(0));
        assertEquals("2,0;6,0;7,0;9,0;18,0;36,0;36,0", csv.get(csv.size() - 1));
        assertEquals(6, csv.size());
    }

    /**
     * f1 computes y = 0.5*u + 1 and f2 computes y = 0.5*u, since its c keeps its start value 0.
     * Each feeds the other's input, so the outputs at time 0 depend on each other.
     */
    static final String LOOP = String.join("\n",
            "FMU f1 Fmu1.fmu", "Input f1 u Real continuous", "Output f1 y Real continuous", "Variable f1 c Real fixed", "Variable f1 k Real fixed",
            "InitialValue f1.c 1.0 beforeInit", "InitialValue f1.k 0.5 beforeInit",
            "FMU f2 Fmu1.fmu", "Input f2 u Real continuous", "Output f2 y Real continuous", "Variable f2 k Real fixed",
            "InitialValue f2.k 0.5 beforeInit", "Connection f1.y f2.u", "Connection f2.y f1.u",
            "ConstantStepper 1", "Simulation 0 2", "Export , . 0.5", "Log f1.y f2.y", "Pipeline f1@f2", "");

    @Test
    void coInitializationSettlesAnAlgebraicLoop(@TempDir Path dir) throws Exception {
        // y1 = 0.5 u1 + 1, y2 = 0.5 y1: y1 = 4/3
        for (String method : new String[]{"NewtonRaphson", "IterativePropagation"}) {
            // Options given after input: are passed to Main alongside the model's own
            // IterativePropagationInitializer line. first[1] is f1.y in the row for time 0.
            String[] first = run(dir, "loop", LOOP + "IterativePropagationInitializer 3 1e-9", "initializer:" + method, "maxIterations:60").get(1).split(",");
            assertEquals(4.0 / 3, Double.parseDouble(first[1]), 1e-6, method);
        }
        // The steps are 1 s long, yet rows appear at 0, 0.5, 1, 1.5 and 2.
        assertEquals(6, run(dir, "loop", LOOP).size(), "a header and one row every 0.5 s of interpolation");
        // a constant output stays constant inside the first step too
        assertEquals("0.25,2.0", run(dir, "flat", "FMU f Fmu1.fmu\nOutput f y Real continuous\nVariable f c Real fixed\nInitialValue f.c 2.0 beforeInit\n"
                + "ConstantStepper 0.5\nSimulation 0 2\nExport , . 0.25\nLog f.y").get(2));
    }

    @Test
    void eulerTakesSmallStepsInTheFastPhase(@TempDir Path dir) throws Exception {
        // With u = 0, y is 0, so x starts at 1 and decays as dx/dt = -10x. Its derivative is
        // largest at the start and shrinks as x nears zero.
        List<String> csv = run(dir, "euler", "FMU f Fmu1.fmu\nOutput f x Real continuous\nEulerStepper 0.9\nStepperVariable f.x 0.001\nSimulation 0 2\nLog f.x");
        double early = Double.parseDouble(csv.get(2).split(",")[0]);
        double late = 2 - Double.parseDouble(csv.get(csv.size() - 2).split(",")[0]);
        // early is the time of the second data row; late is the gap between the last two rows.
        assertTrue(early < 0.01 && late > 0.1, early + " " + late);
        assertEquals(Math.exp(-20), Double.parseDouble(csv.get(csv.size() - 1).split(",")[1]), 1e-4);
    }

    @Test
    void dsgSimxAndDcsInputsRun(@TempDir Path dir) throws Exception {
        run(dir, "loop", LOOP);
        // Converts the .dng into a .dsg file that the later runs read.
        DngFile.importDng(dir.resolve("loop.dng").toFile()).save(dir.resolve("loop.dsg").toFile());
        // The .simx archive bundles the .dsg with the FMU file it names.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("pack.simx").toFile()))) {
            for (String name : new String[]{"loop.dsg", "Fmu1.fmu"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(dir.resolve(name)));
            }
        }
        // Each line of the .dcs describes one run. They write pack.csv and loop.csv, each named
        // after its input file.
        Files.writeString(dir.resolve("runs.dcs"), "input:" + dir.resolve("pack.simx") + "\ninput:" + dir.resolve("loop.dsg") + " stepSize:0.25 initializer:NewtonRaphson\n");
        Main.main(new String[]{"input:" + dir.resolve("runs.dcs")});
        // Without co-initialization the loop starts from u1 = 0; the second line's own option co-initializes it.
        assertEquals("0.0,1.25,0.625", Files.readAllLines(dir.resolve("pack.csv")).get(1));
        assertEquals(4.0 / 3, Double.parseDouble(Files.readAllLines(dir.resolve("loop.csv")).get(1).split(",")[1]), 1e-6);
    }
}
