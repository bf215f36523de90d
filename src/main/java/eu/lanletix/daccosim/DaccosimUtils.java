/*
 * Builds a text report of a co-simulation graph's settings, reads FMU model descriptions through a
 * per-file cache, and offers small helpers for streams, value comparison and arrow grouping.
 * printParameters calls the writer helpers in a fixed order, and each appends lines of the form
 * "\n\tname: value" to one shared StringBuilder. The model-description cache is a static map
 * shared by all callers. Its key combines a file's absolute path with its last-modified time, so a
 * rewritten file is unzipped and parsed again under a new key.
 */
package eu.lanletix.daccosim;

import eu.lanletix.daccosim.exporters.NormalExporter;
import eu.lanletix.daccosim.model.Arrow;
import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.Variable;
import eu.lanletix.daccosim.model.nodes.v2.FMULocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.javafmi.kernel.Files;
import org.javafmi.kernel.Unzipper;
import org.javafmi.modeldescription.ModelDescription;
import org.javafmi.modeldescription.ModelDescriptionDeserializer;
import org.javafmi.proxy.ModelDescriptionPeeker;

public class DaccosimUtils {
	public static final String VERSION = "v2.5.1-SNAPSHOT";
	public static final String DATE = "04-08-2021";
	public static final String YEAR = "2021";
	public static final String SysVarResetFromMaster = "__resetFromMaster";

	/**
	 * Keyed by fmuFileId; entries are never removed, and only FMI 2.0 descriptions that support
	 * co-simulation are stored.
	 */
	private static Map<String, ModelDescription> cache = new HashMap<>();

	/**
	 * Sections appear in this order: header, time bounds, co-initialization, stepper, threading,
	 * export, and debug metrics only when debugMode is set.
	 */
	static String printParameters(Graph graph, File outputFile, boolean debugMode) {
		StringBuilder builder = new StringBuilder();
		writeVar(builder, "Daccosim NG " + YEAR, "version " + VERSION + " released " + DATE);
		writeTimeBounds(graph, builder);
		writeCoInit(graph, builder);
		writeStepper(graph, builder);
		writeMultithread(builder);
		writeExport(graph, outputFile, builder);
		if (debugMode) writeDebugModeMetrics(graph, builder);
		return builder.toString();
	}

	private static void writeDebugModeMetrics(Graph graph, StringBuilder builder) {
		// distinctFmus works as a "not yet printed" set. Each path is removed after its first
		// block, so several nodes sharing one FMU file print only once; three nodes with two
		// distinct paths give "2 - 3" and two FMU blocks.
		List<FMULocal> allFmus = graph.nodes().stream().filter(n -> n instanceof FMULocal).map(n -> (FMULocal) n).collect(Collectors.toList());
		Set<String> distinctFmus = allFmus.stream().map(FMULocal::path).collect(Collectors.toSet());
		writeVar(builder, "Nb FMUs (distinct - all)", distinctFmus.size() + " - " + allFmus.size());
		for (FMULocal fmu : allFmus) {
			if (!distinctFmus.contains(fmu.path())) continue;
			distinctFmus.remove(fmu.path());
			writeVar(builder, "FMU", new File(fmu.path()).getName());
			writeVar(builder, "	Inputs", fmu.inputs().size());
			writeVar(builder, "	Outputs", fmu.outputs().size());
			ModelDescription description = getModelDescription(new File(fmu.path()));
			// Counts model variables whose causality is "local", read from the cached model
			// description.
			writeVar(builder, "	Internal", Arrays.stream(description.getModelVariables()).filter(s -> s.getCausality().equals("local")).count());
			// A variable counts as a differential equation when its name starts with "der(".
			writeVar(builder, "	Differential Equations", Arrays.stream(description.getModelVariables()).filter(s -> s.getName().startsWith("der(")).count());
		}
		if (graph.export() != null) writeVar(builder, "Number of Logged variables", graph.export().variables().size());
		// Only arrows whose source and target are both FMUProxy nodes are counted.
		writeVar(builder, "Number of FMU-to-FMU connections", graph.arrows().stream().filter(a -> a.fromNode() instanceof FMUProxy && a.toNode() instanceof FMUProxy).count());
	}

