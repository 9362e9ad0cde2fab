package icecube.display;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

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

    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title = "Toroid Droop";
        return details;
    }

    public String getSubclassDescriptiveName() { return "Toroid Droop"; }

    /** The data stay in the ToroidDroopList; the plot reads them when it draws. */
    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class dataClass) {
        return ToroidDroopCollector.ToroidDroopList.class.equals(dataClass)
            ? new HitWaveformPlot.ListListener() : null;
    }

    protected void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        Details details = (Details) drawingDetails;

        // source groups: all sources in one, one per run set, or one per source
        ArrayList groups = new ArrayList();
        ArrayList labels = new ArrayList();
        details.getSourceGroups(mbid, labels, groups);

        double xMax = 0, yMin = 0, yMax = 0;
        for (int g = 0; g < groups.size(); g++) {
            Collection lists = (Collection) groups.get(g);
            String label = (details.combineRuns == 0) ? "" : (String) labels.get(g);
            Color color = multipleCurvesColorList[g % nCurveColors];
            Double tau = ToroidDroopCollector.fitTau(lists);
            int nHits = 0;
            for (int chip = 0; chip < 2; chip++) {
                ToroidDroopCollector.Average average = new ToroidDroopCollector.Average(lists, chip);
                if (average.v == null) continue;
                nHits += average.nHits;
                double[] y = (double[]) average.v.clone();
                newPaths.add(new PlotPanel.Path(path(y, average.dx), color, multipleCurvesStrokeList[0]));
                if (details.showCorrected && tau != null) {
                    y = (double[]) average.v.clone();
                    ToroidDroopCollector.correctForToroidDroop(y, average.dx, tau.doubleValue());
                    newPaths.add(new PlotPanel.Path(path(y, average.dx), color, multipleCurvesStrokeList[1]));
                }
                xMax = Math.max(xMax, average.dx * (y.length - 1));
                for (int i = 0; i < y.length; i++) {
                    yMin = Math.min(yMin, 1e3 * Math.min(y[i], average.v[i]));
                    yMax = Math.max(yMax, 1e3 * Math.max(y[i], average.v[i]));
                }
            }
            if (nHits == 0) continue;
            String prefix = label.equals("") ? "" : label + ": ";
            newNotations.add(new PlotPanel.Notation(prefix + (tau == null ? "no tau fit"
                : "tau = " + format(tau.doubleValue(), 0) + " ns") + ", N = " + nHits, color));
            if (details.showLegend) {
                newLegendItems.add(new PlotPanel.LegendItem(prefix + "measured", color, multipleCurvesStrokeList[0]));
                if (details.showCorrected && tau != null)
                    newLegendItems.add(new PlotPanel.LegendItem(prefix + "corrected", color, multipleCurvesStrokeList[1]));
            }
        }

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

    /** Points (i*dx, 1000*y[i]): ns and mV. */
    private static GeneralPath path(double[] y, double dx) {
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < y.length; i++) {
            if (i == 0) path.moveTo(0f, (float) (1e3 * y[0]));
            else path.lineTo((float) (i * dx), (float) (1e3 * y[i]));
        }
        return path;
    }
}
