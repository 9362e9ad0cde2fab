/*
 * Runs the DOM by DOM window on a generated, processed run and checks what its pages show.
 * processRun builds the run once for all tests, and each test opens its own window through
 * DOMDisplay, adds plots, selects the run's two DOMs and sets rows and columns. pages() turns the
 * shown panels into a string such as "DeltaTPlot@1 SPESummaryText@1 | ...", and layout() computes
 * the string expected from plots, boards and places per page. Because the pages update later,
 * waitForPages polls until the two match. Swing work goes through onEDT, while calls that raise a
 * dialog are posted with invokeLater so the test thread can close it.
 */
package icecube.display;

import static icecube.display.DrawingDetailsTest.closeMessage;
import static icecube.display.DrawingDetailsTest.find;
import static icecube.display.DrawingDetailsTest.onEDT;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DOM by DOM window, opened as DOMDisplay opens it, on the processed
 * generated run: New... with every plot type, the plot list buttons, the DOM table and the
 * formatting controls, and Export of the pages. Needs a display (xvfb-run).
 */
public class DOMByDOMDisplayTest {

    /**
     * A folder removed after the class finishes; it holds the run and every export directory.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static RunSet runSet;
    /**
     * Counts windows across tests so that each new window gets a distinct name.
     */
    static int nDisplays = 0;
    DOMByDOMDisplay display;

    @BeforeClass
    public static void processRun() throws Exception {
        // Runs once before all tests; every window and plot shares this processed run.
        runSet = TestRun.process(TestRun.writeRun(tmp.newFolder()));
    }

    /** A DOM by DOM window opened as the Window menu does; the run's DOMs are in its table. */
    void open() throws Exception {
        onEDT(() -> {
            // open() relies on the new window being appended to the end of DOMDisplay's list,
            // which is read on the next line.
            DOMDisplay.addDOMByDOMDisplay("DOM by DOM test " + (++nDisplays));
            List displays = DOMDisplay.domByDOMDisplays;
            display = (DOMByDOMDisplay) displays.get(displays.size() - 1);
        });
    }

    void addPlot(Class type) throws Exception {
        onEDT(() -> {
            // Starts from the type's default settings with the whole run as source; passing the
            // current count as the index appends the plot at the end of the list.
            DrawingDetails details = DOMPanels.getDefaultDetails(type);
            details.sourceList = new SourceList(runSet);
            display.addPlot(type, details, display.plotSpecifiers.size());
        });
    }

