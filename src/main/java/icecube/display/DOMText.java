/*
 * Lays out one DOM's values as a text table: a title line, an optional panel title, a header row
 * of column titles, then one row per line item with a label column, one cell per data column and a
 * units column. Data arrive through the DataList.Listener methods, which only flag the lists as
 * stale. checkData refreshes the per-list private data, and makeLists, when something changed, has
 * the subclass build new line-item and column lists under listLock, then queues CopyLists on the
 * event thread to swap them into the displayed lists. refreshText reads the displayed lists, sizes
 * the columns with setupColumnWidths and prints every row; makeLists does nothing until checkData
 * has set currentDetails.
 */
package icecube.display;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.font.TextLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base class for DOM panels which consist of rows of text.
 */
abstract class DOMText extends TextPanel implements DOMPanel {

    /**
     * One table row: left and right label text sharing the first column, units text for the last
     * column, example text used only to size the data columns, and the justification argument
     * passed for each of its cells.
     */
    protected class LineItem {
        String leftText;
        String rightText;
        String unitsText;
        String exampleCellText;
        int cellJustifyOffset;
        
        /**
         * Prints one data-column cell; null gives an empty cell so the later columns stay aligned,
         * and any value other than a String is thrown as an Error.
         */
        public void printCell(Object cellContents) {
            if (cellContents == null) {
                printToNextColumn("", cellJustifyOffset, Color.black);
            } else if ( ! (cellContents instanceof String) ) { 
                throw new Error("cell needs String, found " 
                                + cellContents.getClass());
            } else {
                printToNextColumn((String)cellContents, cellJustifyOffset, 
                                  Color.black);
            }
        }

        /**
         * setupColumnWidths uses this as the widest text a cell of this row is expected to hold.
         */
        public String getExampleCellText() { return exampleCellText; }
        
        public LineItem(String leftText, String rightText, String unitsText,
                        String exampleCellText, int cellJustifyOffset) {
            this.leftText = leftText;
            this.rightText = rightText;
            
            this.unitsText = unitsText;
            this.exampleCellText = exampleCellText;
            this.cellJustifyOffset = cellJustifyOffset;
        }
    }
    
    /**
     * Row whose cells hold Double values, formatted with nDigits fraction digits and range-checked
     * against lowerBound and upperBound.
     */
    protected class DoubleLineItem extends LineItem {
        double lowerBound;
        double upperBound;
        double exampleValue;
        int nDigits;
        
        /** Overrides the LineItem method to format the value and to
          * print it in red when it lies outside the bounds.
          */
        public void printCell(Object cellContents) {
            if (cellContents == null) {
                printToNextColumn("", cellJustifyOffset, Color.black);
            } else if ( ! (cellContents instanceof Double) ) { 
                throw new Error("cell needs Double, found " 
                                + cellContents.getClass());
            } else {
                double x = ((Double)cellContents).doubleValue();
                Color color = Color.black;
                // The bounds are inclusive: with lowerBound 0 and upperBound 5, a value of 5.0
                // stays black and 5.01 turns red; NaN fails both comparisons, so it stays black.
                if ((x < lowerBound) || (x > upperBound)) color = Color.red;
                printToNextColumn(format(x, nDigits), cellJustifyOffset, color);
            }
        }

        /**
         * The example goes through the same formatting as real cells, so with exampleValue 123.45
         * and nDigits 2 the column is sized for "123.45".
         */
        public String getExampleCellText() { return format(exampleValue, nDigits); }

        public DoubleLineItem(String leftText, String rightText,
                              String unitsText,
                              double exampleValue, int cellJustifyOffset,
                              double lowerBound, double upperBound,
                              int nDigits) {
            // The empty exampleCellText passed up is never read, because getExampleCellText is
            // overridden to format exampleValue.
            super(leftText, rightText, unitsText, "", 
                  cellJustifyOffset);
            this.exampleValue = exampleValue;
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;            
            this.nDigits = nDigits;
        }
    }

    /**
     * A data column: its header title and a map from LineItem to the value that row's printCell
     * receives; rows without an entry get null and print an empty cell.
     */
    protected class DataColumn {
        String title = "";
        Map valueMap = new HashMap();
        public DataColumn() { }
        public DataColumn(String title) {
            // A null title keeps the empty default, so the header and width code never meet a null
            // title.
            if (title != null) this.title = title;
        }
    }

