/*
 * A variable name paired with the value to set on it, as ExternalInput, ExternalOutput and
 * FMULocal use it at initialization.
 */
package eu.lanletix.daccosim.model;

public class InitialValue {
    private final String name;
    private final Object value;

    public InitialValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public Object value() {
        return value;
    }
}
