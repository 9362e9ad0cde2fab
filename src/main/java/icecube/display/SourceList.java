package icecube.display;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collection of DataList identifiers that a display unit has checked.
 */
class SourceList {

    /** All the sources in this list. */
    private Set set = new HashSet();

    /** Ignore data generated during SYNC state */
    public boolean ignoreSync = false;
    
    /**
     * Unique identifier for a DataList.
     *
     * An imaginary data table with a list of values
     * can be identified by a combination of the run set,
     * the run, and a flashing DOM during the run.
     * A specifier is immutable.
     */
    public class Specifier implements Comparable {
    	
        /** Run set that produces the data. */
        RunSet runSet;

        /** Information about the run set and run */
        RunSet.RunSpecifier runSpecifier;
        
        /** Which sync DOM is active for the flasher data */
        Long syncMBID;

        /**
         * Construct a specifier.
         * @param runSet RunSet producing data
         * @param runSpecifier Specification for the run within the runSet
         * @param syncMBID sync board ID
         */
        public Specifier(RunSet runSet, RunSet.RunSpecifier runSpecifier, Long syncMBID) {
        	this.runSet = runSet;
        	this.runSpecifier = runSpecifier;
        	this.syncMBID = syncMBID;
        }
        
        /**
         * Construct a specifier that matches the given specifier.
         *
         * @param source Specifier to copy.
         */
        public Specifier(Specifier source) {
        	runSet = source.runSet;
        	runSpecifier = source.runSpecifier;
        	syncMBID = source.syncMBID;
        }
        
        /**
         * Determine whether another Specifier points to the same
         * set of data as this specifier.
         *
         * @param other Another Specifier object to compare to this one.
         */
        public boolean equals(Object other) {
        	if (other == null) {
				return false;
			}
			
			// Any object other than a Specifier throws ClassCastException.
			Specifier otherSpecifier = (Specifier)other;
			
			// Fields are compared in order, and a null on both sides ends the comparison as equal;
			// two specifiers with null runSpecifier are equal without looking at syncMBID.
			if (otherSpecifier.runSet == null) {
				return runSet == null;
			}
			if (runSet == null) {
				return false;
			} else if (!otherSpecifier.runSet.equals(runSet)) {
				return false;
			}
			
			if (otherSpecifier.runSpecifier == null) {
				return runSpecifier == null;
			}
			if (runSpecifier == null) {
				return false;
			} else if (!otherSpecifier.runSpecifier.equals(runSpecifier)) {
				return false;
			}
			
			if (otherSpecifier.syncMBID == null) {
				return syncMBID == null;
			}
			if (syncMBID == null) {
				return false;
			} else {
				return otherSpecifier.syncMBID.equals(syncMBID);
			}
        }
        
        /**
         * Get the hash code for this specifier.
         *
         * @return Hash code for this specifier.
         */
        public int hashCode() {
        	// The hash stops at the same first null field that equals stops at, so equal
        	// specifiers always hash alike.
        	if (runSet == null) {
        		return 0;
        	}
        	
        	int code = runSet.hashCode();
        	if (runSpecifier == null) return code;
        	code += runSpecifier.hashCode();
        	if (syncMBID == null) return code;
        	return code + syncMBID.hashCode();
        }
        
