/*
 * Adds a fixed constant to the first input each step and writes it to the first output; init picks
 * a double sum, an int sum or a Boolean OR from dataType.
 */
package eu.lanletix.daccosim.model.nodes.operators;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.nodes.Operator;

public class Offset extends Operator {
    /**
     * Constant set through value(Object); it must be non-null and match dataType or the cast in
     * the calculator fails.
     */
    private Object value;
    private Calculator calculator = () -> (double) inputs().get(0).value() + (double) value;

    public Offset(String id) {
        super(id);
    }

    @Override
    public void init() {
        super.init();
        if (dataType.equals(DataType.Integer)) {
            calculator = () -> (int) inputs().get(0).value() + (int) value;
        }
        if (dataType.equals(DataType.Boolean)) {
            // Boolean offset is a logical OR: input false with constant true gives true.
            calculator = () -> (boolean) inputs().get(0).value() || (boolean) value;
        }
    }

    @Override
    public void step(double stepSize) {
        outputs().get(0).value(calculator.calculate());
    }

    /**
     * Returns this so the constant can be set in a chained call.
     */
    public Offset value(Object value) {
        this.value = value;
        return this;
    }

    public Object value() {
        return value;
    }
}
