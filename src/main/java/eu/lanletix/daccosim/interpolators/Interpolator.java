package eu.lanletix.daccosim.interpolators;

import java.util.List;

/**
 * Gives the value of a logged variable between the times at which the stepper stopped.
 */
public interface Interpolator {
    /**
     * Null while the samples around the time are not known yet.
     */
    Double interpolateAt(double time);

    /**
     * Takes the variable's value at the given time as a new sample.
     */
    void update(double time);

    /**
     * The index i of the sample interval [times(i), times(i+1)] that holds the time, or -1.
     */
    default int indexOf(List<Double> times, double time) {
        for (int i = 0; i + 1 < times.size(); i++)
            if (times.get(i) <= time && time <= times.get(i + 1)) return i;
        return -1;
    }
}
