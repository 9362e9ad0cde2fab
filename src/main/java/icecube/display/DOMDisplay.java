package icecube.display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * DOM display program.
 */

class DOMDisplay
{
  /**
   * Holds the single instance; listCurrentWindows needs it non-null because each menu handler is
   * an inner-class instance created through it.
   */
  private static DOMDisplay domDisplay;

  // special flag to override sync source selections
  public static boolean ignoreSync=false;

  // special flag to accept all Tcal messages
  public static boolean useAllTCals=false;

  // special flag to collect toroid droop data
  public static boolean collectToroidDroop=false;

  // special flag to collect both average and example waveform data
  public static boolean collectWaveforms=true;

  // special flag to collect delta-t data
  public static boolean collectDeltaT=true;

  // special flags to allow turning off processing of one or both streams
  public static boolean processHitStream=true;
  public static boolean processMonStream=true;

  // special flag to enable setting up time resolution passport display
  public static boolean timeResolutionPassport=false;

  // a shared lock object for synchronized changes to display state
  public static Object lock=new Object();

  // the list of available run sets
  public static ArrayList runSets=new ArrayList();

  // the list of available summary displays
  public static ArrayList summaryDisplays=new ArrayList();

  // the list of available DOM by DOM displays
  public static ArrayList domByDOMDisplays=new ArrayList();

  // default window title names
  public static final String runSetDefaultWindowTitle=
                             "DOMDisplay Run List";
  public static final String summaryDisplayDefaultWindowTitle=
			     "DOMDisplay Summary Plots";
  public static final String domByDOMDisplayDefaultWindowTitle=
			     "DOM by DOM Plots";

  // next run set or display number used for auto naming
  static int nextRunSetNumber=1;
  static int nextSummaryDisplayNumber=1;
  static int nextDOMByDOMDisplayNumber=1;

  // next window location to use
  private static int nextLocationOffsetX=0;
  private static int nextLocationOffset=0;

  /**
   * Main function.
   */

  public static void main(String[] args)
  {
    ArrayList options=new ArrayList();

    try
    {
      // Each argument must be at least two characters and start with "-". Every character after
      // the dash becomes its own option, so "-hm" yields "h" and "m", while "-" or "x" goes to the
      // usage text.
      for(int i=0; i<args.length; i++)
      {
        // handle command line options
        if(args[i].length()<2) throw new IllegalArgumentException();
        if(!args[i].startsWith("-")) throw new IllegalArgumentException();
        for(int k=1; k<args[i].length(); k++)
          options.add(args[i].substring(k, k+1));
      }

      Iterator it=options.iterator();
      // Options are applied only after every argument has passed the format check. Repeated
      // letters are harmless, but any unknown letter throws and reaches the usage text.
      while(it.hasNext())
      {
        String option=(String)(it.next());
        if(option.equals("s")) ignoreSync=true;
        else if(option.equals("t")) timeResolutionPassport=true;
        else if(option.equals("g")) useAllTCals=true;
        else if(option.equals("h")) processHitStream=false;
        else if(option.equals("m")) processMonStream=false;
        else if(option.equals("w")) collectWaveforms=false;
        else if(option.equals("r")) collectDeltaT=false;
        else if(option.equals("d")) collectToroidDroop=true;
        else throw new IllegalArgumentException();
      }
    }
    catch(IllegalArgumentException ex)
    {
      // print help if necessary
      System.out.println("usage:");
      System.out.println("java -Xmx1000m -jar domdisplay.jar [options]");
      System.out.println(
        "(note large memory request needed for many runs and/or many DOMs)");
      System.out.println("options (may be combined like -hm):");
      System.out.println("-t   set up for time resolution passport page");
      System.out.println("-h   disable hit stream processing");
      System.out.println("-m   disable mon stream processing");
      System.out.println("-w   disable average and example waveform " +
			 "collection");
      System.out.println("-r   disable time resolution data collection");
      System.out.println("-d   enable toroid droop data collection");
      System.out.println("-g   include tcal records with suspicious GPS " +
			 "stamps");
      System.out.println("-s   ignore sync sources");
      // A bad option prints the usage text and exits with status 0 before any window is created.
      System.exit(0);
    }

    domDisplay=new DOMDisplay();
  }

