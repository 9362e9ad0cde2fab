/*
 * Keeps a fixed array of histograms, addressed by index, as a DataList whose listeners are told
 * that something changed rather than given values. Histograms are installed with setHistogramList
 * or setHistogram, filled through add or addNTuple, and read back with getHistogram, getContents
 * and getContentSum. Every method is synchronized on the list, so fills and reads never
 * interleave. Each fill sends every registered listener its identifier with a null value, and
 * listeners then query the histograms themselves.
 */
package icecube.display;

public class FixedHistogramList extends DataList
{
    // The following should only be used internally
    private Histogram[] histogramList = new Histogram[0];

    public FixedHistogramList(
        String title, RunSet.RunSpecifier runSpecifier
    )
    {
        super(title, runSpecifier);
    }

    /**
     * Checked exception for any failure in a histogram's content accessors; it carries the list it
     * came from.
     */
    public static class Failure extends Exception {
        private final FixedHistogramList list;
        public Failure(FixedHistogramList list, String msg)
        {
            super(msg);
            this.list = list;
        }
    }

    public synchronized void setHistogramList(Histogram[] histogramList)
    {
        // Keeps the given array itself, so later setHistogram calls write into the caller's array.
        this.histogramList = histogramList;
    }

    public synchronized void setHistogram(int histIndex, Histogram hist)
    {
        histogramList[histIndex] = hist;
    }

    /***********************************************************************/
    /**
     * <p>
     * Rebinned histogram.
     * </p>
     *
     * @param   histIndex - index of the histogram in the list.
     * @param   newXMin - minimum x-value for rebinned histogram.
     * @param   newXMax - maximum x-value for rebinned histogram.
     * @param   nBinsCombined - number of bins combined to form each bin of the
     *      new rebinned histogram.
     * @param   factor - factor passed on to the rebinning.
     *
     * @return  A new Histogram, or null if no histogram is present at histIndex.
     */
    public synchronized Histogram getHistogram(
        int histIndex,
        double newXMin,
        double newXMax,
        int nBinsCombined,
        double factor
    )
    {
        // An empty slot gives null; otherwise the result of rebinning the stored histogram is
        // returned.
        if (histogramList[histIndex] == null) return null;
        return histogramList[histIndex].rebin(
            newXMin, newXMax, nBinsCombined, factor);
    }

    public synchronized boolean isHistogramPresent(int histIndex)
    {
        return histogramList[histIndex] != null;
    }

    public synchronized double getContentSum(int i, int j, int histIndex)
        throws Failure
    {
        Histogram h = histogramList[histIndex];
        // An empty slot reads as zero content rather than failing; any exception from the
        // histogram is rethrown as Failure.
        if (h == null) return 0.0;
        try {
            return histogramList[histIndex].getContentSum(i, j);
        } catch (Exception e) {
            throw new Failure(this, 
                "h.getContentSum returned Exception\n" + e.getMessage());
        }
    }

    public synchronized double getContents(int i, int histIndex) throws Failure
    {
        Histogram h = histogramList[histIndex];
        if (h == null) return 0.0;
        try {
            return histogramList[histIndex].getContents(i);
        } catch (Exception e) {
            throw new Failure(this, 
                "h.getContentSum returned Exception\n" + e.getMessage());
        }
    }

    public synchronized void add(double x, int histIndex)
    {
        histogramList[histIndex].increment(x);
        for (int i=0; i<listeners.length; ++i) {
            // The null value only signals a change; listeners read the histograms for the data.
            listeners[i].add(identifiers[i], null);
        }
    }

    public synchronized void add(double[] xValues, int histIndex)
    {
        histogramList[histIndex].increment(xValues);
        for (int i=0; i<listeners.length; ++i) {
            listeners[i].add(identifiers[i], null);
        }
    }

    public synchronized void addNTuple(double[] xValues)
    {
        // An ntuple carries one value per histogram, value i going into histogram i, so every slot
        // must hold a histogram.
        if (xValues.length != histogramList.length) {
            throw new IllegalArgumentException(
                "Incorrect number of elements in ntuple.");
        }
        for (int i=histogramList.length-1; i>=0; --i) {
            histogramList[i].increment(xValues[i]);
        }
        for (int i=0; i<listeners.length; ++i) {
            listeners[i].add(identifiers[i], null);
        }
    }

    public synchronized void refreshListener(
        DataList.Listener listener, Object identifier
    )
    {
        // A refresh is a single null notification rather than a replay of stored values; the
        // listener then reads the current histograms.
        listener.add(identifier, null);
    }

    public synchronized void clearStoredData()
    {
        for (int i=0; i<histogramList.length; ++i) {
            // Empties the bins of each histogram but keeps the histograms and the array in place.
            histogramList[i].resetBins();
        }
    }
}