	private static void writeExport(Graph graph, File outputFile, StringBuilder builder) {
		// The whole export section is skipped when there is no export or it logs no variables.
		if (graph.export() == null || graph.export().variables().isEmpty()) return;
		writeVar(builder, "Output buffer size", NormalExporter.BufferSize);
		writeVar(builder, "CSV cell separator", graph.export().cellSeparator());
		writeVar(builder, "CSV decimal separator", graph.export().decimalSeparator());
		writeVar(builder, "Output file", outputFile.getAbsolutePath());
		// An interval of exactly 0.0 is treated as "no interpolation" and is not printed.
		if (graph.export().interpolationInterval() != 0.0)
			writeVar(builder, "Interpolation interval", graph.export().interpolationInterval());
	}

	private static void writeMultithread(StringBuilder builder) {
		// Loading is always reported as single-threaded; stepping and termination report true only
		// in Iterator mode MC.
		writeVar(builder, "Loading multithreaded ", "false");
		writeVar(builder, "Stepping multithreaded ", Iterator.mode() == Iterator.Mode.MC);
		writeVar(builder, "Termination multithreaded ", Iterator.mode() == Iterator.Mode.MC);
	}

	private static void writeStepper(Graph graph, StringBuilder builder) {
		Graph.Settings.Stepper stepper = graph.settings().stepper();
		Stepper.Method method = stepper.method();
		writeVar(builder, "Stepper method", labelOf(method));
		// StepSize is shown only for ConstantStep, SafetyFactor for every other method, and Order
		// only for AdamsBashforth.
		if (method.equals(Stepper.Method.ConstantStep)) writeVar(builder, "StepSize", stepper.stepSize());
		if (!method.equals(Stepper.Method.ConstantStep)) writeVar(builder, "SafetyFactor", stepper.safetyFactor());
		if (method.equals(Stepper.Method.AdamsBashforth)) writeVar(builder, "Order", stepper.order());
		// Static FMUs are listed by node id and joined with ", ".
		List<String> staticFmus = graph.nodes().stream().filter(f -> f instanceof FMUProxy && ((FMUProxy) f).static_()).map(GraphNode::id).collect(Collectors.toList());
		if (!staticFmus.isEmpty()) writeVar(builder, "Static fmus", String.join(", ", staticFmus));
		writeVar(builder, "Transmit derivatives", graph.settings().stepper().transmitDerivatives());
	}

	private static String labelOf(Stepper.Method method) {
		// Only AdamsBashforth gets a spaced label; every other method prints its enum name.
		return method == Stepper.Method.AdamsBashforth ? "Adams Bashforth" : method.name();
	}

	private static void writeCoInit(Graph graph, StringBuilder builder) {
		if (graph.settings().isCoInitialized()) {
			writeVar(builder, "CoInit method", labelOf(graph.settings().coInitialization().method()));
			writeVar(builder, "CoInit max iterations", graph.settings().coInitialization().maxIterations());
			writeVar(builder, "CoInit tolerance", graph.settings().coInitialization().residualsTolerance());
		}
	}

	private static String labelOf(CoInitializer.Method method) {
		// Any method other than IterativePropagation is labelled Newton-Raphson.
		return method == CoInitializer.Method.IterativePropagation ? "Iterative Propagation" : "Newton-Raphson";
	}

	private static void writeTimeBounds(Graph graph, StringBuilder builder) {
		writeVar(builder, "Start time", graph.settings().startTime());
		writeVar(builder, "Stop time", graph.settings().stopTime());
	}