  /**
   * The private constructor issues a warning about the memory size and
   * sets up the event-handling thread.
   */

  private DOMDisplay()
  {
    // warn if the maximum heap size is small
    if(Runtime.getRuntime().maxMemory()<300000000L)
    {
      System.err.println("WARNING - this should be run with more " +
                         "memory, e.g. java -Xmx1000m -jar ...");
    }

    // All window creation happens later on the Swing event dispatch thread, not on the main
    // thread.
    SwingUtilities.invokeLater(new Runnable() { 
      public void run() { createAndShowGUI(); } } );
  }

  /**
   * This function populates the initial widgets.
   */

  private void createAndShowGUI()
  {
    // use the LAF decorations on the main window
    JFrame.setDefaultLookAndFeelDecorated(true);

    // similarly for all dependent JDialogs
    JDialog.setDefaultLookAndFeelDecorated(true);

    // set a long dismiss delay for tooltips so that the user can
    // read long multi-line tooltips
    ToolTipManager.sharedInstance().setDismissDelay(20000);

    // set up the DOM names
    Displayer.domNames=DOMNames.readFromStandardLocations(null);

    // set up filter wheel calibration data
    Displayer.filterWheelCalibrationData=new FilterWheelCalibrationData();

    Displayer.filterWheelCalibrationData.
      readFromStandardLocations(null);

    if(timeResolutionPassport)
    {
      // set up DOM by DOM display window for time resolution
      addDOMByDOMDisplay("Time Resolution Passport");

      // add a run set for each String
      addRunSet("M45A", 30, 60);
      // The three run sets sit side by side at y=60, each shifted by one
      // leftPanelOnlyFrameSize.width, so the third starts at x = 30 + 2 * width. The positioned
      // addRunSet leaves the cascade offsets untouched.
      addRunSet("M45B", 30+RunSet.leftPanelOnlyFrameSize.width, 60);
      addRunSet("M20", 30+2*RunSet.leftPanelOnlyFrameSize.width, 60);

      // add time resolution data sets
      Iterator it=runSets.iterator();
      while(it.hasNext())
      {
        RunSet runSet=(RunSet)(it.next());
	runSet.setNamePattern("*TimeResolution*");
	// Every 'M' in the title becomes '-', so "M45A" gives "TimeResolutionSpreadsheet-45A.txt".
	runSet.summaryTable.exportFileName=
	  "TimeResolutionSpreadsheet"+
	  runSet.frame.getTitle().replace('M', '-')+".txt";
      }

      // set up export file chooser
      String homeDirectoryName=System.getProperty("user.home");
      File passportDirectory=
	new File(homeDirectoryName, "Results/Passport");
      // A new chooser and export directory are set only when ~/Results/Passport exists. Otherwise
      // the existing Displayer.exportChooser keeps its directory, and only its prefix options and
      // base name change below.
      if(passportDirectory.exists() &&
	 passportDirectory.isDirectory())
      {
        Displayer.exportChooser=new ExportChooser(passportDirectory);
	SummaryTable.exportDirectory=passportDirectory.getAbsolutePath();
      }
      Displayer.exportChooser.setPrefixOptions(false, true, true, false);
      Displayer.exportChooser.setBaseName("time-resolution");

      // add summary panels
      DOMByDOMDisplay domByDOMDisplay=(DOMByDOMDisplay)(domByDOMDisplays.
        get(0));
      domByDOMDisplay.setOneDOMPerPage(true);

      // add SPE summary text
      SPESummaryText.Details details=(SPESummaryText.Details)(
	DOMPanels.getDefaultDetails(SPESummaryText.class));
      details.combineRuns=1;
      details.title="SPE Time Resolution";
      details.showTitle=true;
      domByDOMDisplay.addPlot(SPESummaryText.class, details, 0);

      // add time resolution
      DOMHistogramPlot.Details deltaTDetails=(DOMHistogramPlot.Details)(
	DOMPanels.getDefaultDetails(DeltaTPlot.class));
      deltaTDetails.combineRuns=1;
      deltaTDetails.showTitle=true;
      deltaTDetails.showLegend=true;
      deltaTDetails.showN=false;
      domByDOMDisplay.addPlot(DeltaTPlot.class, deltaTDetails, 1);

      // add average waveform
      HitWaveformPlot.HitWaveformDetails averageWaveformDetails=
        (HitWaveformPlot.HitWaveformDetails)(
	DOMPanels.getDefaultDetails(HitWaveformPlot.class));
      averageWaveformDetails.useSync=false;
      averageWaveformDetails.combineRuns=1;
      averageWaveformDetails.title="Average Waveform";
      averageWaveformDetails.showTitle=true;
      averageWaveformDetails.showLegend=true;
      averageWaveformDetails.showN=false;
      // Both waveform plots use the same axis ranges, x from -30 to 70 and y from -1 to 10, so
      // they line up on one scale.
      averageWaveformDetails.yMin=-1.;
      averageWaveformDetails.yMax=10.;
      averageWaveformDetails.xMin=-30.;
      averageWaveformDetails.xMax=70.;
      domByDOMDisplay.addPlot(HitWaveformPlot.class,
	averageWaveformDetails, 2);

      // add some sample waveforms
      HitWaveformPlot.HitWaveformDetails sampleWaveformDetails=
        (HitWaveformPlot.HitWaveformDetails)(
	DOMPanels.getDefaultDetails(HitWaveformPlot.class));
      sampleWaveformDetails.useSync=false;
      // This plot differs from the average waveform plot only in title, combineRuns and the two
      // show flags below.
      sampleWaveformDetails.combineRuns=2;
      sampleWaveformDetails.title="Sample Waveforms";
      sampleWaveformDetails.showTitle=true;
      sampleWaveformDetails.showLegend=true;
      sampleWaveformDetails.showN=false;
      sampleWaveformDetails.showAverageWaveform=false;
      sampleWaveformDetails.showExampleWaveforms=true;
      sampleWaveformDetails.yMin=-1.;
      sampleWaveformDetails.yMax=10.;
      sampleWaveformDetails.xMin=-30.;
      sampleWaveformDetails.xMax=70.;
      domByDOMDisplay.addPlot(HitWaveformPlot.class,
	sampleWaveformDetails, 3);

      // add pulse height distribution
      DOMHistogramPlot.Details peakVoltageDetails=
        (DOMHistogramPlot.Details)(DOMPanels.getDefaultDetails(
	PeakVoltagePlot.class));
      peakVoltageDetails.combineRuns=1;
      peakVoltageDetails.title="Pulse Height Distribution";
      peakVoltageDetails.showTitle=true;
      peakVoltageDetails.showLegend=true;
      peakVoltageDetails.showN=false;
      domByDOMDisplay.addPlot(PeakVoltagePlot.class,
	peakVoltageDetails, 4);

      // add pulse charge distribution
      DOMHistogramPlot.Details peakChargeDetails=
        (DOMHistogramPlot.Details)(DOMPanels.getDefaultDetails(
	PeakChargePlot.class));
      peakChargeDetails.combineRuns=1;
      peakChargeDetails.title="Pulse Charge Distribution";
      peakChargeDetails.showTitle=true;
      peakChargeDetails.showLegend=true;
      peakChargeDetails.showN=false;
      domByDOMDisplay.addPlot(PeakChargePlot.class,
	peakChargeDetails, 5);
    }
    else
    {
      // set up one DOM by DOM display window and one run set window
      addDOMByDOMDisplay(domByDOMDisplayDefaultWindowTitle);
      // In normal mode both windows are placed by the cascade in moveToNextLocation.
      addRunSet(runSetDefaultWindowTitle);
    }
  }

