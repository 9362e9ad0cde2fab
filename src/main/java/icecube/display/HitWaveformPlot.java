/*
 * Builds the curves for one DOM's hit-waveform plot from the WaveformCollector.WaveformList data
 * of each source group. subclassMakeLists first sets the axis limits and titles from the details,
 * then takes the groups from groups(). For each group it sums channel 0 of both chips of every
 * calibrated list onto a 500-point grid, and can draw up to ten baseline-subtracted example
 * waveforms. It then adds the average path, a legend item and an "N =" notation, all in the
 * group's colour. ListListener stores nothing, so the lists are read only when the drawing is
 * rebuilt.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Average and example hit waveforms (ATWD channel 0, both chips) of one DOM, one colour per
 * source group (combineRuns). Times are in nsec after the sync time (useSync) or after the
 * half-height crossing of the leading edge; the signal is in mV above the baseline.
 */
class HitWaveformPlot extends DOMPlot {

    /** Points of the average curve over xMin..xMax. */
    static final int N_POINTS = 500;
    /** Example waveforms drawn per source group at most. */
    static final int MAX_EXAMPLES = 10;

    /** The private data holds no settings, so needsSamePrivateDataStructure is the base one. */
    public static class HitWaveformDetails extends DrawingDetails {
        /**
         * When true, times are measured from the sync time and examples without a valid sync are
         * skipped; otherwise they are measured from the leading edge.
         */
        public boolean useSync = true;
        public boolean showLegend = true;
        public boolean showN = true;
        public boolean showAverageWaveform = true;
        public boolean showExampleWaveforms = false;
        /**
         * xMin..xMax also sets the span of the average's N_POINTS sampling grid, not just the
         * visible range.
         */
        public double xMin = -50.0;    // nsec
        public double xMax = 150.0;
        public double yMin = -2.0;     // mV
        public double yMax = 20.0;

        /**
         * other must be a HitWaveformDetails or the cast throws; every field compared in
         * hasSameDrawingSpecs is copied here.
         */
        public void copyTo(DrawingDetails other) {
            super.copyTo(other);
            HitWaveformDetails o = (HitWaveformDetails) other;
            o.useSync = useSync;
            o.showLegend = showLegend;
            o.showN = showN;
            o.showAverageWaveform = showAverageWaveform;
            o.showExampleWaveforms = showExampleWaveforms;
            o.xMin = xMin;
            o.xMax = xMax;
            o.yMin = yMin;
            o.yMax = yMax;
        }

        /**
         * The limits are compared with exact ==, so any change to a double counts as a different
         * spec.
         */
        public boolean hasSameDrawingSpecs(DrawingDetails other) {
            if (!super.hasSameDrawingSpecs(other)) return false;
            HitWaveformDetails o = (HitWaveformDetails) other;
            return useSync == o.useSync && showLegend == o.showLegend && showN == o.showN
                && showAverageWaveform == o.showAverageWaveform
                && showExampleWaveforms == o.showExampleWaveforms
                && xMin == o.xMin && xMax == o.xMax && yMin == o.yMin && yMax == o.yMax;
        }
    }

    /**
     * Registers the panel with a list and stores nothing; the drawing reads the list itself (also
     * used by TcalWaveformPlot, ToroidDroopPlot, SPESummaryText and MonSummaryText).
     */
    static class ListListener extends PrivateData {
        /**
         * Incoming data is ignored because subclassMakeLists reads the lists directly through
         * groups().
         */
        public void add(Object dataObj) { }
        public void reset(DrawingDetails dds) { }
    }

    public HitWaveformPlot(Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    public DrawingDetails getSubclassDefaultDetails() {
        HitWaveformDetails details = new HitWaveformDetails();
        details.title = "Hit Waveforms";
        return details;
    }

    public String getSubclassDescriptiveName() { return "Hit Waveforms"; }

    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class dataClass) {
        // Only WaveformList data gets a listener; for every other data class the panel returns
        // null.
        return dataClass == WaveformCollector.WaveformList.class ? new ListListener() : null;
    }

    protected void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        HitWaveformDetails d = (HitWaveformDetails) drawingDetails;
        newXMin = d.xMin;
        newXMax = d.xMax;
        newYMin = d.yMin;
        newYMax = d.yMax;
        newXAxisTitle = d.useSync ? "t - t(sync), nsec" : "t - t(leading edge), nsec";
        newYAxisTitle = "Ch.0 signal, mV";
        newPlotTitle = domPanelFormat.domTitle(mbid);

