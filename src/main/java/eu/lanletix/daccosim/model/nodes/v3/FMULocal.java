/*
 * Wraps a locally loaded FMI 3 co-simulation model as a graph node that buffers the values written
 * to it and caches the values read from it. Values written by push wait in inputBuffer.
 * pushInputBuffer sends them to the FMU in one batch per data type. Reads through pull come from
 * variablesMap, which pullVariables refills from the FMU. load must run before init, and init
 * walks both initial-value lists, so they must be set first. The node stays in initialization mode
 * until the first step, saveState or terminate leaves it.
 */
package eu.lanletix.daccosim.model.nodes.v3;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.model.FMU3Proxy;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.InitialValue;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.Output;
import eu.lanletix.daccosim.model.Variable;
import eu.lanletix.daccosim.model.inputs.FMUInput;
import eu.lanletix.daccosim.model.outputs.FMUOutput;
import eu.lanletix.daccosim.model.variables.FMUVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.javafmi.modeldescription.ScalarVariable;
import org.javafmi.modeldescription.v2.Capabilities;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.proxy.FmiProxyV3;
import org.javafmi.proxy.Status;
import org.javafmi.proxy.v2.State;
import org.javafmi.wrapper.Simulation;
import org.javafmi.wrapper.v3.Access;

public class FMULocal extends GraphNode implements FMU3Proxy {

    private final String path;
    private final Map<String, Double> derivativesMap = new HashMap<>();
    /**
     * Last known value for each variable id. pullVariables, push and pushInputBuffer fill it, and
     * clearCache empties it after a step, a state restore or new discrete states.
     */
    private final Map<String, Object> variablesMap = new HashMap<>();
    /**
     * Values pushed but not yet sent to the FMU, keyed by variable id, so a second push of the
     * same id before a flush replaces the first.
     */
    private final Map<String, Object> inputBuffer = new HashMap<>();
    private Simulation simulation;
    private ModelDescription modelDescription;
    private Access access;
    private double currentTime = 0.0;
    /**
     * Passed to getState on each save and replaced by the result, then handed back to setState on
     * restore.
     */
    private State state = State.newEmptyState();
    /**
     * Simulation time at the last saveState, which restoreState puts back into currentTime.
     */
    private double stateTime;
    /**
     * Stays true until exitInitializationMode first runs. While it is true, pull flushes buffered
     * writes at once.
     */
    private boolean inInit = true;
    private List<InitialValue> beforeInitValues;
    private List<InitialValue> inInitValues;
    private List<String> flowVariables = new ArrayList<>();
    /**
     * When set, hybridDoStep exchanges values but never advances the FMU.
     */
    private boolean static_;


    public FMULocal(String id, String path) {
        super(id);
        this.path = path;
    }


    public String path() {
        return path;
    }

    @Override
    public void load() {
        // Opens the model at path and builds the FMI 3 access wrapper that every later FMU call
        // goes through.
        simulation = new Simulation(path);
        modelDescription = (ModelDescription) simulation.getModelDescription();
        access = new Access(simulation);
    }

