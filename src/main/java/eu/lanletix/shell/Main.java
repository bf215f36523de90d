/*
 * Runs co-simulation graphs from the command line: "key:value" arguments are parsed into a map,
 * the input file is loaded by its extension, option overrides are applied, and each resulting
 * graph is committed and executed in turn. The .simx and .dngx archives are unzipped into
 * temporary directories that a shutdown hook deletes. A .dcs file holds one argument line per run
 * and yields its graphs lazily. The threading mode and output buffer size are global settings, and
 * main sets workingDirectory before any graph is loaded because checkPaths reads it.
 */
package eu.lanletix.shell;

import eu.lanletix.daccosim.CoInitializer;
import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DngFile;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.Stepper;
import eu.lanletix.daccosim.exporters.NormalExporter;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.javafmi.kernel.Unzipper;

public class Main {
    private static File file;
    /**
     * Directory of the main input file; checkPaths makes it the export folder, so every run listed
     * in a .dcs file exports beside the .dcs file itself.
     */
    private static File workingDirectory;

    public static void main(String[] args) {
        Map<String, String> argMap = toMap(args);
        if (!argMap.containsKey("input")) {
            System.out.println("Path to .dng .dsg .simx or .dngx file must be provided in argument 'input'");
            return;
        }
        file = new File(argMap.get("input"));
        workingDirectory = file.getAbsoluteFile().getParentFile();
        setThreadingMode(argMap);
        setOutputBuffer(argMap);
        // For a .dcs input, each graph is imported only when the loop asks for it, so one run
        // finishes before the next model is read.
        for (Graph graph : getGraphs(argMap)) {
            GraphExecutor executor = new GraphExecutor(graph.commit());
            executor.debugMode(Boolean.parseBoolean(argMap.getOrDefault("debugMode", "false")));
            executor.execute();
        }
    }

    private static Iterable<Graph> getGraphs(Map<String, String> argMap) {
        File file = new File(argMap.get("input"));
        String filename = file.getName().toLowerCase();
        // The extension test is case-insensitive and has no dot, so "a.DNG" matches "dng" while
        // "a.dngx" does not; any other extension, such as .dsg, falls through to Graph.from.
        return  filename.endsWith("dng") ? Collections.singletonList(importDng(argMap, file)) :
                filename.endsWith("simx") ? Collections.singletonList(importSimx(file, argMap)) :
                        filename.endsWith("dngx") ? Collections.singletonList(importDngx(file, argMap)) :
                                filename.endsWith("dcs") ? importDcs(file) : Collections.singletonList(from(file, argMap));
    }

    private static Graph from(File file, Map<String, String> argMap) {
        return configure(argMap, checkPaths(file, Graph.from(file)));
    }

    private static Graph importDng(Map<String, String> argMap, File file) {
        return configure(argMap, checkPaths(file, DngFile.importDng(file)));
    }

    private static Graph configure(Map<String, String> argMap, Graph graph) {
        File file = new File(argMap.get("input"));
        // The default prefix comes from the input argument's name, not the unpacked file, so
        // "plant.simx" gives "plant".
        if (graph.export().prefix().isEmpty())
            graph.export().prefix(file.getName().substring(0, file.getName().lastIndexOf(".")));
        if (argMap.containsKey("initializer"))
            graph.settings().coInitialization().method(CoInitializer.Method.valueOf(argMap.get("initializer")));
        if (argMap.containsKey("tolerance"))
            graph.settings().coInitialization().residualsTolerance(Double.parseDouble(argMap.get("tolerance")));
        if (argMap.containsKey("maxIterations"))
            graph.settings().coInitialization().maxIterations(Integer.parseInt(argMap.get("maxIterations")));
        if (argMap.containsKey("stepper"))
            graph.settings().stepper().method(Stepper.Method.valueOf(argMap.get("stepper")));
        if (argMap.containsKey("stepSize"))
            graph.settings().stepper().stepSize(Double.parseDouble(argMap.get("stepSize")));
        return graph;
    }

