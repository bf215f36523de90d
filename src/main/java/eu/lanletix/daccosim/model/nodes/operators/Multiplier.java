/*
 * Multiplies all inputs each step and writes the product to the first output. The default
 * calculator works on doubles, and init swaps in an int product for Integer or a logical AND for
 * Boolean after super.init(). Every variant returns its "zero" (0 or false) when there are no
 * inputs, not the identity value 1 or true.
 */
package eu.lanletix.daccosim.model.nodes.operators;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.model.nodes.Operator;

public class Multiplier extends Operator {
    private Calculator calculator = () -> {
        double result = 1;
        for (Input input : inputs()) {
            result *= (double) input.value();
        }
        // An empty input list gives 0 rather than the starting 1; inputs 2.0 and 3.0 give 6.0.
        return inputs().isEmpty() ? 0 : result;
    };

    public Multiplier(String id) {
        super(id);
    }

    @Override
    public void init() {
        super.init();
        if (dataType.equals(DataType.Integer)) {
            calculator = () -> {
                int result = 1;
                for (Input input : inputs()) {
                    result *= (int) input.value();
                }
                // The int product can overflow silently, since int multiplication wraps.
                return inputs().isEmpty() ? 0 : result;
            };
        }
        if (dataType.equals(DataType.Boolean)) {
            // Boolean multiplication is a logical AND over all inputs
            calculator = () -> {
                boolean result = true;
                for (Input input : inputs()) {
                    result = result && (boolean) input.value();
                }
                // No inputs gives false; inputs true and false give false.
                return !inputs().isEmpty() && result;
            };
        }
    }

    @Override
    public void step(double stepSize) {
        outputs().get(0).value(calculator.calculate());
    }
}
