package icecube.display;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps per-DOM running sums of monitoring points so averages can be read back per run set or per
 * run specifier.
 */
public class MonAverageCollector extends MonCollector {


   public MonAverageCollector(RunSet runSet) {
      super(runSet);
   }


   protected DataList  newDataList(Long mbid, String title,
                                   RunSet.RunSpecifier runSpecifier)
   {
      return new MonAverageData(title, runSpecifier);
   }


   public void  processOneRecord(Long mbid, MonStreamReader.Point p) {

      //only the data lists stored under sync mbid zero are used...

      Map dataListMap = (Map) currentSyncMBIDMap.get(new Long(0));

      MonAverageData monAverageData =
       (MonAverageData) dataListMap.get(mbid);

      // Points from mbids with no data list are dropped.
      if (monAverageData == null) {
         return;
      }
      monAverageData.add(p);
   }


   //combined all the averages data appropriate for the date sources
   //essentially created a virtual single average data

   public MonAverageData  getAverage(Long mbid) {
      // A fresh accumulator is built on each call, so repeated calls never double-count. The
      // stored lists are only read.
      MonAverageData combinedMonAverageData = new MonAverageData(null, null);

      SourceList sourceList = new SourceList(runSet);
      Collection dataLists = getDataLists(sourceList, mbid);
      Iterator it = dataLists.iterator();
      while (it.hasNext()) { //loop thru all runsets, just to be safe...
         DataList dataList = (DataList)  it.next();
         // Lists of any other type are skipped.
         if (dataList instanceof MonAverageData) {
            combinedMonAverageData.add((MonAverageData) dataList);
         }
      }

      return combinedMonAverageData;
   }


   public MonAverageData  getAverage(Long mbid,
                                     RunSet.RunSpecifier runSpecifier)
   {

      MonAverageData combinedMonAverageData = new MonAverageData(null, null);

      SourceList sourceList = new SourceList(runSpecifier);
      Collection dataLists = getDataLists(sourceList, mbid);
      Iterator it = dataLists.iterator();
      while (it.hasNext()) { //loop thru all runsets, just to be safe...
         DataList dataList = (DataList)  it.next();
         if (dataList instanceof MonAverageData) {
            combinedMonAverageData.add((MonAverageData) dataList);
         }
      }
      return combinedMonAverageData;
   }


   //returns null if no current average temperature..

   public Double  getAverageTemp(
    Long mbid, RunSet.RunSpecifier runSpecifier) {

      MonAverageData monAverageData = getAverage(mbid, runSpecifier);

      // Without this check the sums would be divided by zero records, giving NaN.
      if (monAverageData.getNRecords() == 0) {
         return null;
      } else {
         return new Double(monAverageData.getTemperature());
      }
   }
}
