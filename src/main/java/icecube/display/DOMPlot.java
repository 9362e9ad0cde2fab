/*
 * Abstract plot panel for one DOM, identified by mbid, whose subclasses draw curves from
 * DataLists. Listener callbacks (add, reset, dataListOwnerUpdated) update the PrivateData kept per
 * DataList in privateDataMap and flag changes. checkData clones the drawing details and has
 * PrivateData.checkData sync privateDataMap with them. makeLists then rebuilds the path, point,
 * notation and legend lists off the display thread, but only when something changed. The CopyLists
 * runnable installs those lists on the AWT event thread. listLock guards the new* fields shared by
 * the two threads.
 */
package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class DOMPlot extends PlotPanel implements DOMPanel {

    protected Long mbid = null;
    /**
     * Maps each DataList to this plot's PrivateData for it. PrivateData.checkData fills it, and
     * unregister empties it.
     */
    protected Map privateDataMap = new Hashtable();
    /**
     * Starts true so the first makeLists after checkData builds the lists.
     */
    private boolean dataChanged = true;

    private DrawingDetails drawingDetails;
    /**
     * currentDetails is the clone made by the latest checkData. checkDataPreviousDetails is the
     * clone the private data structure was last rebuilt for. makeListsPreviousDetails is the clone
     * last drawn.
     */
    private DrawingDetails currentDetails;
    private DrawingDetails checkDataPreviousDetails;
    private DrawingDetails makeListsPreviousDetails;
    
    private DOMPanelFormat domPanelFormat;
    /**
     * Snapshot of domPanelFormat's values from the last build. makeLists compares it with equals
     * to notice format edits.
     */
    private DOMPanelFormat previousFormat;
    
    protected static Insets plotInsets = new Insets(0, 0, 0, 0);
    /**
     * Same as plotInsets but with 30 px at the top, which CopyLists uses when a top title is
     * shown.
     */
    protected static Insets plotInsets2;
	
    /**
     * Curve colors for subclasses, with nCurveColors giving the count.
     */
    protected static Color[] multipleCurvesColorList;
    static {
	multipleCurvesColorList = new Color[] 
	    {Color.black, 
	     Color.red, 
	     new Color(0.3f, 0.3f, 1.0f),
	     new Color(0.0f, 0.75f, 0.0f) };
    }
    protected static int nCurveColors = multipleCurvesColorList.length;
    
    protected static float[] dashPattern1 = new float[] {8.0f, 3.0f};
    protected static float[] dashPattern2 = new float[] {8.0f, 3.0f, 3.0f, 3.0f};
    protected static float[] dashPattern3 = new float[] {3.0f, 3.0f};
    
    /**
     * Solid, then three dashed strokes. Each dash array alternates drawn and skipped lengths in
     * pixels.
     */
    protected static Stroke[] multipleCurvesStrokeList = new Stroke[] 
	{new BasicStroke(),
	 new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPattern1, 0.0f),
	 new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPattern2, 0.0f),
	 new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPattern3, 0.0f)
	};
    
    protected static int nCurveStrokes = multipleCurvesStrokeList.length;
    
    protected static Color defaultColor = Color.black;
    protected static Stroke defaultStroke = new BasicStroke();
    
    protected static Color noColor = Color.black;
    protected static Stroke noStroke = null;
    

    /**
     * fixedFormats[i] always prints exactly i fraction digits, for i from 0 to 10.
     */
    private static DecimalFormat[] fixedFormats; 
    static {
	int i;
	int maxDigits = 10;
	fixedFormats = new DecimalFormat[maxDigits + 1];
	for (i = 0; i <= maxDigits; i++) {
	    fixedFormats[i] = new DecimalFormat("#");
	    fixedFormats[i].setMinimumFractionDigits(i);
	    fixedFormats[i].setMaximumFractionDigits(i);
	}
    }


    protected static String format(double x, int digits) {
	// Requests above 10 digits are clamped, so format(x, 15) uses 10. format(3.14159, 2) gives
	// "3.14".
	if (digits >= fixedFormats.length) digits = fixedFormats.length - 1;
	return fixedFormats[digits].format(x); 
    }
    
 
    static {
	plotInsets.left   = 65;
	plotInsets.bottom = 40;
	plotInsets.top    = 10; 
	plotInsets.right  = 25;
	plotInsets2 = new Insets(0, 0, 0, 0);
	plotInsets2.left   = 65;
	plotInsets2.bottom = 40;
	plotInsets2.top    = 30; // reserve space for title
	plotInsets2.right  = 25;
    }

    // constructor

    protected DOMPlot (Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {

	// Starts with the untitled insets. CopyLists swaps insets later if a top title is set.
	super(plotInsets, 2, true, true);  
	this.mbid = mbid;
	this.drawingDetails = drawingDetails;
	this.domPanelFormat = domPanelFormat;
    }

    public synchronized void unregister() {
	
	// The map is emptied through a second list because Hashtable key-set iterators are fail-fast.
	ArrayList removeList = new ArrayList();
	
	Set dataLists = privateDataMap.keySet();
	Iterator it = dataLists.iterator();
	while (it.hasNext()) {
	    DataList dataList = (DataList) it.next();
	    PrivateData privateData = (PrivateData) privateDataMap.get(dataList);
	    if (privateData == null) continue;
	    // Entries holding PrivateData.nullPrivateData are dropped from the map without a
	    // removeListener call.
	    if (!privateData.equals(PrivateData.nullPrivateData))
		dataList.removeListener(this, privateData);
	    // remove dataList from privateDataMap AFTER iterator is done
	    removeList.add(dataList);
	}
	
	it = removeList.iterator();
	while (it.hasNext()) {
	    privateDataMap.remove(it.next());
	}
    }

    public Long getMBID() {
	return mbid;
    }
    
    // in response to change in DOM data list

     public abstract PrivateData newPrivateData(DrawingDetails drawingDetails, Class dataClass);

    /**
     * Listener callback from a DataList that appends a value to this plot's PrivateData and flags
     * a redraw.
     */
    final public void add(Object privateData, Object value) {
	((PrivateData) privateData).add(value);
	dataChanged = true;
    }
    
    final public void reset(Object privateData) {
	// Only marks that PrivateData for refresh and does not set dataChanged.
	if (privateData != null) ((PrivateData) privateData).refreshNeeded = true;
    }

    final public void dataListOwnerUpdated(Object privateData) {
	dataChanged = true;
    }
    
    final synchronized public void checkData() {
	
	if (drawingDetails == null) return;
	if (drawingDetails.sourceList == null) return;

	// Work on a clone, so that later changes to drawingDetails
	// do not affect the details this plot was checked against.

	currentDetails = DOMPanels.cloneDetails(getClass(), drawingDetails);

	// refreshAll is true when the new details need a different private data structure from the
	// last rebuild. The previous details move forward only in that case.
	boolean refreshAll = !currentDetails.needsSamePrivateDataStructure(checkDataPreviousDetails);
	
	if (refreshAll) checkDataPreviousDetails = currentDetails;
	
	// dataChanged is set only when PrivateData.checkData reports a change.
	if (PrivateData.checkData(this, currentDetails, privateDataMap, mbid, refreshAll))
	    dataChanged = true;
    }

    /**
     * This uses the currentDetails set by checkData, so checkData runs first; until checkData has
     * set them, nothing is built. Nothing is rebuilt unless the data, the drawing specs or the
     * format changed.
     */
    synchronized public void makeLists() {
	
	if (currentDetails == null) return;
	boolean somethingChanged = false;
	
	if (dataChanged) somethingChanged = true;
	else if (!currentDetails.hasSameDrawingSpecs(makeListsPreviousDetails)) somethingChanged = true;
	else if (!domPanelFormat.equals(previousFormat)) somethingChanged = true;
	
	if (!somethingChanged) return;
	
	// Cleared before building, so an add arriving during the build sets it again and triggers
	// another rebuild.
	dataChanged = false;
	
	// remember the details used for this drawing
	makeListsPreviousDetails = currentDetails;

	// The first call clones the format values, and later calls copy into that clone. This keeps
	// the snapshot separate from the live format.
	if (previousFormat == null) previousFormat = domPanelFormat.cloneValues();
	else domPanelFormat.copyTo(previousFormat);

	// Each build assigns fresh lists, so the lists last handed to CopyLists are never refilled.
	synchronized (listLock) {
	    newPaths = new ArrayList();
	    newPoints = new ArrayList();
	    newNotations = new ArrayList();
	    newLegendItems = new ArrayList();
	    
	    // Subclasses fill the new lists and set the new* limits, axis titles and plot title.
	    subclassMakeLists(currentDetails, domPanelFormat);

	    newFontSize = domPanelFormat.fontSize;

	    if (currentDetails.showTitle) {
		newTopTitle = currentDetails.title;
	    }
	    else {
		newTopTitle = null;
	    }
	    
	}
	  
	// The new lists are installed later on the AWT event dispatch thread.
	EventQueue.invokeLater(copyLists);
    }

    protected abstract void subclassMakeLists(DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat);

    private Object listLock = new Object();

    protected ArrayList newPaths;
    protected ArrayList newPoints;
    protected ArrayList newNotations;
    protected ArrayList newLegendItems;

    protected double newYMin;
    protected double newYMax;
    protected double newXMin;
    protected double newXMax;
    protected String newXAxisTitle;
    protected String newYAxisTitle;
    protected String newPlotTitle;
    protected String newTopTitle;
    protected int newFontSize;
    
    /**
     * One runnable is reused for every build. It always reads the latest new* values under
     * listLock.
     */
    Runnable copyLists = new CopyLists();
    
    protected class CopyLists implements Runnable {

	/**
	 * Only references are swapped, under the same lock as makeLists, so a half-built set of lists
	 * is never installed.
	 */
	public void run() {
	    synchronized (listLock) {
		paths = newPaths;
		points = newPoints;
		notations = newNotations;
		legendItems = newLegendItems;
		setLimits(newXMin, newXMax, newYMin, newYMax);
		setAxisLabels(newXAxisTitle, newYAxisTitle);
		setPlotTitle(newPlotTitle);
		setPanelFontSize(newFontSize);
		// A top title switches to plotInsets2 for its extra top space. Without one, the plain
		// insets return.
		if (newTopTitle != null) {
		    setTitlePosition(4);
		    setPlotInsets(plotInsets2);
		    setTopTitle(newTopTitle);
		}
		else {
		    setTitlePosition(2);
		    setPlotInsets(plotInsets);
		}
	    }
	}
    }
}
