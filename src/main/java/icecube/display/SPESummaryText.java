package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Text panel with the single-photoelectron figures of one DOM, one column per source group
 * (Details.combineRuns): delta-t events, mean, sigma and tail fraction from the standard
 * time-resolution histogram, rise time and FWHM of the average ch.0 waveform, and the mean ch.0
 * peak voltage and charge. The numbers are made as in SummaryTable's export
 * (StandardHistogram.getDeltaTDescriptors, the same average-waveform window), but from the data
 * lists of each group instead of a whole run set, and the delta-t histogram takes LED runs too,
 * where the export takes laser runs only (the afterglow of the laser runs' sync boards still
 * comes off the tail). The private data only mark changes; the values are read back from the
 * data lists when the lists are made.
 *
 * The red bounds are plausibility limits chosen for the FAT display, not official criteria.
 */
public class SPESummaryText extends DOMText {

    /** The panel has no settings of its own: combineRuns, title and showTitle are inherited. */
    public static class Details extends DrawingDetails {
    }

    // Same window as SummaryTable's getWaveformDescriptors(mbid, 0, -30.0, 70.0, 200) call.
    static final double WAVEFORM_TMIN = -30.0;
    static final double WAVEFORM_TMAX = 70.0;
    static final int WAVEFORM_NPOINTS = 200;

    static final double INF = Double.POSITIVE_INFINITY;

    private final DoubleLineItem eventsItem =
        new DoubleLineItem("Events", "Δt", "", 99999, -1, 1000, INF, 0);
    private final DoubleLineItem meanItem =
        new DoubleLineItem("Δt mean", "", "ns", -99.99, -1, -10, 10, 2);
    private final DoubleLineItem sigmaItem =
        new DoubleLineItem("Δt sigma", "", "ns", 99.99, -1, 0, 3, 2);
    private final DoubleLineItem tailItem =
        new DoubleLineItem("Tail", "|Δt-mean|>15 ns", "%", 99.99, -1, 0, 10, 2);
    private final DoubleLineItem refTailItem =
        new DoubleLineItem("Ref PMT tail", "|Δt-mean|>15 ns", "%", 99.99, -1, -INF, INF, 2);
    private final DoubleLineItem riseItem =
        new DoubleLineItem("Rise time", "20-80%", "ns", 99.99, -1, 1, 10, 2);
    private final DoubleLineItem fwhmItem =
        new DoubleLineItem("FWHM", "", "ns", 99.99, -1, 5, 25, 2);
    private final DoubleLineItem peakItem =
        new DoubleLineItem("Peak", "ch.0", "mV", 99.99, -1, 2, 10, 2);
    private final DoubleLineItem chargeItem =
        new DoubleLineItem("Charge", "ch.0", "SPE", 9.999, -1, 0.5, 1.5, 3);

    public SPESummaryText(Long mbid, DrawingDetails drawingDetails,
                          DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title = "SPE Summary";
        return details;
    }

    public String getSubclassDescriptiveName() { return "SPE Summary Text"; }

