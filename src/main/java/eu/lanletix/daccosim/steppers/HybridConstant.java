/*
 * Hybrid stepper with a fixed step size. Each step saves state, then either handles a pending
 * event in a zero-length step or calls hybridDoStep with stepSize, shortening the step to the
 * event time when events are reported.
 */
package eu.lanletix.daccosim.steppers;

import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.HybridStepper;
import eu.lanletix.daccosim.model.Graph;

import java.util.List;

import org.javafmi.proxy.FmiProxyV3;

public class HybridConstant extends HybridStepper {
    public HybridConstant(Graph graph) {
        super(graph);
    }

    @Override
    public void init() {
    }

    @Override
    public double firstStep() {
        return step();
    }

    @Override
    public double step() {
        saveState();
        // A pending event is handled in its own step that does not advance time and returns 0.
        if (processEvent) {
            processEvent();
            processEvent = false;
            return 0D;
        }
        List<FmiProxyV3.HybridDoStepStatus> events = hybridDoStep(stepSize());
        double finalStepSize = thereAreEvents(events) ? stepUntilEventTime(events) : stepSize();
        transmitOutputs();
        time += finalStepSize;
        return finalStepSize;
    }

    @Override
    public void logExecution() {
        if (rollbacksCount() > 0) {
            GraphExecutor.logger().info("Rollbacks: " + rollbackCount + ". Hybrid stepping rollbacks: " + rollbacksCount());
        }
    }
}