    @Override
    public void init() {
        inInit = true;
        // Tolerance comes from the model's default experiment, and start and stop times come from
        // graph settings. process only logs a failed status, so initialization carries on after
        // it.
        process("setUpExperiment", access.setUpExperiment(true,
                modelDescription.getDefaultExperiment().getTolerance(), graph().settings().startTime(), false,
                graph().settings().stopTime()));
        // Each before-init value goes to an input of that name if one exists, otherwise to a
        // variable of that name.
        for (InitialValue beforeInitValue : beforeInitValues) {
            Input input = input(beforeInitValue.name());
            if (input != null) {
                set(input, beforeInitValue.value());
            } else {
                set(variable(beforeInitValue.name()), beforeInitValue.value());
            }
        }
        // Values buffered by the loop above reach the FMU before it enters initialization mode.
        pushInputBuffer();
        process("enterInitializationMode", access.enterInitializationMode());
        // Fills the cache with every input, variable and output as the FMU reports it in
        // initialization mode.
        pullVariables(Arrays.asList(inputs(), variables(), outputs()));
        for (ScalarVariable v : simulation.getModelDescription().getModelVariables()) {
            // Any FMU input with a start value must be declared on this node. Otherwise
            // initialization fails with DaccosimException. An input given a value before
            // initialization keeps that value.
            if (v.getCausality().equals("input") && v.getStart() != null && beforeInitValues.stream().noneMatch(b -> b.name().equals(v.getName()))) {
                Input input = input(v.getName());
                if (input == null)
                    throw new DaccosimException(v.getName() + " not declared for FMU with id " + id());
                input.value(v.getStart());
                GraphExecutor.logger().fine(input.path() + " = " + v.getStart());
            }
        }
        // Same lookup as above, input first and then variable, but these values are applied after
        // entering initialization mode.
        for (InitialValue inInitValue : inInitValues) {
            set(input(inInitValue.name()) != null ? input(inInitValue.name()) : variable(inInitValue.name()), inInitValue.value());
        }
        // Second flush sends the in-initialization values. The first step or saveState then leaves
        // initialization mode.
        pushInputBuffer();
        // Time restarts at the configured start time, including when reset calls init again.
        currentTime = graph().settings().startTime();
    }

    /**
     * Returns the status unchanged. An OK status passes silently, and any other is logged as
     * severe with the primitive, node id and current time.
     */
    private Status process(String primitive, Status status) {
        if (status == Status.OK)
            return status;
        if (primitive.equals("doStep"))
            inputs().forEach(i -> GraphExecutor.logger().fine(i.id() + ": " + i.value()));
        GraphExecutor.logger().severe("Primitive " + primitive + " has finished with code " + status.toString() + " in fmu " + id() + " at " + currentTime);
        return status;
    }

    /**
     * An Integer variable given a Double is truncated by intValue, so 2.9 becomes 2. Any other
     * value passes through unchanged.
     */
    private void set(Variable variable, Object value) {
        if (variable.type() == DataType.Integer && value instanceof Double)
            variable.value(((Double) value).intValue());
        else
            variable.value(value);
    }

    @Override
    public void step(double stepSize) {
        hybridDoStep(stepSize);
    }

    @Override
    public void terminate() {
        // Leaves initialization mode first if the node was never stepped, then terminates the
        // simulation.
        exitInitializationMode();
        process("terminate", simulation.terminate());
    }

    /**
     * Each given input is rebuilt as an FMUInput bound to this node, keeping its id, type and
     * variability. outputs and variables below do the same with their own classes.
     */
    public FMULocal inputs(Input... inputs) {
        super.inputs(Arrays.stream(inputs).map(i -> new FMUInput(i.id(), i.type(), this, i.variability())).collect(Collectors.toList()));
        return this;
    }

    public FMULocal outputs(Output... outputs) {
        super.outputs(Arrays.stream(outputs).map(o -> new FMUOutput(o.id(), o.type(), this, o.variability())).collect(Collectors.toList()));
        return this;
    }

    public FMULocal variables(Variable... variables) {
        super.variables(Arrays.stream(variables).map(v -> new FMUVariable(v.id(), v.type(), this, v.variability())).collect(Collectors.toList()));
        return this;
    }

