package icecube.display;

/** A titled list of data which notifies its registered listeners.
  */
public abstract class DataList implements Comparable {
    public String title;
    public RunSet.RunSpecifier runSpecifier;

    /**
     * These are parallel arrays: listeners[i] pairs with identifiers[i]. They are replaced whole
     * on every change, never edited in place.
     */
    protected Listener[] listeners = new Listener[0];
    protected Object[] identifiers = new Object[0];

    public DataList(String title, RunSet.RunSpecifier runSpecifier) { 
        this.title = title; 
        this.runSpecifier = runSpecifier;
    }

    public abstract void refreshListener(Listener listener, Object identifier);
    // clearStoredData() should remove any data from the list.
    protected abstract void clearStoredData();

    // clear the stored data and reset every listener
    public synchronized void reset() { 
        // The stored data is cleared before listeners are told, so a listener that reloads sees an
        // empty list.
        clearStoredData();
        int nl = listeners.length;
        for (int i = 0; i < nl; i++) listeners[i].reset(identifiers[i]);
    }

    // update listeners with any changes in the object's state
    public synchronized void ownerUpdated() {
        int nl = listeners.length;
        for (int i = 0; i < nl; i++) 
            listeners[i].dataListOwnerUpdated(identifiers[i]);
    }

    // add a DOMPanel, or any other listener, to this list's
    // listeners
    public synchronized void addListener(Listener listener, Object identifier) {
        // Duplicate entries are allowed. The new listener is refreshed right away with the current
        // data.
        int nl = listeners.length;
        Listener[] listenersNew = new Listener[nl + 1];
        for (int i = 0; i < nl; i++) listenersNew[i] = listeners[i];
        listenersNew[nl] = listener;
        listeners = listenersNew;

        Object[] identifiersNew = new Object[nl + 1];
        for (int i = 0; i < nl; i++) identifiersNew[i] = identifiers[i];
        identifiersNew[nl] = identifier;
        identifiers = identifiersNew;

        refreshListener(listener, identifier);
    }

    // Removes the last entry matching both listener and identifier.
    public synchronized void removeListener(Listener listener, Object identifier) {
        int nl = listeners.length;
        int removeIndex = -1;
        for (int i = 0; i < nl; i++) {
            // Stored identifiers must be non-null, since equals is called on them.
            if ( listeners[i].equals(listener) && identifiers[i].equals(identifier) ) {
                removeIndex = i;
            }
        }
        if (removeIndex == -1) return;
        
        Listener[] listenersNew = new Listener[nl - 1];
        int newIndex = 0;
        for (int i = 0; i < nl; i++) {
            if (i != removeIndex) listenersNew[newIndex++] = listeners[i];
        }
        listeners = listenersNew;

        Object[] identifiersNew = new Object[nl - 1];
        newIndex = 0;
        for (int i = 0; i < nl; i++) {
            if (i != removeIndex) identifiersNew[newIndex++] = identifiers[i];
        }
        identifiers = identifiersNew;
    }

    public synchronized void removeAllListeners() {
        listeners = new Listener[0];
        identifiers = new Object[0];
    }

    /**
     * Distinct lists never compare as 0, so a sorted collection keeps both.
     */
    public int compareTo(Object o) { 
        if (o == null) throw new NullPointerException();
        else if ( this.equals(o) ) return 0;
        DataList other = (DataList)o;
        if (title != null) {
            if (other.title == null) return 1;     // sort titles to bottom
            else if (!title.equals(other.title)) return title.compareTo(other.title);
        }
        // untitled lists come before titled ones; equal or missing
        // titles are ordered by hash code
        if (title == null && other.title != null) return -1;
        if (hashCode() > other.hashCode()) return 1;
        return -1;
    }

    public interface Listener {
        /**
         * privateData is the identifier that was passed to addListener for this listener.
         */
        void add(Object privateData, Object value);
        void reset(Object privateData);
        void dataListOwnerUpdated(Object privateData);
    }
}
