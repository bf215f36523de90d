/*
 * Two-input operator block, with both inputs Real and defaulting to 0.0. Its label is regenerated
 * whenever another element shares it.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

public class MultiplierSpec extends OperatorSpec {
    private static final String ID_PREFIX = "multiplier";
    private String label = EditorUtils.newLabel(ID_PREFIX);

    public MultiplierSpec() {
        super();
        inputs.add(new VariableSpec("input_0", DataType.Real.toString(), "0.0"));
        inputs.add(new VariableSpec("input_1", DataType.Real.toString(), "0.0"));
    }

    public MultiplierSpec(MultiplierSpec toBeCloned) {
        super(toBeCloned);
    }

    @Override
    public String getLabel() {
        // If more than one element carries this label, a fresh prefixed label replaces it before
        // it is returned. label() returns the raw value without this check.
        if (EditorUtils.labelCount(label) > 1) label = EditorUtils.newLabel(ID_PREFIX);
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String toString() {
        // A generated-style label such as "multiplier_1" displays as a symbol: "^" for Boolean
        // type and "x" otherwise. A custom label is shown as written.
        return label.matches(ID_PREFIX + "[_[0-9]+]*") ? DataType.valueOf(type).equals(DataType.Boolean) ? "^" : "x" : label;
    }
}
