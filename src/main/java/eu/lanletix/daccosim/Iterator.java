package eu.lanletix.daccosim;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Runs node work on all cores (MC) unless single-thread mode (SC) is forced.
 */
public class Iterator {
    private static Mode mode = Mode.MC;

    public static void forceSingleThread() {
        mode = Mode.SC;
    }

    public static Mode mode() {
        return mode;
    }

    public static <T> Stream<T> streamOf(Collection<T> items) {
        return mode == Mode.MC ? items.parallelStream() : items.stream();
    }

    public enum Mode {
        MC, SC
    }
}
