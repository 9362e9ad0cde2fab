package icecube.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Text panel with the monitoring averages of one DOM, one column per source group
 * (combineRuns, see DrawingDetails.getSourceGroups): the group's MonAverageData lists are summed
 * into one MonAverageData, as MonAverageCollector.getAverage does for a run set, and its
 * getters give the number of records and the SPE rate, mainboard temperature, pressure and PMT
 * high voltage averages. A group without records shows empty cells.
 *
 * The red bounds are plausibility limits chosen for the FAT display, not official criteria.
 */
public class MonSummaryText extends DOMText {

    private final DoubleLineItem recordsItem = new DoubleLineItem(
        "Records", "", "", 99999, -1, 1, SPESummaryText.INF, 0);
    private final DoubleLineItem rateItem = new DoubleLineItem(
        "SPE rate", "", "Hz", 99999.9, -1, 50, 3000, 1);
    private final DoubleLineItem temperatureItem = new DoubleLineItem(
        "Temperature", "mainboard", "°C", -99.9, -1, -50, 30, 1);
    private final DoubleLineItem pressureItem = new DoubleLineItem(
        "Pressure", "", "kPa", 999.9, -1, 30, 70, 1);
    private final DoubleLineItem hvItem = new DoubleLineItem(
        "PMT HV", "", "V", 9999.9, -1, 1000, 1900, 1);

    public MonSummaryText(Long mbid, DrawingDetails drawingDetails,
                          DOMPanelFormat domPanelFormat) {
        super(mbid, drawingDetails, domPanelFormat);
    }

    public DrawingDetails getSubclassDefaultDetails() {
        DrawingDetails details = new DrawingDetails();
        details.title = "Monitoring Summary";
        return details;
    }

    public String getSubclassDescriptiveName() { return "Monitoring Summary Text"; }

    public PrivateData newPrivateData(DrawingDetails drawingDetails, Class listClass) {
        return (listClass == MonAverageData.class) ? new HitWaveformPlot.ListListener() : null;
    }

    protected void subclassMakeLists(DrawingDetails drawingDetails,
                                     DOMPanelFormat domPanelFormat) {
        DoubleLineItem[] items = {recordsItem, rateItem, temperatureItem, pressureItem, hvItem};
        for (int i = 0; i < items.length; i++) newLineItems.add(items[i]);

        List titles = new ArrayList();
        List groups = new ArrayList();
        drawingDetails.getSourceGroups(mbid, titles, groups);
        for (int i = 0; i < titles.size(); i++) {
            DataColumn column = new DataColumn((String) titles.get(i));
            MonAverageData average = new MonAverageData(null, null);
            Iterator it = ((Collection) groups.get(i)).iterator();
            while (it.hasNext()) {
                Object dataList = it.next();
                if (dataList instanceof MonAverageData) average.add((MonAverageData) dataList);
            }
            if (average.getNRecords() > 0) {
                Map values = column.valueMap;
                values.put(recordsItem, new Double(average.getNRecords()));
                values.put(rateItem, new Double(average.getSPERate()));
                values.put(temperatureItem, new Double(average.getTemperature()));
                values.put(pressureItem, new Double(average.getPressure()));
                values.put(hvItem, new Double(average.getPMTHV()));
            }
            newDataColumns.add(column);
        }
    }
}
