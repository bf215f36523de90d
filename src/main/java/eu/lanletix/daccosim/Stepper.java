package eu.lanletix.daccosim;

import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Chooses the size of each step. ConstantStep always takes the set step size. Euler and
 * AdamsBashforth predict each stepper variable from its derivatives, compare the prediction with
 * the value the step gave, and take a step whose error is under the variable's tolerance: a
 * rejected step is rolled back (the FMUs' states are restored) and tried again, smaller.
 */
public class Stepper {
    private final GraphExecutor executor;
    private final Graph.Settings.Stepper settings;
    private final double stopTime;
    private final double minStep;
    private final Map<Variable, Double> tolerances = new HashMap<>();
    private final Map<Variable, List<Double>> derivatives = new HashMap<>();
    private final Map<Variable, Double> previousValues = new HashMap<>();
    private double stepSize;
    private int steps;
    private int rollbacks;

    public Stepper(GraphExecutor executor) {
        this.executor = executor;
        Graph graph = executor.graph();
        this.settings = graph.settings().stepper();
        this.stopTime = graph.settings().stopTime();
        this.minStep = (stopTime - graph.settings().startTime()) * 1e-6;
        this.stepSize = settings.stepSize();
        settings.stepperVariables().forEach((path, tolerance) -> {
            Variable variable = graph.variable(path);
            // Stepper variables that name no graph variable are dropped.
            if (variable != null) tolerances.put(variable, tolerance);
        });
    }

    /**
     * Takes one step from the given time and returns its size.
     */
    public double step(double time) {
        steps++;
        if (settings.method() == Method.ConstantStep || tolerances.isEmpty()) {
            double size = Math.min(stepSize, stopTime - time);
            executor.stepNodes(size);
            return size;
        }
        saveState();
        while (true) {
            double size = Math.min(stepSize, stopTime - time);
            executor.stepNodes(size);
            double ratio = errorRatio(size);
            // The next step grows by at most twice and shrinks by at most ten times.
            double factor = Math.max(0.1, Math.min(2, settings.safetyFactor() * Math.pow(ratio, 1.0 / (order() + 1))));
            if (ratio >= 1 || size <= minStep) {
                stepSize = Math.max(minStep, size * factor);
                acceptStep(size);
                return size;
            }
            rollbacks++;
            stepSize = Math.max(minStep, size * factor);
            executor.fmus().forEach(FMUProxy::restoreState);
            executor.propagate();
        }
    }

    private int order() {
        return settings.method() == Method.Euler ? 1 : Math.max(1, settings.order());
    }

    private void saveState() {
        executor.fmus().forEach(FMUProxy::saveState);
        tolerances.keySet().forEach(v -> {
            previousValues.put(v, (Double) v.value());
            List<Double> history = derivatives.computeIfAbsent(v, k -> new ArrayList<>());
            if (history.isEmpty() && v.derivative() != null) history.add(v.derivative());
        });
    }

    /**
     * The smallest ratio of tolerance to estimated error over the stepper variables: under 1 means
     * the step is too long. The estimate is the distance between the value the step gave and the
     * Adams-Bashforth prediction from the derivatives of the last steps (Euler is order 1).
     */
    private double errorRatio(double size) {
        double ratio = Double.MAX_VALUE;
        for (Map.Entry<Variable, Double> entry : tolerances.entrySet()) {
            List<Double> history = derivatives.get(entry.getKey());
            if (history.isEmpty()) continue;
            double error = Math.abs((Double) entry.getKey().value() - predict(previousValues.get(entry.getKey()), history, size));
            ratio = Math.min(ratio, error == 0 ? Double.MAX_VALUE : entry.getValue() / error);
        }
        return ratio;
    }

    private double predict(double value, List<Double> history, double size) {
        int n = Math.min(order(), history.size());
        double[][] coefficients = {{1}, {1.5, -0.5}, {23. / 12, -16. / 12, 5. / 12}, {55. / 24, -59. / 24, 37. / 24, -9. / 24}};
        double[] c = coefficients[Math.min(n, 4) - 1];
        double sum = 0;
        for (int i = 0; i < c.length; i++) sum += c[i] * history.get(history.size() - 1 - i);
        return value + size * sum;
    }

    /**
     * Keeps the derivative of each stepper variable over the step: the FMU's own when it gives
     * one, else the slope of the step.
     */
    private void acceptStep(double size) {
        tolerances.keySet().forEach(v -> {
            Double derivative = v.derivative();
            List<Double> history = derivatives.get(v);
            history.add(Objects.requireNonNullElse(derivative, ((Double) v.value() - previousValues.get(v)) / size));
            if (history.size() > 4) history.remove(0);
        });
    }

    public void logExecution() {
        GraphExecutor.logger().info("Steps: " + steps + ". Rollbacks: " + rollbacks);
    }

    public enum Method {
        ConstantStep, Euler, AdamsBashforth
    }
}
