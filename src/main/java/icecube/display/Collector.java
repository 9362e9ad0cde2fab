package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Abstract base class for objects that get data, store them in some buffer
 * structure, and notify registered listeners when they have new data available.
 * For each source (specified by a {@link icecube.display.SourceList.Specifier}) a
 * {@link icecube.display.Collector} subclass will maintain a separate buffer
 * with data.
 */
abstract class Collector
{
	/**
	 * Constructor
	 * 
	 * @param runSet RunSet that this collector belongs to
	 */
	public Collector(RunSet runSet)
	{
		this.runSet = runSet;
	}

	/**
	 * Create the DataList that will be used to store the data.
	 * 
	 * @param mbid       DOM ID
	 * @param title      Title of dataList 
	 * @param runSpecifier   Run specifier
	 * 
	 * @return a {@link icecube.display.DataList} or any subclass for <code>this</code>.
	 */
	abstract protected DataList newDataList(Long mbid, String title, RunSet.RunSpecifier runSpecifier);
	
	/**
	 * Create empty {@link icecube.display.DataList} objects for all channels.
	 * This method is typically called when a new run starts.
	 * 
	 * @param runSpecifier Identifier for the run.
	 * @param calDOMs Map of all the DOMs in this run.
	 */
	public void newRun(RunSet.RunSpecifier runSpecifier, HashMap calDOMs)
	{
		this.runSpecifier = runSpecifier;
		this.calDOMs      = calDOMs;

		// Every access to the nested map runspecifier -> syncMBID -> mbid -> DataList holds the
		// lock on specifierMap.
		synchronized(specifierMap)
		{
      	// Create a separate dataLists Map for each one of the sync activations
      	// listed in runSpecifier.syncMBIDs
      	Map syncMBIDMap = new HashMap();
      	// This replaces any maps stored under an equal runSpecifier. Maps from other runs stay
      	// until reset.
      	specifierMap.put(runSpecifier, syncMBIDMap);
      	// This is the same map object stored in specifierMap, so additions through either
      	// reference are visible through both.
      	currentSyncMBIDMap = syncMBIDMap;

			// A run with no syncMBIDs gets an empty map and no DataLists.
			Iterator it = runSpecifier.syncMBIDs.iterator();
         while(it.hasNext())
         {
	         Long syncMBID = (Long) it.next();
	
	         // Create a new map for every sync run
	         Map dataListMap = new HashMap();
	         syncMBIDMap.put(syncMBID, dataListMap);
	
	         // Only the keys of calDOMs are used; each key is cast to a Long mbid.
	         Set activeDOMs = calDOMs.keySet();
	         Iterator it2 = activeDOMs.iterator();
	         while(it2.hasNext())
	         {
		         Long mbid = (Long) it2.next();
		
		         // The name of the dataSet refers to the syncMBID
		         String title = RunSet.createDataSetTitle(runSpecifier, syncMBID);
		
		         // Ask subclass to create dataList
		         DataList dataList = newDataList(mbid, title, runSpecifier);
		
		         // Add DataList for this DOM to multi-DOM dataSet
		         dataListMap.put(mbid, dataList);
	         }
         }
		}
	}
	/** Reset Collector objects by calling removeAllListeners. */
	public void reset()
	{
		// Listeners are removed using a copy taken under the lock, before the maps are cleared.
		Collection dataLists = getDataLists();
		Iterator it = dataLists.iterator();
		while(it.hasNext())
		{
			DataList dataList = (DataList) it.next();
			dataList.removeAllListeners();
		}
		synchronized(specifierMap)
		{
			specifierMap.clear(); 
		}
	}
	
	/** Notify all dataLists that their owner has been updated. */
	public void ownerUpdated()
	{	
		// Each dataList must update its view
		Collection dataLists = getDataLists();
		// This works on a snapshot, so DataLists created during the loop are not notified.
		Iterator it = dataLists.iterator();
		while(it.hasNext())
		{
			DataList dataList = (DataList) it.next();
			dataList.ownerUpdated();
		}
	}
	/** RunSet that we belong to. */
	public RunSet runSet;

