package icecube.display;

import java.lang.reflect.Constructor;

/** Utility class that manages the specifics of each DOMPanel subclass.
 */
abstract class
DOMPanels
{
    /** Array of known DOMPanel subclasses. */
    static Class[] knownSubclasses = {DOMPanels.deltaTPlotClass==null?DOMPanels.deltaTPlotClass=loadClass("icecube.display.DeltaTPlot"):DOMPanels.deltaTPlotClass,
            DOMPanels.hitWaveformPlotClass==null?DOMPanels.hitWaveformPlotClass=loadClass("icecube.display.HitWaveformPlot"):DOMPanels.hitWaveformPlotClass,
            DOMPanels.peakVoltagePlotClass==null?DOMPanels.peakVoltagePlotClass=loadClass("icecube.display.PeakVoltagePlot"):DOMPanels.peakVoltagePlotClass,
            DOMPanels.peakChargePlotClass==null?DOMPanels.peakChargePlotClass=loadClass("icecube.display.PeakChargePlot"):DOMPanels.peakChargePlotClass,
            DOMPanels.tcalWaveformPlotClass==null?DOMPanels.tcalWaveformPlotClass=loadClass("icecube.display.TcalWaveformPlot"):DOMPanels.tcalWaveformPlotClass,
            DOMPanels.speSummaryTextClass==null?DOMPanels.speSummaryTextClass=loadClass("icecube.display.SPESummaryText"):DOMPanels.speSummaryTextClass,
            DOMPanels.monSummaryTextClass==null?DOMPanels.monSummaryTextClass=loadClass("icecube.display.MonSummaryText"):DOMPanels.monSummaryTextClass,
    		DOMPanels.toroidDroopPlotClass==null?DOMPanels.toroidDroopPlotClass=loadClass("icecube.display.ToroidDroopPlot"):DOMPanels.toroidDroopPlotClass
    };
    
    /** Static construction of a new instance of the specified type. */
    public static DOMPanel newInstance(Class plotType, Long mbid,
        DrawingDetails drawingDetails, DOMPanelFormat domPanelFormat )
    {
        // Every panel class must declare a public constructor taking exactly (Long,
        // DrawingDetails, DOMPanelFormat); getConstructor matches neither subtypes nor non-public
        // constructors.
        Class[] constructorArgumentClasses = {longClass==null?longClass=loadClass("java.lang.Long"):longClass,
                drawingDetailsClass==null?drawingDetailsClass=loadClass("icecube.display.DrawingDetails"):drawingDetailsClass,
                domPanelFormatClass==null?domPanelFormatClass=loadClass("icecube.display.DOMPanelFormat"):domPanelFormatClass};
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

    /** Classes needed in this class' methods, loaded on first use. */
    static Class deltaTPlotClass;
    /**
     * These class fields are set while knownSubclasses is initialised; being declared later
     * without initialisers, they keep those values.
     */
    static Class hitWaveformPlotClass;
    static Class peakVoltagePlotClass;
    static Class peakChargePlotClass;
    static Class tcalWaveformPlotClass;
    static Class speSummaryTextClass;
    static Class monSummaryTextClass;
    static Class toroidDroopPlotClass;
    static Class longClass;
    static Class drawingDetailsClass;
    static Class domPanelFormatClass;

    /** Replacement of standard Class.forName() method to throw an unchecked exception. */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

//class END