        /**
         * Compare this specifier to another one.
         *
         * Null goes first, then the order is decided by the run set,
         * the run, and finally the sync DOM.
         * 
         * @param other Specifier to compare to this one.
         * @return Negative if this specifier goes first, 0 if they are equal,
         * or positive if the other specifier goes first.
         */
        public int compareTo(Object other) {
        	
        	if (other == null) {
        		throw new NullPointerException();
        	}
        	// Returns 0 exactly when equals holds.
        	if (equals(other)) {
        		return 0;
        	}
        	Specifier otherSpecifier = (Specifier)other;
			
			if (otherSpecifier.runSet != runSet) {
				if (runSet == null) {
					return -1;
				}
				if (otherSpecifier.runSet == null) {
					return 1;
				}
				// Run sets are ordered by frame title; a missing or shared title falls back to
				// hash-code order.
				String runSetTitle = runSet.frame.getTitle();
				String runSetTitle2 = otherSpecifier.runSet.frame.getTitle();
				if (runSetTitle == null || runSetTitle2 == null || runSetTitle.equals(runSetTitle2)) {
					return (runSet.hashCode() > otherSpecifier.runSet.hashCode()) ? 1 : -1;
				}
   				return runSetTitle.compareTo(runSetTitle2);
			}
			
			if (otherSpecifier.runSpecifier != runSpecifier) {
				if (runSpecifier == null) {
					return -1;
				}
				if (otherSpecifier.runSpecifier == null) {
					return 1;
				}
				// Runs within one run set are ordered by run number, then by hash code.
				if (runSpecifier.runNumber != otherSpecifier.runSpecifier.runNumber) {
					return (runSpecifier.runNumber > otherSpecifier.runSpecifier.runNumber) ? 1 : -1;
				}
				return (runSpecifier.hashCode() > otherSpecifier.runSpecifier.hashCode()) ? 1 : -1;
			}
			
			// Reached only when run set and run are the same objects; a null MBID sorts first.
			if (syncMBID == null) {
				return -1;
			}
			if (otherSpecifier.syncMBID == null) {
				return 1;
			}
			return syncMBID.compareTo(otherSpecifier.syncMBID);
        }
    }
    
    /**
     * Add a source to the list.
     *
     * @param runSet The run set that owns the source.
     * @param runSpecifier The run name of the source if not null.
     * @param syncMBID The other DOM's MBID, or null if synchronous.
     */
    public synchronized void add(RunSet runSet, RunSet.RunSpecifier runSpecifier, Long syncMBID) {
    	
    	// While ignoreSync is true, every entry must be at run set or run level; breaking this
    	// throws an Error, not an exception.
    	if (ignoreSync && syncMBID != null) {
    		throw new Error("syncMBID should be null when ignoreSync=true");
    	}
        set.add(new Specifier(runSet, runSpecifier, syncMBID));
    }
    
    /**
     * Add a source to the list.
     * 
     * @param specifier The 3 items needed to specify the source.
     */
    public synchronized void add(Specifier specifier) {
    	
    	if (ignoreSync && specifier.syncMBID != null) {
    		throw new Error("syncMBID should be null when ignoreSync=true");
    	}
        // The stored specifier is a new object, never the caller's own instance.
        set.add(new Specifier(specifier.runSet, specifier.runSpecifier, specifier.syncMBID));
    }
    
    /**
     * Make a new specifier.
     *
     * @param runSet The run set that owns the source.
     * @param runSpecifier The run name of the source if not null.
     * @param syncMBID The other DOM's MBID, or null if synchronous.
     * @return New specifier object.
     */
    public synchronized Specifier newSpecifier(RunSet runSet, RunSet.RunSpecifier runSpecifier, Long syncMBID) {
    	
    	if (ignoreSync && syncMBID != null) {
    		throw new Error("syncMBID should be null when ignoreSync=true");
    	}
        return new Specifier(runSet, runSpecifier, syncMBID);
    }

    /**
     * Discover how many sources are in the list.
     *
     * @return Number of sources in the list.
     */
    public synchronized int size() {
    	
        return set.size();
    }

    /**
     * Determine whether the list contains the given data source.
     *
     * @param specifier The data source to search for.
     * @return True if the given data source is contained in
     * the list, else false.
     */
    public synchronized boolean contains(Specifier specifier) {
    	
        return set.contains(specifier);
    }

    /**
     * Construct a source list holding the first active run set, if any.
     */
    public SourceList() {
    	
    	// display the first active runSet to show the user something relevant
        if (DOMDisplay.runSets.size() > 0) {
            // A default list shows the first active run set, so callers that want an empty list
            // must clear it.
            add((RunSet)DOMDisplay.runSets.get(0), null, null);
        }
    }

