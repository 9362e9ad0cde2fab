/*
 * Two-subset list of per-chip peak charges whose offset expresses the chip's ATWD baseline on the
 * same charge scale, so the baseline can be applied as a shift.
 */
package icecube.display;

class PeakChargeList extends IntegerListArray {

   CalibratedDOM cal;

   public PeakChargeList(
    CalibratedDOM cal, String title, RunSet.RunSpecifier runSpecifier)
   {
      // Two subsets, for chip indices 0 and 1.
      super(title, runSpecifier, 2);
      scaleFactor = .005;
      this.cal = cal;
   }


   public double  getOffset(int chip) {

      Double baseline = (cal == null) ? null : cal.baselineTracker.getATWDBaseline(chip, 0);

      if (baseline == null) {
         return 0;
      }

      // Baseline voltage times the window length (bins times seconds per bin) over resistance is a
      // charge in coulombs; dividing by the electron charge and PMT gain puts it in SPE.
      return -baseline.doubleValue() * CalibratedDOM.CHARGE_WINDOW * cal.getSecondsPerBin(chip) /
       CalibratedDOM.OHMS / CalibratedDOM.ELECTRON_CHARGE / cal.getPMTGain();
   }
}
