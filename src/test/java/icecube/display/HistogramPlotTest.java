package icecube.display;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The histogram plots of a DOM, built as the DOM by DOM window builds them. */
public class HistogramPlotTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static RunSet runSet;
    static final int DOM = 1;
    static final Long MBID = Long.valueOf(TestRun.MBIDS[DOM]);

    @BeforeClass
    public static void processRun() throws Exception {
        runSet = TestRun.process(TestRun.writeRun(tmp.getRoot()));
    }

    /** Default details of the plot type, showing the processed run set. */
    static DOMHistogramPlot.Details details(Class type) {
        DOMHistogramPlot.Details d = (DOMHistogramPlot.Details) DOMPanels.getDefaultDetails(type);
        d.sourceList = new SourceList(runSet);
        return d;
    }

    /** A plot of the DOM, its data checked and its lists made. */
    static DOMHistogramPlot plot(Class type, DrawingDetails d) {
        DOMHistogramPlot plot = (DOMHistogramPlot)
            DOMPanels.newInstance(type, MBID, d, new DOMPanelFormat());
        plot.checkData();
        plot.makeLists();
        return plot;
    }

    /** The plot's one histogram holder. */
    static DOMHistogramPlot.HistogramHolder holder(DOMHistogramPlot plot) {
        DOMHistogramPlot.HistogramHolder h = null;
        Iterator it = plot.privateDataMap.values().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof DOMHistogramPlot.HistogramHolder)) continue;
            assertNull("one holder", h);
            h = (DOMHistogramPlot.HistogramHolder) o;
        }
        return h;
    }

    static String notation(DOMHistogramPlot plot, int i) {
        return ((PlotPanel.Notation) plot.newNotations.get(i)).text;
    }

    @Test
    public void deltaTHistogramHoldsTheHitsAtTheGeneratedDeltaT() throws Exception {
        DOMHistogramPlot plot = plot(DeltaTPlot.class, details(DeltaTPlot.class));
        Histogram h = holder(plot).histogram;
        assertEquals(TestRun.HITS_PER_BOARD, h.getContentSum(0, h.getNBins() - 1), 0);
        assertEquals("N = " + TestRun.HITS_PER_BOARD, notation(plot, 0));
        // the highest bin (1 ns wide from -30 ns) is the one of the generated delta-t
        int iMax = 0;
        for (int i = 0; i < h.getNBins(); i++) if (h.getContents(i) > h.getContents(iMax)) iMax = i;
        assertEquals(TestRun.DELTA_T_NS[DOM], -30 + iMax + 0.5, 1.0);

        // the time-resolution results count laser runs only: none for this LED run
        assertNull(runSet.timeResolutionCollector.getDeltaTDescriptors(MBID));
    }

    @Test
    public void peakVoltageHistogramPeaksAtTheGeneratedPulseHeight() {
        DOMHistogramPlot.Details d = details(PeakVoltagePlot.class);
        d.nBins = 100;          // 1 mV bins up to 100 mV
        d.xMax = 100.0;
        DOMHistogramPlot plot = plot(PeakVoltagePlot.class, d);
        Histogram h = holder(plot).histogram;
        int iMax = 0;
        for (int i = 0; i < h.getNBins(); i++) if (h.getContents(i) > h.getContents(iMax)) iMax = i;
        assertEquals(TestRun.PULSE_HEIGHT_MV[DOM], iMax + 0.5, 1.0);
        // N, then the fit of the peak
        String mean = notation(plot, 1), sigma = notation(plot, 2);
        assertTrue(mean, mean.startsWith("Peak mean = ") && mean.endsWith(" mV"));
        assertEquals(TestRun.PULSE_HEIGHT_MV[DOM],
                     Double.parseDouble(mean.substring(12, mean.length() - 3)), 0.5);
        assertEquals(TestRun.PULSE_HEIGHT_SIGMA_MV[DOM],
                     Double.parseDouble(sigma.substring(13, sigma.length() - 3)), 0.5);
    }

    @Test
    public void changedBinCountRefillsTheHistogram() {
        DOMHistogramPlot.Details d = details(DeltaTPlot.class);
        DOMHistogramPlot plot = plot(DeltaTPlot.class, d);
        d.nBins = 50;
        plot.checkData();
        plot.makeLists();
        Histogram h = holder(plot).histogram;
        assertEquals(50, h.getNBins());
        assertEquals(TestRun.HITS_PER_BOARD, h.getContentSum(0, 49), 0);
    }
}
