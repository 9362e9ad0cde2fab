/*
 * Abstract Collector that receives decoded hits one at a time through processOneEvent; newRun
 * resets the remembered DOM and sync ids to -1 before the superclass starts the run.
 */
package icecube.display;

import java.util.HashMap;

abstract class HitCollector extends Collector
{
    protected Long lastMBID;
    protected Long lastSyncMBID;

    public HitCollector(RunSet runSet)
    {
        super(runSet);
    }

    public abstract void processOneEvent(
        Long mbidLong, Long syncMBIDLong, long utcTimeStamp, long syncTime,
        CalibratedDOM.HitData hitData);

    public void newRun(RunSet.RunSpecifier runSpecifier, HashMap calDOMs)
    {
        lastMBID = new Long(-1L);
        lastSyncMBID = new Long(-1L);
        super.newRun(runSpecifier, calDOMs);
    }
}
