/*
 * Tests toroid droop correction at two levels. A synthetic drooped rectangular pulse must come
 * back within 2e-3 after correctForToroidDroop. TestRun's droop run, processed with
 * DOMDisplay.collectToroidDroop set, must give each DOM its droop tau, a plot whose corrected
 * paths lose the undershoot, and an exported row. Without the flag it gives no tau. The flag and
 * SummaryTable.exportDirectory are static, so the droop test puts both back in finally.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToroidDroopCollectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Samples every dx from 0 of a rectangular pulse of height 1 from t0 to t1 after the droop
     * (1-f) exp(-t/tau1) + f exp(-t/tau2) of the step response; the edges fall between samples.
     */
    private static double[] droopedPulse(int n, double dx, double t0, double t1,
                                         double tau1, double f, double tau2) {
        double[] m = new double[n];
        for (int i = 0; i < n; i++) {
            double t = i * dx;
            // Samples before the leading edge stay 0.
            if (t < t0) continue;
            double[] tau = {tau1, tau2};
            double[] w = {1 - f, f};
            // The ideal pulse, minus the droop of each exponential weighted by w: after t1 the
            // step-down's recovery leaves an undershoot.
            m[i] = (t < t1) ? 1 : 0;
            for (int k = 0; k < 2; k++) {
                // Inside the pulse the loss is the step's decay since t0; after t1 it is the decay
                // since t0 minus the recovery since t1.
                double droop = (t < t1) ? 1 - Math.exp(-(t - t0) / tau[k])
                    : Math.exp(-(t - t1) / tau[k]) - Math.exp(-(t - t0) / tau[k]);
                m[i] -= w[k] * droop;
            }
        }
        return m;
    }

    private static void assertPulse(double[] v, double dx, double t0, double t1) {
        for (int i = 0; i < v.length; i++) {
            double t = i * dx;
            assertEquals("t=" + t, (t >= t0 && t < t1) ? 1.0 : 0.0, v[i], 2e-3);
        }
    }

    @Test
    public void twoTimeConstantDroopOfRectangularPulseIsUndone() {
        // With dx = 3.3, t0 = 41.25 is 12.5 samples and t1 = 140.25 is 42.5, so samples 13 to 42
        // are expected at 1 and none sits on an edge.
        double[] v = droopedPulse(128, 3.3, 41.25, 140.25, 400.0, 0.3, 1500.0);
        ToroidDroopCollector.correctForToroidDroop(v, 3.3, 400.0, 0.3, 1500.0);
        assertPulse(v, 3.3, 41.25, 140.25);
    }

    /**
     * With -d each DOM's tau is the one the run was drooped with, the droop plot draws the
     * corrected waveforms with it, and Export writes its row.
     */
    @Test
    public void droopRunGivesTauPlotAndExport() throws Exception {
        // Saved so the finally block can restore it after the Export below.
        String directory = SummaryTable.exportDirectory;
        DOMDisplay.collectToroidDroop = true;
        try {
            RunSet runSet = TestRun.process(TestRun.writeDroopRun(tmp.getRoot()));
            RunSet.RunSpecifier run = (RunSet.RunSpecifier) runSet.runSpecifierList.get(0);
            for (int b = 1; b < TestRun.MBIDS.length; b++) {
                Double tau = runSet.toroidDroopCollector.getTau(Long.valueOf(TestRun.MBIDS[b]), run);
                // A 1 % tolerance, i.e. 2 ns on 200 ns.
                assertEquals(TestRun.DROOP_TAU_NS, tau.doubleValue(), 0.01 * TestRun.DROOP_TAU_NS);
            }
            DrawingDetails d = DOMPanels.getDefaultDetails(ToroidDroopPlot.class);
            d.sourceList = new SourceList(runSet);
            DOMPlot plot = (DOMPlot) DOMPanels.newInstance(ToroidDroopPlot.class,
                Long.valueOf(TestRun.MBIDS[1]), d, new DOMPanelFormat());
            plot.checkData();
            plot.makeLists();
            // measured and corrected average per chip: the correction takes away the undershoot
            assertEquals(4, plot.newPaths.size());
            for (int i = 0; i < 4; i++) {
                double yMin = ((PlotPanel.Path) plot.newPaths.get(i)).shape.getBounds2D().getMinY();
                // Even paths must undershoot below -30, odd ones stay within 1 of zero.
                assertTrue("path " + i + ": " + yMin, (i % 2 == 0) ? yMin < -30 : Math.abs(yMin) < 1);
            }
            // N is 390 hits: 400 pulses minus the 10 each board drops.
            assertEquals("tau = 200 ns, N = " + TestRun.HITS_PER_BOARD,
                ((PlotPanel.Notation) plot.newNotations.get(0)).text);
            // Clicked later so the following answerChooser call can handle the file chooser Export
            // opens.
            RunSetWindowTest.clickLater((AbstractButton)
                DrawingDetailsTest.find(runSet.frame, AbstractButton.class, "Export"));
            File out = new File(tmp.getRoot(), "droop.txt");
            RunSetWindowTest.answerChooser(out);
            BufferedReader in = new BufferedReader(new FileReader(out));
            assertEquals("position\tmbid\tnickname\tdomid\trun\tmbTemp\ttoroidTau", in.readLine());
            ArrayList rows = new ArrayList();
            for (String line; (line = in.readLine()) != null; ) rows.add(line);
            in.close();
            // mbTemp -20.0 is the mean of DOM 1's mon temperatures, which alternate -20.5 and
            // -19.5 over 8 records.
            assertTrue(rows.toString(), rows.contains(TestRun.POSITIONS[1] + "\t"
                + DOMNames.longToString(Long.valueOf(TestRun.MBIDS[1])) + "\t" + TestRun.NICKNAMES[1]
                + "\t" + TestRun.DOM_IDS[1] + "\t" + TestRun.DROOP_RUN_NUMBER + "\t-20.0\t200"));
            // Two rows, one per DOM.
            assertEquals(rows.toString(), 2, rows.size());
        } finally {
            DOMDisplay.collectToroidDroop = false;
            SummaryTable.exportDirectory = directory;
        }
    }

    /** Without -d the same run gives no tau. */
    @Test
    public void withoutOptionDNoTau() throws Exception {
        // Runs with collectToroidDroop false, as the droop test leaves it.
        RunSet runSet = TestRun.process(TestRun.writeDroopRun(tmp.getRoot()));
        RunSet.RunSpecifier run = (RunSet.RunSpecifier) runSet.runSpecifierList.get(0);
        assertNull(runSet.toroidDroopCollector.getTau(Long.valueOf(TestRun.MBIDS[1]), run));
    }
}
