/*
 * Builds a Swing window in which run directories are picked, checked and queued, then processed
 * one by one by a background reader thread that feeds the data to analysis collectors. add()
 * validates a directory, reads its steering XML and works out sync sources and pulser settings
 * into a RunSpecifier, which it appends to runSpecifierList. run() loops on the reader thread,
 * calling processNextRun() for each queued entry; that method opens the .tcal, .mon and .hit data
 * from the directory or a sibling zip, loads per-DOM calibrations and drives the readers in the
 * order tcal, extern, mon, hit. The GUI thread and the reader thread share the run list (guarded
 * by locking on the list itself) and the abortFlag and resetFlag fields. reset() and abort() wake
 * the reader with notifyAll on this RunSet and rely on it to clear state.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 *  This class displays a run set.<br><br>
 *
 *  The run display is split into two panels.  The left panel displays
 *  a run selection panel, a run progress monitor, a message text box,
 *  and the summary table controls.
 *  The right panel, when shown, displays the FAT summary table.
 */
public class RunSet extends JPanel implements Runnable, Stopper, DisplayWindow {
    
    // the frame for the run set
    public JFrame frame;
    
    // Reader thread
    private Thread readerThread = null;
    
    // used to abort reader thread
    private boolean abortFlag = false;
    
    // used to reset reader thread
    private volatile boolean resetFlag = false;
    
    // table model for progress monitor
    private RunsTableModel runsTableModel = new RunsTableModel(this);
    
    // list of runs selected for processing
    public ArrayList runSpecifierList = new ArrayList();
    
    // points to the next run to process, only used by the processing thread
    private int nextRun = 0;
    
    // displays progress for current run
    private ProgressChecker progressChecker;
    
    
    // Collectors take data as it is produced by the file readers and
    // analyse it for use by the displays.
    public TimeResolutionCollector timeResolutionCollector = new TimeResolutionCollector(this);
    /**
     * Each collector is handed this RunSet at construction, so all seven share the same owner,
     * abort state and window.
     */
    public WaveformCollector waveformCollector = new WaveformCollector(this);
    public PeakInfoCollector peakInfoCollector = new PeakInfoCollector(this);
    public PeakChargeCollector peakChargeCollector = new PeakChargeCollector(this);
    public TcalDisplayCollector tcalDisplayCollector = new TcalDisplayCollector(this);
    public ToroidDroopCollector toroidDroopCollector = new ToroidDroopCollector(this);
    public MonAverageCollector monAverageCollector = new MonAverageCollector(this);
    
    /**
     * Collectors given to the hit stream reader; the tcal display and mon average collectors are
     * left out, as they are fed by the tcal and mon readers instead.
     */
    public HitCollector hitCollectorList[] = {
        timeResolutionCollector,
        waveformCollector,
        peakInfoCollector,
        peakChargeCollector,
        toroidDroopCollector,
    };
    
    /**
     * Passed to the mon stream reader as its only set of consumers.
     */
    public MonCollector monCollectorList[] = {
        monAverageCollector,
    };
    
    /**
     * Every collector, used wherever all of them must act together: ownerUpdated on rename, newRun
     * before a run is read and reset when the list is cleared.
     */
    public Collector allCollectorList[] = {
        timeResolutionCollector,
        waveformCollector,
        peakInfoCollector,
        peakChargeCollector,
        tcalDisplayCollector,
        toroidDroopCollector,
        monAverageCollector,
    };
    
    // number formatter
    DecimalFormat integerFormat = new DecimalFormat("#");
    
    // FAT summary table display
    public SummaryTable summaryTable = new SummaryTable(this);
    
    
    // left panel GUI components
    private JPanel leftPanel;
    /**
     * Wraps summaryTable with both scrollbars always shown; it is only placed in the window when
     * layoutWindow finds the table showing.
     */
    private JScrollPane summaryTableScrollPane;
    /**
     * Created in createWindowAndGUI, so setNamePattern needs the window to be built first.
     */
    private RunSelector runSelector;
    private JTable runsTable;
    private JScrollPane runsTableScrollPane;
    /**
     * Receives start, warning and error messages from the reader thread and is cleared by reset().
     */
    private ErrorField errorField;
    /**
     * Enabled only while the summary table is showing.
     */
    private JButton updateButton;
    private JButton exportButton;

    
    // standard size for buttons
    private Dimension buttonSize =
        new JButton(
            "XXXXXXXXXX"
        ).getPreferredSize();
    
    // smaller font
    Font smallFont = new JTextField().getFont().deriveFont(10.0f);
    
    // layout constraints
    private GridBagConstraints c;
    
    // frame sizes
    public static final Dimension leftPanelPreferredSize = new Dimension(350, 0);
    /**
     * Used when the summary table is hidden: the left panel alone, at the same height as the full
     * frame.
     */
    public static final Dimension leftPanelOnlyFrameSize = new Dimension(350, 750);
    /**
     * Used when the summary table is shown: 350 for the left panel and the rest of the 875 width
     * for the table.
     */
    public static final Dimension fullFrameSize = new Dimension(875, 750);

    
    // auto-update controls
    private JCheckBox autoUpdateCheckBox;
    /**
     * Holds the summary refresh period in seconds; any negative entry is replaced by 0 in
     * AutoUpdateControlsHandler.
     */
    private JFormattedTextField  refreshPeriodField;
    /**
     * One handler serves both the auto-update checkbox (ChangeListener) and the period field
     * (PropertyChangeListener).
     */
    private AutoUpdateControlsHandler autoUpdateControlsHandler = new AutoUpdateControlsHandler();
    private JCheckBox showSummaryTableCheckBox;
    /**
     * Created here in the field initialiser so it exists before createWindowAndGUI registers it
     * with the checkbox.
     */
    private ShowSummaryTableCheckboxHandler showSummaryTableCheckboxHandler = new ShowSummaryTableCheckboxHandler();

    // True if processing runs should be aborted.
    public boolean getAbortFlag() {
        // Reports true for either a window close or a pending reset, so work that polls this flag
        // stops in both cases and does not need to know which one happened.
        return abortFlag || resetFlag;
    }
    
    // Creates a title for a data set
    public static String createDataSetTitle(
        RunSpecifier runSpecifier,
        Long syncMBID
    ) {
        // The DOM part of the title comes first; the run number is then added in front, if there
        // is one.
        String title = createDataSetTitle(syncMBID);
        // With runNumber 42 and a DOM title "X" the result is "42/X"; with an empty DOM title it
        // is just "42"; a run number of 0 or a null specifier leaves the DOM title as it is.
        if (runSpecifier != null) {
            int runNumber = runSpecifier.runNumber;
            if (runNumber > 0) {
                if (!title.equals("")) {
                    title = runNumber + "/" + title;
                } else {
                    title = runNumber + "";
                }
            }
        }
        return title;
    }
    
