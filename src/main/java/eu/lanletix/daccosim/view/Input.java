/*
 * Input variable of the view model; its value setter returns Input so calls can be chained.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;

public class Input extends Variable {
    public Input(String id, DataType type) {
        super(id, type);
    }

    @Override
    public Input value(Object value) {
        super.value(value);
        return this;
    }
}
