/*
 * Output variable of the view model; it only fixes the Variable subtype.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;

public class Output extends Variable {
    public Output(String id, DataType type) {
        super(id, type);
    }
}