    // Prints the DOM title, the panel title, the column headers and
    // one row per line item.
    protected void refreshText() {
        int fontSize = domPanelFormat.fontSize;
        // The DOM title line is drawn at 1.5 times the panel font size, so 12 points gives 18.
        setDrawingFontSize(fontSize*3/2);

        String title = null;
        if (Displayer.domNames != null) {
            if (domPanelFormat.showDOMID) {
                // DOM ID, MBID and nickname are joined with " / " in that order, each only when
                // its format flag is set and a value exists.
                String domid = Displayer.domNames.domID(mbid);
                if (domid != null) title = domid;
            }
            if (domPanelFormat.showMBID) {
                if (title == null) {
                    title = DOMNames.longToString(mbid);
                } else {
                    title = title + " / " + DOMNames.longToString(mbid);
                }
            }
            if (domPanelFormat.showNickname) {
                String nickname = Displayer.domNames.nickname(mbid);
                if (nickname != null && !nickname.equals("")) {
                    if (title == null) {
                        title = nickname;
                    } else {
                        title = title + " / " + nickname;
                    }
                }
            }
            if (title == null) {
                // everything else is missing!
                title = DOMNames.longToString(mbid);
            }
            // Position is appended only after a title is already set, so it never appears on its
            // own.
            if (domPanelFormat.showPosition) {
                String position = Displayer.domNames.position(mbid);
                if (position != null && !position.equals("")) {
                    title = title + " / " + position;
                }
            }
        }
        // Without the name table the title is the MBID.
        if (title == null) title = DOMNames.longToString(mbid);
        print(title, 1, Color.black);
        processLine();

        // Back to the row font size, then half a font size of spacing; for 12 points that is 6.
        setDrawingFontSize(fontSize);
        addVerticalSpace(fontSize/2);
        if (currentDetails.showTitle) {
            print(panelTitle, 1, Color.black);
            processLine();
            addVerticalSpace(fontSize/2);
        }

        int nDataColumns = dataColumns.size();
        String[] columnNames = new String[nDataColumns];
        for (int i = 0; i < nDataColumns; i++) {
            columnNames[i] = 
                ((DataColumn)dataColumns.get(i)).title;
        }
        
        // Column widths must be in place before the header and rows are printed into the grid.
        setupColumnWidths();

        // Extra leading is one tenth of the font size, 1.2 for 12 points.
        setExtraLeading(0.1f * fontSize);

        // print the column header
        if (nDataColumns > 0) setGridRange(1, nDataColumns);
        // Header titles go into grid columns 1 to nDataColumns; the label column 0 and the units
        // column get no header.
        for (int i = 0; i < nDataColumns; i++) {
            printToRange(columnNames[i], i+1, i+1, 0, Color.black);
        }
        processLine();

        // Rows span grid column 0 for the labels through the last data column; units go into the
        // column after that.
        setGridRange(0, nDataColumns);
        for ( int i = 0; i < lineItems.size(); i++ ) {
            LineItem lineItem = (LineItem)lineItems.get(i);
            // Left and right text both go into column 0 with the opposite justification arguments
            // 1 and -1.
            printToRange(lineItem.leftText, 0, 0, 1, Color.black);
            printToRange(lineItem.rightText, 0, 0, -1, Color.black);

            for (int j = 0; j < nDataColumns; j++) {
                DataColumn dataColumn = 
                    (DataColumn)dataColumns.get(j);
                // The value is looked up with this LineItem object as the key, and the row's own
                // printCell decides how it is checked and drawn.
                lineItem.printCell(dataColumn.valueMap.get(lineItem));
            }
            
            // Units follow the last data cell in the next column.
            printToNextColumn(lineItem.unitsText, 1, Color.black);
            processLine();
        }
        stopGrid();
    }