  /**
   * Reorders run sets so the given one is first in the list.
   */

  public static void reorderRunSets(RunSet firstRunSet)
  {
    synchronized(lock)
    {
      // A run set not in the list leaves the order unchanged. Otherwise it moves to the front, and
      // the rest keep their relative order.
      int i=runSets.indexOf(firstRunSet);
      if(i<0) return;
      runSets.add(0, runSets.remove(i));
    }
  }

  /** 
   * Moves the frame to the next location in the scrolling set
   * of locations.
   */

  public static void moveToNextLocation(JFrame frame)
  {
    synchronized(lock)
    {
      // Frames cascade diagonally at (X+Y, Y). Y steps by 30 through 0..270, and then X moves 60
      // to the right. For example, the 11th call lands at (60, 0). After 50 positions X wraps back
      // to 0 and the pattern repeats.
      frame.setLocation(nextLocationOffsetX+nextLocationOffset,
	nextLocationOffset);

      nextLocationOffset+=30;
      if(nextLocationOffset>=300)
      {
	nextLocationOffset=0;
	nextLocationOffsetX+=60;
        if(nextLocationOffsetX>=300) nextLocationOffsetX=0;
      }
    }
  }

  /**
   * Creates a new run set window.
   */

  public static void addRunSet(String title)
  {
    synchronized(lock)
    {
      RunSet runSet=new RunSet(title);

      // set window location in scrolling set of locations
      moveToNextLocation(runSet.frame);

      runSets.add(runSet);
      // The counter only feeds default names and only ever increases. It grows even for
      // caller-chosen titles, and numbers are not reused after a removal.
      nextRunSetNumber++;
    }
  }

