package eu.lanletix.daccosim.model;

import java.util.List;

/**
 * An FMU block: its variables are read and written through push and pull, and its state can be
 * saved and restored for a stepper's rollback.
 */
public interface FMUProxy {
    boolean static_();

    List<String> flowVariables();

    Input input(String name);

    void push(String id, Object value);

    Object pull(String id);

    double derivativeOf(String output);

    void transmitDerivative(String input, double value);

    boolean allowDerivativeTransmission(String variableName);

    void saveState();

    void restoreState();

    /**
     * Leaves initialization mode; values pushed after this are step inputs.
     */
    void exitInitializationMode();
}
