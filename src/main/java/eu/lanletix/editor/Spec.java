/*
 * Contract for serializable graph elements that are identified by a text label.
 */
package eu.lanletix.editor;

import java.io.Serializable;

public interface Spec extends Serializable {
    String getLabel();

    void setLabel(String label);

    String label();
}
