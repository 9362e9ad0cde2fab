package icecube.display;

/** Each DOMPanel is associated with a DOM, defined by a Long-valued mbid.
 *  Each subclass is associated with a specific panel drawing, which will
 * use some set of data values.
 */
interface DOMPanel extends DataList.Listener
{
    /** Stop accumulating new data for this panel. Internal variables may be
     * retained, for possible later restart. To restart, create a new
     * panel of the same type with the same mbid.
     */
    public void unregister();

    /**
     * Null for the throwaway instances DOMPanels builds with null arguments.
     */
    public Long getMBID();
    /**
     * Called on a dummy built with null mbid, details and format, so it must not depend on them;
     * the same holds for the descriptive name.
     */
    public DrawingDetails getSubclassDefaultDetails();
    public String getSubclassDescriptiveName();
    
    /** Create a class-specific PrivateData object;
     * contains class-specific private data, persistently
     * stored in the DrawingDetails object.
     */
    public PrivateData newPrivateData(DrawingDetails drawDetails, Class dataClass);

    /** Calls the internal prepareDraw() method only if the panel is visible
     * and if prepareDraw(true) has been called since construction.
     */
    public void checkData();
    
    /** Construct all data lists needed to drive the panel's
     * prepareDraw() method and register for current updates
     * from those lists.
     */
    public void makeLists();
    
}
