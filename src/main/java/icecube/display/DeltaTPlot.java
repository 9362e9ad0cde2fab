/*
 * Δt histogram panel for a DOM, reading DeltaTList data and labelling its x axis as hit minus sync
 * time in nsec; defaults put a fixed zero lower count and an automatic upper count.
 */
package icecube.display;

class DeltaTPlot extends DOMHistogramPlot {

    public String getSubclassDescriptiveName() { return "Δt Histogram"; }

    public DrawingDetails getSubclassDefaultDetails() {
        Details details = new Details();
        details.title = "Δt Histogram";
        // 100 bins over the 100 nsec range from -30 to 70 make each bin 1 nsec wide.
        details.nBins = 100;    
        details.xMin = -30.0;
        details.xMax = 70.0;
        details.nMin = 0.0;
        details.nMax = 10.0;
        details.nMinAuto = false;
        details.nMaxAuto = true;
        details.showN = true;
        return details;
    }

    public DeltaTPlot(Long mbid, DrawingDetails drawingDetails, 
                      DOMPanelFormat domPanelFormat) {

        super(mbid, drawingDetails, domPanelFormat);
        // Sets the y-axis scale factor to 1000 and names DeltaTList as the data list class.
        yAxisScaleFactor = 1000.0;
        dataListClass = DeltaTList.class;
    }

    @Override
    protected String getXAxisTitle(DOMHistogramPlot.Details details) {
        return "Δt (hit-sync), nsec";
    }

    @Override
    protected String getXValueName(DOMHistogramPlot.Details details) {
        return "Δt";
    }

    @Override
    protected String getXValueUnitName(DOMHistogramPlot.Details details) {
        return "nsec";
    }

}
