package icecube.display;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class TimeResolutionCollector extends HitCollector {
    
    
    public static final int HALF_MAX_THRESHOLD = 0;
    public static final int HALF_SPE_THRESHOLD = 1;
    private int thresholdType = HALF_MAX_THRESHOLD;
    
    
    private DeltaTList dtList;
    
    public static final int STANDARD_NBINS = 500;
    /**
     * 500 bins across 200.0 ns give 0.4 ns per bin.
     */
    public static final double STANDARD_XMIN = -99.95;
    public static final double STANDARD_XMAX = 100.05;
    
    
    /**
     * Built with a null RunSet only so that static code has an instance for creating inner
     * StandardHistograms.
     */
    private static TimeResolutionCollector dummyTimeResolutionCollector =
            new TimeResolutionCollector(null); // enclosing instance for StandardHistograms.
    
    
    public TimeResolutionCollector(RunSet runSet) {
        super(runSet);
    }
    
    
    /*
     * =========================================================================
     * Processing of time resolution histograms
     * =========================================================================
     */
    
    
    /**
     * Create a new DeltaTList for a DOM delT distribution.
     */
    
    
    protected DataList newDataList(Long mbid, String title,
            RunSet.RunSpecifier runSpecifier) {
        return new DeltaTList(title, runSpecifier);
    }
    
    
    /**
     * Choose the type of threshold for the DeltaTList (half peak by default).
     *
     * @param thresholdType indicates the type of threshold to use in
     * calculating time resolution.  Allowed values are
     * HALF_MAX_THRESHOLD (0) or
     * HALF_SPE_THRESHOLD (1).
     */
    
    
    public void setThresholdType(int thresholdType) {
        this.thresholdType = thresholdType;
    }
    
    /**
     * Inspect individual readout events and if they correspond to a time point
     * on an existing DOM time resolution histogram, fill this histogram.
     */
    public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp,
            long syncTime, CalibratedDOM.HitData hitData) {
        
        if (!DOMDisplay.collectDeltaT)
            return;
        if (hitData == null)
            return;
        
        // Only process if we have a DOM to match with sync board:
        // Will cache this for performance:
        if (utcTimeStamp < 0 || syncTime < 0)
            return;
        
        // The map lookup is redone only when the board pair changes. A null result is cached too,
        // so hits are skipped until the pair changes.
        if (!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
            lastMBID = mbid;
            lastSyncMBID = syncMBID;
            Map dataListMap = (Map) currentSyncMBIDMap.get(syncMBID);
            dtList = (dataListMap == null)
            ? null : (DeltaTList) dataListMap.get(mbid);
        }
        
        if (dtList == null) return;
            
        // The last sync board seen is kept for the afterglow lookup in getDeltaTDescriptors.
        dtList.syncMBID = syncMBID;
        
        // Only reference boards may be synchronized to themselves:
        if (mbid.equals(syncMBID) && !ReferenceBoards.isKnown(mbid))
            return;
        
        CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
        if (peakInfo == null) return;
        
        // Add the threshold crossing time of the chosen type to the hit time:
        long fineUTC = utcTimeStamp
                + (thresholdType == HALF_SPE_THRESHOLD ? peakInfo.tSPE
                          : peakInfo.t50First);
        
        // Now correct for PMT transit time relative to 60 ns:
        
        if (!runSpecifier.syncMBIDs.contains(mbid) &&
                !ReferenceBoards.isKnown(mbid)) {
            double nominalPMTTransitTime =
                    (hitData.getCalibratedDOM().getNominalPMTTransitTime());
            // Transit time is in seconds, and 1e10 converts it to 0.1 ns ticks. A 62 ns nominal
            // time subtracts 20 ticks.
            fineUTC -= (long) (1.0E10 * (nominalPMTTransitTime-60.0E-9));            
        }
        
        // Ticks times 0.1 gives ns, matching the histogram's ns range.
        double dt = 0.1 * (fineUTC - syncTime);
        
        
        dtList.add(dt);
    }
    
    
    
    public DeltaTDescriptors getDeltaTDescriptors(Long mbid) {
        
        // Get histogram details set up, etc.
        DOMHistogramPlot.Details dtPlotDetails =
                (DOMHistogramPlot.Details) DOMPanels.getDefaultDetails(DeltaTPlot.class);
        dtPlotDetails.nBins = STANDARD_NBINS;
        dtPlotDetails.xMin = STANDARD_XMIN;
        dtPlotDetails.xMax = STANDARD_XMAX;
        DeltaTPlot dtPlot = new DeltaTPlot(mbid, dtPlotDetails, null);
        PrivateData privateData = dtPlot.newPrivateData(dtPlotDetails, DeltaTList.class);
        
        //  Have to run over all sync boards, since one of them may not have
        //  a laser fraction:
        Double laserAfterglowFrac15ns = null;
        boolean sameLaserAfterglow = true;
        Collection dataLists = getDataLists(mbid);
        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList) it.next();
            // Only want data for which DeltaTList makes sense and only those
            // using laser:
            if ((dataList instanceof DeltaTList) &&
                    (dataList.runSpecifier.syncToPulser &&
                    UWFATPulser.isLaserEnabled(dataList.runSpecifier.pulserMode))) {
                // Update the DOM histogram from this DeltaTList:
                dataList.refreshListener(dtPlot, privateData);
                // Check that all laser afterglow fractions are the same:
                Long syncMBID = ((DeltaTList) dataList).syncMBID;
                if (syncMBID != null) {
                    Double newLaserAfterglow =
                            ReferenceBoards.getLaserAfterglowFrac15ns(syncMBID);
                    // One sync board without a known afterglow fraction, or two differing
                    // fractions, makes the correction ambiguous.
                    if (newLaserAfterglow == null) {
                        sameLaserAfterglow = false;
                    } else if (laserAfterglowFrac15ns == null) {
                        laserAfterglowFrac15ns = newLaserAfterglow;
                    } else if (!laserAfterglowFrac15ns.equals(newLaserAfterglow)) {
                        sameLaserAfterglow = false;
                    }
                }
            }
        }
        
        // Format in which peak information will be returned from the
        // DOM histogram.
        
        StandardHistogram h = new StandardHistogram(
                ((DOMHistogramPlot.HistogramHolder) privateData).histogram);
        DeltaTDescriptors deltaTDescriptors = h.getDeltaTDescriptors();
        
        // Adjust the tailFrac15ns for the laser afterglow component.
        if (deltaTDescriptors != null && deltaTDescriptors.tailFrac15ns >= 0) {
            if (sameLaserAfterglow && laserAfterglowFrac15ns != null) {
                deltaTDescriptors.tailFrac15ns -= laserAfterglowFrac15ns;
            } else {
                // Otherwise disable this field since it is ambiguous:
                deltaTDescriptors.tailFrac15ns = -1;
            }
        }
        
        return deltaTDescriptors;
        
    }
    
    
    public class StandardHistogram extends Histogram {
        
        /**
         * Binning is fixed, so histograms stay comparable with the standard descriptors.
         */
        public void resetBins(int nbins, double xmin, double xmax) {
            throw new Error("StandardHistogram does not allow binning adjustments.");
        }
        
        public StandardHistogram() {
            super(STANDARD_NBINS, STANDARD_XMIN, STANDARD_XMAX);
        }
        
        public StandardHistogram(Histogram h) {
            super(h);
            // Exact double comparison: a copied histogram must carry exactly the standard limits.
            if (getNBins() != STANDARD_NBINS ||
                    getXMin() != STANDARD_XMIN ||
                    getXMax() != STANDARD_XMAX)
                throw new IllegalArgumentException(
                        "Histogram binning does not match standard.");
        }
        
        
        public DeltaTDescriptors getDeltaTDescriptors() {
            
            Fit fit;
            double n100 = 0;
            double tailFrac15 = -1.;
            try {
                
                //  Get initial range for fit by cutting the tails.  Use 20% on each tail:
                final double TAIL_FRAC = 0.2;
                BinRange range = cutTailsThresholdUpdate(TAIL_FRAC, TAIL_FRAC);
                
                //  re-fit the data to a gaussian, redefining range:
                fit = fitPeakUpdate(range.min, range.max, false, 1.);
                
                //  Now, do some integrals on the peak -- start with the total in whole::
                n100 = getContentSum(getXMin(), getXMax());
                //  then the content within +/- 15ns of the mean:
                double n15 = getContentSum(fit.mean-15., fit.mean+15.);
                // Fraction outside mean plus or minus 15 ns. With n100 = 1000 and n15 = 900 it is
                // 0.1. It stays -1 for an empty histogram.
                if (n100 > 0) tailFrac15 = (n100-n15)/n100;
                
            } catch (Histogram.Failure e) {
                // Any fit or range failure yields no descriptors at all.
                return null;
            }
            
            DeltaTDescriptors results = new DeltaTDescriptors();
            // Casting truncates a fractional content sum.
            results.nEvents = (int) n100;
            results.mean = fit.mean;
            results.sigma = fit.sigma;
            results.tailFrac15ns = tailFrac15;
            
            return results;
        }
        
    }
    
    class DeltaTDescriptors {
        
        int nEvents;
        double mean;
        double sigma;
        double tailFrac15ns;
        
    }
    
    
    //  StandardHistogram is an inner class, so creating one needs an
    //  enclosing TimeResolutionCollector:
    
    public static StandardHistogram createStandardHistogram() {
        return dummyTimeResolutionCollector.newStandardHistogram();
    }
    
    
    private StandardHistogram newStandardHistogram() {
        return new StandardHistogram();
    }
    
}
