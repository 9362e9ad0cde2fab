/*
 * Two-subset list of per-chip peak voltages in millivolts, whose offset is the chip's ATWD
 * baseline, negated and converted to millivolts.
 */
package icecube.display;

class PeakInfoList extends IntegerListArray {

   CalibratedDOM cal;

   public PeakInfoList(String title, RunSet.RunSpecifier runSpecifier,
                       CalibratedDOM cal)
   {
      super(title, runSpecifier, 2);
      scaleFactor = .01;
      this.cal = cal;
   }


   public double  getOffset(int chip) {

      Double baseline = (cal == null) ? null : cal.baselineTracker.getATWDBaseline(chip, 0);

      // Without a calibration or a known baseline the offset is 0, leaving values unshifted.
      if (baseline == null) {
         return 0;
      }

      //1000 is to convert volts to mV...
      return -1000 * baseline.doubleValue();
   }
}
