package eu.lanletix.daccosim;

import eu.lanletix.daccosim.model.Arrow;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.Input;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Settles the values of connected outputs and inputs while the FMUs are in initialization mode,
 * until every residual (output value less input value, over the Real arrows) is under the
 * tolerance or the iteration limit is reached. IterativePropagation moves the values along the
 * arrows again and again; NewtonRaphson solves for the connected inputs with a Jacobian of finite
 * differences.
 */
public class CoInitializer {
    private final GraphExecutor executor;
    private final Graph.Settings.CoInitialization settings;
    private final List<Arrow> arrows;

    public CoInitializer(GraphExecutor executor) {
        this.executor = executor;
        this.settings = executor.graph().settings().coInitialization();
        this.arrows = executor.graph().arrows().stream().filter(a -> a.to().type() == DataType.Real).collect(Collectors.toList());
    }

    public void coInitialize() {
        int iteration = 0;
        while (iteration < settings.maxIterations() && max(residuals()) > settings.residualsTolerance()) {
            if (settings.method() == Method.IterativePropagation) executor.propagate();
            else newtonStep();
            iteration++;
        }
        GraphExecutor.logger().info("Co-initialization: " + iteration + " iterations, residual " + max(residuals()));
    }

    private double[] residuals() {
        executor.computeOperators();
        return arrows.stream().mapToDouble(a -> (Double) a.from().value() - (Double) a.to().value()).toArray();
    }

    private static double max(double[] values) {
        double max = 0;
        for (double value : values) max = Math.max(max, Math.abs(value));
        return max;
    }

    /**
     * Solves J dx = -F for the inputs x, where F(x) is the residual of each arrow once x is set.
     */
    private void newtonStep() {
        List<Input> inputs = arrows.stream().map(Arrow::to).distinct().collect(Collectors.toList());
        double[] x = inputs.stream().mapToDouble(i -> (Double) i.value()).toArray();
        double[] f = residualsAt(inputs, x);
        double[][] jacobian = new double[f.length][x.length];
        for (int j = 0; j < x.length; j++) {
            double h = 1e-6 * Math.max(1, Math.abs(x[j]));
            double[] shifted = x.clone();
            shifted[j] += h;
            double[] fh = residualsAt(inputs, shifted);
            for (int i = 0; i < f.length; i++) jacobian[i][j] = (fh[i] - f[i]) / h;
        }
        double[] dx = solve(jacobian, f);
        for (int j = 0; j < x.length; j++) x[j] -= dx[j];
        residualsAt(inputs, x);
    }

    private double[] residualsAt(List<Input> inputs, double[] x) {
        for (int i = 0; i < x.length; i++) inputs.get(i).value(x[i]);
        return residuals();
    }

    /**
     * Least-squares solution of a x = b, by Gaussian elimination of the normal equations.
     */
    private static double[] solve(double[][] a, double[] b) {
        int n = a[0].length;
        double[][] m = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) for (int k = 0; k < a.length; k++) m[i][j] += a[k][i] * a[k][j];
            for (int k = 0; k < a.length; k++) m[i][n] += a[k][i] * b[k];
        }
        for (int p = 0; p < n; p++) {
            int best = p;
            for (int r = p + 1; r < n; r++) if (Math.abs(m[r][p]) > Math.abs(m[best][p])) best = r;
            double[] row = m[p];
            m[p] = m[best];
            m[best] = row;
            if (m[p][p] == 0) continue;
            for (int r = 0; r < n; r++) {
                if (r == p) continue;
                double factor = m[r][p] / m[p][p];
                for (int c = p; c <= n; c++) m[r][c] -= factor * m[p][c];
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) x[i] = m[i][i] == 0 ? 0 : m[i][n] / m[i][i];
        return x;
    }

    public enum Method {
        IterativePropagation, NewtonRaphson
    }
}
