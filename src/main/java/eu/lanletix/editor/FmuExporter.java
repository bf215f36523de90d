/*
 * Saves the editor's graph as an FMI 2.0 co-simulation Java FMU, which siani.javafmi.GraphFmu runs
 * with this program's engine. resources/GraphFmu.jar holds the graph (graph.dsg), its FMUs (under
 * fmu/, where the graph's paths point) and the classes the FMU needs besides Java's and JavaFMI's
 * framework, which the host gives.
 */
package eu.lanletix.editor;

import eu.lanletix.MxGraphToDsg;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.editor.specs.FmuSpec;

import siani.javafmi.GraphFmu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.javafmi.framework.FmiContainer;
import org.javafmi.framework.ModelDescription;

/**
 * exportFmu gathers the inner jar's entries, the graph first, then its FMUs, then the library
 * classes, and write packs them as one jar inside the FMU zip.
 */
public class FmuExporter {
    // A class of each library the FMU runs with, and the packages taken from them
    private static final String[] LIBRARIES = {"siani.javafmi.GraphFmu", "org.javafmi.wrapper.Simulation", "com.google.gson.Gson", "org.simpleframework.xml.core.Persister"};
    /**
     * Only files whose path in a library starts with one of these prefixes are copied, so entries
     * such as META-INF files are left out.
     */
    private static final String[] PACKAGES = {"eu/lanletix/", "siani/javafmi/", "org/javafmi/", "com/google/gson/", "org/simpleframework/"};

    public static void exportFmu(File file) throws IOException, URISyntaxException, ClassNotFoundException {
        // Reads the diagram of the editor EditorUtils holds, so an editor must exist.
        Graph graph = MxGraphToDsg.toDaccosimGraph(EditorUtils.getEditor());
        // A LinkedHashMap keeps the entries in insertion order, and the jar lists them in that
        // order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Graph.save writes to a file, so the graph goes through a temporary file whose bytes are
        // kept and which is then deleted.
        File dsg = File.createTempFile("graph", ".dsg");
        graph.save(dsg);
        entries.put(GraphFmu.GRAPH, Files.readAllBytes(dsg.toPath()));
        dsg.delete();
        for (FmuSpec fmu : EditorUtils.getCellSpecs().filter(s -> s instanceof FmuSpec).map(s -> (FmuSpec) s).collect(Collectors.toList()))
            entries.put("fmu/" + fmu.getFilename(), Files.readAllBytes(fmu.file().toPath()));
        for (String library : LIBRARIES)
            addClasses(Paths.get(Class.forName(library).getProtectionDomain().getCodeSource().getLocation().toURI()), entries);
        // The model description is built by GraphFmu.model on a new FmiContainer with the graph.
        write(file, GraphFmu.model(new FmiContainer(), graph).terminate(), entries);
    }

    private static void addClasses(Path location, Map<String, byte[]> entries) throws IOException {
        // A classes folder is walked directly; a jar is opened as a zip file system. The null
        // resource for a folder is allowed and skipped on close.
        try (FileSystem jar = Files.isDirectory(location) ? null : FileSystems.newFileSystem(location, (ClassLoader) null);
             Stream<Path> files = Files.walk(jar == null ? location : jar.getPath("/"))) {
            Path root = jar == null ? location : jar.getPath("/");
            for (Path path : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names must use '/', so a Windows path such as eu\lanletix\Editor.class
                // becomes eu/lanletix/Editor.class.
                String name = root.relativize(path).toString().replace('\\', '/');
                // putIfAbsent keeps the first copy of a class found in several libraries and never
                // replaces the graph or FMU entries.
                if (Arrays.stream(PACKAGES).anyMatch(name::startsWith)) entries.putIfAbsent(name, Files.readAllBytes(path));
            }
        }
    }

    /**
     * Writes a Java FMU: its model description, the jar of its class (siani/javafmi/<modelName>)
     * and of all it needs, as resources/<modelName>.jar, and empty libraries.
     */
    public static void write(File fmu, ModelDescription model, Map<String, byte[]> jarEntries) throws IOException {
        // The inner jar is built in memory because it becomes a single entry of the FMU zip.
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Closing the stream writes the jar's central directory, which must happen before its
        // bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(jar)) {
            for (Map.Entry<String, byte[]> entry : jarEntries.entrySet()) put(out, entry.getKey(), entry.getValue());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fmu))) {
            put(out, "modelDescription.xml", modelDescription(model).getBytes(StandardCharsets.UTF_8));
            // JavaFMI asks for a library file although a Java FMU runs without one
            for (String library : new String[]{"linux64/%s.so", "win64/%s.dll", "darwin64/%s.dylib"})
                put(out, "binaries/" + String.format(library, model.modelName()), new byte[0]);
            // The jar is named after the model, under resources as a Java FMU expects.
            put(out, "resources/" + model.modelName() + ".jar", jar.toByteArray());
        }
    }

    private static void put(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        // Each name is written once; the map keys are unique, and ZipOutputStream rejects a
        // repeated entry name.
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    private static String modelDescription(ModelDescription model) {
        // The XML is built by hand; attribute drops null values, so absent fields leave no
        // attribute.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fmiModelDescription fmiVersion=\"2.0\"");
        attribute(xml, "modelName", model.modelName());
        // A new random GUID on each export.
        attribute(xml, "guid", UUID.randomUUID());
        // JavaFMI runs the class in-process only for this generation tool
        attribute(xml, "generationTool", "SIANI JavaFMI 2.4.4");
        xml.append(">\n  <CoSimulation");
        attribute(xml, "modelIdentifier", model.modelName());
        // Declares that the FMU needs an execution tool to run.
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
            // The element name comes from the first interface of the variable's class with
            // "Variable" removed, so a RealVariable gives <Real.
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

    private static void unknowns(StringBuilder xml, String tag, List<ModelDescription.Unknown> unknowns) {
        // An empty list leaves out the whole element, for example no Derivatives when there are
        // none.
        if (unknowns.isEmpty()) return;
        xml.append("    <").append(tag).append(">\n");
        // The dependencies are written with their toString form.
        unknowns.forEach(unknown -> xml.append("      <Unknown index=\"").append(unknown.index())
                .append("\" dependencies=\"").append(unknown.dependencies()).append("\"/>\n"));
        xml.append("    </").append(tag).append(">\n");
    }

    private static void attribute(StringBuilder xml, String name, Object value) {
        // "&" is escaped first so the entities added next are not escaped again: a<"b" becomes
        // a&lt;&quot;b&quot;.
        if (value != null)
            xml.append(' ').append(name).append("=\"").append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
    }
}
