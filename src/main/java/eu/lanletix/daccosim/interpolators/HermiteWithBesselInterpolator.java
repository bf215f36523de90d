/*
 * Rebuilds a variable's value between sampled times: update records the variable's current value
 * at each time, and interpolateAt reads it back at any time. Each new sample lets a three-point
 * Bessel formula estimate the derivative at the previous sample, so derivatives stay one entry
 * behind times, with NaN at index 0. Cubic Hermite is used between interior points and a quadratic
 * for the first interval. Once the stop time is recorded, intervals missing a right-hand
 * derivative fall back to linear interpolation.
 */
package eu.lanletix.daccosim.interpolators;

import eu.lanletix.daccosim.model.Variable;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Double.NaN;
import static java.lang.Math.pow;

public class HermiteWithBesselInterpolator implements Interpolator{
	private final Variable variable;
	private double stopTime;
	private final List<Double> times = new ArrayList<>();
	private final List<Double> values = new ArrayList<>();
	private final List<Double> derivatives = new ArrayList<>();
	private boolean simulationFinished = false;

	public HermiteWithBesselInterpolator(Variable variable, double stopTime) {
		this.variable = variable;
		this.stopTime = stopTime;
	}

	@Override
	public Double interpolateAt(double time) {
		// At least three samples are needed before any derivative exists.
		if (times.size() < 3) return null;
		int index = indexOf(times, time);
		// After the stop-time sample, the last interval has no derivative at its right end and is
		// interpolated linearly.
		if (simulationFinished && index + 1 >= derivatives.size()) return interpolateLinear(index, time);
		if (index == -1) return null;
		if (times.get(index) == time) return values.get(index);
		if (times.get(index + 1) == time) return values.get(index + 1);
		// The right end is the newest sample, whose derivative needs one more sample. For example,
		// with samples at 0, 1 and 2, derivatives are [NaN, d1], and a time in (1, 2) returns
		// null.
		if (index + 1 == derivatives.size()) return null;
		// The derivative at index 0 is NaN, so the first interval uses a quadratic built from the
		// first two values and the derivative at the second point.
		if (index == 0) return firstBesselPoint(time);
		return hermite(time, index);
	}

	private Double hermite(double time, int index) {
		double x0 = times.get(index);
		double x1 = times.get(index + 1);
		// q0 and q1 are squared Lagrange-style weights that are 1 at their own node and 0 at the
		// other; p0 and p1 bend each end to match its derivative.
		double q0 = pow((time - x1) / (x0 - x1), 2);
		double q1 = pow((time - x0) / (x1 - x0), 2);
		double p0 = values.get(index) + (time - x0) * (derivatives.get(index) - 2 * values.get(index) / (x0 - x1));
		double p1 = values.get(index + 1) + (time - x1) * (derivatives.get(index + 1) - 2 * values.get(index + 1) / (x1 - x0));
		return q0 * p0 + q1 * p1;
	}

	private Double firstBesselPoint(double time) {
		double x0 = times.get(0);
		double x1 = times.get(1);
		double termA = 1. / pow(x1 - x0, 2) * (values.get(0) - values.get(1) + derivatives.get(1) * (x1 - x0));
		double termB = 1. / pow(x1 - x0, 2) * (derivatives.get(1) * (x0 * x0 - x1 * x1) + 2 * (values.get(1) * x1 - values.get(0) * x1));
		double termC = 1. / pow(x1 - x0, 2) * (values.get(1) * x0 * x0 + values.get(0) * x1 * x1 + derivatives.get(1) * x0 * x1 * x1 - derivatives.get(1) * x0 * x0 * x1 - 2 * values.get(1) * x0 * x1);
		return termA * time * time + termB * time + termC;
	}

	private double interpolateLinear(int index, double time) {
		return values.get(index) + (values.get(index + 1) - values.get(index)) / (times.get(index + 1) - times.get(index)) * (time - times.get(index));
	}

	@Override
	public void update(double time) {
		// Reaching the stop time, within 1e-6, switches the end of the series to linear
		// interpolation.
		if (lastTime(time)) simulationFinished = true;
		// A repeated time replaces the previous sample; its derivative entry is dropped too,
		// because it was computed from the sample being replaced. A sample at the stop time added
		// none, so there the derivatives stay.
		if (!times.isEmpty() && times.get(times.size() - 1) == time) {
			times.remove(times.size() - 1);
			values.remove(values.size() - 1);
			if (!lastTime(time)) derivatives.remove(derivatives.size() - 1);

		}
		times.add(time);
		values.add((Double) variable.value());
		// The derivative is estimated for the second-to-last sample, the newest point that has
		// neighbours on both sides; the stop-time sample adds none.
		if (times.size() >= 3 && !lastTime(time)) derivatives.add(interpolateBessel(times.size() - 2));
		else if (derivatives.size() == 0) derivatives.add(NaN);
	}

	// Bessel estimate of the derivative at index, from the points on either side
	private double interpolateBessel(int index) {
		// Equals the slope, at the middle point, of the parabola through the three samples, so
		// unequal spacing is allowed.
		double term1 = values.get(index - 1) * (times.get(index) - times.get(index + 1)) / ((times.get(index - 1) - times.get(index)) * (times.get(index - 1) - times.get(index + 1)));
		double term2 = values.get(index) / ((times.get(index) - times.get(index - 1)) * (times.get(index) - times.get(index + 1))) * (2 * times.get(index) - times.get(index + 1) - times.get(index - 1));
		double term3 = values.get(index + 1) * (times.get(index) - times.get(index - 1)) / ((times.get(index + 1) - times.get(index - 1)) * (times.get(index + 1) - times.get(index)));
		return term1 + term2 + term3;
	}

	private boolean lastTime(double time) {
		// A 1e-6 tolerance absorbs rounding in accumulated step times.
		return Math.abs(time - stopTime) < 1e-6;
	}

}
