package icecube.display;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ExportChooserTest {

    /** DOM ID and nickname chosen: a DOM with no known name falls back to its MBID. */
    @Test
    public void unknownDOMPrefixIsItsMBID() throws Exception {
        ExportChooser chooser = new ExportChooser(new File(""));
        chooser.setPrefixOptions(false, true, true, false);
        assertEquals("00000000000d", chooser.getPrefix(Long.valueOf(0xd), DOMsTableDataTest.names()));
    }
}