    // Creates a title for a data set
    public static String createDataSetTitle(Long syncMBID) {
        // syncMBID must not be null, because longValue() is called on it. Sync boards and the
        // default MBID 0 get an empty title rather than a name.
        String title = null;
        if (
            !ReferenceBoards.isSyncBoard(syncMBID.longValue()) &&
            syncMBID.longValue() != 0
        ) {
            // Names are tried in order of preference (position, then nickname, then DOM ID) and
            // the first non-null one is used; this needs Displayer.domNames to be loaded.
            if (Displayer.domNames != null) {
                title = Displayer.domNames.position(syncMBID);
                if (title == null) {
                    title = Displayer.domNames.nickname(syncMBID);
                }
                if (title == null) {
                    title = Displayer.domNames.domID(syncMBID);
                }
            }
            // Falls back to the board ID written as text when no name table is loaded or none of
            // the lookups matched.
            if (title == null) {
                title = DOMNames.longToString(syncMBID);
            }
        }
        // An empty string, never null, is returned, which lets the two-argument overload compare
        // the result with "".
        if (title == null) {
            title = "";
        }
        return title;
    }
    
    // Constructor creates a window and GUI
    public RunSet(String title) {
        // The GUI is built before the reader thread starts, so run() and processNextRun() can use
        // errorField and the table model straight away.
        createWindowAndGUI(title);
        readerThread = new Thread(this, "RunSet");
        readerThread.start();
    }
    
