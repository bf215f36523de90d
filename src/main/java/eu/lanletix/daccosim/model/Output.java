/*
 * Marks a node variable as an output, the end an arrow starts from.
 */
package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.DataType;

public class Output extends Variable {
    public Output(String id, DataType type) {
        super(id, type);
    }
}
