package icecube.display;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class WaveformCollector extends HitCollector {

    public static final int N_ATWD_BINS = 500;
    public static final int N_FADC_BINS = 300;
    public static final int N_EXAMPLES = 100;
    public static final long PRETRIGGER_TIME = 1000L;

    // this is caching WaveformList from the previous call to
    // processOneEvent(), so that we do not have to do a map lookup twice
    // for each event.
    private WaveformList waveformList;


    //----------------------------------------------------------------------
    public WaveformCollector(RunSet runSet) {
	super(runSet);
    }

    //----------------------------------------------------------------------
    // accumulates statistics across all of the boards, since those are
    // mostly redundant and therefore uninteresting to discriminate
    // no synchronization here, because we're relying on synchronics in
    // DataList.
    public class AverageArray {
	// I'm torn between accessing elements as:
	//    sumATWD[chip][chan][bin]
	// versus
	//    sumATWD[bin][chan][chip]
	// The latter seems preferable because it reduces access
	// striding, since most calculations turn out as loops over
	// bins, but the former looks nicer to the programmer and thus
	// may reduce the chance of errors.  If debugging shows that
	// the extra striding has a performance impact, I may
	// eventually switch to the latter scheme.
	double[][][] sumATWD = new double[2][4][];
	double[][][] baselineCoefATWD = new double[2][4][];
	int[][][] navgATWD = new int[2][4][];
	double[] sumFADC = null;
	double[] baselineCoefFADC = null;
	int[] navgFADC = null;

	// these two are for the "extra" waveform that comes before the
	// synced data
	double[][][] sumATWDEdge = new double[2][4][];
	double[][][] baselineCoefATWDEdge = new double[2][4][];
	int[][][] navgATWDEdge = new int[2][4][];
	double[] sumFADCEdge = null;
	double[] baselineCoefFADCEdge = null;
	int[] navgFADCEdge = null;

	CalibratedDOM cal;

	//--------------------------------------------------
	public AverageArray(CalibratedDOM cal) {
	    this.cal = cal;
	}


	//--------------------------------------------------
	public void add(CalibratedDOM.HitData hitData, long dt) {
	    if (hitData == null) return;

	    // chip indexes the first dimension, so it must be 0 or 1.
	    int chip = hitData.getChip();

	    for (int chan = 0; chan < 4; chan++) {
		// Per-channel arrays are allocated on the first hit that has samples in that channel. A
		// channel never seen stays null, and interpolation then returns zeros for it.
		if (navgATWD[chip][chan] == null
		    && hitData.getNSamples(chan) > 0) {

		    sumATWD[chip][chan] = new double[N_ATWD_BINS];
		    baselineCoefATWD[chip][chan] = new double[N_ATWD_BINS];
		    navgATWD[chip][chan] = new int[N_ATWD_BINS];
		}
	    }
	    // channel 4 is the FADC
	    if (navgFADC == null && hitData.getNSamples(4) > 0) {
		sumFADC = new double[N_FADC_BINS];
		baselineCoefFADC = new double[N_FADC_BINS];
		navgFADC = new int[N_FADC_BINS];
	    }

	    hitData.accumulateShiftedATWDSignal(sumATWD[chip], navgATWD[chip],
						baselineCoefATWD[chip],
						dt + PRETRIGGER_TIME);
	    hitData.accumulateShiftedFADCSignal(sumFADC, navgFADC,
						baselineCoefFADC,
						dt + PRETRIGGER_TIME);
	}

	//--------------------------------------------------
	// returns the time shift applied to the hit
	public long addEdge(CalibratedDOM.HitData hitData) {
	    if (hitData == null) return 0L;

	    int chip = hitData.getChip();

	    for (int chan = 0; chan < 4; chan++) {
		if (navgATWDEdge[chip][chan] == null
		    && hitData.getNSamples(chan) > 0) {

		    sumATWDEdge[chip][chan] = new double[N_ATWD_BINS];
		    baselineCoefATWDEdge[chip][chan] = new double[N_ATWD_BINS];
		    navgATWDEdge[chip][chan] = new int[N_ATWD_BINS];
		}
	    }
	    if (navgFADCEdge == null 
		&& hitData.getNSamples(4) > 0) {

		sumFADCEdge = new double[N_FADC_BINS];
		baselineCoefFADCEdge = new double[N_FADC_BINS];
		navgFADCEdge = new int[N_FADC_BINS];
	    }

	    // we re-compute the t50 rather than just using the ffitT50
	    // for each channel, since the edge timing to make sure that
	    // we always get the same region of the waveform, regardless
	    // of bias and trigger fluctions
	    CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
	    if (peakInfo == null) peakInfo = hitData.getPeakInfo(1);
	    if (peakInfo == null) peakInfo = hitData.getPeakInfo(2);
	    if (peakInfo == null) peakInfo = hitData.getPeakInfo(4);

	    // Shifting by -t50 puts the half-height crossing of the first channel with a peak at time
	    // 0. With no peak in channels 0, 1, 2 or the FADC, the hit is only shifted by
	    // PRETRIGGER_TIME.
	    long dt = (peakInfo == null) ? 0L : -peakInfo.t50;
	    hitData.accumulateShiftedATWDSignal(sumATWDEdge[chip], 
						navgATWDEdge[chip],
						baselineCoefATWDEdge[chip],
						dt + PRETRIGGER_TIME);
	    hitData.accumulateShiftedFADCSignal(sumFADCEdge, 
						navgFADCEdge,
						baselineCoefFADCEdge,
						dt + PRETRIGGER_TIME);
	    return dt;
	}

	//--------------------------------------------------
	public void interpolate(int chip, int chan, double[] t, double[] yInterp, double[] nInterp, boolean useSync) {
	    // Without a tracked baseline fit, 0 is used, which leaves the sums uncorrected.
	    Double baselineFit = (cal == null) ? null : cal.baselineTracker.getATWDBaseline(chip, chan);
	    double baseline = (baselineFit==null) ? 0. : baselineFit.doubleValue();
	    interpolate(chip, chan, t, yInterp, nInterp, useSync, baseline);
	}

	public void interpolate(int chip, int chan, double[] t, double[] yInterp, double[] nInterp, boolean useSync, double baseline) {
	    // Only ATWD channels 0-3 are valid here. The FADC has its own method.
	    if (chan < 0 || chan > 3) {
		throw new IllegalArgumentException("chan=" + chan + " is not in range 0-3");
	    }
	    int bin0;
	    // getSecondsPerBin is in seconds, while t is in ns. Without a calibration no hit was added,
	    // so every point is zero and the width is not used.
	    double sampleWidth = (cal == null) ? 0. : 1e9*cal.getSecondsPerBin(chip);
	    double[] sumChan, sumBChan;
	    int[] navgChan;
	    sumChan = useSync ? sumATWD[chip][chan] : sumATWDEdge[chip][chan];
	    navgChan = useSync ? navgATWD[chip][chan] : navgATWDEdge[chip][chan];
	    sumBChan = useSync ? baselineCoefATWD[chip][chan] : baselineCoefATWDEdge[chip][chan];
	    for (int i = 0; i < t.length; i++) {
		if (navgChan == null) {
		    yInterp[i] = 0;
		    nInterp[i] = 0;
		} else {
		    // t is in ns and is offset by 100 ns, so t=-100 maps to bin 0. This matches
		    // PRETRIGGER_TIME being added on accumulation.
		    double bin = (t[i] + 100.0)/sampleWidth;
		    bin0 = ((int) Math.floor(bin)) - 1;

		    // Both central bins must exist. A t below -100 ns gives bin0+1 < 0, and the outer bins
		    // may still fall off either end.
		    if (bin0 + 2 >= N_ATWD_BINS || bin0 + 1 < 0) {
			yInterp[i] = 0;
			nInterp[i] = 0;
		    } else if (navgChan[bin0+1] < 1
			       || navgChan[bin0+2] < 1) {

			// make Akima interpolator ignore bins with zero statistics
			yInterp[i] = 0;
			nInterp[i] = 0;
		    } else {
			int n2 = navgChan[bin0+1];
			// Each bin's sum is completed with the baseline times its accumulated coefficient
			// before averaging. The baseline is subtracted again after weighting, so yInterp is
			// relative to the baseline.
			double y2 = (sumChan[bin0+1] + baseline * sumBChan[bin0+1])/n2;
			int n3 = navgChan[bin0+2];
			double y3 = (sumChan[bin0+2] + baseline * sumBChan[bin0+2])/n3;

			int n1, n4;
			double y1, y4;
			n1 = ((bin0 >= 0) ? navgChan[bin0] : 0);
			// A missing or empty outer neighbour is replaced by linear extrapolation from the two
			// central bins, e.g. y2=4, y3=6 gives y1=2.
			y1 = (n1 > 0) ? (sumChan[bin0] + baseline * sumBChan[bin0])/n1 
			    : 2*y2 - y3;

			n4 = ((bin0 + 3 < N_ATWD_BINS ) ? navgChan[bin0+3] : 0);
			y4 = (n4 > 0) ? (sumChan[bin0+3] + baseline * sumBChan[bin0+3])/n4
			    : 2*y3 - y2;

			// this x is shifted by 1.5, compared to the x
			// in the Akima fitter.
			double x = bin - bin0; 
			double a1 = interpFunc(x);
			double a2 = interpFunc(x-1);
			double a3 = interpFunc(x-2);
			double a4 = interpFunc(x-3);

			yInterp[i] = a1*y1 + a2*y2 + a3*y3 + a4*y4 - baseline;
			// nInterp uses the same weights on the hit counts, giving the statistics behind each
			// interpolated point.
			nInterp[i] = a1*n1 + a2*n2 + a3*n3 + a4*n4;
		    }
		}
	    }
	}

	//--------------------------------------------------
	public void interpolateFADC(double[] t, double[] yInterp, double[] nInterp, boolean useSync) {
	    Double baselineFit = (cal == null) ? null : cal.baselineTracker.getFADCBaseline();
	    double baseline = (baselineFit==null) ? 0. : baselineFit.doubleValue();
	    interpolateFADC(t, yInterp, nInterp, useSync, baseline);
	}

	public void interpolateFADC(double[] t, double[] yInterp, double[] nInterp, boolean useSync, double baseline) {
	    int bin0;
	    double sampleWidth = 25.0;
	    double[] sum, sumB;
	    int[] navg;
	    sum = useSync ? sumFADC : sumFADCEdge;
	    navg = useSync ? navgFADC : navgFADCEdge;
	    sumB = useSync ? baselineCoefFADC : baselineCoefFADCEdge;
	    for (int i = 0; i < t.length; i++) {
		if (navg == null) {
		    yInterp[i] = 0;
		    nInterp[i] = 0;
		} else {
		    // With 25 ns bins, t=0 gives bin 4.0 and bin0=3. Any t of 7375 ns or more (bin ≥ 299)
		    // falls outside the FADC range and yields zero.
		    double bin = (t[i] + 100.0)/sampleWidth;
		    bin0 = ((int) Math.floor(bin)) - 1;

		    if (bin0 + 2 >= N_FADC_BINS || bin0 + 1 < 0) {
			yInterp[i] = 0;
			nInterp[i] = 0;
		    } else if (navg[bin0+1] < 1
			       || navg[bin0+2] < 1) {

			// make Akima interpolator ignore bins with zero statistics
			yInterp[i] = 0;
			nInterp[i] = 0;
		    } else {
			int n2 = navg[bin0+1];
			double y2 = (sum[bin0+1] + baseline * sumB[bin0+1])/n2;
			int n3 = navg[bin0+2];
			double y3 = (sum[bin0+2] + baseline * sumB[bin0+2])/n3;

			int n1, n4;
			double y1, y4;
			n1 = ((bin0 >= 0) ? navg[bin0] : 0);
			y1 = (n1 > 0) ? (sum[bin0] + baseline * sumB[bin0])/n1 
			    : 2*y2 - y3;

			n4 = ((bin0 + 3 < N_FADC_BINS ) ? navg[bin0+3] : 0);
			y4 = (n4 > 0) ? (sum[bin0+3] + baseline * sumB[bin0+3])/n4
			    : 2*y3 - y2;
		    
			// this x is shifted by 1.5, compared to the x
			// in the Akima fitter.
			double x = bin - bin0; 
			double a1 = interpFunc(x);
			double a2 = interpFunc(x-1);
			double a3 = interpFunc(x-2);
			double a4 = interpFunc(x-3);
			yInterp[i] = a1*y1 + a2*y2 + a3*y3 + a4*y4 - baseline;
			nInterp[i] = a1*n1 + a2*n2 + a3*n3 + a4*n4;
		    }
		}
	    }
	}


	//--------------------------------------------------
	private double interpFunc(double x) {
	    double x2 = x*x;
	    // Weighting kernel for the four-point interpolation. It is 1 at x=0 and 0 at x=±1 and ±2,
	    // so when a time falls exactly on a bin (x=1) the result is that bin's average alone.
	    return (1 - x2)*(1 - 0.25*x2)*(1 - 0.25*x2)*(1 - 0.125*x2)*(1 - 0.125*x2)/(1 + (11./32.)*x2);
	}

    }

    //----------------------------------------------------------------------
    // the examples are sorted by a random "rank".  Once the set is full,
    // an example is only stored if its rank is not above the highest
    // rank seen while filling, and the last-ranked example is dropped.
    public static class ExampleSet extends TreeSet {
	private double highestRank;
	private final WaveformCollector collector;

	//--------------------------------------------------
	public ExampleSet(WaveformCollector collector) {
	    this.collector = collector;
	    highestRank = 0;
	}

	//--------------------------------------------------
	public void consider(ByteBuffer buf, long dtSync, boolean isSyncValid, long dtEdge) {
	    // Math.random() is in [0,1), and the TreeSet keeps examples ordered by this rank.
	    double rank = Math.random();
	    
	    if (size() < N_EXAMPLES) {
		add(collector.new Example(rank, buf, dtSync, isSyncValid, dtEdge));
		if (rank > highestRank) {
		    highestRank = rank;
		}
		return;
	    } else if (rank > highestRank) {
		return;
	    } else {
		add(collector.new Example(rank, buf, dtSync, isSyncValid, dtEdge));
		// Adding and then dropping the last (highest-ranked) example keeps the set at N_EXAMPLES.
		remove(last());
	    }
	}


    }

    //--------------------------------------------------
    public class Example implements Comparable {
	Double rank;
	ByteBuffer buf;
	long dtSync;
	boolean isSyncValid;
	long dtEdge;

	//--------------------------------------------------
	public Example(double rank, ByteBuffer buf, long dtSync, boolean isSyncValid, long dtEdge) {
	    this.rank = new Double(rank);
	    this.buf = buf;
	    this.dtSync = dtSync;
	    this.isSyncValid = isSyncValid;
	    this.dtEdge = dtEdge;
	}
	
	public int compareTo(Object other) {
	    // Ordering and equality both rest on rank alone.
	    return rank.compareTo( ((Example) other).rank);
	}
    }

    //----------------------------------------------------------------------
    public class WaveformList extends DataList {
	public CalibratedDOM cal;
	public CalibratedDOM.HitData hitData;
	public AverageArray averageArray;
	public ExampleSet exampleSet;
	
	//--------------------------------------------------
	public WaveformList(Long mbid, String title, RunSet.RunSpecifier runSpecifier) {
	    super(title, runSpecifier);
	    // cal is null when the board has no calibration. hitData then stays null, and the
	    // AverageArray still gets the null cal.
	    cal = (CalibratedDOM) WaveformCollector.this.calDOMs.get(mbid);
	    if (cal != null) hitData = cal.newHitData();
	    averageArray = new AverageArray(cal);
	    exampleSet = new ExampleSet(WaveformCollector.this);
	}
	
	//--------------------------------------------------
	public synchronized void add(CalibratedDOM.HitData hitData, long dtSync) {
	    averageArray.add(hitData, dtSync);
	    long dtEdge = averageArray.addEdge(hitData);
	    // Sync-aligned hits are stored as examples with isSyncValid set. The unsynced path below
	    // stores dtSync 0 with it cleared.
	    exampleSet.consider(hitData.getBuf(), dtSync, true, dtEdge);

	    // Listeners get a null payload. It signals only that the averages changed, and they
	    // re-read through the list.
	    for (int i = 0; i < listeners.length; i++) {
		listeners[i].add(identifiers[i], null);
	    }
	}
	
	//--------------------------------------------------
	public synchronized void add(CalibratedDOM.HitData hitData) {
	    long dtEdge = averageArray.addEdge(hitData);
	    exampleSet.consider(hitData.getBuf(), 0L, false, dtEdge);

	    for (int i = 0; i < listeners.length; i++) {
		listeners[i].add(identifiers[i], null);
	    }
	}

	//--------------------------------------------------
	// refreshes the listeners without changing the waveforms.
	public synchronized void refreshListener(DataList.Listener listener,
						 Object identifier) {
	    listener.add(identifier, null);
	}

	//--------------------------------------------------
	public synchronized void clearStoredData() {
	    // Fresh objects replace the accumulators, so a reader synchronized on this list sees
	    // either the old or the new data, never a half-cleared one.
	    averageArray = new AverageArray(cal);
	    exampleSet = new ExampleSet(WaveformCollector.this);
	}
    }

    //----------------------------------------------------------------------
    protected DataList newDataList(Long mbid, String title,
				   RunSet.RunSpecifier runSpecifier) {
	return new WaveformList(mbid, title, runSpecifier);
    }

    //----------------------------------------------------------------------
    public void processOneEvent(Long mbid, Long syncMBID, 
				long utcTimeStamp, long syncTime,
				CalibratedDOM.HitData hitData) {
	if (!DOMDisplay.collectWaveforms) return;
	
	// The list lookup is repeated only when the board pair changes. A null result is cached too,
	// and every event for that pair is then dropped.
	if (!mbid.equals(lastMBID) || !Objects.equals(syncMBID, lastSyncMBID)) {
	    lastMBID = mbid;
	    lastSyncMBID = syncMBID;
	    
	    Map dataListMap = (Map) currentSyncMBIDMap.get(syncMBID);
	    waveformList = (dataListMap == null) ? null : (WaveformList) dataListMap.get(mbid);
	}
	
	if (waveformList == null) {
	    return;
	}
	
	// Only events with a sync board and both timestamps positive go into the sync-aligned
	// averages. All others feed only the edge-aligned averages and examples.
	if (syncMBID != null && utcTimeStamp > 0 && syncTime > 0) {
	    long dt = utcTimeStamp - syncTime;
	    
	    // always correct PMT transit times to get everything in
	    // units of Earth TPB time, except if the light was
	    // generated by the LED (in which case we use the tall LED
	    // pulse as the time 0 definition), or by an ATWD test pulse.
	    if (!runSpecifier.syncMBIDs.contains(mbid)
		&& !ReferenceBoards.isKnown(mbid)) {
		
		double nominalPMTTransitTime 
		    = hitData.getCalibratedDOM().getNominalPMTTransitTime();
		// The 1e10 factor scales the seconds-valued transit time difference into dt's ticks. For
		// example, a 65 ns transit time lowers dt by 1e10*(6.5e-8-6e-8)=50.
		dt -= (long) (1.e10
			      * (nominalPMTTransitTime 
				 - 6e-08));
	    }	
	    waveformList.add(hitData, dt);
	} else {
	    
	    waveformList.add(hitData);
	}
    }

    //----------------------------------------------------------------------
    public WaveformDescriptors getWaveformDescriptors(Long mbid,
						      int channel,
						      double tMin,
						      double tMax,
						      int nPoints) {
	// Descriptors come from the edge-aligned averages, which include hits without a sync time.
	boolean useSync = false;

	double scaleFactor = 1;
	AverageWaveform averageWaveform = new AverageWaveform(nPoints, scaleFactor, tMin, tMax);
	Collection dataLists = getDataLists(mbid);
	Iterator it = dataLists.iterator();
	double[] x = averageWaveform.getXArray();
	double[] yInterp = new double[nPoints];
	double[] nInterp = new double[nPoints];
	while (it.hasNext()) {
	    WaveformList waveformList = (WaveformList) it.next();
	    // The list is held while interpolating so add() and clearStoredData() cannot change the
	    // arrays mid-read.
	    synchronized(waveformList) {
		// Channels 0-3 average both ATWD chips into one waveform. Any higher channel uses the
		// FADC.
		if (channel < 4) {
		    for (int chip = 0; chip < 2; chip++) {
			waveformList.averageArray.interpolate(chip, channel,
							      x, yInterp, nInterp, useSync);
			averageWaveform.add(yInterp, nInterp);
		    }
		} else {
		    waveformList.averageArray.interpolateFADC(x, yInterp, nInterp,
							      useSync);
		    averageWaveform.add(yInterp, nInterp);
		}
	    }
	}

	WaveformDescriptors results = new WaveformDescriptors();
	results.riseTime = averageWaveform.getRiseTime();
	results.fwhm = averageWaveform.getFWHM();
	return results;
    }

    class WaveformDescriptors {
	double riseTime;
	double fwhm;
    }

    //----------------------------------------------------------------------
    public Collection getPeakVsLightLevel(SourceList sourceList,
					  Long mbid) {
	ArrayList pointList = new ArrayList();

	// first, expand the source-list into something where there is exactly one runSpecifier for each point
	SourceList runList = new SourceList();
	runList.clear();
	Iterator it = sourceList.iterator();
	while (it.hasNext()) {
	    SourceList.Specifier specifier = (SourceList.Specifier) it.next();
	    if (specifier.runSet == null) continue;
	    if (specifier.runSpecifier != null) {
		runList.add(specifier.runSet, specifier.runSpecifier, null);
	    } else {
		// only an entire run set is specified, so we have to add a point for every run!
		synchronized(specifier.runSet.runSpecifierList) {
		    for (int i = 0; i < specifier.runSet.runSpecifierList.size(); i++) {
			runList.add(specifier.runSet, (RunSet.RunSpecifier) specifier.runSet.runSpecifierList.get(i), null);
		    }
		}
	    }
	}

	// accumulate one waveform per source
	AverageWaveform averageWaveform = new AverageWaveform(200, 1, -30, 170);
	double[] xArray = averageWaveform.getXArray();
	double[] yInterp = new double[200];
	double[] nInterp = new double[200];

	// accepted peak amplitude range for each channel
	double[] minAmplitude = {0, 0, 0};
        double[] maxAmplitude = {10, 10, 10};

	it = runList.iterator();
	while (it.hasNext()) {
	    SourceList.Specifier specifier = (SourceList.Specifier) it.next();
	    RunSet.RunSpecifier runSpecifier = specifier.runSpecifier;

	    // skip unprepared or unsynced-LED
	    if (!runSpecifier.syncToPulser) continue;
	    if (!UWFATPulser.isLEDStandardPulseMode(runSpecifier.pulserMode)) continue;
	    // Pulser-synced runs are expected to list at least one sync board, and the first one is
	    // used.
	    Long syncMBID = (Long) runSpecifier.syncMBIDs.get(0);

	    WaveformCollector waveformCollector = specifier.runSet.waveformCollector;
	    WaveformList waveformList = (WaveformList)
                waveformCollector.getDataList(runSpecifier, syncMBID, mbid);
	    for (int chan = 0; chan < 3; chan++) {
		averageWaveform.reset();
		for (int chip = 0; chip < 2; chip++) {
		    // Peaks use the sync-aligned averages, summed over both chips.
		    waveformList.averageArray.interpolate(chip, chan, xArray, yInterp, nInterp, true);
		    averageWaveform.add(yInterp, nInterp);
		}
		double peakAmplitude = averageWaveform.getPeakAmplitude();

                // Points with a negative peak, fewer than 100 averaged hits at the best point, or
                // a peak outside the per-channel range are dropped.
                if ((peakAmplitude < 0) || (averageWaveform.getNAvgMax() < 100.) ||
                         (peakAmplitude < minAmplitude[chan]) || (peakAmplitude > maxAmplitude[chan]))
                             continue;

		SaturationCurvePoint point = new SaturationCurvePoint();
		point.specifier = specifier;
		point.chan = chan;
		point.pulserLEDIntensity = runSpecifier.pulserLEDIntensity;
		point.attenuation
                    = Displayer.filterWheelCalibrationData
                    .getAttenuationCoefficient(syncMBID,
                                               runSpecifier.filterWheelPosition,
                                               410.);
		point.peakAmplitude = peakAmplitude;
		pointList.add(point);
	    }
	}

	return pointList;
    }

    //----------------------------------------------------------------------
    class SaturationCurvePoint {
	SourceList.Specifier specifier;
	int chan;
	int pulserLEDIntensity;
	double attenuation;
	double peakAmplitude;
    }

}
