package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects, per DOM and source, the data that show the droop of the toroid-coupled PMT signal,
 * and fits the droop time constant (option -d, DOMDisplay.collectToroidDroop; without it nothing
 * is collected and getTau gives null).
 * <p>
 * Droop model: the toroid is a high-pass filter. The measured signal m relates to the true signal
 * s by s(t) = m(t) + (1/tau) * integral of m from the start of the waveform to t (one time
 * constant); equivalently the droop of a step of height A is m(t) = A exp(-t/tau). With two time
 * constants a fraction f of the droop has tau2 and 1-f has tau1: a step gives
 * m(t) = A ((1-f) exp(-t/tau1) + f exp(-t/tau2)), and f = 0 is the one-constant model.
 * correctForToroidDroop undoes this in place (trapezoidal integration, so a sampled step whose
 * edge falls midway between two samples is undone without bias).
 * <p>
 * Data: every hit whose ATWD channel 1 (medium gain, it does not saturate on the large pulses)
 * has a pulse of at least MIN_PEAK_VOLTS above its baseline is added, sample by sample, to the
 * average waveform of its ATWD chip. The baseline of a hit is the mean of its first N_BASELINE
 * samples, and the pulse maximum must come after them. The hits are not aligned (the launch
 * fixes where the pulse sits in the ATWD window); only hits with the sample count of the first
 * accepted hit of that chip are used.
 * <p>
 * Fit of tau (per chip average, ns): after the pulse the measured waveform undershoots the
 * baseline and recovers. The tail starts N_GAP samples after the first sample below the baseline
 * that follows the maximum, and must hold at least MIN_TAIL samples. tau is chosen so that the
 * corrected tail averages to the baseline: with I(i) the trapezoidal integral of the average
 * from sample 0 to sample i, tau = -sum(I(i)) / sum(m(i)) over the tail samples (no fit unless
 * the tail lies below the baseline). The tau of several chips or sources is the mean of their
 * fits weighted by their numbers of hits.
 */
public class ToroidDroopCollector extends HitCollector {

    public static final int CHANNEL = 1;
    public static final double MIN_PEAK_VOLTS = 0.1;
    public static final int N_BASELINE = 8;
    public static final int N_GAP = 3;
    public static final int MIN_TAIL = 10;

    /** List of the previous hit, kept while the DOM and sync DOM stay the same. */
    private ToroidDroopList droopList;

    public ToroidDroopCollector(RunSet runSet) {
        super(runSet);
    }

    protected DataList newDataList(Long mbid, String title, RunSet.RunSpecifier runSpecifier) {
        return new ToroidDroopList(title, runSpecifier);
    }

    public void processOneEvent(Long mbid, Long syncMBID, long utcTimeStamp, long syncTime,
                                CalibratedDOM.HitData hitData) {
        if (!DOMDisplay.collectToroidDroop || hitData == null) return;

        if (!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
            lastMBID = mbid;
            lastSyncMBID = syncMBID;
            Map dataListMap = (Map) currentSyncMBIDMap.get(syncMBID);
            droopList = (dataListMap == null) ? null : (ToroidDroopList) dataListMap.get(mbid);
        }
        if (droopList == null) return;

        int n = hitData.getNSamples(CHANNEL);
        if (n < N_BASELINE + MIN_TAIL) return;
        double[] v = hitData.getVoltsArray(CHANNEL);
        double baseline = 0;
        for (int i = 0; i < N_BASELINE; i++) baseline += v[i] / N_BASELINE;
        int iPeak = 0;
        for (int i = 1; i < n; i++) if (v[i] > v[iPeak]) iPeak = i;
        if (iPeak < N_BASELINE || v[iPeak] - baseline < MIN_PEAK_VOLTS) return;

        droopList.add(hitData.getChip(), v, n, baseline, 1e9 * hitData.getSecondsPerBin());
    }

    /**
     * The fitted droop time constant (ns) of a DOM in a run, all sync sources together; null
     * when there are no data or no fit.
     */
    public Double getTau(Long mbid, RunSet.RunSpecifier runSpecifier) {
        ArrayList lists = new ArrayList();
        synchronized (specifierMap) {
            Map syncMBIDMap = (Map) specifierMap.get(runSpecifier);
            if (syncMBIDMap == null) return null;
            Iterator it = syncMBIDMap.values().iterator();
            while (it.hasNext()) {
                Object dataList = ((Map) it.next()).get(mbid);
                if (dataList != null) lists.add(dataList);
            }
        }
        return fitTau(lists);
    }

    /** The hit-weighted mean tau (ns) of both chips over the ToroidDroopLists among dataLists. */
    static Double fitTau(Collection dataLists) {
        double sum = 0;
        int n = 0;
        for (int chip = 0; chip < 2; chip++) {
            Average average = new Average(dataLists, chip);
            Double tau = (average.v == null) ? null : fitTau(average.v, average.dx);
            if (tau == null) continue;
            sum += average.nHits * tau.doubleValue();
            n += average.nHits;
        }
        return (n == 0) ? null : new Double(sum / n);
    }