	private static void writeVar(StringBuilder builder, String varName, Object value) {
		// The newline comes before each entry, so the report starts with a line break and has none
		// at the end.
		builder.append("\n\t").append(varName).append(": ").append(value);
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1 and returns all bytes; the
	 * stream is left open for the caller.
	 */
	public static byte[] extract(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read;
		byte[] bytes = new byte[1024];
		while ((read = inputStream.read(bytes, 0, bytes.length)) != -1)
			baos.write(bytes, 0, read);
		baos.flush();
		return baos.toByteArray();
	}

	public static ModelDescription getModelDescription(File selectedFile) {
		ModelDescription modelDescription = modelDescriptionOf(selectedFile);
		// A null here means the FMI version was neither 1.0 nor 2.0.
		if (modelDescription == null)
			throw new DaccosimException("Selected file " + selectedFile.getName() + " does not contain a modelDescription.xml");
		return modelDescription;
	}

	private static ModelDescription modelDescriptionOf(File fmuFile) {
		// A cache hit returns without unzipping, so the temporary-file steps below run once per
		// path and modification time.
		if (cache.containsKey(fmuFileId(fmuFile))) return cache.get(fmuFileId(fmuFile));
		// Only modelDescription.xml is extracted, into a fresh temporary directory.
		File file = new Unzipper(fmuFile).unzip("modelDescription.xml", Files.createTempDirectory("md"));
		// Registered folder first, so that at exit the file is deleted before its folder.
		file.getParentFile().deleteOnExit();
		file.deleteOnExit();
		// Version 1.0 is rejected, 2.0 is parsed, and any other version string falls through to
		// return null.
		String version = ModelDescriptionPeeker.peekVersion(file);
		if (version.equals("1.0"))
			throw new DaccosimException("Selected file " + fmuFile.getName() + " is FMI v1.0. It must be +2.0");
		if (version.equals("2.0")) {
			org.javafmi.modeldescription.v2.ModelDescription modelDescription = ModelDescriptionDeserializer.deserialize(file).asV2();
			if (modelDescription.getCoSimulation() == null)
				throw new DaccosimException("Selected file " + fmuFile.getName() + " does not support co-simulation");
			// Stored after the co-simulation check, so every lookup of a file without co-simulation
			// throws.
			cache.put(fmuFileId(fmuFile), modelDescription);
			return modelDescription;
		}
		return null;
	}

	private static String fmuFileId(File fmuFile) {
		// For example, "/models/tank.fmu" modified at 1234 ms gives "/models/tank.fmu_1234".
		return fmuFile.getAbsolutePath() + "_" + fmuFile.lastModified();
	}

	/**
	 * Walks only the length of values, so newValues must be at least as long; it returns true at
	 * the first pair that differs.
	 */
	static boolean areDifferent(List<Object> values, List<Object> newValues) {
		for (int i = 0; i < values.size(); i++)
			if (!areEquals(values.get(i), newValues.get(i))) return true;
		return false;
	}

	private static boolean areEquals(Object o1, Object o2) {
		// Doubles match within an absolute 1e-10, so 1.0 and 1.00000000001 are equal. When o1 is a
		// Double, o2 is cast to Double, and a null o1 throws NullPointerException.
		return o1 instanceof Double ? Math.abs((Double) o1 - (Double) o2) < 0.0000000001 : o1.equals(o2);
	}

	static Set<String> flowInputsIn(Graph graph) {
		// For each FMU node, maps its flow variables to inputs through n::input, drops those
		// without an input, and collects the input paths into one set.
		return graph.nodes().stream().filter(n -> n instanceof FMUProxy).map(n -> (FMUProxy) n).
				map(n -> n.flowVariables().stream().map(n::input).
						filter(Objects::nonNull).
						map(Variable::path)).flatMap(s -> s).collect(Collectors.toSet());
	}

	static Map<Input, List<Integer>> asMap(List<Arrow> arrows) {
		// LinkedHashMap keeps targets in first-seen order; arrows to A, B, A give A=[0, 2], B=[1].
		Map<Input, List<Integer>> result = new LinkedHashMap<>();
		for (int i = 0; i < arrows.size(); i++) {
			if (!result.containsKey(arrows.get(i).to())) result.put(arrows.get(i).to(), new ArrayList<>());
			result.get(arrows.get(i).to()).add(i);
		}
		return result;
	}

	private static List<Integer> join(List<Integer> v1, List<Integer> v2) {
		// Returns a new list with v1's items followed by v2's, leaving both arguments unchanged.
		List<Integer> list = new ArrayList<>(v1);
		list.addAll(v2);
		return list;
	}
}
