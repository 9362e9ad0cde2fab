/*
 * Decodes a stream of binary hit records, gives each hit a calibrated UTC time and an optional
 * sync reference time, and hands each accepted hit to a list of HitCollectors. processFile reads
 * records until end of stream or abort, caching per DOM its calibration, hit buffer, time
 * calibration and search cursors, and skipping DOMs that lack calibration. When a SyncHitReader is
 * given, it waits for that reader to get ahead of each hit, matches the hit against the reader's
 * pulser or flasher times, and can drop hits outside the dtMax window. nBytesRead counts the bytes
 * of complete records consumed so far.
 */
package icecube.display;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class HitStreamReader
{
    /**
     * stopper is checked before each record; once its abort flag is set, processing ends after the
     * current record.
     */
    public HitStreamReader(Stopper aStopper)
    { stopper = aStopper; }

    Stopper stopper;
    /**
     * Reset to zero by each processFile call and increased by each complete record's full length,
     * header included.
     */
    public long nBytesRead;

    /**
     * Each record is a 32-byte header, with the record length at offset 0 and the DOM id at offset
     * 8, followed by reclen-32 payload bytes. Reading stops at end of stream, also inside a record,
     * or when the stopper's abort flag is set. Any IOException is rethrown with its class and
     * message.
     */
    public void processFile(
        RunSet.RunSpecifier runSpecifier,
        InputStream inStream,
        HashMap calDOMs,
        HashMap tcalSeriesMap,
        SyncHitReader syncHitReader,
        long dtMax,
        HitCollector[] collectorList
    ) throws IOException
    {
        byte[] headerBytes = new byte[32];
        ByteBuffer headerBuf = ByteBuffer.wrap(headerBytes);
        int reclen;
        long mbid;

        Map hitDataMap = new HashMap();

        int nSyncMBIDs = syncHitReader == null ? 0
            : syncHitReader.syncMBIDList.length;
        // Per-DOM arrays are sized for at most 5000 distinct DOM ids in one stream; listIndex
        // numbers DOMs in order of first appearance and indexes these arrays.
        final int RB_LENGTH = 5000;
        int[] nEventsList = new int[RB_LENGTH];
        int mbidListLength = 0;
        // Maps a DOM id to its listIndex.
        HashMap mbidListMap = new HashMap();
        // subscripts: nSyncMBIDs, mbidListLength
        int[][] syncIndexList = new int[nSyncMBIDs][];
        // For each sync source and DOM, the position in that source's sync times where the last
        // search stopped; since it only moves forward, a DOM's later hits resume from there
        // instead of rescanning.
        for (int i=0; i<nSyncMBIDs; ++i) {
            syncIndexList[i] = new int[RB_LENGTH];
        }

        // Outside flasher mode the reference is the first sync id; in flasher mode it starts at 0
        // and is set per hit to whichever flasher matched.
        long syncMBID = 0L;
        if (syncHitReader != null && !syncHitReader.syncToFlashers) {
            syncMBID = syncHitReader.syncMBIDList[0];
        }
        long lastFullyProcessedTime = 0;
        long refPMTMBID = 0L;
        long refPMTTimeOffset = 0L;
        long syncTimeOffset = 0L;

        // Offsets apply only when the reference is a known sync board; the laser offset takes
        // precedence over the LED one, and the board's reference PMT gets its own offset.
        if (ReferenceBoards.isSyncBoard(syncMBID)) {
            refPMTMBID = ReferenceBoards.getRefPMTMBID(syncMBID);

            if (UWFATPulser.isLaserEnabled(runSpecifier.pulserMode)) {
                syncTimeOffset = ReferenceBoards.getLaserSyncTimeOffset(syncMBID);
            } else if (UWFATPulser.isLEDEnabled(runSpecifier.pulserMode)) {
                syncTimeOffset = ReferenceBoards.getLEDSyncTimeOffset(syncMBID);
            }
            refPMTTimeOffset = ReferenceBoards.getRefPMTTimeOffset(syncMBID);
        }

        // state for the most recently seen DOM
        long lastMBID = 0L;
        Long mbidLong = null;

        // These belong to lastMBID and are looked up again only when a record comes from a
        // different DOM, so runs of records from one DOM skip the map lookups.
        CalibratedDOM cal = null;
        CalibratedDOM.HitData hitData = null;
        TcalSeries tcalSeries = null;
        int listIndex = -1;

        nBytesRead = 0L;
        try
        {
            // Each pass consumes one record; a header or payload shorter than requested is taken
            // as end of stream and quietly ends the loop, discarding the partial record.
            while (!stopper.getAbortFlag())
            {
                // reading header
                if (inStream.readNBytes(headerBytes, 0, 32) < 32) break;
                // Fields are read big-endian, the ByteBuffer default.
                reclen = headerBuf.getInt(0);
                mbid = headerBuf.getLong(8);

                // A length under 80 ends the whole stream with an error rather than skipping the
                // record.
                if (reclen < 80)
                    throw new IOException("\nBad record length = " + reclen);

                byte[] bytes = new byte[reclen - 32];
                if (inStream.readNBytes(bytes, 0, reclen-32) < reclen-32) break;
                ByteBuffer buf = ByteBuffer.wrap(bytes);
                nBytesRead += reclen;

                if (mbid != lastMBID)
                {
                    // did not read same DOM on previous iteration
                    lastMBID = mbid;
                    mbidLong = new Long(mbid);
                    cal = (CalibratedDOM)calDOMs.get(mbidLong);
                    hitData = (CalibratedDOM.HitData)hitDataMap.get(mbidLong);
                    // One HitData per DOM, made on first need and refilled by useBuf for each of
                    // that DOM's hits.
                    if (hitData == null && cal != null) {
                        hitData = cal.newHitData();
                        hitDataMap.put(mbidLong, hitData);
                    }
                    tcalSeries = (TcalSeries)tcalSeriesMap.get(mbidLong);
                    Integer ix = (Integer)mbidListMap.get(mbidLong);
                    if (ix == null) {
                        listIndex = mbidListLength++;
                        mbidListMap.put(mbidLong, new Integer(listIndex));
                        for (int i=0; i<nSyncMBIDs; ++i) {
                            syncIndexList[i][listIndex] = 0;
                        }
                        // hit counter used to skip the first 10 hits
                        // of this DOM
                        nEventsList[listIndex] = 0;
                    }
                    else listIndex = ix.intValue();
                }
                if (cal == null || tcalSeries == null)
                {
                    // missing calibration, skip this DOM
                    continue;
                }
                // Counts only records that got past the calibration check; counter values 0 to 9
                // are dropped, so the eleventh such record of a DOM is the first processed.
                if (nEventsList[listIndex]++ < 10) continue;
               
                // Every counted record past the tenth feeds the baseline tracker, before its
                // format is checked.
                cal.baselineTracker.add(buf);

                long domTime = 0;
                long utcTimeStamp = 0;
               
                // at this point, we are finally ready to read in the hit
                int fmtId = buf.getShort(2);

                if (fmtId == 2 || fmtId == 1)
                {
                    // domTime is the low 48 bits of the payload long at offset 8, times 250; e.g.
                    // a count of 4 gives 1000. A negative UTC time from the time calibration means
                    // the hit cannot be placed, and it is skipped.
                    domTime = (buf.getLong(8) & 0xffffffffffffL) * 250L;

                    utcTimeStamp = tcalSeries.getUniversalTime(domTime);
                    if (utcTimeStamp < 0) continue;
                
                    long syncTime = -1;
                    if (syncHitReader != null) {
                        // Blocks until the sync reader has fully processed past utcTimeStamp +
                        // dtMax or has finished, polling every 500 ms. lastFullyProcessedTime
                        // persists across hits, so once the reader is far enough ahead, later hits
                        // skip the wait until their times catch up.
                        while (
                            !syncHitReader.processingComplete &&
                            lastFullyProcessedTime <= utcTimeStamp + dtMax
                        ) {
                            // wait while sync hit reader catches up
                            lastFullyProcessedTime =
                                syncHitReader.getLastFullyProcessedTime();
                            if (lastFullyProcessedTime > utcTimeStamp + dtMax)
                                break;
                            synchronized (this) {
                            try {
                                // The timed wait serves as a sleep; an interrupt is swallowed and
                                // polling goes on.
                                this.wait(500);
                            } catch (InterruptedException e) {}
                            }
                        }
                        if (syncHitReader.syncToPulser) {
                            LongArray syncTimes = syncHitReader.goodTimesArrays[0];
                            double syncFrequency = syncHitReader.syncFrequency;
                            // Needs two times so that i1 and i1+1 bracket the hit; the cursor
                            // advances while the next time is before the hit but stops at size-2
                            // so i1+1 stays valid, which puts a hit after the last time in the
                            // final interval.
                            if (syncTimes.size() >= 2) {
                                int i1 = syncIndexList[0][listIndex];
                                while (
                                    i1 < syncTimes.size() - 2 &&
                                    syncTimes.get(i1+1) < utcTimeStamp
                                ) ++i1;
                                syncIndexList[0][listIndex] = i1;
                                // compute a sync flashing time for this DOM to
                                // use as time offset
                                double dtSync = syncTimes.get(i1+1) -
                                    syncTimes.get(i1);
                                double precisePeriod;
                                // The gap between bracketing times may span several pulser
                                // periods, so it is divided by the rounded period count: dtSync =
                                // 3e10 with syncFrequency = 1 gives floor(0.5 + 3) = 3 and a
                                // period of 1e10. A frequency of zero or less uses the whole gap.
                                if (syncFrequency > 0.) {
                                    precisePeriod = dtSync / 
                                        Math.floor( .5 + dtSync*1.e-10*syncFrequency);
                                }
                                else {
                                    precisePeriod = dtSync;
                                }
                                // The hit is snapped to the nearest whole period after
                                // syncTimes[i1]: with period 1e10 and dtDOM = 1.2e10, floor(0.5 +
                                // 1.2) = 1, so syncTime = syncTimes[i1] + 1e10.
                                double dtDOM = utcTimeStamp - syncTimes.get(i1);
                                syncTime = syncTimes.get(i1) + (long)
                                    ( precisePeriod * Math.floor( .5 + dtDOM / precisePeriod));
                                // reject sync times outside the neighbouring
                                // sync intervals
                                if (syncTime < syncTimes.get(i1) - dtSync ||
                                    syncTime > syncTimes.get(i1+1) + dtSync)
                                    syncTime = -1;
                            }
                        }
                        else if (syncHitReader.syncToFlashers)
                        {
                            // Each flasher offers the closer of its two sync times that bracket
                            // the hit.
                            for (int iFlasher=0; iFlasher<nSyncMBIDs; ++iFlasher)
                            {
                                LongArray syncTimes = syncHitReader.goodTimesArrays[iFlasher];

                                if (syncTimes.size() >= 2) {

                                    // check all flashers, pick time
                                    // closest to utc time

                                    int i1 = syncIndexList[iFlasher][listIndex];

                                    while (
                                        i1 < syncTimes.size() - 2 &&
                                        syncTimes.get(i1+1) < utcTimeStamp
                                    ) ++i1;
                                    syncIndexList[iFlasher][listIndex] = i1;

                                    long dt1 = utcTimeStamp - syncTimes.get(i1);
                                    long absdt1 = dt1 > 0 ? dt1 : -dt1;
                                    long dt2 = utcTimeStamp - syncTimes.get(i1+1);
                                    long absdt2 = dt2 > 0 ? dt2 : -dt2;
                                    long bestTime = (absdt1 < absdt2)
                                        ? syncTimes.get(i1) : syncTimes.get(i1+1);
                                    // With a window, the hit must fall within ±dtMax of exactly
                                    // one flasher: the first flasher inside sets syncTime and
                                    // syncMBID, and a second makes the hit ambiguous, setting
                                    // syncTime to -1 and ending the search.
                                    if (dtMax >= 0) {
                                        // hit must be within dtMax
                                        // window of flasher time
                                        long dtBest = utcTimeStamp - bestTime;
                                        if (dtBest > dtMax ||
                                            dtBest < -dtMax) continue;
                                        if (dtMax >= 0) {
                                            if (syncTime == -1) {
                                                syncTime = bestTime;
                                                syncMBID = syncHitReader.syncMBIDList[iFlasher];
                                            }
                                            else {
                                                // This hit already found in
                                                // dtMax window of another flasher time,
                                                // so omit it
                                                syncTime = -1;
                                                break;
                                            }
                                        }
                                        else {
                                            syncTime = bestTime;
                                            syncMBID = syncHitReader.syncMBIDList[iFlasher];
                                        }
                                    }
                                    else {
                                        // Without a window (negative dtMax), the flasher whose
                                        // time lies nearest the hit wins.
                                        long dtBest = utcTimeStamp - bestTime;
                                        if (dtBest < 0) dtBest = -dtBest;
                                        if (syncTime == -1) {
                                            syncTime = bestTime;
                                            syncMBID = syncHitReader.syncMBIDList[iFlasher];
                                            continue;
                                        }
                                        long dtPrevious = utcTimeStamp - syncTime;
                                        if (dtPrevious < 0) dtPrevious = -dtPrevious;
                                        if (dtPrevious > dtBest) {
                                            // current hit is better timewise than
                                            // previous best
                                            syncTime = bestTime;
                                            syncMBID = syncHitReader.syncMBIDList[iFlasher];
                                        }
                                    }
                                }
                            }
                        }
                        // Drops the hit if no sync time was accepted or its UTC time lies outside
                        // ±dtMax of it; a negative dtMax skips this check.
                        if (dtMax >= 0) {
                            // check that utc time is within dtMax
                            // window of best sync board time.
                            if (syncTime < 0 || utcTimeStamp < 0) continue;
                            long dt = utcTimeStamp - syncTime;
                            if (dt > dtMax || dt < -dtMax) continue;
                        }
                    }
                    // at this point, we have good time offset syncTime
                    // for this reference DOM

                    Long syncMBIDLong = new Long(syncMBID);
                    // The sync board and its reference PMT are shifted by their own offsets; other
                    // DOMs keep syncTime unchanged, and without a sync reader it stays -1.
                    if (mbid == syncMBID) {
                        // reference for sync board will be at
                        // time syncTimeOffset
                        syncTime -= syncTimeOffset;
                    }
                    else if (mbid == refPMTMBID) {
                        // reference for reference PMT will be at
                        // time refPMTTimeOffset
                        syncTime -= refPMTTimeOffset;
                    }
                    // There is no automatic reference for other
                    // DOMs, so they just use syncTime as reference
                  
                    hitData.useBuf(buf);
                    // Each collector in array order gets the same HitData, which the DOM's next
                    // record will refill.
                    for (int i=0; i<collectorList.length; ++i) {
                        collectorList[i].processOneEvent(
                            mbidLong, syncMBIDLong,
                            utcTimeStamp, syncTime, hitData);
                    }
                } // fmt == 1 or 2 loop
                else {
                    // Any format id other than 1 or 2 ends the whole stream with an error.
                    throw new IOException(
                        "\nBad format ID or byte order not BIG_ENDIAN, fmt ID="
                        + fmtId + "\n");
                }
            }
        }
        catch (IOException e)
        {
            // IOExceptions from the loop, including the record-length and format errors above, are
            // rethrown with the original class name added to the message; the original exception
            // is not attached as a cause.
            throw new IOException(
            "\nHit stream read error (other than EOF).\n"
                + e.getClass() + "\n" + e.getMessage());
        }
    }
}
