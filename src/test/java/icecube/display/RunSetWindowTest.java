/*
 * Exercises the run set window that DOMDisplay opens, through its RunSelector and its buttons. The
 * tests cover scanning a master directory for runs, adding and resetting runs, rejecting bad
 * directory picks, reporting domcal and steering problems in Messages, and exporting the summary
 * table. Runs are generated on disk by TestRun. Buttons are clicked with invokeLater so that a
 * modal file chooser or message can be answered from the test thread by polling the open windows.
 * Static settings a test changes are restored in finally blocks so that later tests start from the
 * defaults.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The run set window as DOMDisplay opens it: the run selector, run processing
 * problems in Messages, Reset and the FAT summary export. Needs a display (xvfb-run).
 */
public class RunSetWindowTest {

    /**
     * A new temporary folder for each test holds its generated runs and exported files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new run set window, opened as DOMDisplay's New > Run Set does. */
    static RunSet newRunSet() throws Exception {
        // Displayer is set up before any window is built.
        TestRun.initDisplayer();
        // A one-element array lets the event-thread runnable hand the new run set back;
        // invokeAndWait returns only after it is stored.
        final RunSet[] runSet = new RunSet[1];
        DrawingDetailsTest.onEDT(new Runnable() { public void run() {
            DOMDisplay.addRunSet("Run Set Window Test");
            runSet[0] = (RunSet) DOMDisplay.runSets.get(DOMDisplay.runSets.size() - 1);
        }});
        return runSet[0];
    }

    /** Clicks a button later, so that a modal dialog it opens does not block the test. */
    static void clickLater(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
    }

