package icecube.display;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.swing.JTable;

import org.junit.Test;

public class DOMsTableDataTest {

    static DOMNames names() throws Exception {
        return new DOMNames(new BufferedReader(new StringReader(
            "mbid\tdomID\tnickname\tposition\n"
            + "00000000000a\tUP1\tZulu\t20-36\n"
            + "00000000000b\tUP2\tAlpha\t20-9\n"
            + "00000000000c\tUP3\tMike\t-\n")));
    }

    /** A header click's sort by nickname keeps the same DOMs selected (DOMsTableSorter's way). */
    @Test
    public void sortByNicknameKeepsSelection() throws Exception {
        DOMsTableData data = new DOMsTableData(names());
        for (long m = 0xa; m <= 0xc; m++) data.addMBID(Long.valueOf(m));
        JTable table = new JTable(data);
        table.addRowSelectionInterval(0, 0);   // Zulu
        table.addRowSelectionInterval(2, 2);   // Mike
        int[] rows = data.sort(2, table.getSelectedRows());
        table.clearSelection();
        for (int i = 0; i < rows.length; i++) table.addRowSelectionInterval(rows[i], rows[i]);
        assertEquals("Alpha", data.getValueAt(0, 2));
        int[] selected = table.getSelectedRows();
        assertEquals(2, selected.length);
        assertEquals(Long.valueOf(0xc), data.getMBIDAt(selected[0]));
        assertEquals(Long.valueOf(0xa), data.getMBIDAt(selected[1]));
    }

    /** Positions sort by number within the text, and unknown ones go last. */
    @Test
    public void positionsSortNumericallyBlanksLast() throws Exception {
        DOMsTableData data = new DOMsTableData(names());
        for (long m = 0xc; m >= 0xa; m--) data.addMBID(Long.valueOf(m));
        data.sort(3);
        assertEquals("20-9", data.getValueAt(0, 3));
        assertEquals("20-36", data.getValueAt(1, 3));
        assertEquals(Long.valueOf(0xc), data.getMBIDAt(2));
    }
}
