package icecube.display;

import java.lang.reflect.Constructor;

/** Utility class that manages the specifics of each DOMPanel subclass.
 */
abstract class
DOMPanels
{
    /** Array of known DOMPanel subclasses. */
    static Class[] knownSubclasses = {DeltaTPlot.class,
            HitWaveformPlot.class,
            PeakVoltagePlot.class,
            PeakChargePlot.class,
            TcalWaveformPlot.class,
            SPESummaryText.class,
            MonSummaryText.class,
    		ToroidDroopPlot.class
    };
    
    /** Static construction of a new instance of the specified type. */
    public static DOMPanel newInstance(Class plotType, Long mbid,
        DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat )
    {
        // Every panel class must declare a public constructor taking exactly (Long,
        // DrawingDetails, DOMPanelFormat); getConstructor matches neither subtypes nor non-public
        // constructors.
        Class[] constructorArgumentClasses = {Long.class,
                DrawingDetails.class,
                DOMPanelFormat.class};
        try
        {
            Constructor constructor = plotType.getConstructor(constructorArgumentClasses);
            Object[] constructorArgs = new Object[]{mbid, drawingDetails, domPanelFormat};
            // If the constructor itself throws, reflection wraps it in InvocationTargetException,
            // whose cause is printed below.
            return (DOMPanel) constructor.newInstance(constructorArgs);
        }
        catch(Exception e)
        {
            Throwable cause=e.getCause();
            if(cause!=null)
            {   System.err.println(e.getClass().getName());
                    System.err.println("cause=" + (cause==null?"null":(cause.getClass().getName()+": "+cause.getMessage())));
                if(cause!=null) cause.printStackTrace();
                            // this is stack trace from exception raised within
                            // the newly instantiated object
            }
            // Every failure, whether a missing constructor or an exception inside it, becomes an
            // Error, so callers handle no checked exception.
            throw new Error("Could not create new panel of type "
                + plotType.getName() + "\n" + e.getClass().getName()
                + ": " + e.getMessage()); 
        }
    }

    /** Returns class-specific default drawing details.
     */
    public static final DrawingDetails getDefaultDetails(Class plotType)
    {
        // Builds a throwaway panel with all-null arguments, so each subclass constructor must
        // tolerate null mbid, details and format. A new instance is made on every call.
        DOMPanel dummyDOMPanel = newInstance(plotType,null,null,null);
        return dummyDOMPanel.getSubclassDefaultDetails();
    }

    /** Returns class-specific descriptive name.
     */
    public static final String getDescriptiveName(Class plotType)
    {
        DOMPanel dummyDOMPanel = newInstance(plotType,null,null,null);
        return dummyDOMPanel.getSubclassDescriptiveName();
    }

    /** Copy the supplied details to a new object of the class-specific subclass.
     */
    public static final DrawingDetails cloneDetails(Class plotType, DrawingDetails drawingDetails)
    {
        DOMPanel dummyDOMPanel = newInstance(plotType,null,null,null);
        DrawingDetails newDetails = dummyDOMPanel.getSubclassDefaultDetails();
        // Copying into the class's own default details yields an object of the subclass-specific
        // type; a null drawingDetails throws.
        drawingDetails.copyTo(newDetails);
        return newDetails;
    }
}

//class END