    /** A private field of the window. */
    static Object get(DOMByDOMDisplay display, String field) {
        try {
            // getDeclaredField finds only fields declared in DOMByDOMDisplay itself, and any
            // reflection error is rethrown as an AssertionError so the test fails with its cause.
            Field f = DOMByDOMDisplay.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(display);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    TableModel plotList() {
        return display.plotsTableModel;
    }

    AbstractButton button(String text) {
        return (AbstractButton) find(display.frame, AbstractButton.class, text);
    }

    void click(String button, int plotRow) throws Exception {
        onEDT(() -> {
            ((JTable) get(display, "plotsTable")).setRowSelectionInterval(plotRow, plotRow);
            button(button).doClick();
        });
    }

    /** Selects the rows of the generated run's two DOMs (boards 1 and 2). */
    void selectTheTwoDOMs() throws Exception {
        onEDT(() -> {
            JTable doms = (JTable) get(display, "domsTable");
            // Rows are matched by MBID rather than by position, since a header click can reorder
            // the table.
            for (int row = 0; row < display.domsTableData.getRowCount(); row++) {
                long mbid = display.domsTableData.getMBIDAt(row).longValue();
                if (mbid == TestRun.MBIDS[1] || mbid == TestRun.MBIDS[2]) {
                    doms.addRowSelectionInterval(row, row);
                }
            }
        });
    }

    void setField(String field, int value) throws Exception {
        JFormattedTextField f = (JFormattedTextField) get(display, field);
        onEDT(() -> f.setValue(Integer.valueOf(value)));
    }

    /** The pages as shown: each place "Type@board" or "-" for a blank, pages split by "|". */
    String pages() throws Exception {
        StringBuilder s = new StringBuilder();
        JPanel all = (JPanel) get(display, "allPagesPanel");
        onEDT(() -> {
            for (Component page : all.getComponents()) {
                for (Component c : ((JPanel) page).getComponents()) {
                    // " | " goes before the first place of every page after the first, and " "
                    // before every other place.
                    s.append(s.length() == 0 ? "" : c == ((JPanel) page).getComponent(0) ? " | " : " ");
                    if (!(c instanceof DOMPanel)) {
                        s.append("-");
                        continue;
                    }
                    long mbid = ((DOMPanel) c).getMBID().longValue();
                    // b is the board's index in TestRun.MBIDS; an unknown MBID gives MBIDS.length.
                    int b = 0;
                    while (b < TestRun.MBIDS.length && TestRun.MBIDS[b] != mbid) b++;
                    s.append(c.getClass().getSimpleName()).append('@').append(b);
                }
            }
        });
        return s.toString();
    }

    /** What the pages should hold: the plots of each board in turn, perPage places a page. */
    static String layout(List plots, int[] boards, int perPage, boolean oneDOMPerPage) {
        List cells = new ArrayList();
        for (int b : boards) {
            for (Object p : plots) cells.add(p + "@" + b);
            while (oneDOMPerPage && cells.size() % perPage != 0) cells.add("-");
        }
        while (cells.size() % perPage != 0) cells.add("-");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            s.append(i == 0 ? "" : i % perPage == 0 ? " | " : " ").append(cells.get(i));
        }
        return s.toString();
    }

    void waitForPages(String expected) throws Exception {
        String shown = null;
        // Polls for up to 200 × 50 ms = 10 s; on failure the assertion shows the last pages seen.
        for (int i = 0; i < 200 && !expected.equals(shown = pages()); i++) Thread.sleep(50);
        assertEquals(expected, shown);
    }

    DOMByDOMDisplay.PlotSpecifier specifier(int row) {
        return (DOMByDOMDisplay.PlotSpecifier) display.plotSpecifiers.get(row);
    }

    static List names(List plots) {
        List names = new ArrayList();
        for (Object c : plots) names.add(((Class) c).getSimpleName());
        return names;
    }

    /**
     * New... adds each of the eight types (its settings window answered); Move Up/Down, Visible,
     * the title edited in place and Remove reorder, hide, retitle and drop the pages' plots.
     */
    @Test
    public void newPlotOfEveryTypeMovedHiddenRemoved() throws Exception {
        open();
        setField("displayNRowsField", 4);
        selectTheTwoDOMs();
        // The first combo box in the frame is the New... selector; choosing index i adds a plot of
        // the i-th type, and the selection returns to 0 afterwards.
        JComboBox newPlot = (JComboBox) find(display.frame, JComboBox.class, null);
        for (int i = 1; i <= 8; i++) {
            int index = i;
            onEDT(() -> newPlot.setSelectedIndex(index));
            onEDT(() -> { });   // the settings window is built later
            // Plot i was appended last, so its specifier sits at row i - 1.
            DrawingDetails details = specifier(i - 1).details;
            onEDT(() -> {
                // Checks every source of the run in the settings tree and confirms, which
                // completes the new plot.
                details.editWindow.tree.setCheckBoxes(new SourceList(runSet));
                details.editWindow.okButton.doClick();
            });
        }
        // The expected order is DOMPanels.knownSubclasses, the same order in which New... offered
        // the types.
        List plots = new ArrayList(Arrays.asList(DOMPanels.knownSubclasses));
        assertEquals(0, newPlot.getSelectedIndex());
        waitForPages(layout(names(plots), new int[] {1, 2}, 8, false));

        click("Move Up", 7);
        click("Move Down", 0);
        // Mirrors the clicks: row 7 moved up to 6, then row 0 moved down to 1.
        plots.add(6, plots.remove(7));
        plots.add(1, plots.remove(0));
        waitForPages(layout(names(plots), new int[] {1, 2}, 8, false));

        // a title edited in place in the plot list reaches the panels
        onEDT(() -> plotList().setValueAt("Renamed", 0, 1));
        // The panel of board 1 for the renamed row; its title updates later, so it is polled for
        // up to 5 s.
        DOMPlot panel = (DOMPlot) specifier(0).domPanelInstances.get(Long.valueOf(TestRun.MBIDS[1]));
        for (int i = 0; i < 100 && !"Renamed".equals(panel.newTopTitle); i++) Thread.sleep(50);
        assertEquals("Renamed", panel.newTopTitle);

        // Column 0 is Visible; the unchecked plot disappears from the pages but keeps its row.
        onEDT(() -> plotList().setValueAt(Boolean.FALSE, 2, 0));
        List visible = new ArrayList(plots);
        visible.remove(2);
        waitForPages(layout(names(visible), new int[] {1, 2}, 8, false));

        for (int i = 7; i >= 0; i--) {
            click("Remove", i);
            // Rows are removed from the bottom up; row 2 is already hidden, and rows after it sit
            // one place earlier in visible (row 7 is visible index 6).
            if (i != 2) visible.remove(i > 2 ? i - 1 : i);
            waitForPages(layout(names(visible), new int[] {1, 2}, 8, false));
        }
    }

    /**
     * The pages follow the DOM selection, a header click, rows/columns and one DOM per page; a bad
     * value gives its message.
     */
    @Test
    public void pagesFollowSelectionAndFormatting() throws Exception {
        open();
        addPlot(DeltaTPlot.class);
        addPlot(SPESummaryText.class);
        List plots = Arrays.asList("DeltaTPlot", "SPESummaryText");
        setField("displayNRowsField", 1);
        setField("displayNColsField", 3);
        selectTheTwoDOMs();
        // With "Plot all" off, only the two selected DOMs get pages.
        assertFalse(button("Plot all").isSelected());
        waitForPages(layout(plots, new int[] {1, 2}, 3, false));

        // a click on the MBID header sorts by MBID: board 2's MBID is the smaller
        onEDT(() -> {
            JTableHeader header = ((JTable) get(display, "domsTable")).getTableHeader();
            // A single click 2 pixels inside the left edge of column 0's header.
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
                header.getHeaderRect(0).x + 2, 2, 1, false));
        });
        waitForPages(layout(plots, new int[] {2, 1}, 3, false));

