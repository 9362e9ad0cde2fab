package icecube.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads sync board hit records from the stream on its own thread and appends each usable
 * leading-edge time, in 0.1 ns units plus a board offset, to goodTimesArrays.
 */
public class SyncHitReader implements Runnable
{

  /**
   * Array of MBIDs for SyncBoards, as Longs.
   */
  public long[] syncMBIDList;

  /**
   * Array of LongArrays, one per sync board, holding good times from the sync
   * board, in 0.1 ns units.
   */
  public LongArray[] goodTimesArrays;

  /**
   * Just to let everyone know when the thread has finally exited.
   */
  public boolean processingComplete = false;
  
  /**
   * Number of bytes of data read so far. Just current state of counter; not used here.
   */
  public long nBytesRead = 0L;

  /**
   * Sync frequency determined in case we're syncing with the FATPULSER.
   */
  public double syncFrequency = 0.;
  
  /**
   * Is a flasher event being used as the sync event?
   */
  public boolean syncToFlashers;

  /**
   * Is the pulser being used as the sync?
   */
  public boolean syncToPulser;
	
  private RunSet.RunSpecifier runSpecifier;

  private InputStream inStream;

  private Map tcalSeriesMap;

  private Map calDOMs;

  private Stopper stopper;

  private ErrorField errorField;
  
  public SyncHitReader(RunSet.RunSpecifier runSpecifier, InputStream inStream,
                       Map tcalSeriesMap, Map calDOMs, Stopper stopper,
                       ErrorField errorField)
  {
    this.runSpecifier = runSpecifier;
    this.inStream = inStream;
    this.tcalSeriesMap = tcalSeriesMap;
    this.calDOMs = calDOMs;
    this.stopper = stopper;
    this.errorField = errorField;

    syncToFlashers = runSpecifier.syncToFlashers;
    syncToPulser = runSpecifier.syncToPulser;
		
    // Only flasher mode may use several sync boards; the pulser path reads and writes index 0
    // only.
    if (!syncToFlashers && (runSpecifier.syncMBIDs.size() > 1)) 
      {
	throw new IllegalArgumentException(
            "Multiple sync boards specified.");
      }

    syncMBIDList = new long[runSpecifier.syncMBIDs.size()];
    goodTimesArrays = new LongArray[runSpecifier.syncMBIDs.size()];
    for (int i = 0; i < runSpecifier.syncMBIDs.size(); i++)
      {
        syncMBIDList[i] = ((Long)(runSpecifier.syncMBIDs.get(i))).longValue();
        goodTimesArrays[i] = new LongArray(10000);
      }

    // An MBID of 0 means no sync board. syncMBIDList[0] is read here, so at least one MBID must be
    // given. The thread starts inside the constructor, so every field it uses must already be set.
    if (syncMBIDList[0] != 0L && (syncToFlashers || syncToPulser)) {
      readerThread = new Thread(this, "SyncHitReader");
      readerThread.start();
    } else {
	// No sync board or no sync mode: nothing is read, so close the
	// stream, use a dummy array of size 1 and mark processing as complete.
	try { inStream.close(); } catch (IOException e) { }
	goodTimesArrays = new LongArray[1];
	goodTimesArrays[0] = new LongArray(1);
	processingComplete = true;
    }

  } // end of constructor

  /**
   * Returns the earliest of the latest good sync times over all sync boards,
   * or Long.MAX_VALUE if there are no sync boards or processing is complete.
   */
  public long getLastFullyProcessedTime()
  {
    // Minimum over boards of each board's latest time. A board with no times yet counts as 0,
    // which holds the result at 0 until every board has a hit. Example: last times 500 and 300
    // give 300.
    long answer = Long.MAX_VALUE;
    if (syncMBIDList.length == 0) return answer;
    if (processingComplete) {
	// don't tie up the event data when the sync thread is done
	return answer;
    } 
    for (int i = 0; i < syncMBIDList.length; i++)
      {
        long tLast = goodTimesArrays[i].size() == 0 ? 0L :
            goodTimesArrays[i].getLast();
        if (tLast < answer) answer = tLast;
      }
    return answer;
  }

  /**
   * Thread that collects the sync hit times.
   */
  private Thread readerThread = null;

  /**
   * Reusable HitData objects for the sync boards, keyed by MBID.
   */
  private Map hitDataMap = new HashMap();

  /**
   * Byte array for first 32 bytes of this hit record.
   */
  private byte[] headerBytes = new byte[32];