    // Add a run to the list of runs to be processed
    public void add(File directory) {
        
        // do sanity checks and warn user if there is a problem
        
        // duplicate?
        for (int i=0; i<runSpecifierList.size(); i++) {
            // A directory is rejected if it equals one already in the list. The list is read here
            // without locking, and each check below returns early after showing its dialog, so
            // nothing is queued on any failure.
            if (directory.equals(
                ((RunSpecifier)runSpecifierList.get(i)).directory
            )) {
                new ShowMessageDialog(
                    frame,
                    directory.getName() +
                    "\nis already selected for processing.",
                    "Warning",
                    JOptionPane.WARNING_MESSAGE
                );
                return;
            }
        }
        
        // does it exist
        if (!directory.exists()) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\ndoes not exist.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        // is it a directory?
        if (!directory.isDirectory()) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\nis not a directory.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        // does it contain a log file?
        File[] logFileList = directory.listFiles(
            new FilenameFilter() {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".testdaqcontrollog");
                }
            }
        );
        if (logFileList.length == 0) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\ncontains no *.testdaqcontrollog file.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        // multiple log files?
        if (logFileList.length > 1) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\ncontains multiple *.testdaqcontrollog files.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        // get name and number
        File logFile = logFileList[0];
        // The absolute path is kept so that the zip names below can be derived from it by swapping
        // the log file suffix.
        String logFileName = logFile.getAbsolutePath();
        String runName = getLogFileRunName(logFile);
        // The run number is the integer just after the first "run" in the run name. For example
        // "fat_run0042_x" gives "0042_x", which the "#" format parses as 42. If no digits follow,
        // the ParseException is ignored and the number stays 0.
        int runNumber = 0;
        try {
            int i = runName.indexOf("run");
            if (i >= 0) {
                runNumber = integerFormat.parse(
                    runName.substring(i+3)
                ).intValue();
            }
        } catch (ParseException e) {}
        
        // get steering file parser
        InputStream steeringFileStream = null;
        try {
            // check directory for steering file
            File steeringFile = new File(
                logFile.getParent(),
                runName + ".xml"
            );
            steeringFileStream = new BufferedInputStream(
                new FileInputStream(steeringFile)
            );
        } catch (Exception e) {
            // check zip file for steering file
            try {
                // For example "/data/x.testdaqcontrollog" becomes "/data/x.zip". A missing zip or
                // other failure is ignored, which leaves the stream null for the check below.
                ZipFile zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
                Enumeration zipEntryList = zipFile.entries();
                while(zipEntryList.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) zipEntryList.nextElement();
                    if (zipEntry.getName().endsWith(".xml")) {
                        steeringFileStream = new BufferedInputStream(
                            zipFile.getInputStream(zipEntry)
                        );
                        break;
                    }
                }
            } catch (Exception ee) {
            }
        }
        // Reached with a null stream only when both the directory and the zip lookups failed.
        if (steeringFileStream == null) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\nhas no steering xml file.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        SteeringFileParser sfp = null;
        try {
            sfp = new SteeringFileParser(steeringFileStream);
        } catch (SteeringFileParser.Failure e) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\nCould not parse steering '.xml' file.\n" +
                e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        } finally {
            // The finally block closes the steering stream whether parsing succeeded or failed; on
            // success the parser has already consumed it.
            try { steeringFileStream.close(); } catch (IOException e) {}
        }
        
        // register the DOMs and tell the displays a new run is coming
        Long[] mbidList = sfp.getActiveDOMs();
        Displayer.addMBIDs(mbidList);
        // Every DOM-by-DOM and summary display is told about the new run while holding
        // DOMDisplay.lock, so the two lists are walked under that lock.
        synchronized(DOMDisplay.lock) {
            for (int i=0; i < DOMDisplay.domByDOMDisplays.size(); i++) {
                ((DOMByDOMDisplay)DOMDisplay.domByDOMDisplays.get(i)).newRun();
            }
            for (int i=0; i < DOMDisplay.summaryDisplays.size(); i++) {
                ((SummaryDisplay)DOMDisplay.summaryDisplays.get(i)).newRun();
            }
        }
        
        // build sync board list from keys, does run use a sync?
        ArrayList syncMBIDs = new ArrayList();
        boolean syncBoardFound = false;
        boolean syncToFlashers = false;
        // A DOM counts as a sync source if it is a sync board, or if its FB_ENABLE parameter
        // equals 1. A DOM that is both is added twice.
        for (int i=0; i<mbidList.length; i++) {
            // a DOM is a sync signal source if it is a sync board
            // or has FB_ENABLE set
            if (ReferenceBoards.isSyncBoard(mbidList[i].longValue())) {
                syncBoardFound = true;
                syncMBIDs.add(mbidList[i]);
            }
            Integer fbEnable = sfp.getDOMConfigParam(
                mbidList[i],
                "FB_ENABLE"
            );
            if (fbEnable != null && fbEnable.intValue() == 1) {
                syncToFlashers = true;
                syncMBIDs.add(mbidList[i]);
            }
        }
        // check for flashers and sync board in same run
        if (syncBoardFound && syncToFlashers) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\nRun contains both sync board and flasher DOMs." +
                "\nSync signals will be ignored.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
            syncMBIDs = new ArrayList();
            syncBoardFound = false;
            syncToFlashers = false;
        }
        // check for multiple sync boards in same run
        if (syncBoardFound && syncMBIDs.size() > 1) {
            new ShowMessageDialog(
                frame,
                directory.getName() +
                "\nRun contains multiple sync boards." +
                "\nSync signals will be ignored.",
                "Warning",
                JOptionPane.WARNING_MESSAGE
            );
            syncMBIDs = new ArrayList();
            syncBoardFound = false;
            syncToFlashers = false;
        }
        // make sure there is at least one entry, default value is 0
        if (syncMBIDs.size() == 0) {
            syncMBIDs.add(new Long(0));
        }
        
        // find reference PMT DOM
        long refPMTMBID = 0;
        // If more than one active DOM is a reference PMT board, the last one in the list wins; 0
        // means none was found.
        for (int i=0; i<mbidList.length; i++) {
            if (ReferenceBoards.isRefPMTBoard(mbidList[i].longValue())) {
                refPMTMBID = mbidList[i];
            }
        }
        
        // get pulser frequency
        double pulserFrequency = 0.0;
        // The raw steering value is converted with UWFATPulser.getTrueFrequency; when the
        // parameter is absent the frequency stays 0.0, which later keeps syncToPulser false.
        Integer freq = sfp.getTestParam("PULSER_FREQUENCY");
        if (freq != null) {
            pulserFrequency = UWFATPulser.getTrueFrequency(freq.intValue());
        }
        
        // get pulser mode
        int pulserMode = 0;
        Integer mode = sfp.getTestParam("PULSER_MODE");
        if (mode != null) {
            pulserMode = mode.intValue();
        }
        
        // get filter wheel position
        int filterWheelPosition = 0;
        Integer position = sfp.getTestParam("FILTER_WHEEL_POSITION");
        if (position != null) {
            filterWheelPosition = position.intValue();
        }
        
        // get monochromator wavelength
        int monochromatorWavelength = 0;
        Integer wavelength = sfp.getTestParam("MONOCHROMATOR_WAVELENGTH");
        if (wavelength != null) {
            monochromatorWavelength = wavelength.intValue();
        }
        
        // check for pulser LED
        int pulserLEDIntensity = 0;
        // An enabled LED starts at intensity 1023, and the run name check below may replace this
        // value.
        if (UWFATPulser.isLEDEnabled(pulserMode)) {
            pulserLEDIntensity = 1023;
        }
        
        // check run name for "Bright" string followed by an intensity
        try {
            int i = runName.indexOf("Bright");
            if (i >= 0) {
                pulserLEDIntensity = integerFormat.parse(
                    runName.substring(i+6)
                ).intValue();
            }
        } catch (ParseException e) {}
        
        // is this a pulser run?
        boolean syncToPulser = UWFATPulser.isSyncEnabled(pulserMode) &&
                     pulserFrequency > 0.0 && syncBoardFound;
        // Turns off both sync modes and leaves only the default sync MBID 0, as in a run
        // without sync sources.
        if (DOMDisplay.ignoreSync) {
            syncToPulser = false;
            syncToFlashers = false;
            syncMBIDs = new ArrayList();
            syncMBIDs.add(new Long(0));
        }
        
        // construct RunSpecifier
        RunSpecifier runSpecifier = new RunSpecifier();
        runSpecifier.runSet = this;
        runSpecifier.directory = directory;
        runSpecifier.logFile = logFile;
        runSpecifier.runName = runName;
        runSpecifier.runNumber = runNumber;
        runSpecifier.steeringFileParser = sfp;
        runSpecifier.syncToFlashers = syncToFlashers;
        runSpecifier.syncToPulser = syncToPulser;
        runSpecifier.pulserFrequency = pulserFrequency;
        runSpecifier.pulserMode = pulserMode;
        runSpecifier.pulserLEDIntensity = pulserLEDIntensity;
        runSpecifier.filterWheelPosition = filterWheelPosition;
        runSpecifier.monochromatorWavelength = monochromatorWavelength;
        runSpecifier.syncMBIDs = syncMBIDs;
        runSpecifier.refPMTMBID = refPMTMBID;
        
        // add to the list
        synchronized(runSpecifierList) {
            runSpecifierList.add(runSpecifier);
        }
        runsTableModel.fireTableDataChanged();
        
    }
    
    // Removes all runs from the list and resets displays
    public void reset() {
        
        // send reset signal to reader thread
        resetFlag = true;
        
        // clear the list
        synchronized(runSpecifierList) {
            runSpecifierList.clear();
        }
        
        // let reader thread reset things
        if (EventQueue.isDispatchThread()) {
            // From the Reset button: the event thread goes on dispatching until the reader thread
            // is done, as its messages and progress redraws wait for the event thread.
            final SecondaryLoop loop =
                Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Timer timer = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!resetFlag) loop.exit();
                }
            });
            timer.start();
            // Wakes the reader thread if it is sleeping in its one-second wait, so it reaches the
            // reset branch sooner.
            synchronized(this) { notifyAll(); }
            loop.enter();
            timer.stop();
        }
        // Off the event thread, or after the secondary loop has ended, this blocks in one-second
        // waits until run() sets resetFlag back to false, notifying on each pass in case the
        // reader is waiting.
        while(resetFlag) {
            synchronized(this) {
                notifyAll();
                try {
                    wait(1000);
                } catch (InterruptedException e) {}
            }
        }
        
        // redraw the tables
        runsTableModel.fireTableDataChanged();
        errorField.clear();
        
    }
    
    // Notify sub-components when name is changed.
    public void windowRenamed() {
        // Each collector is told that its owner changed, so anything it shows that depends on this
        // window can be refreshed.
        for (int i=0; i<allCollectorList.length; i++) {
            allCollectorList[i].ownerUpdated();
        }
    }
    
    // Get method for frame
    public JFrame getFrame() {
        return frame;
    }
    
    // This method loops processing runs when they are available, until
    // the window is closed.
    public void run() {
        
        // The loop has three branches: process the entry at nextRun if one is waiting, finish a
        // reset if one is pending, or otherwise sleep up to one second. It ends only when abort()
        // sets abortFlag.
        while(!abortFlag) {
            
            // wait for a run
            boolean runsWaiting = false;
            // Only the size is read under the lock; nextRun itself is touched only by this thread.
            synchronized(runSpecifierList) {
                runsWaiting = (nextRun < runSpecifierList.size());
            }
            if (runsWaiting) {
                try {
                    // Checked again just before the run. Breaking out of the loop ends the reader
                    // thread.
                    if (abortFlag) break;
                    processNextRun();
                } catch (IOException e) {
                    // remove progress checker
                    if (progressChecker != null) {
                        progressChecker.abort();
                    }
                    // The failed run is named from its progress checker, as a reset may have
                    // emptied the list.
                    String msg = "Error while processing run\n" +
                                 progressChecker.runSpecifier.directory.getName() +
                                 "\n" + e.getClass();
                    if (e.getMessage() != null) {
                        msg += "\n" + e.getMessage();
                    }
                    msg += "\nRemainder of run will be skipped.\n";
                    errorField.addErrorMessage(msg);
                }
                // nextRun moves forward after success, failure and an early return alike. After a
                // reset, the reset branch sets it back to 0.
                nextRun++;
            } else if (resetFlag) {
                if (summaryTable != null) summaryTable.reset();
                if (progressChecker != null) progressChecker.abort();
                for (int i=0; i < allCollectorList.length; i++) {
                    allCollectorList[i].reset();
                }
                // Clearing the flag is what releases reset(), so it must come after all the resets
                // above.
                resetFlag = false;
                nextRun = 0;
            } else {
                synchronized (this) {
                    try {
                        // notifyAll here also wakes a reset() caller waiting on this RunSet, so it
                        // can recheck resetFlag.
                        notifyAll();
                        wait(1000);
                    } catch (InterruptedException e) {}
                }
            }

        }  // while(!abortFlag)
        
    }
    
    // processes the next run in the list and notifies listeners
    private void processNextRun() throws IOException {
            
        // used for tracking progress
        RunSpecifier runSpecifier = null;
        synchronized(runSpecifierList) {
            // An empty list means a reset cleared it after run() checked the size, so there is
            // nothing to process.
            if (runSpecifierList.size() ==  0) return;
            runSpecifier = (RunSpecifier) runSpecifierList.get(nextRun);
        }
        // A new ProgressChecker is created for each run. The stream lengths and completion flags
        // set on it below track which stage the run has reached.
        progressChecker = new ProgressChecker(this, runSpecifier);
               
        // unpack runSpecifier
        File runDir = runSpecifier.directory;
        File logFile = runSpecifier.logFile;
        String logFileName = logFile.getAbsolutePath();
        String runName = runSpecifier.runName;
        SteeringFileParser sfp = runSpecifier.steeringFileParser;
        ArrayList syncMBIDs = runSpecifier.syncMBIDs;
        boolean syncToFlashers = runSpecifier.syncToFlashers;
        boolean syncToPulser = runSpecifier.syncToPulser;
        
        
        //  display first 40 characters of name
        String msg = "Starting " + (
            runName.length() > 40 ?
                runName.substring(0, 40) + "...\n" :
                runName + ".\n"
        );
        errorField.addMessage(msg);
        
        // open the hit, tcal, and mon files
        InputStream hitStream = null;
        InputStream hitStream2 = null;
        InputStream tcalStream = null;
        InputStream monStream = null;
        
        // look in run directory for files
        try {
            if (DOMDisplay.processHitStream) {
                // The .hit file is opened twice: hitStream feeds the hit stream reader and
                // hitStream2 feeds the sync hit reader, each reading on its own.
                File hitFile = new File(runDir, runName + ".hit");
                hitStream = new BufferedInputStream(
                    new FileInputStream(hitFile)
                );
                progressChecker.hitStreamLength = hitFile.length();
                hitStream2 = new BufferedInputStream(
                    new FileInputStream(hitFile)
                );
            }
            File tcalFile = new File(runDir, runName + ".tcal");
            tcalStream = new BufferedInputStream(
                new FileInputStream(tcalFile)
            );
            progressChecker.tcalStreamLength = tcalFile.length();
            if (DOMDisplay.processMonStream) {
                File monFile = new File(runDir, runName + ".mon");
                monStream = new BufferedInputStream(
                    new FileInputStream(monFile)
                );
                progressChecker.monStreamLength = monFile.length();
            }
        
        // if that failed, look in .zip file for files
        } catch (Exception e) {
            try {
                // Only streams still null are filled from the zip, and for each kind the first
                // entry with the matching suffix is used. Entry sizes stand in for file lengths in
                // the progress checker.
                ZipFile zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
                Enumeration zipEntryList = zipFile.entries();
                while(zipEntryList.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) zipEntryList.nextElement();
                    String entryName = zipEntry.getName();
                    if (
                        hitStream == null &&
                        entryName.endsWith(".hit")
                    ) {
                        hitStream = new BufferedInputStream(
                            zipFile.getInputStream(zipEntry)
                        );
                        progressChecker.hitStreamLength = zipEntry.getSize();
                    }
                    if (tcalStream == null && entryName.endsWith(".tcal")) {
                        tcalStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        progressChecker.tcalStreamLength = zipEntry.getSize();
                    }
                    if (monStream == null && entryName.endsWith(".mon")) {
                        monStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        progressChecker.monStreamLength = zipEntry.getSize();
                    }
                }

                // A second ZipFile over the same archive is scanned only to give hitStream2 its
                // own stream over the .hit entry.
                zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
                zipEntryList = zipFile.entries();
                while(zipEntryList.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) zipEntryList.nextElement();
                    String entryName = zipEntry.getName();
                    if (hitStream2 == null && entryName.endsWith(".hit")) {
                        hitStream2 = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    }
                }
                // A missing .hit or .mon is an error only when that stream is being processed,
                // while .tcal is required in every case; any failure here is rethrown as one
                // IOException naming all three kinds.
                if (hitStream == null || hitStream2 == null) {
                    if (DOMDisplay.processHitStream) {
                        throw new IOException(".hit entry not found in zip file.");
                    }
                } 
                if (monStream == null) {
                    if (DOMDisplay.processMonStream) {
                       throw new IOException(".mon entry not found in zip file.");
                    }
                }
                if (tcalStream == null) throw new IOException(".tcal entry not found in zip file.");
            } catch (Exception ee) {
                throw new IOException(
                    "\ncould not locate .hit/.tcal/.mon in " +
                    "directory or zip file\n" +
                    ee.getMessage()
                );
            }
        }
        
        // get extern stream -- optional, so no error checking
        InputStream externStream = null;
        // .extern is optional: a missing file and a missing zip entry both leave externStream
        // null, which only causes a warning later when hits are processed.
        try {
            File externFile = new File(runDir, runName + ".extern");
            externStream = new BufferedInputStream(
                new FileInputStream(externFile)
            );
        } catch (Exception e) {
            try {
                ZipFile zipFile = new ZipFile(
                    new File(
                        logFileName.replaceFirst(
                            ".testdaqcontrollog$",
                            ".zip"
                        )
                    )
                );
                Enumeration zipEntryList = zipFile.entries();
                while(zipEntryList.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) zipEntryList.nextElement();
                    String entryName = zipEntry.getName();
                    if (externStream == null && entryName.endsWith(".extern")) {
                        externStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    }
                }

            } catch (Exception ee) {}
        }
        
        // use stream lengths for progressChecker
        progressChecker.streamLengthsSet = true;
        
        // get .domcal.zip file
        ZipFile domcalZipFile = null;
        // The .domcal.zip is required even when hits are not processed. Failing to open it aborts
        // the run with an IOException.
        try {
            domcalZipFile = new ZipFile(
                new File(
                    logFileName.replaceFirst(
                        ".testdaqcontrollog$",
                        ".domcal.zip"
                    )
                )
            );
        } catch (Exception e) {
            throw new IOException(
                "Could not open .domcal.zip file.\n" +
                e.getMessage()
            );
        }
        
        // read domcal files
        HashMap calDOMs = new HashMap();
        Long[] mbidList = sfp.getActiveDOMs();
        // Builds calDOMs, the map from MBID to calibration shared by the collectors and the hit
        // readers. A DOM whose calibration cannot be built gets no entry at all.
        for (int i=0; i<mbidList.length; i++) {
            
            // if trying to abort, stop what we're doing
            if (abortFlag || resetFlag) return;
            
            // if hits not being processed, don't bother with domcals
            if (!DOMDisplay.processHitStream) {
                // When hits are skipped, each DOM is mapped to null so its key is still present
                // without loading any calibration.
                calDOMs.put(mbidList[i], null);
                continue;
            }
            
            // get identifiers for reporting problems
            String domid = Displayer.domNames.domID(mbidList[i]);
            String nickname = Displayer.domNames.nickname(mbidList[i]);
            
            // get DAC settings used for calibration
            int dacPmtFEPedestal = 0;
            int dacATWD0TriggerBias = 0;
            int dacATWD1TriggerBias = 0;
            int pmtHVDac = 0;
            int dacFastADCRef = 0;
            // getDOMConfigParam returns Integer, and unboxing a missing parameter into an int
            // throws NullPointerException; catching it turns any missing parameter into a warning
            // and skips the DOM.
            try {
                dacPmtFEPedestal = sfp.getDOMConfigParam(mbidList[i], "DAC_PMT_FE_PEDESTAL");
                dacATWD0TriggerBias = sfp.getDOMConfigParam(mbidList[i], "DAC_ATWD0_TRIGGER_BIAS");
                dacATWD1TriggerBias = sfp.getDOMConfigParam(mbidList[i], "DAC_ATWD1_TRIGGER_BIAS");
                pmtHVDac = sfp.getDOMConfigParam(mbidList[i], "PMT_HV_DAC");
                dacFastADCRef = sfp.getDOMConfigParam(mbidList[i], "DAC_FAST_ADC_REF");
            } catch (NullPointerException e) {
                String msg1 = "Some configuration parameters for "
                            + DOMNames.longToString(mbidList[i]) +
                            " missing from steering file.";
                if (domid != null || nickname != null) {
                    msg1 += "\nAKA:";
                    if (domid != null) msg1 += " " + domid;
                    if (nickname != null) msg1 += " " + nickname;
                }
                msg1 += "\nThis DOM will be ignored.\n";
                errorField.addWarningMessage(msg1);
                continue;
            }

            // Each DOM's calibration is the entry "domcal_" + the MBID as text + ".xml" in the
            // .domcal.zip.
            String domcalEntryName =
                "domcal_" + 
                DOMNames.longToString(mbidList[i]) +
                ".xml";
            // A missing entry gives a null ZipEntry, so getInputStream fails; that failure and any
            // parse error land in the catch below, which warns and leaves the DOM out.
            try {
                CalibratedDOM cal = new CalibratedDOM(
                    domcalZipFile.getInputStream(
                        domcalZipFile.getEntry(domcalEntryName)
                    ),
                    dacPmtFEPedestal,
                    dacATWD0TriggerBias,
                    dacATWD1TriggerBias,
                    pmtHVDac,
                    dacFastADCRef,
                    domid
                );
                calDOMs.put(mbidList[i], cal);
            } catch (Exception e) {
                String msg1 = "Could not open or read " +
                     domcalEntryName +
                     " in .domcal.zip file.";
                // The exception message is added only when it is non-null and non-empty.
                if (e.getMessage() != null && !e.getMessage().equals("")) {
                    msg1 += "\n" + e.getMessage();
                }
                if (domid != null || nickname != null) {
                    msg1 += "\nAKA:";
                    if (domid != null) msg1 += " " + domid;
                    if (nickname != null) msg1 += " " + nickname;
                }
                msg1 += "\nThis DOM will be ignored.\n";
                errorField.addWarningMessage(msg1);
            }
        }
        try { domcalZipFile.close(); } catch (IOException e) {}
            
        // if trying to abort, stop what we're doing
        if (abortFlag || resetFlag) return;
        // Marks the calibration stage as finished for the progress checker; skipped if an abort or
        // reset arrived during the loop.
        progressChecker.domcalDone = true;
        
        // set collector threshold type: half SPE for flasher runs, half max otherwise
        if (syncToFlashers) {
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.HALF_SPE_THRESHOLD);
        }else{
            timeResolutionCollector.setThresholdType(TimeResolutionCollector.HALF_MAX_THRESHOLD);
        }
        
        // notify all collectors of a new run
        for (int i=0; i<allCollectorList.length; i++) {
            // Every collector gets the new run and the calibration map before any file data is
            // read.
            allCollectorList[i].newRun(runSpecifier, calDOMs);
        }
        
        // Store the tcal series for each DOM.
        HashMap tcalSeriesMap = new HashMap();
        // Every active DOM gets an empty TcalSeries, including DOMs left out of calDOMs. The tcal
        // reader below fills these, and then the same map is handed to the mon and hit readers.
        for (int i=0; i<mbidList.length; i++) {
            tcalSeriesMap.put(mbidList[i], new TcalSeries());
        }
        
        // Read UTC translation info from log file.
        UTCCorrection utcCorrection = new UTCCorrection(logFile);

        // Create tcal reader and process file.
        TcalReader tcalReader = new TcalReader(this);
        progressChecker.tcalReader = tcalReader;
        // The tcal file is read in full first, because the later readers depend on the series it
        // fills.
        tcalReader.processFile(
            tcalStream,
            tcalSeriesMap,
            utcCorrection,
            tcalDisplayCollector,
            errorField
        );
        try { tcalStream.close(); } catch (IOException e) {}
        
        // if trying to abort, stop what we're doing
        if (abortFlag || resetFlag) return;
        
        // The extern data is read only when hits are processed, as only the hit stage uses the
        // pulser settings held in runSpecifier.
        if (DOMDisplay.processHitStream) {
            // Get light source info from the .extern file.
            ExternReader externReader = null;
            if (externStream == null) {
                errorField.addWarningMessage(
                    "Could not find or open *.extern file, DFL light source info may be unavailable."
                );
            } else {
                externReader = new ExternReader(externStream, this);
            }
            // If we now have valid values, store them in runSpecifier;
            // otherwise, whatever we got from steering xml file stays.
            if (externReader != null) {
                ExternReader.Values values = externReader.values;
                // Values read from .extern overwrite the ones taken from the steering file in
                // add(); the frequency goes through the same getTrueFrequency conversion used
                // there.
                if (values != null) {
                    runSpecifier.pulserMode = values.pulserMode;
                    runSpecifier.pulserFrequency =
                        UWFATPulser.getTrueFrequency(values.pulserFrequency);
                    runSpecifier.pulserLEDIntensity = values.pulserLEDIntensity;
                    runSpecifier.filterWheelPosition = values.filterWheelPosition;
                    runSpecifier.monochromatorWavelength = values.monochromatorWavelength;
                }
            }
            // if trying to abort, stop what we're doing
            if (abortFlag || resetFlag) return;
        }
        
        // tcal done
        progressChecker.tcalDone = true;
        
        if (DOMDisplay.processMonStream) {
            // read the .mon file
            MonStreamReader monStreamReader = new MonStreamReader(this);
            progressChecker.monStreamReader = monStreamReader;
            // The mon stream is read after tcal so that tcalSeriesMap is full when passed in; its
            // results go to monCollectorList only.
            monStreamReader.processFile(
                runSpecifier,
                monStream,
                tcalSeriesMap,
                monCollectorList
            );
            try { monStream.close(); } catch (IOException e) {}
            // if trying to abort, stop what we're doing
            if (abortFlag || resetFlag) return;
        }
        
        
        // mon done
        progressChecker.monDone = true;
        
        // The hit stage runs last. Both hit streams and the completed tcal series and calibrations
        // are passed on from here.
        if (DOMDisplay.processHitStream) {

            // create sync hit reader
            SyncHitReader syncHitReader = new SyncHitReader(
                runSpecifier,
                hitStream2,
                tcalSeriesMap,
                calDOMs,
                this,
                errorField
            );
        
            // if trying to abort, stop what we're doing
            if (abortFlag || resetFlag) return;
            
            // get allowed dt for multiplets
            long dtMax = -1;
            if (syncToFlashers) {
                dtMax = 100000;
            } else if(syncToPulser) {
                dtMax = 2500;
            }
            
            // read the .hit file
            HitStreamReader hitStreamReader = new HitStreamReader(this);
            progressChecker.hitStreamReader = hitStreamReader;
            hitStreamReader.processFile(
                runSpecifier,
                hitStream,
                calDOMs,
                tcalSeriesMap,
                syncHitReader,
                dtMax,
                hitCollectorList
            );
            try { hitStream.close(); } catch (IOException e) {}
            
            // if trying to abort, stop what we're doing
            if (abortFlag || resetFlag) return;
        }
        
        // Reached only when no abort or reset cut the run short.
        progressChecker.allDone();

    }
    
    // Gets the run name stored in the log file
    private String getLogFileRunName(File f) {
        // Returns the last whitespace-separated token of the first line; for example "Run name
        // fat_run12" gives "fat_run12". An empty file, a blank first line or any read failure
        // gives "".
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String lineBuf = in.readLine();
            if (lineBuf == null) return "";
            String[] lineTokens = lineBuf.split("\\s++");
            if (lineTokens.length <= 0) return "";
            return lineTokens[lineTokens.length-1];
        } catch (Exception e) {
            return "";
        }
    }
    
    // Set the selection pattern for the run selector.
    public void setNamePattern(String patternText) {
        runSelector.setNamePattern(patternText);
    }

    // Redraws the progress monitor table on the event thread.
    public void updateProgressDisplay() {
        try {
            // invokeAndWait blocks the calling thread until the redraw has run on the event
            // thread.
            EventQueue.invokeAndWait(
                new Runnable() {
                    public void run() {runsTableModel.fireTableDataChanged();}
                }
            );
        } catch (Exception e) {}
    }

    // Finishes some standard things done for every button in this window.
    private void setupButton(JButton button, ActionListener actionListener) {
        // Every button gets the same fixed size, taken from the preferred size of a "XXXXXXXXXX"
        // button, and is kept out of keyboard focus.
        button.setFocusable(false);
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        button.addActionListener(actionListener);
    }
    
    
    
    //      *****************************************************
    //      *****  methods to create and draw GUI components *****
    //      *****************************************************

    // Organizes the window.
    private void createWindowAndGUI(String title) {
        // Create frame:
        frame = new JFrame(title);
        // This panel is the frame content, and the frame is shown only at the end, once
        // layoutWindow has placed the components.
        frame.setContentPane(this);
        // Set up window handling:
        frame.addWindowListener(new WindowEventHandler(this));
        // closing the window first calls abort() through the WindowEventHandler, then disposes the
        // frame.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Build panel:
        setOpaque(true);
        setLayout(new GridBagLayout());
        frame.setJMenuBar(new DOMDisplayMenuBar(this));

        // Set up the left side panel:
            leftPanel = new JPanel();
            GridBagConstraints cLeftPanel = new GridBagConstraints();
            leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            leftPanel.setLayout(new GridBagLayout());
            cLeftPanel.fill = GridBagConstraints.BOTH;
            cLeftPanel.anchor = GridBagConstraints.WEST;
            cLeftPanel.weightx = 1.0;
            cLeftPanel.weighty = 1.0;
            cLeftPanel.gridx = 0;
            // gridy starts at 0 but is incremented before each add, so the left panel rows go from
            // 1 to 4: selector, progress, messages, summary controls.
            cLeftPanel.gridy = 0;
        
            // Create run selector component
            runSelector = new RunSelector(this);
            JPanel runSelectorPanel = new JPanel();
                runSelectorPanel.setLayout(new GridBagLayout());
                GridBagConstraints cRunSelector = new GridBagConstraints();
                cRunSelector.fill = GridBagConstraints.BOTH;
                cRunSelector.weightx = 1.0;
                cRunSelector.weighty = 1.0;
                cRunSelector.gridx = 0;
                cRunSelector.gridy = 0;
                runSelectorPanel.setBorder(
                    BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.GRAY),
                        "Select Runs"
                    )
                );
                runSelectorPanel.add(runSelector, cRunSelector);
            // Vertical weights: 1.0 for the selector, 0.5 each for progress and messages, 0 for
            // the summary controls, so extra height goes mostly to the selector.
            cLeftPanel.weighty = 1.0;
            cLeftPanel.gridy++;
            leftPanel.add(runSelectorPanel, cLeftPanel);
        
            // Create run progress display
            runsTable = new JTable();
            runsTable.setModel(runsTableModel);
            runsTable.setFocusable(false);
            runsTable.setRowSelectionAllowed(false);
            runsTable.setFont(smallFont);
            TableColumnModel runsTableColumnModel = runsTable.getColumnModel();
            // Preferred widths of 750 and 250 split the table width about 3 to 1 between name and
            // progress.
            runsTableColumnModel.getColumn(0).setPreferredWidth(750);
            runsTableColumnModel.getColumn(1).setPreferredWidth(250);
            runsTableColumnModel.getColumn(0).setCellRenderer(new CellRendererWithTips());
            // Column 1 holds percentComplete as an Integer, which ProgressRenderer draws as a bar.
            runsTableColumnModel.getColumn(1).setCellRenderer(new ProgressRenderer(this));
            JPanel runsTablePanel = new JPanel();
                runsTablePanel.setLayout(
                    new BoxLayout(runsTablePanel, BoxLayout.X_AXIS)
                );
                runsTablePanel.setBorder(
                    BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.GRAY),
                        "Progress Monitor"
                    )
                );
                JPanel runsTablePanel2 = new JPanel();
                    runsTablePanel2.setLayout(new BoxLayout(runsTablePanel2, BoxLayout.Y_AXIS));
                    runsTablePanel2.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
                    runsTableScrollPane = new JScrollPane(runsTable);
                    runsTableScrollPane.setFocusable(false);
                    runsTablePanel2.add(runsTableScrollPane);
                runsTablePanel.add(runsTablePanel2);
            cLeftPanel.weighty = 0.5;
            cLeftPanel.gridy++;
            leftPanel.add(runsTablePanel, cLeftPanel);
        
            // Create error panel
            errorField = new ErrorField();
            JPanel errorFieldPanel = new JPanel();
                errorFieldPanel.setLayout(new BoxLayout(errorFieldPanel, BoxLayout.X_AXIS));
                errorFieldPanel.setBorder(
                    BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.GRAY),
                        "Messages"
                    )
                );
                JPanel errorFieldPanel2 = new JPanel();
                    errorFieldPanel2.setLayout(new BoxLayout(errorFieldPanel2, BoxLayout.Y_AXIS));
                    errorFieldPanel2.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
                    JScrollPane errorFieldScrollPane = new JScrollPane(errorField);
                    errorFieldScrollPane.setFocusable(false);
                    errorFieldPanel2.add(errorFieldScrollPane);
                errorFieldPanel.add(errorFieldPanel2);
            cLeftPanel.weighty = 0.5;
            cLeftPanel.gridy++;
            leftPanel.add(errorFieldPanel, cLeftPanel);
        
            // Create show summary table, refresh period, and update controls:
            autoUpdateCheckBox =
                new JCheckBox("Update every", summaryTable.getAutoUpdate());
                autoUpdateCheckBox.setFocusable(false);
                autoUpdateCheckBox.addChangeListener(autoUpdateControlsHandler);
            // The "#.#" format shows the period with at most one decimal place.
            DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#.#")));
            refreshPeriodField = new JFormattedTextField(formatterFactory);
                refreshPeriodField.setValue(new Double(summaryTable.getRefreshPeriod()));
                // Making disabled text the same color as the background hides the period while the
                // field is disabled.
                refreshPeriodField.setDisabledTextColor(refreshPeriodField.getBackground());
                refreshPeriodField.addPropertyChangeListener("value", autoUpdateControlsHandler);
            showSummaryTableCheckBox =
                new JCheckBox("Show", summaryTable.getShowing());
                showSummaryTableCheckBox.setFocusable(false);
                showSummaryTableCheckBox.addChangeListener(showSummaryTableCheckboxHandler);
            autoUpdateCheckBox.setEnabled(summaryTable.getShowing());
            refreshPeriodField.setEnabled(
                summaryTable.getShowing() && summaryTable.getAutoUpdate()
            );
            // The Show checkbox is created but disabled, so the table stays shown or hidden as
            // summaryTable reported at startup.
            showSummaryTableCheckBox.setEnabled(false);
            updateButton = new JButton("Update");
                setupButton(updateButton, new UpdateButtonHandler());
                updateButton.setEnabled(summaryTable.getShowing());
            exportButton = new JButton("Export");
                setupButton(exportButton, new ExportButtonHandler());
            JPanel summaryControlsPanel = new JPanel();
                summaryControlsPanel.setLayout(new GridBagLayout());
                summaryControlsPanel.setBorder(
                    BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.GRAY),
                        "FAT Summary Table"
                    )
                );
                GridBagConstraints c1 = new GridBagConstraints();
                c1.fill = GridBagConstraints.HORIZONTAL;
                c1.weightx = 0.0;
                c1.weighty = 0.0;
                c1.gridx = 0;
                // Rigid areas in row 0 set minimum widths of 120, 32, 50 and 120 for columns 0 to
                // 3; only column 2 takes extra width.
                summaryControlsPanel.add(Box.createRigidArea(new Dimension(120, 0)), c1);
                c1.weightx = 0.0;
                c1.gridx = 1;
                summaryControlsPanel.add(Box.createRigidArea(new Dimension(32, 0)), c1);
                c1.weightx = 1.0;
                c1.gridx = 2;
                summaryControlsPanel.add(Box.createRigidArea(new Dimension(50, 0)), c1);
                c1.weightx = 0.0;
                c1.gridx = 3;
                summaryControlsPanel.add(Box.createRigidArea(new Dimension(120, 0)), c1);
                c1.weighty = 1.0;
                // Rigid areas in column 4 give rows 1 and 2 a height of at least 30.
                c1.gridx = 4;
                c1.gridy = 1;
                summaryControlsPanel.add(Box.createRigidArea(new Dimension(0, 30)), c1);
                c1.gridy = 2;
                summaryControlsPanel.add(Box.createRigidArea(new Dimension(0, 30)), c1);
                c1.weighty = 0.0;
                c1.gridy = 1;
                c1.gridx = 0;
                c1.gridwidth = 1;
                c1.anchor = GridBagConstraints.WEST;
                summaryControlsPanel.add(showSummaryTableCheckBox, c1);
                c1.gridy = 2;
                c1.gridwidth = 1;
                c1.anchor = GridBagConstraints.WEST;
                c1.gridx = 0;
                summaryControlsPanel.add(autoUpdateCheckBox, c1);
                c1.gridx = 1;
                summaryControlsPanel.add(refreshPeriodField, c1);
                c1.gridx = 2;
                summaryControlsPanel.add(new Label("sec"), c1);
                Insets noInsets = new Insets(0, 0, 0, 0);
                Insets yesInsets = new Insets(2, 3, 2, 3);
                // Buttons sit in column 3 at their fixed size, aligned right with small insets:
                // Update in row 1, Export in row 2.
                c1.gridx = 3;
                c1.gridwidth = 1;
                c1.anchor = GridBagConstraints.EAST;
                c1.fill = GridBagConstraints.NONE;
                c1.insets = yesInsets;
                c1.gridy = 1;
                summaryControlsPanel.add(updateButton, c1);
                c1.gridy = 2;
                summaryControlsPanel.add(exportButton, c1);
                cLeftPanel.gridy++;
                cLeftPanel.weighty = 0;
                leftPanel.add(summaryControlsPanel, cLeftPanel);
        
        // set up summary table
        summaryTableScrollPane = new JScrollPane(
            summaryTable,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
        );
        
        // layout the display
        layoutWindow();

        frame.setVisible(true);

    }
    
    // lays out the window depending on whether or not to include summary table
    private void layoutWindow() {
        // All children are removed and added again, so this can be called whenever the Show
        // setting changes.
        removeAll();
        GridBagConstraints c = new GridBagConstraints();
        if (summaryTable.getShowing()) {
            // When the table is showing, the left panel is held at a width of 350 with weightx 0,
            // so the table takes all extra width.
            leftPanel.setPreferredSize(leftPanelPreferredSize);
            c.fill = GridBagConstraints.VERTICAL;
            c.weightx = 0.0;
            c.weighty = 1.0;
            add(leftPanel, c);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(summaryTableScrollPane, c);
            frame.setSize(fullFrameSize);
        } else {
            // Clearing the preferred size lets the left panel fill the narrower frame.
            leftPanel.setPreferredSize(null);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            add(leftPanel, c);
            frame.setSize(leftPanelOnlyFrameSize);
        }
    }
    
    // Clean up when window is closing
    public void abort() {
        // Set first so the reader thread, and anything polling getAbortFlag, stops before the
        // helpers below are torn down.
        abortFlag = true;
        if (summaryTable != null) summaryTable.abort();
        if (progressChecker != null) progressChecker.abort();
        if (runSelector != null) runSelector.abort();
        // release the reader thread and hide the window
        synchronized(this) {
            readerThread = null;
            DOMDisplay.removeRunSet(this);
            frame.setVisible(false);
            notifyAll();
        }
    }



    //      ************************************
    //      *****  internal helper classes *****
    //      ************************************

    // window events
    private static class WindowEventHandler extends WindowAdapter {
        
        private final RunSet runSet;
        
        private WindowEventHandler(RunSet runSet) {
            this.runSet = runSet;
        }
        
        /**
         * Closing the window starts the same shutdown as abort().
         */
        public void windowClosing(WindowEvent e) {
            runSet.abort();
        }
    }
    
    // export button
    private class ExportButtonHandler implements ActionListener {
        
        public void actionPerformed(ActionEvent e) {
            // Export is always enabled, whether or not the summary table is showing.
            summaryTable.export();
        }
    }
    
    /**
     * Asks the summary table for an immediate update; the button is only enabled while the table
     * is showing.
     */
    private class UpdateButtonHandler implements ActionListener {
        
        public void actionPerformed(ActionEvent e) {
            summaryTable.updateNow();
        }
    
    }
    
    /**
     * Keeps the auto-update checkbox, period field and Update button in step with the Show
     * setting, then relays out the window and resizes the frame.
     */
    private class ShowSummaryTableCheckboxHandler implements ChangeListener {
        
        public void stateChanged(ChangeEvent e) {
            summaryTable.setShowing(showSummaryTableCheckBox.isSelected());
            autoUpdateCheckBox.setEnabled(summaryTable.getShowing());
            refreshPeriodField.setEnabled(
                summaryTable.getAutoUpdate() && summaryTable.getShowing()
            );
            if (updateButton != null) updateButton.setEnabled(summaryTable.getShowing());
            layoutWindow();
        }
        
    }
    
    /**
     * Shared handler for the checkbox, which turns auto update on or off, and the period field,
     * which sets the refresh period.
     */
    private class AutoUpdateControlsHandler implements
        PropertyChangeListener,
        ChangeListener
    {
        
        public void stateChanged(ChangeEvent e) {   
            summaryTable.setAutoUpdate(autoUpdateCheckBox.isSelected());
            // The period field is editable only when auto update is on and the table is showing.
            refreshPeriodField.setEnabled(
                summaryTable.getAutoUpdate() && summaryTable.getShowing()
            );
        }
        
        /**
         * Any value that fails to parse or is negative ends in the catch, which puts the current
         * period back in the field and shows an error. For example, -3 is stored as 0 and then
         * reported as invalid.
         */
        public void propertyChange(PropertyChangeEvent e) {
            try {
                refreshPeriodField.commitEdit();
                summaryTable.setRefreshPeriod(
                    ((Number)refreshPeriodField.getValue()).doubleValue()
                );
                if (summaryTable.getRefreshPeriod() < 0) {
                    summaryTable.setRefreshPeriod(0);
                    // The exception is thrown only to reach the shared error path in the catch
                    // below.
                    throw new IOException();
                }
            } catch (Exception ee) {
                // Setting the field value fires this "value" listener again; with the period
                // already at 0 or another valid value, the second call passes.
                refreshPeriodField.setValue(
                    new Double(summaryTable.getRefreshPeriod())
                );
                refreshPeriodField.requestFocus();
                new ShowMessageDialog(
                    frame,
                    "Invalid refresh period, reset to 0.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
                );
            }
        }

    }
    
    // specialized JProgressBar just for the progress monitor table
    private static class ProgressRenderer
        extends JProgressBar
        implements TableCellRenderer
    {
        
        private final RunSet runSet;
        
        /**
         * The bar has a fixed range of 0 to 100, matching a percentage.
         */
        public ProgressRenderer(RunSet runSet) {
            super(0,100);
            this.runSet = runSet;
        }
        
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        ) {
            // One bar is reused for every cell: it takes that cell's percentage before being
            // returned, and shows it as a tooltip too.
            int percent = ((Integer)value).intValue();
            setValue(percent);
            setToolTipText(percent + "%");
            return this;
        }
        
    }
    
    // table model for run progress
    private static class RunsTableModel extends AbstractTableModel {
        
        private final RunSet runSet;
        
        private RunsTableModel(RunSet runSet) {
            this.runSet = runSet;
        }
        
        // number of columns in table
        public int getColumnCount() { return 2; }
        
        // this is a list of directories
        public int getRowCount() { return runSet.runSpecifierList.size(); }
        
        // headers
        public String getColumnName(int col) {
            if (col == 0) return "Name";
            if (col == 1) return "Status";
            return "";
        }
        
        // value in each cell
        public Object getValueAt(int row, int col) {
            // The row index is used directly as an index into runSpecifierList; column 0 shows the
            // directory name and column 1 the completion percentage.
            RunSpecifier runSpecifier = (RunSpecifier) runSet.runSpecifierList.get(row);
            if (col == 0) {
                return runSpecifier.directory.getName();
            } else if (col == 1) {
                return new Integer(runSpecifier.percentComplete);
            } else {
                return null;
            }
        }
        
        // class of each column
        public Class getColumnClass(int col) {
            if (col == 0) {
                return String.class;
            } else if (col == 1) {
                return Integer.class;
            } else {
                return null;
            }
        }
        
    }
    
    /**
     * Holds everything known about one queued run. add() fills it in; processNextRun may overwrite
     * the pulser fields from .extern, and percentComplete feeds the progress column.
     */
    public class RunSpecifier {
        public RunSet runSet;
        public File directory;
        public File logFile;
        public String runName;
        public int runNumber;
        public SteeringFileParser steeringFileParser;
        public int percentComplete = 0;
        public boolean syncToFlashers;
        public boolean syncToPulser;
        public double pulserFrequency;
        public int pulserMode;
        public int pulserLEDIntensity;
        public int filterWheelPosition;
        public int monochromatorWavelength;
        public ArrayList syncMBIDs;
        public long refPMTMBID;
        
        /**
         * Two specifiers are equal when their log files have the same absolute path; two null log
         * files also count as equal.
         */
        public boolean equals(Object other) {
            if (other == null) return false;
            RunSpecifier otherSpecifier = (RunSpecifier) other;
            if (otherSpecifier.logFile == null) return (logFile == null);
            if (logFile == null) return false;
            return otherSpecifier.logFile.getAbsolutePath().equals(
                logFile.getAbsolutePath()
            );
        }
        
        /**
         * Hashes the same absolute path used by equals, and 0 when there is no log file, so equal
         * specifiers always get equal hash codes.
         */
        public int hashCode() {
            if (logFile == null) return 0;
            return logFile.getAbsolutePath().hashCode();
        }
    }
    
    
    
}
