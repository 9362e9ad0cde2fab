package icecube.display;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class TcalReader {
    
    Stopper stopper;
    
    // This counts all actual bytes read by processFile:
    public long nBytesRead;
    
    public TcalReader(Stopper stopper) {
        // Parse GPS strings as UTC. With no year in the pattern, getTime() is the offset from the
        // start of the year 1970, so "001:00:00:01" gives 1000 ms.
        gpsFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
        buf12 = new byte[12];
        bbuf12 = ByteBuffer.wrap(buf12);
        // MBID, record header and record body fields are stored little-endian.
        bbuf12.order(ByteOrder.LITTLE_ENDIAN);
        buf288 = new byte[288];
        bbuf288 = ByteBuffer.wrap(buf288);
        bbuf288.order(ByteOrder.LITTLE_ENDIAN);
        buf22 = new byte[22];
        // bbuf22 keeps ByteBuffer's default big-endian order, so getLong(14) reads that field
        // most-significant byte first.
        bbuf22 = ByteBuffer.wrap(buf22);
        this.stopper = stopper;
    }
    
    private double lastTimeProcessed = -Double.MAX_VALUE;
    /**
     * Per-board GPS offsets, the sanity-checked list and both record counters persist across
     * processFile calls; only nBytesRead is reset.
     */
    private HashMap dtGPS = new HashMap();
    private ArrayList gpsSanityChecked = new ArrayList();
    private int nTcalRecords = 0;
    private int nBadGPS = 0;
    private SimpleDateFormat gpsFormatter = new SimpleDateFormat(
            "DDD:HH:mm:ss");
    private byte[] buf12;
    private ByteBuffer bbuf12;
    private byte[] buf288;
    private ByteBuffer bbuf288;
    private byte[] buf22;
    private ByteBuffer bbuf22;
    
    
    /*
     * =========================================================================
     * Processing of tcal files:
     * =========================================================================
     */
    
    
    public void processFile(InputStream inStream, HashMap tcalSeriesMap,
            UTCCorrection utcCorrection,
            TcalDisplayCollector tcalDisplayCollector, ErrorField errorField)
            throws IOException {
      
     //   Initializations:
      
        nBytesRead = 0;
        
        /*
         * The tcal file has records in either of two formats.  First try to
         * read record header; this is common to the two formats:
         */
        try {
            // A short read happens only at end of file; it ends parsing, and the partial record is
            // dropped.
            while (true) {
                if (stopper.getAbortFlag()) return;
            
                // Read the MBID and next 4 bytes:
                if (inStream.readNBytes(buf12, 0, 12) < 12)
                    break;
                
                long mbid = bbuf12.getLong(0);
                
                /*
                 * Decode the next 4 bytes that depend on type of tcal record:
                 * ---------------------------------------------------------
                 * 65760 or '0x100E0' --> Original format
                 * 13173062 or '0xC90146' --> Extended format
                 * ---------------------------------------------------------
                 */
                
                int reclen = 0;
                // Bytes 8..11 select the layout. Original: 12 header + 288 body = 300. Extended:
                // 12 + 12 + 288 + 22 trailer = 334.
                int header = bbuf12.getInt(8);
                if (header == 65760) reclen = 300; else
                    if (header == 13173062) reclen = 334;
                    else throw new IOException("Unknown tcal record format.");
                
                // Extended records carry 12 more header bytes:
                if (reclen == 334 && inStream.readNBytes(buf12, 0, 12) < 12)
                    break;

                // Read the main body of the record:
                if (inStream.readNBytes(buf288, 0, 288) < 288)
                    break;
                // The relative gets below advance the position, so it must restart at 0 for each
                // record.
                bbuf288.rewind();
                
                /*
                 * Now extract the data values:
                 */
                nTcalRecords++;
                nBytesRead += reclen;
                
                // DOR counts are scaled by 500 and DOM counts by 250 into the common 0.1 ns tick
                // unit.
                long dorTx = 500 * bbuf288.getLong();
                long dorRx = 500 * bbuf288.getLong();
                double[] dorWave = new double[48];
                int i;
                for (i = 0; i < 48; i++)
                    dorWave[i] = (bbuf288.getShort() & 0xFFFF);
                // Each waveform has 64 samples but only 48 are used. Body layout: 8 + 8 + 128 + 8
                // + 8 + 128 = 288 bytes.
                for (i = 48; i < 64; i++)
                    bbuf288.getShort(); // throw out remaining 16 samples.
                // Fiducial offset from the last used sample. A crossing at 40.0 gives (48 - 40) *
                // 500 = 4000 ticks. With no crossing, getZeroXing returns 48, so the offset is 0.
                long dorFiducial = (long) (500 * (48.0 - getZeroXing(dorWave)));
                long domRx = 250 * bbuf288.getLong();
                long domTx = 250 * bbuf288.getLong();
                double[] domWave = new double[48];
                for (i = 0; i < 48; i++)
                    domWave[i] = (bbuf288.getShort() & 0xFFFF);
                for (i = 48; i < 64; i++)
                    bbuf288.getShort(); // throw out remaining 16 samples.
                long domFiducial = (long) (500 * (48.0 - getZeroXing(domWave)));
                
                // Set new UTC correction, if appropriate:
                
                if (!utcCorrection.isValid() && reclen == 300) {
                    long logFileTime = utcCorrection.getLogFileTime();
                    utcCorrection.setOffset(logFileTime - dorTx);
                }
                
                // Check for GPS (reclen == 334 & GPS timestamp present):
                
                long gpsTime = 0;
                long dorGPS = 0;
                if (reclen == 334) {
                    if (inStream.readNBytes(buf22, 0, 22) < 22)
                        break;
                    // Byte 0 is skipped. Bytes 1..12 hold the "DDD:HH:mm:ss" text, and bytes
                    // 14..21 hold the DOR GPS count.
                    bbuf22.position(1);
                    byte[] gpsBytes = new byte[12];
                    bbuf22.get(gpsBytes);
                    // Convert the GPS timestamp from milliseconds to 0.1 ns units:
                    try {
                        // Milliseconds times 1e7 gives 0.1 ns ticks: 1000 ms becomes 1e10. An
                        // unparsable string leaves gpsTime at 0.
                        gpsTime = (long) (10000000.
                                * gpsFormatter
                                .parse(new String(gpsBytes))
                                .getTime());
                    } catch (ParseException e) {
                        gpsTime = 0;
                    }
                    dorGPS = 500 * bbuf22.getLong(14);
                    // Any extended record forces the UTC offset to 0.
                    utcCorrection.setOffset(0);
                    // useAllTCals bypasses both sanity checks and always takes the newest offset.
                    if (DOMDisplay.useAllTCals) {
                        long newDtGPS = gpsTime - dorGPS;
                        dtGPS.put(mbid, new Long(newDtGPS));
                    } else {
                        /*
                         * Before using a GPS timestamp for the first time,
                         * check that the time matches the log file time to
                         * within 10 minutes:
                         */
                        if (!gpsSanityChecked.contains(mbid)) {
                            long logFileTime = utcCorrection.getLogFileTime();
                            // The window is 60 * 10 * 1e10 = 6e12 ticks, which is 600 s either
                            // side of the log file time.
                            if (gpsTime > logFileTime - 60 * 10
                                    * 10000000000L && (gpsTime < logFileTime + 60
                                    * 10 * 10000000000L)) {
                                gpsSanityChecked.add(mbid);
                            } else {
                                nBadGPS++;
                                // A rejected record still counts in nTcalRecords but produces no
                                // TcalPoint. The board is re-checked on its next record.
                                continue;
                            }
                        }
                        long newDtGPS = gpsTime - dorGPS;
                        /*
                         * Next sanity-check that the new GPS offset agrees with
                         * the previous offset to within 100 ns.  Keep the
                         * previous offset otherwise.
                         */
                        if (dtGPS.get(mbid) != null) {
                            long lastDtGPS = ((Long) dtGPS.get(mbid)).longValue();
                            // Tolerance of 1000 ticks = 100 ns. An out-of-range offset is dropped,
                            // and the record is still saved using the previous offset.
                            if (newDtGPS > lastDtGPS - 1000
                                    && newDtGPS < lastDtGPS + 1000)
                                dtGPS.put(mbid, new Long(newDtGPS));
                        } else {
                            dtGPS.put(mbid, new Long(newDtGPS));
                        }
                    }
                }
                
                // Now apply calculations:
                
                long roundTripTime = (dorRx - dorFiducial - dorTx)
                + (domRx - domFiducial - domTx);
                // Centre of the transmit/receive span, corrected by the waveform fiducial.
                long dorTc = ((dorTx + dorRx) - dorFiducial) / 2;
                long domTc = ((domTx + domRx) - domFiducial) / 2;
                // domTc is sufficient to figure out UT correction or GPS
                // offset -- now store these in the TcalSeries map:
                long tc = 0;
                if (reclen == 300) tc = dorTc + utcCorrection.get();
                // dtGPS always holds this mbid here. Every extended record that reaches this point
                // stored an offset for it, either now or earlier.
                if (reclen == 334)
                    tc = dorTc + ((Long) dtGPS.get(mbid)).longValue();
                
                TcalPoint p = new TcalPoint();
                p.roundTripTime = roundTripTime;
                p.tc = tc;
                p.domTc = domTc;
                // Records for boards missing from tcalSeriesMap are parsed and counted but not
                // stored.
                TcalSeries series = (TcalSeries) tcalSeriesMap.get(mbid);
                if (series != null)
                    series.saveData(p);
                
                // Optional collector for looking at the dor/dom waveforms:
                if (tcalDisplayCollector != null)
                    tcalDisplayCollector.processOneRecord(mbid, dorWave, domWave);
            }
        } catch (IOException e) {
            // Every IOException from the loop, including the unknown-format one, is rewrapped with
            // only its class and message.
            throw new IOException("Could not read tcal file.\n"
                    + e.getClass() + "\n" + e.getMessage());
        }
        
        if (nTcalRecords == 0)
            throw new IOException("No records found in tcal file.");
        // More than half bad fails the file. Otherwise, warn above 5% for more than 100 records
        // (200 records, 11 bad: 11 > 10), or above 5 bad for 100 or fewer.
        if (nBadGPS > nTcalRecords / 2)
            throw new IOException(
                    "More than half of tcal records have bad GPS time.");
        else if (nTcalRecords > 100 && nBadGPS > nTcalRecords / 20
                || nTcalRecords <= 100 && nBadGPS > 5)
            errorField.addWarningMessage("Warning: " + nBadGPS + " out of "
                    + nTcalRecords + " tcal records had bad GPS time.\n");
    }
    
    // This simplest algorithm adequate within sub-sample resolution:
    
    static public double getZeroXing(double[] wave) {
        // Baseline is the mean of the first 19 samples, so wave must hold at least 19 samples.
        final int NBASE = 19;
        double base, sum = 0;
        int i;
        for (i = 0; i < NBASE; i++) sum += wave[i];
        base = sum / NBASE;
        // Find peak:
        int ipeak = 0;
        // Ties keep the earliest peak.
        double max = wave[0];
        for (i = 1; i < wave.length; i++) {
            if (wave[i] > max) {
                ipeak = i; max = wave[i];
            }
        }
        // The peak is at least the baseline, so the search never stops at ipeak. iXing stays 0
        // only when the wave never drops below base after the peak.
        int iXing = 0;
        for (i = ipeak; i < wave.length; i++) {
            if (wave[i] < base) {
                iXing = i; break;
            }
        }
        if (iXing == 0) return (wave.length);
        // Linear interpolation between iXing-1 (at or above base) and iXing (below base). For 110,
        // 90 and base 100: xing = iXing - 0.5.
        double xing = iXing + (base - wave[iXing]) / 
                (wave[iXing] - wave[iXing - 1]);
        if (iXing + 1 >= wave.length) return xing;
        /*
         * Check to see if neighbor bins confirm this using slope construction:
         */
        if (wave[iXing + 1] > wave[iXing]) return xing;
        if (iXing < 2 || wave[iXing - 2] < wave[iXing - 1]) return xing;
        /*
         * Construct an average xing from the two intercepts:
         */
        double xing2 = (iXing + 1) +
                3.0 * (base - wave[iXing+1]) / (wave[iXing + 1] - wave[iXing - 2]);
        return 0.7 * xing + 0.3 * xing2;
    }
    
}
