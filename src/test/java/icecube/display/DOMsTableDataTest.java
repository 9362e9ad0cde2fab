/*
 * Checks that DOMsTableData sorts rows by position using the numbers inside the text, so "20-9"
 * comes before "20-36" and the unknown "-" comes last.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;


import org.junit.Test;

public class DOMsTableDataTest {

    /**
     * Shared fixture, also used by ExportChooserTest: DOMs 0xa to 0xc, the last with no position.
     */
    static DOMNames names() throws Exception {
        return new DOMNames(new BufferedReader(new StringReader(
            "mbid\tdomID\tnickname\tposition\n"
            + "00000000000a\tUP1\tZulu\t20-36\n"
            + "00000000000b\tUP2\tAlpha\t20-9\n"
            + "00000000000c\tUP3\tMike\t-\n")));
    }

    /** Positions sort by number within the text, and unknown ones go last. */
    @Test
    public void positionsSortNumericallyBlanksLast() throws Exception {
        DOMsTableData data = new DOMsTableData(names());
        // Adding 0xc first means the final order comes from the sort, not from insertion.
        for (long m = 0xc; m >= 0xa; m--) data.addMBID(Long.valueOf(m));
        data.sort(3);
        assertEquals("20-9", data.getValueAt(0, 3));
        assertEquals("20-36", data.getValueAt(1, 3));
        // Row 2 is checked by MBID because its position is "-".
        assertEquals(Long.valueOf(0xc), data.getMBIDAt(2));
    }
}
