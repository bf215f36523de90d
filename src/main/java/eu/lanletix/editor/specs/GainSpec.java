/*
 * A gain operator: one input, scaled by a factor kept as text. Its label is drawn from the "gain"
 * prefix and renewed on read when it is in use more than once. While the label keeps the generated
 * form, the block shows a type symbol and the factor instead of its name.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

public class GainSpec extends OperatorSpec {
    private static final String ID_PREFIX = "gain";
    private String label = EditorUtils.newLabel(ID_PREFIX);
    /**
     * Gain factor, kept as text and shown after the sign symbol.
     */
    private String value = "1.0";

    public GainSpec() {
        super();
        // The base constructor has already added the "output" port. A gain adds its single Real
        // input, called "input".
        inputs.add(new VariableSpec("input", DataType.Real.toString(), "0.0"));
    }

    @Override
    public String getLabel() {
        // When EditorUtils.labelCount reports this label more than once, a fresh "gain" label
        // replaces it. So getLabel can return a different label from the last one set. label()
        // returns the stored field without this check.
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
        // Labels made only of "gain" followed by digits and underscores, such as "gain_0", show
        // the factor. A Real gain with "2.0" shows "x2.0", and a Boolean one shows "^ 2.0". Any
        // other label is shown as it is. The type text must name a DataType constant, or valueOf
        // fails.
        return label.matches(ID_PREFIX + "[_[0-9]+]*") ? (DataType.valueOf(type).equals(DataType.Boolean) ? "^ " : "x") + value : label;
    }
}
