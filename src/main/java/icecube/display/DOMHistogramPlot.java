package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Histogram of the values of one kind of data list (dataListClass) for one DOM. Each data list
 * the source list selects gets a HistogramHolder; the holders are summed into one curve per group
 * (combineRuns: 0 all sources, 1 each run set, 2 each source).
 */
abstract class DOMHistogramPlot extends DOMPlot {

    /**
     * Factor from the data lists' value units to the plotted x units (NumberList.add names a list
     * value "y"). The three subclasses set 1e3 (seconds or volts to milli-units), but their
     * collectors already store display units: DeltaTList holds ns (0.1 ns steps), PeakInfoList mV
     * (0.01 mV steps, PeakInfoCollector multiplies the volts by 1e3) and PeakChargeList SPE (0.005
     * steps). So this class does not apply it: doing so would put the delta-t peak outside the
     * +-100 ns histogram of TimeResolutionCollector.
     */
    protected double yAxisScaleFactor = 1.0;
    /** The lists send Double[] with one set entry per subset (NumberListArray) instead of Double. */
    protected boolean useHistogramArray = false;
    protected int histogramArraySize = 0;
    /** Only data lists of this class are histogrammed. */
    protected Class dataListClass;

    protected DOMHistogramPlot(Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    protected abstract String getXAxisTitle(Details details);
    protected abstract String getXValueName(Details details);
    protected abstract String getXValueUnitName(Details details);

    static class Details extends DrawingDetails {
        public int nBins = 100;
        public double xMin = 0.0;
        public double xMax = 100.0;
        /** Counts axis limits, taken from the data when the Auto flag is set. */
        public double nMin = 0.0;
        public double nMax = 10.0;
        public boolean nMinAuto = false;
        public boolean nMaxAuto = true;
        public boolean showN = true;
        public boolean showLegend = false;
        public int fitParametersDigits = 1;
        /**
         * A Gaussian is fitted to the peak over the bins around the highest one whose contents
         * stay at or above fitThreshold times the highest; 0 means no fit.
         */
        public double fitThreshold = 0.0;

        public void copyTo(DrawingDetails other) {
            super.copyTo(other);
            Details o = (Details) other;
            o.nBins = nBins; o.xMin = xMin; o.xMax = xMax;
            o.nMin = nMin; o.nMax = nMax; o.nMinAuto = nMinAuto; o.nMaxAuto = nMaxAuto;
            o.showN = showN; o.showLegend = showLegend;
            o.fitParametersDigits = fitParametersDigits; o.fitThreshold = fitThreshold;
        }

        public boolean needsSamePrivateDataStructure(DrawingDetails other) {
            if (!super.needsSamePrivateDataStructure(other)) return false;
            Details o = (Details) other;
            return nBins == o.nBins && xMin == o.xMin && xMax == o.xMax;
        }

        public boolean hasSameDrawingSpecs(DrawingDetails other) {
            if (!super.hasSameDrawingSpecs(other)) return false;
            Details o = (Details) other;
            return nMin == o.nMin && nMax == o.nMax && nMinAuto == o.nMinAuto
                && nMaxAuto == o.nMaxAuto && showN == o.showN && showLegend == o.showLegend
                && fitParametersDigits == o.fitParametersDigits && fitThreshold == o.fitThreshold;
        }
    }

    /** The histogram of one data list, its values corrected by the offsets. */
    static class HistogramHolder extends PrivateData {
        Histogram histogram;
        /** Number of values added, inside the range or not. */
        int n = 0;
        /** getOffset of the list (one entry) or of each subset, as last read by makeLists. */
        double[] offsets;

        HistogramHolder(Details details, int nOffsets) {
            offsets = new double[Math.max(1, nOffsets)];
            reset(details);
        }

        public void add(Object value) {
            if (value instanceof Double) {
                histogram.increment(((Double) value).doubleValue() + offsets[0]);
                n++;
            } else if (value instanceof Double[]) {
                Double[] values = (Double[]) value;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == null) continue;
                    histogram.increment(values[i].doubleValue() + (i < offsets.length ? offsets[i] : 0));
                    n++;
                }
            }
        }

