/*
 * Reads a stream of fixed 40-byte .extern records and keeps the pulser, filter wheel and
 * monochromator settings, which must be identical in every record. The constructor does all the
 * reading, looping until the stopper's abort flag is set or the stream ends; values stays null if
 * no full record was read. A bad version, a bad length or a differing record throws IOException.
 */
package icecube.display;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ExternReader {

    public class Values {
        int pulserMode;
        int pulserFrequency;
        int pulserWidth;
        int pulserLEDIntensity;
        int filterWheelPosition;
        int monochromatorWavelength;
    }

    public Values values = null;

    Stopper stopper;

    public ExternReader(InputStream inStream, Stopper stopper) throws IOException {
        this.stopper = stopper;
        DataInputStream dataInputStream = new DataInputStream(inStream);
        try {
            while ( !stopper.getAbortFlag() ) {
                // record header: length and version
                int reclen = dataInputStream.readShort();
                int version = dataInputStream.readShort();
                if (version != 301 && version != 302) {
                    throw new IOException("Unknown .extern file " +
                                          "version " + version);
                }
                if (reclen != 40) {
                    throw new IOException("Error reading .extern file, " +
                                          "invalid record length = " + reclen);
                }
                // Skips 8 bytes; the 4-byte header, this long and seven ints of 28 bytes add up to
                // the 40-byte record.
                dataInputStream.readLong();
                int pulserMode = dataInputStream.readInt();
                int pulserFrequency = dataInputStream.readInt();
                int pulserWidth = dataInputStream.readInt();
                int pulserLEDIntensity = dataInputStream.readInt();
                int filterWheelPosition = dataInputStream.readInt();
                dataInputStream.readInt(); // unused field
                int monochromatorWavelength = dataInputStream.readInt();

                // The first record fixes the values; any later record differing in any field
                // throws IOException.
                if (values == null) {
                    values = new Values();
                    values.pulserMode = pulserMode;
                    values.pulserFrequency = pulserFrequency;
                    values.pulserWidth = pulserWidth;
                    values.pulserLEDIntensity = pulserLEDIntensity;
                    values.filterWheelPosition = filterWheelPosition;
                    values.monochromatorWavelength = monochromatorWavelength;
                } else if ((values.pulserMode != pulserMode) ||
                           (values.pulserFrequency != pulserFrequency) ||
                           (values.pulserWidth != pulserWidth) ||
                           (values.pulserLEDIntensity != pulserLEDIntensity) ||
                           (values.filterWheelPosition != filterWheelPosition) ||
                           (values.monochromatorWavelength != monochromatorWavelength)) {

                    throw new IOException(".extern file records show unexpected time dependence.");
                }
            }
        } catch (EOFException e) {
            // End of stream, even partway through a record, ends reading normally and closes the
            // stream; when the abort flag stops the loop or an IOException is thrown, the stream
            // is left open.
            inStream.close();
        }
    }
}