  /**
   * ByteBuffer for header bytes
   */
  private ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);

  /**
   * Used to hold the current UTC time with 0.1 ns resolution.  This is
   * filled by getNextSyncHitTime().
   */
  private long fineUTC;

  /**
   * The index into syncMBIDList[] corresponding to the MBID of the current
   * hit record.
   */
  private int syncMBIDListIndex;

  /**
   * This computes the 0.1 ns time of the half-height crossing on the leading
   * edge of the next sync hit, which is output through the field fineUTC.
   * @throws AbortFlagException if abort flag is set
   */
  private void getNextSyncHitTime() throws IOException, EOFException, AbortFlagException
  {
    // Loops until a record from a sync board gives a usable time. Other records, hits without
    // valid UTC and hits without a clean edge are skipped.
    while (true)
    {

      if (stopper.getAbortFlag()) throw new AbortFlagException(this);
      
      // Outline: Read the header bytes out of the file.  If all bytes not
      // read, throw EOFException.  Check record length.  If short, throw
      // IOException.  Try to read the hit.  If all bytes not got, throw
      // EOFException.  Skip records not from a sync board.  Check fmt ID;
      // if it does not match, throw IOException.  Get the corresponding
      // TcalSeries and convert to UTC.  Construct the waveform.  Find
      // leading edge and interpolate correspondingly.

      int bytesRead = inStream.readNBytes(headerBytes, 0, 32);
      // A short read happens only at end of stream.
      if (bytesRead < 32) throw new EOFException();
      
      // ByteBuffer reads big-endian: the record length is at offset 0 and the MBID at offset 8.
      int reclen = headerBuf.getInt(0);
      long mbid = headerBuf.getLong(8);
      // The 80-byte floor also keeps the body size reclen - 32 positive.
      if (reclen < 80) throw new IOException("\nBad record length = "+reclen);
      byte[] bytes = new byte[reclen - 32];
      if (inStream.readNBytes(bytes, 0, reclen - 32) < (reclen - 32)) throw new EOFException();
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      
      nBytesRead += (long)reclen;

      syncMBIDListIndex = -1;
      for (int i = 0; i < syncMBIDList.length; i++)
      {
        if (mbid == syncMBIDList[i])
        {
          syncMBIDListIndex = i;
          break;
        }
      }
      if (syncMBIDListIndex == -1) continue;

      Long mbidLong = new Long(mbid);
      CalibratedDOM syncCal = (CalibratedDOM)(calDOMs.get(mbidLong));
      if (syncCal == null)
        {
          throw new IOException("\nMissing domcal results for synchronization DOM/MB");
        }
      
      // One HitData per board is reused; useBuf rebinds it to this record's body.
      CalibratedDOM.HitData hitData = (CalibratedDOM.HitData)hitDataMap.get(mbidLong);
      if (hitData == null)
        {
          hitData = syncCal.newHitData();
          hitDataMap.put(mbidLong, hitData);
        }
      hitData.useBuf(buf);
      double sampleWidth = 1.e9*hitData.getSecondsPerBin();
      
      long domTime = 0L;
      long utcTimeStamp = 0L;
      
      int fmtId = buf.getShort(2);
      
      if (fmtId != 1 && fmtId != 2) {
        throw new IOException("\nBad format ID or byte order not BIG_ENDIAN, fmt ID=" + fmtId + "\n");
      }
      
      // lower six bytes hold the DOM clock count
      domTime = 250L * (buf.getLong( 8 ) & 0xffffffffffffL);
      TcalSeries syncTcalSeries = (TcalSeries) tcalSeriesMap.get(mbidLong);
      utcTimeStamp = syncTcalSeries.getUniversalTime(domTime);

      // skip hits with no valid UTC time
      if (utcTimeStamp == -1L) {
	  continue;
      }
      
      int leadingEdge = 0;
      double frac = 0.;
      // Pulser hits use channel 0 and a positive pulse; flasher hits use channel 3 and a
      // negative-going pulse.
      if (!syncToFlashers) {
      double[] voltSamples = hitData.getVoltsArray(0);
      int nSamples = voltSamples.length;
      if (nSamples==0) continue;
      // The peak search stops once the peak is above 0.004 V and the signal has fallen below half
      // of it, so only the first pulse sets the threshold. With no positive sample the threshold
      // is 0.
      double maxVolts = 0.;
      for (int i = 0; i < nSamples; i++)
        {
          if (voltSamples[i] > maxVolts) maxVolts = voltSamples[i];
	  if (maxVolts > 0.004 && voltSamples[i] < .5*maxVolts) break;
        }
      double threshold = 0.5*maxVolts;
      for (leadingEdge = 0; leadingEdge < nSamples; leadingEdge++)
        {
          if (voltSamples[leadingEdge] > threshold) break;
        }
      // An edge at sample 0 has no earlier sample to interpolate from; reaching nSamples means no
      // crossing.
      if (leadingEdge==0 || leadingEdge>=nSamples) continue;
      double v0 = voltSamples[leadingEdge-1];
      double v1 = voltSamples[leadingEdge];
      // The sample before the edge is at or below threshold and the edge sample is above it, so
      // frac lies in [0, 1).
      frac = (threshold - v0)/(v1 - v0);
      } else {
         double[] muxSamples = hitData.getVoltsArray(3);
       int nSamples = muxSamples.length;
      if (nSamples < 4) continue;
         double baseline = (muxSamples[0] + muxSamples[1] + muxSamples[2])/3.;
         double min = Double.MAX_VALUE;
         for (int i=0; i < nSamples; i++) {
            if (muxSamples[i] < min) min = muxSamples[i];
         }
         // Halfway from baseline down to the minimum, e.g. baseline 0.01 and minimum -0.09 give
         // -0.04.
         double threshold = baseline + .5 * (min - baseline);
         for (leadingEdge=0; leadingEdge < nSamples; leadingEdge++) {
               if (muxSamples[leadingEdge] < threshold) break;
            }
         // the sample before leadingEdge is used, so it can't be 0
         if (leadingEdge==0 || leadingEdge>=nSamples) continue;
         double v0 = muxSamples[leadingEdge-1];
         double v1 = muxSamples[leadingEdge];
         frac = (threshold - v0)/(v1 - v0);
       }
      // The crossing lies (leadingEdge - 1 + frac) bins after the hit time. Bins times sampleWidth
      // ns times 10 gives 0.1 ns, truncated. Example: edge 5, frac 0.25 and 3.3 ns bins add 140.
      fineUTC = utcTimeStamp + 
	  ((long)(((double)leadingEdge -1.0 + frac)*sampleWidth*10.0));
      return;
    } // end infinite loop
  } // end getNextSyncHitTime()
  
  /**
   * Close input stream when done.
   */
  private void finish()
  {
    // Close errors are ignored and processingComplete is set either way, so
    // getLastFullyProcessedTime returns Long.MAX_VALUE from then on.
    try 
    { 
      inStream.close(); 
    }
    catch (IOException e) { }
    processingComplete = true;
  }

  /**
   * Relative difference measured against y, e.g. x=101, y=100 gives 0.01.
   */
  private double fractionalError(double x, double y)
  {
    if (x > y) return (x-y)/y;
    else return (y-x)/y;
  }

  /**
   * Offset added to each good sync hit time.
   */
  private long syncTimeOffset;

  /**
   * This is the thread body, which does the collection of sync board hit
   * times.
   */
  public void run()
  {

    // Flasher mode: every usable hit goes to its own board's array in read order, with no period
    // check.
    if (syncToFlashers) {
      // flasher run: we simply fill the goodTimesArrays with the hit
      // times from the flasher run MB without sorting.
      syncTimeOffset = 0L;
      while (true) {
	try {
	  getNextSyncHitTime();
	}
	catch (EOFException e) {
	  finish();
	  return;
	}
	catch (AbortFlagException e) {
	  finish();
	  return;
	}
	catch (IOException e) {
	  String msg = runSpecifier.runName + "\n" + ".hit stream " + 
	      "read error (other than EOF).\n" + e.getClass()+"\n";
	  if (e.getMessage() != null) {
	      msg += e.getMessage() + "\n";
	  } 
	  errorField.addErrorMessage(msg);
	  finish();
	  return;
	}
	goodTimesArrays[syncMBIDListIndex].add(fineUTC + syncTimeOffset);
      }
    } // end if (syncToFlashers)

    // if we get to this point, this must be a pulser-synced run
    ArrayList first100 = new ArrayList();
    // The offset depends on laser or LED pulser mode. It is added only to stored times and never
    // used in matching.
    if (UWFATPulser.isLaserEnabled(runSpecifier.pulserMode))
      syncTimeOffset = ReferenceBoards.getLaserSyncTimeOffset(syncMBIDList[0]);
    else syncTimeOffset = ReferenceBoards.getLEDSyncTimeOffset(syncMBIDList[0]);
    
    try
    {
      // Buffers up to 100 hits to find the period; end of data just leaves fewer.
      while (first100.size() < 100)
      {
        getNextSyncHitTime();  // can throw EOFException
        first100.add(new Long(fineUTC));
      }
    }
    catch (EOFException e) { }
    catch (AbortFlagException e)
    {
      finish();
      return;
    }
    catch (IOException e)
    {
      errorField.addErrorMessage(runSpecifier.runName + "\n" +
          ".hit stream read error (other than EOF).\n" +
          e.getClass() + "\n" + e.getMessage() + "\n");
      finish();
      return;
    }
    int nSyncHits = first100.size();
    
    // Look for a series of five pulses at the expected fixed period.
    int nSequence = 0;
    double averagePeriod = 0.;
    int iStart = 0;// index into first100 array
    
    // Needs at least six hits: a start hit and five later ones at whole multiples of the period.
    // With fewer hits the loop never runs and the run is reported as failing.
    for (iStart = 0; iStart < 100 && iStart < nSyncHits - 5; iStart++)
    {
      long tStart = ((Long)( first100.get(iStart))).longValue();

      nSequence = 0;
      // Nominal period in 0.1 ns units, e.g. 10 Hz gives 1e9.
      averagePeriod = 1.e10 / runSpecifier.pulserFrequency;
      for (int j = iStart + 1; j < iStart + 100 && j < nSyncHits; j++)
      {
        long tj = ((Long)( first100.get(j))).longValue();
	
        // Nearest whole number of periods since tStart. A hit under half a period away gives 0,
        // making pj infinite or NaN, so it never matches.
        double nPeriods = Math.floor(0.5 + (tj - tStart)/averagePeriod);
        double pj = (tj - tStart)/nPeriods;
        // The very first pulse in the sequence:  Compare its time to the 
        // start of the sequence
        if (nSequence == 0)
        {
          // The first match is checked against the nominal period with 1e-3 tolerance and replaces
          // it. Later hits need 1e-4 against the running mean.
          if (fractionalError(pj,averagePeriod) < .001)
          {
            nSequence++;
            averagePeriod = pj;
          }
        }
        // subsequent pulses:  Compare its time to the current average period
        // and fold it into the average.
        else if (nSequence > 0 && fractionalError(pj,averagePeriod) < .0001)
        {
          // Running mean, e.g. mean 100 over 2 hits plus 100.006 gives 100.002.
          averagePeriod = (averagePeriod * nSequence + pj)/(nSequence+1);
          nSequence++;
        }
        if (nSequence >= 5) break;
      }
      if (nSequence >= 5) break;
    }
    if (nSequence < 5)
    {
      errorField.addErrorMessage(runSpecifier.runName + "\nCould not find at least 5 sync hits with proper timing.\n");
      finish();
      return;
    }
    if (stopper.getAbortFlag())
    {
      finish();
      return;
    }
    syncFrequency = 1.e10 / averagePeriod;

    // Now cycle through the sync hits, including going back to the 
    // beginning of the list from the 100 of them, until the list is 
    // exhausted; then continue beyond the end of the list by reading from 
    // the file.  Compare the time with the last three sync pulse times.  If 
    // it is within a fractional error of 1e-4 of an integral multiple of
    // the average period from one of them, then include it.
    long tLast1 = ((Long)( first100.get(iStart))).longValue();
    goodTimesArrays[0].add(tLast1 + syncTimeOffset);
    long t;
    long tLast2 = tLast1;
    long tLast3 = tLast1;
    double nPeriods = 0., p = 0.;
    int iSaved = iStart + 1;
    while (true)
    {
      if (iSaved<first100.size()) {
         t = ((Long)( first100.get(iSaved++))).longValue();
      } else {
          try { getNextSyncHitTime(); t = fineUTC; }
          catch (EOFException e) { finish(); return; }
          catch (AbortFlagException e) { finish(); return; }
          catch (IOException e)
          {
            String msg = runSpecifier.runName + "\n" + ".hit stream " + 
                "read error (other than EOF).\n" + e.getClass()+"\n";
            if (e.getMessage() != null)
              {
                msg += e.getMessage() + "\n";
              } 
            errorField.addErrorMessage(msg);
            finish();
            return;
          }
      }

      // A hit is kept if it lies within 1e-4 of a whole number of periods from any of the last
      // three hits, so up to two stray hits in a row do not break the chain.
      nPeriods = Math.floor(0.5 + (t - tLast1)/averagePeriod);
      p = (t - tLast1)/nPeriods;
      if (fractionalError(p,averagePeriod) < .0001)
      {
        goodTimesArrays[0].add(t + syncTimeOffset);
      }
      else
      {
        nPeriods = Math.floor(0.5 + (t - tLast2)/averagePeriod);
        p = (t - tLast2)/nPeriods;
        if (fractionalError(p,averagePeriod) < .0001)
        {
          goodTimesArrays[0].add(t + syncTimeOffset);
        }
        else
        {
          nPeriods = Math.floor(0.5 + (t - tLast3)/averagePeriod);
          p = (t - tLast3)/nPeriods;
          if (fractionalError(p,averagePeriod) < .0001)
          {
            goodTimesArrays[0].add(t + syncTimeOffset);
          }
        }
      }
      // The three references shift on every hit, kept or not.
      tLast3 = tLast2;
      tLast2 = tLast1;
      tLast1 = t;
    } // end while (true)
  } // end run() method
  
  /**
   * Thrown when the stopper's abort flag is seen, which is checked once per record read.
   */
  static class AbortFlagException extends Exception { 
      private final SyncHitReader outer;

      AbortFlagException(SyncHitReader outer)
      {
          this.outer = outer;
      }
  }
} // End of class
