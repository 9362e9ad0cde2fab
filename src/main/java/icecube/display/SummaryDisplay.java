/*
 * DOM-by-DOM display whose abort also removes it from DOMDisplay's summary displays and
 * unregisters every DOM panel it created. The whole shutdown runs under the display's lock.
 */
package icecube.display;

public class SummaryDisplay extends DOMByDOMDisplay {

    public SummaryDisplay(String title) {
        super(title);
    }

    public void abort() {
        synchronized(this) {
            abortFlag = true;
            // Wakes any thread waiting on this display so it can see the abort flag.
            notifyAll();
            updaterThread = null;
            DOMDisplay.removeSummaryDisplay(this);
            for (int i = 0; i < plotSpecifiers.size(); i++) {
                DOMByDOMDisplay.PlotSpecifier plotSpecifier 
                    = (DOMByDOMDisplay.PlotSpecifier)plotSpecifiers.get(i);
                for (int j = 0; j < knownMBIDs.size(); j++) {
                    Long mbid = (Long)knownMBIDs.get(j);
                    DOMPanel domPanel = (DOMPanel)plotSpecifier.domPanelInstances.get(mbid);
                    domPanel.unregister();
                }
            }
            plotSpecifiers = null;
            frame.setVisible(false);
            frame = null;
        }
    }

}
