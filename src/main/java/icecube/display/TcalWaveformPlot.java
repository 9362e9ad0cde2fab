/*
 * Draws the time-calibration waveforms of one DOM as plot paths. subclassMakeLists takes the
 * source groups from HitWaveformPlot.groups. For each group it builds one DOR and one DOM curve.
 * Each curve is the AverageWaveform of every list's averageArray, interpolated onto a shared
 * N_POINTS grid over xMin..xMax after subtracting that list's baseline. Example waveforms, legend
 * items and an N notation are optional extras, and the y range is the span of everything drawn
 * plus a 5% margin.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.Iterator;
import java.util.List;

/**
 * Average (and example) DOR and DOM time-calibration waveforms of one DOM, one colour per source
 * group (combineRuns), DOR solid and DOM dashed. Times are in nsec after the zero crossing that
 * TcalDisplayCollector aligns the waveforms on; the signal is in ADC counts above the baseline
 * (the mean of the first 19 samples, as in TcalReader.getZeroXing). The y range follows the curves.
 */
class TcalWaveformPlot extends DOMPlot {

    static final int N_POINTS = 500;
    /**
     * Caps the example curves of one group and waveform type, counted across all of that group's
     * lists.
     */
    static final int MAX_EXAMPLES = 10;
    static final int BASELINE_SAMPLES = 19;
    /**
     * Converts a sample offset from the zero crossing into nsec on the x axis.
     */
    static final double SAMPLE_WIDTH = 50.0;   // nsec per tcal waveform sample
    private static final String[] WAVEFORM_NAMES = {"DOR", "DOM"};

    /** The private data holds no settings, so needsSamePrivateDataStructure is the base one. */
    public static class Details extends DrawingDetails {
        public boolean showLegend = true;
        public boolean showN = true;
        public boolean showExampleWaveforms = false;
        public double xMin = -1500.0;   // nsec
        public double xMax = 1000.0;

        /**
         * other must be a Details, because the cast fails otherwise; all five settings are copied
         * after the inherited ones.
         */
        public void copyTo(DrawingDetails other) {
            super.copyTo(other);
            Details o = (Details) other;
            o.showLegend = showLegend;
            o.showN = showN;
            o.showExampleWaveforms = showExampleWaveforms;
            o.xMin = xMin;
            o.xMax = xMax;
        }

        /**
         * Any difference in the legend, N, example or x-range settings makes the specs differ.
         */
        public boolean hasSameDrawingSpecs(DrawingDetails other) {
            if (!super.hasSameDrawingSpecs(other)) return false;
            Details o = (Details) other;
            return showLegend == o.showLegend && showN == o.showN
                && showExampleWaveforms == o.showExampleWaveforms && xMin == o.xMin && xMax == o.xMax;
        }
    }

    public TcalWaveformPlot(Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title = "Tcal Waveforms";
        return details;
    }