    /** Sizes the columns from the widest title, cell and units texts.
      * Since this is called by refreshText, it runs in the drawing loop.
      */
    private void setupColumnWidths() {
        
        int fontSize = domPanelFormat.fontSize;
        // Measurement uses the row font size, the one the rows are printed in.
        setDrawingFontSize(fontSize);
        float maxTitleAdvance = 0;
        String maxTitleText = "";
        float maxCellAdvance = 0f;
        String maxCellText = "";
        float maxUnitsAdvance = 0;
        String maxUnitsText = "";

        float advance = 0;
        TextLayout textLayout = null;
        for ( int i = 0; i < lineItems.size(); i++ ) {
            LineItem lineItem = (LineItem)lineItems.get(i);
            
            // The label width is measured on left and right text joined by four spaces, since both
            // share column 0; "Rate" and "(avg)" are measured as "Rate    (avg)".
            String text = lineItem.leftText +
                          (lineItem.rightText.equals("") ? "" : "    "+lineItem.rightText);
            // Empty strings are skipped because TextLayout rejects an empty string.
            if (text.length() > 0) {
                textLayout = new TextLayout(text, getDrawingFont(), fontRenderContext);
                advance = textLayout.getAdvance();
                if (advance > maxTitleAdvance) {
                    maxTitleAdvance = advance;
                    maxTitleText = text;
                }
            }
            
            text = lineItem.getExampleCellText();
            if (text.length() > 0) {
                textLayout = new TextLayout(text, getDrawingFont(), fontRenderContext);
                advance = textLayout.getAdvance();
                if (advance > maxCellAdvance) {
                    maxCellAdvance = advance;
                    maxCellText = text;
                }
            }
            
            text = lineItem.unitsText;
            if (text.length() > 0) {
                textLayout = new TextLayout(text, getDrawingFont(), fontRenderContext);
                advance = textLayout.getAdvance();
                if (advance > maxUnitsAdvance) {
                    maxUnitsAdvance = advance;
                    maxUnitsText = text;
                }
            }
        }

        // Column titles compete with the cell examples for one shared maximum, so every data
        // column is as wide as the widest title or example.
        String[] columnNames = new String[dataColumns.size()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = 
                ((DataColumn)dataColumns.get(i)).title;

            if (columnNames[i].length() > 0) {
                textLayout = new TextLayout(columnNames[i], getDrawingFont(), fontRenderContext);
                advance = textLayout.getAdvance();
                if (advance > maxCellAdvance) {
                    maxCellAdvance = advance;
                    maxCellText = columnNames[i];
                }
            }
        }
        
        // One width for the label column, one per data column and one for units.
        float widths[] = new float[columnNames.length + 2];
        setColumnWidthsByFraction(widths);
        // A scratch line holding the widest text of each kind is printed so
        // setColumnWidthsFromText can size the columns from it, then deleteLine removes it before
        // any real row is printed.
        printToRange(maxTitleText, 0, 0, 0, Color.black);
        for (int i = 0; i < columnNames.length; i++) {
            printToNextColumn(maxCellText, 0, Color.black);
        }
        printToNextColumn(maxUnitsText, 0, Color.black);
        setColumnWidthsFromText(fontSize/4, 1);
        deleteLine();
    }

    // Replaced on the event thread by CopyLists.
    private ArrayList lineItems = new ArrayList();
    /**
     * Columns shown by refreshText; only CopyLists reassigns this field and lineItems, together,
     * under listLock.
     */
    private ArrayList dataColumns = new ArrayList();

    protected Long mbid = null;
    /**
     * Maps each DataList this panel listens to onto its PrivateData; passed to
     * PrivateData.checkData and emptied by unregister.
     */
    protected Map privateDataMap = new Hashtable(); // keys = DataList

    /**
     * Starts true so the first makeLists builds lists; set by add, dataListOwnerUpdated and
     * checkData, cleared by makeLists.
     */
    private boolean dataChanged = true;

    private String panelTitle = "";
    private DrawingDetails drawingDetails;
    /**
     * A clone made by checkData; the two Previous fields hold the clones that checkData and
     * makeLists last acted on.
     */
    private DrawingDetails currentDetails;
    private DrawingDetails checkDataPreviousDetails;
    private DrawingDetails makeListsPreviousDetails;

    private DOMPanelFormat domPanelFormat;
    /**
     * Copy of domPanelFormat as it was at the last build, used by makeLists to detect format
     * changes.
     */
    private DOMPanelFormat previousFormat;

    /**
     * Formats x with exactly digits fraction digits, clamping digits into 0..10; format(3.14159,
     * 2) gives "3.14", and a digits of -1 is treated as 0.
     */
    protected static String format(double x, int digits) {
        if (digits >= fixedFormats.length) digits = fixedFormats.length - 1;
        if (digits < 0) digits = 0;
        return fixedFormats[digits].format(x);
    }

    private static DecimalFormat[] fixedFormats = new DecimalFormat[11];
    static {
        // Pattern "#" with equal minimum and maximum fraction digits gives i fixed decimals with
        // no grouping.
        for (int i = 0; i <= 10; i++) {
            fixedFormats[i] = new DecimalFormat("#");
            fixedFormats[i].setMinimumFractionDigits(i);
            fixedFormats[i].setMaximumFractionDigits(i);
        }
    }

    /**
     * Lists being filled by makeLists and the subclass, then handed to the display by CopyLists.
     */
    protected ArrayList newLineItems;
    protected ArrayList newDataColumns;
    String newPanelTitle;

    /**
     * Sets the font, then runs checkData so private data exist from the start; with null
     * drawingDetails or a null source list checkData returns at once.
     */
    protected DOMText(Long mbid, DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat) {
        this.mbid = mbid;
        this.drawingDetails = drawingDetails;
        this.domPanelFormat = domPanelFormat;

        // Falls back to 12 points when no format is given.
        int fontSize = domPanelFormat == null ? 12 : domPanelFormat.fontSize;
        String fontName = FontFinder.findLucidaSansRegular();
        setPanelFont(new Font(fontName, Font.PLAIN, fontSize));

        checkData();
    }

