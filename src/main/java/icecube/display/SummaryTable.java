/*
 * Swing panel that exports per-DOM summary results and owns a background thread paced by
 * auto-update settings. The constructor starts the thread, whose loop waits on the panel's monitor
 * either for the refresh period or, with auto-update off, until notified. Every setter, updateNow,
 * reset and abort works under that lock and calls notifyAll to wake the thread early, and abort
 * ends the loop. export picks the toroid-droop or time-resolution report from
 * DOMDisplay.collectToroidDroop; both ask for a .txt file and write tab-separated rows, skipping
 * reference boards.
 */
package icecube.display;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SummaryTable extends JPanel implements Runnable {
    private RunSet runSet;
    
    private Thread summaryThread = null;
    /**
     * Set by abort; the run loop checks it once per pass, after its wait returns.
     */
    private boolean abortFlag = false;
 
    public SummaryTable(RunSet runSet) {
        this.runSet = runSet;
        createGUI();
        // The thread starts before the constructor returns, so it begins with the initial
        // autoUpdate and refreshPeriod values.
        summaryThread = new Thread(this, "SummaryTable");
        summaryThread.start();
    }

public void run() {
    while (!abortFlag) {
        // The deadline is measured from this timestamp, so the whole pass, not only the wait,
        // spans refreshPeriod.
        long startLoopTime = System.currentTimeMillis();
        synchronized(this) {
            if (autoUpdate) {
                // Example: refreshPeriod 1.0 gives a deadline 1000 ms after startLoopTime; if 200
                // ms have passed it waits 800 ms, and a period of zero or less gives no wait at
                // all.
                long sleepInterval = startLoopTime
                    + (long)(refreshPeriod * 1000.0) - System.currentTimeMillis();
                if (sleepInterval > 0) {
                    try {
                        // wait releases the lock, which lets setters enter and cut the wait short
                        // with notifyAll.
                        wait(sleepInterval);
                    }
                    catch(InterruptedException e) {
                        // ignore
                    }
                }
            }
            else {
                try {
                    // With auto-update off, the thread blocks until a setter, updateNow, reset or
                    // abort notifies it.
                    wait();
                }
                catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }
}


private void createGUI() {
    
}

/**
 * Read by the run thread while it holds the panel's lock.
 */
boolean autoUpdate = true;
/**
 * Seconds between passes when autoUpdate is on.
 */
double refreshPeriod = 1.0;
boolean isShowing = false;

/**
 * enable/disable autoupdate.
 */
public void setAutoUpdate(boolean autoUpdate) {
    synchronized(this) {
        this.autoUpdate = autoUpdate;
        // Wakes the run thread so the new mode applies now rather than after the current wait.
        notifyAll();
    }
}

/**
 * Changing the period wakes the run thread, which computes its next wait from the new value.
 */
public void setRefreshPeriod(double refreshPeriod) {
    synchronized(this) {
        this.refreshPeriod = refreshPeriod;
        notifyAll();
    }
}

public void setShowing(boolean isShowing) {
    synchronized(this) {
        this.isShowing = isShowing;
        notifyAll();
    }
}

public boolean getAutoUpdate() {
    return autoUpdate;
}

public double getRefreshPeriod() {
    return refreshPeriod;
}

public boolean getShowing() {
    return isShowing;
}

/**
 * Only wakes the run thread so it starts its next pass at once.
 */
public void updateNow() {
    synchronized(this) {
        notifyAll();
    }
}

/**
 * Static, so the last chosen directory is shared by every table; it starts at the working
 * directory.
 */
public static String exportDirectory = new File("").getAbsolutePath();
/**
 * Per-table default file name, replaced by the last name the user saved under.
 */
public String exportFileName = "Summary.txt";

public void export() {
    if (DOMDisplay.collectToroidDroop) exportToroidDroop();
    else exportTimeResolution();
}

public void exportTimeResolution() {

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Export Time Resolution Results");
    fileChooser.setSelectedFile(new File(exportDirectory, exportFileName));
    int returnVal = fileChooser.showSaveDialog(runSet.frame);
    // Cancelling returns before the cursor is changed, so nothing needs restoring.
    if (returnVal != JFileChooser.APPROVE_OPTION) return;
    File f = fileChooser.getSelectedFile();
    exportDirectory = f.getParent();
    String filename = f.getName();
    exportFileName = filename;
    String fileext = "";
    // The extension is the text from the last dot: archive.tar.txt gives .txt, Summary.TXT gives
    // .TXT and fails the exact .txt check, and a name without a dot gives an empty extension.
    int iext = filename.lastIndexOf('.');
    if (iext >= 0) fileext = filename.substring(iext);
    
    // The wait cursor is reset after either branch below.
    runSet.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    if (fileext.equals(".txt")) {
        
        try {
            PrintStream out = new PrintStream(new FileOutputStream(f));
            out.println("mbid\tnickname\tdomid\tevents\tmean\tsigma\ttailfrac15ns\trisetime\tfwhm\tmbTemp");
            DecimalFormat fmt5 = new DecimalFormat("0.00000");
            DecimalFormat fmt1 = new DecimalFormat("0.0");

            // Displayer.mbidList sets the row order; reference boards are left out.
            for (int i = 0; i < Displayer.mbidList.size(); i++) {
                Long mbid = (Long)Displayer.mbidList.get(i);
                if (ReferenceBoards.isKnown(mbid.longValue())) continue;

                out.print(DOMNames.longToString(mbid));
                String name = null;
                // Name lookups are optional: without domNames or without an entry, the column
                // stays empty, but its tab is still written so the columns line up.
                if (Displayer.domNames != null) {
                    name = Displayer.domNames.nickname(mbid);
                }
                out.print("\t");
                if (name != null) out.print(name);
                
                String domID = null;
                if (Displayer.domNames != null) {
                    domID = Displayer.domNames.domID(mbid);
                }
                out.print("\t");
                if (domID != null) out.print(domID);
                
                TimeResolutionCollector.DeltaTDescriptors results = runSet.timeResolutionCollector.getDeltaTDescriptors(mbid);
                if (results != null) {
                    out.print("\t" + results.nEvents
                             + "\t" + fmt5.format(results.mean)
                             + "\t" + fmt5.format(results.sigma)
                             + "\t" + fmt5.format(results.tailFrac15ns));
                } else {
                    // Four tabs leave the events, mean, sigma and tailfrac15ns columns empty but
                    // aligned.
                    out.print("\t\t\t\t");
                }

                WaveformCollector.WaveformDescriptors waveformDescriptors
                    = runSet.waveformCollector.getWaveformDescriptors(mbid, 0, -30.0, 70.0, 200);
                out.print("\t");
                // A negative rise time or FWHM is written as an empty column.
                if (waveformDescriptors.riseTime >= 0.0) {
                    out.print(fmt5.format(waveformDescriptors.riseTime));
                }
                out.print("\t");
                if (waveformDescriptors.fwhm >= 0.0) {
                    out.print(fmt5.format(waveformDescriptors.fwhm));
                }

                out.print("\t");
                MonAverageData monAverageData = runSet.monAverageCollector.getAverage(mbid);
                // Temperature is written only when averaging saw at least one record, with one
                // decimal, e.g. 21.37 becomes 21.4.
                if (monAverageData.getNRecords() > 0) {
                    out.print(fmt1.format(monAverageData.getTemperature()));
                }
                out.print("\n");
            }
            // PrintStream hides write errors, so checkError after close turns them into an
            // IOException for the dialog below.
            out.close();
            if (out.checkError()) throw new IOException("Could not write " + f);
            
        }
        catch(IOException e) {
            new ShowMessageDialog(runSet.frame,
                                  "Error while writing .txt file\n" + e.getClass() + "\n" + e.getMessage(),
                                  "Error",
                                  JOptionPane.ERROR_MESSAGE);
        }
    }
    
    else {
        // figure out what to do for other formats...
        new ShowMessageDialog(runSet.frame,
                              "Output format is currently limited to .txt",
                              "Error",
                              JOptionPane.ERROR_MESSAGE);
    }
    runSet.frame.setCursor(Cursor.getDefaultCursor());
}

public void exportToroidDroop() {

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Export Toroid Droop Results");
    fileChooser.setSelectedFile(new File(exportDirectory, exportFileName));
    int returnVal = fileChooser.showSaveDialog(runSet.frame);
    if (returnVal != JFileChooser.APPROVE_OPTION) return;
    File f = fileChooser.getSelectedFile();
    exportDirectory = f.getParent();
    String filename = f.getName();
    exportFileName = filename;
    String fileext = "";
    int iext = filename.lastIndexOf('.');
    if (iext >= 0) fileext = filename.substring(iext);
    
    runSet.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    if (fileext.equals(".txt")) {
        
        try {
            PrintStream out = new PrintStream(new FileOutputStream(f));
            out.println("position\tmbid\tnickname\tdomid\trun\tmbTemp\ttoroidTau");
            DecimalFormat fmt1 = new DecimalFormat("0.0");
            DecimalFormat fmt0 = new DecimalFormat("0");

            for (int i = 0; i < Displayer.mbidList.size(); i++) {
                // A fresh iterator per DOM walks the whole run list again for each DOM; one shared
                // iterator would be used up after the first DOM.
                Iterator it = runSet.runSpecifierList.iterator();
                Long mbid = (Long)Displayer.mbidList.get(i);
                if (ReferenceBoards.isKnown(mbid.longValue())) continue;
                while (it.hasNext()) {
                    RunSet.RunSpecifier runSpecifier = (RunSet.RunSpecifier)it.next();
                    Double toroidTau = runSet.toroidDroopCollector.getTau(mbid, runSpecifier);
                    // Runs without a tau produce no row, so a DOM that lacks tau in every run is
                    // absent from the file.
                    if (toroidTau == null) continue;

                    String position = null;
                    if (Displayer.domNames != null) {
                        position = Displayer.domNames.position(mbid);
                    }
                    if (position != null) out.print(position);
                    out.print("\t");
                    out.print(DOMNames.longToString(mbid));
                    String name = null;
                    if (Displayer.domNames != null) {
                        name = Displayer.domNames.nickname(mbid);
                    }
                    out.print("\t");
                    if (name != null) out.print(name);
                
                    String domID = null;
                    if (Displayer.domNames != null) {
                        domID = Displayer.domNames.domID(mbid);
                    }
                    out.print("\t");
                    if (domID != null) out.print(domID);
                    out.print("\t");
                    out.print(runSpecifier.runNumber);
                        
                    out.print("\t");
                    // Temperature here is averaged for this run only.
                    MonAverageData monAverageData = runSet.monAverageCollector.getAverage(mbid, runSpecifier);
                    if (monAverageData.getNRecords() > 0) {
                        out.print(fmt1.format(monAverageData.getTemperature()));
                    }

                    out.print("\t");
                    // Tau is rounded to a whole number, e.g. 123.6 becomes 124.
                    out.print(fmt0.format(toroidTau.doubleValue()));
                    out.print("\n");
                }
            }
            out.close();
            if (out.checkError()) throw new IOException("Could not write " + f);
            
        }
        catch(IOException e) {
            new ShowMessageDialog(runSet.frame,
                                  "Error while writing .txt file\n" + e.getClass() + "\n" + e.getMessage(),
                                  "Error",
                                  JOptionPane.ERROR_MESSAGE);
        }
    }
    
    else {
        // figure out what to do for other formats...
        new ShowMessageDialog(runSet.frame,
                              "Output format is currently limited to .txt",
                              "Error",
                              JOptionPane.ERROR_MESSAGE);
    }
    runSet.frame.setCursor(Cursor.getDefaultCursor());
}

/**
 * Ends the run loop: notifyAll wakes the thread from either wait so it sees abortFlag and exits.
 */
public void abort() {
    synchronized(this) {
        abortFlag = true;
        notifyAll();
    }
}

/**
 * Only wakes the run thread; no state is cleared here.
 */
public void reset() {
    synchronized(this) {
        notifyAll();
    }
}
}
