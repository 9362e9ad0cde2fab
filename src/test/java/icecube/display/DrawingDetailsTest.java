/*
 * Drives DOMByDOMDisplay through its own Swing buttons. Each test opens a display with two run
 * sets and one delta-t plot, then clicks Edit..., Clone or Export and inspects the plot's
 * DrawingDetails and its settings window. Changes to Swing state go through invokeAndWait. A click
 * that opens a modal message uses invokeLater instead, so the test thread stays free to find that
 * dialog by polling Window.getWindows and close it. Components are found by walking the container
 * tree depth-first.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * The plot settings window and the DOM by DOM window's export check, driven through
 * DOMByDOMDisplay's own buttons. Needs a display (xvfb-run).
 */
public class DrawingDetailsTest {

    /**
     * Given to Displayer before the display opens, and used later as the key of the plot's DOM
     * panel in domPanelInstances.
     */
    static final Long MBID = Long.valueOf(0x1234567890abL);

    /**
     * Written by openDisplay on the event thread and read afterwards on the test thread; because
     * invokeAndWait returns only after the write, the read sees it.
     */
    DOMByDOMDisplay display;
    RunSet second;

    /**
     * Blocks until r has run on the event thread; it must not be called from the event thread
     * itself, which EventQueue.invokeAndWait rejects.
     */
    static void onEDT(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * Returns the first match in a depth-first walk; a non-null text also requires that label, and
     * because the label check casts to AbstractButton, text must be null unless type is a button
     * class.
     */
    static Component find(Container c, Class type, String text) {
        Component[] comps = c.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (type.isInstance(comps[i]) && (text == null
                    || text.equals(((AbstractButton) comps[i]).getText()))) return comps[i];
            if (comps[i] instanceof Container) {
                Component found = find((Container) comps[i], type, text);
                if (found != null) return found;
            }
        }
        // Null when nothing in the tree matches, and callers cast the result without checking.
        return null;
    }

    /** Two new run sets and a DOM by DOM window with one delta-t plot, its row selected. */
    void openDisplay() throws Exception {
        Displayer.addMBIDs(new Long[] {MBID});
        onEDT(new Runnable() { public void run() {
            DOMDisplay.addRunSet("first");
            DOMDisplay.addRunSet("second");
            // The last entry of DOMDisplay.runSets is the one the second addRunSet just added.
            second = (RunSet) DOMDisplay.runSets.get(DOMDisplay.runSets.size() - 1);
            display = new DOMByDOMDisplay("settings test");
            // This plot becomes row 0 of the plots table, the row every click below selects.
            display.addPlot(DeltaTPlot.class, DOMPanels.getDefaultDetails(DeltaTPlot.class), 0);
        }});
    }

    /**
     * Selects the plot row first, then clicks the button found by its label anywhere in the frame.
     */
    void click(final String button, final int plotRow) throws Exception {
        onEDT(new Runnable() { public void run() {
            JTable plots = plotsTable(display.frame);
            plots.setRowSelectionInterval(plotRow, plotRow);
            ((AbstractButton) find(display.frame, AbstractButton.class, button)).doClick();
        }});
        onEDT(new Runnable() { public void run() { } });   // the settings window is built later
    }

