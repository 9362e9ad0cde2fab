package icecube.display;

import static org.junit.Assert.*;

import org.junit.Test;

public class HistogramTest {

    /**
     * Delta-t histograms of two DOMs of a laser run with noise hits, as "bin centre:count" in
     * the standard binning; the 3.3 ns ATWD sampling leaves bin-to-bin structure around the
     * peak. Content-weighted mean and standard deviation: a1 20.21/1.99 ns, b2 35.26/1.99 ns.
     */
    static final String[] LASER_RUN_DELTA_T = {
        "13.1:1 13.5:1 13.9:4 14.7:5 15.1:6 15.5:6 15.9:12 16.2:20 16.7:29 17.1:49 17.5:88"
        + " 17.9:64 18.2:80 18.7:103 19.1:109 19.5:114 19.9:150 20.2:211 20.7:190 21.1:146"
        + " 21.5:135 21.9:104 22.2:68 22.7:67 23.1:41 23.5:53 23.9:25 24.2:29 24.7:12 25.1:6"
        + " 25.5:6 25.9:1 26.2:2 26.7:1 27.1:2",
        "28.7:1 29.5:2 29.8:2 30.2:7 30.7:13 31.1:19 31.5:25 31.8:42 32.3:39 32.7:81 33.1:46"
        + " 33.5:97 33.8:129 34.3:161 34.7:213 35.1:119 35.5:130 35.8:121 36.3:140 36.7:161"
        + " 37.1:84 37.5:97 37.8:57 38.3:41 38.7:34 39.1:31 39.5:18 39.8:10 40.3:7 40.7:8"
        + " 41.1:1 41.5:2 41.8:2" };

    /** The laser run's peaks, as the time-resolution results find them. */
    @Test
    public void deltaTPeakOfLaserRunDoesNotHangOnSingleBins() {
        double[] means = { 20.31, 35.21 };
        for (int d = 0; d < 2; ++d) {
            TimeResolutionCollector.StandardHistogram laser =
                TimeResolutionCollector.createStandardHistogram();
            String[] bins = LASER_RUN_DELTA_T[d].split(" ");
            for (int i = 0; i < bins.length; ++i) {
                String[] bin = bins[i].split(":");
                for (int n = Integer.parseInt(bin[1]); n > 0; --n) {
                    laser.increment(Double.parseDouble(bin[0]));
                }
            }
            TimeResolutionCollector.DeltaTDescriptors dt = laser.getDeltaTDescriptors();
            assertEquals(means[d], dt.mean, 0.3);
            assertTrue("sigma " + dt.sigma, dt.sigma > 1.7 && dt.sigma < 2.2);
        }
    }

    @Test
    public void sumsAndRebinLeaveOutValuesOutsideTheRange() {
        Histogram h = new Histogram(10, 0., 10.);
        h.increment(new double[] { 0., 0.5, 3.2, 3.7, 5.5, 9.99 });
        h.increment(10.);     // xMax is outside
        h.increment(-0.1);
        assertEquals(6., h.getContentSum(0, 9), 0.);
        assertEquals(2., h.getContentSum(3, 4), 0.);
        assertEquals(6., h.getContentSum(-5., 100.), 0.);
        // half of bin 2 (empty), bins 3 and 4 (2), half of bin 5 (1)
        assertEquals(2.5, h.getContentSum(2.5, 5.5), 1e-12);

        // 3 bins combined: 4 bins over 0..12, the last one half outside the old range
        Histogram r = h.rebin(0., 10., 3, 2.);
        assertEquals(4, r.getNBins());
        assertEquals(12., r.getXMax(), 1e-12);
        assertEquals(12., r.getContentSum(0, 3), 0.);
        assertEquals(2., r.getContents(3), 0.);
        // a start inside bin 2 starts the new binning at 2: bins 2..3 and 4..5
        r = h.rebin(2.5, 6., 2, 1.);
        assertEquals(2., r.getXMin(), 1e-12);
        assertEquals(2., r.getContents(0), 0.);
        assertEquals(1., r.getContents(1), 0.);
    }

    @Test
    public void emptyHistogramOrRangeFails() {
        Histogram h = new Histogram(500, -99.95, 100.05);
        try {
            h.cutTailsThresholdUpdate(0.2, 0.2);
            fail("empty histogram");
        } catch (Histogram.Failure expected) {
        }
        h.increment(50.);
        try {
            h.fitPeakUpdate(-10., 10., false, 1.);
            fail("empty fit range");
        } catch (Histogram.Failure expected) {
        }
    }
}
