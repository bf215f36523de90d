/*
 * Converts the mxGraph diagram held by an editor into a Daccosim Graph. Each vertex under the
 * default parent becomes a node built from the spec object stored as its value, and each edge's
 * ArrowSpec expands into zero or more arrows. Simulation and export settings are then read from
 * EditorUtils.configuration() and applied. Each call of toDaccosimGraph builds a fresh instance,
 * so the graph field is filled once by execute. Settings come last because the interpolation
 * interval reads start and stop time already set on the graph. Numeric settings are held as
 * strings and parsed here, so a non-numeric value throws NumberFormatException.
 */
package eu.lanletix;

import com.mxgraph.model.mxCell;
import com.mxgraph.view.mxGraph;

import eu.lanletix.daccosim.Stepper;
import eu.lanletix.daccosim.view.Arrow;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Graph;
import eu.lanletix.daccosim.view.GraphNode;
import eu.lanletix.daccosim.view.Helper;
import eu.lanletix.daccosim.view.InitialValue;
import eu.lanletix.daccosim.view.Input;
import eu.lanletix.daccosim.view.Output;
import eu.lanletix.daccosim.view.Variable;
import eu.lanletix.editor.Editor;
import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.specs.AdderSpec;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.MultiplierSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MxGraphToDsg {
	private final Graph graph;
	private final Editor editor;
	private final mxGraph mxGraph;

	/**
	 * Private: instances are only made by toDaccosimGraph, one per conversion, each starting from
	 * an empty Graph.
	 */
	private MxGraphToDsg(Editor editor, mxGraph mxGraph) {
		this.editor = editor;
		this.mxGraph = mxGraph;
		this.graph = new Graph();
	}

	public static Graph toDaccosimGraph(Editor editor) {
		return new MxGraphToDsg(editor, editor.getGraphComponent().getGraph()).execute();
	}

	private Graph execute() {
		// Nodes are set before arrows, and settings are applied to the finished graph, which is
		// also the value returned.
		return addSettings(graph.nodes(createNodes()).arrows(createArrows()));
	}

	private Graph addSettings(Graph graph) {
		graph.settings()
				.startTime(Double.parseDouble(EditorUtils.configuration().startTime()))
				.stopTime(Double.parseDouble(EditorUtils.configuration().stopTime()))
				.pipeline(EditorUtils.configuration().pipeline());
		// Co-initialization takes the method name as is, with the tolerance parsed as a double and
		// the iteration limit as an int.
		graph.settings().coInitialize(EditorUtils.configuration().coInitMethod(),
				Double.parseDouble(EditorUtils.configuration().tolerance()),
				Integer.parseInt(EditorUtils.configuration().maxIter()));
		// The stepper name is mapped through methodOf, so any name other than the two recognised
		// ones selects AdamsBashforth.
		graph.settings().stepper(methodOf(EditorUtils.configuration().stepperMethod()))
				.stepSize(Double.parseDouble(EditorUtils.configuration().stepSize()))
				.safetyFactor(Double.parseDouble(EditorUtils.configuration().safetyFactor()))
				.order(Integer.parseInt(EditorUtils.configuration().order()))
				.stepperVariables(EditorUtils.configuration().stepperVariables())
				.transmitDerivatives(EditorUtils.configuration().transmitDerivatives());
		// Export is set up only when it is enabled and at least one variable is selected;
		// otherwise the graph is returned with no export block.
		if (EditorUtils.configuration().export() && !EditorUtils.configuration().variablesToExport().isEmpty()) {
			graph.export(EditorUtils.configuration().variablesToExport().toArray(new String[0]));
			// Interpolation interval: "None" gives 0.0, and "Interval" uses the data as the
			// interval itself. Any other option treats the data as a number of intervals across
			// the run, for example start 0, stop 10 and data 5 give 2.0.
			graph.export()
					.decimalSeparator(EditorUtils.configuration().decimalSeparator())
					.cellSeparator(EditorUtils.configuration().cellSeparator())
					.folder(".")
					.prefix(prefix())
					.interpolationInterval(EditorUtils.configuration().interpolationOption().equals("None") ? 0.0 :
										   EditorUtils.configuration().interpolationOption().equals("Interval") ?
												   Double.parseDouble(EditorUtils.configuration().interpolationData()) :
												   (graph.settings().stopTime() - graph.settings().startTime()) / Double.parseDouble(EditorUtils.configuration().interpolationData()));
		}
		return graph;
	}

	/**
	 * Every ".simx" occurrence in the file name is removed, so "plant.simx" gives the prefix
	 * "plant".
	 */
	private String prefix() {
		return this.editor.getFile().getName().replace(".simx", "");
	}

	/**
	 * Case-sensitive match: "Constant" gives ConstantStep, "Euler" gives Euler, and everything
	 * else gives AdamsBashforth.
	 */
	private Stepper.Method methodOf(String methodName) {
		return methodName.equals("Constant") ?
					Stepper.Method.ConstantStep : methodName.equals("Euler") ?
							Stepper.Method.Euler : Stepper.Method.AdamsBashforth;
	}

	/**
	 * createNode returns null for an unrecognised value, so the resulting array can hold null
	 * entries.
	 */
	private GraphNode[] createNodes() {
		return Arrays.stream(mxGraph.getChildVertices(mxGraph.getDefaultParent()))
				.map(v -> (mxCell) v)
				.filter(mxCell::isVertex)
				.map(this::createNode)
				.toArray(GraphNode[]::new);
	}

	/**
	 * Each edge can yield several arrows, so the per-edge lists are flattened into one array.
	 */
	private Arrow[] createArrows() {
		return Arrays.stream(mxGraph.getChildEdges(mxGraph.getDefaultParent()))
				.map(v -> (mxCell) v)
				.filter(mxCell::isEdge)
				.map(this::createArrows)
				.flatMap(Collection::stream)
				.toArray(Arrow[]::new);
	}

	/**
	 * Dispatches on the runtime type of the cell value, checking the types in this order; an
	 * unmatched value prints a message and yields null.
	 */
	private GraphNode createNode(mxCell vertex) {
		if (vertex.getValue() instanceof FmuSpec)
			return fmuFrom((FmuSpec) vertex.getValue());
		if (vertex.getValue() instanceof AdderSpec)
			return adderFrom((AdderSpec) vertex.getValue());
		if (vertex.getValue() instanceof OffsetSpec)
			return offsetFrom((OffsetSpec) vertex.getValue());
		if (vertex.getValue() instanceof MultiplierSpec)
			return multiplierFrom((MultiplierSpec) vertex.getValue());
		if (vertex.getValue() instanceof GainSpec)
			return gainFrom((GainSpec) vertex.getValue());
		if (vertex.getValue() instanceof ExternalInputSpec)
			return externalInputFrom((ExternalInputSpec) vertex.getValue());
		if (vertex.getValue() instanceof ExternalOutputSpec)
			return externalOutputFrom((ExternalOutputSpec) vertex.getValue());
		System.out.println("Unknown kind of vertex");
		return null;
	}

	/**
	 * The operator's inputs and outputs are copied port by port, keeping name, data type and
	 * variability.
	 */
	private GraphNode adderFrom(AdderSpec spec) {
		return Helper.adderOperator(spec.getLabel())
				.dataType(spec.getType())
				.inputs(spec.getInputs().stream().map(i -> Helper.input(i.getName(), i.dataType(), i.getVariability())).toArray(Input[]::new))
				.outputs(spec.getOutputs().stream().map(o -> Helper.output(o.getName(), o.dataType(), o.getVariability())).toArray(Output[]::new));
	}

	/**
	 * The offset constant is converted from the spec's stored value according to the operator's
	 * data type.
	 */
	private GraphNode offsetFrom(OffsetSpec spec) {
		return Helper.offsetOperator(spec.getLabel(), EditorUtils.valueOf(spec.getType(), spec.getValue()))
				.dataType(spec.getType())
				.inputs(spec.getInputs().stream().map(i -> Helper.input(i.getName(), i.dataType(), i.getVariability())).toArray(Input[]::new))
				.outputs(spec.getOutputs().stream().map(o -> Helper.output(o.getName(), o.dataType(), o.getVariability())).toArray(Output[]::new));
	}

	private GraphNode multiplierFrom(MultiplierSpec spec) {
		return Helper.multiplierOperator(spec.getLabel())
				.dataType(spec.getType())
				.inputs(spec.getInputs().stream().map(i -> Helper.input(i.getName(), i.dataType(), i.getVariability())).toArray(Input[]::new))
				.outputs(spec.getOutputs().stream().map(o -> Helper.output(o.getName(), o.dataType(), o.getVariability())).toArray(Output[]::new));
	}

	/**
	 * As with the offset, the gain factor is converted using the spec's data type.
	 */
	private GraphNode gainFrom(GainSpec spec) {
		return Helper.gainOperator(spec.getLabel(), EditorUtils.valueOf(spec.getType(), spec.getValue()))
				.dataType(spec.getType())
				.inputs(spec.getInputs().stream().map(i -> Helper.input(i.getName(), i.dataType(), i.getVariability())).toArray(Input[]::new))
				.outputs(spec.getOutputs().stream().map(o -> Helper.output(o.getName(), o.dataType(), o.getVariability())).toArray(Output[]::new));
	}

	/**
	 * The FMU path is "fmu/" plus the file name, relative to the working directory. Only the
	 * variables kept by allVariables are declared, and initial values are split into
	 * before-initialization and in-initialization sets.
	 */
	private FMU fmuFrom(FmuSpec value) {
		return Helper.FMU(value.getLabel(), "fmu/" + value.getFilename())
				.outputs(value.formalOutputs().stream().map(o -> Helper.output(o.getName(), o.dataType(), o.getVariability())).toArray(Output[]::new))
				.inputs(value.formalInputs().stream().map(i -> Helper.input(i.getName(), i.dataType(), i.getVariability())).toArray(Input[]::new))
				.variables(allVariables(value).stream().map(v -> Helper.var(v.getName(), v.dataType())).toArray(Variable[]::new))
				.beforeInitValues(value.getBeforeInitValues().stream().map(v -> Helper.initialValue(v.getName(), EditorUtils.valueOf(v))).toArray(InitialValue[]::new))
				.inInitValues(value.getInInitValues().stream().map(v -> Helper.initialValue(v.getName(), EditorUtils.valueOf(v))).toArray(InitialValue[]::new))
				.flowVariables(value.getFlowVariables().toArray(new String[0]))
				.static_(value.isStatic_());
	}

	/**
	 * Keeps, in getVariables order, the declared variables whose names appear in the initial
	 * values, the export selection or the stepper selection, plus every variable whose name starts
	 * with "der(". For example, with x, y and der(x) declared and only x exported, the result is x
	 * and der(x).
	 */
	private List<VariableSpec> allVariables(FmuSpec value) {
		Set<String> variables = value.getBeforeInitValues().stream().map(VariableSpec::getName).collect(Collectors.toSet());
		variables.addAll(value.getInInitValues().stream().map(VariableSpec::getName).collect(Collectors.toList()));
		variables.addAll(EditorUtils.configuration().variablesToExport(value));
		variables.addAll(EditorUtils.configuration().stepperVariables(value));
		return value.getVariables().stream().filter(v -> variables.contains(v.getName()) || v.getName().startsWith("der(")).collect(Collectors.toList());
	}

	/**
	 * Each input of an external output also produces an initial value with the same name.
	 */
	private GraphNode externalOutputFrom(ExternalOutputSpec spec) {
		return Helper.externalOutput(spec.getLabel())
				.inputs(spec.getInputs().stream().map(i -> Helper.input(i.getName(), i.dataType(), i.getVariability())).toArray(Input[]::new))
				.initialValues(spec.getInputs().stream().map(v -> Helper.initialValue(v.getName(), EditorUtils.valueOf(v))).toArray(InitialValue[]::new));
	}

	/**
	 * External input outputs carry their value directly and also as an initial value.
	 */
	private GraphNode externalInputFrom(ExternalInputSpec spec) {
		return Helper.externalInput(spec.getLabel())
				.outputs(spec.getOutputs().stream().map(o -> Helper.output(o.getName(), o.dataType(), EditorUtils.valueOf(o), o.getVariability())).toArray(Output[]::new))
				.initialValues(spec.getOutputs().stream().map(v -> Helper.initialValue(v.getName(), EditorUtils.valueOf(v))).toArray(InitialValue[]::new));
	}

	/**
	 * Assumes every edge carries an ArrowSpec; any other value type fails with ClassCastException.
	 */
	private List<Arrow> createArrows(mxCell cell) {
		return createArrows((ArrowSpec) cell.getValue());
	}

	/**
	 * One arrow is made per formal connection, so an edge with no connections adds nothing.
	 */
	private List<Arrow> createArrows(ArrowSpec value) {
		return value.formalConnections().stream().map(c -> Helper.arrow(c.getFrom(), c.getTo())).collect(Collectors.toList());
	}

}