        // Each element is {label, lists}, and groups without any WaveformList are already dropped.
        List groups = groups(d, mbid, WaveformCollector.WaveformList.class);
        for (int g = 0; g < groups.size(); g++) {
            Object[] group = (Object[]) groups.get(g);
            // Colours and strokes wrap around, so group g looks like group g - nCurveColors.
            Color color = multipleCurvesColorList[g % nCurveColors];
            Stroke stroke = multipleCurvesStrokeList[g % nCurveStrokes];
            // volts -> mV
            AverageWaveform average = new AverageWaveform(N_POINTS, 1000.0, d.xMin, d.xMax);
            // x is the average's own grid, so the interpolated y and n line up with what
            // average.add expects.
            double[] x = average.getXArray();
            double[] y = new double[N_POINTS];
            double[] n = new double[N_POINTS];
            int nExamples = 0;
            Iterator it = ((List) group[1]).iterator();
            while (it.hasNext()) {
                WaveformCollector.WaveformList list = (WaveformCollector.WaveformList) it.next();
                // A list without calibration adds nothing to the average and gives no examples.
                if (list.cal == null) continue;
                Object[] examples;
                // The list's monitor is held while averageArray is read and exampleSet is copied;
                // the examples are decoded later from that copy, outside the lock.
                synchronized (list) {
                    for (int chip = 0; chip < 2; chip++) {
                        list.averageArray.interpolate(chip, 0, x, y, n, d.useSync);
                        average.add(y, n);
                    }
                    examples = list.exampleSet.toArray();
                }
                // This check comes after the averaging, so hidden examples never leave a list out
                // of the average.
                if (!d.showExampleWaveforms) continue;
                CalibratedDOM.HitData hit = list.cal.newHitData();
                // nExamples is not reset per list, so MAX_EXAMPLES caps the examples drawn for the
                // whole group.
                for (int i = 0; i < examples.length && nExamples < MAX_EXAMPLES; i++) {
                    WaveformCollector.Example example = (WaveformCollector.Example) examples[i];
                    if (d.useSync && !example.isSyncValid) continue;
                    hit.useBuf(example.buf);
                    // Examples with no channel-0 samples are skipped without counting toward the
                    // cap.
                    if (hit.getNSamples(0) == 0) continue;
                    double[] volts = hit.getVoltsArray(0);
                    Double baseline = list.cal.baselineTracker.getATWDBaseline(hit.getChip(), 0);
                    // A missing baseline counts as 0, so those samples are drawn without
                    // subtraction.
                    double b = (baseline == null) ? 0.0 : baseline.doubleValue();
                    // sample j is j bins after the launch; dt is in 0.1 ns ticks
                    double t0 = 0.1 * (d.useSync ? example.dtSync : example.dtEdge);
                    // Converts seconds to ns; e.g. dtSync 125 gives t0 = 12.5 ns, and with 3.3 ns
                    // bins sample 2 is at 19.1 ns.
                    double binWidth = 1e9 * hit.getSecondsPerBin();
                    GeneralPath path = new GeneralPath();
                    for (int j = 0; j < volts.length; j++) {
                        float px = (float) (t0 + j * binWidth);
                        // Converts volts above baseline to mV; e.g. 0.0052 V with a 0.0010 V
                        // baseline gives 4.2 mV.
                        float py = (float) (1000.0 * (volts[j] - b));
                        if (j == 0) path.moveTo(px, py);
                        else path.lineTo(px, py);
                    }
                    // Examples use defaultStroke, so only the average carries the group's own
                    // stroke.
                    newPaths.add(new Path(path, color, defaultStroke));
                    nExamples++;
                }
            }
            // When getNAvgMax is not above zero, no average curve is added for the group.
            if (d.showAverageWaveform && average.getNAvgMax() > 0)
                newPaths.add(new Path(average.getGeneralPath(), color, stroke));
            if (d.showLegend)
                newLegendItems.add(new LegendItem((String) group[0], color,
                                                  d.showAverageWaveform ? stroke : defaultStroke));
            if (d.showN)
                newNotations.add(new Notation("N = " + Math.round(average.getNAvgMax()), color));
        }
    }

    /**
     * The data lists of class listClass for mbid, grouped as combineRuns says: each element is
     * {String label, List lists}; groups without such lists are left out.
     */
    static List groups(DrawingDetails d, Long mbid, Class listClass) {
        // titles and lists come back parallel: lists.get(g) holds the sources titled by
        // titles.get(g).
        List titles = new ArrayList(), lists = new ArrayList(), groups = new ArrayList();
        d.getSourceGroups(mbid, titles, lists);
        for (int g = 0; g < titles.size(); g++) {
            List selected = new ArrayList();
            Iterator it = ((Collection) lists.get(g)).iterator();
            while (it.hasNext()) {
                Object list = it.next();
                if (listClass.isInstance(list)) selected.add(list);
            }
            // With combineRuns 0 every group is labelled "All sources".
            String label = (d.combineRuns == 0) ? "All sources" : (String) titles.get(g);
            // Because empty groups are dropped, the caller's group index counts only kept groups,
            // and colours are assigned in that order.
            if (!selected.isEmpty()) groups.add(new Object[] {label, selected});
        }
        return groups;
    }
}
