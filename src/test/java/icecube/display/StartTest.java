/*
 * Tests DOMDisplay start-up in two ways, either in a child JVM or through Swing in this JVM. child
 * starts a child JVM and collects its merged output until a marker appears, the child exits, or 30
 * s pass. Show runs inside that child and prints lines that the tests then search for. The helpers
 * answer, click, item and frame drive windows in this JVM, each polling for up to 100 tries at 50
 * ms. windowMenu saves Displayer's two static tables and puts them back afterwards.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DOMDisplay's options, start-up tables, Window menu and -t passport mode.
 * DOMDisplay.main runs in a child JVM except for the Window menu test (no option, no exit).
 */
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs java with this class path in dir until the output holds until (or 30 s); output + exit code. */
    static String child(File dir, String until, String... args) throws Exception {
        // The child uses the same java and class path as this JVM, so StartTest$Show and
        // DOMDisplay are on its class path.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")
            + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so usage text and warnings are both captured.
        // Running in dir lets relative files such as nicknames.txt be read from there.
        final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the output on its own thread so the child cannot block on a full pipe. Each byte
        // is written while holding out's lock, which the polling loop below also takes.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                for (int b; (b = in.read()) >= 0; ) synchronized (out) { out.write(b); }
            } catch (Exception e) { }
        });
        reader.start();
        // Checks every 50 ms. When until is null, it stops only on exit or timeout.
        for (long end = System.currentTimeMillis() + 30000; p.isAlive()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (out) { if (until != null && out.toString().contains(until)) break; }
        }
        // Kills a child that is still running, which happens once the marker has been seen while
        // its windows stay open. waitFor makes exitValue valid, and join makes sure every byte has
        // been read.
        p.destroy();
        p.waitFor();
        reader.join();
        // The result always ends with "exit N", which the tests match with endsWith.
        return out.toString() + "exit " + p.exitValue();
    }

    /** Child main: DOMDisplay.main(args), then prints the state the tests check. */
    public static class Show {
        public static void main(String[] args) throws Exception {
            DOMDisplay.main(args);
            // invokeAndWait runs the prints on the event thread after the events that main had
            // already queued.
            EventQueue.invokeAndWait(() -> {
                // The mbid matches the nicknames.txt row, and 31 is 0x1f, the syncmbid in
                // fwcal.txt. At 410 nm, which lies between the 400 (0.75) and 420 (0.25) rows, the
                // test expects 0.5.
                System.out.println("names " + Displayer.domNames.nickname(Long.valueOf(0x0123456789abL))
                    + " " + Displayer.filterWheelCalibrationData.getAttenuationCoefficient(31L, 2, 410.));
                System.out.println("export " + Displayer.exportChooser.getCurrentDirectory() + " "
                    + SummaryTable.exportDirectory + " " + Displayer.exportChooser.getBaseName());
                // Prints one line per run set: its title, its RunSelector name pattern and its
                // export file name.
                for (Object o : DOMDisplay.runSets) {
                    RunSet r = (RunSet) o;
                    System.out.println("runset " + r.frame.getTitle() + " " + ((RunSelector)
                        DrawingDetailsTest.find(r.frame, RunSelector.class, null)).namePatternText
                        + " " + r.summaryTable.exportFileName);
                }
                // Prints one line per DOM by DOM window: its title, the "One DOM per page" box,
                // then the simple names of its plot types in order.
                for (Object o : DOMDisplay.domByDOMDisplays) {
                    DOMByDOMDisplay d = (DOMByDOMDisplay) o;
                    String s = "dbd " + d.frame.getTitle() + " " + ((JCheckBox) DrawingDetailsTest
                        .find(d.frame, JCheckBox.class, "One DOM per page")).isSelected();
                    for (Object p : d.plotSpecifiers)
                        s += " " + ((DOMByDOMDisplay.PlotSpecifier) p).plotType.getSimpleName();
                    System.out.println(s);
                }
            });
            // END is the marker that the tests wait for. exit is called because the open AWT
            // windows would otherwise keep the child JVM running.
            System.out.println("END");
            System.exit(0);
        }
    }

    /** A bad letter in combined options gives the usage, exit 0 and no DOMDisplay; a small heap warns. */
    @Test
    public void badOptionPrintsUsageAndSmallHeapWarns() throws Exception {
        // -Xmx64m goes to the child JVM. "-hx" combines options in one argument. Because until is
        // null, the call waits for the child to exit by itself.
        String out = child(tmp.getRoot(), null, "-Xmx64m", "icecube.display.DOMDisplay", "-hx");
        assertTrue(out, out.contains("usage:\njava -Xmx1000m -jar domdisplay.jar [options]")
            && out.endsWith("exit 0") && !out.contains("WARNING"));
        // With no options the child keeps running, so the call stops as soon as WARNING is
        // printed.
        out = child(tmp.getRoot(), "WARNING", "-Xmx64m", "icecube.display.DOMDisplay");
        assertTrue(out, out.contains("WARNING - this should be run with more memory"));
    }

    /** nicknames.txt and fwcal.txt in the working directory are read; a bad fwcal line warns. */
    @Test
    public void startReadsNamesAndFilterWheelTables() throws Exception {
        File dir = tmp.getRoot();
        // Tab-separated with a header row. The mbid is the one that Show looks up.
        write(new File(dir, "nicknames.txt"), "mbid\tdomID\tname\tposition\n0123456789ab\tUP5P0042\tStart_Name\t20-36\n");
        // Pipe-separated. The last line "1f|2" has too few fields and triggers the warning, while
        // the two full rows still give the 0.5 result.
        write(new File(dir, "fwcal.txt"), "syncmbid|position|wavelength|attenuation\n1f|2|400|0.75\n1f|2|420|0.25\n1f|2\n");
        String out = child(dir, "END", "icecube.display.StartTest$Show");
        assertTrue(out, out.contains("Error while reading fwcal.txt file, will proceed anyway."));
        assertTrue(out, out.contains("names Start_Name 0.5\n"));
    }

    static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
    }

    /** -t opens M45A, M45B, M20 and one passport window with the six plots, one DOM per page. */
    @Test
    public void passportMode() throws Exception {
        // user.home points at a fresh folder that already holds Results/Passport, which the export
        // directory is expected to be.
        File home = tmp.newFolder();
        File passport = new File(home, "Results/Passport");
        passport.mkdirs();
        String out = child(tmp.getRoot(), "END", "-Duser.home=" + home, "icecube.display.StartTest$Show", "-t");
        // Each entry is a window title and the suffix of its spreadsheet name.
        for (String run : new String[] {"M45A -45A", "M45B -45B", "M20 -20"}) {
            String[] s = run.split(" ");
            assertTrue(out, out.contains("runset " + s[0] + " *TimeResolution* TimeResolutionSpreadsheet" + s[1] + ".txt\n"));
        }
        assertTrue(out, out.contains("dbd Time Resolution Passport true SPESummaryText DeltaTPlot"
            + " HitWaveformPlot HitWaveformPlot PeakVoltagePlot PeakChargePlot\nEND"));
        // Counts the "\ndbd " occurrences, so exactly one DOM by DOM window must exist.
        assertEquals(out, 1, out.split("\ndbd ").length - 1);
        assertTrue(out, out.contains("export " + passport + " " + passport + " time-resolution\n"));
    }

    /** Answers the open option pane: text into its field (if any), then OK; returns its message. */
    static String answer(final String text) throws Exception {
        // Waits up to about 5 s for a showing dialog that holds a JOptionPane. Only the first such
        // pane found is answered.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                final JOptionPane pane = w instanceof JDialog && w.isShowing()
                    ? (JOptionPane) DrawingDetailsTest.find((JDialog) w, JOptionPane.class, null) : null;
                if (pane == null) continue;
                DrawingDetailsTest.onEDT(() -> {
                    ((JTextField) DrawingDetailsTest.find(pane, JTextField.class, null)).setText(text);
                    ((AbstractButton) DrawingDetailsTest.find(pane, AbstractButton.class, "OK")).doClick();
                });
                // The message is returned so that callers can check refusal texts.
                return String.valueOf(pane.getMessage());
            }
        }
        return null;
    }

    static void click(JFrame frame, String item) {
        // invokeLater keeps the test thread free while the item opens a modal dialog, which answer
        // then handles.
        final JMenuItem menuItem = item(((DOMDisplayMenuBar) frame.getJMenuBar()).windowMenu, item);
        EventQueue.invokeLater(() -> menuItem.doClick());
    }

    static JMenuItem item(JMenu menu, String text) {
        for (Component c : menu.getMenuComponents()) {
            // Searches depth-first into submenus, so items under New are found. The first match
            // wins.
            JMenuItem i = c instanceof JMenu ? item((JMenu) c, text) : c instanceof JMenuItem
                && text.equals(((JMenuItem) c).getText()) ? (JMenuItem) c : null;
            if (i != null) return i;
        }
        return null;
    }

    static JFrame frame(String title) throws Exception {
        // Polls for about 5 s for a showing frame with exactly that title, returning null if none
        // appears.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (Frame f : Frame.getFrames()) if (f.isShowing() && title.equals(f.getTitle())) return (JFrame) f;
        }
        return null;
    }

    /**
     * The Window menu, in this JVM on the windows DOMDisplay.main opens (its names tables put back after):
     * New > DOM by DOM Display refuses a taken name, New > Summary Display, Rename, Hide (not the
     * last visible window) and the window list showing a hidden window again. No window is closed.
     */
    @Test
    public void windowMenu() throws Exception {
        // DOMDisplay.main replaces these static tables, so they are restored at once for other
        // tests that run in this JVM.
        DOMNames names = Displayer.domNames;
        FilterWheelCalibrationData fw = Displayer.filterWheelCalibrationData;
        DOMDisplay.main(new String[0]);
        // An empty task on the event thread waits until the events queued by main have run.
        DrawingDetailsTest.onEDT(() -> { });
        Displayer.domNames = names;
        Displayer.filterWheelCalibrationData = fw;
        JFrame runSet = ((RunSet) DOMDisplay.runSets.get(DOMDisplay.runSets.size() - 1)).frame;
        click(runSet, "DOM by DOM Display");
        // The default title is already held by the window that main opened. The next pane must
        // report the name as taken, and its answer "Start 2" names the window used below.
        answer(DOMDisplay.domByDOMDisplayDefaultWindowTitle);
        assertTrue(answer("Start 2").contains("is already taken by another window"));
        click(runSet, "Summary Display");
        answer("Start summary");
        assertNotNull(frame("Start summary"));
        click(frame("Start 2"), "Rename");
        answer("Start renamed");
        JFrame renamed = frame("Start renamed");
        assertNotNull(renamed);
        // Every other showing frame is hidden, so runSet and renamed are the only visible windows
        // when Hide is tested.
        List<Frame> others = new ArrayList<Frame>();
        for (Frame f : Frame.getFrames()) if (f.isShowing() && f != runSet && f != renamed) others.add(f);
        try {
            DrawingDetailsTest.onEDT(() -> { for (Frame f : others) f.setVisible(false); });
            click(runSet, "Hide");
            // Hide acts asynchronously, so the test waits up to about 5 s for runSet to disappear.
            for (int i = 0; i < 100 && runSet.isShowing(); i++) Thread.sleep(50);
            click(renamed, "Hide");
            // renamed is now the only visible window, so hiding it is refused with a message.
            assertEquals("Last window cannot be hidden!", DrawingDetailsTest.closeMessage());
            assertTrue(renamed.isShowing() && !runSet.isShowing());
            JMenu menu = ((DOMDisplayMenuBar) renamed.getJMenuBar()).windowMenu;
            DrawingDetailsTest.onEDT(() -> {
                menu.setSelected(true);
                item(menu, runSet.getTitle()).doClick();
                menu.setSelected(false);
            });
            assertTrue(runSet.isShowing());
        } finally {
            // Shows the other frames again even when an assertion fails.
            DrawingDetailsTest.onEDT(() -> { for (Frame f : others) f.setVisible(true); });
        }
    }
}
