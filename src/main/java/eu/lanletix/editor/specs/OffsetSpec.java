/*
 * Single-input operator block that carries an offset value, kept as a string. Its label is
 * regenerated whenever another element shares it.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

public class OffsetSpec extends OperatorSpec {
    private static final String ID_PREFIX = "offset";
    private String label = EditorUtils.newLabel(ID_PREFIX);
    /**
     * The offset stays as text rather than a number, and it is copied by the cloning constructor
     * alongside the inherited state.
     */
    private String value = "0.0";

    public OffsetSpec() {
        super();
        inputs.add(new VariableSpec("input", DataType.Real.toString(), "0.0"));
    }

    public OffsetSpec(OffsetSpec toBeCloned) {
        super(toBeCloned);
        this.value = toBeCloned.value;
    }

    @Override
    public String getLabel() {
        // If more than one element carries this label, a fresh prefixed label replaces it before
        // it is returned.
        if (EditorUtils.labelCount(label) > 1) label = EditorUtils.newLabel(ID_PREFIX);
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String toString() {
        // A generated-style label displays as a sign plus the value. A Real offset of 0.0 shows
        // "+0.0", and a Boolean one shows "v 0.0" with a space. A custom label is shown as
        // written.
        return label.matches(ID_PREFIX + "[_[0-9]+]*") ? (DataType.valueOf(type).equals(DataType.Boolean) ? "v " : "+") + value : label;
    }

}
