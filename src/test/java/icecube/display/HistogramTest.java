package icecube.display;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class HistogramTest {

    /**
     * 100000 values from a Gaussian (mean 2, sigma 1.5) in the standard delta-t binning. Over
     * 400 seeds the results of this fit spread by 0.0105 (mean) and 0.020 (sigma), and the
     * 20 % tail cuts by 0.007 (sqrt(0.16/N)/density); the tolerances are about 4 of those.
     */
    @Test
    public void gaussianPeakFoundByTailCutAndFit() throws Exception {
        Histogram h = new Histogram(500, -99.95, 100.05);
        Random random = new Random(20070112L);
        for (int i = 0; i < 100000; ++i) {
            h.increment(2. + 1.5 * random.nextGaussian());
        }
        Histogram.BinRange range = h.cutTailsThresholdUpdate(0.2, 0.2);
        // 20 % of a Gaussian lies beyond 0.8416 sigma
        assertEquals(2. - 0.8416 * 1.5, range.min, 0.03);
        assertEquals(2. + 0.8416 * 1.5, range.max, 0.03);
        Histogram.Fit fit = h.fitPeakUpdate(range.min, range.max, false, 1.);
        assertEquals(2., fit.mean, 0.04);
        assertEquals(1.5, fit.sigma, 0.08);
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
