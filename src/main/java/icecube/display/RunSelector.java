/*
 * Swing panel that scans a directory tree for run log files, reads each log's first line to get a
 * run's start time and name, keeps the runs whose name matches a glob filter, and lists them by
 * start time in a table so that selected runs' directories can be handed to a RunSet. A background
 * thread started by the constructor rescans the tree every 10 seconds, or sooner when a setting
 * changes, and passes each complete result to the event thread with invokeAndWait. A 2-second
 * Swing timer merges results found so far into the table while a long scan is still running. Scan
 * results collect in newRunList under newRunListLock, while runList, which the table model reads,
 * is replaced only on the event thread. The scanning thread runs until abort() is called.
 */
package icecube.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Serves as the Runnable of its own scanning thread, so run() executes off the event thread and
 * talks to the GUI only through invokeAndWait and the timer.
 */
public class RunSelector
    extends JPanel
    implements Runnable
{

    /**
     * Receives the directories of selected runs; its frame is the parent of every dialog shown
     * here.
     */
    private RunSet runSet;
    private Thread fileListThread = null;
    /**
     * Checked by run() before and after each scan, so a stop during a scan ends the thread without
     * waiting another 10 seconds.
     */
    private boolean abortFlag = false;

    /**
     * Root of the scan; the chooser handler replaces it and the next pass picks it up.
     */
    private File masterDirectory;
    /**
     * Remaining depth below the master directory; 0 reads only the master directory itself. The
     * field handler never stores a negative value.
     */
    private int subdirectoryLevels = 3;

    private RunListTableModel runListTableModel;
    /**
     * Sorted by start date and shown row for row by the table model; replaced only inside
     * updateRunList on the event thread.
     */
    private ArrayList runList;
    /**
     * Filled by the scanning thread and read by the event thread, both only while holding
     * newRunListLock.
     */
    private ArrayList newRunList;
    private Object newRunListLock;

    Perl5Matcher perl5Matcher;
    GlobCompiler globCompiler;
    /**
     * Glob text matched case-insensitively against whole run names; "*" lets every run through.
     */
    String namePatternText;
    Pattern namePattern;

    private TimeZone timeZone;
    private Calendar timeZoneCalendar;
    private DateFormat dateTimeFormatter;
    /**
     * Parallel to timeZoneIDs by index; the combo box shows these labels and the handler looks up
     * the ID at the same index.
     */
    private String[] timeZoneLabels;
    private String[] timeZoneIDs;

    /**
     * Fires every 2 seconds on the event thread to merge partial scan results into the table.
     */
    private Timer updateRunListTimer;

    /**
     * Parses the date that follows the run marker on a log's first line; its layout is the one
     * produced by Date.toString().
     */
    private DateFormat logDateFormat;

    /**
     * Selects log files by whole-name match, so a name must end in ".testdaqcontrollog".
     */
    private java.util.regex.Pattern testdaqlogPattern;
    /**
     * Directory names that the scan never descends into, matched against the whole name and
     * case-sensitively.
     */
    private java.util.regex.Pattern skipTheseNamesPattern;

    /**
     * Set while the directory chooser is open; the scan checks it on entering each directory and
     * abandons the pass when it is set.
     */
    private boolean pauseSearching;

    JTable runListTable;
    JScrollPane runListTablePane;

    JTextField masterDirectoryField;
    JButton masterDirectoryButton;
    JFormattedTextField subdirectoryLevelsField;
    JTextField namePatternField;
    JComboBox timeZoneComboBox;
    JButton addRunsButton;
    JButton resetRunsButton;

    /**
     * One fixed size, taken from a ten-character button label, shared by every button and the
     * combo box so they line up.
     */
    Dimension buttonSize;

    JFileChooser masterDirectoryChooser;

    ActionListener masterDirectoryButtonHandler;
    ActionListener timeZoneComboBoxHandler;
    private PropertyChangeListener textFieldHandler;
    private String newNamePatternText;
    private NamePatternListener namePatternListener;
    ActionListener addRunsButtonHandler;
    ActionListener resetRunsButtonHandler;

    /**
     * Picks the master directory from the first that applies: the last choice stored in Displayer,
     * then data/<year>/TestDAQ under the home directory when the user is "testdaq", then
     * /data/exp/IceCube/<year>/TestDAQ, then the working directory. It then builds state, handlers
     * and GUI, and only then starts the thread and the timer.
     */
    public RunSelector(RunSet runSet) {
        if (Displayer.
            lastMasterDirectoryChoice != null) {

            masterDirectory = Displayer.
                lastMasterDirectoryChoice;

        } else {

            // Current year in the default zone, used to build both candidate data paths.
            int year = Calendar.getInstance().get(Calendar.YEAR);

            String userName = System.getProperty("user.name");

            // The per-user data path is tried only for this one user name; every other user goes
            // straight to the shared path.
            if (userName.equals("testdaq")) {

                // testdaq special file names
                String userHomeDirectory =
                    System.getProperty("user.home");

                File localDataDirectory =
                    new File(userHomeDirectory,
                             "data/" + year + "/TestDAQ");

                if (localDataDirectory.exists() &&
                    localDataDirectory.isDirectory()) {

                    masterDirectory = localDataDirectory;
                }
            }

            if (masterDirectory == null) {

                File dataWarehouse =
                    new File("/data/exp/IceCube/" + year +
                             "/TestDAQ");

                if (dataWarehouse.exists() &&
                    dataWarehouse.isDirectory()) {

                    masterDirectory = dataWarehouse;
                }
            }

            if (masterDirectory == null) {

                masterDirectory = new File(System.
                                           getProperty("user.dir"));
            }
        }

        // The model keeps only a reference to this panel and reads runList on each call, so it can
        // be created before runList exists.
        runListTableModel = new RunListTableModel(this);

        runList = new ArrayList();
        newRunList = new ArrayList();

        newRunListLock = new Object();

        perl5Matcher = new Perl5Matcher();
        globCompiler = new GlobCompiler();
        namePatternText = "*";
        namePattern = null;
        // Compiles the initial "*" so the first scan shows all runs regardless of name.
        try {
            namePattern =
                globCompiler.compile(namePatternText,
                                     GlobCompiler.CASE_INSENSITIVE_MASK);
        } catch (Exception e) {
        }

        timeZone = TimeZone.getDefault();
        timeZoneCalendar =
            Calendar.getInstance(timeZone);
        // Minute-resolution text for the Date column; the time zone handler changes its zone.
        dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
        timeZoneLabels = new String[] { "Local", "GMT", "Belgium", "California",
            "East Coast", "Germany", "Japan", "South Pole", "Sweden", "Wisconsin" };
        // Index 0 is never looked up, because the handler uses the default zone for "Local".
        timeZoneIDs =
            new String[] { "", "GMT", "Europe/Brussels",
            "America/Los_Angeles", "America/New_York", "Europe/Berlin", "Asia/Tokyo",
            "Antarctica/South_Pole", "Europe/Stockholm", "America/Chicago" };

        // Created here but started only at the end of the constructor, after the table it updates
        // exists.
        updateRunListTimer = new Timer(2000,
                                       new UpdateRunListListener());

        logDateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");

        testdaqlogPattern =
            java.util.regex.Pattern.compile(".*\\.testdaqcontrollog");

        // Matches names starting with "domcal" and ending in ".xml", and the exact names "Domtest"
        // and "DomInfo".
        skipTheseNamesPattern =
            java.util.regex.Pattern.
            compile("domcal.*\\.xml|Domtest|DomInfo");

        pauseSearching = false;

        buttonSize =
            (new JButton("XXXXXXXXXX")).getPreferredSize();

        masterDirectoryChooser =
            new JFileChooser();
        masterDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        masterDirectoryChooser.setDialogTitle("Master directory for input data");

        // Event handlers

        masterDirectoryButtonHandler =
            new ActionListener() {

                // Pauses the scan while the chooser is open, opens it on the current master
                // directory, and on approval stores the choice in the field and in Displayer for
                // the next panel. It then clears the pause and wakes the scanner, so a pass
                // abandoned during the dialog is followed by a new one.
                public void actionPerformed(ActionEvent e) {

                    // Stop the background search while the dialog is open
                    pauseSearching = true;

                    if (masterDirectory.exists()) {

                        masterDirectoryChooser.setCurrentDirectory(masterDirectory);
                        // Moving to the parent lets the chooser list the current master directory
                        // as an entry it can show selected.
                        masterDirectoryChooser.changeToParentDirectory();
                        masterDirectoryChooser.setSelectedFile(masterDirectory);
                    }

                    int returnVal = masterDirectoryChooser.showOpenDialog(runSet.frame);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {

                        synchronized (this) {
                            masterDirectory = masterDirectoryChooser.getSelectedFile();
                        }

                        Displayer.lastMasterDirectoryChoice = masterDirectory;

                        masterDirectoryField.setText(masterDirectory.toString());
                    }

                    pauseSearching = false;

                    makeNewRunListNow();
                }
            };

        timeZoneComboBoxHandler =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    int i = timeZoneComboBox.getSelectedIndex();

                    // A negative index means nothing is selected, so the current zone is kept.
                    if (i < 0) {

                        return;
                    }

                    if (i == 0) {

                        timeZone = TimeZone.getDefault();

                    } else {

                        timeZone = TimeZone.getTimeZone(timeZoneIDs[i]);
                    }

                    // Both formatter and calendar get the new zone; the rescan that follows
                    // refreshes the table so the Date column is redrawn in it.
                    dateTimeFormatter.setTimeZone(timeZone);
                    timeZoneCalendar.setTimeZone(timeZone);

                    makeNewRunListNow();
                }
            };

        textFieldHandler =
            new PropertyChangeListener() {

                // Runs when the field's value changes. A parse failure leaves subdirectoryLevels
                // at its old value; a negative number is clamped to 0 and the thrown Exception
                // reuses the error path. Either way the dialog is shown and the field is set back
                // to the stored value, e.g. -2 becomes 0.
                public void propertyChange(PropertyChangeEvent e) {

                    try {
                        subdirectoryLevelsField.commitEdit();

                        subdirectoryLevels =
                            ((Number)subdirectoryLevelsField.getValue()).intValue();

                        if (subdirectoryLevels < 0) {

                            subdirectoryLevels = 0;

                            throw new Exception();
                        }
                    } catch (Exception ee) {
                        subdirectoryLevelsField.requestFocus();
                        JOptionPane.showMessageDialog(runSet.frame,
                                                      "Invalid number of subdirectory levels, will reset to 0.",
                                                      "Error",
                                                      JOptionPane.ERROR_MESSAGE);

                        subdirectoryLevelsField.setValue(new Integer(subdirectoryLevels));
                    }

                    // Rescans after every value change, valid or not.
                    makeNewRunListNow();
                }
            };

        namePatternListener = new NamePatternListener();

        addRunsButtonHandler =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    addRuns();
                }
            };

        resetRunsButtonHandler =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    resetRuns();
                }
            };

        this.runSet = runSet;

        // The GUI must exist before the thread and timer start, because updateRunList reads the
        // table and its scroll pane.
        createGUI();

        fileListThread =
            new Thread(this, "RunSelector");

        fileListThread.start();

        updateRunListTimer.start();
    }

    /**
     * Loops scan, then waits up to 10 seconds on this object's monitor; makeNewRunListNow and
     * abort wake it early with notifyAll. An interrupt only ends the wait early. On abort this
     * thread stops the timer itself before returning.
     */
    public void run() {
        while (true) {

            if (abortFlag) {

                updateRunListTimer.stop();
                return;
            }

            makeNewRunList();

            if (abortFlag) {

                updateRunListTimer.stop();
                return;
            }

            synchronized (this) {

                try {

                    // wait releases the monitor, so abort and makeNewRunListNow can take it and
                    // notify during the pause.
                    wait(10000);

                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Synchronized so that notifyAll is legal and reaches the thread waiting in run().
     */
    public synchronized void abort() {

        abortFlag = true;
        fileListThread = null;

        notifyAll();
    }

    /**
     * Runs on the event thread, either from makeNewRunList with a complete result or from the
     * timer with a partial one. A complete result replaces the list outright, so runs that
     * vanished from disk disappear; a partial one is merged in, so rows are only added. Selection
     * and scroll position are carried across the replacement by matching each run's directory.
     */
    private void updateRunList(boolean newRunListIsComplete) {

        SortedSet runListSet = null;

        boolean runListChanged = false;

        if (newRunListIsComplete) {

            SortedSet newRunListSet = null;

            synchronized (newRunListLock) {

                // The TreeSet orders runs by RunInfo.compareTo, that is by start date, and keeps
                // one entry per date, so two runs with the same start time show as one row.
                newRunListSet = new TreeSet(newRunList);
            }

            // Check whether the run list has changed

            if (runList.size() ==
                newRunListSet.size()) {

                Iterator i = runList.iterator();
                Iterator iNew = newRunListSet.iterator();

                while (i.hasNext())
                    if (((
                          Comparable)i.next()).
                        compareTo(iNew.next()) != 0) {

                        runListChanged = true;

                        break;
                    }
            } else {

                runListChanged = true;
            }

            runListSet = newRunListSet;

        } else {

            // Merges what the current scan has found so far into the shown list; runs already
            // listed have equal dates and are not added twice.
            runListSet =
                new TreeSet(runList);

            synchronized (newRunListLock) {

                runListChanged =
                    runListSet.addAll(newRunList);
            }
        }

        // Remember which directories are selected

        int[] selectedRows = runListTable.getSelectedRows();
        ArrayList selectedDirectories = new ArrayList();

        for (int i = 0; i < selectedRows.length; i++) {

            selectedDirectories.add(((RunInfo)runList.get(selectedRows[i])).parent);
        }

        // Remember a position for the scroll bar

        File scrollBarPositionFile = null;
        // Splits the scroll offset into the top row and the pixels into it; e.g. rowHeight 16 and
        // value 100 give sbRow 6 and sbPixels 4.
        JScrollBar sb = runListTablePane.getVerticalScrollBar();
        int rowHeight = runListTable.getRowHeight();
        int sbRow = 0;
        int sbPixels = 0;
        if (sb != null) {

            sbPixels = sb.getValue();
            sbRow = (sbPixels / rowHeight);
            sbPixels -= (sbRow * rowHeight);
        }
        if (runList.size() > sbRow) {

            scrollBarPositionFile =
                ((RunInfo)runList.get(sbRow)).parent;
        }

        // Replace the run list with the sorted set

        runList = new ArrayList(runListSet);

        // If the remembered top run is not in the new list, the view scrolls to the top.
        int sbPosition = 0;
        if (scrollBarPositionFile != null) {

            // The loop does not stop at a match, so if a directory appears in several rows the
            // last one sets the position; e.g. a new index 9 with the numbers above gives 9 * 16 +
            // 4 = 148.
            for (int i = 0; i < runList.size(); i++) {

                if (((RunInfo)runList.get(i)).parent.
                    equals(scrollBarPositionFile)) {

                    sbPosition =
                        i * rowHeight + sbPixels;
                }
            }
        }

        // Modify the table

        runListTable.clearSelection();
        runListTableModel.fireTableDataChanged();

        // Scroll

        sb = runListTablePane.getVerticalScrollBar();
        if (sb != null) {

            sb.setValue(sbPosition);
        }

        // Restore the selections

        for (int i = 0; i < runList.size(); i++) {

            File parent = ((RunInfo)runList.get(i)).parent;

            if (selectedDirectories.contains(parent)) {

                runListTable.addRowSelectionInterval(i, i);
            }
        }
    }

    /**
     * Runs on the scanning thread. A cancelled scan returns without touching the table, so the
     * list from the last complete pass stays. invokeAndWait blocks until the event thread has
     * applied the complete list, and any exception from it is dropped.
     */
    private void makeNewRunList() {

        synchronized (newRunListLock) {

            // A fresh list per pass ensures that timer merges during this scan only see this
            // pass's runs.
            newRunList = new ArrayList();
        }

        try {
            listAllLogFiles(masterDirectory, subdirectoryLevels);
        } catch (CancelledException e) {
            return;
        }

        try {
            EventQueue.invokeAndWait(
                new Runnable() {

                    public void run() {

                        updateRunList(true);
                    }
                }
            );
        } catch (Exception e) {
        }
    }

    /**
     * Wakes run() only if it is waiting; while a scan is in progress nothing waits, and the next
     * pass begins when that scan's 10-second wait ends.
     */
    private synchronized void makeNewRunListNow() {

        notifyAll();
    }

    /**
     * Depth-first scan: reads the log files in dir, then recurses with one less level. With 3
     * levels it reads the master directory and three levels below it, stopping once the count
     * reaches 0. The pause check at each directory throws CancelledException, which unwinds every
     * recursion frame back to makeNewRunList.
     */
    private void listAllLogFiles(File dir, int subdirectoryLevels) throws CancelledException {

        if (pauseSearching) {

            throw new CancelledException(this);
        }

        // Takes one pattern for the whole directory, so a filter change in the middle of the
        // directory does not mix two filters.
        Pattern runNamePattern = null;
        synchronized (namePattern) {
            runNamePattern = namePattern;
        }

        // Get all the runs in this directory and read the
        // log files.

        File[] logFiles = dir.listFiles(
            new FilenameFilter() {

                public boolean accept(File d, String name) {

                    return testdaqlogPattern.matcher(name).matches();
                }
            }
        );

        // listFiles returns null when dir is not a readable directory, in which case its files are
        // skipped.
        if (logFiles != null) {
            for (int i = 0; i < logFiles.length; i++) {

                File f = logFiles[i];

                try {
                    // Read the log file to get the starting time.

                    RunInfo runInfo = new RunInfo();

                    runInfo.parent = f.getParentFile();

                    // Only the first line is read, and the reader is closed in finally even if
                    // reading fails.
                    BufferedReader in = new BufferedReader(new FileReader(f));

                    String lineBuf;
                    try {
                        lineBuf = in.readLine();
                    } finally {
                        in.close();
                    }

                    if (lineBuf != null) {

                        // The marker plus its trailing space is 16 characters, so index+16 is the
                        // first character of the date.
                        int index = lineBuf.indexOf("NEW TESTDAQ RUN ");

                        if (index >= 0) {

                            String dateText = lineBuf.substring(index+16);

                            // DateFormat.parse(String) reads a date from the start of the text and
                            // ignores what follows, so the run name after the date does not break
                            // parsing; a date that cannot be parsed throws and skips the file.
                            runInfo.date = logDateFormat.parse(dateText);

                            // The run name is the last item on the first line.

                            String[] lineTokens =
                                lineBuf.split("\\s++");

                            if (lineTokens.length >= 1) {

                                runInfo.name = lineTokens[lineTokens.length-1];

                                // Matches the whole name against the glob, case-insensitively
                                // because of the compile mask.
                                if (perl5Matcher.matches(runInfo.name, runNamePattern)) {

                                    // The log has a valid date and the run name matches the name pattern,
                                    // so it belongs in the list of run names to display

                                    synchronized (newRunListLock) {

                                        // Only runs with a parsed date and a matching name get
                                        // here, so every listed RunInfo has a non-null date for
                                        // sorting.
                                        newRunList.add(runInfo);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception ee) {
                }
            }
        }

        // Look for subdirectories

        if (subdirectoryLevels <= 0) {

            return;
        }

        // Lists only directories whose names do not match skipTheseNamesPattern.
        File[] subdirs =
            dir.listFiles(
                new FilenameFilter() {

                    public boolean accept(File d, String name) {

                        if (skipTheseNamesPattern.matcher(name).matches()) {

                            return false;
                        }

                        File f = new File(d, name);

                        return f.isDirectory();
                    }
                }
            );

        if (subdirs != null) {
            for (int i = 0; i < subdirs.length; i++) {

                listAllLogFiles(subdirs[i], subdirectoryLevels - 1);
            }
        }
    }

    /**
     * Gives the button the shared fixed size, makes it non-focusable and attaches its handler.
     */
    private void setupButton(JButton button,
                             ActionListener actionListener) {

        button.setFocusable(false);
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        button.addActionListener(actionListener);
    }

    /**
     * Same sizing and focus setup as setupButton, for the combo box.
     */
    private void setupComboBox(JComboBox comboBox,
                               ActionListener actionListener) {

        comboBox.setFocusable(false);
        comboBox.setPreferredSize(buttonSize);
        comboBox.setMinimumSize(buttonSize);
        comboBox.setMaximumSize(buttonSize);
        comboBox.addActionListener(actionListener);
    }

    /**
     * Timer handler on the event thread; merging partial results lets runs appear before a long
     * scan ends.
     */
    private class UpdateRunListListener
        implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            updateRunList(false);
        }
    }

    /**
     * One run: the directory holding its log, its name and its start date. Runs are ordered and
     * compared by date only, so the directory identifies a run for selection and adding.
     */
    private class RunInfo
        implements Comparable {

        File parent;
        String name;
        Date date;

        public int compareTo(Object other) {

            return date.compareTo(((RunInfo)other).
                                  date);
        }
    }

    /**
     * Builds the widgets and a GridBagLayout: master directory label and button, directory field,
     * subdirectory levels, name filter, time zone, the run table in row 6 (the only row with
     * vertical weight, so it takes extra height), and Reset and Add in row 7.
     */
    private void createGUI() {

        // Derives a 10-point font from the default text field font for the directory field and the
        // table.
        Font smallFont = (new JTextField()).getFont().deriveFont(10.0f);

        // Create objects

        masterDirectoryField = new JTextField();
        masterDirectoryField.setEditable(false);
        masterDirectoryField.setBackground(Color.WHITE);
        masterDirectoryField.setFont(smallFont);
        masterDirectoryField.setText(masterDirectory.toString());

        masterDirectoryButton = new JButton("Change");
        setupButton(masterDirectoryButton, masterDirectoryButtonHandler);

        // The "#" format shows and parses whole numbers only.
        DefaultFormatterFactory formatterFactory =
            new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#")));

        subdirectoryLevelsField = new JFormattedTextField(formatterFactory);
        subdirectoryLevelsField.setValue(new Integer(subdirectoryLevels));
        // Listens to the "value" property only, so the handler runs when an edit is committed and
        // changes the value, not on each keystroke.
        subdirectoryLevelsField.addPropertyChangeListener("value", textFieldHandler);

        namePatternField = new JTextField(40);
        namePatternField.setText(namePatternText);
        // The filter is applied on Enter or when the field loses focus.
        namePatternField.addActionListener(namePatternListener);
        namePatternField.addFocusListener(namePatternListener);

        timeZoneComboBox = new JComboBox(timeZoneLabels);
        timeZoneComboBox.setMaximumRowCount(40);
        setupComboBox(timeZoneComboBox, timeZoneComboBoxHandler);
        // Preselects the first zone whose rules match the default zone, falling back to "Local".
        // For example, a default of US/Central has the same rules as America/Chicago and selects
        // "Wisconsin".
        TimeZone defaultTimeZone = TimeZone.getDefault();
        int timeZoneIndex = 0;
        for (int i = 1; i < timeZoneLabels.length; i++) {

            if (TimeZone.getTimeZone(timeZoneIDs[i]).hasSameRules(defaultTimeZone)) {

                timeZoneIndex = i;
                break;
            }
        }
        timeZoneComboBox.setSelectedIndex(timeZoneIndex);

        runListTable = new JTable();
        runListTable.setModel(runListTableModel);
        runListTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        runListTable.setFont(smallFont);
        runListTable.setFocusable(false);

        TableColumnModel runListTableColumnModel = runListTable.getColumnModel();
        runListTableColumnModel.getColumn(0).setPreferredWidth(300);
        runListTableColumnModel.getColumn(1).setPreferredWidth(700);
        runListTableColumnModel.getColumn(0).setCellRenderer(new CellRendererWithTips());
        runListTableColumnModel.getColumn(1).setCellRenderer(new CellRendererWithTips());

        addRunsButton = new JButton("Add");
        setupButton(addRunsButton, addRunsButtonHandler);

        resetRunsButton = new JButton("Reset");
        setupButton(resetRunsButton, resetRunsButtonHandler);

        // Add and arrange the objects

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;

        c.weightx = 1.0;
        c.weighty = 0.0;

        // Set the horizontal spacing in the grid

        c.gridx = 0;
        add(Box.createRigidArea(new Dimension(100, 0)), c);

        c.weightx = 0.0;
        c.gridx = 1;
        add(Box.createRigidArea(new Dimension(85, 0)), c);

        c.gridx = 2;
        add(Box.createRigidArea(new Dimension(20, 0)), c);

        c.gridx = 3;
        add(Box.createRigidArea(new Dimension(85, 0)), c);

        // Set the vertical spacing in the grid

        c.gridx = 4;

        c.gridy = 2;
        add(Box.createRigidArea(new Dimension(0, 30)), c);

        c.gridy = 3;
        add(Box.createRigidArea(new Dimension(0, 30)), c);

        c.gridy = 4;
        add(Box.createRigidArea(new Dimension(0, 30)), c);

        c.gridy = 5;
        add(Box.createRigidArea(new Dimension(0, 30)), c);

        c.gridy = 7;
        add(Box.createRigidArea(new Dimension(0, 30)), c);

        // Add the objects in the grid

        Insets noInsets = new Insets(0, 0, 0, 0);
        Insets yesInsets = new Insets(2, 3, 2, 3);

        c.insets = yesInsets;

        c.gridy = 1;
        c.gridx = 0;
        c.gridwidth = 1;

        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("Master Directory"), c);

        c.gridx = 1;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.EAST;
        c.insets = yesInsets;
        add(masterDirectoryButton, c);

        c.gridy = 2;
        c.gridx = 0;
        c.gridwidth = 4;

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = yesInsets;
        add(masterDirectoryField, c);

        c.gridy = 3;
        c.gridx = 0;
        c.gridwidth = 1;

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel("Subdirectory Levels"), c);

        c.gridx = 1;
        subdirectoryLevelsField.setMinimumSize(new Dimension(30, subdirectoryLevelsField.getMinimumSize().height));
        add(subdirectoryLevelsField, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 4;
        c.gridx = 0;
        add(new JLabel("Run name filter"), c);

        c.gridx = 1;
        c.gridwidth = 3;
        add(namePatternField, c);

        c.gridwidth = 1;
        c.gridy = 5;
        c.gridx = 0;
        add(new JLabel("Time Zone"), c);
        c.gridx = 1;
        c.gridwidth = 3;
        c.insets = yesInsets;
        add(timeZoneComboBox, c);

        c.gridy = 6;
        c.gridx = 0;
        c.gridwidth = 4;

        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = yesInsets;
        // updateRunList reads and sets this pane's vertical scroll bar to keep the view steady
        // across refreshes.
        runListTablePane = new JScrollPane(runListTable);
        runListTablePane.setFocusable(false);
        add(runListTablePane, c);

        c.weighty = 0.0;
        c.gridy = 7;
        c.gridx = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets = yesInsets;
        add(addRunsButton, c);

        c.gridy = 7;
        c.gridx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = yesInsets;
        add(resetRunsButton, c);
    }

    /**
     * Applies the filter text when Enter is pressed or the field loses focus; gaining focus does
     * nothing.
     */
    private class NamePatternListener
        implements ActionListener, FocusListener {

        public void actionPerformed(ActionEvent e) {

            getPatternField();
        }

        public void focusGained(FocusEvent e) {

            // do nothing
        }

        public void focusLost(FocusEvent e) {

            getPatternField();
        }

        /**
         * Acts only if the text differs from the last applied text. An invalid glob restores the
         * old text variable but leaves the invalid text in the field, so the next Enter or focus
         * loss reports it again. A valid one replaces the pattern and wakes the scanner.
         */
        private void getPatternField() {

            String oldNamePatternText = namePatternText;

            namePatternText = namePatternField.getText();

            if (!namePatternText.equals(oldNamePatternText)) {

                Pattern newNamePattern = null;
                try {
                    newNamePattern =
                        globCompiler.compile(namePatternText,
                                             GlobCompiler.CASE_INSENSITIVE_MASK);
                } catch (Exception e) {
                    namePatternField.requestFocus();
                    JOptionPane.showMessageDialog(runSet.frame,
                                                  "Invalid run name pattern. Use standard glob syntax\nlike in shell commands.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);

                    namePatternText = oldNamePatternText;

                    return;
                }

                synchronized (namePattern) {
                    namePattern = newNamePattern;
                }

                makeNewRunListNow();
            }
        }
    }

    /**
     * Sets the filter from code: the field shows the text and, if it compiles, pattern and text
     * are stored together. It does not wake the scanner, so the new filter applies from the next
     * pass. Because namePatternText is updated, a later focus loss sees no change and does not
     * recompile. An invalid text only reaches the field, so the next focus loss reports it.
     */
    public void setNamePattern(final String patternText) {
        newNamePatternText = patternText;

        namePatternField.setText(newNamePatternText);

        final Pattern newNamePattern;
        try {
            newNamePattern = globCompiler.compile(newNamePatternText, GlobCompiler.CASE_INSENSITIVE_MASK);
        } catch (Exception ee) {
            // couldn't compile invalid pattern
            return;
        }

        synchronized (namePattern) {
            namePattern = newNamePattern;
            namePatternText = newNamePatternText;
        }

        return;
    }

    /**
     * Two-column view of runList read on every call; the row count follows runList, so
     * fireTableDataChanged after replacing the list redraws the table.
     */
    private static class RunListTableModel
        extends AbstractTableModel {

        private final RunSelector runSelector;

        private RunListTableModel(RunSelector runSelector) {
            this.runSelector = runSelector;
        }

        public int getColumnCount() {

            return 2;
        }

        public int getRowCount() {

            return runSelector.runList.size();
        }

        public String getColumnName(int col) {

            if (col == 0) {

                return "Date";
            } else if (col == 1) {

                return "Name";
            } else {

                return "";
            }
        }

        public Object getValueAt(int row, int col) {

            RunInfo runInfo = (RunInfo)runSelector.runList.get(row);

            if (col == 0) {

                // Formats the start date in the zone last chosen in the combo box.
                return runSelector.dateTimeFormatter.format(runInfo.date);

            } else if (col == 1) {

                return runInfo.name;

            } else {

                return null;
            }
        }

        public Class getColumnClass(int col) {

            if (col == 0) {

                return String.class;

            } else if (col == 1) {

                return String.class;

            } else {

                return null;
            }
        }
    }

    /**
     * Thrown from any depth of listAllLogFiles to abandon a scan while the chooser is open.
     */
    private static class CancelledException
        extends Exception {

        private final RunSelector runSelector;

        private CancelledException(RunSelector runSelector) {
            this.runSelector = runSelector;
        }
    }

    /**
     * Passes each selected run's directory to runSet in row order.
     */
    private synchronized void addRuns() {

        int[] selectedRows = runListTable.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {

            runSet.add(((RunInfo)runList.get(selectedRows[i])).parent);
        }
    }

    /**
     * Delegates the reset to runSet; the run table here stays as it is.
     */
    private synchronized void resetRuns() {

        runSet.reset();
    }
}
