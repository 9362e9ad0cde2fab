/*
 * Feeds calibrated hits into per-chip peak-charge lists. For each event it finds the
 * PeakChargeList of the hit's DOM under the current sync board and drops hits without peak
 * information. When the sync board is nonzero, it also keeps only hits whose corrected time lies
 * within 100 ns of the sync time. The lookup is cached by the last (mbid, syncMBID) pair, so runs
 * of events from the same pair skip the map searches.
 */
package icecube.display;

import java.util.Map;

public class  PeakChargeCollector extends HitCollector {

   /**
    * Result of the latest lookup, valid only for lastMBID and lastSyncMBID; null means events for
    * that pair are ignored.
    */
   private PeakChargeList peakChargeList;

   public PeakChargeCollector(RunSet runSet) {
      super(runSet);
   }


   protected DataList  newDataList(Long mbid, String title,
                                   RunSet.RunSpecifier runSpecifier)
   {
      return new PeakChargeList(
       (CalibratedDOM) calDOMs.get(mbid), title, runSpecifier);
   }


   public void  processOneEvent(
    Long mbid, Long syncMBID,
    long utcTimeStamp, long syncTime, CalibratedDOM.HitData hitData)
   {
      if (hitData == null) {
         return;
      }


      // A change in either id re-reads the maps; a missing sync entry or DOM entry leaves the list
      // null.
      if (!mbid.equals(lastMBID) || !syncMBID.equals(lastSyncMBID)) {
         lastMBID = mbid;
         lastSyncMBID = syncMBID;

         Map dataListMap = (Map) currentSyncMBIDMap.get(syncMBID);
         peakChargeList = (dataListMap == null) ? null : (PeakChargeList)
          dataListMap.get(mbid);
      }
      if (peakChargeList == null) {
         return;
      }


      CalibratedDOM.PeakInfo peakInfo = hitData.getPeakInfo(0);
      if (peakInfo == null) {
         return;
      }


      //now, try to only put the hit in if its fine time is within 100
      //of the sync...this is skipped for sync mbid=zero (real DOM
      //timestamps used)

      if (syncMBID.longValue() != 0) {

         long fineUTC = utcTimeStamp + peakInfo.tSPE;

         //correct non-sync, unknown boards for PMT transit time beyond 60 ns
         if (!runSpecifier.syncMBIDs.contains(mbid)
          && !ReferenceBoards.isKnown(mbid)) {

            double nominalPMTTransitTime
             = hitData.getCalibratedDOM().getNominalPMTTransitTime();

            // The 1e10 factor turns seconds into the timestamp's 0.1 ns ticks: a 70 ns transit
            // time removes 1e10*10e-9 = 100 ticks.
            fineUTC -= (long)
             (1e10 * (nominalPMTTransitTime - 60e-9));
         }


         // Ticks times 0.1 gives nanoseconds, so an offset of 500 ticks (50 ns) is kept and one of
         // 1500 ticks (150 ns) is dropped.
         double dt = (.1 * (fineUTC - syncTime));
         if (dt < -100 || +100 < dt) {
            return;
         }
      }

      // The chip number selects which of the list's two subsets receives the charge.
      peakChargeList.add(hitData.getChip(), peakInfo.peakCharge);
   }
}
