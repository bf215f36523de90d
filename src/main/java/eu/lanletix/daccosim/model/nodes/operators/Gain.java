/*
 * Gain block: at each step it multiplies its first input by a constant and writes the result to
 * its first output, in the arithmetic its data type selects.
 */
package eu.lanletix.daccosim.model.nodes.operators;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.nodes.Operator;

/**
 * Multiplies its input by its value, as Offset adds it.
 */
public class Gain extends Operator {
    private Object value;
    /**
     * Real arithmetic until init replaces it; both the input and the constant must be Doubles, so
     * a gain of 2.0 on an input of 3.0 gives 6.0.
     */
    private Calculator calculator = () -> (double) inputs().get(0).value() * (double) value;

    public Gain(String id) {
        super(id);
    }

    @Override
    public void init() {
        super.init();
        // Integer arithmetic: a gain of 3 on an input of 4 gives 12.
        if (dataType.equals(DataType.Integer)) {
            calculator = () -> (int) inputs().get(0).value() * (int) value;
        }
        // For Boolean, the gain is a logical AND: an input of true with a gain of false gives
        // false.
        if (dataType.equals(DataType.Boolean)) {
            calculator = () -> (boolean) inputs().get(0).value() && (boolean) value;
        }
    }

    @Override
    public void step(double stepSize) {
        outputs().get(0).value(calculator.calculate());
    }

    public Gain value(Object value) {
        this.value = value;
        return this;
    }

    public Object value() {
        return value;
    }
}