    /** Answers the showing file chooser with f. */
    static void answerChooser(final File f) throws Exception {
        // Polls about 5 s, 100 times at 50 ms, for a showing dialog that contains a JFileChooser;
        // dialogs without one, such as messages, are passed over.
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (!(windows[j] instanceof JDialog) || !windows[j].isShowing()) continue;
                final JFileChooser c = (JFileChooser)
                    DrawingDetailsTest.find((JDialog) windows[j], JFileChooser.class, null);
                if (c == null) continue;
                DrawingDetailsTest.onEDT(new Runnable() { public void run() {
                    // Setting the file and then approving acts like a user's pick; the empty event
                    // afterwards waits for event-thread work queued before it, including the
                    // approval's follow-up.
                    c.setSelectedFile(f);
                    c.approveSelection();
                }});
                DrawingDetailsTest.onEDT(new Runnable() { public void run() { } });
                return;
            }
            Thread.sleep(50);
        }
        // Reached only when no chooser appeared within the 5 s.
        fail("no file chooser");
    }

    static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        // Written as US-ASCII, the same charset replace uses to read the file back.
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    static void replace(File f, String text, String by) throws IOException {
        // Reads the whole file, replaces every occurrence of text with by, and rewrites it; if
        // text is absent, the file is left as it was.
        write(f, new String(java.nio.file.Files.readAllBytes(f.toPath()), "US-ASCII").replace(text, by));
    }

    /**
     * One line in the form a .testdaqcontrollog file holds, giving the run's time and name after a
     * fixed marker.
     */
    static String log(String date, String runName) {
        return "TestDAQControl: NEW TESTDAQ RUN " + date + " " + runName + "\n";
    }

    /**
     * Row count of a table model, read on the event thread, once it equals n (20 s at most: a
     * rescan asked for during a scan waits for the next periodic one, 10 s later).
     */
    static int rowsOnceEqual(final TableModel model, int n) throws Exception {
        // Checks every 100 ms, up to 200 times; it returns the last count even if that never
        // equalled n, so the caller's assertEquals shows the real count.
        final int[] rows = new int[1];
        for (int i = 0; i < 200; i++) {
            DrawingDetailsTest.onEDT(new Runnable() { public void run() { rows[0] = model.getRowCount(); } });
            if (rows[0] == n) break;
            Thread.sleep(100);
        }
        return rows[0];
    }

    /** Change..., time zone and name filter list the runs; Add queues them; Reset clears. */
    @Test
    public void selectorListsRunsAddQueuesResetClears() throws Exception {
        File master = tmp.newFolder("master");
        File run = TestRun.writeRun(master);
        // A second run in the same master folder, whose log written below gives its time as 10:00
        // UTC.
        File droop = TestRun.writeDroopRun(master);
        write(new File(droop, TestRun.DROOP_BASE + ".testdaqcontrollog"),
              log("Sat Jan 13 10:00:00 UTC 2007", TestRun.DROOP_RUN_NAME));
        final RunSet runSet = newRunSet();
        final RunSelector selector = (RunSelector)
            DrawingDetailsTest.find(runSet.frame.getContentPane(), RunSelector.class, null);
        try {
            // clickLater is needed because the master directory button opens a modal file chooser,
            // which answerChooser then fills in.
            clickLater(selector.masterDirectoryButton);
            answerChooser(master);
            DrawingDetailsTest.onEDT(new Runnable() { public void run() {
                // The selected zone sets how the listed times are shown: with Japan, nine hours
                // ahead of UTC, the droop log's 10:00 UTC is listed as 19:00.
                selector.timeZoneComboBox.setSelectedItem("Japan");
            }});
            TableModel list = selector.runListTable.getModel();
            // Both runs are listed in time order; the scan may take until the next periodic
            // rescan, hence rowsOnceEqual.
            assertEquals(2, rowsOnceEqual(list, 2));
            assertEquals("2007.01.12-19:00", list.getValueAt(0, 0));
            assertEquals(TestRun.RUN_NAME, list.getValueAt(0, 1));
            assertEquals("2007.01.13-19:00", list.getValueAt(1, 0));
            assertEquals(TestRun.DROOP_RUN_NAME, list.getValueAt(1, 1));

            DrawingDetailsTest.onEDT(new Runnable() { public void run() {
                // postActionEvent applies the pattern as pressing Enter would; it keeps only the
                // run whose name contains "timeresolution", TestRun.RUN_NAME.
                selector.namePatternField.setText("*timeresolution*");
                selector.namePatternField.postActionEvent();
            }});
            assertEquals(1, rowsOnceEqual(list, 1));
            assertEquals(TestRun.RUN_NAME, list.getValueAt(0, 1));

            DrawingDetailsTest.onEDT(new Runnable() { public void run() {
                selector.runListTable.setRowSelectionInterval(0, 0);
            }});
            // Add queues the selected run for processing; waitUntilDone waits up to 60 s for that
            // one run to finish.
            clickLater(selector.addRunsButton);
            TestRun.waitUntilDone(runSet, 1, 60000);
            RunSet.RunSpecifier spec = (RunSet.RunSpecifier) runSet.runSpecifierList.get(0);
            // Comparing canonical files makes the paths equal even if one holds relative parts or
            // links.
            assertEquals(run.getCanonicalFile(), spec.directory.getCanonicalFile());

            DrawingDetailsTest.onEDT(new Runnable() { public void run() {
                // Reset is clicked synchronously, and the checks below then show that it emptied
                // runSpecifierList, left Messages empty and dropped the collected data.
                selector.resetRunsButton.doClick();
            }});
            assertEquals(0, runSet.runSpecifierList.size());
            assertEquals("", TestRun.messages(runSet, false));
            assertNull(runSet.timeResolutionCollector.getDataList(spec,
                Long.valueOf(TestRun.SYNC_MBID), Long.valueOf(TestRun.MBIDS[1])));
        } finally {
            // The master folder picked is kept in a static field on Displayer and is cleared so
            // that other tests do not inherit it.
            Displayer.lastMasterDirectoryChoice = null;
        }
    }

    /** Live threads of this name. */
    static int threads(String name) {
        // Counts live threads with exactly this name; the tests compare counts of "RunSet" reader
        // threads.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) n++;
        return n;
    }

    /** Waits up to 15 s until a thread of this name runs Class.method. */
    static void waitUntilIn(String thread, String method) throws InterruptedException {
        // Checks every 50 ms, up to 300 times, whether any frame of a thread with that name ends
        // in method. It returns quietly after 15 s either way, so callers check the outcome
        // themselves.
        for (int i = 0; i < 300; i++, Thread.sleep(50)) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (!e.getKey().getName().equals(thread)) continue;
                for (StackTraceElement s : e.getValue())
                    if ((s.getClassName() + "." + s.getMethodName()).endsWith(method)) return;
            }
        }
    }

    /**
     * A run whose tcal file (a pipe here) is slow to come, with the event thread busy while the
     * progress checker redraws: Reset returns once bad tcal data fail the run; the run added
     * again, closing the window returns and ends the reader thread once the tcal file ends.
     */
    @Test(timeout = 120000)
    public void resetWhileARunFailsAndCloseWhileARunWaits() throws Exception {
        final File dir = TestRun.writeRun(tmp.getRoot());
        File tcal = new File(dir, TestRun.RUN_NAME + ".tcal");
        // The tcal file becomes a named pipe, made with mkfifo, so the run's reader blocks on it
        // until the test writes into it or closes it.
        assertTrue(tcal.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", tcal.getPath()).start().waitFor());
        newRunSet(); // another window, so that closing this one does not end the program
        final RunSet runSet = newRunSet();
        final RunSelector selector = (RunSelector)
            DrawingDetailsTest.find(runSet.frame.getContentPane(), RunSelector.class, null);
        // The RunSet threads alive once this window is open serve as the baseline for the count at
        // the end.
        int readers = threads("RunSet");
        final boolean[] done = new boolean[2];
        for (int k = 0; k < 2; k++) {
            final int step = k;
            // add runs on the event thread as a user pick does; opening the pipe for writing on
            // the next line blocks until the reader side opens it.
            SwingUtilities.invokeLater(new Runnable() { public void run() { runSet.add(dir); } });
            OutputStream pipe = new FileOutputStream(tcal);
            // Once this returns, the reader is inside TcalReader.processFile and waiting on the
            // pipe.
            waitUntilIn("RunSet", ".TcalReader.processFile");
            // This runnable keeps the event thread busy until the progress checker is redrawing,
            // then clicks Reset on step 0 or closes the window on step 1; done records that the
            // call returned.
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                try {
                    waitUntilIn("ProgressChecker", ".RunSet.updateProgressDisplay");
                } catch (InterruptedException e) { }
                if (step == 0) selector.resetRunsButton.doClick();
                else runSet.frame.dispatchEvent(new WindowEvent(runSet.frame, WindowEvent.WINDOW_CLOSING));
                done[step] = true;
            }});
            // On step 0 the test waits up to 30 s for Reset to empty the run list. It then writes
            // 12 bytes that match no tcal record, which makes the run fail.
            if (step == 0) {
                for (int i = 0; i < 600 && runSet.runSpecifierList.size() > 0; i++) Thread.sleep(50);
                pipe.write(new byte[12]); // of no tcal record format
                pipe.flush();
            }
            // Waits up to 30 s for Reset or the close to return; if it never returns, assertTrue
            // fails.
            for (int i = 0; i < 600 && !done[step]; i++) Thread.sleep(50);
            assertTrue(done[step]);
            // A run failed by the Reset leaves nothing in Messages.
            if (step == 0) assertEquals("", TestRun.messages(runSet, false));
            // Closing the write end ends the tcal file, which lets the waiting reader finish.
            pipe.close();
        }
        // Waits up to 5 s for the count to drop; one fewer than the baseline means this window's
        // reader thread ended with the window.
        for (int i = 0; i < 100 && threads("RunSet") == readers; i++) Thread.sleep(50);
        assertEquals(readers - 1, threads("RunSet"));
    }

    /** A DOM missing from the domcal zip and one missing a DAC setting are reported. */
    @Test
    public void domcalAndDACProblemsGoToMessagesAndRunCompletes() throws Exception {
        File dir = TestRun.writeRun(tmp.getRoot());
        // Board 2 gets no entry in the zip written below, which covers only boards 0 and 1.
        String missing = DOMNames.longToString(Long.valueOf(TestRun.MBIDS[2]));
        // Overwrites the run's .domcal.zip with domcal_<mbid>.xml entries for boards 0 and 1,
        // built from HitBytes' fixed constants.
        ZipOutputStream zip = new ZipOutputStream(
            new FileOutputStream(new File(dir, TestRun.BASE + ".domcal.zip")));
        for (int b = 0; b < 2; b++) {
            zip.putNextEntry(new ZipEntry("domcal_" + DOMNames.longToString(Long.valueOf(TestRun.MBIDS[b])) + ".xml"));
            zip.write(HitBytes.domcalXml(TestRun.MBIDS[b]).getBytes("US-ASCII"));
        }
        zip.close();
        // Removing board 1's PMT_HV_DAC line leaves that DOM's steering configuration incomplete.
        replace(new File(dir, TestRun.RUN_NAME + ".xml"),
                "<param name=\"PMT_HV_DAC\" value=\"" + TestRun.PMT_HV_DAC[1] + "\" />\n", "");

        RunSet runSet = TestRun.process(dir);
        String messages = TestRun.messages(runSet, true);
        // Board 1's steering problem is reported first and board 2's missing domcal entry after
        // it; each is followed by the DOM ID, the nickname and "This DOM will be ignored", while
        // TestRun.process still returns.
        assertTrue(messages, messages.startsWith("Some configuration parameters for "
            + DOMNames.longToString(Long.valueOf(TestRun.MBIDS[1])) + " missing from steering file."
            + "\nAKA: " + TestRun.DOM_IDS[1] + " " + TestRun.NICKNAMES[1]
            + "\nThis DOM will be ignored.\n"
            + "Could not open or read domcal_" + missing + ".xml in .domcal.zip file."));
        assertTrue(messages, messages.endsWith("\nAKA: " + TestRun.DOM_IDS[2] + " "
            + TestRun.NICKNAMES[2] + "\nThis DOM will be ignored.\n"));
    }

    /** Each bad pick gives its message and is not added. */
    @Test
    public void badPicksGiveTheirMessages() throws Exception {
        final RunSet runSet = newRunSet();
        File none = tmp.newFolder("none"), several = tmp.newFolder("several");
        File noXml = tmp.newFolder("noXml"), badXml = tmp.newFolder("badXml");
        // Every pick's log names the run "r", so the steering file looked for is r.xml.
        String log = log(TestRun.LOG_DATE, "r");
        write(new File(several, "a.testdaqcontrollog"), log);
        write(new File(several, "b.testdaqcontrollog"), log);
        write(new File(noXml, "a.testdaqcontrollog"), log);
        write(new File(badXml, "a.testdaqcontrollog"), log);
        // An unclosed root element makes the steering parse fail with the EOF text expected below.
        write(new File(badXml, "r.xml"), "<steeringFile>\n");
        File run = TestRun.writeRun(tmp.getRoot());
        // Pairs each pick with the exact message it must give; null means the pick is accepted,
        // and picking the same run again is refused.
        Object[][] picks = {
            {new File(tmp.getRoot(), "gone"), "gone\ndoes not exist."},
            {tmp.newFile("plain"), "plain\nis not a directory."},
            {none, "none\ncontains no *.testdaqcontrollog file."},
            {several, "several\ncontains multiple *.testdaqcontrollog files."},
            {noXml, "noXml\nhas no steering xml file."},
            {badXml, "badXml\nCould not parse steering '.xml' file.\nunexpected EOF in <steeringFile> entry"},
            {run, null},
            {run, "run45\nis already selected for processing."},
        };
        for (int i = 0; i < picks.length; i++) {
            final File dir = (File) picks[i][0];
            // add runs later so that its modal message does not block this thread; closeMessage
            // reads the message and closes it before the next pick.
            SwingUtilities.invokeLater(new Runnable() { public void run() { runSet.add(dir); } });
            if (picks[i][1] != null) assertEquals(picks[i][1], DrawingDetailsTest.closeMessage());
        }
        // Waits up to 60 s for the one accepted run to finish processing before the test ends.
        TestRun.waitUntilDone(runSet, 1, 60000);
    }

    /**
     * Export writes the time-resolution table; another extension gives the message. The
     * delta-t columns come from laser runs only (TimeResolutionCollector.getDeltaTDescriptors), so
     * the generated run is made a laser run (steering pulser mode, no extern file): its sync times
     * then carry the lab's laser offset instead of the LED one.
     */
    @Test
    public void exportWritesTimeResolutionTable() throws Exception {
        // Export keeps its directory in a static field, which is saved here and restored in
        // finally.
        String directory = SummaryTable.exportDirectory;
        try {
            File dir = TestRun.writeRun(tmp.getRoot());
            // The pulser mode becomes laser plus sync, so the run counts as a laser run whose
            // delta-t results fill the table.
            replace(new File(dir, TestRun.RUN_NAME + ".xml"), "mode=\"" + TestRun.PULSER_MODE + "\"",
                    "mode=\"" + (UWFATPulser.LASER_BIT | UWFATPulser.SYNC_BIT) + "\"");
            assertTrue(new File(dir, TestRun.RUN_NAME + ".extern").delete());
            RunSet runSet = TestRun.process(dir);
            AbstractButton export = (AbstractButton)
                DrawingDetailsTest.find(runSet.frame.getContentPane(), AbstractButton.class, "Export");

            File csv = new File(tmp.getRoot(), "summary.csv");
            // The first pick, a .csv name, is refused with a message and writes no file.
            clickLater(export);
            answerChooser(csv);
            assertEquals("Output format is currently limited to .txt", DrawingDetailsTest.closeMessage());
            assertFalse(csv.exists());

            // A .txt name writes the tab-separated table, with a header line first.
            File txt = new File(tmp.getRoot(), "summary.txt");
            clickLater(export);
            answerChooser(txt);
            BufferedReader in = new BufferedReader(new FileReader(txt));
            assertEquals("mbid\tnickname\tdomid\tevents\tmean\tsigma\ttailfrac15ns\trisetime\tfwhm\tmbTemp",
                         in.readLine());
            ArrayList rows = new ArrayList();
            for (String line; (line = in.readLine()) != null; ) rows.add(line);
            in.close();
            long sync = TestRun.SYNC_MBID;
            // The hits were generated for the LED sync offset, but the run is now read as laser,
            // so each mean moves by the difference of the two offsets divided by 10.
            double shift = (ReferenceBoards.getLEDSyncTimeOffset(sync)
                            - ReferenceBoards.getLaserSyncTimeOffset(sync)) / 10.0;
            // Boards from index 1 on are checked, each row found by its leading hex MBID.
            for (int b = 1; b < TestRun.MBIDS.length; b++) {
                String[] f = null;
                for (int i = 0; i < rows.size(); i++) {
                    if (((String) rows.get(i)).startsWith(DOMNames.longToString(Long.valueOf(TestRun.MBIDS[b])))) {
                        f = ((String) rows.get(i)).split("\t");
                    }
                }
                assertNotNull(rows.toString(), f);
                assertEquals(TestRun.NICKNAMES[b], f[1]);
                assertEquals(TestRun.DOM_IDS[b], f[2]);
                assertEquals(TestRun.HITS_PER_BOARD, Integer.parseInt(f[3]));
                // The mean includes the shift, the sigma must be within 5% of the generated value,
                // the tail fraction is minus the laser afterglow fraction, the rise time is 0.6 of
                // the generated rise, and the FWHM is half the rise plus the top plus half the
                // fall.
                assertEquals(TestRun.DELTA_T_NS[b] + shift, Double.parseDouble(f[4]), 0.1);
                assertEquals(TestRun.DELTA_T_SIGMA_NS[b], Double.parseDouble(f[5]), 0.05 * TestRun.DELTA_T_SIGMA_NS[b]);
                assertEquals(-ReferenceBoards.getLaserAfterglowFrac15ns(Long.valueOf(sync)).doubleValue(),
                             Double.parseDouble(f[6]), 1e-5);
                assertEquals(0.6 * TestRun.PULSE_RISE_NS, Double.parseDouble(f[7]), 0.5);
                assertEquals(TestRun.PULSE_RISE_NS / 2 + TestRun.PULSE_TOP_NS + TestRun.PULSE_FALL_NS / 2,
                             Double.parseDouble(f[8]), 0.5);
                // The temperature is compared as text, so it must print exactly as String.valueOf
                // prints it.
                assertEquals(String.valueOf(TestRun.MON_TEMPERATURE_C[b]), f[9]);
            }
        } finally {
            SummaryTable.exportDirectory = directory;
        }
    }

    /**
     * With -h the DOMs get no calibration and no hits: the peak plot is made, empty, and the
     * export writes every DOM's row, the hit-based columns empty.
     */
    @Test
    public void withoutHitProcessingPeakPlotIsEmptyAndExportWritesTheTable() throws Exception {
        String directory = SummaryTable.exportDirectory;
        // processHitStream false is the -h setting; it is restored in finally together with the
        // export directory.
        DOMDisplay.processHitStream = false;
        try {
            RunSet runSet = TestRun.process(TestRun.writeRun(tmp.getRoot()));
            DrawingDetails d = DOMPanels.getDefaultDetails(PeakVoltagePlot.class);
            d.sourceList = new SourceList(runSet);
            // Even with no hits the peak voltage plot is built, and its first notation reads "N =
            // 0".
            assertEquals("N = 0", HistogramPlotTest.notation(HistogramPlotTest.plot(PeakVoltagePlot.class, d), 0));
            clickLater((AbstractButton)
                DrawingDetailsTest.find(runSet.frame.getContentPane(), AbstractButton.class, "Export"));
            File txt = new File(tmp.getRoot(), "summary.txt");
            answerChooser(txt);
            String table = new String(java.nio.file.Files.readAllBytes(txt.toPath()), "US-ASCII");
            for (int b = 1; b < TestRun.MBIDS.length; b++) {
                // After MBID, nickname and DOM ID, seven tabs leave the six hit-based fields,
                // events through fwhm, empty before the temperature.
                assertTrue(table, table.contains(DOMNames.longToString(Long.valueOf(TestRun.MBIDS[b]))
                    + "\t" + TestRun.NICKNAMES[b] + "\t" + TestRun.DOM_IDS[b] + "\t\t\t\t\t\t\t"
                    + TestRun.MON_TEMPERATURE_C[b] + "\n"));
            }
        } finally {
            DOMDisplay.processHitStream = true;
            SummaryTable.exportDirectory = directory;
        }
    }
}
