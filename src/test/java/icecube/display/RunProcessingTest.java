package icecube.display;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A generated run, and its zip variant, processed by a RunSet as DOMDisplay opens it. */
public class RunProcessingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The plain run's tcal file ends with a record of a board not in the run whose DOR waveform
     * falls below its baseline right after a peak at its first sample.
     */
    @Test
    public void runAndZippedRunFillTheCollectorsOfEveryDOM() throws Exception {
        File dir = TestRun.writeRun(tmp.getRoot());
        ByteBuffer r = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        r.putLong(0x111111111111L).putInt(65760).putLong(0).putLong(0).putShort((short) 1000);
        for (int i = 1; i < 64; i++) r.putShort((short) (i < 3 ? 0 : 512));
        try (FileOutputStream out = new FileOutputStream(new File(dir, TestRun.RUN_NAME + ".tcal"), true)) {
            out.write(r.array());
        }
        RunSet runSet = TestRun.process(dir, TestRun.writeZipRun(tmp.getRoot()));
        assertEquals("", TestRun.messages(runSet, true));
        Long sync = Long.valueOf(TestRun.SYNC_MBID);
        for (int i = 0; i < 2; i++) {
            RunSet.RunSpecifier run = (RunSet.RunSpecifier) runSet.runSpecifierList.get(i);
            assertTrue(run.syncToPulser);
            for (int b = 0; b < TestRun.MBIDS.length; b++) {
                Long mbid = Long.valueOf(TestRun.MBIDS[b]);
                assertEquals(TestRun.HITS_PER_BOARD, TestRun.count(
                    runSet.timeResolutionCollector.getDataList(run, sync, mbid)));
                assertEquals(TestRun.HITS_PER_BOARD, TestRun.count(
                    runSet.peakInfoCollector.getDataList(run, sync, mbid)));
                WaveformCollector.WaveformList waveforms = (WaveformCollector.WaveformList)
                    runSet.waveformCollector.getDataList(run, sync, mbid);
                assertEquals(WaveformCollector.N_EXAMPLES, waveforms.exampleSet.size());
                MonAverageData mon = (MonAverageData)
                    runSet.monAverageCollector.getDataList(run, sync, mbid);
                assertEquals(TestRun.N_MON_RECORDS, mon.getNRecords());
            }
        }
    }

    /** With -s the run has no sync sources: the peak and charge lists hold every hit. */
    @Test
    public void ignoringSyncSourcesFillsPeakAndChargeFromAllHits() throws Exception {
        RunSet runSet;
        DOMDisplay.ignoreSync = true;
        try {
            runSet = TestRun.process(TestRun.writeRun(tmp.getRoot()));
        } finally {
            DOMDisplay.ignoreSync = false;
        }
        RunSet.RunSpecifier run = (RunSet.RunSpecifier) runSet.runSpecifierList.get(0);
        for (int b = 0; b < TestRun.MBIDS.length; b++) {
            Long mbid = Long.valueOf(TestRun.MBIDS[b]);
            assertEquals(TestRun.HITS_PER_BOARD, TestRun.count(
                runSet.peakInfoCollector.getDataList(run, Long.valueOf(0), mbid)));
            assertEquals(TestRun.HITS_PER_BOARD, TestRun.count(
                runSet.peakChargeCollector.getDataList(run, Long.valueOf(0), mbid)));
        }
    }
}