        public void reset(DrawingDetails dds) {
            Details d = (Details) dds;
            histogram = new Histogram(d.nBins, d.xMin, d.xMax);
            n = 0;
        }
    }

    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class dataClass) {
        if (!dataListClass.isAssignableFrom(dataClass))
            return null;
        return new HistogramHolder((Details) drawingDetails, useHistogramArray ? histogramArraySize : 1);
    }

    /** Refills a holder from its list without marking the plot changed. */
    private static final DataList.Listener refiller = new DataList.Listener() {
        public void add(Object privateData, Object value) { ((PrivateData) privateData).add(value); }
        public void reset(Object privateData) { }
        public void dataListOwnerUpdated(Object privateData) { }
    };

    private static final Stroke fitStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
        BasicStroke.JOIN_MITER, 10.0f, dashPattern3, 0.0f);

    protected void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        Details d = (Details) drawingDetails;
        int nBins = d.nBins;
        double w = (d.xMax - d.xMin) / nBins;
        newXMin = d.xMin;
        newXMax = d.xMax;
        newXAxisTitle = getXAxisTitle(d);
        newYAxisTitle = "Counts";
        newPlotTitle = domPanelFormat.domTitle(mbid);

        // the groups of data lists and their titles (the legend labels by run set)
        ArrayList groups = new ArrayList();
        ArrayList keys = new ArrayList();
        d.getSourceGroups(mbid, keys, groups);

        double cMin = Double.MAX_VALUE, cMax = 0;
        int nDrawn = 0;
        for (int g = 0; g < groups.size(); g++) {
            double[] c = new double[nBins];
            long n = 0;
            String label = (d.combineRuns == 1) ? (String) keys.get(g) : null;
            boolean any = false;
            Iterator it = ((Collection) groups.get(g)).iterator();
            while (it.hasNext()) {
                DataList dataList = (DataList) it.next();
                Object pd = privateDataMap.get(dataList);
                if (!(pd instanceof HistogramHolder)) continue;
                HistogramHolder h = (HistogramHolder) pd;
                any = true;
                // the list's lock keeps its adds out while the holder is read or refilled
                synchronized (dataList) {
                    double[] offsets = new double[h.offsets.length];
                    for (int i = 0; i < offsets.length; i++) {
                        if (dataList instanceof NumberListArray) offsets[i] = ((NumberListArray) dataList).getOffset(i);
                        else if (dataList instanceof NumberList) offsets[i] = ((NumberList) dataList).getOffset();
                    }
                    if (!Arrays.equals(offsets, h.offsets)) {
                        h.offsets = offsets;
                        h.reset(d);
                        dataList.refreshListener(refiller, h);
                    }
                    n += h.n;
                    for (int i = 0; i < nBins; i++) c[i] += h.histogram.getContents(i);
                }
                if (d.combineRuns != 1 && dataList.title != null && !dataList.title.equals(""))
                    label = label == null ? dataList.title : label + ", " + dataList.title;
            }
            if (!any) continue;

            Color color = multipleCurvesColorList[nDrawn % nCurveColors];
            Stroke stroke = multipleCurvesStrokeList[nDrawn % nCurveStrokes];
            nDrawn++;

            // step curve
            GeneralPath path = new GeneralPath();
            path.moveTo((float) d.xMin, 0f);
            int iMax = 0;
            for (int i = 0; i < nBins; i++) {
                path.lineTo((float) (d.xMin + i * w), (float) c[i]);
                path.lineTo((float) (d.xMin + (i + 1) * w), (float) c[i]);
                if (c[i] > c[iMax]) iMax = i;
                cMin = Math.min(cMin, c[i]);
            }
            path.lineTo((float) d.xMax, 0f);
            newPaths.add(new PlotPanel.Path(path, color, stroke));
            cMax = Math.max(cMax, c[iMax]);

            if (d.showLegend) newLegendItems.add(new PlotPanel.LegendItem(label == null ? "" : label, color, stroke));
            if (d.showN) newNotations.add(new PlotPanel.Notation("N = " + n, color));
            if (d.fitThreshold > 0 && c[iMax] > 0) fit(d, c, iMax, color);
        }

        newYMin = d.nMinAuto && nDrawn > 0 ? Math.floor(cMin) : d.nMin;
        newYMax = d.nMaxAuto && cMax > 0 ? Math.ceil(1.1 * cMax) : d.nMax;
        if (newYMax <= newYMin) newYMax = newYMin + 1;
    }

    /** Fits a Gaussian to the peak at bin iMax of the contents c and adds its notations and curve. */
    private void fit(Details d, double[] c, int iMax, Color color) {
        int nBins = c.length;
        double w = (d.xMax - d.xMin) / nBins;
        int lo = iMax, hi = iMax;
        while (lo > 0 && c[lo - 1] >= d.fitThreshold * c[iMax]) lo--;
        while (hi < nBins - 1 && c[hi + 1] >= d.fitThreshold * c[iMax]) hi++;
        if (hi - lo < 2) { lo = Math.max(0, lo - 1); hi = Math.min(nBins - 1, hi + 1); }

        Histogram h = new Histogram(nBins, d.xMin, d.xMax);
        for (int i = 0; i < nBins; i++)
            for (long k = Math.round(c[i]); k > 0; k--) h.increment(d.xMin + (i + 0.5) * w);
        Histogram.Fit fit;
        try {
            fit = h.fitPeakUpdate(d.xMin + lo * w, d.xMin + (hi + 1) * w, false, 1.);
        } catch (Histogram.Failure e) {
            return;
        }
        if (!(fit.sigma > 0)) return;

        int digits = d.fitParametersDigits;
        String name = getXValueName(d), unit = getXValueUnitName(d);
        newNotations.add(new PlotPanel.Notation(name + " mean = " + format(fit.mean, digits) + " " + unit, color));
        newNotations.add(new PlotPanel.Notation(name + " sigma = " + format(fit.sigma, digits) + " " + unit, color));

        // amplitude matching the contents of the fitted bins
        double sumC = 0, sumG = 0;
        for (int i = lo; i <= hi; i++) {
            sumC += c[i];
            sumG += gauss(d.xMin + (i + 0.5) * w, fit.mean, fit.sigma);
        }
        if (!(sumG > 0)) return;
        double a = sumC / sumG;
        double x1 = Math.max(d.xMin, fit.mean - 3 * fit.sigma), x2 = Math.min(d.xMax, fit.mean + 3 * fit.sigma);
        if (!(x2 > x1)) return;
        GeneralPath curve = new GeneralPath();
        for (int i = 0; i <= 100; i++) {
            double x = x1 + i * (x2 - x1) / 100;
            float y = (float) (a * gauss(x, fit.mean, fit.sigma));
            if (i == 0) curve.moveTo((float) x, y);
            else curve.lineTo((float) x, y);
        }
        newPaths.add(new PlotPanel.Path(curve, color, fitStroke));
    }

    private static double gauss(double x, double mean, double sigma) {
        double z = (x - mean) / sigma;
        return Math.exp(-0.5 * z * z);
    }
}