    private static Iterable<Graph> importDcs(File file) {
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            // A one-element array lets the anonymous iterator change the counter; it sits outside
            // the lambda, so every iterator shares it and the Iterable can be walked only once.
            final int[] index = {0};
            return  () -> new Iterator<Graph>() {
                @Override
                public boolean hasNext() {
                    return index[0] < lines.size();
                }

                @Override
                public Graph next() {
                    // Each line is tokenised like a shell command and then parsed like the real
                    // arguments, so it needs its own input entry.
                    Map<String ,String> map = toMap(splitLine(lines.get(index[0])));
                    if (map.size() > 1) {
                        String parameters = map.entrySet().stream().filter(e -> !e.getKey().equals("input")).map(e -> "\t" + e.getKey() + ": " + e.getValue()).collect(Collectors.joining("\n"));
                        GraphExecutor.logger().info("Executing graph overriding the following options: " + map.get("input") + "\n" + parameters);
                    }
                    // The counter moves on before the graph loads, so a line that fails to load is
                    // not retried on the next call.
                    ++index[0];
                    // Going back through getGraphs lets a line name any supported format,
                    // including another .dcs file.
                    return getGraphs(map).iterator().next();
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void setOutputBuffer(Map<String, String> argMap) {
        // The value is in kilobytes: the default "8" gives 8192 and "32" gives 32768.
        NormalExporter.BufferSize = 1024 * Integer.parseInt(argMap.getOrDefault("outputBuffer", "8"));
    }

    private static void setThreadingMode(Map<String, String> argMap) {
        // Only the exact string "false" turns on single-thread mode; any other value leaves
        // multithreading on.
        if (argMap.getOrDefault("multithreaded", "true").equals("false"))
            eu.lanletix.daccosim.Iterator.forceSingleThread();
    }

    private static Map<String, String> toMap(String[] args) {
        try {
            // The split happens at the first colon only, so "input:C:/sims/a.dng" keeps
            // "C:/sims/a.dng" whole. An argument with no colon or a repeated key throws, which is
            // caught here, and the empty map then makes main report the missing input.
            return Arrays.stream(args).collect(Collectors.toMap(s -> s.split(":", 2)[0], s -> s.split(":", 2)[1]));
        } catch (Throwable e) {
            System.out.println(
                    "Arguments are not well formatted. Example: input:file.dngx multithreaded:false." +
                            " Options available\n" +
                            "\t input:<file.simx/dngx>\n" +
                            "\t multithreaded:<true/false>" +
                            "\t debugMode:<true/false>" +
                            "\t outputBuffer:32 (expressed in KB)" +
                            "\t initializer:IterativePropagation" +
                            "\t tolerance:1e-5" +
                            "\t maxIterations:20" +
                            "\t stepper:ConstantStep" +
                            "\t stepSize:10");
            return Collections.emptyMap();
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static Graph importSimx(File file, Map<String, String> argMap) {
        try {
            GraphExecutor.logger().info("Loading simx");
            Path directory = Files.createTempDirectory("simx");
            new Unzipper(file).unzipAll(directory.toFile());
            // listFiles does not recurse, so the .dsg file must sit at the top level of the
            // archive; if several do, the first in listing order is used.
            File dsgFile = Arrays
                    .stream(Objects.requireNonNull(directory.toFile().listFiles()))
                    .filter(f -> f.getName().endsWith(".dsg"))
                    .findFirst()
                    .orElseThrow(() -> new DaccosimException("Simx file format is invalid. Simx file must contain a .dsg file"));
            // The hook removes the unpacked FMUs only when the JVM exits, because the graph keeps
            // pointing into this directory while it runs.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> org.javafmi.kernel.Files.deleteAll(directory.toFile())));
            GraphExecutor.logger().info("simx loaded");
            return configure(argMap, checkPaths(dsgFile, Graph.from(dsgFile)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static Graph importDngx(File file, Map<String, String> argMap) {
        try {
            GraphExecutor.logger().info("Unzipping DNGX");
            Path directory = Files.createTempDirectory("dngx");
            new Unzipper(file).unzipAll(directory.toFile());
            File dngFile = Arrays
                    .stream(Objects.requireNonNull(directory.toFile().listFiles()))
                    .filter(f -> f.getName().endsWith(".dng"))
                    .findFirst().orElse(null);
            if (dngFile == null) throw new DaccosimException("Dng file not found in " + file.getAbsolutePath());
            GraphExecutor.logger().info("DNGX unzipped");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> org.javafmi.kernel.Files.deleteAll(directory.toFile())));
            // A single-thread scheduler logs every 30 seconds while the archive is being imported,
            // and shutdownNow stops it once the graph is built.
            ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
            service.scheduleAtFixedRate(() -> GraphExecutor.logger().info("Reading dng file "), 30, 30, TimeUnit.SECONDS);
            Graph graph = DngFile.importDng(dngFile);
            service.shutdownNow();
            return configure(argMap, checkPaths(dngFile, graph));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Graph checkPaths(File file, Graph graph) {
        // If even one FMU path is absolute, no path is rewritten and the export folder stays as it
        // was loaded.
        if (filesAreAbsolute(graph)) return graph;
        graph
                .nodes()
                .stream()
                .filter(n -> n instanceof FMU)
                .map(n -> (FMU) n)
                .forEach(f -> f.path(new File(file.getParentFile(), f.path()).getAbsolutePath()));
        // An export section is created if it is missing, so the folder can always be set.
        if (graph.export() == null) graph.export(new String[0]);
        graph.export().folder(workingDirectory.getAbsolutePath());
        return graph;
    }

    private static boolean filesAreAbsolute(Graph graph) {
        return graph
                .nodes()
                .stream()
                .filter(n -> n instanceof FMU)
                .map(n -> (FMU) n)
                .anyMatch(f -> new File(f.path()).isAbsolute());
    }

    private static String[] splitLine(String line) {
        List<String> result = new ArrayList<>();
        // Group 1 takes a double-quoted token without its quotes and group 2 takes a run of
        // non-space characters; the group that did not match is null and is filtered out below.
        // The quotes must wrap the whole argument: "\"input:my file.dng\" stepSize:5" gives
        // ["input:my file.dng", "stepSize:5"].
        Matcher matcher = Pattern.compile("\"([^\"]+)\"|\\s*([^\\s\"]+)\\s*").matcher(cleanLine(line));
        while (matcher.find()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                result.add(matcher.group(i));
            }
        }
        return result.stream().filter(Objects::nonNull).toArray(String[]::new);
    }

    private static String cleanLine(String line) {
        return line.replaceAll("//.*|(?s)/\\*.*?\\*/", "").trim();
    }
}
