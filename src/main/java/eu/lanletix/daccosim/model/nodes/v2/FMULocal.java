/*
 * Runs one FMI 2.0 co-simulation FMU as a graph node and serves as the FMU proxy that its
 * variables read and write through. load must run first, since it opens the FMU and its model
 * description. init then sets up the experiment from the graph's settings, sets the values meant
 * for before and during initialization, and leaves the FMU in initialization mode. The first call
 * to step, saveState or terminate leaves that mode; after that, step advances both the FMU and the
 * node's own clock. saveState and restoreState snapshot and roll back the FMU state and that clock
 * together.
 */
package eu.lanletix.daccosim.model.nodes.v2;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.model.FMUProxy;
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
import java.util.List;
import java.util.stream.Collectors;

import org.javafmi.kernel.JarClassLoader;
import org.javafmi.modeldescription.v2.Capabilities;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.proxy.Status;
import org.javafmi.proxy.v2.State;
import org.javafmi.wrapper.Simulation;
import org.javafmi.wrapper.v2.Access;

/**
 * An FMI 2.0 co-simulation FMU block, run through JavaFMI. Values are written to and read from the
 * FMU at once.
 */
public class FMULocal extends GraphNode implements FMUProxy {
    private final String path;
    private Simulation simulation;
    private ModelDescription modelDescription;
    private Access access;
    /**
     * Simulation time of the next doStep: it starts at the graph's start time, grows by each step
     * size and rolls back on restoreState.
     */
    private double currentTime;
    /**
     * The last saved FMU state, passed back to getState on each save.
     */
    private State state = State.newEmptyState();
    private double stateTime;
    /**
     * True from entering initialization mode until that mode is left, so exitInitializationMode
     * calls the FMU only once.
     */
    private boolean inInit;
    private List<InitialValue> beforeInitValues = new ArrayList<>();
    private List<InitialValue> inInitValues = new ArrayList<>();
    private List<String> flowVariables = new ArrayList<>();
    private boolean static_;

    // A Java FMU's classes, which JavaFMI's JarClassLoader defines, get Java's own jdk.* classes
    // from Java: reflection in an FMU that loads FMUs itself (an exported graph) asks for them.
    static {
        JarClassLoader.registerJavaPackage("jdk.");
    }

    public FMULocal(String id, String path) {
        super(id);
        this.path = path;
    }

    public String path() {
        return path;
    }

    @Override
    public void load() {
        // Opens the FMU file at path; access and the model description depend on it, so no other
        // method works before load.
        simulation = new Simulation(path);
        access = new Access(simulation);
        modelDescription = access.getModelDescription();
    }

    /**
     * Sets the values meant for before initialization, enters initialization mode and sets the
     * values meant for it. The FMU leaves initialization mode at its first step.
     */
    @Override
    public void init() {
        // Reads the graph's settings, so graph(Graph) must have been set before init.
        currentTime = graph().settings().startTime();
        // No tolerance is given; the stop time is given and taken from the settings.
        process("setUpExperiment", access.setUpExperiment(false, 0, currentTime, true, graph().settings().stopTime()));
        beforeInitValues.forEach(v -> push(v.name(), v.value()));
        process("enterInitializationMode", access.enterInitializationMode());
        inInit = true;
        inInitValues.forEach(v -> push(v.name(), v.value()));
    }

    private void process(String primitive, Status status) {
        // OK passes silently. Any other status is logged as severe, but only ERROR and FATAL
        // throw, so a warning or a discard lets the run go on.
        if (status == Status.OK) return;
        GraphExecutor.logger().severe("Primitive " + primitive + " has finished with code " + status + " in fmu " + id() + " at " + currentTime);
        if (status == Status.ERROR || status == Status.FATAL)
            throw new DaccosimException("Primitive " + primitive + " failed in fmu " + id() + " at " + currentTime);
    }

    @Override
    public void exitInitializationMode() {
        if (inInit) process("exitInitializationMode", access.exitInitializationMode());
        inInit = false;
    }

    /**
     * A static node is not stepped: only its inputs and outputs flow.
     */
    @Override
    public void step(double stepSize) {
        exitInitializationMode();
        if (static_) return;
        // Example: with currentTime 0 and a step size of 0.1, doStep(0, 0.1) runs and currentTime
        // becomes 0.1. A static node returns before this, so its clock never moves.
        process("doStep", access.doStep(currentTime, stepSize));
        currentTime += stepSize;
    }

