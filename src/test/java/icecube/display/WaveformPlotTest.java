package icecube.display;

import static org.junit.Assert.*;

import java.awt.geom.PathIterator;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hit and tcal waveform plots of DOM 1 of the generated run, built as a DOM by DOM
 * window builds them. Needs a display (xvfb-run).
 */
public class WaveformPlotTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static RunSet runSet;

    @BeforeClass
    public static void processRun() throws Exception {
        runSet = TestRun.process(TestRun.writeRun(tmp.getRoot()));
    }

    /** A panel of DOM 1 on the processed run set, its lists made. */
    static DOMPlot plot(Class type, DrawingDetails details) {
        details.sourceList = new SourceList(runSet);
        DOMPlot plot = (DOMPlot) DOMPanels.newInstance(type, Long.valueOf(TestRun.MBIDS[1]),
                                                       details, new DOMPanelFormat());
        plot.checkData();
        plot.makeLists();
        return plot;
    }

    /**
     * Of a drawn curve: x and y of its maximum, x where it first rises through half the maximum,
     * x where it first falls below 0 after the maximum.
     */
    static double[] describe(Object path) {
        ArrayList points = new ArrayList();
        double[] c = new double[6];
        PathIterator it = ((PlotPanel.Path) path).shape.getPathIterator(null);
        for (; !it.isDone(); it.next()) {
            it.currentSegment(c);
            points.add(new double[] {c[0], c[1]});
        }
        int iPeak = 0;
        for (int i = 1; i < points.size(); i++) {
            if (((double[]) points.get(i))[1] > ((double[]) points.get(iPeak))[1]) iPeak = i;
        }
        double[] peak = (double[]) points.get(iPeak);
        return new double[] {peak[0], peak[1], crossing(points, 0, peak[1] / 2, true),
                             crossing(points, iPeak, 0, false)};
    }

    static double crossing(ArrayList points, int from, double level, boolean up) {
        for (int i = from + 1; i < points.size(); i++) {
            double[] a = (double[]) points.get(i - 1), b = (double[]) points.get(i);
            if (up ? b[1] > level : b[1] < level) return a[0] + (level - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
        }
        return Double.NaN;
    }

    /**
     * The average pulse rises through half height at 0 edge-aligned, and at the generated delta-t
     * sync-aligned (the data put the transit time in, WaveformCollector takes it out); it peaks on
     * the generated flat top as high as generated (sync-aligned the 2 ns delta-t spread lowers
     * the top by 2 %).
     */
    @Test
    public void averageWaveformPeaksWhereAndAsHighAsThePulse() {
        for (int sync = 0; sync < 2; sync++) {
            HitWaveformPlot.HitWaveformDetails d = (HitWaveformPlot.HitWaveformDetails)
                DOMPanels.getDefaultDetails(HitWaveformPlot.class);
            d.useSync = (sync == 1);
            DOMPlot plot = plot(HitWaveformPlot.class, d);
            assertEquals(1, plot.newPaths.size());
            double[] curve = describe(plot.newPaths.get(0));
            double edge = d.useSync ? TestRun.DELTA_T_NS[1] : 0.0;
            String what = "useSync " + d.useSync + ": ";
            assertEquals(what + "half height", edge, curve[2], 0.5);
            double topStart = edge + TestRun.PULSE_RISE_NS / 2;
            assertTrue(what + "peak at " + curve[0],
                       curve[0] >= topStart && curve[0] <= topStart + TestRun.PULSE_TOP_NS);
            assertEquals(what + "peak", TestRun.PULSE_HEIGHT_MV[1], curve[1],
                         0.03 * TestRun.PULSE_HEIGHT_MV[1]);
        }
    }

    /**
     * DOMDisplay's "Sample Waveforms" row: MAX_EXAMPLES hits, each a generated pulse on its
     * flat top; asked for no examples the same panel redraws with the average alone.
     */
    @Test
    public void exampleWaveformsDrawnOnlyWhenAsked() {
        HitWaveformPlot.HitWaveformDetails d = (HitWaveformPlot.HitWaveformDetails)
            DOMPanels.getDefaultDetails(HitWaveformPlot.class);
        d.useSync = false;
        d.combineRuns = 2;
        d.showAverageWaveform = false;
        d.showExampleWaveforms = true;
        DOMPlot plot = plot(HitWaveformPlot.class, d);
        assertEquals(HitWaveformPlot.MAX_EXAMPLES, plot.newPaths.size());
        for (int i = 0; i < plot.newPaths.size(); i++) {
            double[] curve = describe(plot.newPaths.get(i));
            double topStart = TestRun.PULSE_RISE_NS / 2;
            assertTrue("example peak at " + curve[0], curve[0] >= topStart - 0.5
                       && curve[0] <= topStart + TestRun.PULSE_TOP_NS + 0.5);
            assertEquals(TestRun.PULSE_HEIGHT_MV[1], curve[1], 4 * TestRun.PULSE_HEIGHT_SIGMA_MV[1]);
        }
        d.showAverageWaveform = true;
        d.showExampleWaveforms = false;
        plot.checkData();
        plot.makeLists();
        assertEquals(1, plot.newPaths.size());
    }

    /**
     * The DOR and DOM curves cross zero where the generated tcal waveform does (the plot's time
     * 0) and peak where and as high as it, baseline off.
     */
    @Test
    public void tcalCurvesCrossZeroWhereTheWaveformDoes() {
        double[] wave = new double[48];   // TcalReader keeps the first 48 samples
        int iPeak = 0;
        for (int i = 0; i < wave.length; i++) {
            wave[i] = TestRun.TCAL_WAVEFORM[i];
            if (wave[i] > wave[iPeak]) iPeak = i;
        }
        double zero = TcalReader.getZeroXing(wave);
        DOMPlot plot = plot(TcalWaveformPlot.class, DOMPanels.getDefaultDetails(TcalWaveformPlot.class));
        assertEquals(2, plot.newPaths.size());
        for (int i = 0; i < 2; i++) {
            double[] curve = describe(plot.newPaths.get(i));
            assertEquals("crossing", 0.0, curve[3], 5.0);
            assertEquals("peak at", (iPeak - zero) * 50.0, curve[0], 12.5);  // a quarter sample
            assertEquals("peak", wave[iPeak] - wave[0], curve[1], 5.0);
        }
    }
}
