/*
 * A background thread, started by the constructor, wakes every 5 seconds to estimate how much of a
 * run has been read. Once streamLengthsSet is true it stores a percentage in
 * runSpecifier.percentComplete and asks runSet to redraw. The first 5 percent is granted when
 * domcalDone is set. The other 95 percent is shared out in proportion to the tcal, mon and hit
 * stream lengths, which are read in that order, using each reader's nBytesRead. Other code fills
 * in the public lengths, readers and done flags. The loop also warns when heap is low, and allDone
 * or abort end it.
 */
package icecube.display;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

public class ProgressChecker implements Runnable
{

    private Thread checkerThread = null;
    RunSet.RunSpecifier runSpecifier;
    private RunSet runSet;

    public long hitStreamLength;
    public long monStreamLength;
    public long tcalStreamLength;

    public boolean streamLengthsSet = false;
    public boolean domcalDone = false;
    public boolean tcalDone = false;
    public boolean monDone = false;

    public HitStreamReader hitStreamReader;
    public MonStreamReader monStreamReader;
    public TcalReader tcalReader;


    private static final int domcalPercentage = 5;

    public ProgressChecker(RunSet runSet, RunSet.RunSpecifier runSpecifier)
    {
       this.runSet = runSet;
       this.runSpecifier = runSpecifier;
       checkerThread = new Thread(this, "ProgressChecker");
       checkerThread.start();
    }

    /**
     * The monitor is held only to store the progress and to wait, not while the display is redrawn
     * or the memory warning shows, so allDone and abort never wait for the event thread.
     */
    public void run()
    {
       // The loop ends only when allDone or abort sets abortFlag.
       while ( ! abortFlag) {
	   int progress = 0;
	   if (streamLengthsSet) {
	       if (!domcalDone) {
		   // While the calibration step is unfinished nothing is shown beyond 0, whatever the
		   // readers have read.
		   progress = 0;
	       } else {
		   progress += domcalPercentage;
		   if (!tcalDone) {
		       if (tcalReader != null) {
			   // Example: with tcal 100, mon 100 and hit 800 bytes, both earlier streams done and
			   // 400 hit bytes read, the result is 5 + 9 + 9 + 38 = 61. Integer truncation means
			   // even a full read gives 99 (5 + 9 + 9 + 76), so only allDone stores 100.
			   progress +=
			       (int )((95L * tcalReader.nBytesRead) /
				      (tcalStreamLength + monStreamLength +
				       hitStreamLength));
		       }
		   } else {
		       progress +=
			   (int )((95L * tcalStreamLength) /
				  (tcalStreamLength + monStreamLength +
				   hitStreamLength));
		       if (!monDone) {
			   if (monStreamReader != null) {
			       progress +=
				   (int )((95L * monStreamReader.nBytesRead) /
					  (tcalStreamLength +
					   monStreamLength + hitStreamLength));
			   }
		       } else {
			   progress +=
			       (int )((95L * monStreamLength) /
				      (tcalStreamLength + monStreamLength +
				       hitStreamLength));
			   if (hitStreamReader != null) {
			       progress +=
				   (int )((95L * hitStreamReader.nBytesRead) /
					  (tcalStreamLength +
					   monStreamLength + hitStreamLength));
			   }
		       }
		   }
	       }
               // After allDone the 100 % it stored stays.
               synchronized (this) {
                   if (!abortFlag) runSpecifier.percentComplete = progress;
               }
               runSet.updateProgressDisplay();
	   }

	   Runtime rt = Runtime.getRuntime();
	   // This sums the free part of the current heap and the room the heap may still grow by. The
	   // dialog appears when that total is under 10,000,000 bytes, and again on each later pass
	   // while it stays that low.
	   if ((rt.freeMemory() + rt.maxMemory() - rt.totalMemory()) <
	       10000000L) {
	       try {
		   // This thread waits until the dialog is closed.
		   EventQueue.invokeAndWait
		       (new Runnable() {
			       public void run() {
				   new ShowMessageDialog(null, 
							 "Memory is getting "+
							 "very low. \nPlease run "+
							 "with larger memory "+
							 "allocation, \ne.g. "+
							 "java -Xmx300m -jar...", 
							 "Memory Warning",
							 JOptionPane.WARNING_MESSAGE);
			       }
			   });
	       } catch (Exception e) { }
	   }

	   synchronized (this) {
	   try {
	       // allDone or abort wake the loop early.
	       if (!abortFlag) wait(5000L);
           } catch (InterruptedException e) {
               // OK
           }
	   }
       }
    }

    public void allDone()
    {
       synchronized (this) {
       runSpecifier.percentComplete = 100;
       abortFlag = true;
       checkerThread = null;
       notifyAll();
       }
       // Redrawn without the monitor, like the progress in run.
       runSet.updateProgressDisplay();
    }

    /**
     * It is volatile so that the unlocked test in the while condition sees a change made by
     * allDone or abort.
     */
    private volatile boolean abortFlag = false;

    /**
     * Unlike allDone, this leaves percentComplete as it was and triggers no redraw.
     */
    public synchronized void abort()
    {
       abortFlag = true;
       checkerThread = null;
       notifyAll();
    }
}
