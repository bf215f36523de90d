/*
 * An output whose value is read from and written to an FMU through the proxy by the output's id,
 * and whose derivative also comes from the FMU.
 */
package eu.lanletix.daccosim.model.outputs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.FMUProxy;
import eu.lanletix.daccosim.model.Output;

public class FMUOutput extends Output {
    private final FMUProxy fmu;

    public FMUOutput(String id, DataType type, FMUProxy fmu, String variability) {
        super(id, type);
        this.fmu = fmu;
        variability(variability);
    }

    @Override
    public Object value() {
        return fmu.pull(id());
    }

    @Override
    public FMUOutput value(Object value) {
        fmu.push(id(), value);
        return this;
    }

    /**
     * Read from the FMU's "der(id)" variable; null when it has none.
     */
    @Override
    public Double derivative() {
        double derivative = fmu.derivativeOf(id());
        // NaN from the proxy means the FMU has no derivative variable for this output; mapping it
        // to null matches the base Variable, which gives null for every plain variable.
        return Double.isNaN(derivative) ? null : derivative;
    }
}