	/**
	 * Get a Collection of all the dataLists for a given DOM id.
	 */
	protected Collection getDataLists(Long mbid)
	{
		// The HashSet drops duplicate DataList objects.
		Set result = new HashSet();
		
		synchronized(specifierMap)
		{
			Collection syncMBIDMaps = specifierMap.values();
			Iterator it1 = syncMBIDMaps.iterator();
			while(it1.hasNext())
			{
				Map syncMBIDMap = (Map) it1.next();
				Collection dataListMaps = syncMBIDMap.values();
				Iterator it2 = dataListMaps.iterator();
				while(it2.hasNext())
				{
					Map dataListMap = (Map) it2.next();
					// DOMs that were not in calDOMs for a given run and sync activation are
					// skipped.
					DataList dataList = (DataList) dataListMap.get(mbid);
					if(dataList != null)
						result.add(dataList);
				}
			}
		}
		return result;
	}

	/**
	 * Get a Collection of all the dataLists related to this collector.
	 */
	protected Collection getDataLists()
	{
		Set result = new HashSet();
		
		synchronized(specifierMap)
		{
			Collection syncMBIDMaps = specifierMap.values();
			Iterator it1 = syncMBIDMaps.iterator();
			while(it1.hasNext())
			{
				Map syncMBIDMap = (Map) it1.next();
				Collection dataListMaps = syncMBIDMap.values();
				Iterator it2 = dataListMaps.iterator();
				while(it2.hasNext())
				{
					Map dataListMap = (Map) it2.next();
					Collection dataLists = dataListMap.values();
					result.addAll(dataLists);
				}
			}
		}
		return result;
	}
	/**
	 * Get the DataList that corresponds to a specific source and a given DOM id.
	 * 
	 * @param runSpecifier RunSpecifier
	 * @param syncMBID     DOM MBID of sync run activation
	 * @param mbid         DOM id
	 * 
	 * @return a specific data list belonging to this collector.
	 */
	public DataList getDataList(RunSet.RunSpecifier runSpecifier, Long syncMBID, Long mbid)
	{
		synchronized(specifierMap)
		{
			Map syncMBIDMap = (Map) specifierMap.get(runSpecifier);
			// Returns null if any level of the nested map lacks the key.
			if(syncMBIDMap == null) return null;

			Map dataListMap = (Map) syncMBIDMap.get(syncMBID);
			if(dataListMap == null) return null;

			return (DataList) dataListMap.get(mbid);
		}
		
	}

