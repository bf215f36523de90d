package eu.lanletix.daccosim;

/**
 * Unchecked error of the engine and its file readers; the message is shown to the user.
 */
public class DaccosimException extends RuntimeException {
    public DaccosimException(String message) {
        super(message);
    }
}
