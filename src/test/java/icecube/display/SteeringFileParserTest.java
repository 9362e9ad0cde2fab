/*
 * Writes steering XML to a temporary file and runs SteeringFileParser.main on its path. It
 * captures System.out and compares the printed lines: one line per active DOM, or error messages
 * for a missing or unparsable file.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class SteeringFileParserTest {

    /**
     * The expected "2.31a" is built from domhub 2, then card 3, pair 1 and ab "a". DOM2 is not in
     * activeDOMs, so it is not listed.
     */
    static final String DOM1 = "<dom domId=\"8c4e1a2b3d5f\" card=\"3\" domhub=\"2\" ab=\"a\" pair=\"1\">\n"
        + "<param name=\"PMT_HV_DAC\" value=\"2800\" />\n</dom>\n";
    static final String DOM2 = "<dom domId=\"1a2b\" card=\"4\" domhub=\"1\" ab=\"b\" pair=\"0\">\n</dom>\n";

    static String runMain(String fileText) throws Exception {
        File f = File.createTempFile("steering", ".xml");
        f.deleteOnExit();
        if (fileText != null) {
            FileWriter w = new FileWriter(f);
            w.write(fileText);
            w.close();
        } else {
            // A null text deletes the file, so main is given a path that does not exist.
            f.delete();
        }
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is redirected with autoflush and restored in finally, even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            SteeringFileParser.main(new String[] {f.getPath()});
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void listsActiveDOMsWithCableConnection() throws Exception {
        String out = runMain("<steeringFile>\n<pulser mode=\"5\" frequency=\"100\"/>\n" + DOM1 + DOM2
            + "</steeringFile>\n<activeDOMs>8c4e1a2b3d5f</activeDOMs>\n");
        // Carriage returns are removed so the comparison holds on any platform's line ending.
        assertEquals("8c4e1a2b3d5f 2.31a\n", out.replace("\r", ""));
    }

    @Test
    public void missingOrBrokenFilePrintsErrors() throws Exception {
        assertTrue(runMain(null).startsWith("ERROR: could not open"));
        // Removing the card attribute makes the dom tag no longer match the expected format.
        String out = runMain("<steeringFile>\n" + DOM1.replace(" card=\"3\"", "") + "</steeringFile>\n"
            + "<activeDOMs>8c4e1a2b3d5f</activeDOMs>\n");
        assertTrue(out, out.startsWith("ERROR: could not parse"));
        assertTrue(out, out.contains("tag format does not match"));
    }
}
