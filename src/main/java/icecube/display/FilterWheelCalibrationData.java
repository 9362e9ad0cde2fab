/*
 * Holds filter-wheel attenuation calibration keyed by sync DOM id, with one Interpolator per wheel
 * position 1 to 6 that is fed (wavelength, attenuation) points. Points come either through the
 * public add or from tab- or bar-separated text read by readFromStandardLocations, which parses
 * each row and passes it to that same add. getAttenuationCoefficient looks up the wheel and
 * position and evaluates the interpolator at a wavelength, giving -1.0 when there is nothing to
 * evaluate. Every read adds to the same map, so loading several sources merges their points.
 */
package icecube.display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FilterWheelCalibrationData
{
    /**
     * Maps each Long sync id to its FilterWheel; an entry is created on the first point for that
     * id and is never removed.
     */
    private Map filterWheelMap = new HashMap();

    public void add(
        Long syncMBID, int position, double wavelength, double attenuation)
    {
        if (syncMBID == null) {
            throw new IllegalArgumentException("syncMBID=null");
        }
        // Position is 1-based and slot 0 of the interpolator array is never allocated, so this
        // range check also keeps the array lookup below off null and in bounds.
        if (position < 1 || position > 6) {
            throw new IllegalArgumentException("position=" + position);
        }
        FilterWheel filterWheel =
            (FilterWheel)filterWheelMap.get(syncMBID);
        if (filterWheel == null) {
            filterWheel = new FilterWheel();
            filterWheelMap.put(syncMBID, filterWheel);
        }
        filterWheel.attenuationInterpolator[position].add(wavelength, attenuation);
    }

    public double getAttenuationCoefficient(
        Long syncMBID, int position, double wavelength)
    {
        if (syncMBID == null) {
            throw new IllegalArgumentException("syncMBID=null");
        }
        if (position < 1 || position > 6) {
            throw new IllegalArgumentException("position=" + position);
        }
        FilterWheel filterWheel =
            (FilterWheel)filterWheelMap.get(syncMBID);
        // -1.0 means no usable calibration: it is returned for an unknown id and also whenever
        // evaluation throws any exception.
        if (filterWheel == null) return -1.0;
        try {
            return filterWheel.attenuationInterpolator[position]
                .evaluate(wavelength);
        } catch (Exception e) {
            return -1.0;
        }
    }

    /**
     * Reads up to three sources in turn and merges them: the fwcal.txt resource next to this
     * class, the one at the classpath root, then fwcal.txt in the working directory. One try
     * covers all three, so the first failure skips the remaining sources while points already
     * added stay. That failure can be an IllegalArgumentException from add for a bad position. It
     * is shown as a warning dialog when a frame is given, else printed to standard error.
     */
    public void readFromStandardLocations(JFrame frame)
    {
        try {
            InputStream fwCalStream =
                FilterWheelCalibrationData.class.getResourceAsStream("fwcal.txt");
            if (fwCalStream != null) {
                try { read(new BufferedReader(new InputStreamReader(fwCalStream))); }
                finally { fwCalStream.close(); }
            }

            fwCalStream = FilterWheelCalibrationData.class.getResourceAsStream("/fwcal.txt");
            if (fwCalStream != null) {
                try { read(new BufferedReader(new InputStreamReader(fwCalStream))); }
                finally { fwCalStream.close(); }
            }

            File f = new File("fwcal.txt");
            if (f.exists()) read(f);

        } catch (Exception e) {
            if (frame != null) {
                new ShowMessageDialog(
                    frame, "Error while reading fwcal.txt file.\n" +
                    e.getMessage() + "\nWill proceed anyway.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            } else {
                System.err.println(
                    "Error while reading fwcal.txt file, will proceed anyway.\n"
                    + e.getMessage());
            }
        }
    }

    private void read(File file) throws IOException
    {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) { read(in); }
    }

    private void read(BufferedReader fBufReader) throws IOException
    {
        String lineBuf = fBufReader.readLine();
        if (lineBuf == null) throw new IOException(
            "Filter wheel calibration data file is empty");

        // Names are matched trimmed and case-insensitively, so column order is free, extra columns
        // are ignored and a repeated name keeps its last column.
        String[] lineTokens = lineBuf.split("[\\t|]");
        int nColumns = lineTokens.length;
        int syncMBIDIndex = -1;
        int positionIndex = -1;
        int wavelengthIndex = -1;
        int attenuationIndex = -1;
        for (int i=0; i<nColumns; ++i) {
            if (lineTokens[i].trim().equalsIgnoreCase("syncmbid"))
                syncMBIDIndex = i;
            if (lineTokens[i].trim().equalsIgnoreCase("position"))
                positionIndex = i;
            if (lineTokens[i].trim().equalsIgnoreCase("wavelength"))
                wavelengthIndex = i;
            if (lineTokens[i].trim().equalsIgnoreCase("attenuation"))
                attenuationIndex = i;
        }
        if (
            syncMBIDIndex < 0 ||
            positionIndex < 0 ||
            wavelengthIndex < 0 ||
            attenuationIndex < 0
        )
            throw new IOException(
                "Header line is missing required item(s).\n" + lineBuf);

        // Every data line must split into exactly as many tokens as the header; since the header
        // needs at least four, a blank line (one empty token) fails here.
        while ((lineBuf = fBufReader.readLine()) != null) {
            lineTokens = lineBuf.split("[\\t|]");
            if (lineTokens.length != nColumns) {
                throw new IOException(
                    "Inconsistent column count in line:\n" + lineBuf);
            }
            try {
                add(
                    lineTokens[syncMBIDIndex],
                    lineTokens[positionIndex],
                    lineTokens[wavelengthIndex],
                    lineTokens[attenuationIndex]
                );
            } catch (IOException e) {
                // Only parse failures are wrapped with the offending line; a position outside 1 to
                // 6 escapes as IllegalArgumentException from add instead.
                throw new IOException("Parsing error in line:\n" + lineBuf);
            }
        }
        fBufReader.close();
    }

    private void add(
        String syncMBIDString,
        String positionString,
        String wavelengthString,
        String attenuationString
    ) throws IOException
    {
        Long syncMBID = null;
        int position = 0;
        double wavelength = 0.0;
        double attenuation = 0.0;
        try {
            // The sync id is parsed as hexadecimal, e.g. "1f" gives 31; neither it nor the
            // position is trimmed, so surrounding spaces make the row fail.
            syncMBID = new Long(Long.parseLong(syncMBIDString, 16));
            position = Integer.parseInt(positionString);
            wavelength = Double.parseDouble(wavelengthString);
            attenuation = Double.parseDouble(attenuationString);
        } catch (Exception e) {
            throw new IOException("Parsing error");
        }
        add(syncMBID, position, wavelength, attenuation);
    }

    private class FilterWheel
    {
        /**
         * Seven slots so that positions 1 to 6 index directly; slot 0 stays null.
         */
        public Interpolator[] attenuationInterpolator = new Interpolator[7];

        public FilterWheel()
        {
            for (int i=1; i<7; ++i) {
                attenuationInterpolator[i] = new Interpolator();
            }
        }
    }
}
