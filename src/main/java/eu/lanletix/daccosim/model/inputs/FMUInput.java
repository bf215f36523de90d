/*
 * An input whose value lives in an FMU: both value methods go through the FMU proxy by the input's
 * id, so the Variable's own value field is never used.
 */
package eu.lanletix.daccosim.model.inputs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Input;

/**
 * Writes go to the FMU's input buffer; reads come from the FMU.
 */
public class FMUInput extends Input {
    private final FMUProxy fmu;

    public FMUInput(String id, DataType type, FMUProxy fmu, String variability) {
        super(id, type);
        this.fmu = fmu;
        // Variability is passed in because this wrapper is rebuilt from a plain variable and must
        // carry its variability over.
        variability(variability);
    }

    @Override
    public Object value() {
        return fmu.pull(id());
    }

    @Override
    public FMUInput value(Object value) {
        fmu.push(id(), value);
        return this;
    }
}