    @Override
    public void terminate() {
        // Leaves initialization mode first, even for an FMU that was never stepped.
        exitInitializationMode();
        process("terminate", simulation.terminate());
    }

    @Override
    public void push(String id, Object value) {
        // A Double given for an Integer variable is truncated toward zero, so 2.9 becomes 2.
        if (value instanceof Double && "Integer".equals(typeOf(id))) value = ((Double) value).intValue();
        // The write reaches the FMU at once, and its status goes through process, so an ERROR or
        // FATAL from the FMU stops the run.
        process("set " + id, simulation.writeVariable(id, value));
    }

    @Override
    public Object pull(String id) {
        // Reads straight from the FMU on every call, so the value reflects the FMU's state at the
        // moment of reading.
        return simulation.readVariable(id).getValue();
    }

    private String typeOf(String id) {
        // Needs the model description that load reads.
        return modelDescription.getModelVariable(id).getTypeName();
    }

    @Override
    public double derivativeOf(String output) {
        // Looks for a model variable named der(output): for an output T it reads der(T). With no
        // such variable it returns NaN, which FMUOutput and FMUVariable turn into null.
        if (Arrays.stream(modelDescription.getModelVariables()).noneMatch(v -> v.getName().equals("der(" + output + ")")))
            return Double.NaN;
        return (double) pull("der(" + output + ")");
    }

    @Override
    public void transmitDerivative(String input, double value) {
        // One input and its derivative value per call; a failure is only logged as a warning, so
        // the step goes on without the derivative.
        Status status = access.setRealInputDerivatives(new String[]{input}, new double[]{value});
        if (status != Status.OK)
            GraphExecutor.logger().warning("Set derivatives in " + id() + " failed with code " + status);
    }

    /**
     * Inputs qualify only if the FMU can interpolate inputs, outputs only if it gives output
     * derivatives.
     */
    @Override
    public boolean allowDerivativeTransmission(String variableName) {
        return (input(variableName) != null && modelDescription.getCoSimulation().capabilities().check(Capabilities.CanInterpolateInputs)) ||
                (output(variableName) != null && modelDescription.getCoSimulation().getMaxOutputDerivativeOrder() >= 1);
    }

    @Override
    public void saveState() {
        // Leaves initialization mode before the snapshot, so a saved state is never taken while
        // still in initialization.
        exitInitializationMode();
        state = access.getState(state);
        // Kept with the state so that restoreState can set the clock back: saved at 1.0 and
        // stepped to 1.5, a restore makes currentTime 1.0 again.
        stateTime = currentTime;
    }

    @Override
    public void restoreState() {
        // An ERROR or FATAL from setState throws before currentTime is rolled back.
        process("setState", access.setState(state));
        currentTime = stateTime;
    }

    public FMULocal inputs(Input... inputs) {
        // Each given input is rebuilt as an FMUInput with the same id, type and variability,
        // reading and writing through this node; the given value is not carried over, since values
        // live in the FMU.
        super.inputs(Arrays.stream(inputs).map(i -> new FMUInput(i.id(), i.type(), this, i.variability())).collect(Collectors.toList()));
        return this;
    }

    public FMULocal outputs(Output... outputs) {
        // Same rebuild for outputs, as FMUOutput.
        super.outputs(Arrays.stream(outputs).map(o -> new FMUOutput(o.id(), o.type(), this, o.variability())).collect(Collectors.toList()));
        return this;
    }

    public FMULocal variables(Variable... variables) {
        // Same rebuild for internal variables, as FMUVariable.
        super.variables(Arrays.stream(variables).map(v -> new FMUVariable(v.id(), v.type(), this, v.variability())).collect(Collectors.toList()));
        return this;
    }

    public FMULocal beforeInitValues(List<InitialValue> initialValues) {
        // Kept as given, not copied; init pushes these values after setUpExperiment and before
        // entering initialization mode.
        this.beforeInitValues = initialValues;
        return this;
    }

    public FMULocal inInitValues(List<InitialValue> initialValues) {
        // Pushed by init right after entering initialization mode.
        this.inInitValues = initialValues;
        return this;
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
    public boolean static_() {
        return static_;
    }
}
