package icecube.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class RecordCollector extends Collector
{

    public RecordCollector(RunSet runSet)
    {
       super(runSet);
    }

    /**
     * Registers a fresh map for this run, replacing any earlier one for the same specifier. It
     * holds one data list per DOM key of calDOMs, all filed under sync MBID 0 and sharing one
     * title.
     */
    public void newRun(RunSet.RunSpecifier runSpecifier, HashMap calDOMs)
    {
	this.runSpecifier = runSpecifier;
	this.calDOMs = calDOMs;

	// lock specifierMap so it won't be changed by the
	// drawing thread while we're working on it
	synchronized (specifierMap) {

	    // create map to contain all the sync-MBID-dependent data lists
	    Map syncMBIDMap = new HashMap();
	    specifierMap.put(runSpecifier, syncMBIDMap);
	    currentSyncMBIDMap = syncMBIDMap;

            // use MBID=0 for all the sync MBIDs
            Long syncMBID = new Long(0);

	    // create map to contain all the MBID-dependent data lists
	    Map dataListMap = new HashMap();
	    syncMBIDMap.put(syncMBID, dataListMap);

	    // create the data lists themselves
	    Set activeDOMs = calDOMs.keySet();
	    Iterator domIterator = activeDOMs.iterator();
	    while (domIterator.hasNext()) {
		Long mbid = (Long )domIterator.next();
		String title = RunSet.createDataSetTitle(runSpecifier, 
							 syncMBID);
		DataList dataList = newDataList(mbid, title, runSpecifier);
		dataListMap.put(mbid, dataList);
	    }
	}
    }

    /**
     * The syncMBID argument is not used; lookup always goes through key 0. Returns null when the
     * run or mbid is unknown.
     */
    public DataList getDataList(RunSet.RunSpecifier runSpecifier,
			        Long syncMBID, Long mbid)
    {
        // lock specifierMap so it won't be changed by the
        // collecting callback while this method is working on it
	synchronized (specifierMap) {
	    Map syncMBIDMap = (Map )specifierMap.get(runSpecifier);
	    if (syncMBIDMap == null) return null;

            Map dataListMap = (Map )syncMBIDMap.get(new Long(0));
            if (dataListMap == null) return null;

	    return (DataList )dataListMap.get(mbid);
	}
    }


}
