/*
 * Builds a Swing window that shows, page by page, one plot panel for each pair of visible plot row
 * and selected DOM, and runs a background thread that keeps those panels refreshed. The
 * constructor builds the controls, starts the updater thread and registers the known MBIDs. Each
 * PlotSpecifier keeps one DOMPanel per MBID in knownMBIDs, and addPlot, clonePlot and newRun keep
 * that mapping complete. User changes set pageListStale and call updatePlotsPanelNow, which wakes
 * run(). Each pass of run() rebuilds the page list on the event dispatch thread, refreshes every
 * plotted DOMPanel on its own thread, then swaps the new pages in on the event dispatch thread
 * before waiting for the next period or request.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

//
// A window showing a set of plots (subclasses of DOMPanel) for each of
// several DOMs. The user can create several instances of each plot type,
// each configured and titled separately, and choose which plots and
// which DOMs are shown.
//

public class DOMByDOMDisplay extends JPanel implements Runnable, DisplayWindow {
    /**
     * Created in createWindowAndGUI and set to null by the teardown that abort() queues on the
     * event dispatch thread; getFrame returns whatever is current, so callers may see null after
     * the window closes.
     */
    public JFrame frame;
    protected Thread updaterThread = null; // background thread running run()

    // run() is executed by updaterThread; other routines that want to
    // redraw the plots call updatePlotsPanelNow().
    protected boolean abortFlag = false; // set to true to ask updater to stop

    // MBIDs are added by the constructor and newRun(); when they are,
    // DOMs are added to domsTableData and a DOMPanel of each plot type
    // is instantiated and added to the plot specifiers.
    protected ArrayList knownMBIDs = new ArrayList();

    // Sortable table of DOMs, shown in a JTable wrapped in a JScrollPane
    // inside leftPanel.
    private JPanel leftPanel;
    /**
     * One row per MBID added through addMBID; UpdatePageList maps a possibly re-sorted table row
     * back to its MBID through getMBIDAt, so plotting follows the current sort order.
     */
    protected DOMsTableData domsTableData = new DOMsTableData(Displayer.domNames);
    private JScrollPane domsTablePane;
    private JTable domsTable;

    // plotsTable table shows the list of different instantiated plot classes,
    // configurable by (subclass-specific) DrawingDetails parameters
    // Each row specifies both type (subclass) and configuration choices.
    protected PlotsTableModel plotsTableModel = new PlotsTableModel(this);
    private JTable plotsTable;
    private JScrollPane plotsTablePane;
    /**
     * The list index is the plotsTable row and also the order in which each DOM's plots are placed
     * on a page, so every list change must be followed by the matching table-model event.
     */
    protected ArrayList plotSpecifiers = new ArrayList(); // List of PlotSpecifiers

    private JCheckBox domIDCheckBox;
    private JCheckBox nicknameCheckBox;
    private JCheckBox mbidCheckBox;
    private JCheckBox positionCheckBox;
    /**
     * The same instance is handed to every DOMPanel created here, so the format handlers change it
     * in place and the next redraw picks up the new settings without rebuilding the panels.
     */
    protected DOMPanelFormat domPanelFormat = new DOMPanelFormat();

    private JButton limitsButton;
    private JButton cloneButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton removeButton;
    /**
     * Preferred size of a button labelled with ten X's; setupButton and setupComboBox force every
     * plot control to exactly this size so they stack as one even column.
     */
    private Dimension buttonSize = (new JButton("XXXXXXXXXX")).getPreferredSize();

    // displayNRows and displayNCols determine how many rows and columns of each of
    // the selected plots get put on each JPanel page.
    private int displayNRows = 3;
    /**
     * Their product is the number of plot slots per page, for example 3 rows times 2 columns gives
     * 6; FormatControlsHandler keeps rows in 1 to 12 and columns in 1 to 5.
     */
    private int displayNCols = 2;

    // If oneDOMPerPage is false, the selected DOMs are put on the plot pages in
    // order until the pages are full.  If oneDOMPerPage is true, each
    // selected DOM starts on a new page, and the rest of its last page
    // is filled with blank panels.
    private boolean oneDOMPerPage = false;

    private JFormattedTextField displayNRowsField;
    private JFormattedTextField displayNColsField;
    private JFormattedTextField fontSizeField;
    private JCheckBox oneDOMPerPageCheckBox;
    private FormatControlsHandler formatControlsHandler = new FormatControlsHandler();

    private boolean selectAllDOMs = true; // if true, ignore domsTable selections
    /**
     * Starts checked to match selectAllDOMs; SelectAllDOMsCheckBoxHandler copies its state back
     * into that field.
     */
    private JCheckBox selectAllDOMsCheckBox = new JCheckBox("Plot all", selectAllDOMs);

    private JComboBox newPlotComboBox;
    /**
     * Both arrays are one longer than knownSubclasses because entry 0 is the "New..." placeholder,
     * so a combo box index i above 0 maps straight to knownSubclasses[i-1].
     */
    private static String[] newPlotComboBoxStrings = new String[1+DOMPanels.knownSubclasses.length];
    private static Class[] newPlotComboBoxClasses = new Class[1+DOMPanels.knownSubclasses.length];
    static {
      newPlotComboBoxStrings[0] = "New...";
      newPlotComboBoxClasses[0] = null;
      // Entry i+1 in both arrays comes from the same subclass, which keeps the shown name and the
      // instantiated class paired.
      for (int i = 0; i < DOMPanels.knownSubclasses.length; i++) {
        newPlotComboBoxStrings[i+1] = DOMPanels.getDescriptiveName(
          DOMPanels.knownSubclasses[i]);
        newPlotComboBoxClasses[i+1] = DOMPanels.knownSubclasses[i];
      }
    }

    private JCheckBox autoUpdateCheckBox;
    /**
     * When true, run() waits out refreshPeriod between passes; when false it waits with no timeout
     * until updatePlotsPanelNow or abort calls notifyAll.
     */
    private boolean autoUpdate = true;
    private JFormattedTextField refreshPeriodField;
    private double refreshPeriod = 1.; // in secs
    private AutoUpdateControlsHandler autoUpdateControlsHandler = 
          new AutoUpdateControlsHandler();
    private DOMsTableSelectionListener domsTableSelectionListener = 
          new DOMsTableSelectionListener();

    // allPagesPanel a scrollBar-wrapped JPanel that holds all the pages,
    // which are a group of JPanels which hold all the selected graphics.
    private JPanel allPagesPanel;
    private JScrollPane plotScrollPane;

    /**
     * Created once and reused; run() passes them to invokeAndWait, and export() runs them directly
     * because it is already on the event dispatch thread.
     */
    Runnable updatePageList = new UpdatePageList();
    Runnable updateAllPagesPanel = new UpdateAllPagesPanel();

    /**
     * Written only by UpdatePageList on the event dispatch thread; run() reads it on the updater
     * thread after invokeAndWait has returned, and UpdateAllPagesPanel reads it afterwards.
     */
    PageList pageList;
    /**
     * Starts true so the first pass builds pages; code that changes which plots appear or how
     * pages are laid out sets it, while plain refresh passes leave it false and reuse the existing
     * pages.
     */
    boolean pageListStale = true;

    /**
     * Set under this object's monitor by updatePlotsPanelNow and cleared at the top of each pass;
     * run() checks it between panels and again before waiting, so a request made mid-pass is never
     * lost.
     */
    private boolean updatePlotsFlag = false;

    /**
     * The GUI is built before the updater starts because its first pass reads domsTable and
     * plotScrollPane through UpdatePageList; plotSpecifiers is still empty here, so no DOMPanels
     * need creating for these MBIDs.
     */
    public DOMByDOMDisplay(String title) {
		createWindowAndGUI(title);
        updaterThread = new Thread(this, "DOMByDOMDisplay");
        updaterThread.start();
        for (int i = 0; i < Displayer.mbidList.size(); i++) {
            Long mbid = (Long) Displayer.mbidList.get(i);
            knownMBIDs.add(mbid);
            domsTableData.addMBID(mbid);
            // The table is re-sorted on model column 3 after each insertion, so rows stay ordered
            // as they arrive.
            domsTableData.sort(3);
		}
    }

    /**
     * Must run on the event dispatch thread and holds mbidListLock while scanning; it registers
     * MBIDs not seen before, then gives every plot row a DOMPanel for any MBID it still lacks, and
     * ends by requesting a redraw.
     */
    public void newRun() {
        if (!EventQueue.isDispatchThread())
          throw new Error("must be called from event dispatch thread");
        synchronized(Displayer.mbidListLock) {
            boolean mbidsAdded = false;
            // Once abort() has run, the teardown it queued on this same thread may already have
            // set plotSpecifiers to null, so the scans below are skipped entirely.
            if (abortFlag) {
                return;
            }
            for (int i = 0; i < Displayer.mbidList.size(); i++) {
                Long mbid = (Long) Displayer.mbidList.get(i);
                if (!knownMBIDs.contains(mbid)) {
                    knownMBIDs.add(mbid);
                    domsTableData.addMBID(mbid);
                    mbidsAdded = true;
                }
            }
            // Each plot row is checked against the whole MBID list, not just the new ones, so any
            // row missing a panel for any listed MBID is filled in.
            for (Iterator iterator = plotSpecifiers.iterator(); iterator.hasNext();) {
                PlotSpecifier plotSpecifier = (PlotSpecifier) iterator.next();
                for (int i = 0; i < Displayer.mbidList.size(); i++) {
                    Long mbid = (Long) Displayer.mbidList.get(i);
                    if (plotSpecifier.domPanelInstances.get(mbid) ==
                        null) {
                        DOMPanel newDOMPanel = DOMPanels.newInstance(plotSpecifier.
                            plotType, mbid, plotSpecifier.details,
                            domPanelFormat);
                        // As in addPlot and clonePlot, checkData is called once on a new panel
                        // before it is stored.
                        newDOMPanel.checkData(); 
                        plotSpecifier.domPanelInstances.put( mbid, newDOMPanel);
                    }
                }
            }
            // Adding rows reorders the table, so sort(int[]) re-sorts and returns where the
            // previously selected rows now sit; those rows are then selected again one at a time.
            if (mbidsAdded) {
                int[] selectedRows = domsTableData.sort(domsTable.
                    getSelectedRows());
                for (int i = 0; i < selectedRows.length; i++) {
                    domsTable.addRowSelectionInterval(selectedRows[i],
                        selectedRows[i]);
                }
            }
        }
        pageListStale = true; // Know we need to update this:
        updatePlotsPanelNow();        
    }

   /**
    * Inserts a plot row at index row, where row may equal the current size to append; one DOMPanel
    * is built per known MBID, and all of them share the given details object, so one edit applies
    * to every DOM.
    */
   public void addPlot(Class plotType, DrawingDetails details, int row) {
        if (!(row >= 0 && row <= plotSpecifiers.size()))
            throw new Error("Invalid row="
                + row + ", nrows=" + plotSpecifiers.size());
        // The constructor fills in default details, which are replaced at once by the caller's
        // details.
        PlotSpecifier plotSpecifier = new PlotSpecifier(plotType);
        plotSpecifier.details = details;
        plotSpecifiers.add(row, plotSpecifier);
        for (int i = 0; i < knownMBIDs.size(); i++){
            Long mbid = (Long) knownMBIDs.get(i);
            DOMPanel newDOMPanel = DOMPanels.newInstance(plotType, mbid, details,
                domPanelFormat);
            newDOMPanel.checkData();
            plotSpecifier.domPanelInstances.put( mbid, newDOMPanel);
        }
        // The event is fired after the list insert because the model reads its row count live from
        // plotSpecifiers.
        plotsTableModel.fireTableRowsInserted(row, row);
        pageListStale = true;
        updatePlotsPanelNow();
    }

    /**
     * Copies the row's details through cloneDetails so the copy can be edited without changing the
     * original, builds a fresh panel for every known MBID and inserts the copy directly below the
     * source row.
     */
    private void clonePlot(int row) {
        if (!(row >= 0 && row < plotSpecifiers.size()))
          throw new Error("Invalid row="
            +row+", nrows=" +plotSpecifiers.size());
        PlotSpecifier origPlotSpecifier =
          (PlotSpecifier) plotSpecifiers.get(row);
        Class plotType = origPlotSpecifier.plotType;
        PlotSpecifier plotSpecifier = new PlotSpecifier(plotType);
        plotSpecifier.details = DOMPanels.cloneDetails(plotType,
          origPlotSpecifier.details);
        for (int i = 0; i < knownMBIDs.size(); i++){
            Long mbid = (Long) knownMBIDs.get(i);
            DOMPanel newDOMPanel = DOMPanels.newInstance(plotType, mbid,
              plotSpecifier.details, domPanelFormat);
            newDOMPanel.checkData();
            plotSpecifier.domPanelInstances.put( mbid, newDOMPanel);
        }
        plotSpecifiers.add(row+1, plotSpecifier);
        plotsTableModel.fireTableRowsInserted(row+1, row+1);
        pageListStale = true;
        updatePlotsPanelNow();
    }

    /**
     * Every known MBID is expected to have a panel in this row, and each is unregistered; the
     * row's edit window is closed before the row leaves the list and the table.
     */
    private void removePlot(int row) {
        if (!(row >= 0 && row < plotSpecifiers.size()))
          throw new Error("Invalid row="
            +row+", nrows=" +plotSpecifiers.size());
        PlotSpecifier plotSpecifier = (PlotSpecifier) plotSpecifiers.get(row);
        for (int i = 0; i < knownMBIDs.size(); i++){
            Long mbid = (Long) knownMBIDs.get(i);
            DOMPanel domPanel = (DOMPanel) (plotSpecifier.domPanelInstances
              .get(mbid));
            domPanel.unregister();
        }
        plotSpecifier.details.disposeEditWindow();
        plotSpecifiers.remove(row);
        plotsTableModel.fireTableRowsDeleted(row, row);
        pageListStale = true;
        updatePlotsPanelNow();
    }

    /**
     * Swaps the row with the one above it, so for row 3 the plot moves to index 2 and the former
     * index 2 drops to 3; row 0 or an index out of range does nothing, and the row count is
     * unchanged, so an update event over both rows suffices.
     */
    private void moveUp(int row) {
        if (!(row >= 1 && row < plotSpecifiers.size()))
          return;
        PlotSpecifier temp = (PlotSpecifier) plotSpecifiers.get(row);
        plotSpecifiers.remove(row);
        plotSpecifiers.add(row-1, temp);
        plotsTableModel.fireTableRowsUpdated(row-1, row);
        pageListStale = true;
        updatePlotsPanelNow();
    }

    /**
     * Moving row r down is the same swap as moving row r+1 up; for example row 1 of 4 calls
     * moveUp(2), and for the last row row+1 equals the size, so moveUp returns without change.
     */
    private void moveDown(int row) { 
      moveUp(row+1);
    }

    // Edits happen in a popup window, which calls back plotsUpdater
    // and titleUpdater.
    private void editDetails(int row) {
        // Requires a valid row; the edit buttons that call this are only enabled while plotsTable
        // has a row selected.
        if (!(row >= 0 && row < plotSpecifiers.size()))
          throw new Error("Invalid row="
            +row+", nrows=" +plotSpecifiers.size());
        PlotSpecifier plotSpecifier = (PlotSpecifier) plotSpecifiers.get(row);
        // The edit window gets both callbacks: plotsUpdater for drawing changes and titleUpdater
        // for title changes.
        plotSpecifier.details.showEditWindow(plotsUpdater, titleUpdater);
    }

    private class NewPlotComboBoxHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int selectedIndex =
              newPlotComboBox.getSelectedIndex();
            // Index 0 is the "New..." placeholder; this return also absorbs the second event fired
            // when the box is reset to 0 at the end of this method.
            if (selectedIndex <= 0) return;
            Class plotType = newPlotComboBoxClasses[selectedIndex];
            DrawingDetails details = DOMPanels.getDefaultDetails(plotType);
            // The new plot goes just below the selected row, so selected row 2 inserts at 3; with
            // no selection getSelectedRow gives -1 and the plot is appended.
            int selectedRow = plotsTable.getSelectedRow();
            int newRow;
            if (selectedRow < 0) {
                newRow = plotSpecifiers.size();
            } else {
                newRow = selectedRow+1;
            }
            addPlot(plotType, details, newRow);
            // Opens the editor for the new plot straight away; it edits the same details object
            // the new panels share.
            details.showEditWindow(plotsUpdater, titleUpdater);
            // Resetting to the placeholder lets the same plot type be chosen again, since the
            // combo box only reports a change of selection.
            newPlotComboBox.setSelectedIndex(0);
        }
    }

    // Callbacks given to the DrawingDetails edit windows: plotsUpdater
    // redraws the plots, titleUpdater refreshes the titles in plotsTable.
    private Runnable plotsUpdater = new Runnable() {
        public void run() {
          // Only wakes the updater; pageListStale is left alone because drawing edits do not
          // change which plots appear.
          updatePlotsPanelNow();
        }
    };

    private Runnable titleUpdater = new Runnable() {
        public void run() {
            // Titles live in each row's details, so a full data-changed event makes the table read
            // them again.
            plotsTableModel.fireTableDataChanged();
        }
    };

    /**
     * Fixes preferred, minimum and maximum size to buttonSize so the layout cannot stretch or
     * shrink the button, and keeps it out of keyboard focus like the other controls here.
     */
    private void setupButton(JButton button, ActionListener actionListener) {
      button.setFocusable(false);
      button.setPreferredSize(buttonSize);
      button.setMinimumSize(buttonSize);
      button.setMaximumSize(buttonSize);
      button.addActionListener(actionListener);        
    }
              
    private void setupComboBox(JComboBox comboBox,
      ActionListener actionListener) {
      comboBox.setFocusable(false);
      comboBox.setPreferredSize(buttonSize);
      comboBox.setMinimumSize(buttonSize);
      comboBox.setMaximumSize(buttonSize);
      comboBox.addActionListener(actionListener);
    }

	/** creates the GUI and puts it on the screen */
	private void createWindowAndGUI(String title) {

        // Initialize the frame (required):
		frame = new JFrame(title);
        // This panel is the frame's content pane; its GridBagLayout puts leftPanel in a
        // fixed-width column and gives plotScrollPane all remaining width.
        frame.setContentPane(this);
        // Closing the window calls abort(), which stops the updater thread before the frame is
        // disposed.
        frame.addWindowListener(new WindowEventHandler(this));
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Set up the DOMDisplay we inhabit:
		setOpaque(true);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The same constraints object c is reused: first for leftPanel with weightx 0, later for
		// plotScrollPane with weightx 1 and fill BOTH.
		c.fill = GridBagConstraints.VERTICAL;

        // Set up the menu:
		frame.setJMenuBar(new DOMDisplayMenuBar(this));

        // Set up a panel
        // for selecting DOMs to plot, and plots to make.
        leftPanel = new JPanel();
        // Fixes the width at 350 pixels; the height of 0 matters little, because weighty 1 lets
        // the layout stretch the panel vertically.
        leftPanel.setPreferredSize(new Dimension(350, 0));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        leftPanel.setLayout(new GridBagLayout());
        GridBagConstraints leftC = new GridBagConstraints();
        leftC.fill = GridBagConstraints.BOTH;
        leftC.anchor = GridBagConstraints.WEST;
        leftC.weightx = 1.;

        c.weightx = 0;
        c.weighty = 1.;
		add(leftPanel, c);

        // Set up a scrollable, selectable table for DOMs:
		domsTable = new JTable();
        domsTable.setModel(domsTableData);
        domsTableData.setupToolTips(domsTable);
        ListSelectionModel domsSelectionModel = domsTable.getSelectionModel();
		domsSelectionModel.addListSelectionListener(domsTableSelectionListener);
        domsTable.setFocusable(false);
        // Clicking a column header re-sorts the table through DOMsTableSorter, which also keeps
        // the current selection.
        domsTable.getTableHeader().addMouseListener(new DOMsTableSorter(this)); 
        // Multiple intervals let the user pick any subset of DOMs, not only a contiguous block.
        domsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Keep the "Select All" checkbox updated (and handle its callbacks)
        // with the domsTable state:
        selectAllDOMsCheckBox.setFocusable(false);
        selectAllDOMsCheckBox.addChangeListener(new SelectAllDOMsCheckBoxHandler());

		JPanel domsTablePanel = new JPanel();
		domsTablePanel.setLayout(new BoxLayout(domsTablePanel, BoxLayout.X_AXIS));
		domsTablePanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(Color.GRAY), "Select DOMs from List"));

        // Inner panel holding the selectAllDOMsCheckBox and the
        // domsTablePane:
		JPanel domsTableInnerPanel = new JPanel();
		domsTableInnerPanel.setLayout(new GridBagLayout());
        GridBagConstraints domsTableInnerC = new GridBagConstraints();
		domsTableInnerC.fill = GridBagConstraints.BOTH;
		domsTableInnerC.anchor = GridBagConstraints.WEST;
        domsTableInnerC.insets = new Insets( 0, 0, 0, 0);
		domsTableInnerC.gridx = 0;
		domsTableInnerC.gridy = 0;
		domsTableInnerC.weightx = 0;
		domsTableInnerC.weighty = 0;
		// The checkbox sits in row 0 with no weight, so the scroll pane below in row 1 takes all
		// spare space.
		domsTableInnerPanel.add(selectAllDOMsCheckBox, domsTableInnerC);

		domsTablePane = new JScrollPane(domsTable);
        domsTablePane.setFocusable(false);
        domsTableInnerC.insets = new Insets( 3, 3, 3, 3);
		domsTableInnerC.gridy = 1;
		domsTableInnerC.weightx = 1.;
		domsTableInnerC.weighty = 1.;
		domsTableInnerPanel.add(domsTablePane, domsTableInnerC);

		domsTablePanel.add(domsTableInnerPanel);
        // Adding the DOMs table panel to leftPanel:
        leftC.weighty = 1.;
        leftC.gridy = 1;
		// leftPanel stacks rows 1 to 4: the DOMs table, the plots table, formatting, and display
		// controls; only row 1 has weighty, so only the DOMs table grows when the window does.
		leftPanel.add(domsTablePanel, leftC);

        // Define the plot buttons, and disable them, as none of
        // the rows are initially selected:
        plotsTable = new JTable();
        plotsTable.setModel(plotsTableModel);
        ListSelectionModel plotsSelectionModel = plotsTable.getSelectionModel();
		plotsSelectionModel.addListSelectionListener(
          new PlotsTableSelectionListener());
        plotsTable.setFocusable(false);
        // Single selection matches the button handlers, each of which acts on getSelectedRow
        // alone.
        plotsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        TableColumnModel plotsTableColumnModel = plotsTable.getColumnModel();
        // Column 0 holds the visibility checkbox and needs little room; column 1 holds the title.
        plotsTableColumnModel.getColumn(0).setPreferredWidth(30);
        plotsTableColumnModel.getColumn(1).setPreferredWidth(100);

        newPlotComboBox = new JComboBox(newPlotComboBoxStrings);
        setupComboBox(newPlotComboBox, new NewPlotComboBoxHandler());
        limitsButton = new JButton("Edit...");
        setupButton(limitsButton, new DetailsButtonHandler());
        cloneButton = new JButton("Clone");
        setupButton(cloneButton, new CloneButtonHandler());
        moveUpButton = new JButton("Move Up");
        setupButton(moveUpButton, new MoveUpButtonHandler());
        moveDownButton = new JButton("Move Down");
        setupButton(moveDownButton, new MoveDownButtonHandler());
        removeButton = new JButton("Remove");
        setupButton(removeButton, new RemoveButtonHandler());
        // They stay disabled until PlotsTableSelectionListener sees a selected row in range.
        limitsButton.setEnabled(false);
        cloneButton.setEnabled(false);
        moveUpButton.setEnabled(false);
        moveDownButton.setEnabled(false);
        removeButton.setEnabled(false);

       JPanel plotsTablePanel = new JPanel();
        plotsTablePanel.setLayout(new BoxLayout( plotsTablePanel,
          BoxLayout.X_AXIS));
        plotsTablePanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Color.GRAY),
            "Select Plots for Display"));
        JPanel plotsScrollHolder = new JPanel();
        plotsScrollHolder.setLayout(new BoxLayout(plotsScrollHolder,
          BoxLayout.Y_AXIS));
        plotsScrollHolder.setBorder(BorderFactory.createEmptyBorder(
          0, 3, 3, 3));
        plotsTablePane = new JScrollPane(plotsTable);
        plotsTablePane.setFocusable(false);
        plotsScrollHolder.add(plotsTablePane);
        plotsTablePanel.add(plotsScrollHolder);

        JPanel plotsButtonPanel = new JPanel();
        plotsButtonPanel.setLayout(new GridBagLayout());
        GridBagConstraints plotsButtonC = new GridBagConstraints();
        plotsButtonC.fill = GridBagConstraints.HORIZONTAL;
        plotsButtonC.anchor = GridBagConstraints.EAST;
        plotsButtonC.weightx = 0;
        plotsButtonC.weighty = 1.;
        plotsButtonC.gridx = 0;
        plotsButtonC.gridy = 0;
        // Struts in rows 0 and 7 take all the vertical weight, so the controls in rows 1 to 6 stay
        // at their size and sit centered.
        plotsButtonPanel.add(Box.createRigidArea(new Dimension(0, 10)),
          plotsButtonC);
        plotsButtonC.gridy = 7;
        plotsButtonPanel.add(Box.createRigidArea(new Dimension(0, 10)),
          plotsButtonC);

        plotsButtonC.insets = new Insets(3, 3, 3, 3);
        plotsButtonC.weightx = 1.;
        plotsButtonC.weighty = 0;
        plotsButtonC.gridy = 1;
        plotsButtonPanel.add(newPlotComboBox, plotsButtonC);
        plotsButtonC.gridy = 2;
        plotsButtonPanel.add(limitsButton, plotsButtonC);
        plotsButtonC.gridy = 3;
        plotsButtonPanel.add(cloneButton, plotsButtonC);
        plotsButtonC.gridy = 4;
        plotsButtonPanel.add(moveUpButton, plotsButtonC);
        plotsButtonC.gridy = 5;
        plotsButtonPanel.add(moveDownButton, plotsButtonC);
        plotsButtonC.gridy = 6;
        plotsButtonPanel.add(removeButton, plotsButtonC);

        plotsTablePanel.add(plotsButtonPanel);        
        leftC.weighty = 0;
        leftC.gridy = 2;
		leftPanel.add(plotsTablePanel, leftC);

        // Format control panel (for options, number of rows, font size, etc.)
		domIDCheckBox = new JCheckBox("DOM ID", true);
		nicknameCheckBox = new JCheckBox("Nickname", true);
		mbidCheckBox = new JCheckBox("MBID", false);
		positionCheckBox = new JCheckBox("Position", false);
        domIDCheckBox.setFocusable(false);
        nicknameCheckBox.setFocusable(false);
        mbidCheckBox.setFocusable(false);
        positionCheckBox.setFocusable(false);
        
        domIDCheckBox.addChangeListener(formatControlsHandler);
        nicknameCheckBox.addChangeListener(formatControlsHandler);
        mbidCheckBox.addChangeListener(formatControlsHandler);
        positionCheckBox.addChangeListener(formatControlsHandler);
        oneDOMPerPageCheckBox =
          new JCheckBox("One DOM per page", oneDOMPerPage);
        oneDOMPerPageCheckBox.setFocusable(false);
        oneDOMPerPageCheckBox.addChangeListener(formatControlsHandler);

        // DecimalFormat("#") parses and shows whole numbers only; one factory serves the row,
        // column and font-size fields.
        DefaultFormatterFactory intFormatterFactory =
          new DefaultFormatterFactory(new NumberFormatter(
            new DecimalFormat("#")));
        displayNRowsField = new JFormattedTextField(intFormatterFactory);
        displayNColsField = new JFormattedTextField(intFormatterFactory);
        fontSizeField = new JFormattedTextField(intFormatterFactory);
        displayNRowsField.setValue(new Integer(displayNRows));
        displayNColsField.setValue(new Integer(displayNCols));
        fontSizeField.setValue(new Integer(domPanelFormat.fontSize));
        // The "value" property changes when an edit is committed; all three fields report to one
        // handler, which re-reads and checks all three together.
        displayNRowsField.addPropertyChangeListener("value",
          formatControlsHandler);
        displayNColsField.addPropertyChangeListener("value",
          formatControlsHandler);
        fontSizeField.addPropertyChangeListener("value",
          formatControlsHandler);

        JPanel formatPanel = new JPanel();
        formatPanel.setLayout(new GridBagLayout());
        formatPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
          .createLineBorder(Color.GRAY), "Formatting"));
        GridBagConstraints formatC = new GridBagConstraints();

        formatC.fill = GridBagConstraints.HORIZONTAL;
        formatC.anchor = GridBagConstraints.WEST;
        formatC.weightx = 1.;
        formatC.weighty = 0;
        formatC.gridx = 0;
        // Row 0 holds only struts, which set the minimum widths of the three columns to 30, 140
        // and 140 pixels.
        formatPanel.add(Box.createRigidArea(new Dimension(30, 0)),
          formatC);
        formatC.gridx = 1;
        formatPanel.add(Box.createRigidArea(new Dimension(140, 0)),
          formatC);
        formatC.gridx = 2;
        formatPanel.add(Box.createRigidArea(new Dimension(140, 0)),
          formatC);

        formatC.weightx = 0;
        formatC.weighty = 1.;
        formatC.insets = new Insets(3, 3, 3, 3);
        formatC.gridy = 1;
        formatC.gridx = 0;
        formatPanel.add(displayNRowsField, formatC);
        formatC.gridx = 1;
        formatPanel.add(new JLabel("rows"), formatC);
        formatC.gridx = 2;
        formatPanel.add(domIDCheckBox, formatC);

        formatC.gridy = 2;
        formatC.gridx = 0;
        formatPanel.add(displayNColsField, formatC);
        formatC.gridx = 1;
        formatPanel.add(new JLabel("columns"), formatC);
        formatC.gridx = 2;
        formatPanel.add(nicknameCheckBox, formatC);

        formatC.gridy = 3;
        formatC.gridx = 0;
        formatPanel.add(fontSizeField, formatC);
        formatC.gridx = 1;
        formatPanel.add(new JLabel("pt font"), formatC);
        formatC.gridx = 2;
        formatPanel.add(mbidCheckBox, formatC);

        formatC.gridy = 4;
        formatC.gridx = 2;
        formatPanel.add(positionCheckBox, formatC);
        
        formatC.gridy = 5;
        formatC.gridx = 2;
        formatPanel.add(oneDOMPerPageCheckBox, formatC);
		
        leftC.weighty = 0;
        leftC.gridy = 3;
        leftPanel.add(formatPanel, leftC);
        
      // Panel for update-related buttons:
      autoUpdateCheckBox = new JCheckBox("Auto Update", autoUpdate);
      autoUpdateCheckBox.setFocusable(false);
      autoUpdateCheckBox.addChangeListener( autoUpdateControlsHandler);

      // "#.#" shows the refresh period with at most one decimal place.
      DefaultFormatterFactory refreshFormatterFactory =
        new DefaultFormatterFactory(new NumberFormatter(
          new DecimalFormat("#.#")));

      refreshPeriodField = new JFormattedTextField( refreshFormatterFactory);

      refreshPeriodField.setValue(new Double(refreshPeriod));
      // Matching the disabled text color to the background hides the number while the field is
      // disabled, which happens when auto update is switched off.
      refreshPeriodField.setDisabledTextColor(
        refreshPeriodField.getBackground());
      refreshPeriodField.addPropertyChangeListener( "value",
        autoUpdateControlsHandler);

      JButton updateButton = new JButton("Update");
      setupButton(updateButton, new UpdateButtonHandler());

      JButton exportButton = new JButton("Export");
      setupButton(exportButton, new ExportButtonHandler());

      JPanel displayPanel = new JPanel();
      displayPanel.setLayout(new GridBagLayout());
      displayPanel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createLineBorder(Color.GRAY), "Display"));
      GridBagConstraints displayC = new GridBagConstraints();
      displayC.fill = GridBagConstraints.HORIZONTAL;

      displayC.weightx = 0;
      displayC.weighty = 0;
      displayC.gridx = 0;
      // Struts in row 0 set the column widths to 32, 180 and 120 pixels, and struts in column 3
      // give rows 1 and 2 a height of 30.
      displayPanel.add(Box.createRigidArea( new Dimension( 32, 0)), displayC);
      displayC.weightx = 1.;
      displayC.gridx = 1;
      displayPanel.add(Box.createRigidArea( new Dimension( 180, 0)), displayC);
      displayC.weightx = 0;
      displayC.gridx = 2;
      displayPanel.add(Box.createRigidArea( new Dimension( 120, 0)), displayC);
      displayC.weighty = 1.;
      displayC.gridx = 3;
      displayC.gridy = 1;
      displayPanel.add(Box.createRigidArea( new Dimension( 0, 30)), displayC);
      displayC.gridy = 2;
      displayPanel.add(Box.createRigidArea( new Dimension( 0, 30)), displayC);

      displayC.weighty = 0;
      displayC.insets = new Insets( 0, 0, 0, 0);
      displayC.gridx = 0;
      displayC.gridwidth = 2;
      displayC.anchor = GridBagConstraints.WEST;
      displayC.gridy = 1;
      displayPanel.add(autoUpdateCheckBox, displayC);
      displayC.gridy = 2;
      displayC.gridwidth = 1;
      displayC.insets = new Insets(3, 3, 3, 3);
      displayPanel.add(refreshPeriodField, displayC);
      displayC.gridx = 1;
      displayC.insets = new Insets( 0, 0, 0, 0);
      displayPanel.add(new Label("Secs Delay"), displayC);

      displayC.gridx = 2;
      displayC.gridwidth = 1;
      displayC.anchor = GridBagConstraints.EAST;
      displayC.fill = GridBagConstraints.NONE;
      displayC.insets = new Insets(3, 3, 3, 3);
      displayC.gridy = 1;
      displayPanel.add(updateButton, displayC);
      displayC.gridy = 2;
      displayPanel.add(exportButton, displayC);

      leftC.weighty = 0.;
      leftC.gridy = 4;
      leftPanel.add(displayPanel, leftC);


        // Panel holding all the pages, inside a scroll pane:
        allPagesPanel = new JPanel();
        // Starts as a single blank page; the first UpdateAllPagesPanel pass swaps in the real
        // pages and sets the row count.
        allPagesPanel.setLayout(new GridLayout(1,1));
        allPagesPanel.add(new BackgroundPanel());

        // Both scroll bars are always shown, which keeps the viewport size steady; PageList sizes
        // each new page to that viewport.
        plotScrollPane =
          new JScrollPane( allPagesPanel,
          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.;
		add(plotScrollPane, c);

		frame.setSize(875, 750);
		frame.setVisible(true);
	}

   /**
    * Counts visible plots and selected DOMs by the same rules UpdatePageList uses, so an export is
    * refused exactly when the page list would hold no plots.
    */
   private void export() {
        // Check to make sure there are graphics to export:
        int nSelectedPlotSpecifiers = 0;
        for (int i = 0; i < plotSpecifiers.size(); i++) {
            PlotSpecifier plotSpecifier =
              (PlotSpecifier) plotSpecifiers.get( i);
            if (plotSpecifier.isVisible.booleanValue()) {
                nSelectedPlotSpecifiers++;
            }                    
        }
        // With "Plot all" on, every table row counts whatever is highlighted, matching
        // UpdatePageList.
        int nSelectedDOMs = selectAllDOMs ? domsTableData.getRowCount() :
          domsTable.getSelectedRows().length;
        if (nSelectedPlotSpecifiers == 0 || nSelectedDOMs == 0) {
            new ShowMessageDialog(frame, "No graphics to export.", "Error",
              JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Configure the Displayer's exportChooser, so that this panel
        // can be informed if its separate-by-DOM option is checked.
        // If that option was checked in the chooser and the 'One DOM'
        // checkbox is not, update the panel so the exported pages
        // come out right.
        Displayer.exportChooser.setSeparateByDOMFlag(oneDOMPerPage);

        // Prompt and get file name:
        int returnVal =
          Displayer.exportChooser.showOpenDialog(frame);
        // Cancelling the chooser ends the export without changing anything.
        if (returnVal != JFileChooser.APPROVE_OPTION) return;
        
        // The pages are rebuilt directly on this thread rather than through the updater, so the
        // exporter below sees one-DOM-per-page pages at once; setSelected also notifies
        // FormatControlsHandler, which requests a further redraw.
        if (Displayer.exportChooser.getSeparateByDOMFlag()) {
            // If the checkbox isn't already checked, check it
            if (!oneDOMPerPage) {
                this.oneDOMPerPage = true;
                oneDOMPerPageCheckBox.setSelected(true);
                this.pageListStale = true;
                this.updatePageList.run();
                this.updateAllPagesPanel.run();
            }
        }

        // Write the plot:
        DOMPanelsExporter.export(frame, allPagesPanel);
    }

    /**
     * Returning early on an unchanged value avoids a needless rebuild; setSelected also fires
     * FormatControlsHandler.stateChanged, which reads the same value back from the checkbox.
     */
    public void setOneDOMPerPage(boolean oneDOMPerPage) {
      if (this.oneDOMPerPage == oneDOMPerPage) return; // Nothing to do!
      this.oneDOMPerPage = oneDOMPerPage;

      // Update the checkbox in this DOM display:
      oneDOMPerPageCheckBox.setSelected( oneDOMPerPage);

      // Update page list and plot panel to reflect this change in format:
      pageListStale = true;
      updatePlotsPanelNow();
    }

    // Main loop of updaterThread.
	// Other routines that want to redraw the pages panel set
    // updatePlotsFlag through updatePlotsPanelNow(), which restarts
    // this loop. Only abort() shuts things down.
    // Swing updates of the pages are done on the event dispatch thread,
    // through the updatePageList and updateAllPagesPanel runnables
	// run with invokeAndWait.
	public void run() {
        // Each pass is one refresh; abortFlag is also checked between panels and inside the wait,
        // so abort() takes effect within a pass.
        while (!abortFlag) {
            // The period is counted from the start of the pass, so a slow pass shortens the wait
            // that follows it.
            long startLoopTime = System.currentTimeMillis();
            try {
                // Cleared before any state is read, so a request arriving after this point sets it
                // again and is honored.
                updatePlotsFlag = false;
                
                // Rebuild the page list, if stale, on the event
                // dispatch thread.
                try {
                    // invokeAndWait blocks until the event dispatch thread has run the rebuild; an
                    // exception from it is swallowed and the pass goes on with the previous
                    // pageList.
                    EventQueue.invokeAndWait(updatePageList);
                } catch (Exception e) {
                }
                
                // Refresh the data of every plotted DOMPanel; start
                // over if another update is requested meanwhile:
                for (int i = 0; i < pageList.pages.length; i++) {
                    // Only plots added through PageList.addPlot are listed; blank filler panels
                    // are not, and the instanceof check skips anything that is not a DOMPanel.
                    ArrayList comps = pageList.componentList[i];
                    for (int j = 0; j < comps.size(); j++) {
                        Component comp = (Component) comps.get(j);
                        if (comp instanceof DOMPanel) {
                            // A new request abandons the pass mid-way: UpdateEvent jumps to the
                            // catch below, which starts a fresh pass without waiting.
                            if (updatePlotsFlag) throw new UpdateEvent(this);
                            // Returning here ends the thread directly, skipping the swap-in and
                            // the wait.
                            if (abortFlag) return;
                            DOMPanel domPanel = (DOMPanel) comp;
                            // The data work runs on the updater thread, leaving the event dispatch
                            // thread free while each panel is refreshed.
                            domPanel.checkData();
                            domPanel.makeLists();
                        }

                    }                    
                }

                // The new plotted data are made; replace the old:
                try {
                    // The swap runs only after every panel has been refreshed, so the pages shown
                    // never mix old and new data from one pass.
                    EventQueue.invokeAndWait(updateAllPagesPanel);
                } catch (Exception e) {
                }
 
            } catch (UpdateEvent e) {
                // Restarting immediately skips the timed wait, so the requested change shows up
                // without delay.
                continue;
            }
            // At this point we're all done, and are ready to wait for
            // the next update event...
            synchronized (this) {
                // Need to check again if update occurred before we
                // got the lock (because if so, updatePlotsFlag=true
                // and we need to redo everything right away, grabbing
                // up-to-the-moment data).
                if (updatePlotsFlag)
                  continue;
                // Checking updatePlotsFlag and then waiting under one lock means
                // updatePlotsPanelNow cannot slip its notifyAll in between.
                if (autoUpdate) {
                    // Example: with refreshPeriod 1.0 and a pass that began at 10000 ms, if it is
                    // now 10300 ms the wait is 700 ms; if the pass took longer than the period,
                    // the wait is skipped.
                    long sleepInterval = startLoopTime +
                      (long)(1000.*refreshPeriod) -
                      System.currentTimeMillis();
                    if (sleepInterval > 0) {
                        try {
                            // wait releases the monitor, so notifyAll from updatePlotsPanelNow or
                            // abort ends the wait early.
                            wait( sleepInterval);
                        } catch (InterruptedException e) {
                            // Just go around again.
                        } 
                    }
                } else {
                    try {
                        wait(); // Wait until an update is requested.
                    } catch (InterruptedException e) {
                        // Just go around again.
                    } 
                }
            }
        } // loop on !abortFlag
    }

    // abort() stops the updater thread and closes this window.
    public void abort() {
        // The flag is set before notifying, so a waiting updater wakes, finds the loop condition
        // false and exits.
        abortFlag = true;
        synchronized(this) {
          notifyAll();
        }
        updaterThread = null;
        // Removes this display from DOMDisplay's registry before the window is torn down.
        DOMDisplay.removeDOMByDOMDisplay( this);

        // The teardown touches Swing and plotSpecifiers, so it runs later on the event dispatch
        // thread; newRun, also on that thread, checks abortFlag because of this.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Unregister all DOMPanels and close the edit windows:
                for (int i = 0; i < plotSpecifiers.size(); i++){
                    PlotSpecifier plotSpecifier =
                      (PlotSpecifier) plotSpecifiers.get(i);
                    for (int j = 0; j < knownMBIDs.size(); j++) {
                        Long mbid = (Long) knownMBIDs.get(j);
                        DOMPanel domPanel =
                          (DOMPanel) (plotSpecifier.domPanelInstances
                          .get( mbid));
                        // Every known MBID is expected to have a panel in every row, as addPlot,
                        // clonePlot and newRun arrange.
                        domPanel.unregister();
                    }
                    plotSpecifier.details.disposeEditWindow();
                }

                // Nulling the list and frame happens after every panel has been unregistered.
                plotSpecifiers = null;
                frame.setVisible(false);
                frame = null;
            }
        });
    }
    
    /**
     * May be called from any thread. If the updater is waiting it wakes; if it is mid-pass it
     * drops the pass at the next panel; if it is between the two, it sees the flag under the lock
     * before waiting. Callers that change the layout set pageListStale first.
     */
    private void updatePlotsPanelNow() {
          synchronized(this) {
            updatePlotsFlag = true;
            notifyAll();
          }
    }

    public void windowRenamed() {
		// ignore
	}

    public JFrame getFrame() {
        // Returns null once abort()'s teardown has run.
        return frame;
    }

    /**
     * A static class holding an explicit display reference; its only job is to route the
     * window-closing event to abort().
     */
    private static class WindowEventHandler extends WindowAdapter {
        private final DOMByDOMDisplay display;

        private WindowEventHandler(DOMByDOMDisplay display) {
            this.display = display;
        }

        public void windowClosing(WindowEvent e) {
            display.abort();
        }
    }

    // Thrown inside run() to restart the update loop.
    private static class UpdateEvent extends Throwable {
        private final DOMByDOMDisplay display;

        private UpdateEvent(DOMByDOMDisplay display) {
            this.display = display;
        }
    }

    /**
     * Built fresh on each rebuild with a page count computed in advance; addPlot fills slots in
     * order and moves to the next page when one is full, so the caller must not add more plots
     * than the pages hold.
     */
    private class PageList {
        // The pageList contains a table of JPanels, with appropriate
        // objects organized to fill up each page with the selected plots
        // for each selected DOM, in the order of the selected DOMs:
        JPanel[] pages;

        // componentList holds, for each page, the plots added to it.
        ArrayList[] componentList;

        // pageNum and position track ongoing construction of the page list.
        int pageNum = 0;
        int position = 0;

        /**
         * Each page is sized to the visible part of the scroll pane, so one page fills the view,
         * and laid out as a displayNRows by displayNCols grid.
         */
        public PageList(int nPages) {
          pages = new JPanel[nPages];
          for (int i = 0; i < nPages; i++) {
            pages[i] = new BackgroundPanel();
            pages[i].setPreferredSize(
              plotScrollPane.getViewport().getExtentSize());
            pages[i].setLayout(new GridLayout( displayNRows, displayNCols));
          }
          componentList = new ArrayList[nPages];
          for (int i = 0; i < nPages; i++) {
            componentList[i] = new ArrayList();
          }
        }

        /**
         * Records the plot both on the page and in componentList, which run() walks to refresh
         * data; with 3 by 2 pages the sixth add leaves pageNum 1 and position 0.
         */
        public void addPlot(JPanel plot) {
          pages[pageNum].add(plot);
          componentList[pageNum].add(plot);

          position++;
          if (position >= displayNRows * displayNCols) {
            pageNum++;
            position = 0;
          }
        }

        /**
         * Pads a partly filled page with blank panels and moves on; for example at position 4 of 6
         * it adds two blanks and advances to the next page. At position 0 it does nothing, so
         * calling it twice in a row adds nothing.
         */
        public void fillAnyBlankSpaces() {
          if (position > 0) {
            while (position < displayNRows * displayNCols) {
              pages[pageNum].add(new BackgroundPanel());
              position++;
            }
            pageNum++;
            position = 0;
          }
        }
    }

    // One row of plotsTable: plot type, drawing details, visibility,
    // and one DOMPanel per known MBID.
    protected class PlotSpecifier {
        /**
         * Held as a Boolean object because PlotsTableModel hands it straight to the JTable as
         * column 0's value and stores the edited Boolean back.
         */
        Boolean isVisible;
        Class plotType;
        DrawingDetails details;
        HashMap domPanelInstances; // Keys are MBIDs, values are DOMPanels instantiating plotType
        /**
         * Every new row starts visible, with default details for its type and no panels; callers
         * replace the details and fill the map.
         */
        PlotSpecifier(Class plotType) {
          this.plotType = plotType;
          this.details = DOMPanels.getDefaultDetails(plotType);
          this.isVisible = new Boolean(true);
          domPanelInstances = new HashMap();
        }
    }

    // Swing-safe update for current series of plots, from this.pageList:
    protected class UpdateAllPagesPanel implements Runnable {
      /**
       * Runs on the event dispatch thread after a data pass; it replaces everything in
       * allPagesPanel with the pages of the latest pageList.
       */
      public void run() {
        allPagesPanel.removeAll();

        // Set the number of rows to the number of pages, reusing the
        // existing GridLayout if there is one:
       LayoutManager layoutManager = allPagesPanel.getLayout();
       // The GridLayout set in createWindowAndGUI is reused by changing its row count to the page
       // count, so pages stack in one column; any other layout is replaced with a new one-column
       // grid.
       if (layoutManager instanceof GridLayout) {
            ((GridLayout) layoutManager).setRows( pageList.pages.length);
        } else {
            allPagesPanel.setLayout(new GridLayout( pageList.pages.length, 1));
        }
        
        for (int i = 0; i < pageList.pages.length; i++) {
            allPagesPanel.add( pageList.pages[i]);
        }
        
        // Validating after the adds lays out the new pages, and validating the scroll pane
        // refreshes its scroll bars for the new total height.
        allPagesPanel.validate();
        plotScrollPane.validate();
        allPagesPanel.repaint();
      }
    }
    
    // Rebuilds pageList from the selected DOMs and visible plots,
    // if it is stale.
    protected class UpdatePageList implements Runnable {
      /**
       * Rebuilds only when something marked the layout stale; the flag is cleared first, so a
       * change made after this point triggers another rebuild.
       */
      public void run () {
        if (!pageListStale) return;
        pageListStale = false;

        // Number of plot slots per page, for example 6 with 3 rows and 2 columns.
        int nPositions = displayNRows * displayNCols;

        // Rows of the DOMs to plot:
        int[] selectedDOMs;
        // Selected row indices are in current table order, so plots appear in the order the DOMs
        // table is sorted.
        if (!selectAllDOMs) {
            selectedDOMs = domsTable.getSelectedRows();
        } else {
            selectedDOMs = new int[domsTableData.getRowCount()];
            for (int i = 0; i < selectedDOMs.length; i++) {
                selectedDOMs[i] = i;
            }
        }
        
        // Find number of pages we need from the number of selected plots and
        // the DOM layout style requested. For oneDOMPerPage,
        // round up the selectedPlot pages to integral pages so the DOMs
        // line up at the top of pages:
        int nSelectedPlotSpecifiers = 0;
        
        for (int i = 0; i < plotSpecifiers.size(); i++) {
            PlotSpecifier plotSpecifier =
              (PlotSpecifier) plotSpecifiers.get( i);
            if (plotSpecifier.isVisible.booleanValue())
              nSelectedPlotSpecifiers++;
        }

        int nPages;
        if (!oneDOMPerPage) {
            // Ceiling division over all plots: 5 DOMs with 4 visible plots is 20 plots, and (20 +
            // 5) / 6 gives 4 pages at 6 slots each.
            nPages = (selectedDOMs.length*nSelectedPlotSpecifiers +
              nPositions - 1)/nPositions;
        } else {
            // Each DOM gets whole pages of its own: with 4 visible plots and 6 slots, (4 + 5) / 6
            // is 1, so 5 DOMs need 5 pages.
            nPages = selectedDOMs.length *
              ((nSelectedPlotSpecifiers + nPositions - 1)/nPositions);
        }
        // No DOMs or no visible plots gives 0; at least one page is always made, so allPagesPanel
        // keeps a panel to show.
        if (nPages == 0) nPages = 1;
        pageList = new PageList( nPages);

        // Now build the new page list:
        for (int i = 0; i < selectedDOMs.length; i++) {

            // Visible plots for this DOM, in plotsTable order:
            Long mbid = domsTableData.getMBIDAt( selectedDOMs[i]);
            for (int plotIndex = 0;
              plotIndex < plotSpecifiers.size(); plotIndex++) {
                PlotSpecifier plotSpecifier =
                  (PlotSpecifier) plotSpecifiers.get( plotIndex);
                if (!plotSpecifier.isVisible.booleanValue())
                  continue;
                // Depends on every known MBID having a panel in every row; the panel is added once
                // per DOM, in plotsTable order.
                pageList.addPlot(
                 (JPanel) plotSpecifier.domPanelInstances.get(mbid));
            }

            // Fill any remainder on this DOM, in case we have oneDOMPerPage.
            if (oneDOMPerPage) {
              // Pads this DOM's last page so the next DOM starts on a fresh page.
              pageList.fillAnyBlankSpaces();
            }
        }

        // Fill any remainder, in case we don't have oneDOMPerPage.
        pageList.fillAnyBlankSpaces();
      }
    }

    // A manual DOM selection turns off "Plot all" and redraws:
    private class DOMsTableSelectionListener
      implements ListSelectionListener {

        /**
         * Set by SelectAllDOMsCheckBoxHandler just before it clears the selection, so that one
         * event does not uncheck the box being checked.
         */
        public boolean ignoreNextChange = false;

		public void valueChanged(ListSelectionEvent e) {
            if (ignoreNextChange) {
                ignoreNextChange = false;
                return;
            }
  
            // Any selection event reaching this point unchecks "Plot all", which in turn runs
            // SelectAllDOMsCheckBoxHandler and sets selectAllDOMs to false.
            selectAllDOMsCheckBox.setSelected(false);
            pageListStale = true;
            updatePlotsPanelNow();
        }
    }

    // Sorts the DOMs table by the clicked column, keeping the selection:
    private static class DOMsTableSorter extends MouseAdapter {
    	/**
    	 * A static class, so the display's fields are reached through this explicit reference.
    	 */
    	private final DOMByDOMDisplay display;

    	private DOMsTableSorter(DOMByDOMDisplay display) {
    		this.display = display;
    	}

    	/**
    	 * The clicked view column is converted to its model index before sorting, so sorting still
    	 * hits the right column after the user drags columns around; the returned row positions
    	 * are used to restore the selection.
    	 */
    	public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = display.domsTable.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = columnModel.getColumn( viewColumn).getModelIndex();
            if (column != -1) {
                int[] newSelectedRows = display.domsTableData.sort(column,
                  display.domsTable.getSelectedRows());
                // The old selection is cleared first because the saved row indices now point to
                // different DOMs after the sort.
                display.domsTable.clearSelection();
                for (int i = 0; i < newSelectedRows.length; i++) {
                    display.domsTable.addRowSelectionInterval(newSelectedRows[i],
                      newSelectedRows[i]);
                }
                
                // scroll back to the top of the resorted table
                JScrollBar sb = display.domsTablePane.getVerticalScrollBar();
                // After sorting, the list scrolls back to the top.
                if (sb != null) {
                    sb.setValue(0);
                }
            }
                // A re-sort changes the order of DOMs on the pages, so the layout is rebuilt.
                display.pageListStale = true;
                display.updatePlotsPanelNow();
            }
    	}

    private class SelectAllDOMsCheckBoxHandler implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
 			// Also runs when the box is unchecked from code, as DOMsTableSelectionListener does,
 			// so selectAllDOMs always follows the checkbox.
 			selectAllDOMs = selectAllDOMsCheckBox.isSelected();
            if (selectAllDOMs) {
                // Selecting "Plot all" clears the table selection, so no old choice stays
                // highlighted. Clearing an empty selection sends no change to ignore.
                domsTableSelectionListener.ignoreNextChange = domsTable.getSelectedRowCount() > 0;
                domsTable.clearSelection();
            }
            pageListStale = true;
            updatePlotsPanelNow();
		}
	}

    private class FormatControlsHandler
      implements PropertyChangeListener, ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// All five checkboxes report here, and each call re-reads every one of them rather
			// than only the one that changed.
			domPanelFormat.showDOMID = domIDCheckBox.isSelected();
			domPanelFormat.showNickname = nicknameCheckBox.isSelected();
			domPanelFormat.showMBID = mbidCheckBox.isSelected();
			domPanelFormat.showPosition = positionCheckBox.isSelected();
            oneDOMPerPage = oneDOMPerPageCheckBox.isSelected();
            pageListStale = true;
            updatePlotsPanelNow();
		}
        /**
         * Any of the three number fields can trigger this; each field is committed, checked and
         * clamped in its own try block, so one bad value does not stop the others from being read.
         */
        public void propertyChange(PropertyChangeEvent e) {
            try {
                fontSizeField.commitEdit();
                domPanelFormat.fontSize =
                  ((Number) fontSizeField.getValue()).intValue();
                // Font sizes below 1 are set to 1, the user is told, and the field is reset; no
                // upper limit is applied.
                if (domPanelFormat.fontSize < 1) {
                    domPanelFormat.fontSize = 1;
                    throw new Exception();
                }
            } catch (Exception ee) {
                fontSizeField.requestFocus();
				JOptionPane.showMessageDialog(frame,
                  "Invalid font size requested; will reset value.",
                  "Error", JOptionPane.ERROR_MESSAGE);
                fontSizeField.setValue(new Integer(domPanelFormat.fontSize));
            }
            try {
                displayNRowsField.commitEdit();
                displayNRows =
                  ((Number) displayNRowsField.getValue()).intValue();
                // Out-of-range row counts are clamped to 1 or 12 and shown again; an unparsable
                // entry makes commitEdit throw, leaving displayNRows unchanged and resetting the
                // field to it.
                if (displayNRows < 1) {
                    displayNRows = 1;
                    throw new Exception();
                }
                if (displayNRows > 12) {
                    displayNRows = 12;
                    throw new Exception();
                }
            } catch (Exception ee) {
                displayNRowsField.requestFocus();
				JOptionPane.showMessageDialog(frame,
                  "Invalid number of rows (1-12 allowed); will reset value.",
                  "Error", JOptionPane.ERROR_MESSAGE);
                displayNRowsField.setValue(new Integer(displayNRows));
            }
            try {
                displayNColsField.commitEdit();
                displayNCols =
                  ((Number) displayNColsField.getValue()).intValue();
                // Column counts are clamped the same way, to the range 1 to 5.
                if (displayNCols < 1) {
                    displayNCols = 1;
                    throw new Exception();
                }
                if (displayNCols > 5) {
                    displayNCols = 5;
                    throw new Exception();
                }
            } catch (Exception ee) {
                displayNColsField.requestFocus();
				JOptionPane.showMessageDialog(frame,
                  "Invalid number of columns (1-5 allowed); will reset value.",
                  "Error", JOptionPane.ERROR_MESSAGE);
                displayNColsField.setValue(new Integer(displayNCols));
            }
            // Row, column and font changes all alter the page layout or drawing, so the layout is
            // always rebuilt after this handler.
            pageListStale = true;
            updatePlotsPanelNow();
        }
    }

    private class DetailsButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The button is enabled only while a row is selected, so editDetails gets a row in
            // range.
            int selectedRow = plotsTable.getSelectedRow();
            editDetails( selectedRow);
        }
    }

    private class CloneButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int selectedRow = plotsTable.getSelectedRow();
            // clonePlot puts the copy at selectedRow+1, so the editor opened next is the copy's,
            // not the original's.
            clonePlot( selectedRow);
            editDetails( selectedRow+1);
        }
    }

    private class PlotsTableSelectionListener
      implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
            // After a removal no row is selected, getSelectedRow gives -1, and all five buttons
            // are disabled.
            int selectedRow = plotsTable.getSelectedRow();
            boolean enable = (selectedRow >= 0 &&
              selectedRow < plotSpecifiers.size());
            limitsButton.setEnabled( enable);
            cloneButton.setEnabled( enable);
            moveUpButton.setEnabled( enable);
            moveDownButton.setEnabled( enable);
            removeButton.setEnabled( enable);
        }
    }

    private class MoveUpButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int selectedRow = plotsTable.getSelectedRow();
            // The first row cannot move up, so nothing happens and the selection stays.
            if (selectedRow == 0) return;
            moveUp( selectedRow);
            // In single-selection mode adding an interval replaces the selection, so the highlight
            // follows the moved plot.
            plotsTable.addRowSelectionInterval( selectedRow-1, selectedRow-1);
        }
    }

    private class MoveDownButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int selectedRow = plotsTable.getSelectedRow();
            // The last row cannot move down, so the handler returns before moving it.
            if (selectedRow == plotSpecifiers.size() - 1) return;
            moveDown( selectedRow);
            plotsTable.addRowSelectionInterval( selectedRow+1, selectedRow+1);
        }
    }

    private class RemoveButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int selectedRow = plotsTable.getSelectedRow();
            removePlot( selectedRow);
        }
    }
    
    private class AutoUpdateControlsHandler
      implements PropertyChangeListener, ChangeListener {
		public void stateChanged(ChangeEvent e) {
            // Turning auto update on wakes the updater at once; turning it off lets the current
            // pass finish, after which run() waits with no timeout.
            autoUpdate = autoUpdateCheckBox.isSelected();
            refreshPeriodField.setEnabled( autoUpdate);
            if (autoUpdate) updatePlotsPanelNow();
        }
        public void propertyChange(PropertyChangeEvent e) {
            try {
                refreshPeriodField.commitEdit();
                refreshPeriod =
                  ((Number) refreshPeriodField.getValue()).doubleValue();
                // A negative period is set to 0, which makes the computed wait zero or less, so
                // passes run back to back.
                if (refreshPeriod < 0.) {
                    refreshPeriod = 0.;
                    throw new Exception();
                }
            } catch (Exception ee) {
                refreshPeriodField.requestFocus();
				JOptionPane.showMessageDialog(frame,
                  "Invalid refresh period, will reset to 0.",
                  "Error", JOptionPane.ERROR_MESSAGE);
                refreshPeriodField.setValue(new Double(refreshPeriod));
            }

            // Just update right now for this change...
            updatePlotsPanelNow();
        }
    }

    private class UpdateButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updatePlotsPanelNow();
        }
    }

    private class ExportButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            export();
        }
    }

    /**
     * Rows are read live from the display's plotSpecifiers, so the table is correct only if every
     * change to that list is followed by the matching fire call.
     */
    private static class PlotsTableModel extends AbstractTableModel {
        private final DOMByDOMDisplay display;

        private PlotsTableModel(DOMByDOMDisplay display) {
            this.display = display;
        }

        public int getColumnCount() {
            // This table has 2 columns:
            return 2;
        }

        public int getRowCount() {
            // After abort()'s teardown plotSpecifiers is null, so the model must not be queried
            // after that point.
            return display.plotSpecifiers.size();
        }

        public String getColumnName(int col) {
            if (col == 0) {
                return "Visible";
            } else if (col == 1) {
                return "Title";
            } else return "";
        }

        public Object getValueAt(int row, int col) {
            PlotSpecifier plotSpecifier =
              (PlotSpecifier) display.plotSpecifiers.get(row);

            if (col == 0) {
                return plotSpecifier.isVisible;
            } else if (col == 1) {
                // The title is stored in the row's details, the object shared by all DOM panels of
                // that row.
                return plotSpecifier.details.title;
            }
            return null;
        }

        public void setValueAt(Object value, int row, int col) {
            PlotSpecifier plotSpecifier =
              (PlotSpecifier) display.plotSpecifiers.get(row);

            if (col == 0) {
                // Toggling visibility changes which plots are placed on the pages, so the page
                // list is marked stale as well as redrawn.
                plotSpecifier.isVisible = (Boolean) value;
                
                // For format changes, we must update the display right away
                // to let the user see their changes, even when autoUpdate is off:
                display.pageListStale = true;
                display.updatePlotsPanelNow();
            } else if (col == 1) {
                // Only the title in the shared details changes; no redraw is requested here.
                plotSpecifier.details.setPlotTitle( (String) value);
            }
        }

        /**
         * Reporting Boolean for column 0 makes JTable show and edit that column as a checkbox.
         */
        public Class getColumnClass(int col) {
            if (col == 0) {
                return Boolean.class;
            } else if (col == 1) {
                return String.class;
            } else return null;
        }

        /**
         * Both visibility and title can be edited in place; any other column index is refused.
         */
        public boolean isCellEditable(int row, int col) {
            // Column 0 is the visible boolean, 1 is the name (string)
            if (!(col == 0 || col == 1)) return false;
            return true;
        }
    }
}