	/**
	 * Get all DataLists that correspond to a list of sources.
	 * 
	 * This method adds all matching dataLists one by one to a Collection.
	 * 
	 * @param sourceList The specifies the DataSet sources to get data from.
	 * This sourceList must include an entry that corresponds to the Collector.
	 * @param mbid DOM id
	 * @return all the dataLists belonging to sources that are specified by the sourceList.
	 */
	public static Collection getDataLists(SourceList sourceList, Long mbid)
	{

		// TreeSet sorts by natural order, so every DataList added must be Comparable, and
		// DataLists that compare equal collapse into one entry.
		Collection dataLists = new TreeSet();
		if (sourceList == null) return dataLists;
		Iterator it = sourceList.iterator();
		while(it.hasNext())
		{
			SourceList.Specifier specifier = (SourceList.Specifier) it.next();
			// Specifiers without a RunSet contribute nothing.
			if(specifier.runSet == null)
				continue;
			Collector[] collectors = specifier.runSet.allCollectorList;
			if(collectors == null)
				continue;
			// an entry in the sourceList specifies a single source.
			// SpectrumCollectors will make a histogram for this source.
			if(specifier.runSpecifier != null && specifier.syncMBID != null)
			{
				// An explicit syncMBID contradicts ignoreSync, so this combination is rejected
				// with an Error.
				if(sourceList.ignoreSync)
					throw new Error("syncMBID cannot be specified when ignoreSync=true");
				for(int i = 0; i < collectors.length; i++)
				{
					// getDataList should always return a DataList, but this
					// is just to protect against unforeseen circumstances
					DataList dataList = collectors[i].getDataList(specifier.runSpecifier, specifier.syncMBID, mbid);
					if(dataList != null) dataLists.add(dataList);
				}
			}
			// This entry represents the contributions coming from a run, but regardless of sync runs
			else if(specifier.runSpecifier != null && specifier.syncMBID == null)
			{
				// Method showing whether histogram shows data from a set of
				// sync runs gathered in the same average waveform, or represents
				// multiple individual sources (in a SourceList specifier one must
				// provide a specific syncMBID for the second option).
				ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : specifier.runSpecifier.syncMBIDs;
				for(int i = 0; i < syncMBIDs.size(); i++)
				{
					Long syncMBID = (Long) syncMBIDs.get(i);

					for(int j = 0; j < collectors.length; j++)
					{
						// getDataList should always return a DataList, but this
						// is just to protect against unforeseen circumstances
						DataList dataList = collectors[j].getDataList(specifier.runSpecifier, syncMBID, mbid);
						if(dataList != null)  dataLists.add(dataList);
					}
				}
			}
			// This is a generic way of specification.
			// It represents the sum of contributions coming from all sources
			// belonging to the same RunSet.
			// It can only appear if syncMBID = null. Hence the contribution
			// coming from sync runs can be kept separate.
			else
			{
		      // This branch is taken whenever runSpecifier is null; any syncMBID on the specifier
		      // is ignored and every run of the RunSet is used.
		      ArrayList runSpecifierList = null;
			   synchronized(specifier.runSet.runSpecifierList)
			   {
			   	// The list is copied under its own lock so iteration is not disturbed by
			   	// concurrent changes. The copy is shallow, so RunSpecifier objects are shared.
			   	runSpecifierList = (ArrayList) specifier.runSet.runSpecifierList.clone();
			   }

				for(int i = 0; i < runSpecifierList.size(); i++)
				{
					RunSet.RunSpecifier runSpecifier = (RunSet.RunSpecifier) runSpecifierList.get(i);

					// Method showing whether histogram shows data from a set of
					// sync runs gathered in the same average waveform, or represents
					// multiple individual sources (in a SourceList specifier one must
					// provide a specific syncMBID for the second option).
					ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : runSpecifier.syncMBIDs;
					for(int j = 0; j < syncMBIDs.size(); j++)
					{
						Long syncMBID = (Long) syncMBIDs.get(j);

						for(int k = 0; k < collectors.length; k++)
						{
							// getDataList should always return a DataList, but this
							// is just to protect against unforeseen circumstances
							DataList dataList = collectors[k].getDataList(runSpecifier, syncMBID, mbid);
							if(dataList != null) dataLists.add(dataList);
						}
					}
				}
			}
		}

		return dataLists;
	}
	/** Dummy sync run list used when ignoring sync runs. */
	private static ArrayList dummySyncList = new ArrayList();
	// Add just one entry
	static { dummySyncList.add(new Long(0)); }

