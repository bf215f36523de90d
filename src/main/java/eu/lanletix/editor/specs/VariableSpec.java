/*
 * An immutable description of one port or variable. Name, type, variability and value are all
 * final, so changing a port means replacing its VariableSpec. When no variability is given, it
 * comes from EditorUtils' default for the type.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

import java.io.Serializable;

/**
 * A port or variable of a block. Type, variability and value are kept as the texts shown in the
 * dialogs.
 */
public class VariableSpec implements Serializable {
    private final String name;
    private final String type;
    private final String variability;
    private final String value;

    public VariableSpec(String name, String type, String value) {
        // The variability follows from the type through EditorUtils.defaultVariabilityOf. The FMU
        // and copy code pass their own instead.
        this(name, type, EditorUtils.defaultVariabilityOf(type), value);
    }

    public VariableSpec(String name, String type, String variability, String value) {
        this.name = name;
        this.type = type;
        this.variability = variability;
        // Nothing is checked here. EditorTest stores "abc" as a Real value and expects the
        // properties dialog to reject it only on save.
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public DataType dataType() {
        // Parses the stored text each call. It works only when the text is exactly the name of a
        // DataType constant, such as "Real".
        return DataType.valueOf(type);
    }

    public String getVariability() {
        return variability;
    }

    public String getValue() {
        return value;
    }
}
