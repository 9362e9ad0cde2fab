/*
 * Keeps running sums of SPE rate, temperature, pressure and PMT high voltage plus a record count,
 * and computes each average only on request as a sum divided by the count. add(Point) takes single
 * points and add(MonAverageData) merges whole accumulations. After either one, every registered
 * listener is notified. The members that read or change the sums are synchronized, so a reader
 * sees sums and count that match.
 */
package icecube.display;

//average of everything over set of runs

public class MonAverageData extends DataList {

   //only sums are kept, averages are computed on request.

   private double  speRateSum;
   private double  temperatureSum;
   private double  pressureSum;
   private double  pmtHVSum;
   private int nRecords;


   public synchronized int  getNRecords() { return nRecords; }
   /**
    * With no records each getter computes 0.0/0 and returns NaN, which is why getAverageTemp in
    * MonAverageCollector checks getNRecords first.
    */
   public synchronized double  getSPERate() { return speRateSum / nRecords; }
   public synchronized double  getTemperature() { return temperatureSum /
                                                         nRecords;}
   public synchronized double  getPressure() { return pressureSum /
                                                      nRecords; }
   public synchronized double  getPMTHV() { return pmtHVSum / nRecords; }


   /**
    * Merging sums and counts gives a record-weighted average: 2 records summing 40 degrees plus 1
    * record of 10 give 50/3, about 16.7, not the mean of 20 and 10.
    */
   public synchronized void  add(MonAverageData other) {
      speRateSum += other.speRateSum;

      temperatureSum += other.temperatureSum;
      pressureSum += other.pressureSum;
      pmtHVSum += other.pmtHVSum;

      nRecords += other.nRecords;

      // listeners and identifiers are parallel arrays; each listener receives its own identifier
      // with a null value as notice of the change.
      for (int i = 0; i < listeners.length; i++) {
         listeners[i].add(identifiers[i], null);
      }
   }



   public synchronized void  add(MonStreamReader.Point p) {
      nRecords++;
      speRateSum += p.speRate;

      temperatureSum += p.temperature;
      pressureSum += p.pressure;
      pmtHVSum += p.pmtHV;

      for (int i = 0; i < listeners.length; i++) {
         listeners[i].add(identifiers[i], null);
      }
   }



   public synchronized void  refreshListener(DataList.Listener listener,
                                        Object identifier)
   { listener.add(identifier, null); }



   public MonAverageData(String title, RunSet.RunSpecifier runSpecifier) {
      super(title, runSpecifier);
   }


   /**
    * Sums and count are reset together so averages restart from empty; no listener is notified
    * here.
    */
   public synchronized void  clearStoredData() {
      speRateSum = 0.0;
      temperatureSum = 0.0;
      pressureSum = 0.0;
      pmtHVSum = 0.0;
      nRecords = 0;
   }
}
