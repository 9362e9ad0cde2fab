/*
 * Holds static state shared across the display: the DOM name table, filter wheel calibration data,
 * the export chooser, the last master directory chosen, and the list of known MBIDs.
 */
package icecube.display;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JPanel;

class Displayer extends JPanel {

    static DOMNames domNames;
    static FilterWheelCalibrationData filterWheelCalibrationData;
    static ExportChooser exportChooser = new ExportChooser(new File(""));

    static ArrayList mbidList = new ArrayList(); 

    static Object mbidListLock = new Object();

    /**
     * Appends only MBIDs not yet listed, keeping first-seen order, so a repeat within one array is
     * added once.
     */
    public static void addMBIDs(Long[] newMBIDList){
        synchronized(mbidListLock){

            for(int i = 0; i < newMBIDList.length; i++){
                Long mbid = newMBIDList[i];
                if(!mbidList.contains(mbid))
                    mbidList.add(mbid);
            }
        }
    }

    static File lastMasterDirectoryChoice = null;
}
