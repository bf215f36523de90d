/*
 * Writes the tests' Java FMU (siani.javafmi.TestFmu) as <name>.fmu into a folder, at run time.
 * From the command line: TestFmus <folder> <name>...
 */
package eu.lanletix.fmu;

import eu.lanletix.editor.FmuExporter;
import siani.javafmi.TestFmu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class TestFmus {

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++)
            System.out.println(write(new File(args[0]), args[i]).getAbsolutePath());
    }

    public static File write(File dir, String name) throws IOException {
        dir.mkdirs();
        File fmu = new File(dir, name + ".fmu");
        try (InputStream in = TestFmu.class.getResourceAsStream("TestFmu.class")) {
            FmuExporter.write(fmu, new TestFmu().modelDescription(), Map.of("siani/javafmi/TestFmu.class", in.readAllBytes()));
        }
        return fmu;
    }
}
