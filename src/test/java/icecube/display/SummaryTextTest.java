package icecube.display;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SPE and monitoring summary text panels on the generated run, built as the DOM by
 * DOM window builds them (DOMPanels.newInstance, checkData, makeLists) and painted into an image.
 */
public class SummaryTextTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static RunSet runSet;

    @BeforeClass
    public static void processRun() throws Exception {
        runSet = TestRun.process(TestRun.writeRun(tmp.getRoot()));
    }

    /** A panel of the given type for the DOM, its lists made from the processed run set. */
    static DOMText panel(Class type, long mbid) throws Exception {
        DrawingDetails details = DOMPanels.getDefaultDetails(type);
        details.sourceList = new SourceList(runSet);
        DOMText p = (DOMText) DOMPanels.newInstance(type, Long.valueOf(mbid), details,
                                                    new DOMPanelFormat());
        p.checkData();
        p.makeLists();
        return p;
    }

    /** The cell of the first column in the row whose left label is label. */
    static Double cell(DOMText p, String label) {
        Map values = ((DOMText.DataColumn) p.newDataColumns.get(0)).valueMap;
        for (int i = 0; i < p.newLineItems.size(); i++) {
            DOMText.LineItem item = (DOMText.LineItem) p.newLineItems.get(i);
            if (item.leftText.equals(label)) return (Double) values.get(item);
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Paints the panel and returns the indices of the rows holding red text: the rows lie between
     * the ends of the longest black vertical line near the left edge (the table's left border).
     */
    static Set redRows(final DOMText p) throws Exception {
        final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        DrawingDetailsTest.onEDT(new Runnable() { public void run() {   // after makeLists' swap
            p.setSize(image.getWidth(), image.getHeight());
            p.paint(image.createGraphics());
        }});
        int top = 0, bottom = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0, run = 0; y < image.getHeight(); y++) {
                run = ((image.getRGB(x, y) & 0xffffff) == 0) ? run + 1 : 0;
                if (run > bottom - top) { top = y - run + 1; bottom = y + 1; }
            }
        }
        double rowHeight = (bottom - top) / (double) p.newLineItems.size();
        Set rows = new HashSet();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = top; y < bottom; y++) {
                int rgb = image.getRGB(x, y);
                if ((rgb >> 16 & 0xff) > 150 && (rgb >> 8 & 0xff) < 100 && (rgb & 0xff) < 100) {
                    rows.add(Integer.valueOf((int) ((y - top) / rowHeight)));
                }
            }
        }
        return rows;
    }

    @Test
    public void speSummaryHoldsGeneratedDeltaTAndPaintsOutOfBoundsValuesRed() throws Exception {
        DOMText p = panel(SPESummaryText.class, TestRun.MBIDS[1]);
        assertEquals(TestRun.HITS_PER_BOARD, cell(p, "Events").doubleValue(), 0);
        assertEquals(TestRun.DELTA_T_NS[1], cell(p, "Δt mean").doubleValue(), 0.05);
        assertEquals(TestRun.DELTA_T_SIGMA_NS[1], cell(p, "Δt sigma").doubleValue(), 0.1);

        // Red are exactly the rows whose value lies outside the row's bounds; the generated
        // 12 ns mean crosses the 10 ns bound, the 2 ns sigma stays inside 0..3 ns.
        Set outside = new HashSet();
        Map values = ((DOMText.DataColumn) p.newDataColumns.get(0)).valueMap;
        for (int i = 0; i < p.newLineItems.size(); i++) {
            DOMText.DoubleLineItem item = (DOMText.DoubleLineItem) p.newLineItems.get(i);
            Double x = (Double) values.get(item);
            if (x != null && (x.doubleValue() < item.lowerBound || x.doubleValue() > item.upperBound)) {
                outside.add(Integer.valueOf(i));
            }
        }
        assertTrue(outside.contains(Integer.valueOf(1)));
        assertFalse(outside.contains(Integer.valueOf(2)));
        assertEquals(outside, redRows(p));
    }

    @Test
    public void monSummaryShowsGeneratedTemperatureAndHV() throws Exception {
        for (int b = 0; b < TestRun.MBIDS.length; b++) {
            DOMText p = panel(MonSummaryText.class, TestRun.MBIDS[b]);
            assertEquals(TestRun.N_MON_RECORDS, cell(p, "Records").doubleValue(), 0);
            assertEquals(TestRun.MON_TEMPERATURE_C[b], cell(p, "Temperature").doubleValue(), 1e-6);
            assertEquals(TestRun.MON_HV_V[b], cell(p, "PMT HV").doubleValue(), 1e-6);
        }
    }

    @Test
    public void domWithoutDataShowsEmptyCells() throws Exception {
        Class[] types = {SPESummaryText.class, MonSummaryText.class};
        for (int t = 0; t < types.length; t++) {
            DOMText p = panel(types[t], 0x1234L);
            assertEquals(1, p.newDataColumns.size());
            assertTrue(((DOMText.DataColumn) p.newDataColumns.get(0)).valueMap.isEmpty());
            assertTrue(redRows(p).isEmpty());
        }
    }
}
