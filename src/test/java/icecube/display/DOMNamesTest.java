/*
 * Checks that DOMNames maps between the hex mainboard ID, the DOM ID and the nickname in each
 * direction. One test reads the mapping from a temporary text file and the other from the domtune
 * table of the "fat" database. The database test inserts its own row, and a finally block deletes
 * it again even when an assertion fails.
 */
package icecube.display;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;

import icecube.daq.db.domprodtest.BasicDB;

import org.junit.Test;

public class DOMNamesTest {

    /** Tab or '|' separated; a line whose last field (the explanation) is blank is read too. */
    @Test
    public void namesFromFile() throws Exception {
        File f = File.createTempFile("nicknames", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // The mbid column is hex text, so "8c4e1a2b3d5f" must come back as the Long
        // 0x8c4e1a2b3d5fL asserted below; the header line names the columns and is not a DOM.
        w.write("mbid\tdomID\tname\tposition\texplanation\n8c4e1a2b3d5f\tUP5P0123\tAlpha_Beta\t20-36\tspare\n"
            + "485A52424E4E|47F|MNEUT-1|20-37|\n");
        // The writer is closed before the DOMNames constructor runs so that both rows are flushed
        // to the file it reads.
        w.close();
        DOMNames names = new DOMNames(f);
        Long mbid = Long.valueOf(0x8c4e1a2b3d5fL);
        assertEquals("Alpha_Beta", names.nickname(mbid));
        assertEquals("UP5P0123", names.domID("Alpha_Beta"));
        assertEquals(mbid, names.mbid("UP5P0123"));
        // nickname also takes a DOM ID string: "47F" from the '|' row gives that row's name.
        assertEquals("MNEUT-1", names.nickname("47F"));
    }

    /** Needs the MariaDB server that .ci/run starts, with domtune.sql loaded. */
    @Test
    public void namesFromFatDatabase() throws Exception {
        Connection conn = new BasicDB("fat").getConnection();
        // The five placeholders take mbid, DOM ID, nickname, position and explanation, in the
        // order set below.
        PreparedStatement st = conn.prepareStatement("insert into domtune values (?,?,?,?,?)");
        st.setString(1, "7f0e1d2c3b4a");
        st.setString(2, "TP7Y0042");
        st.setString(3, "Gamma_Delta");
        st.setString(4, "21-01");
        st.setString(5, "test row");
        st.executeUpdate();
        try {
            // The no-argument constructor reads the database, so it is built after the insert in
            // order to see the new row.
            DOMNames names = new DOMNames();
            assertEquals("Gamma_Delta", names.nickname(Long.valueOf(0x7f0e1d2c3b4aL)));
            assertEquals("TP7Y0042", names.domID("Gamma_Delta"));
            assertEquals(Long.valueOf(0x7f0e1d2c3b4aL), names.mbid("TP7Y0042"));
        } finally {
            // The delete matches the same hex mbid text that was inserted, and the connection is
            // closed only after it.
            PreparedStatement del = conn.prepareStatement("delete from domtune where mbid = ?");
            del.setString(1, "7f0e1d2c3b4a");
            del.executeUpdate();
            conn.close();
        }
    }
}
