/*
 * Keeps nSubsets independent integer lists, each quantized by the shared scaleFactor in the same
 * way as IntegerList. Listeners are notified with an array that holds one value, in the slot of
 * the subset it belongs to.
 */
package icecube.display;

public class IntegerListArray extends NumberListArray
{
    public double scaleFactor = 1.0;
    private int nSubsets;

    private int blockSize = 5000;
    private int[] allocationList;

    private int[][] sList;
    private int[] nList;

    public IntegerListArray(
        String title, RunSet.RunSpecifier runSpecifier, int nSubsets)
    {
        super(title, runSpecifier);
        this.nSubsets = nSubsets;
        // Each subset starts empty, and its array grows in blocks of 5000 on demand.
        sList = new int[nSubsets][0];
        nList = new int[nSubsets];
        allocationList = new int[nSubsets];
        for (int subset=0; subset<nSubsets; ++subset) {
            allocationList[subset] = 0;
        }
    }

    public IntegerListArray(
        String title,
        RunSet.RunSpecifier runSpecifier,
        int nSubsets,
        double scaleFactor
    )
    {
        this(title, runSpecifier, nSubsets);
        this.scaleFactor = scaleFactor;
    }

    public synchronized void add(int subset, double x)
    {
        int n = nList[subset];
        if (n >= allocationList[subset]) {
            allocationList[subset] += blockSize;
            int[] sOld = sList[subset];
            sList[subset] = new int[allocationList[subset]];
            if (n > 0) {
                System.arraycopy(sOld, 0, sList[subset], 0, n);
            }
        }
        // Same quantization as IntegerList: divide by scaleFactor, truncate toward zero, clamp to
        // the int range.
        double xScaled = x / scaleFactor;
        int sx;
        if      (xScaled >= Integer.MAX_VALUE) sx = Integer.MAX_VALUE;
        else if (xScaled <= Integer.MIN_VALUE) sx = Integer.MIN_VALUE;
        else sx = (int)xScaled;
        sList[subset][n] = sx;
        nList[subset] = n+1;
        // A fresh array for each value, null except at the subset that received x, so listeners
        // can tell which subset changed.
        Double[] doubleList = new Double[nSubsets];
        doubleList[subset] = new Double(sx * scaleFactor);
        for (int i=0; i<listeners.length; ++i) {
            listeners[i].add(identifiers[i], doubleList);
        }
    }

    public synchronized void refreshListener(
        DataList.Listener listener, Object identifier
    )
    {
        for (int subset=0; subset<nSubsets; ++subset) {
            int n = nList[subset];
            int[] s = sList[subset];
            // One array per subset is reused for all of its values, so each notification passes
            // the same object with that subset's slot overwritten, and a listener keeping the
            // reference sees only the last value.
            Double[] doubleList = new Double[nSubsets];
            for (int i=0; i<n; ++i) {
                doubleList[subset] = new Double(s[i] * scaleFactor);
                listener.add(identifier, doubleList);
            }
        }
    }

    protected void clearStoredData()
    {
        // Releases each subset's storage; the next add to a subset allocates 5000 new slots.
        for (int subset=0; subset<nSubsets; ++subset) {
            nList[subset] = 0;
            allocationList[subset] = 0;
            sList[subset] = new int[0];
        }
    }
}
