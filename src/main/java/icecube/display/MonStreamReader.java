package icecube.display;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

//class will scan hardware state event records and for each event, identify the
//dom mbid and the event time.  the values above and the event data will be
//passed to MonCollector for actual handling

public class MonStreamReader {

   Stopper stopper;
   /**
    * Counts whole records read in the current file, skipped ones included. Reset at the start of
    * each file.
    */
   public long  nBytesRead;


   public MonStreamReader(Stopper stopper) {
      this.stopper = stopper;
   }


   public class Point {
      long time;
      double speRate;
      double temperature;
      double pressure;
      double pmtHV;
   }


   public void  processFile(RunSet.RunSpecifier runSpecifier,
                         InputStream inStream, HashMap tcalSeriesMap,
                         MonCollector[] collectorList) throws IOException
   {
      // Every record starts with a 32-byte header. It holds the total length (header included) at
      // offset 0 and the mbid at offset 8.
      byte[] headerBytes = new byte[32];
      ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);

      long mbid;
      Long mbidLong;
      long domTime, utcTimeStamp;
      TcalSeries tcalSeries;

      int reclen;

      nBytesRead = 0;
      try {
         while (!stopper.getAbortFlag()) {

            // A short read happens only at end of stream, and the method returns without error.
            if (inStream.readNBytes(headerBytes, 0, 32) < 32) {
               return;
            }
            reclen = headerBuf.getInt(0);
            // A length under 32 would give a negative body size.
            if (reclen < 32) {
               throw new IOException(
                "\nInvalid hardware state record length=" + reclen + "\n");
            }
            mbid = headerBuf.getLong(8);
            mbidLong = new Long(mbid);

            byte[] bytes = new byte[reclen - 32];
            if (inStream.readNBytes(bytes, 0, reclen - 32) < reclen - 32) {
               return;
            }
            ByteBuffer buf = ByteBuffer.wrap(bytes);

            // Counted before any skip below.
            nBytesRead += reclen;


            tcalSeries = (TcalSeries)  tcalSeriesMap.get(mbidLong);
            // DOMs without a time-calibration series cannot be given a UTC time, so their records
            // are skipped.
            if (tcalSeries == null) {
               continue;
            }

            //only interested in utc time, skip records without a valid one...

            if (bytes.length < 11) {
               continue;
            }
            domTime = 0; utcTimeStamp = 0;
            // ByteBuffer is big-endian, so getLong(2) spans bytes 2..9 and the mask keeps bytes
            // 4..9. The length check above also covers the version byte at 10.
            domTime = 250 * (buf.getLong(2) & 0xFFFFFFFFFFFFL);
            utcTimeStamp = tcalSeries.getUniversalTime(domTime);
            if (utcTimeStamp < 0) {
               continue;
            }


            // Bytes 2..3, masked out of the time above, must equal 200.
            if (buf.getShort(2) != 200) {
               continue;
            }
            // The last field read is the int at 66, which spans bytes 66..69, so 70 bytes are
            // needed.
            if (bytes.length < 70) {
               continue;
            }
            byte formatVersion = buf.get(10);
            if (formatVersion != 0) {
               throw new IOException(
                "\nUnknown hardware state event format version=" + formatVersion +
                "\n");
            }

            //==============================================================
            //HERE: dispatch to DataCollectors

            Point p = new Point();
            p.time = utcTimeStamp;
            p.pressure
             = (buf.getShort(16) / (double) buf.getShort(14) + .095) / 0.009;
            // Example: 2000 gives 1000.
            p.pmtHV = buf.getShort(62) * 0.5;
            // Example: 6400 gives 25.0.
            p.temperature = buf.getShort(64) / 256.;

            p.speRate = buf.getInt(66) / 0.9;

            //time to dispatch...

            for (int i = 0; i < collectorList.length; i++) {
               // The same Point instance is passed to every collector.
               collectorList[i].processOneRecord(mbidLong, p);
            }
         }
         return;
      } catch (IOException e) {
         // Every IOException is rewrapped with its class and message, including the length and
         // version errors above. The original is not chained as a cause.
         throw new IOException(
          "\nMon stream read error (other than EOF)." +
          "\n" + e.getClass() + "\n" + e.getMessage());
      }
   }

}