  /**
   * Creates a new run set window at the given location.
   */

  public static void addRunSet(String title, int xPosition, int yPosition)
  {
    synchronized(lock)
    {
      RunSet runSet=new RunSet(title);
      runSet.frame.setLocation(xPosition, yPosition);
      runSets.add(runSet);
      nextRunSetNumber++;
    }
  }

  /**
   * Gets a copy of the list of run sets.
   */

  public static ArrayList getRunSetsCopy()
  {
    // The copy is filled under the lock so callers can iterate it without holding the lock while
    // the live list changes.
    ArrayList copy;

    synchronized(lock)
    {
      copy=new ArrayList();
      Iterator it=runSets.iterator();
      while(it.hasNext()) copy.add(it.next());
    }
    
    return copy;
  }

  /**
   * Creates a new summary display window.
   */

  public static void addSummaryDisplay(String title)
  {
    synchronized(lock)
    {
      SummaryDisplay summaryDisplay=new SummaryDisplay(title);

      // set window location in scrolling set of locations
      moveToNextLocation(summaryDisplay.frame);

      summaryDisplays.add(summaryDisplay);
      nextSummaryDisplayNumber++;
    }
  }

  /**
   * Creates a new DOM by DOM display window.
   */

  public static void addDOMByDOMDisplay(String title)
  {
    synchronized(lock)
    {
      DOMByDOMDisplay domByDOMDisplay=new DOMByDOMDisplay(title);

      // set window location in scrolling set of locations
      moveToNextLocation(domByDOMDisplay.frame);

      domByDOMDisplays.add(domByDOMDisplay);
      nextDOMByDOMDisplayNumber++;
    }
  }

  /**
   * Removes run set.
   */

  public static void removeRunSet(RunSet runSet)
  {
    synchronized(lock)
    {
      // The run set must be in the list. Otherwise indexOf gives -1 and remove throws
      // IndexOutOfBoundsException.
      runSets.remove(runSets.indexOf(runSet));
    }

    // Hidden frames stay in the lists, so only removing the last window of all three kinds ends
    // the program.
    checkForNoWindows();
  }

  /**
   * Removes summary display.
   */

  public static void removeSummaryDisplay(SummaryDisplay summaryDisplay)
  {
    synchronized(lock)
    {
      summaryDisplays.remove(summaryDisplays.indexOf(summaryDisplay));
    }

    checkForNoWindows();
  }

  /**
   * Removes DOM by DOM display.
   */

  public static void removeDOMByDOMDisplay(DOMByDOMDisplay domByDOMDisplay)
  {
    synchronized(lock)
    {
      domByDOMDisplays.remove(domByDOMDisplays.indexOf(domByDOMDisplay));
    }

    checkForNoWindows();
  }

  /**
   * After a window is removed call this to see if everything is gone,
   * and if so then exit.
   */

  private static void checkForNoWindows()
  {
    // Exits only when all three lists are empty at once.
    if(runSets.size()==0 && summaryDisplays.size()==0 &&
       domByDOMDisplays.size()==0) System.exit(0);
  }

  /**
   * Checks if a proposed window name duplicates an existing window name.
   * If so then prompts for an alternative and starts again.
   */

