/*
 * Tests CalibratedDOM against a calibration XML and hit payloads built by HitBytes from chosen
 * volts, so each expectation can be stated in volts. It checks count-to-volt conversion per
 * channel, PMT gain and transit time from the HV DAC, peak timing and charge, fallback from a
 * saturated channel, the baseline tracker, shifted accumulation into time bins, and refusal of a
 * calibration without an HV gain fit. The helpers cal, hit, counts and fadc share the steering DAC
 * constants, so the payloads and the calibration always agree on pedestal and FADC reference.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class CalibratedDOMTest {

    /**
     * Used only to generate the calibration XML.
     */
    static final long MBID = 0x8c4e1a2b3d5fL;
    // steering file DACs: FE pedestal, trigger bias chip 0 and 1, PMT HV, FADC reference
    static final int PED = 2130, BIAS0 = 850, BIAS1 = 700, HV_DAC = 2800, FADC_REF = 800;
    /**
     * The front-end pedestal DAC in volts: 2130 × 5 / 4096 ≈ 2.600 V, which the expected volts
     * subtract.
     */
    static final double FE_BIAS = PED * 5.0 / 4096;

    static CalibratedDOM cal(String xml) throws Exception {
        // The remaining steering values go to the constructor in this order, with null as the last
        // argument.
        return new CalibratedDOM(new ByteArrayInputStream(xml.getBytes("UTF-8")),
                                 PED, BIAS0, BIAS1, HV_DAC, FADC_REF, null);
    }

    static CalibratedDOM cal() throws Exception {
        return cal(HitBytes.domcalXml(MBID));
    }

    static CalibratedDOM.HitData hit(CalibratedDOM cal, byte[] payload) {
        // The hit data comes from the calibration under test and reads the payload through useBuf.
        CalibratedDOM.HitData h = cal.newHitData();
        h.useBuf(ByteBuffer.wrap(payload));
        return h;
    }

    /** ATWD counts for PMT volts v (channel 0-2) on a chip. */
    static int[] counts(int chip, int chan, double[] v) {
        int[] c = new int[v.length];
        // Each bin index is passed along, so HitBytes can apply that bin's calibration when it
        // turns volts into counts.
        for (int i = 0; i < v.length; i++) c[i] = HitBytes.atwdCounts(chip, chan, i, v[i], PED);
        return c;
    }

    static int[] fadc(double[] v) {
        int[] c = new int[v.length];
        for (int i = 0; i < v.length; i++) c[i] = HitBytes.fadcCounts(v[i], FADC_REF);
        return c;
    }

    @Test
    public void voltsOfKnownCounts() throws Exception {
        int[] ch0 = new int[16];
        int[] ch3 = new int[16];
        // Channel 0 counts rise by 20 per bin, reaching 100 + 20 × 15 = 400 at bin 15, the value
        // used below.
        for (int i = 0; i < 16; i++) { ch0[i] = 100 + 20 * i; ch3[i] = 150; }  // ch3 in 1-byte samples
        byte[] payload = HitBytes.hitPayload(1, new int[][] {ch0, null, null, ch3},
                                             new int[] {130, 200, 1000}, 12345L);
        CalibratedDOM.HitData h = hit(cal(), payload);
        assertEquals(1, h.getChip());
        // Channel 1 is absent from the payload, so it has 0 samples; index 4 is the FADC, holding
        // the three counts given.
        assertEquals(0, h.getNSamples(1));
        assertEquals(3, h.getNSamples(4));
        // chip 1 bin 15: slope * counts + intercept - bias, over the channel 0 gain
        assertEquals((-0.002 * 400 + 2.825 - FE_BIAS) / -16., h.getVoltsArray(0)[15], 1e-12);
        // channel 3: no amplifier, bin 2 of chip 1
        assertEquals(-0.002 * 150 + 2.812 - FE_BIAS, h.getVoltsArray(3)[2], 1e-12);
        // FADC baseline 1.25 * 800 - 870 = 130 counts, 9e-5 V per count
        double[] f = h.getVoltsArray(4);
        assertEquals(0., f[0], 1e-12);
        // Sample 2 is 1000 counts, 1000 - 130 = 870 counts above the baseline.
        assertEquals(870 * 9e-5, f[2], 1e-12);
    }

    @Test
    public void pmtGainAndTransitTimeFromHV() throws Exception {
        CalibratedDOM c = cal();
        // HV = 2800 / 2 = 1400 V
        double gain = Math.pow(10., 7.5 * Math.log10(1400.) - 16.);
        assertEquals(gain, c.getPMTGain(), gain * 1e-9);
        assertEquals((1800. / Math.sqrt(1400.) + 20.) * 1e-9, c.getNominalPMTTransitTime(), 1e-18);
    }

    @Test
    public void pulseGivesPeakTimesAndCharge() throws Exception {
        CalibratedDOM c = cal();
        double[] v = new double[128];
        // 0.03 V is above the main peak's half height of 0.025 V, which makes this bin set
        // t50First while t50 stays on the main pulse.
        v[6] = 0.03;                    // an earlier pulse above half the peak: first crossing
        v[20] = 0.01; v[21] = 0.03; v[22] = 0.05; v[23] = 0.03; v[24] = 0.01;
        CalibratedDOM.HitData h = hit(c, HitBytes.hitPayload(0, new int[][] {counts(0, 0, v),
                                                                 null, null, null}, null, 0L));
        CalibratedDOM.PeakInfo p = h.getPeakInfo(0);
        // One ATWD bin in 0.1 ns ticks; the tolerance of 2 below is therefore 0.2 ns.
        double ticks = 1e10 * c.getSecondsPerBin(0);
        assertEquals(0.05, p.peakVoltage, 1e-4);
        // half height 0.025 is crossed 3/4 of the way from bin 20 to 21, and 5/6 from 5 to 6
        assertEquals(20.75 * ticks, p.t50, 2.);
        assertEquals(5.8333 * ticks, p.t50First, 2.);
        // the half-SPE threshold is lower than half height: crossed earlier on the same edge
        assertTrue(p.tSPE < p.t50 && p.tSPE > 20 * ticks);
        // 0.13 V is the sum of bins 20 to 24 (0.01 + 0.03 + 0.05 + 0.03 + 0.01). Multiplied by the
        // bin width, divided by 50 ohms and then by e × gain, it gives photoelectrons. The earlier
        // bin at 6 is left out of the peak charge.
        double spe = 0.13 * c.getSecondsPerBin(0) / 50 / (1.602e-19 * c.getPMTGain());
        assertEquals(spe, p.peakCharge, spe * 0.01);
    }

    @Test
    public void saturatedHighGainFallsToNextChannel() throws Exception {
        double[] v = new double[32];
        v[10] = 0.1; v[11] = 0.2; v[12] = 0.1;
        int[] ch0 = counts(0, 0, new double[32]);
        // 1023, the largest 10-bit count, saturates channel 0 at bin 11.
        ch0[11] = 1023;
        CalibratedDOM.HitData h = hit(cal(), HitBytes.hitPayload(0,
                new int[][] {ch0, counts(0, 1, v), null, null}, null, 0L));
        assertNull(h.getPeakInfo(0));
        assertNull(h.getPeakInfo(2));   // not read out
        assertEquals(0.2, h.getPeakInfo(1).peakVoltage, 1e-3);
    }

    @Test
    public void baselineTrackerLearnsFromHits() throws Exception {
        CalibratedDOM c = cal();
        double[] v1 = new double[64];
        double[] v2 = new double[64];
        double[] f = new double[16];
        // Flat baselines of 0.001 and 0.003 V, whose mean is the 0.002 V expected below.
        java.util.Arrays.fill(v1, 0.001);
        java.util.Arrays.fill(v2, 0.003);
        java.util.Arrays.fill(f, 0.002);
        v1[0] = 0.01; v1[30] = 0.05; v1[31] = 0.08;   // spikes and pulses do not move it
        f[5] = 0.05;
        // Before any hit has been added the tracker reports null rather than 0.
        assertNull(c.baselineTracker.getATWDBaseline(0, 0));
        c.baselineTracker.add(ByteBuffer.wrap(HitBytes.hitPayload(0,
                new int[][] {counts(0, 0, v1), null, null, null}, fadc(f), 0L)));
        c.baselineTracker.add(ByteBuffer.wrap(HitBytes.hitPayload(0,
                new int[][] {counts(0, 0, v2), null, null, null}, null, 0L)));
        byte[] bad = HitBytes.hitPayload(0, new int[][] {counts(0, 0, v1), null, null, null}, null, 0L);
        bad[3] = 9;                     // unknown format: left to the hit reader
        c.baselineTracker.add(ByteBuffer.wrap(bad));
        // (0.001 + 0.003) / 2 = 0.002 holds only if the spikes in v1 and the whole bad-format hit
        // contributed nothing.
        assertEquals(0.002, c.baselineTracker.getATWDBaseline(0, 0).doubleValue(), 1e-4);
        // Only the first hit carried FADC samples, so the flat 0.002 V sets the baseline; the
        // pulse at bin 5 must not shift it.
        assertEquals(0.002, c.baselineTracker.getFADCBaseline().doubleValue(), 1e-4);
        // Chip 1 and channel 1 never appeared in a hit, so each stays null.
        assertNull(c.baselineTracker.getATWDBaseline(1, 0));
        assertNull(c.baselineTracker.getATWDBaseline(0, 1));
    }

    @Test
    public void accumulatePutsSamplesDtLater() throws Exception {
        CalibratedDOM c = cal();
        double[] v = new double[16];
        v[2] = 0.04;
        double[] f = new double[16];
        f[1] = 0.009;
        CalibratedDOM.HitData h = hit(c, HitBytes.hitPayload(0,
                new int[][] {counts(0, 0, v), null, null, null}, fadc(f), 0L));

        // FADC: 3 bins of 25 ns later
        double[] sum = new double[40];
        int[] navg = new int[40];
        double[] coef = new double[40];
        // 750 ticks is 75 ns, three FADC bins, so sample 1 lands in bin 4 and the 16 samples cover
        // bins 3 to 18.
        h.accumulateShiftedFADCSignal(sum, navg, coef, 750L);
        assertEquals(0.009, sum[4], 1e-4);
        assertEquals(0, navg[2]);
        assertEquals(1, navg[3]);
        assertEquals(1, navg[18]);
        assertEquals(0, navg[19]);

        // ATWD: 2.5 bins later, the sample splits between bins 4 and 5; the half-covered end
        // bins carry the missing half as baseline weight
        double[][] sumA = new double[4][];
        int[][] navgA = new int[4][];
        double[][] coefA = new double[4][];
        sumA[0] = new double[40]; navgA[0] = new int[40]; coefA[0] = new double[40];
        h.accumulateShiftedATWDSignal(sumA, navgA, coefA,
                                      Math.round(2.5e10 * c.getSecondsPerBin(0)));
        // The 0.04 V at sample 2 shifted by 2.5 bins is shared equally, 0.02 V each, between bins
        // 4 and 5.
        assertEquals(0.02, sumA[0][4], 3e-4);
        assertEquals(0.02, sumA[0][5], 3e-4);
        assertEquals(0, navgA[0][1]);
        assertEquals(1, navgA[0][2]);
        // Bins 2 and 18 are each half covered by the shifted samples, so their baseline
        // coefficient is 0.5.
        assertEquals(0.5, coefA[0][2], 0.01);
        assertEquals(0.5, coefA[0][18], 0.01);
        assertEquals(0, navgA[0][19]);
    }

    @Test
    public void domcalWithoutHVGainFitIsRefused() throws Exception {
        // Strips the hvGainCal element from the generated XML; loading must then throw an
        // IOException whose message names the missing element.
        String xml = HitBytes.domcalXml(MBID).replaceAll("<hvGainCal>.*</hvGainCal>", "");
        try {
            cal(xml);
            fail("no exception");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("hvGainCal"));
        }
    }
}