    /** A change marker for the lists this panel reads, null (no listener) for all others. */
    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class listClass) {
        if (listClass != DeltaTList.class && listClass != WaveformCollector.WaveformList.class
            && listClass != PeakInfoList.class && listClass != PeakChargeList.class) return null;
        return new HitWaveformPlot.ListListener();   // DOMText.add already flags the lists as stale
    }

    protected void subclassMakeLists(DrawingDetails drawingDetails,
                                     DOMPanelFormat domPanelFormat) {
        DoubleLineItem[] items = {eventsItem, meanItem, sigmaItem, tailItem, refTailItem,
                                  riseItem, fwhmItem, peakItem, chargeItem};
        for (int i = 0; i < items.length; i++) newLineItems.add(items[i]);

        List titles = new ArrayList();
        List groups = new ArrayList();
        drawingDetails.getSourceGroups(mbid, titles, groups);
        for (int i = 0; i < titles.size(); i++) {
            DataColumn column = new DataColumn((String) titles.get(i));
            fillColumn(column.valueMap, (Collection) groups.get(i));
            newDataColumns.add(column);
        }
    }

    /** Puts the group's values into the column; a value that cannot be made stays absent (blank). */
    private void fillColumn(Map values, Collection dataLists) {
        TimeResolutionCollector.StandardHistogram histogram =
            TimeResolutionCollector.createStandardHistogram();
        ValueAdder adder = new ValueAdder();
        AverageWaveform waveform =
            new AverageWaveform(WAVEFORM_NPOINTS, 1, WAVEFORM_TMIN, WAVEFORM_TMAX);
        double[] t = waveform.getXArray();
        double[] y = new double[WAVEFORM_NPOINTS];
        double[] n = new double[WAVEFORM_NPOINTS];
        double[] peak = new double[2];     // sum, count
        double[] charge = new double[2];
        Double afterglow = null;           // laser afterglow tail fraction of the sync boards
        boolean sameAfterglow = true;
        Long syncMBID = null;

        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            if (dataList instanceof DeltaTList) {
                DeltaTList dtList = (DeltaTList) dataList;
                adder.histogram = histogram;
                adder.offset = new double[] {dtList.getOffset()};
                dtList.refreshListener(adder, null);
                if (dtList.syncMBID == null) continue;
                syncMBID = dtList.syncMBID;
                // The afterglow rule of TimeResolutionCollector.getDeltaTDescriptors: laser runs
                // only, and only when all their sync boards agree on the fraction.
                if (dataList.runSpecifier.syncToPulser
                    && UWFATPulser.isLaserEnabled(dataList.runSpecifier.pulserMode)) {
                    Double f = ReferenceBoards.getLaserAfterglowFrac15ns(dtList.syncMBID);
                    if (f == null || (afterglow != null && !afterglow.equals(f))) {
                        sameAfterglow = false;
                    } else {
                        afterglow = f;
                    }
                }
            } else if (dataList instanceof WaveformCollector.WaveformList) {
                // Edge-aligned ch.0 average of both chips, as in getWaveformDescriptors.
                WaveformCollector.WaveformList waveformList =
                    (WaveformCollector.WaveformList) dataList;
                if (waveformList.cal == null) continue;     // no calibration, so no hits
                synchronized (waveformList) {
                    for (int chip = 0; chip < 2; chip++) {
                        waveformList.averageArray.interpolate(chip, 0, t, y, n, false);
                        waveform.add(y, n);
                    }
                }
            } else if (dataList instanceof PeakInfoList || dataList instanceof PeakChargeList) {
                NumberListArray list = (NumberListArray) dataList;
                adder.histogram = null;
                adder.sum = (list instanceof PeakInfoList) ? peak : charge;
                adder.offset = new double[] {list.getOffset(0), list.getOffset(1)};
                list.refreshListener(adder, null);
            }
        }

        TimeResolutionCollector.DeltaTDescriptors dt = histogram.getDeltaTDescriptors();
        if (dt != null && dt.nEvents > 0) {
            values.put(eventsItem, new Double(dt.nEvents));
            values.put(meanItem, new Double(dt.mean));
            values.put(sigmaItem, new Double(dt.sigma));
            if (dt.tailFrac15ns >= 0 && sameAfterglow) {
                double tail = dt.tailFrac15ns - (afterglow == null ? 0 : afterglow.doubleValue());
                values.put(tailItem, new Double(100 * tail));
            }
        }
        Double refTail = (syncMBID == null) ? null : ReferenceBoards.getRefPMTTailFrac15ns(syncMBID);
        if (refTail != null) values.put(refTailItem, new Double(100 * refTail.doubleValue()));
        // AverageWaveform gives -1 for what it could not compute.
        if (waveform.getRiseTime() >= 0) values.put(riseItem, new Double(waveform.getRiseTime()));
        if (waveform.getFWHM() >= 0) values.put(fwhmItem, new Double(waveform.getFWHM()));
        if (peak[1] > 0) values.put(peakItem, new Double(peak[0] / peak[1]));
        if (charge[1] > 0) values.put(chargeItem, new Double(charge[0] / charge[1]));
    }

    /**
     * Takes the values a data list replays through refreshListener: a Double (NumberList) goes
     * into the histogram, a Double[] with one subset set (NumberListArray) into sum[0] with
     * sum[1] counting; offset[subset] is the list's getOffset correction.
     */
    private static class ValueAdder implements DataList.Listener {
        Histogram histogram;
        double[] sum;
        double[] offset;

        public void add(Object privateData, Object value) {
            if (value instanceof Double) {
                histogram.increment(((Double) value).doubleValue() + offset[0]);
                return;
            }
            Double[] array = (Double[]) value;
            for (int i = 0; i < array.length; i++) {
                if (array[i] == null) continue;
                sum[0] += array[i].doubleValue() + offset[i];
                sum[1]++;
            }
        }
        public void reset(Object privateData) { }
        public void dataListOwnerUpdated(Object privateData) { }
    }
}
