/*
 * Adaptive-step hybrid stepper whose subclasses supply suggestedStep. Each step runs hybridDoStep
 * and keeps the suggestion as the next step size. Events cut the step at the event time. Without
 * events, a suggestion below eventEndTime makes the stepper roll the FMU nodes back and retry with
 * the smaller step. init must run before stepping, because it collects the FMU nodes, the stepper
 * variables and the starting step size.
 */
package eu.lanletix.daccosim.steppers;

import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.HybridStepper;
import eu.lanletix.daccosim.Iterator;
import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.javafmi.proxy.FmiProxyV3;

public abstract class HybridDynamicStepper extends HybridStepper {
    /**
     * Snapshot that saveState takes before each step: the value and derivative of every stepper
     * variable, with values cast to Double.
     */
    final Map<Variable, Double> previousValues = new ConcurrentHashMap<>();
    final Map<Variable, Double> previousDerivatives = new ConcurrentHashMap<>();
    /**
     * Proposed size of the next step; it starts at minStep and is replaced by each suggestion.
     */
    double stepSize;
    List<StepperVariable> stepperVariables = new ArrayList<>();
    private int dynamicSteppingRollbacks = 0;
    private List<FMUProxy> fmuNodes = new ArrayList<>();

    HybridDynamicStepper(Graph graph) {
        super(graph);
    }

    @Override
    public void init() {
        fmuNodes = graph.nodes().stream().filter(n -> n instanceof FMUProxy).map(n -> (FMUProxy) n).collect(Collectors.toList());
        stepperVariables = graph.settings().stepper().stepperVariables().entrySet().stream().map(v -> {
            Variable variable = graph.variable(v.getKey());
            // Names in the settings that match no graph variable are dropped rather than causing a
            // failure.
            if (variable == null) return null;
            return new StepperVariable(variable, v.getValue());
        }).filter(Objects::nonNull).collect(Collectors.toList());
        stepSize = graph.settings().stepper().minStep();
    }

    @Override
    protected void saveState() {
        super.saveState();
        previousValues.clear();
        previousDerivatives.clear();
        Iterator.streamOf(stepperVariables).forEach(stepperVariable -> {
            previousValues.put(stepperVariable.variable, (Double) stepperVariable.variable.value());
            previousDerivatives.put(stepperVariable.variable, stepperVariable.variable.derivative());
        });
    }

    private void performStep(double stepSize) {
        Iterator.streamOf(graph.nodes()).forEach(n -> n.step(stepSize));
    }

    @Override
    public double firstStep() {
        // The first step advances every node directly by the initial size, with no event or
        // rollback handling.
        performStep(stepSize);
        transmitOutputs();
        time += stepSize;
        return stepSize;
    }

    private double doStep() {
        saveState();
        if (processEvent) {
            processEvent();
            processEvent = false;
            return 0D;
        }
        // Clips the step at the stop time: with stepSize 0.1 at time 9.95 and stop time 10, the
        // step is 0.05.
        double stepSize = Math.min(this.stepSize, graph.settings().stopTime() - time);
        Status status = performHybridDoStep(stepSize);
        this.stepSize = Math.max(status.suggestedStep, minStep());
        // Events shorten the step to the event time; without events, a suggestion below
        // eventEndTime leads to rollback and retry.
        if (thereAreEvents(status.statuses)) {
            stepSize = stepUntilEventTime(status.statuses);
        } else if (status.suggestedStep < eventEndTime(status.statuses)) {
            stepSize = processDynamicStepping(status.suggestedStep, stepSize);
        }
        transmitOutputs();
        time += stepSize;
        return stepSize;
    }

    private double processDynamicStepping(double suggestedStep, double stepSize) {
        // The loop ends at worst when the step reaches minStep, because suggestions never fall
        // below minStep; a step of 0.05 with a suggestion of 0.02 rolls back and retries at 0.02.
        while (suggestedStep < stepSize) {
            rollbackCount++;
            dynamicSteppingRollbacks++;
            // Only the FMU nodes restore their saved state here.
            rollback();
            stepSize = suggestedStep;
            this.stepSize = suggestedStep;
            suggestedStep = performHybridDoStep(stepSize).suggestedStep;
        }
        this.stepSize = Math.max(suggestedStep, minStep());
        return stepSize;
    }

    private Status performHybridDoStep(double stepSize) {
        List<FmiProxyV3.HybridDoStepStatus> statuses = hybridDoStep(stepSize);
        // Suggestions are floored at minStep, so the step size never shrinks below it.
        double suggestedStep = Math.max(suggestedStep(stepSize), minStep());
        return new Status(statuses, suggestedStep);
    }

    @Override
    public double step() {
        // Outputs are passed on before doStep saves state, so the snapshot reflects them.
        transmitOutputs();
        return doStep();
    }

    abstract double suggestedStep(double stepSize);

    void rollback() {
        Iterator.streamOf(fmuNodes).forEach(FMUProxy::restoreState);
    }

    /**
     * Simulation time left until stopTime.
     */
    double maxStep() {
        return graph.settings().stopTime() - time();
    }

    @Override
    public void logExecution() {
        if (rollbacksCount() > 0) {
            // The hybrid stepping rollbacks are derived as the total count minus the
            // dynamic-stepping rollbacks.
            GraphExecutor.logger().info("Rollbacks: " + rollbackCount + ". Dynamic stepping rollbacks: " + dynamicSteppingRollbacks +
                    ". Hybrid stepping rollbacks: " + (rollbackCount - dynamicSteppingRollbacks));
        }
    }

    static class StepperVariable {
        final Variable variable;
        final double tolerance;

        StepperVariable(Variable variable, double tolerance) {
            this.variable = variable;
            this.tolerance = tolerance;
        }
    }

    private class Status {
        List<FmiProxyV3.HybridDoStepStatus> statuses;
        private final double suggestedStep;

        Status(List<FmiProxyV3.HybridDoStepStatus> statuses, double suggestedStep) {
            this.statuses = statuses;
            this.suggestedStep = suggestedStep;
        }
    }
}
