/*
 * The Java FMU of the tests (JavaFMI loads a Java FMU's class as siani.javafmi.<modelName>).
 * y = k*u + c feeds its input straight through; x relaxes towards y with the time constant tau,
 * fast at first and slowly once near it, and der(x) is its derivative.
 */
package siani.javafmi;

import org.javafmi.framework.FmiSimulation;

import static org.javafmi.framework.FmiContainer.Causality.*;
import static org.javafmi.framework.FmiContainer.Initial.exact;
import static org.javafmi.framework.FmiContainer.Variability.*;

public class TestFmu extends FmiSimulation {
    private double u = 0, x = 1, k = 1, c = 0, tau = 0.1;

    public TestFmu() {
        registerReal("u", () -> u, v -> u = v);
        registerReal("y", this::y);
        registerReal("x", () -> x, v -> x = v);
        registerReal("der(x)", () -> (y() - x) / tau);
        registerReal("k", () -> k, v -> k = v);
        registerReal("c", () -> c, v -> c = v);
        registerReal("tau", () -> tau, v -> tau = v);
    }

    private double y() {
        return k * u + c;
    }

    @Override
    public Model define() {
        return model("TestFmu")
                .canGetAndSetFMUstate(true)
                .add(variable("u").asReal().causality(input).variability(continuous).start(0))
                .add(variable("y").asReal().causality(output).variability(continuous))
                .add(variable("x").asReal().causality(output).variability(continuous).initial(exact).start(1))
                .add(variable("der(x)").asReal().causality(output).variability(continuous).derivative(3))
                .add(variable("k").asReal().causality(parameter).variability(fixed).initial(exact).start(1))
                .add(variable("c").asReal().causality(parameter).variability(fixed).initial(exact).start(0))
                .add(variable("tau").asReal().causality(parameter).variability(fixed).initial(exact).start(0.1))
                .add(modelStructure()
                        .addOutput(unknown("2").dependencies("1"))
                        .addOutput(unknown("3"))
                        .addOutput(unknown("4").dependencies("1", "3"))
                        .addDerivative(unknown("4").dependencies("1", "3")));
    }

    @Override
    public Status init() {
        return Status.OK;
    }

    @Override
    public Status doStep(double stepSize) {
        // exact over the step for the input held
        x = y() + (x - y()) * Math.exp(-stepSize / tau);
        return Status.OK;
    }

    @Override
    public Status reset() {
        return Status.OK;
    }

    @Override
    public Status terminate() {
        return Status.OK;
    }
}
