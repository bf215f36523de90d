/*
 * Writes the tests' Java FMU (siani.javafmi.TestFmu) as <name>.fmu into a folder, at run time.
 * From the command line: TestFmus <folder> <name>...
 */
package eu.lanletix.fmu;

import org.javafmi.framework.FmiSimulation;
import org.javafmi.framework.ModelDescription;
import siani.javafmi.TestFmu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TestFmus {

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++)
            System.out.println(write(new File(args[0]), args[i]).getAbsolutePath());
    }

    public static File write(File dir, String name) throws IOException {
        dir.mkdirs();
        File fmu = new File(dir, name + ".fmu");
        FmiSimulation model = new TestFmu();
        String id = model.modelDescription().modelName();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(jar); InputStream in = TestFmu.class.getResourceAsStream(id + ".class")) {
            put(out, "siani/javafmi/" + id + ".class", in.readAllBytes());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fmu))) {
            put(out, "modelDescription.xml", modelDescription(model.modelDescription(), UUID.nameUUIDFromBytes(name.getBytes()).toString()).getBytes("UTF-8"));
            // JavaFMI asks for a library file although a Java FMU runs without one
            for (String library : new String[]{"linux64/%s.so", "win64/%s.dll", "darwin64/%s.dylib"})
                put(out, "binaries/" + String.format(library, id), new byte[0]);
            put(out, "resources/" + id + ".jar", jar.toByteArray());
        }
        return fmu;
    }

    private static void put(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    private static String modelDescription(ModelDescription model, String guid) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fmiModelDescription fmiVersion=\"2.0\"");
        attribute(xml, "modelName", model.modelName());
        attribute(xml, "guid", guid);
        // JavaFMI runs the class in-process only for this generation tool
        attribute(xml, "generationTool", "SIANI JavaFMI 2.4.4");
        xml.append(">\n  <CoSimulation");
        attribute(xml, "modelIdentifier", model.modelName());
        attribute(xml, "needsExecutionTool", true);
        attribute(xml, "canHandleVariableCommunicationStepSize", true);
        attribute(xml, "canGetAndSetFMUstate", model.coSimulation().canGetAndSetFMUstate());
        xml.append("/>\n  <ModelVariables>\n");
        for (ModelDescription.ScalarVariable variable : model.variables()) {
            xml.append("    <ScalarVariable");
            attribute(xml, "name", variable.name());
            attribute(xml, "valueReference", variable.valueReference());
            attribute(xml, "causality", variable.causality());
            attribute(xml, "variability", variable.variability());
            attribute(xml, "initial", variable.initial());
            xml.append(">\n      <").append(variable.getClass().getInterfaces()[0].getSimpleName().replace("Variable", ""));
            if (variable instanceof ModelDescription.RealVariable) {
                attribute(xml, "start", ((ModelDescription.RealVariable) variable).start());
                attribute(xml, "derivative", ((ModelDescription.RealVariable) variable).derivative());
            } else if (variable instanceof ModelDescription.IntegerVariable)
                attribute(xml, "start", ((ModelDescription.IntegerVariable) variable).start());
            else if (variable instanceof ModelDescription.BooleanVariable)
                attribute(xml, "start", ((ModelDescription.BooleanVariable) variable).start());
            else
                attribute(xml, "start", ((ModelDescription.StringVariable) variable).start());
            xml.append("/>\n    </ScalarVariable>\n");
        }
        xml.append("  </ModelVariables>\n  <ModelStructure>\n");
        unknowns(xml, "Outputs", model.modelStructure().outputs().unknowns());
        unknowns(xml, "Derivatives", model.modelStructure().derivatives().unknowns());
        return xml.append("  </ModelStructure>\n</fmiModelDescription>\n").toString();
    }

    private static void unknowns(StringBuilder xml, String tag, java.util.List<ModelDescription.Unknown> unknowns) {
        if (unknowns.isEmpty()) return;
        xml.append("    <").append(tag).append(">\n");
        unknowns.forEach(unknown -> xml.append("      <Unknown index=\"").append(unknown.index())
                .append("\" dependencies=\"").append(unknown.dependencies()).append("\"/>\n"));
        xml.append("    </").append(tag).append(">\n");
    }

    private static void attribute(StringBuilder xml, String name, Object value) {
        if (value != null)
            xml.append(' ').append(name).append("=\"").append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
    }
}
