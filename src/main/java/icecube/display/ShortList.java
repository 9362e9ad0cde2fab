package icecube.display;

/**
 * Storage subclass for list of Java shorts.
 */
public class ShortList extends NumberList {

    /** Number of values to add to the storage when it fills up. */
    private int blockSize = 5000;

    /** Number of values that are currently allocated for the storage. */
    private int allocation = 0;
    
    /** All the data values in this list. */
    private short[] values = new short[0];
    
    /** Factor that stored values are multiplied by to restore their scale. */
    public double scaleFactor = 1.0;

    /** Number of data values in this list. */
    private int count = 0;

    /**
     * Construct an empty list of numbers without scaling.
     *
     * @param title String to help user select this data source.
     * @param runSpecifier Information about the run set and run.
     */
    public ShortList(String title, RunSet.RunSpecifier runSpecifier) {
        super(title, runSpecifier);
    }

    /**
     * Construct an empty list of numbers with scaling.
     *
     * @param title String to help user select this data source.
     * @param runSpecifier Information about the run set and run.
     * @param scaleFactor To divide by before adding to list.
     */
    public ShortList(String title, RunSet.RunSpecifier runSpecifier, double scaleFactor) {
        super(title, runSpecifier);
        this.scaleFactor = scaleFactor;
    }

    /**
     * Add a value to the list and notify any listeners
     * that are listening.
     *
     * @param x The value to scale and append to the list.
     */
    public synchronized void add(double x) {
    	
    	// expand storage if full already 
        if (count >= allocation) {
        	
        	// copy current values to newly allocated storage
            allocation += blockSize;
            // Storage grows by blockSize values. For example, 12000 adds allocate 5000, then
            // 10000, then 15000 slots, copying only the filled part.
            short[] newValues = new short[allocation];
            if (count > 0) {
                System.arraycopy(values, 0, newValues, 0, count);
            }
    		
            // save new storage
            values = newValues;
        }

        // convert to a short, limiting the values to 16 bit signed range
        double xScaled = x / scaleFactor;
        short sample;
        // Clamp before the cast. A double beyond the short range would wrap in the narrowing cast,
        // so 40000.0 would otherwise be stored as a negative number.
        if (xScaled >= Short.MAX_VALUE) {
        	sample = Short.MAX_VALUE;
        } else if (xScaled <= Short.MIN_VALUE) {
        	sample = Short.MIN_VALUE;
        } else {
        	// The cast truncates toward zero and turns NaN into 0. For example, scaleFactor 0.5
        	// and x 1.3 give 2.6, stored as 2 and reported as 1.0.
        	sample = (short)xScaled;
        }
        values[count] = sample;
        count++;

        // notify all the listeners that want the value
        for (int i = 0; i < listeners.length; i++) {
            // Listeners get the value after quantizing, the same value a later refresh replays, so
            // live and refreshed data agree.
            listeners[i].add(identifiers[i], new Double(sample * scaleFactor));
        }
    }

    /**
     * Respond to a listening display unit coming back alive and
     * asking for all the data that we have been collecting.
     *
     * @param listener Object to send the data to.
     * @param identifier Arbitrary data to pass through to refresh.
     */
    public synchronized void refreshListener(DataList.Listener listener, Object identifier) {
        for (int i = 0; i < count; i++) {
            // Replays under the lock, so no add can interleave with the refresh.
            listener.add(identifier, new Double(values[i] * scaleFactor));
        }
    }

    /**
     * Clear data list back to initial condition with no data.
     */
    protected void clearStoredData() {

    	count = 0;
    	// The next add allocates a fresh first block of blockSize.
    	allocation = 0; 
        values = new short[0];
    }
}
