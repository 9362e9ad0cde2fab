package icecube.display;

/** Container for parameters controlling the format of a DOM panel.
 * Currently, this is primarily how identifiers appear in
 * various panel titles.
 */
class
DOMPanelFormat
{
    /** Controls whether panel titles include the mainboard ID. */
    boolean showMBID;
    
    /** Controls whether panel titles include the DOM identifier. */
    boolean showDOMID;
    
    /** Controls whether panel titles include the DOM name. */
    boolean showNickname;

    /** Controls whether panel titles include the DOM position. */
    boolean showPosition;
    
    /** Font size for panel titles. */
    int fontSize;

    /** Constructor assigns default values for all configurable items.
     */
    DOMPanelFormat()
    {
        // These defaults show domID and nickname only; cloneValues relies on copyTo overwriting
        // every one of them.
        showMBID = false;
        showDOMID = true;
        showNickname = true;
        showPosition = false;
        fontSize = 10;
    }

    /**
     * The DOM's panel title: DOM ID, MBID and nickname as the flags ask, joined by " / " (the
     * MBID if none), then the position. A null mbid gives "".
     */
    String domTitle(Long mbid) {
        if (mbid == null) return "";
        DOMNames names = Displayer.domNames;
        String title = null;
        if (names != null) {
            if (showDOMID) title = join(title, names.domID(mbid));
            if (showMBID) title = join(title, DOMNames.longToString(mbid));
            if (showNickname) title = join(title, names.nickname(mbid));
        }
        if (title == null) title = DOMNames.longToString(mbid);
        if (names != null && showPosition) title = join(title, names.position(mbid));
        return title;
    }

    private static String join(String a, String b) {
        if (b == null || b.equals("")) return a;
        return (a == null) ? b : a + " / " + b;
    }

    /** Compare DOMPanelFormat instances member by member.
     */
    public boolean equals(DOMPanelFormat other)
    {
        // This overloads rather than overrides equals(Object), so it applies only when the
        // argument's static type is DOMPanelFormat; hashCode is unchanged.
        if(other==null) return false;
        if(showMBID != other.showMBID) return false;
        if(showDOMID != other.showDOMID) return false;
        if(showNickname != other.showNickname) return false;
        if(showPosition != other.showPosition) return false;
        if(fontSize != other.fontSize) return false;
        return true;
    }

    /** Copy all member values to the given object. */
    public void copyTo(DOMPanelFormat other)
    {
        // A null target is a programming error, signalled with an Error rather than a checked
        // exception.
        if(other==null) throw new Error("DOMPanelFormat.copyTo(null)");
        other.showMBID = showMBID;
        other.showDOMID = showDOMID;
        other.showNickname = showNickname;
        other.showPosition = showPosition;
        other.fontSize = fontSize;
    }

    /** Duplicate the current object into a new object, and return it. */
    public DOMPanelFormat cloneValues() {
        // Any field added to this class must also be copied in copyTo, or clones keep the
        // constructor default.
        DOMPanelFormat copy = new DOMPanelFormat();
        copyTo(copy);
        return copy;
    }
}
