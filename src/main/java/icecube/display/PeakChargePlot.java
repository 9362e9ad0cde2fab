/*
 * Configures the generic DOM histogram for the chip charges held in PeakChargeList. It labels the
 * axis and values in SPE and supplies default drawing details. Its two-element histogram array
 * matches the list's two chip subsets.
 */
package icecube.display;

class PeakChargePlot extends DOMHistogramPlot {

   public PeakChargePlot(
    Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat)
   {
      super(mbid, drawingDetails, domPanelFormat);
      yAxisScaleFactor = 1e3;
      useHistogramArray = true;
      // Two histograms, one for each subset PeakChargeList is built with.
      histogramArraySize = 2;


      dataListClass = PeakChargeList.class;
   }


   public String  getSubclassDescriptiveName() { return "Ch0 Charge Hist"; }


   protected String  getXAxisTitle(DOMHistogramPlot.Details details)
   { return "Ch.0 charge, SPE"; }
   protected String  getXValueName(DOMHistogramPlot.Details details)
   { return "Charge"; }
   protected String  getXValueUnitName(DOMHistogramPlot.Details details)
   { return "SPE"; }


   public DrawingDetails  getSubclassDefaultDetails() {
      Details details = new Details();

      details.title = "Ch.0 Charge Histogram";

      // 50 bins spanning 0 to 2 SPE makes each bin 0.04 SPE wide.
      details.nBins = 50;
      details.xMin = 0.0;
      details.xMax = 2.0;

      details.fitParametersDigits = 2;
      details.nMin = 0.;
      details.nMax = 10.;

      // The count axis keeps its floor fixed at 0 while its ceiling is flagged automatic.
      details.nMinAuto = false;
      details.nMaxAuto = true;
      details.showN = true;

      details.fitThreshold = 0.7;

      return details;
   }
}