	/** Comparator used to sort Specifiers in order of increasing run number,
	    then syncMBID, then the Specifier's own ordering. This is used to provide
	    the SortedMap in getDataListsBySource().*/
	private static Comparator runSorter;
	static
	{
		runSorter = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// Nulls are rejected.
				if(o1 == null || o2 == null)
				   throw new IllegalArgumentException("comparison with null not allowed");

				// The equality check comes first, so equal specifiers compare as 0 even when their
				// fields are null.
				if(o1.equals(o2)) return 0;   
				
				SourceList.Specifier s1 = (SourceList.Specifier) o1;
				SourceList.Specifier s2 = (SourceList.Specifier) o2;
				if(s1.runSpecifier == null || s2.runSpecifier == null)
				   throw new IllegalArgumentException("runSpecifier=null not allowed in comparison");
				if(s1.runSpecifier.runNumber > s2.runSpecifier.runNumber) return 1;
				if(s1.runSpecifier.runNumber < s2.runSpecifier.runNumber) return -1;

				// Both syncMBIDs must be set; getDataListsBySource ensures this by expanding
				// entries through constructFullSourceList.
				if(s1.syncMBID == null || s2.syncMBID == null)
					throw new IllegalArgumentException("syncMBID=null not allowed in comparison");
				if(! s1.syncMBID.equals(s2.syncMBID))
					return s1.syncMBID.compareTo(s2.syncMBID);

				// Specifiers matching in run number and syncMBID fall back to the Specifier's own
				// ordering.
				return s1.compareTo(s2);
			}
		};
	}
	
	/**
	 * Get all DataLists that correspond to a list of sources.
	 * 
	 * This method adds all matching dataLists to a SortedMap.
	 * The keys of the SortedMap are the titles of the RunSet frames.
	 * Each of the values of the SortedMap is a collection of dataLists corresponding to a given RunSet.
	 * 
	 * @param sourceList the specifies the DataSet sources to get data from.
	 *    This sourceList must include an entry that corresponds to the Collector.
	 * @param mbid DOM id
	 * @return all dataLists belonging to sources that are specified by sourceList. 
	 */
	public static SortedMap getDataListsByRunSet(SourceList sourceList, Long mbid)
	{
		// Keys are frame titles in string order, so two RunSets whose frames share a title merge
		// into one collection.
		SortedMap dataListCollectionMap = new TreeMap();
		if(sourceList == null) return dataListCollectionMap;

		Iterator it = sourceList.iterator();
		while(it.hasNext())
		{
			SourceList.Specifier specifier = (SourceList.Specifier) it.next();
			if(specifier.runSet == null) continue;
			Collection dataListCollection = (Collection) dataListCollectionMap.get(specifier.runSet.frame.getTitle());
			if(dataListCollection == null) 
			{
				// The HashSet drops a DataList reached through more than one specifier.
				dataListCollection = new HashSet();
				dataListCollectionMap.put(specifier.runSet.frame.getTitle(), dataListCollection);
			}

			Collector[] collectors = specifier.runSet.allCollectorList;
			if(collectors == null)
				continue;
			// an entry in the sourceList specifies a single source.
			// SpectrumCollectors will make a histogram for this source.
			if(specifier.runSpecifier != null && specifier.syncMBID != null)
			{
				// Unlike getDataLists, an explicit syncMBID is used here even when ignoreSync is
				// set.
				for(int i = 0; i < collectors.length; i++)
				{
					// getDataList should always return a DataList, but this
					// is just to protect against unforeseen circumstances
					DataList dataList = collectors[i].getDataList(specifier.runSpecifier, specifier.syncMBID, mbid);
					if(dataList != null) dataListCollection.add(dataList);
				}
			}
			// This entry represents the contributions coming from a run, but regardless of sync runs
			else if(specifier.runSpecifier != null && specifier.syncMBID == null)
			{
				// Method showing whether histogram shows data from a set of
				// sync runs gathered in the same average waveform, or represents
				// multiple individual sources (in a SourceList specifier one must
				// provide a specific syncMBID for the second option).
				ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : specifier.runSpecifier.syncMBIDs;
				for(int i = 0; i < syncMBIDs.size(); i++)
				{
					Long syncMBID = (Long) syncMBIDs.get(i);

					for(int j = 0; j < collectors.length; j++)
					{
						// getDataList should always return a DataList, but this
						// is just to protect against unforeseen circumstances
						DataList dataList = collectors[j].getDataList(specifier.runSpecifier, syncMBID, mbid);
						if(dataList != null)  dataListCollection.add(dataList);
					}
				}
			}
			// This is a generic way of specification.
			// It represents the sum of contributions coming from all sources
			// belonging to the same RunSet.
			// It can only appear if syncMBID = null. Hence the contribution
			// coming from sync runs can be kept separate.
			else
			{
			   ArrayList runSpecifierList = null;
				synchronized(specifier.runSet.runSpecifierList)
				{
				   runSpecifierList = (ArrayList) specifier.runSet.runSpecifierList.clone();
				}

				for(int i = 0; i < runSpecifierList.size(); i++)
				{
					RunSet.RunSpecifier runSpecifier = (RunSet.RunSpecifier) runSpecifierList.get(i);

					// Method showing whether histogram shows data from a set of
					// sync runs gathered in the same average waveform, or represents
					// multiple individual sources (in a SourceList specifier one must
					// provide a specific syncMBID for the second option).
					ArrayList syncMBIDs = sourceList.ignoreSync ? dummySyncList : runSpecifier.syncMBIDs;
					for(int j = 0; j < syncMBIDs.size(); j++)
					{
						Long syncMBID = (Long) syncMBIDs.get(j);

						for(int k = 0; k < collectors.length; k++)
						{
							// getDataList should always return a DataList, but this
							// is just to protect against unforeseen circumstances
							DataList dataList = collectors[k].getDataList(runSpecifier, syncMBID, mbid);
							if(dataList != null) dataListCollection.add(dataList);
						}
					}
				}
			}
		}
		return dataListCollectionMap;
	}
		
	/**
	 * Get all DataLists that correspond to a list of sources.
	 * 
	 * This method adds all matching dataLists to a SortedMap.
	 * The keys of the SortedMap are SourceList.Specifier objects that each
	 *    represent a single source.
	 * Each of the values of the SortedMap is a collection of dataLists corresponding to that source.
	 * 
	 * @param sourceList the specifies the DataSet sources to get data from.
	 * This sourceList must include an entry that corresponds to the Collector.
	 * @param mbid DOM id
	 * @return all dataLists belonging to sources that are specified by sourceList. 
	 */
	public static SortedMap getDataListsBySource(SourceList sourceList, Long mbid)
	{
		// runSorter needs runSpecifier and syncMBID on every key. Keys that compare as 0 share one
		// entry, and a later put replaces the earlier list.
		SortedMap dataListCollectionMap = new TreeMap(runSorter);
		if(sourceList == null) return dataListCollectionMap;

		// Expansion ignores ignoreSync, so each real syncMBID becomes its own key.
		SourceList fullSourceList = constructFullSourceList(sourceList);
		Iterator it = fullSourceList.iterator();
		while(it.hasNext())
		{
			SourceList.Specifier specifier = (SourceList.Specifier) it.next();
			Collection dataLists = new ArrayList();
			// The key is entered even if no collectors exist, leaving an empty list as its value.
			dataListCollectionMap.put(specifier, dataLists);

			// runSet is non-null here because constructFullSourceList skips specifiers without
			// one.
			Collector[] collectors = specifier.runSet.allCollectorList;
			if(collectors == null) continue;
			for(int i = 0; i < collectors.length; i++)
			{
				// getDataList should always return a DataList, but this
				// is just to protect against unforeseen circumstances
				DataList dataList = collectors[i].getDataList(specifier.runSpecifier, specifier.syncMBID, mbid);
				if(dataList != null) dataLists.add(dataList);
			}
		}
		return dataListCollectionMap;
	}
	/**
	 * Replace entries that represent multiple sources in one
	 * by entries that each represent a single source.
	 * 
	 * This method returns a SourceList.
	 */
	private static SourceList constructFullSourceList(SourceList sourceList)
	{
		SourceList fullSourceList = new SourceList();
		// The list is emptied at once, so it holds only the expanded entries, whatever the
		// constructor adds.
		fullSourceList.clear();
		Iterator it = sourceList.iterator();
		while(it.hasNext())
		{
			SourceList.Specifier specifier = (SourceList.Specifier) it.next();
			if(specifier.runSet == null) continue;
			// an entry in the sourceList specifies a single source.
			// SpectrumCollectors will make a histogram for this source.
			if(specifier.runSpecifier != null && specifier.syncMBID != null)
			{
				fullSourceList.add(specifier.runSet, specifier.runSpecifier, specifier.syncMBID);
			}
			else if(specifier.runSpecifier != null && specifier.syncMBID == null)
			{
				// Expand this run into one entry per sync run activation
				ArrayList syncMBIDs = specifier.runSpecifier.syncMBIDs;
				// A run without sync activations contributes no entry.
				for(int i = 0; i < syncMBIDs.size(); i++)
				{
					Long syncMBID = (Long) syncMBIDs.get(i);
					fullSourceList.add(specifier.runSet, specifier.runSpecifier, syncMBID);
				}
			}
			else
			{
			   ArrayList runSpecifierList = null;
				synchronized(specifier.runSet.runSpecifierList)
				{
				   runSpecifierList = (ArrayList) specifier.runSet.runSpecifierList.clone();
				}

				for(int i = 0; i < runSpecifierList.size(); i++)
				{
					RunSet.RunSpecifier runSpecifier = (RunSet.RunSpecifier) runSpecifierList.get(i);

					// Expand each run into one entry per sync run activation
					ArrayList syncMBIDs = runSpecifier.syncMBIDs;
					for(int j = 0; j < syncMBIDs.size(); j++)
					{
						Long syncMBID = (Long) syncMBIDs.get(j);
						fullSourceList.add(specifier.runSet, runSpecifier, syncMBID);
					}
				}
			}
		}
		return fullSourceList;
	}
	
	/** The run from which displayed data are currently coming. */
	protected RunSet.RunSpecifier runSpecifier;
	/**
	 * A map that keeps track of all the dataLists for all runs.
	 */
	protected Map specifierMap = new HashMap();
    /**
     * A map that keeps track of all the dataLists in this run.
     * This map in fact operates as a pointer to a value in specifierMap.
     */
    protected Map currentSyncMBIDMap;
	
	/**
	 * Map which contains MBID keys of all DOMs that will be active during this run
	 */
	protected Map calDOMs;
}
