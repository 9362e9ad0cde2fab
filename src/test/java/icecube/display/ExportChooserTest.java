package icecube.display;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ExportChooserTest {

    /** DOM ID and nickname chosen: joined by "-"; a DOM with no known name falls back to its MBID. */
    @Test
    public void prefixJoinsChosenIdentifiers() throws Exception {
        ExportChooser chooser = new ExportChooser(new File(""));
        chooser.setPrefixOptions(false, true, true, false);
        DOMNames names = DOMsTableDataTest.names();
        assertEquals("UP1-Zulu", chooser.getPrefix(Long.valueOf(0xa), names));
        assertEquals("00000000000d", chooser.getPrefix(Long.valueOf(0xd), names));
    }
}
