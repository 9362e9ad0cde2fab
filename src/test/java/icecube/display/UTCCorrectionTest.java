/*
 * Checks that UTCCorrection takes a run's start time from the header line of a test DAQ control
 * log, and that it stays invalid until an offset is set, after which get returns that offset.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class UTCCorrectionTest {

    @Test
    public void logFileTimeAndValidity() throws Exception {
        File log = File.createTempFile("run", ".testdaqcontrollog");
        log.deleteOnExit();
        FileWriter w = new FileWriter(log);
        w.write("12:00 NEW TESTDAQ RUN Fri Jan 12 10:00:00 UTC 2007 fat_run45TimeResolution\nmore\n");
        w.close();
        UTCCorrection c = new UTCCorrection(log);
        // 11 days and 10 hours after the start of the year, in 0.1 ns ticks
        assertEquals((11L * 86400 + 10 * 3600) * 10000000000L, c.getLogFileTime());
        // Reading the log yields a time but no offset, so the correction is not yet valid.
        assertFalse(c.isValid());
        c.setOffset(-42);
        assertTrue(c.isValid());
        assertEquals(-42, c.get());
    }
}
