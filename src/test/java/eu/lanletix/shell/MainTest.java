package eu.lanletix.shell;

import eu.lanletix.fmu.TestFmus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {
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
        List<String> csv = run(dir, "model", BLOCKS + "ConstantStepper 0.5\nSimulation 0 2\nExport ; ,\nLog g.output o.output a.output m.output f.y out.y");
        assertEquals("time;g.output;o.output;a.output;m.output;f.y;out.y", csv.get(0));
        assertEquals("2,0;6,0;7,0;9,0;18,0;36,0;36,0", csv.get(csv.size() - 1));
        assertEquals(6, csv.size());
    }
}
