/*
 * Keeps a panel's map from each DataList to its PrivateData in step with the lists that Collector
 * returns for the current sources and MBID. checkData drops entries whose list has gone and
 * creates entries for new lists through panel.newPrivateData. It registers each new entry as a
 * listener on its list and resets any entry flagged for refresh. The shared nullPrivateData object
 * stands for lists the panel gave no object for, so they are stored once and never get a listener.
 * The return value tells the caller whether any entry was added, removed or reset.
 */
package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class PrivateData
{
    /**
     * checkData resets and re-registers every entry with this flag set and then clears it.
     */
    boolean refreshNeeded = true;

    public abstract void add(Object dataObj);
    public abstract void reset(DrawingDetails dds);



    public static boolean checkData(DOMPanel panel,
				    DrawingDetails dds,
				    Map privateDataMap,
				    Long mbid,
				    boolean refreshAll)
    {
	boolean dataChanged = false;

	// collect the new data lists
	Collection newDataLists = Collector.getDataLists(dds.sourceList, mbid);

	// find any data lists that are no longer needed
	ArrayList removalList = new ArrayList();
	// Keys are gathered into removalList first, because removing from the map while iterating its
	// keySet would throw ConcurrentModificationException.
	Set dataLists = privateDataMap.keySet();
	Iterator it = dataLists.iterator();
	while (it.hasNext()) {
	    DataList dataList = (DataList )it.next();
	    if (!newDataLists.contains(dataList)) {
		removalList.add(dataList);
	    }
	}

	// remove old data lists
	it = removalList.iterator();
	while (it.hasNext()) {
	    DataList dataList = (DataList )it.next();
            PrivateData privateData = (PrivateData )privateDataMap.get(dataList);
            privateDataMap.remove(dataList);
	    // The sentinel was never added as a listener, so only real entries are detached and count
	    // as a change.
	    if (!privateData.equals(nullPrivateData)) {
	        dataList.removeListener(panel, privateData);
	        dataChanged = true;
	    }
	}

	// add any new data lists
	it = newDataLists.iterator();
	while (it.hasNext()) {
	    DataList dataList = (DataList )it.next();
	    // A null here means the list is new; lists mapped to the sentinel are non-null and so are
	    // not offered to the panel again.
	    if (privateDataMap.get(dataList) == null) {
		PrivateData privateData = 
		    panel.newPrivateData(dds, dataList.getClass());
                if (privateData == null) {
                   privateData = nullPrivateData;
                } else {
		    dataList.addListener(panel, privateData);
		    // A freshly built object needs no reset, so the refresh pass below skips it unless
		    // refreshAll sets the flag again.
		    privateData.refreshNeeded = false;
		    dataChanged = true;
		}
		privateDataMap.put(dataList, privateData);
	    }
	}
	
	// if refreshAll is true, flag all data sets for refresh
	if (refreshAll) {
	    it = newDataLists.iterator();
	    while (it.hasNext()) {
		DataList dataList = (DataList )it.next();
		PrivateData privateData = 
		    (PrivateData )privateDataMap.get(dataList);
                // Every list in newDataLists has a map entry by now, real or sentinel, so get
                // never returns null here.
                if (!privateData.equals(nullPrivateData)) {
		   privateData.refreshNeeded = true;
                }
	    }
	}

	// refresh all private data that is flagged
	it = newDataLists.iterator();
	while (it.hasNext()) {
	    DataList dataList = (DataList )it.next();
	    PrivateData privateData = 
		(PrivateData )privateDataMap.get(dataList);
            if (!privateData.equals(nullPrivateData) && 
                privateData.refreshNeeded) {
		// The object is detached while reset runs and reattached afterwards, so it is not
		// registered during the reset.
		dataList.removeListener(panel, privateData);
		privateData.reset(dds);
		dataList.addListener(panel, privateData);
		privateData.refreshNeeded = false;
		dataChanged = true;
	    }
	}

	return dataChanged;
    }

    /**
     * The anonymous class does not override equals, so the equals checks above compare identity
     * with this one instance.
     */
    public static final PrivateData nullPrivateData = 
                            new PrivateData() {
				public void add(Object d) { }
                                public void reset(DrawingDetails d) { }
                            };
}