    /** The plots table is the one using plotsTableModel. */
    JTable plotsTable(Container c) {
        // Same recursive walk as find, but it matches by model identity, which picks out the plots
        // table whatever other tables the frame holds.
        Component[] comps = c.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JTable
                    && ((JTable) comps[i]).getModel() == display.plotsTableModel) return (JTable) comps[i];
            if (comps[i] instanceof Container) {
                JTable t = plotsTable((Container) comps[i]);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Row indexes follow display.plotSpecifiers, so the copy that Clone makes is read as row 1.
     */
    DrawingDetails details(int row) {
        return ((DOMByDOMDisplay.PlotSpecifier) display.plotSpecifiers.get(row)).details;
    }

    /**
     * w.fields and w.editors are parallel arrays, so the index of the Field with that name picks
     * its editor; the result is null when no field has the name.
     */
    static JTextField editor(DrawingDetails.DrawingDetailsWindow w, String field) {
        for (int i = 0; i < w.fields.size(); i++) {
            if (((Field) w.fields.get(i)).getName().equals(field)) return (JTextField) w.editors[i];
        }
        return null;
    }

    /** Waits for a message dialog, closes it and returns its text. */
    static String closeMessage() throws Exception {
        // Polls up to 100 times at 50 ms intervals, about 5 s, for the first showing JDialog, and
        // returns null if none appears.
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j] instanceof JDialog && windows[j].isShowing()) {
                    final JDialog d = (JDialog) windows[j];
                    // The dialog is assumed to hold a JOptionPane, and its message, an Object, is
                    // turned to text with String.valueOf.
                    JOptionPane pane = (JOptionPane) find(d, JOptionPane.class, null);
                    String message = String.valueOf(pane.getMessage());
                    onEDT(new Runnable() { public void run() { d.dispose(); } });
                    return message;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Edit...: the window sets the second run set and a title; plot list and DOM panel follow. */
    @Test
    public void settingsWindowChangesSourcesAndTitle() throws Exception {
        openDisplay();
        click("Edit...", 0);
        final DrawingDetails details = details(0);
        onEDT(new Runnable() { public void run() {
            // editWindow is already set here because click waited for the settings window to be
            // built.
            DrawingDetails.DrawingDetailsWindow w = details.editWindow;
            w.tree.setCheckBoxes(new SourceList(second));
            editor(w, "title").setText("Second");
            // OK applies the new sources and title and closes the window, which leaves editWindow
            // null, as asserted below.
            w.okButton.doClick();
        }});
        assertEquals(new SourceList(second), details.sourceList);
        assertEquals("Second", ((TableModel) display.plotsTableModel).getValueAt(0, 1));
        assertNull(details.editWindow);
        DOMPlot panel = (DOMPlot) ((DOMByDOMDisplay.PlotSpecifier) display.plotSpecifiers.get(0))
            .domPanelInstances.get(MBID);
        // The DOM panel takes up the new title asynchronously, so the test polls for up to about 5
        // s before asserting.
        for (int i = 0; i < 100 && !"Second".equals(panel.newTopTitle); i++) Thread.sleep(50);
        assertEquals("Second", panel.newTopTitle);
    }

    /** Clone copies the details; editing the clone leaves the original as it was. */
    @Test
    public void cloneEditLeavesOriginal() throws Exception {
        openDisplay();
        // Clone appends a copy at row 1 with its own settings window open, which is the window
        // edited below.
        click("Clone", 0);
        final DrawingDetails clone = details(1);
        onEDT(new Runnable() { public void run() {
            DrawingDetails.DrawingDetailsWindow w = clone.editWindow;
            editor(w, "nBins").setText("7");
            w.tree.setCheckBoxes(new SourceList(second));
            // The changed nBins and sources go to the clone only; the assertions then check that
            // the original keeps its default 100 bins and its own sources.
            w.applyButton.doClick();
        }});
        DOMHistogramPlot.Details original = (DOMHistogramPlot.Details) details(0);
        assertEquals(7, ((DOMHistogramPlot.Details) clone).nBins);
        assertEquals(original.xMax, ((DOMHistogramPlot.Details) clone).xMax, 0);
        assertEquals(100, original.nBins);
        assertFalse(new SourceList(second).equals(original.sourceList));
    }

    /** A bad number gives its message and changes nothing. */
    @Test
    public void badNumberGivesMessage() throws Exception {
        openDisplay();
        click("Edit...", 0);
        final DrawingDetails details = details(0);
        // invokeLater is used because Apply with a bad value shows a modal message, and
        // invokeAndWait would block the test thread until someone closed it.
        EventQueue.invokeLater(new Runnable() { public void run() {
            // The comma makes "1,5" an invalid number for xMin.
            editor(details.editWindow, "xMin").setText("1,5");
            details.editWindow.applyButton.doClick();
        }});
        assertTrue(closeMessage().startsWith("Invalid value for xMin"));
        // xMin keeps the delta-t default of -30, showing that the failed Apply left the details
        // unchanged.
        assertEquals(-30.0, ((DOMHistogramPlot.Details) details).xMin, 0);
    }

    /** Export with no plot visible gives "No graphics to export." */
    @Test
    public void exportWithNothingSelected() throws Exception {
        openDisplay();
        onEDT(new Runnable() { public void run() {
            ((TableModel) display.plotsTableModel).setValueAt(Boolean.FALSE, 0, 0);
        }});
        // Export is also clicked later, because its message is modal; closeMessage then reads it
        // and closes it.
        EventQueue.invokeLater(new Runnable() { public void run() {
            ((AbstractButton) find(display.frame, AbstractButton.class, "Export")).doClick();
        }});
        assertEquals("No graphics to export.", closeMessage());
    }
}
