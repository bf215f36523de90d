/*
 * An internal FMU variable that keeps no value of its own: reads, writes and its derivative all go
 * through the FMU proxy by the variable's id.
 */
package eu.lanletix.daccosim.model.variables;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Variable;

public class FMUVariable extends Variable {
    private final FMUProxy fmu;

    public FMUVariable(String id, DataType type, FMUProxy fmu, String variability) {
        super(id, type);
        this.fmu = fmu;
        variability(variability);
    }

    @Override
    public Object value() {
        return fmu.pull(id());
    }

    @Override
    public FMUVariable value(Object value) {
        fmu.push(id(), value);
        return this;
    }

    @Override
    public Double derivative() {
        double derivative = fmu.derivativeOf(id());
        // NaN, which comes back when the FMU has no der(id) variable, becomes null, as in the base
        // Variable.
        return Double.isNaN(derivative) ? null : derivative;
    }
}