        onEDT(() -> button("One DOM per page").doClick());
        waitForPages(layout(plots, new int[] {2, 1}, 3, true));

        JFormattedTextField cols = (JFormattedTextField) get(display, "displayNColsField");
        // Posted without waiting, so the test thread is free to close the message that the
        // out-of-range value raises.
        EventQueue.invokeLater(() -> cols.setValue(Integer.valueOf(6)));
        assertEquals("Invalid number of columns (1-5 allowed); will reset value.",
            closeMessage());
        // Six columns is rejected and reset to 5, so each page now holds 5 places.
        waitForPages(layout(plots, new int[] {2, 1}, 5, true));
        assertEquals(5, ((Number) cols.getValue()).intValue());
    }

    /** Exports the pages as the chooser is answered; returns the message shown, if asked for. */
    String export(File dir, String format, boolean separateByDOM, boolean message) throws Exception {
        // Released once doClick returns, even on an exception, so the caller can wait for the
        // whole export to finish.
        CountDownLatch done = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            try {
                button("Export").doClick();
            } finally {
                done.countDown();
            }
        });
        // A shared chooser; it is polled for up to 5 s until it shows.
        ExportChooser chooser = Displayer.exportChooser;
        for (int i = 0; i < 100 && !chooser.isShowing(); i++) Thread.sleep(50);
        assertTrue(chooser.isShowing());
        onEDT(() -> {
            chooser.setSelectedFile(dir);
            chooser.setBaseName("pages");
            JComboBox formats = (JComboBox) find(chooser.getAccessory(), JComboBox.class, null);
            formats.setSelectedItem(format);
            chooser.setSeparateByDOMFlag(separateByDOM);
            chooser.approveSelection();
        });
        // The message is closed before waiting on the latch, so the export can finish and release
        // it.
        String shown = message ? closeMessage() : null;
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return shown;
    }

    static int count(File f, String regex) throws Exception {
        // ISO-8859-1 maps every byte to one char, so a binary file reads without decode errors and
        // the regex can count its markers.
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /**
     * Export: pdf and ps one multi-page file, png, gif and eps a file per page named by the
     * prefixes, txt refused.
     */
    @Test
    public void exportWritesEveryFormat() throws Exception {
        open();
        addPlot(DeltaTPlot.class);
        addPlot(HitWaveformPlot.class);
        addPlot(MonSummaryText.class);
        setField("displayNRowsField", 1);
        setField("displayNColsField", 2);
        selectTheTwoDOMs();
        List plots = Arrays.asList("DeltaTPlot", "HitWaveformPlot", "MonSummaryText");
        waitForPages(layout(plots, new int[] {1, 2}, 2, false));

        File pdf = tmp.newFolder(), png = tmp.newFolder(), ps = tmp.newFolder();
        File gif = tmp.newFolder(), eps = tmp.newFolder(), txt = tmp.newFolder();
        export(pdf, "pdf", false, false);
        assertEquals(Arrays.asList("pages.pdf"), Arrays.asList(pdf.list()));
        // 3 plots × 2 DOMs = 6 places at 2 a page make 3 PDF pages.
        assertEquals(3, count(new File(pdf, "pages.pdf"), "/Type\\s*/Page\\b"));

        // separate by DOM starts each DOM on a page of its own: two pages a DOM
        onEDT(() -> Displayer.exportChooser.setPrefixOptions(false, true, false, false));
        export(png, "png", true, false);
        // Separate by DOM gives each DOM its 3 plots on 2 pages of 2 places.
        assertEquals(new TreeSet(Arrays.asList("TR4P0045-pages-1.png", "TR4P0045-pages-2.png",
            "TR4P0046-pages-1.png", "TR4P0046-pages-2.png")), new TreeSet(Arrays.asList(png.list())));
        assertNotNull(ImageIO.read(new File(png, "TR4P0045-pages-1.png")));
        // That export leaves the window showing one DOM per page, which is why the later exports
        // have 4 pages.
        waitForPages(layout(plots, new int[] {1, 2}, 2, true));

        export(ps, "ps", false, false);
        assertEquals(Arrays.asList("pages.ps"), Arrays.asList(ps.list()));
        // Four pages now: 2 per DOM with one DOM per page.
        assertEquals(4, count(new File(ps, "pages.ps"), "(?m)^%%Page:"));

        export(gif, "gif", false, false);
        assertEquals(new TreeSet(Arrays.asList("pages-1.gif", "pages-2.gif", "pages-3.gif",
            "pages-4.gif")), new TreeSet(Arrays.asList(gif.list())));
        assertNotNull(ImageIO.read(new File(gif, "pages-1.gif")));

        onEDT(() -> Displayer.exportChooser.setPrefixOptions(false, false, true, true));
        // Other prefix options, which produce the per-DOM names checked below.
        export(eps, "eps", true, false);
        assertEquals(new TreeSet(Arrays.asList("Test_Alpha-45-01-pages-1.eps",
            "Test_Alpha-45-01-pages-2.eps", "Test_Beta-45-02-pages-1.eps",
            "Test_Beta-45-02-pages-2.eps")), new TreeSet(Arrays.asList(eps.list())));

        // txt is refused with a message, and nothing is written to its folder.
        String message = export(txt, "txt", false, true);
        assertTrue(message.startsWith("Sorry, 'txt' output format is not implemented."));
        assertEquals(0, txt.list().length);
    }
}
