/*
 * Stores a growing list of numbers compactly as ints (each value divided by scaleFactor) and
 * passes each stored value, scaled back, to listeners as it arrives or when a listener is
 * refreshed.
 */
package icecube.display;

public class IntegerList extends NumberList
{
    private int blockSize = 5000;
    private int allocation = 0;

    // The following should only be used internally
    private int[] s = new int[0];

    public double scaleFactor = 1.0;
    private int n = 0;

    public IntegerList(String title, RunSet.RunSpecifier runSpecifier)
    {
        super(title, runSpecifier);
    }

    public IntegerList(String title,
    RunSet.RunSpecifier runSpecifier, double scaleFactor)
    {
        super(title, runSpecifier);
        this.scaleFactor = scaleFactor;
    }

    public synchronized void add(double x)
    {
        // Storage grows by 5000 slots whenever it is full, copying the stored values across.
        if (n >= allocation) {
            allocation += blockSize;
            int[] snew = new int[allocation];
            if (n > 0) System.arraycopy(s, 0, snew, 0, n);
            s = snew;
        }
        // Values are truncated toward zero and clamped to the int range, and NaN becomes 0; with
        // scaleFactor 0.5, x = 3.7 is stored as 7 and listeners see 3.5.
        double xScaled = x / scaleFactor;
        int sx;
        if      (xScaled >= Integer.MAX_VALUE) sx = Integer.MAX_VALUE;
        else if (xScaled <= Integer.MIN_VALUE) sx = Integer.MIN_VALUE;
        else sx = (int)xScaled;
        s[n] = sx;
        ++n;
        for (int i=0; i<listeners.length; ++i) {
            listeners[i].add(identifiers[i], new Double(sx*scaleFactor));
        }
    }

    public synchronized void refreshListener(
        DataList.Listener listener, Object identifier
    )
    {
        for (int i=0; i<n; ++i) {
            // Replays every stored value using the current scaleFactor.
            listener.add(identifier, new Double(s[i]*scaleFactor));
        }
    }

    protected void clearStoredData()
    {
        n = 0;
        allocation = 0;
        s = new int[0];
    }
}