    /**
     * Returns -1 when the name lookup throws, so an unknown name reaches the FMU as reference -1
     * instead of failing here.
     */
    private int valueReference(String varName) {
        try {
            return simulation.getModelDescription().getValueReference(varName);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public Map<String, Double> derivativeOf(List<String> inputs, List<String> outputs) {
        return calculateDerivatives(inputs, outputs);
    }

    /**
     * Uses an FMI 2 access wrapper on the same simulation to get directional derivatives. Keys
     * join input and output names, so input u and output y give key uy, and every stored value is
     * negated.
     */
    private Map<String, Double> calculateDerivatives(List<String> inputs, List<String> outputs) {
        Map<String, Double> derivativesMap = new HashMap<>();
        org.javafmi.wrapper.v2.Access access = new org.javafmi.wrapper.v2.Access(simulation);
        // Keeps only the requested outputs that this node declares. Only these are passed to the
        // FMU.
        List<String> realOutputs = outputs.stream().filter(o -> outputs().stream().anyMatch(o1 -> o1.id().equals(o))).collect(Collectors.toList());
        for (String input : inputs) {
            double[] result = new double[realOutputs.size()];
            // An input this node does not declare keeps an all-zero array, so each of its entries
            // becomes -0.0.
            if (inputs().stream().anyMatch(i -> i.id().equals(input))) {
                // The array is filled with 1.0 and passed to getDirectionalDerivative together
                // with the output and input references. The returned array replaces it.
                Arrays.fill(result, 1.0);
                result = access.getDirectionalDerivative(realOutputs.stream().mapToInt(o -> simulation.getModelDescription().getValueReference(o)).toArray(), new int[]{simulation.getModelDescription().getValueReference(input)}, result);
            }
            for (int i = 0; i < realOutputs.size(); i++) {
                derivativesMap.put(input + realOutputs.get(i), -result[i]);
            }
        }
        // Requested outputs this node does not declare get -0.0 for every requested input.
        outputs.stream().filter(o -> outputs().stream().noneMatch(o1 -> o1.id().equals(o))).forEach(o -> inputs.forEach(i -> derivativesMap.put(i + o, -0.0)));
        return derivativesMap;
    }

    @Override
    public double derivativeOf(String output) {
        // Reads the value named der(output) through pull and gives NaN when no value comes back.
        Object value = pull("der(" + output + ")");
        return value != null ? (double) value : Double.NaN;
    }

    @Override
    public void saveState() {
        exitInitializationMode();
        // Buffered inputs are sent before the snapshot so that the saved state includes them.
        pushInputBuffer();
        inputBuffer.clear();
        state = access.getState(state);
        stateTime = currentTime;
    }

    private void pushInputBuffer() {
        // Groups buffered entries by the type of the variable that find returns for each id, so
        // every buffered id must name a known variable.
        Map<DataType, List<Map.Entry<String, Object>>> inputMap = inputBuffer.entrySet().stream().collect(Collectors.groupingBy(e -> find(e.getKey()).type()));
        if (inputMap.get(DataType.Real) != null)
            process("setReal", access.setReal(inputMap.get(DataType.Real).stream().mapToInt(e -> valueReference(e.getKey())).toArray(), inputMap.get(DataType.Real).stream().mapToDouble(e -> (Double) e.getValue()).toArray()));
        if (inputMap.get(DataType.Integer) != null)
            process("setInteger", access.setInteger(inputMap.get(DataType.Integer).stream().mapToInt(e -> valueReference(e.getKey())).toArray(), inputMap.get(DataType.Integer).stream().mapToInt(e -> (Integer) e.getValue()).toArray()));
        // Enumeration values are written through the integer setter.
        if (inputMap.get(DataType.Enumeration) != null)
            process("setInteger", access.setInteger(inputMap.get(DataType.Enumeration).stream().mapToInt(e -> valueReference(e.getKey())).toArray(), inputMap.get(DataType.Enumeration).stream().mapToInt(e -> (Integer) e.getValue()).toArray()));
        if (inputMap.get(DataType.Boolean) != null)
            process("setBoolean", access.setBoolean(inputMap.get(DataType.Boolean).stream().mapToInt(e -> valueReference(e.getKey())).toArray(), toBooleanArray(inputMap.get(DataType.Boolean))));
        if (inputMap.get(DataType.String) != null)
            process("setString", access.setString(inputMap.get(DataType.String).stream().mapToInt(e -> valueReference(e.getKey())).toArray(), inputMap.get(DataType.String).stream().map(Map.Entry::getValue).toArray(String[]::new)));
        // Sent values are copied into the cache, so a later pull returns them without asking the
        // FMU.
        inputBuffer.forEach(variablesMap::put);
        inputBuffer.clear();
    }

    @SuppressWarnings("unchecked")
    private void pullVariables(List<List<? extends Variable>> list) {
        // Flattens the given lists and groups them by type. It then makes one getter call per type
        // and maps results back to ids by their position in each group.
        List<Variable> finalList = new ArrayList<>();
        for (List<? extends Variable> variables : list) {
            finalList.addAll(variables);
        }
        Map<DataType, List<Variable>> variableMap = finalList.stream().collect(Collectors.groupingBy(Variable::type));
        if (variableMap.get(DataType.Real) != null) {
            double[] reals = access.getReal(variableMap.get(DataType.Real).stream().mapToInt(e -> valueReference(e.id())).toArray());
            for (int i = 0; i < reals.length; i++)
                variablesMap.put(variableMap.get(DataType.Real).get(i).id(), reals[i]);
        }
        if (variableMap.get(DataType.Integer) != null) {
            int[] integers = access.getInteger(variableMap.get(DataType.Integer).stream().mapToInt(e -> valueReference(e.id())).toArray());
            for (int i = 0; i < integers.length; i++)
                variablesMap.put(variableMap.get(DataType.Integer).get(i).id(), integers[i]);
        }
        if (variableMap.get(DataType.Enumeration) != null) {
            // Enumeration values are read through the integer getter, mirroring how they are
            // written.
            int[] integers = access.getInteger(variableMap.get(DataType.Enumeration).stream().mapToInt(e -> valueReference(e.id())).toArray());
            for (int i = 0; i < integers.length; i++)
                variablesMap.put(variableMap.get(DataType.Enumeration).get(i).id(), integers[i]);
        }
        if (variableMap.get(DataType.Boolean) != null) {
            boolean[] booleans = access.getBoolean(variableMap.get(DataType.Boolean).stream().mapToInt(e -> valueReference(e.id())).toArray());
            for (int i = 0; i < booleans.length; i++)
                variablesMap.put(variableMap.get(DataType.Boolean).get(i).id(), booleans[i]);
        }
        if (variableMap.get(DataType.String) != null) {
            String[] strings = access.getString(variableMap.get(DataType.String).stream().mapToInt(e -> valueReference(e.id())).toArray());
            for (int i = 0; i < strings.length; i++)
                variablesMap.put(variableMap.get(DataType.String).get(i).id(), strings[i]);
        }
    }

    /**
     * Unboxes each buffered value in order, so the booleans line up with the reference array built
     * from the same list.
     */
    private boolean[] toBooleanArray(List<Map.Entry<String, Object>> entries) {
        boolean[] result = new boolean[entries.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (boolean) entries.get(i).getValue();
        return result;
    }

    @Override
    public void restoreState() {
        // The saved FMU state is applied, then clearCache re-reads inputs from the FMU, and time is
        // restored to the moment the state was saved.
        process("setState", access.setState(state));
        clearCache();
        currentTime = stateTime;
    }

    @Override
    public void reset() {
        // Resets the native simulation and reruns init, which re-enters initialization mode with
        // the same initial-value lists.
        simulation.reset();
        init();
    }

    @Override
    public FmiProxyV3.HybridDoStepStatus hybridDoStep(double stepSize) {
        // A static node sends buffered inputs and refreshes variables and outputs. It returns an
        // OK status without calling the FMU step or moving currentTime.
        if (static_) {
            pushInputBuffer();
            pullVariables(Arrays.asList(variables(), outputs()));
            return new FmiProxyV3.HybridDoStepStatus(Status.OK, false, 0);
        }
        exitInitializationMode();
        pushInputBuffer();
        // Steps from currentTime by stepSize.
        FmiProxyV3.HybridDoStepStatus status = access.hybridDoStep(currentTime, stepSize);
        process("hybridDoStep", status.getStatus());
        // With no event, time advances by the full step, so 1.0 plus 0.5 gives 1.5. After an event
        // it jumps to the end time in the status, such as 1.2.
        currentTime = status.isOccurredEvent() ? status.getEndTime() : currentTime + stepSize;
        // The cache is dropped and inputs re-read, then variables and outputs are re-read, so
        // later pulls see post-step values.
        clearCache();
        pullVariables(Arrays.asList(variables(), outputs()));
        return status;
    }

    private void exitInitializationMode() {
        // Only the first call reaches the FMU. Later calls just keep the flag false.
        if (inInit) process("exitInitializationMode", access.exitInitializationMode());
        inInit = false;
    }


    @Override
    public Status newDiscreteStates(FmiProxyV3.EventInfo info) {
        // Drops the cache and re-reads inputs, then flushes buffered values before asking for new
        // discrete states. The status goes back to the caller.
        clearCache();
        pushInputBuffer();
        return process("newDiscreteStates", access.newDiscreteStates(info));
    }

    /**
     * Re-reads only inputs. Variables and outputs come back lazily through pull or after a step.
     */
    private void clearCache() {
        derivativesMap.clear();
        variablesMap.clear();
        pullVariables(Collections.singletonList(inputs()));
    }

    @Override
    synchronized
    public void push(String id, Object value) {
        // Skips the write when the very same object is already cached. This is a reference
        // comparison, so an equal but distinct boxed value is still buffered.
        if (variablesMap.containsKey(id) && variablesMap.get(id) == value)
            return;
        inputBuffer.put(id, value);
        variablesMap.put(id, value);
    }

    @Override
    synchronized public Object pull(String id) {
        // During initialization mode, pending writes are sent at once and variables and outputs
        // refreshed, so a read sees the effect of earlier writes.
        if (inInit && !inputBuffer.isEmpty()) {
            pushInputBuffer();
            pullVariables(Arrays.asList(variables(), outputs()));
        }
        // A missing id triggers a re-read of all variables and outputs. If the id is still absent,
        // the result is null.
        if (!variablesMap.containsKey(id)) {
            pullVariables(Arrays.asList(variables(), outputs()));
        }
        return variablesMap.get(id);
    }

    @Override
    public void transmitDerivative(String input, double value) {
        // Sends one input derivative by name. A failure is only logged as a warning.
        Status status = access.setRealInputDerivatives(new String[]{input}, new double[]{value});
        if (status != Status.OK)
            GraphExecutor.logger().warning("Set derivatives in" + id() + " failed with code " + status);
    }

    /**
     * Must be set before init, which walks this list for values applied before entering
     * initialization mode.
     */
    public FMULocal beforeInitValues(List<InitialValue> initialValues) {
        this.beforeInitValues = initialValues;
        return this;
    }

    /**
     * Must be set before init, which walks this list for values applied inside initialization
     * mode.
     */
    public FMULocal inInitValues(List<InitialValue> initialValues) {
        this.inInitValues = initialValues;
        return this;
    }


    public Simulation simulation() {
        return simulation;
    }

    public FMULocal flowVariables(List<String> flowVariables) {
        this.flowVariables = flowVariables;
        return this;
    }

    public FMULocal static_(boolean static_) {
        this.static_ = static_;
        return this;
    }

    @Override
    public List<String> flowVariables() {
        return flowVariables;
    }

    @Override
    public boolean allowDerivativeTransmission(String variableName) {
        // An input qualifies if the FMU declares CanInterpolateInputs. An output qualifies if the
        // maximum output derivative order is at least 1.
        return (input(variableName) != null && modelDescription.getCoSimulation().capabilities().check(Capabilities.CanInterpolateInputs)) ||
                (output(variableName) != null && modelDescription.getCoSimulation().getMaxOutputDerivativeOrder() >= 1);
    }

    @Override
    public Double transmissionDerivative(String variableName) {
        return null;
    }

    @Override
    public boolean static_() {
        return static_;
    }
}