    public String getSubclassDescriptiveName() { return "Tcal Waveforms"; }

    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class dataClass) {
        // Only tcal waveform lists get a listener; every other data class gets null.
        return dataClass == TcalDisplayCollector.WaveformList.class
            ? new HitWaveformPlot.ListListener() : null;
    }

    protected void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        Details d = (Details) drawingDetails;
        newXMin = d.xMin;
        newXMax = d.xMax;
        newXAxisTitle = "t - t(zero crossing), nsec";
        newYAxisTitle = "ADC counts";
        newPlotTitle = domPanelFormat.domTitle(mbid);
        double yLow = Double.POSITIVE_INFINITY, yHigh = Double.NEGATIVE_INFINITY;

        // Each element is an Object[] with the group title at [0] and its List of data lists at
        // [1].
        List groups = HitWaveformPlot.groups(d, mbid, TcalDisplayCollector.WaveformList.class);
        for (int g = 0; g < groups.size(); g++) {
            Object[] group = (Object[]) groups.get(g);
            // The colour cycles, so group g shares its colour with group g + nCurveColors.
            Color color = multipleCurvesColorList[g % nCurveColors];
            for (int dordom = 0; dordom < 2; dordom++) {
                // dordom 0 is DOR and 1 is DOM, and it indexes the stroke, the example array and
                // the legend name.
                Stroke stroke = multipleCurvesStrokeList[dordom];
                AverageWaveform average = new AverageWaveform(N_POINTS, 1.0, d.xMin, d.xMax);
                double[] x = average.getXArray();
                double[] y = new double[N_POINTS];
                double[] n = new double[N_POINTS];
                int nExamples = 0;
                Iterator it = ((List) group[1]).iterator();
                while (it.hasNext()) {
                    TcalDisplayCollector.WaveformList list = (TcalDisplayCollector.WaveformList) it.next();
                    Object[] examples;
                    // The average and the examples are read under the list's lock so they come
                    // from one consistent state.
                    synchronized (list) {
                        list.averageArray.interpolate(dordom, x, y, n);
                        examples = list.exampleSet.toArray();
                    }
                    // A list with no examples has no baseline, so its average is left out of the
                    // curve too.
                    if (examples.length == 0) continue;
                    // The list's baseline: the mean of its examples' baselines.
                    double baseline = 0.0;
                    for (int i = 0; i < examples.length; i++)
                        baseline += baseline(wave(examples[i], dordom)) / examples.length;
                    for (int i = 0; i < N_POINTS; i++) y[i] -= baseline;
                    average.add(y, n);

                    // Stops when examples are switched off, the list's examples run out, or
                    // MAX_EXAMPLES have been drawn for this curve.
                    for (int i = 0; d.showExampleWaveforms && i < examples.length
                             && nExamples < MAX_EXAMPLES; i++, nExamples++) {
                        double[] wave = wave(examples[i], dordom);
                        double b = baseline(wave);
                        double zeroCrossing = TcalReader.getZeroXing(wave);
                        GeneralPath path = new GeneralPath();
                        for (int j = 0; j < wave.length; j++) {
                            // For example, a zero crossing at 20.4 and j = 10 give (10 - 20.4) *
                            // 50 = -520 nsec.
                            double px = (j - zeroCrossing) * SAMPLE_WIDTH;
                            double py = wave[j] - b;
                            if (j == 0) path.moveTo((float) px, (float) py);
                            else path.lineTo((float) px, (float) py);
                            // Only points inside the x window widen the y range, so off-screen
                            // samples do not squash the plot.
                            if (px >= d.xMin && px <= d.xMax) {
                                yLow = Math.min(yLow, py);
                                yHigh = Math.max(yHigh, py);
                            }
                        }
                        newPaths.add(new Path(path, color, defaultStroke));
                    }
                }
                // Skipped when no list contributed, so empty groups draw no average path.
                if (average.getNAvgMax() > 0) {
                    newPaths.add(new Path(average.getGeneralPath(), color, stroke));
                    yLow = Math.min(yLow, average.getYMin());
                    yHigh = Math.max(yHigh, average.getYMax());
                }
                if (d.showLegend)
                    newLegendItems.add(new LegendItem(group[0] + " " + WAVEFORM_NAMES[dordom], color, stroke));
                // The count is shown once per group, taken from the DOR average.
                if (d.showN && dordom == 0)
                    newNotations.add(new Notation("N = " + Math.round(average.getNAvgMax()), color));
            }
        }
        // Covers a plot with nothing drawn (the bounds are still infinite) and a flat one, giving
        // -1..1 instead.
        if (yLow >= yHigh) {
            yLow = -1.0;
            yHigh = 1.0;
        }
        // For example, -1..1 gives a margin of 0.1 and a range of -1.1..1.1.
        double margin = 0.05 * (yHigh - yLow);
        newYMin = yLow - margin;
        newYMax = yHigh + margin;
    }

    private static double[] wave(Object example, int dordom) {
        TcalDisplayCollector.Example e = (TcalDisplayCollector.Example) example;
        return (dordom == 0) ? e.dorWave : e.domWave;
    }

    /**
     * The wave needs at least BASELINE_SAMPLES samples; the result is the mean of the first 19.
     */
    private static double baseline(double[] wave) {
        double sum = 0.0;
        for (int i = 0; i < BASELINE_SAMPLES; i++) sum += wave[i];
        return sum / BASELINE_SAMPLES;
    }
}
