/*
 * Sums all inputs each step and writes the result to the first output. The default sum works on
 * doubles, and init replaces it with an int sum for Integer or a logical OR for Boolean, so init
 * must run before step for those types.
 */
package eu.lanletix.daccosim.model.nodes.operators;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.nodes.Operator;

public class Adder extends Operator {
    /**
     * Default calculator used when dataType is neither Integer nor Boolean; with no inputs the sum
     * is 0.0.
     */
    private Calculator calculator = () -> inputs().stream().mapToDouble(i -> (double) i.value()).sum();

    public Adder(String id) {
        super(id);
    }

    @Override
    public void init() {
        super.init();
        if (dataType.equals(DataType.Integer)) {
            calculator = () -> inputs().stream().mapToInt(i -> (int) i.value()).sum();
        }
        if (dataType.equals(DataType.Boolean)) {
            // Boolean addition is a logical OR over all inputs
            calculator = () -> {
                boolean result = false;
                for (Input input : inputs()) {
                    result = result || (boolean) input.value();
                }
                return result;
            };
        }
    }

    @Override
    public void step(double stepSize) {
        // Only the first output is written, so an operator with several outputs leaves the rest
        // untouched.
        outputs().get(0).value(calculator.calculate());
    }
}
