/*
 * Exposes an operator's computed result as an output, recalculating it on every read and reporting
 * the change since the last read as the derivative.
 */
package eu.lanletix.daccosim.model.outputs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.Output;
import eu.lanletix.daccosim.model.nodes.Operator;

public class OperatorOutput extends Output {
    private Object oldValue;
    private final Operator.Calculator calculator;

    public OperatorOutput(String id, DataType type, Operator.Calculator calculator) {
        super(id, type);
        this.calculator = calculator;
    }

    @Override
    public Object value() {
        value(oldValue = calculator.calculate());
        return super.value();
    }

    @Override
    public Double derivative() {
        // Subtracts the value cached by the last value() call from a fresh calculation, so value()
        // must run first and both results must be Double.
        return (Double) calculator.calculate() - (Double) oldValue;
    }
}
