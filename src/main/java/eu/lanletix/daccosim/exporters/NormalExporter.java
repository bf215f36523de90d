/*
 * Writes the logged variables to a CSV file as the run goes. The constructor resolves each path to
 * a variable, gives each Real variable an interpolator and writes the header. export is called at
 * start time and after each step. With no interval it writes that moment's values; otherwise it
 * feeds the interpolators and writes each grid time the samples now cover. close must be called at
 * the end so the buffered rows are written.
 */
package eu.lanletix.daccosim.exporters;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.interpolators.HermiteWithBesselInterpolator;
import eu.lanletix.daccosim.interpolators.Interpolator;
import eu.lanletix.daccosim.model.Graph;
import eu.lanletix.daccosim.model.Variable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Writes the logged variables to a CSV file: a time column and one column per variable, one row
 * per step, or, with an interpolation interval, one row every interval.
 */
public class NormalExporter {
    /**
     * Size of the write buffer, in bytes.
     */
    public static int BufferSize = 8192;
    private final Graph.Export export;
    private final List<Variable> variables;
    /**
     * Index-aligned with variables; null for non-Real variables, which are written at their
     * current value.
     */
    private final List<Interpolator> interpolators;
    private final BufferedWriter writer;
    /**
     * Next time on the interpolation grid, starting at the start time and advancing by the
     * interval.
     */
    private double nextRowTime;

    public NormalExporter(Graph graph, File file) {
        this.export = graph.export();
        // Paths that name no graph variable are dropped and get no column.
        this.variables = export.variables().stream().map(graph::variable).filter(Objects::nonNull).collect(Collectors.toList());
        this.interpolators = variables.stream().map(v -> v.type() == DataType.Real ? new HermiteWithBesselInterpolator(v, graph.settings().stopTime()) : null).collect(Collectors.toList());
        this.nextRowTime = graph.settings().startTime();
        try {
            this.writer = new BufferedWriter(new FileWriter(file), BufferSize);
            writer.write("time" + export.cellSeparator() + variables.stream().map(Variable::path).collect(Collectors.joining(export.cellSeparator())) + "\n");
        } catch (IOException e) {
            throw new DaccosimException("Output file " + file.getAbsolutePath() + " can not be written. " + e.getMessage());
        }
    }

    public void export(double time) {
        if (export.interpolationInterval() == 0.0) {
            write(time, variables.stream().map(Variable::value).collect(Collectors.toList()));
            return;
        }
        interpolators.stream().filter(Objects::nonNull).forEach(i -> i.update(time));
        // The 1e-9 margin catches a grid time that float sums put just past the step end, such as
        // 0.30000000000000004 against 0.3.
        while (nextRowTime <= time + 1e-9) {
            List<Object> values = valuesAt(nextRowTime);
            // A row with any value not yet interpolable is not written and nextRowTime stays, so
            // the next call tries that row again.
            if (values.contains(null)) return;
            write(nextRowTime, values);
            nextRowTime += export.interpolationInterval();
        }
    }

    private List<Object> valuesAt(double time) {
        // Real columns are interpolated at the grid time; other columns take the value at the
        // current step.
        return IntStream.range(0, variables.size()).mapToObj(i -> interpolators.get(i) != null ? interpolators.get(i).interpolateAt(time) : variables.get(i).value()).collect(Collectors.toList());
    }

    private void write(double time, List<Object> values) {
        try {
            writer.write(format(time) + export.cellSeparator() + values.stream().map(this::format).collect(Collectors.joining(export.cellSeparator())) + "\n");
        } catch (IOException e) {
            throw new DaccosimException("Output file can not be written. " + e.getMessage());
        }
    }

    private String format(Object value) {
        // Only Double values get the decimal separator: with a comma, 2.5 becomes 2,5 and 1.0E-5
        // becomes 1,0E-5.
        return value instanceof Double ? value.toString().replace(".", export.decimalSeparator()) : String.valueOf(value);
    }

    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new DaccosimException("Output file can not be closed. " + e.getMessage());
        }
    }
}
