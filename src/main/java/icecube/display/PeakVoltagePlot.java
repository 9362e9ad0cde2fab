/*
 * Configures the generic DOM histogram for the chip peak voltages held in PeakInfoList. It labels
 * the axis and values in mV and supplies default drawing details. Its two-element histogram array
 * matches the list's two chip subsets.
 */
package icecube.display;

class PeakVoltagePlot extends DOMHistogramPlot {

   public PeakVoltagePlot(
    Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat)
   {
      super(mbid, drawingDetails, domPanelFormat);
      yAxisScaleFactor = 1e3;
      useHistogramArray = true;
      // Two histograms, one for each subset PeakInfoList is built with.
      histogramArraySize = 2;

      dataListClass = PeakInfoList.class;
   }


   public String  getSubclassDescriptiveName() { return "Ch0 Peak Hist"; }


   protected String  getXAxisTitle(DOMHistogramPlot.Details details)
   { return "Ch.0 peak, mV"; }
   protected String  getXValueName(DOMHistogramPlot.Details details)
   { return "Peak"; }
   protected String  getXValueUnitName(DOMHistogramPlot.Details details)
   { return "mV"; }


   public DrawingDetails  getSubclassDefaultDetails() {
      Details details = new Details();

      details.title = "Ch.0 Peak Histogram";

      // 50 bins spanning 0 to 10 mV makes each bin 0.2 mV wide.
      details.nBins = 50;
      details.xMin = 0.0;
      details.xMax = 10.0;

      // Fit results are shown with one digit, against two for the charge histogram's narrower
      // range.
      details.fitParametersDigits = 1;
      details.nMin = 0.;
      details.nMax = 10.;

      details.nMinAuto = false;
      details.nMaxAuto = true;
      details.showN = true;

      details.fitThreshold = 0.7;

      return details;
   }
}