  public static String checkForDuplicateTitle(JFrame frame,
					      String title)
  {
    // A null title, meaning a cancelled dialog, ends the loop with null. A taken title prompts
    // again until the user picks an unused one or cancels.
    while(title!=null)
    {
      boolean duplicate=false;
      // The match is an exact, case-sensitive comparison across all three window kinds and
      // includes the asking frame's own title, so renaming to the current name prompts again. The
      // lock is released before the dialog so the user's typing does not block other threads.
      synchronized(lock)
      {
        for(int i=0; i<runSets.size(); i++)
          if(((RunSet)(runSets.get(i))).frame.getTitle().
	     equals(title))
            duplicate=true;
        for(int i=0; i<summaryDisplays.size(); i++)
          if(((SummaryDisplay)(summaryDisplays.get(i))).frame.getTitle().
	     equals(title))
            duplicate=true;
        for(int i=0; i<domByDOMDisplays.size(); i++)
          if(((DOMByDOMDisplay)(domByDOMDisplays.get(i))).frame.getTitle().
	     equals(title))
            duplicate=true;
      }
      if(duplicate) title=JOptionPane.showInputDialog(frame,
        "The requested name '"+title+"'\n"+
	"is already taken by another window.\n"+
	"Please choose another:");
      else return title;
    }

    return null;
  }

  /**
   * This is used by all menu bars to add the list of current windows
   * to their Window menus.
   */

  public static void listCurrentWindows(JMenu windowMenu)
  {
    synchronized(lock)
    {
      // Menu order is run sets, then DOM by DOM displays, then summary displays. New items are
      // built on every call, and the caller is responsible for removing them.
      for(int i=0; i<runSets.size(); i++)
      {
        RunSet runSet=(RunSet)(runSets.get(i));
        JMenuItem item=new JMenuItem(runSet.frame.getTitle());
        item.addActionListener(domDisplay.
	  createShowWindowHandler(runSet.frame));
        windowMenu.add(item);
      }
      for(int i=0; i<domByDOMDisplays.size(); i++)
      {
        DOMByDOMDisplay domByDOMDisplay=
	  (DOMByDOMDisplay)(domByDOMDisplays.get(i));
        JMenuItem item=new JMenuItem(domByDOMDisplay.frame.getTitle());
        item.addActionListener(domDisplay.
	  createShowWindowHandler(domByDOMDisplay.frame));
        windowMenu.add(item);
      }
      for(int i=0; i<summaryDisplays.size(); i++)
      {
        SummaryDisplay summaryDisplay=
	  (SummaryDisplay)(summaryDisplays.get(i));
        JMenuItem item=new JMenuItem(summaryDisplay.frame.getTitle());
        item.addActionListener(domDisplay.
	  createShowWindowHandler(summaryDisplay.frame));
        windowMenu.add(item);
      }
    }
  }

  /**
   * This checks how many windows are in the showing state.
   */

  public static int nWindowsShowing()
  {
    synchronized(lock)
    {
      // Hidden frames, and frames not yet shown, do not count.
      int n=0;
      for(int j=0; j<runSets.size(); j++)
      {
        RunSet runSet=(RunSet)(runSets.get(j));
	if(runSet.frame.isShowing()) n++;
      }
      for(int j=0; j<summaryDisplays.size(); j++)
      {
        SummaryDisplay summaryDisplay=
	  (SummaryDisplay)(summaryDisplays.get(j));
	if(summaryDisplay.frame.isShowing()) n++;
      }
      for(int j=0; j<domByDOMDisplays.size(); j++)
      {
        DOMByDOMDisplay domByDOMDisplay=
	  (DOMByDOMDisplay)(domByDOMDisplays.get(j));
	if(domByDOMDisplay.frame.isShowing()) n++;
      }
      return n;
    }
  }

  /**
   * Creates new show window listener.
   */

  private ShowWindowHandler createShowWindowHandler(JFrame frame)
  {
    return new ShowWindowHandler(frame);
  }

  /**
   * This is used to handle menu bar requests to show windows.
   */

  private class ShowWindowHandler implements ActionListener
  {
    JFrame frame;

    public ShowWindowHandler(JFrame frame)
    {
      this.frame=frame;
    }

    public void actionPerformed(ActionEvent e)
    {
      // show() also brings back a frame that was hidden through the Hide item.
      frame.show();
      frame.toFront();
      frame.requestFocus();
    }
  }
}
