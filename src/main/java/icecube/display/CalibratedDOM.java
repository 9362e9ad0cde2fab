package icecube.display;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The calibration of one DOM's readout, built from its domcal XML and the DAC settings of the
 * run's steering file. It turns hit records
 * into PMT volts, times and charges through {@link HitData}, and its {@link #baselineTracker}
 * learns the baselines that the collectors take off.
 *
 * Units: volts are the PMT signal in volts (ATWD channels 0-2 divided by their amplifier gain,
 * channel 3 the bias-subtracted ATWD input, channel 4 the FADC); times in PeakInfo are 0.1 ns
 * ticks after the launch (sample 0 is at the launch time); charges are in photoelectrons (SPE)
 * of the PMT gain at the run's high voltage.
 */
public class CalibratedDOM
{
    /** Number of ATWD bins per channel. */
    static final int N_ATWD_BINS = 128;
    /** A sample at the ADC's full scale (10 bits) marks a saturated channel. */
    static final int SATURATED_COUNTS = 1023;
    /** Width of the peak charge window in bins; PeakChargeList takes 13 bins of baseline off. */
    static final int CHARGE_WINDOW = 13;
    /** Bins of the charge window before the peak bin (the rest follow it, for the pulse's tail). */
    static final int CHARGE_WINDOW_BEFORE_PEAK = 4;
    /** One FADC bin is 25 ns, in 0.1 ns ticks. */
    static final double FADC_TICKS_PER_BIN = 250.;
    /** Electron charge in coulombs, as PeakChargeList uses it. */
    static final double ELECTRON_CHARGE = 1.602e-19;
    /** The ATWD and FADC signals are read across 50 ohm. */
    static final double OHMS = 50.;

    /** ATWD bin fits, [chip][channel 0-3][bin]; channel 3 falls back to channel 0's fits. */
    private final double[][][] atwdSlope = new double[2][4][N_ATWD_BINS];
    private final double[][][] atwdIntercept = new double[2][4][N_ATWD_BINS];
    /** Amplifier gains of ATWD channels 0-2. */
    private final double[] ampGain = new double[3];
    /** Front-end bias in volts, taken off every ATWD sample. */
    private final double feBiasVolts;
    private final double[] secondsPerBin = new double[2];
    private final double fadcBaselineCounts;
    private final double fadcGain;
    private final double pmtGain;
    private final double pmtTransitTime;

    /** Learns each chip/channel's and the FADC's baseline (PMT volts) from the hits it is given. */
    public final BaselineTracker baselineTracker = new BaselineTracker();

    /**
     * Reads the domcal XML and computes the calibration for the given DAC settings. A domcal that
     * lacks a value the DOM needs throws an IOException naming it; so does unparsable XML.
     * domid (may be null) is not needed: RunSet names the DOM in its own messages.
     */
    public CalibratedDOM(InputStream domcalXml, int dacPmtFEPedestal, int dacATWD0TriggerBias,
                         int dacATWD1TriggerBias, int pmtHVDac, int dacFastADCRef, String domid)
        throws IOException
    {
        Element root;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(domcalXml);
            root = doc.getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unparsable domcal XML: " + e.getMessage());
        }

        // ATWD bin fits: chip (attribute id), channel and bin
        boolean[][][] found = new boolean[2][4][N_ATWD_BINS];
        NodeList atwds = root.getElementsByTagName("atwd");
        for (int i = 0; i < atwds.getLength(); i++) {
            Element e = (Element) atwds.item(i);
            int chip = Integer.parseInt(e.getAttribute("id").trim());
            int chan = Integer.parseInt(e.getAttribute("channel").trim());
            int bin = Integer.parseInt(e.getAttribute("bin").trim());
            if (chip < 0 || chip > 1 || chan < 0 || chan > 3 || bin < 0 || bin >= N_ATWD_BINS)
                continue;
            Map fit = fitParams(e);
            String what = "ATWD fit of chip " + chip + " channel " + chan + " bin " + bin;
            atwdSlope[chip][chan][bin] = param(fit, "slope", what);
            atwdIntercept[chip][chan][bin] = param(fit, "intercept", what);
            found[chip][chan][bin] = true;
        }
        for (int chip = 0; chip < 2; chip++) {
            for (int bin = 0; bin < N_ATWD_BINS; bin++) {
                for (int chan = 0; chan < 3; chan++) {
                    if (!found[chip][chan][bin]) {
                        throw missing("ATWD fit of chip " + chip + " channel " + chan
                                      + " bin " + bin);
                    }
                }
                // The domcal has no fits for channel 3; its own are used if present.
                if (!found[chip][3][bin]) {
                    atwdSlope[chip][3][bin] = atwdSlope[chip][0][bin];
                    atwdIntercept[chip][3][bin] = atwdIntercept[chip][0][bin];
                }
            }
        }

        // amplifier gains of channels 0-2
        boolean[] gainFound = new boolean[3];
        NodeList amps = root.getElementsByTagName("amplifier");
        for (int i = 0; i < amps.getLength(); i++) {
            Element e = (Element) amps.item(i);
            int chan = Integer.parseInt(e.getAttribute("channel").trim());
            Element gain = child(e, "gain");
            if (chan < 0 || chan > 2 || gain == null) continue;
            ampGain[chan] = Double.parseDouble(gain.getTextContent().trim());
            gainFound[chan] = true;
        }
        for (int chan = 0; chan < 3; chan++) {
            if (!gainFound[chan]) throw missing("amplifier gain of channel " + chan);
        }

        // ATWD sampling rate in MHz from the trigger bias DAC
        int[] triggerBias = {dacATWD0TriggerBias, dacATWD1TriggerBias};
        boolean[] freqFound = new boolean[2];
        NodeList freqs = root.getElementsByTagName("atwdfreq");
        for (int i = 0; i < freqs.getLength(); i++) {
            Element e = (Element) freqs.item(i);
            int chip = Integer.parseInt(e.getAttribute("chip").trim());
            if (chip < 0 || chip > 1) continue;
            String what = "atwdfreq fit of chip " + chip;
            Map fit = fitParams(e);
            double t = triggerBias[chip];
            double rateMHz = param(fit, "c0", what) + param(fit, "c1", what) * t
                + param(fit, "c2", what) * t * t;
            secondsPerBin[chip] = 1. / (rateMHz * 1e6);
            freqFound[chip] = true;
        }
        for (int chip = 0; chip < 2; chip++) {
            if (!freqFound[chip]) throw missing("atwdfreq fit of chip " + chip);
        }

        feBiasVolts = dacPmtFEPedestal * 5.0 / 4096;

        Map fadcBaseline = fitParams(onlyElement(root, "fadc_baseline"));
        fadcBaselineCounts = param(fadcBaseline, "slope", "fadc_baseline fit") * dacFastADCRef
            + param(fadcBaseline, "intercept", "fadc_baseline fit");
        Element fadcGainElement = child(onlyElement(root, "fadc_gain"), "gain");
        if (fadcGainElement == null) throw missing("fadc_gain's gain");
        fadcGain = Double.parseDouble(fadcGainElement.getTextContent().trim());

        // PMT high voltage in volts is half the DAC setting
        double hv = pmtHVDac / 2.;
        Map transit = fitParams(onlyElement(root, "pmtTransitTime"));
        pmtTransitTime = 1e-9 * (param(transit, "slope", "pmtTransitTime fit") / Math.sqrt(hv)
                                 + param(transit, "intercept", "pmtTransitTime fit"));
        Map hvGain = fitParams(onlyElement(root, "hvGainCal"));
        pmtGain = Math.pow(10., param(hvGain, "slope", "hvGainCal fit") * Math.log10(hv)
                           + param(hvGain, "intercept", "hvGainCal fit"));
    }

    private static IOException missing(String what)
    {
        return new IOException("The domcal XML lacks the " + what + ".");
    }

    private static Element child(Element parent, String tag)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return (Element) n;
        }
        return null;
    }

    private static Element onlyElement(Element root, String tag) throws IOException
    {
        NodeList list = root.getElementsByTagName(tag);
        if (list.getLength() == 0) throw missing(tag);
        return (Element) list.item(0);
    }

    /** The params of the element's fit child, name to text; empty when there is no fit. */
    private static Map fitParams(Element e)
    {
        Map params = new HashMap();
        Element fit = child(e, "fit");
        if (fit == null) return params;
        NodeList list = fit.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            params.put(p.getAttribute("name"), p.getTextContent().trim());
        }
        return params;
    }

    private static double param(Map params, String name, String what) throws IOException
    {
        String s = (String) params.get(name);
        if (s == null) throw missing(what + " (param " + name + ")");
        return Double.parseDouble(s);
    }

    public HitData newHitData()
    {
        return new HitData();
    }

    /** PMT transit time at the run's high voltage, in seconds. */
    public double getNominalPMTTransitTime()
    {
        return pmtTransitTime;
    }

    /** Seconds per ATWD bin of the chip (0 = A, 1 = B) at its trigger bias. */
    public double getSecondsPerBin(int chip)
    {
        return secondsPerBin[chip];
    }

    /** PMT gain (electrons per photoelectron) at the run's high voltage. */
    public double getPMTGain()
    {
        return pmtGain;
    }

    /** Charge in SPE of the volts summed over bins of the given width, through 50 ohm. */
    private double toSPE(double voltsSum, double seconds)
    {
        return voltsSum * seconds / OHMS / (ELECTRON_CHARGE * pmtGain);
    }


    /** What getPeakInfo finds in one channel of a hit. */
    public static class PeakInfo
    {
        /** Ticks after the launch of the leading-edge crossing of half an SPE's height. */
        public long tSPE;
        /** Ticks after the launch of the first crossing of half the peak height. */
        public long t50First;
        /** Ticks after the launch of the half-height crossing on the peak's leading edge. */
        public long t50;
        /** Peak in volts, baseline not taken off. */
        public double peakVoltage;
        /** SPE in the 13-bin window around the peak, baseline not taken off. */
        public double peakCharge;
    }


    /**
     * One hit of this DOM, decoded from its payload (the bytes after the 32-byte header). One
     * object is reused: useBuf binds it to the next record. Channels 0-3 are the ATWD channels of
     * the hit's chip, channel 4 the FADC.
     */
    public class HitData
    {
        private ByteBuffer buf;
        private int chip;
        private final int[] nSamples = new int[5];
        private final int[] offset = new int[5];
        private final int[] bytesPerSample = new int[5];
        private final double[][] volts = new double[5][];
        private final PeakInfo[] peakInfo = new PeakInfo[5];
        private final boolean[] peakDone = new boolean[5];

        public void useBuf(ByteBuffer payload)
        {
            buf = payload;
            chip = buf.get(4) & 1;
            nSamples[4] = buf.get(5) & 0xff;
            bytesPerSample[4] = 2;
            offset[4] = 16;
            int pos = 16 + 2 * nSamples[4];
            for (int chan = 0; chan < 4; chan++) {
                int format = (buf.get(6 + chan / 2) >> (4 * (chan % 2))) & 0xf;
                nSamples[chan] = ((format & 1) == 0) ? 0 : 16 << ((format >> 2) & 3);
                bytesPerSample[chan] = ((format & 2) == 0) ? 1 : 2;
                offset[chan] = pos;
                pos += nSamples[chan] * bytesPerSample[chan];
            }
            Arrays.fill(volts, null);
            Arrays.fill(peakInfo, null);
            Arrays.fill(peakDone, false);
        }

        public ByteBuffer getBuf()
        {
            return buf;
        }

        public CalibratedDOM getCalibratedDOM()
        {
            return CalibratedDOM.this;
        }

        /** ATWD chip that captured the hit, 0 or 1. */
        public int getChip()
        {
            return chip;
        }

        /** Samples of ATWD channel 0-3 or of the FADC (4); 0 when not read out. */
        public int getNSamples(int chan)
        {
            return nSamples[chan];
        }

        /** Seconds per ATWD bin of the hit's chip. */
        public double getSecondsPerBin()
        {
            return secondsPerBin[chip];
        }

        private int counts(int chan, int i)
        {
            int at = offset[chan] + i * bytesPerSample[chan];
            return bytesPerSample[chan] == 2 ? buf.getShort(at) & 0xffff : buf.get(at) & 0xff;
        }

        /** Calibrated samples of channel 0-4, shared: callers outside get a copy. */
        private double[] volts(int chan)
        {
            if (volts[chan] != null) return volts[chan];
            double[] v = new double[nSamples[chan]];
            for (int i = 0; i < v.length; i++) {
                int c = counts(chan, i);
                if (chan == 4) {
                    v[i] = (c - fadcBaselineCounts) * fadcGain;
                } else {
                    v[i] = atwdSlope[chip][chan][i] * c + atwdIntercept[chip][chan][i]
                        - feBiasVolts;
                    if (chan < 3) v[i] /= ampGain[chan];
                }
            }
            return volts[chan] = v;
        }

        /** Volts of each sample of channel 0-4 in time order (empty when not read out). */
        public double[] getVoltsArray(int chan)
        {
            return volts(chan).clone();
        }

        private double ticksPerBin(int chan)
        {
            return chan == 4 ? FADC_TICKS_PER_BIN : 1e10 * secondsPerBin[chip];
        }

        private Double trackedBaseline(int chan)
        {
            return chan == 4 ? baselineTracker.getFADCBaseline()
                : baselineTracker.getATWDBaseline(chip, chan);
        }

        /**
         * The peak of channel 0-4, or null when the channel was not read out, is saturated
         * (a sample at ADC full scale), has nothing above the baseline, or its peak has no
         * leading edge in the waveform. The times measure heights from the tracked baseline (0
         * while unknown); the half-SPE threshold is the peak height over twice the pulse's
         * charge in SPE, at most half the height (one photoelectron of this pulse's shape).
         */
        public PeakInfo getPeakInfo(int chan)
        {
            if (!peakDone[chan]) {
                peakInfo[chan] = findPeak(chan);
                peakDone[chan] = true;
            }
            return peakInfo[chan];
        }

        private PeakInfo findPeak(int chan)
        {
            int n = nSamples[chan];
            if (n == 0) return null;
            for (int i = 0; i < n; i++) {
                if (counts(chan, i) >= SATURATED_COUNTS) return null;
            }
            double[] v = volts(chan);
            Double tracked = trackedBaseline(chan);
            double baseline = (tracked == null) ? 0. : tracked.doubleValue();
            int iPeak = 0;
            for (int i = 1; i < n; i++) {
                if (v[i] > v[iPeak]) iPeak = i;
            }
            double height = v[iPeak] - baseline;
            if (height <= 0.) return null;

            // half-height crossings from below up to the peak: first and last
            double half = baseline + .5 * height;
            int iFirst = -1;
            int iLast = -1;
            for (int i = 1; i <= iPeak; i++) {
                if (v[i - 1] <= half && v[i] > half) {
                    if (iFirst < 0) iFirst = i;
                    iLast = i;
                }
            }
            if (iFirst < 0) return null;

            double ticks = ticksPerBin(chan);
            PeakInfo p = new PeakInfo();
            p.peakVoltage = v[iPeak];
            p.t50First = crossing(v, iFirst, half, ticks);
            p.t50 = crossing(v, iLast, half, ticks);

            // 13-bin window from 4 bins before the peak, kept inside the waveform
            int i0 = Math.max(0, Math.min(iPeak - CHARGE_WINDOW_BEFORE_PEAK, n - CHARGE_WINDOW));
            int i1 = Math.min(n, i0 + CHARGE_WINDOW);
            double sum = 0.;
            for (int i = i0; i < i1; i++) sum += v[i];
            double seconds = 1e-10 * ticks;
            p.peakCharge = toSPE(sum, seconds);

            double nPE = toSPE(sum - baseline * (i1 - i0), seconds);
            double threshold = baseline + .5 * height / Math.max(1., nPE);
            int i = iPeak;
            while (i > 0 && v[i - 1] > threshold) i--;
            p.tSPE = (i == 0) ? p.t50 : crossing(v, i, threshold, ticks);
            return p;
        }

        /** Ticks of the crossing of level between samples i-1 and i. */
        private long crossing(double[] v, int i, double level, double ticks)
        {
            double frac = (level - v[i - 1]) / (v[i] - v[i - 1]);
            return Math.round((i - 1 + frac) * ticks);
        }

        /**
         * Adds the hit's ATWD channels, shifted dt ticks later, into sum[chan], navg[chan] and
         * baselineCoef[chan] (bins of the chip's sample width; bin k is k sample widths after the
         * launch). Each bin takes the hit linearly interpolated between its two nearest samples;
         * at the two ends of the hit the missing neighbour stands for the baseline, whose weight
         * goes into baselineCoef because the baseline is only known when averaging:
         * (sum + baseline*coef)/navg - baseline is the baseline-free mean. Null arrays and
         * channels not read out are skipped.
         */
        public void accumulateShiftedATWDSignal(double[][] sum, int[][] navg,
                                                double[][] baselineCoef, long dt)
        {
            for (int chan = 0; chan < 4; chan++) {
                if (nSamples[chan] == 0) continue;
                accumulate(chan, sum[chan], navg[chan], baselineCoef[chan], dt);
            }
        }

        /** Like accumulateShiftedATWDSignal, for the FADC (25 ns bins). */
        public void accumulateShiftedFADCSignal(double[] sum, int[] navg,
                                                double[] baselineCoef, long dt)
        {
            if (nSamples[4] == 0) return;
            accumulate(4, sum, navg, baselineCoef, dt);
        }

        private void accumulate(int chan, double[] sum, int[] navg, double[] coef, long dt)
        {
            if (sum == null || navg == null || coef == null) return;
            double[] v = volts(chan);
            int n = v.length;
            double shift = dt / ticksPerBin(chan);
            int kMin = Math.max(0, (int) Math.floor(shift));
            int kMax = Math.min(sum.length - 1, (int) Math.ceil(shift + n - 1));
            for (int k = kMin; k <= kMax; k++) {
                // position of bin k in samples: between sample j (weight 1-f) and j+1 (weight f)
                double p = k - shift;
                int j = (int) Math.floor(p + 1e-9);
                double f = Math.max(0., p - j);
                if (f < 1e-9) f = 0.;
                boolean in0 = j >= 0 && j < n;
                boolean in1 = f > 0. && j + 1 >= 0 && j + 1 < n;
                if (!in0 && !in1) continue;
                double s = 0.;
                double c = 0.;
                if (in0) s += (1. - f) * v[j]; else c += 1. - f;
                if (in1) s += f * v[j + 1]; else c += f;
                sum[k] += s;
                coef[k] += c;
                navg[k]++;
            }
        }
    }


    /**
     * Learns the baselines, in the same volts as HitData's, from the hits given to add: each
     * hit's baseline in a channel is the median of its samples (a pulse covers far fewer than
     * half of them), and the tracked baseline is the mean of those medians over all hits so far,
     * per chip and ATWD channel and for the FADC. Null while no hit has shown that channel.
     */
    public class BaselineTracker
    {
        private final HitData hit = new HitData();
        private final double[][] sum = new double[2][4];
        private final int[][] n = new int[2][4];
        private double fadcSum;
        private int fadcN;

        /** Learns from one hit payload; payloads of an unknown format are left to the reader. */
        public synchronized void add(ByteBuffer payload)
        {
            int fmtId = payload.getShort(2);
            if (fmtId != 1 && fmtId != 2) return;
            hit.useBuf(payload);
            int chip = hit.getChip();
            for (int chan = 0; chan < 4; chan++) {
                if (hit.getNSamples(chan) == 0) continue;
                sum[chip][chan] += median(hit.volts(chan));
                n[chip][chan]++;
            }
            if (hit.getNSamples(4) > 0) {
                fadcSum += median(hit.volts(4));
                fadcN++;
            }
        }

        private double median(double[] v)
        {
            double[] s = v.clone();
            Arrays.sort(s);
            int m = s.length / 2;
            return (s.length % 2 == 1) ? s[m] : .5 * (s[m - 1] + s[m]);
        }

        public synchronized Double getATWDBaseline(int chip, int chan)
        {
            return n[chip][chan] == 0 ? null : new Double(sum[chip][chan] / n[chip][chan]);
        }

        public synchronized Double getFADCBaseline()
        {
            return fadcN == 0 ? null : new Double(fadcSum / fadcN);
        }
    }
}