    /**
     * Detaches this panel from each DataList in privateDataMap and removes those entries.
     */
    public synchronized void unregister() {
        // Keys are collected first and removed after the loop, since removing entries while
        // iterating the keySet would break the iterator.
        ArrayList removeList = new ArrayList();
        Set dataLists = privateDataMap.keySet();
        Iterator it = dataLists.iterator();
        while (it.hasNext()) {
            DataList dataList = (DataList)it.next();
            PrivateData privateData = 
                (PrivateData)privateDataMap.get(dataList);
            if (privateData == null) continue;
            // Entries holding nullPrivateData are only dropped from the map, without a
            // removeListener call on the list.
            if (! privateData.equals(PrivateData.nullPrivateData) ) {
                dataList.removeListener(this, privateData);
            }
            removeList.add(dataList);
        }
        it = removeList.iterator();
        while (it.hasNext()) privateDataMap.remove(it.next());
    }

    public Long getMBID() { return mbid; }

    public abstract PrivateData newPrivateData(DrawingDetails drawingDetails,
                                               Class listClass);

    // Add a value to the given private data and mark the lists as stale
    public final void add(Object privateData, Object value) {
        ((PrivateData)privateData).add(value);
        dataChanged = true;
    }

    // Flag the given private data for a refresh
    public final void reset(Object privateData) {
        // Only flags the private data; dataChanged is left as it is.
        if (privateData != null) ((PrivateData)privateData).refreshNeeded = true;
    }

    public final void dataListOwnerUpdated(Object privateData) {
        // An owner update only marks the lists stale; the next makeLists rebuilds them.
        dataChanged = true;
    }

    /**
     * Clones the drawing details for this panel class and hands them to PrivateData.checkData,
     * with refreshAll true when the clone needs a different private data structure than the last
     * reference details.
     */
    public final synchronized void checkData() {
        if (drawingDetails == null) return;
        if (drawingDetails.sourceList == null) return;

        currentDetails = DOMPanels.cloneDetails(this.getClass(), 
                                                drawingDetails);
		boolean refreshAll = 
            !currentDetails.needsSamePrivateDataStructure(checkDataPreviousDetails);
        // The reference details change only when the structure changed, so later calls compare
        // against the last full refresh.
        if (refreshAll) checkDataPreviousDetails = currentDetails;
        // A true result means the private data changed, so the next makeLists rebuilds.
        if (PrivateData.checkData(this, currentDetails,
                                  privateDataMap, mbid, refreshAll)) {
            dataChanged = true;
        }
    }

    // Swaps in the lists built by makeLists.
    protected class CopyLists implements Runnable {
        public void run() {
            // All three fields are swapped in one block under listLock, so they change together
            // and never mid-build.
            synchronized(listLock) {
                lineItems = newLineItems;
                dataColumns = newDataColumns;
                panelTitle = newPanelTitle;
            }
        }
    }
    /**
     * One reusable Runnable; each run copies whatever new lists exist when it runs.
     */
    Runnable copyLists = new CopyLists();

    /**
     * Rebuilds only when data changed, the drawing specs differ from the last build, or the format
     * changed, then queues the swap.
     */
    public synchronized void makeLists() {
        // Nothing is built until checkData has set currentDetails.
        if (currentDetails == null) return;
        boolean somethingChanged = false;
        if (dataChanged) {
            somethingChanged = true;
        } else if (!currentDetails.hasSameDrawingSpecs(makeListsPreviousDetails)) {
            somethingChanged = true;
        } else if (!domPanelFormat.equals(previousFormat)) {
            somethingChanged = true;
        }
        if (!somethingChanged) return;

        // State is recorded before building, so a change arriving during the build sets
        // dataChanged again for the next call.
        dataChanged = false;
        makeListsPreviousDetails = currentDetails;
        if (previousFormat == null) {
            // The first build clones the format; later builds copy into the same clone, keeping
            // previousFormat apart from the live format.
            previousFormat = domPanelFormat.cloneValues();
        } else {
            domPanelFormat.copyTo(previousFormat);
        }

        synchronized(listLock) {
            // New lists are allocated each time, because after a swap the previous ones are the
            // displayed lists.
            newLineItems = new ArrayList();
            newDataColumns = new ArrayList();
            subclassMakeLists(currentDetails, domPanelFormat);
            newPanelTitle = currentDetails.title;
        }
        // The swap runs later on the event thread, not here.
        EventQueue.invokeLater(copyLists);
    }

    protected abstract void subclassMakeLists(DrawingDetails drawingDetails, 
                                              DOMPanelFormat domPanelFormat);

    // Guards the new lists and their copy into the displayed ones.
    private Object listLock = new Object();
}