    /** tau (units of dx) making the corrected tail of baseline-free v average to 0 (class comment). */
    static Double fitTau(double[] v, double dx) {
        int iPeak = 0;
        for (int i = 1; i < v.length; i++) if (v[i] > v[iPeak]) iPeak = i;
        int iFirst = iPeak;
        while (iFirst < v.length && v[iFirst] >= 0) iFirst++;
        iFirst += N_GAP;
        if (v.length - iFirst < MIN_TAIL) return null;

        double integral = 0, sumIntegral = 0, sumV = 0;
        for (int i = 1; i < v.length; i++) {
            integral += 0.5 * dx * (v[i - 1] + v[i]);
            if (i >= iFirst) {
                sumIntegral += integral;
                sumV += v[i];
            }
        }
        if (sumV >= 0 || sumIntegral <= 0) return null;
        return new Double(-sumIntegral / sumV);
    }

    /** Undo in place the droop with one time constant tau (same units as the sample step dx). */
    public static void correctForToroidDroop(double[] v, double dx, double tau) {
        correctForToroidDroop(v, dx, tau, 0.0, tau);
    }

    /**
     * Undo in place the droop with time constants tau1 (fraction 1-f) and tau2 (fraction f).
     * The droop parts d1, d2 follow d_k' = (w_k s - d_k)/tau_k with w1 = 1-f, w2 = f and
     * s = m + d1 + d2; they are integrated by the trapezoidal rule from d = 0 at sample 0.
     */
    public static void correctForToroidDroop(double[] v, double dx, double tau1, double f,
                                             double tau2) {
        double h = 0.5 * dx;
        // d' = A d + b m
        double a11 = -f / tau1, a12 = (1 - f) / tau1, a21 = f / tau2, a22 = (f - 1) / tau2;
        double b1 = (1 - f) / tau1, b2 = f / tau2;
        // inverse of (I - h A)
        double m11 = 1 - h * a11, m12 = -h * a12, m21 = -h * a21, m22 = 1 - h * a22;
        double det = m11 * m22 - m12 * m21;
        double d1 = 0, d2 = 0;
        double mPrevious = (v.length > 0) ? v[0] : 0;
        for (int i = 1; i < v.length; i++) {
            double m = v[i];
            double r1 = d1 + h * (a11 * d1 + a12 * d2 + b1 * (mPrevious + m));
            double r2 = d2 + h * (a21 * d1 + a22 * d2 + b2 * (mPrevious + m));
            d1 = (m22 * r1 - m12 * r2) / det;
            d2 = (m11 * r2 - m21 * r1) / det;
            v[i] = m + d1 + d2;
            mPrevious = m;
        }
    }

    /** Summed baseline-free channel 1 waveform of one chip over some ToroidDroopLists. */
    static class Average {
        /** average (volts), null without hits */
        double[] v;
        /** sample step, ns */
        double dx;
        int nHits;

        Average(Collection dataLists, int chip) {
            double dxSum = 0;
            Iterator it = dataLists.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof ToroidDroopList)) continue;
                ToroidDroopList list = (ToroidDroopList) o;
                synchronized (list) {
                    double[] sum = list.sum[chip];
                    if (sum == null || (v != null && v.length != sum.length)) continue;
                    if (v == null) v = new double[sum.length];
                    for (int i = 0; i < sum.length; i++) v[i] += sum[i];
                    nHits += list.nHits[chip];
                    dxSum += list.nHits[chip] * list.nsPerBin[chip];
                }
            }
            if (v == null) return;
            for (int i = 0; i < v.length; i++) v[i] /= nHits;
            dx = dxSum / nHits;
        }
    }

    /** Per chip: sum of the baseline-subtracted channel 1 waveforms of the accepted hits. */
    public static class ToroidDroopList extends DataList {
        double[][] sum = new double[2][];
        int[] nHits = new int[2];
        double[] nsPerBin = new double[2];

        public ToroidDroopList(String title, RunSet.RunSpecifier runSpecifier) {
            super(title, runSpecifier);
        }

        synchronized void add(int chip, double[] v, int n, double baseline, double ns) {
            if (sum[chip] == null) sum[chip] = new double[n];
            else if (sum[chip].length != n) return;
            for (int i = 0; i < n; i++) sum[chip][i] += v[i] - baseline;
            nHits[chip]++;
            nsPerBin[chip] = ns;
            for (int i = 0; i < listeners.length; i++) listeners[i].add(identifiers[i], null);
        }

        public synchronized void refreshListener(DataList.Listener listener, Object identifier) {
            listener.add(identifier, null);
        }

        protected synchronized void clearStoredData() {
            sum = new double[2][];
            nHits = new int[2];
        }
    }
}