    /**
     * Construct the source list corresponding to a given run Set.
     *
     * @param runSet RunSet containing the original
     * data sources.
     */
    public SourceList(RunSet runSet) {
    	
        // ignoreSync is still false here, so this add cannot throw.
        add(runSet, null, null);
    }

    /**
     * Construct the source list corresponding to a given run.
     *
     * @param runSpecifier Run containing the original
     * data.
     */
    public SourceList(RunSet.RunSpecifier runSpecifier) {
    	
        add(runSpecifier.runSet, runSpecifier, null);
    }

    /**
     * Get current runSet that is most relevant for display.
     * 
     * @return the first active RunSet that is checked,
     * or null if no RunSets are checked.
     */
    public synchronized RunSet getFirstRunSet() {
    	
    	// quick check for easy case
    	if (set.size() == 0) {
    		return null;
    	}
    	
    	// make a set of all the runSet indices that are currently checked
    	Set runSets = new HashSet();
    	Iterator it = set.iterator();
    	while (it.hasNext()) {
    		Specifier specifier = (Specifier)it.next();
    		runSets.add(specifier.runSet);
    	}
        
        // iterate over active RunSets indicated by DOMDisplay
        it = DOMDisplay.runSets.iterator();
        while (it.hasNext()) {
        	RunSet runSet = (RunSet)it.next();
        	
        	// quit as soon as one is found to be checked 
        	if (runSets.contains(runSet)) {
        		return runSet;
        	}
        }
        
        // no checked boxes were found
        return null;
    }
    
    /**
     * Clear the source list.
     */
    public synchronized void clear() {
    	
        // A new set rather than clearing in place: iterators handed out earlier keep walking the
        // old contents.
        set = new HashSet();
    }
    
    /**
     * Construct a source list that is like the given list.
     *
     * @param source SourceList to copy from.
     */
    public SourceList(SourceList source) {
    	
        // Holds the source's lock so its set does not change during the copy.
        synchronized (source) {
        	
        	// this source list initially matches the given one
            Iterator i = source.set.iterator();
            while (i.hasNext()) {
            	set.add(new Specifier((Specifier)i.next()));
            }
            
            // Copied entries bypass add's ignoreSync check; they are accepted as the source held
            // them.
            ignoreSync = source.ignoreSync;
        }
    }

    /**
     * Replace the contents of the source list with the contents of
     * the given list.
     *
     * @param source SourceList to copy from.
     */
    public synchronized void copyFrom(SourceList source) {
    	
        clear();
        // Holds this list's lock and then the source's while copying.
        synchronized (source) {
        	
        	// this source list initially matches the given one
            Iterator i = source.set.iterator();
            while (i.hasNext()) {
            	set.add(new Specifier((Specifier)i.next()));
            }
            
            ignoreSync = source.ignoreSync;
        }
    }

    /**
     * Determine if this object is a source list with contents
     * identical to that of another source list.
     *
     * @param other object to check.
     * @return true if the given object is a source list with the
     * same contents as this one, else false.
     */
    public synchronized boolean equals(Object other) {
    	
        if (other == null) {
        	return false;
        }

        SourceList otherList = (SourceList)other;
        // Only the entries are compared, not ignoreSync; a non-SourceList argument throws
        // ClassCastException.
        if (otherList.set.size() != set.size()) {
        	return false;
        }

        Iterator i = otherList.set.iterator();
    
        while (i.hasNext()) {
            Specifier otherSpecifier = (Specifier)i.next();
        	if (!set.contains(otherSpecifier)) {
        		return false;
        	}
        }
        return true;
    }

    /**
     * Get an iterator over the objects in this list.
     *
     * @return an iterator over the sources in this set.
     */
    public synchronized Iterator iterator() {
    	
        // The iterator walks the live set after the lock is released. An add during iteration
        // makes it throw ConcurrentModificationException, while clear leaves it on the old set.
        return set.iterator();
    }
}
