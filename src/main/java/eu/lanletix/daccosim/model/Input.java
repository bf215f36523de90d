/*
 * Marks a node variable as an input, the end an arrow leads to.
 */
package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.DataType;

public class Input extends Variable {
    public Input(String id, DataType type) {
        super(id, type);
    }
}
