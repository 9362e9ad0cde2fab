/*
 * Draws, for one DOM, the averaged channel 1 waveform of each ATWD chip for every source group,
 * optionally overlaid with the same average corrected using a droop time constant fitted to that
 * group, and then sets the axis ranges. Details holds the user settings; copyTo and
 * hasSameDrawingSpecs must both be kept in step with its fields. subclassMakeLists runs in order
 * for each group: it fits tau once, builds one Average per chip, turns each average into a path,
 * and then adds the notation and legend entries. The y range it collects while doing this feeds
 * the autoscale branch at the end.
 */
package icecube.display;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The DOM's average channel 1 waveform of the large pulses that ToroidDroopCollector gathers
 * (solid, per ATWD chip) and the same waveform corrected for the droop with the fitted tau
 * (dashed), one colour per source group (combineRuns), with the fitted tau as a notation.
 */
class ToroidDroopPlot extends DOMPlot {

    public static class Details extends DrawingDetails {
        public boolean showCorrected = true;
        public boolean showLegend = true;
        public boolean autoScale = true;
        /** ns */
        public double xMin = 0.0, xMax = 450.0;
        /** mV */
        public double yMin = -100.0, yMax = 400.0;

        /**
         * Copies the base settings first and then this class's fields; other must be a Details, or
         * the cast throws ClassCastException.
         */
        public void copyTo(DrawingDetails other) {
            super.copyTo(other);
            Details o = (Details) other;
            o.showCorrected = showCorrected;
            o.showLegend = showLegend;
            o.autoScale = autoScale;
            o.xMin = xMin;
            o.xMax = xMax;
            o.yMin = yMin;
            o.yMax = yMax;
        }

        /**
         * The ranges are compared as exact doubles, so 450 and 450.0000001 count as different
         * specs.
         */
        public boolean hasSameDrawingSpecs(DrawingDetails other) {
            if (!super.hasSameDrawingSpecs(other)) return false;
            Details o = (Details) other;
            return o.showCorrected == showCorrected && o.showLegend == showLegend
                && o.autoScale == autoScale && o.xMin == xMin && o.xMax == xMax
                && o.yMin == yMin && o.yMax == yMax;
        }
    }

    public ToroidDroopPlot(Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    /**
     * Only the title is set here; every other default comes from the field initialisers of
     * Details.
     */
    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title = "Toroid Droop";
        return details;
    }

    public String getSubclassDescriptiveName() { return "Toroid Droop"; }

    /** The data stay in the ToroidDroopList; the plot reads them when it draws. */
    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class dataClass) {
        // Only the toroid droop list class gets a listener; any other data class gets null.
        return ToroidDroopCollector.ToroidDroopList.class.equals(dataClass)
            ? new HitWaveformPlot.ListListener() : null;
    }

    protected void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        Details details = (Details) drawingDetails;

        // source groups: all sources in one, one per run set, or one per source
        ArrayList groups = new ArrayList();
        ArrayList labels = new ArrayList();
        // Fills labels and groups in parallel, so index g refers to the same group in both lists.
        details.getSourceGroups(mbid, labels, groups);

        // Starting at 0 makes the autoscaled x range begin at 0 ns and forces the y range to
        // include 0 mV, even for an all-positive waveform.
        double xMax = 0, yMin = 0, yMax = 0;
        for (int g = 0; g < groups.size(); g++) {
            Collection lists = (Collection) groups.get(g);
            // With combineRuns 0 the label is empty, so the notation and legend text get no
            // "label: " prefix.
            String label = (details.combineRuns == 0) ? "" : (String) labels.get(g);
            // Colours cycle, so group nCurveColors reuses colour 0.
            Color color = multipleCurvesColorList[g % nCurveColors];
            // The fit covers the whole group across both chips, so both corrected curves use the
            // same tau; null means no fit, and then no corrected curve is drawn.
            Double tau = ToroidDroopCollector.fitTau(lists);
            int nHits = 0;
            for (int chip = 0; chip < 2; chip++) {
                ToroidDroopCollector.Average average = new ToroidDroopCollector.Average(lists, chip);
                // A chip with no averaged waveform adds no curves, no hits and nothing to xMax.
                if (average.v == null) continue;
                nHits += average.nHits;
                for (int corrected = 0; corrected < 2; corrected++) {
                    // The measured curve (corrected == 0) is always drawn; the loop stops before
                    // the corrected one when it is hidden or there is no tau.
                    if (corrected == 1 && (!details.showCorrected || tau == null)) break;
                    // bin i centred on i*dx ns, in mV; weight 1 leaves the averaged values as they are
                    int n = average.v.length;
                    // The n bins span -dx/2 to (n - 1/2)dx, so bin i is centred on i*dx; for
                    // example, n = 4 and dx = 2 ns give edges -1 and 7 ns and centres 0, 2, 4 and
                    // 6 ns.
                    AverageWaveform waveform = new AverageWaveform(n, 1e3, -0.5 * average.dx, (n - 0.5) * average.dx);
                    waveform.add(average.v, 1.0);
                    // The correction is applied to a fresh waveform built from the same averages,
                    // so the measured curve drawn on the previous pass is left unchanged.
                    if (corrected == 1) waveform.correctForToroidDroop(tau.doubleValue());
                    // Stroke 0 marks measured curves and stroke 1 corrected ones; the legend
                    // entries below use the same indices so that they match.
                    newPaths.add(new PlotPanel.Path(waveform.getGeneralPath(), color, multipleCurvesStrokeList[corrected]));
                    yMin = Math.min(yMin, waveform.getYMin());
                    yMax = Math.max(yMax, waveform.getYMax());
                }
                // This is the centre of the last bin, for example 2 ns × (4 - 1) = 6 ns.
                xMax = Math.max(xMax, average.dx * (average.v.length - 1));
            }
            // A group with no hits on either chip gets no notation and no legend entry, but it
            // still uses up its colour slot.
            if (nHits == 0) continue;
            String prefix = label.equals("") ? "" : label + ": ";
            // Tau is formatted with 0 decimals, and N is the hit count summed over both chips.
            newNotations.add(new PlotPanel.Notation(prefix + (tau == null ? "no tau fit"
                : "tau = " + format(tau.doubleValue(), 0) + " ns") + ", N = " + nHits, color));
            if (details.showLegend) {
                newLegendItems.add(new PlotPanel.LegendItem(prefix + "measured", color, multipleCurvesStrokeList[0]));
                if (details.showCorrected && tau != null)
                    newLegendItems.add(new PlotPanel.LegendItem(prefix + "corrected", color, multipleCurvesStrokeList[1]));
            }
        }

        // Autoscaling applies only once some chip has produced a nonzero last-bin time; otherwise
        // the fixed ranges are used. The margin is 5% of the y span: data from -10 to 390 mV gives
        // a 20 mV margin and an axis from -30 to 410 mV.
        if (details.autoScale && xMax > 0) {
            double margin = 0.05 * (yMax - yMin);
            newXMin = 0;
            newXMax = xMax;
            newYMin = yMin - margin;
            newYMax = yMax + margin;
        } else {
            newXMin = details.xMin;
            newXMax = details.xMax;
            newYMin = details.yMin;
            newYMax = details.yMax;
        }
        newXAxisTitle = "time in ATWD window, ns";
        newYAxisTitle = "ch.1 average, mV";
        newPlotTitle = domPanelFormat.domTitle(mbid);
    }
}
