package icecube.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Writes a small generated run directory in formats.md's layout and processes it through the
 * program's own RunSet, so that tests can check plots and summaries against the numbers the data
 * were made with (the public constants below).
 * <p>
 * A run holds three boards (index b into the per-board arrays): b = 0 is the sync board (the
 * RanDOM sync board of ReferenceBoards, no reference PMT), b = 1, 2 are the two DOMs. The pulser
 * (LED + sync output + LED standard pulse) fires N_PULSES times at PULSER_FREQUENCY Hz; on each
 * pulse every board records one hit (sync board, DOM 1, DOM 2 in that order; ATWD chip
 * alternating A, B). Each hit's ch.0-2 carry the same PMT pulse in volts (the channel's
 * amplifier gain is undone by the calibration; HitBytes' domcal constants), a trapezoid: linear
 * rise over PULSE_RISE_NS, flat top PULSE_TOP_NS, linear fall PULSE_FALL_NS (FWHM 17 ns, 20-80 %
 * rise 4.8 ns), height PULSE_HEIGHT_MV[b] with a Gaussian spread PULSE_HEIGHT_SIGMA_MV[b]; the
 * FADC carries that pulse averaged over its 25 ns bins. Times are placed so that
 * TimeResolutionCollector's delta-t of DOM b is DELTA_T_NS[b] with Gaussian spread
 * DELTA_T_SIGMA_NS[b]: the DOM pulse's half-height crossing comes DELTA_T_NS + (transitNs - 60
 * ns) after the sync time (the sync pulse's half-height crossing plus the lab's LED sync offset,
 * syncOffsetNs). The sync board's own delta-t is exactly 0 (a one-bin histogram, no fit).
 * HitStreamReader drops the first 10 hits of each board, so every collector sees HITS_PER_BOARD
 * hits per board; their spreads are drawn at the Gaussian's quantiles (shuffled), so histograms
 * show the Gaussian without sampling noise (TimeResolutionCollector's fitted delta-t mean and
 * sigma come within about 0.05 ns and 5 %).
 * <p>
 * Clocks: the DOR clock counts UTC (0.1 ns ticks since the start of the year, RUN_START at the
 * log file time); DOM clocks are offset by DOM_CLOCK_START counts. The tcal records (original and
 * extended with GPS time, alternating, the first one original at RUN_START) map them exactly.
 * <p>
 * The droop variant (writeDroopRun) gives the DOMs DROOP_PULSE_MV pulses (ch.0 saturates) drooped
 * with the toroid time constant DROOP_TAU_NS as ToroidDroopCollector's model has it, so that
 * ToroidDroopCollector.getTau gives DROOP_TAU_NS with DOMDisplay.collectToroidDroop set.
 */
public final class TestRun {

    public static final String LOG_DATE = "Fri Jan 12 10:00:00 UTC 2007";
    /** The log file time in 0.1 ns ticks since the start of 2007 (UTCCorrection.getLogFileTime). */
    public static final long RUN_START = (11 * 86400L + 10 * 3600L) * 10000000000L;
    public static final String RUN_NAME = "fat_run45TimeResolution";
    public static final String DROOP_RUN_NAME = "fat_run47ToroidDroop";
    public static final int RUN_NUMBER = 45, DROOP_RUN_NUMBER = 47;
    /** Base name of the log file, the domcal zip and (zip variant) the stream zip. */
    public static final String BASE = "testdaq45", DROOP_BASE = "testdaq47";

    public static final long SYNC_MBID = 154788303859051L;
    public static final long[] MBIDS = {SYNC_MBID, 0x8c4e1a2b3d5fL, 0x5a3c7e9d1b20L};
    public static final String[] DOM_IDS = {"DFLREF01", "TR4P0045", "TR4P0046"};
    public static final String[] NICKNAMES = {"RanDOM", "Test_Alpha", "Test_Beta"};
    public static final String[] POSITIONS = {"00-00", "45-01", "45-02"};

    public static final int PULSER_MODE = UWFATPulser.LED_BIT | UWFATPulser.SYNC_BIT
        | UWFATPulser.LED_STANDARD_PULSE_BIT;
    /** Pulser frequency setting; UWFATPulser.getTrueFrequency gives exactly this many Hz. */
    public static final int PULSER_FREQUENCY = 100;
    public static final int PULSER_WIDTH = 20, LED_INTENSITY = 600;
    public static final int FILTER_WHEEL_POSITION = 3, MONOCHROMATOR_WAVELENGTH = 410;

    /** DAC settings of every board (steering file). */
    public static final int FE_PEDESTAL_DAC = 2132, ATWD_TRIGGER_BIAS_DAC = 850,
        FAST_ADC_REF_DAC = 800;
    /** PMT_HV_DAC per board; HV in volts is half of it (1400, 1600, 1296 V). */
    public static final int[] PMT_HV_DAC = {2800, 3200, 2592};

    public static final int N_PULSES = 400;
    public static final int HITS_PER_BOARD = N_PULSES - 10;
    /** Time of the first sync pulse's half-height crossing after RUN_START. */
    public static final double FIRST_PULSE_S = 0.2;
    public static final double[] PULSE_HEIGHT_MV = {50.0, 40.0, 25.0};
    public static final double[] PULSE_HEIGHT_SIGMA_MV = {0.0, 4.0, 2.5};
    public static final double[] DELTA_T_NS = {0.0, 12.0, 20.0};
    public static final double[] DELTA_T_SIGMA_NS = {0.0, 2.0, 3.0};
    public static final double PULSE_RISE_NS = 8.0, PULSE_TOP_NS = 5.0, PULSE_FALL_NS = 16.0;
    /** The launch is on the 25 ns DOM clock grid, 30 to 55 ns before the half-height crossing. */
    public static final double LAUNCH_LEAD_NS = 30.0;
    public static final int N_ATWD_SAMPLES = 128, N_FADC_SAMPLES = 64;
    public static final long SEED = 45;

    public static final double DROOP_PULSE_MV = 500.0, DROOP_TAU_NS = 200.0;

    /** Mon records per board, every 0.5 s from 0.25 s; temperature alternates -/+ the step. */
    public static final int N_MON_RECORDS = 8;
    public static final double[] MON_TEMPERATURE_C = {25.0, -20.0, -19.5};
    public static final double MON_TEMPERATURE_STEP_C = 0.5;
    public static final double[] MON_HV_V = {1400.0, 1600.0, 1296.0};
    public static final double[] MON_SPE_RATE_HZ = {100.0, 500.0, 1000.0};
    public static final double MON_PRESSURE = 50.0;

    /** Tcal records per board, one a second from RUN_START; every second one is extended. */
    public static final int N_TCAL = 6;
    /** DOM clock (25 ns counts) of each board at RUN_START. */
    public static final long[] DOM_CLOCK_START = {4000000000L, 7000000000L, 11000000000L};
    /** The tcal waveform (DOR and DOM alike); TcalReader.getZeroXing finds 40.0 in it. */
    public static final int[] TCAL_WAVEFORM = new int[64];
    static {
        int[] lobe = {560, 640, 720, 760, 740, 700, 640, 580, 530, 512, 400, 430, 460, 490, 505};
        for (int i = 0; i < 64; i++) TCAL_WAVEFORM[i] = 512;
        System.arraycopy(lobe, 0, TCAL_WAVEFORM, 31, lobe.length);
    }

    private TestRun() {}

    /** The lab's LED sync offset of the sync board, ns. */
    public static double syncOffsetNs() {
        return ReferenceBoards.getLEDSyncTimeOffset(SYNC_MBID) / 10.0;
    }

    /** PMT transit time of board b from its domcal and HV, ns. */
    public static double transitNs(int b) {
        return HitBytes.TRANSIT_SLOPE / Math.sqrt(PMT_HV_DAC[b] / 2.0) + HitBytes.TRANSIT_INTERCEPT;
    }

    /** Width of an ATWD bin (both chips), ns. */
    public static double atwdBinNs() {
        double t = ATWD_TRIGGER_BIAS_DAC;
        return 1e3 / (HitBytes.FREQ_C0 + HitBytes.FREQ_C1 * t + HitBytes.FREQ_C2 * t * t);
    }

    public static File writeRun(File parent) throws IOException {
        return write(new File(parent, "run45"), BASE, RUN_NAME, false, false);
    }

    /** The same run with the steering file and the streams inside BASE.zip. */
    public static File writeZipRun(File parent) throws IOException {
        return write(new File(parent, "run45zip"), BASE, RUN_NAME, true, false);
    }

    public static File writeDroopRun(File parent) throws IOException {
        return write(new File(parent, "run47droop"), DROOP_BASE, DROOP_RUN_NAME, false, true);
    }

    private static File write(File dir, String base, String runName, boolean zip, boolean droop)
        throws IOException {
        dir.mkdirs();
        writeFile(new File(dir, base + ".testdaqcontrollog"), ("TestDAQControl: NEW TESTDAQ RUN "
            + LOG_DATE + " " + runName + "\nTestDAQControl: run ended\n").getBytes("US-ASCII"));
        ByteArrayOutputStream domcal = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(domcal);
        for (int b = 0; b < MBIDS.length; b++) {
            z.putNextEntry(new ZipEntry("domcal_" + hex(MBIDS[b]) + ".xml"));
            z.write(HitBytes.domcalXml(MBIDS[b]).getBytes("US-ASCII"));
        }
        z.close();
        writeFile(new File(dir, base + ".domcal.zip"), domcal.toByteArray());

        String[] names = {".xml", ".hit", ".tcal", ".mon", ".extern"};
        byte[][] contents = {steering(), hits(droop), tcal(), mon(), extern()};
        if (zip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            z = new ZipOutputStream(bytes);
            for (int i = 0; i < names.length; i++) {
                z.putNextEntry(new ZipEntry(runName + names[i]));
                z.write(contents[i]);
            }
            z.close();
            writeFile(new File(dir, base + ".zip"), bytes.toByteArray());
        } else {
            for (int i = 0; i < names.length; i++) {
                writeFile(new File(dir, runName + names[i]), contents[i]);
            }
        }
        return dir;
    }

    private static String hex(long mbid) {
        return String.format("%012x", mbid);
    }

    private static void writeFile(File f, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try { out.write(bytes); } finally { out.close(); }
    }

    private static byte[] steering() throws IOException {
        StringBuilder s = new StringBuilder("<steeringFile>\n<pulser mode=\"" + PULSER_MODE
            + "\" frequency=\"" + PULSER_FREQUENCY + "\"/>\n<filter_wheel position=\""
            + FILTER_WHEEL_POSITION + "\"/>\n<monochromator wavelength=\""
            + MONOCHROMATOR_WAVELENGTH + "\"/>\n");
        for (int b = 0; b < MBIDS.length; b++) {
            s.append("<dom domId=\"" + hex(MBIDS[b]) + "\" card=\"" + (b + 1)
                + "\" domhub=\"1\" ab=\"a\" pair=\"1\">\n");
            String[] param = {"DAC_PMT_FE_PEDESTAL", "DAC_ATWD0_TRIGGER_BIAS",
                "DAC_ATWD1_TRIGGER_BIAS", "PMT_HV_DAC", "DAC_FAST_ADC_REF", "FB_ENABLE"};
            int[] value = {FE_PEDESTAL_DAC, ATWD_TRIGGER_BIAS_DAC, ATWD_TRIGGER_BIAS_DAC,
                PMT_HV_DAC[b], FAST_ADC_REF_DAC, 0};
            for (int i = 0; i < param.length; i++) {
                s.append("<param name=\"" + param[i] + "\" value=\"" + value[i] + "\" />\n");
            }
            s.append("</dom>\n");
        }
        s.append("</steeringFile>\n");
        for (int b = 0; b < MBIDS.length; b++) s.append("<activeDOMs>" + hex(MBIDS[b]) + "</activeDOMs>\n");
        return s.toString().getBytes("US-ASCII");
    }

    /** A record of the hit and mon streams: 32-byte header (length, MBID at 8), then the payload. */
    private static void record(ByteArrayOutputStream out, long mbid, byte[] payload) {
        ByteBuffer header = ByteBuffer.allocate(32);
        header.putInt(0, 32 + payload.length).putLong(8, mbid);
        out.write(header.array(), 0, 32);
        out.write(payload, 0, payload.length);
    }

    /** The trapezoid pulse of height 1, t in ns after its start. */
    private static double shape(double t) {
        if (t <= 0) return 0;
        if (t < PULSE_RISE_NS) return t / PULSE_RISE_NS;
        t -= PULSE_RISE_NS;
        if (t < PULSE_TOP_NS) return 1;
        t -= PULSE_TOP_NS;
        return (t < PULSE_FALL_NS) ? 1 - t / PULSE_FALL_NS : 0;
    }

    /**
     * The toroid droop of ToroidDroopCollector's model in its discrete (trapezoidal) form: the
     * measured m satisfies s(i) = m(i) + I(i)/tau, I the trapezoidal integral of m from sample 0.
     */
    private static void droop(double[] s, double dx) {
        double integral = 0, mPrevious = s[0];
        for (int i = 1; i < s.length; i++) {
            double m = (s[i] - (integral + 0.5 * dx * mPrevious) / DROOP_TAU_NS)
                / (1 + 0.5 * dx / DROOP_TAU_NS);
            integral += 0.5 * dx * (mPrevious + m);
            s[i] = mPrevious = m;
        }
    }

    private static int clip(int counts) {
        return Math.max(0, Math.min(1023, counts));
    }

    /**
     * n standard normal deviates at the quantiles (i + 0.5)/n, in an order shuffled with random:
     * their histogram is Gaussian without sampling noise (erf of Abramowitz-Stegun 7.1.26).
     */
    private static double[] gaussians(Random random, int n) {
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            double lo = -6, hi = 6, p = (i + 0.5) / n;
            for (int j = 0; j < 50; j++) {
                double mid = 0.5 * (lo + hi), z = Math.abs(mid) / Math.sqrt(2);
                double t = 1 / (1 + 0.3275911 * z);
                double erf = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
                    + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-z * z);
                if (0.5 * (1 + (mid < 0 ? -erf : erf)) < p) lo = mid; else hi = mid;
            }
            x[i] = 0.5 * (lo + hi);
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            double swap = x[i]; x[i] = x[j]; x[j] = swap;
        }
        return x;
    }

    private static byte[] hits(boolean droop) {
        Random random = new Random(SEED);
        // spreads of the hits the collectors see; the 10 dropped ones get none
        double[][] timeSpread = new double[MBIDS.length][], heightSpread = new double[MBIDS.length][];
        for (int b = 0; b < MBIDS.length; b++) {
            timeSpread[b] = gaussians(random, HITS_PER_BOARD);
            heightSpread[b] = gaussians(random, HITS_PER_BOARD);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double binNs = atwdBinNs();
        for (int k = 0; k < N_PULSES; k++) {
            int h = k - (N_PULSES - HITS_PER_BOARD);
            // ticks after RUN_START (a double holds RUN_START itself only to 0.2 ns)
            double tSync = 1e10 * FIRST_PULSE_S + 1e10 * k / PULSER_FREQUENCY;
            for (int b = 0; b < MBIDS.length; b++) {
                double dtNs = DELTA_T_NS[b] + ((h < 0) ? 0 : DELTA_T_SIGMA_NS[b] * timeSpread[b][h]);
                double volts = 1e-3 * ((droop && b > 0) ? DROOP_PULSE_MV : PULSE_HEIGHT_MV[b]
                    + ((h < 0) ? 0 : PULSE_HEIGHT_SIGMA_MV[b] * heightSpread[b][h]));
                // half-height crossing and launch, ticks after RUN_START
                double tHalf = tSync + ((b == 0) ? 0 : 10 * (syncOffsetNs() + dtNs + transitNs(b) - 60));
                long launch = 250 * (long) Math.floor((tHalf - 10 * LAUNCH_LEAD_NS) / 250);
                double startNs = (tHalf - launch) / 10 - PULSE_RISE_NS / 2;
                int chip = k % 2;
                double[] atwdVolts = new double[N_ATWD_SAMPLES];
                for (int i = 0; i < N_ATWD_SAMPLES; i++) {
                    atwdVolts[i] = volts * shape(i * binNs - startNs);
                }
                double[] fadcVolts = new double[N_FADC_SAMPLES];
                for (int i = 0; i < N_FADC_SAMPLES; i++) {
                    for (int j = 0; j < 25; j++) {
                        fadcVolts[i] += volts * shape(i * 25.0 - 12.0 + j - startNs) / 25;
                    }
                }
                if (droop && b > 0) {
                    droop(atwdVolts, binNs);
                    droop(fadcVolts, 25.0);
                }
                int[][] atwd = new int[4][];
                for (int chan = 0; chan < 3; chan++) {
                    atwd[chan] = new int[N_ATWD_SAMPLES];
                    for (int i = 0; i < N_ATWD_SAMPLES; i++) {
                        atwd[chan][i] = clip(HitBytes.atwdCounts(chip, chan, i, atwdVolts[i],
                                                                 FE_PEDESTAL_DAC));
                    }
                }
                int[] fadc = new int[N_FADC_SAMPLES];
                for (int i = 0; i < N_FADC_SAMPLES; i++) {
                    fadc[i] = clip(HitBytes.fadcCounts(fadcVolts[i], FAST_ADC_REF_DAC));
                }
                long domClock = launch / 250 + DOM_CLOCK_START[b];
                record(out, MBIDS[b], HitBytes.hitPayload(chip, atwd, fadc, domClock));
            }
        }
        return out.toByteArray();
    }

    /**
     * Per board a tcal record every second: the DOR sends at dorTx = t, the DOM receives 500 ns
     * later and answers 2 us after that; both waveforms put the fiducial 4000 ticks before the
     * receive times. So dorTc = t + 1.5 us maps exactly to the DOM clock at that time.
     */
    private static byte[] tcal() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long delay = 5000, wait = 20000, fiducial = 4000;
        for (int j = 0; j < N_TCAL; j++) {
            long t = RUN_START + j * 10000000000L;
            boolean extended = (j % 2 == 1);
            for (int b = 0; b < MBIDS.length; b++) {
                long domStart = 250 * DOM_CLOCK_START[b] - RUN_START;
                ByteBuffer r = ByteBuffer.allocate(extended ? 334 : 300).order(ByteOrder.LITTLE_ENDIAN);
                r.putLong(MBIDS[b]).putInt(extended ? 13173062 : 65760);
                if (extended) r.position(24);
                r.putLong(t / 500).putLong((t + 2 * delay + wait + fiducial) / 500);
                for (int i = 0; i < 64; i++) r.putShort((short) TCAL_WAVEFORM[i]);
                r.putLong((t + delay + domStart + fiducial) / 250);
                r.putLong((t + delay + wait + domStart) / 250);
                for (int i = 0; i < 64; i++) r.putShort((short) TCAL_WAVEFORM[i]);
                if (extended) {
                    long s = t / 10000000000L;
                    String gps = String.format("%03d:%02d:%02d:%02d", s / 86400 + 1,
                                               s / 3600 % 24, s / 60 % 60, s % 60);
                    r.position(r.position() + 1);
                    for (int i = 0; i < 12; i++) r.put((byte) gps.charAt(i));
                    r.order(ByteOrder.BIG_ENDIAN).putLong(r.position() + 1, t / 500);
                }
                out.write(r.array(), 0, r.capacity());
            }
        }
        return out.toByteArray();
    }

    private static byte[] mon() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int m = 0; m < N_MON_RECORDS; m++) {
            long t = 2500000000L + m * 5000000000L;
            for (int b = 0; b < MBIDS.length; b++) {
                ByteBuffer p = ByteBuffer.allocate(70);
                long clock = t / 250 + DOM_CLOCK_START[b];
                p.putShort(0, (short) 70).putShort(2, (short) 200);
                p.putShort(4, (short) (clock >> 32)).putInt(6, (int) clock);
                p.putShort(14, (short) 1000).putShort(16, (short) 355); // MON_PRESSURE
                p.putShort(62, (short) Math.round(2 * MON_HV_V[b]));
                double temperature = MON_TEMPERATURE_C[b]
                    + ((m % 2 == 0) ? -MON_TEMPERATURE_STEP_C : MON_TEMPERATURE_STEP_C);
                p.putShort(64, (short) Math.round(256 * temperature));
                p.putInt(66, (int) Math.round(0.9 * MON_SPE_RATE_HZ[b]));
                record(out, MBIDS[b], p.array());
            }
        }
        return out.toByteArray();
    }

    private static byte[] extern() {
        ByteBuffer r = ByteBuffer.allocate(80);
        for (int i = 0; i < 2; i++) {
            r.putShort((short) 40).putShort((short) 302).putLong(RUN_START + i * 40000000000L);
            r.putInt(PULSER_MODE).putInt(PULSER_FREQUENCY).putInt(PULSER_WIDTH).putInt(LED_INTENSITY)
                .putInt(FILTER_WHEEL_POSITION).putInt(0).putInt(MONOCHROMATOR_WAVELENGTH);
        }
        return r.array();
    }


    /**
     * Sets what DOMDisplay sets up before its windows open, when not yet set: the DOM names (with
     * the names of this run's boards added) and the filter-wheel table.
     */
    public static synchronized void initDisplayer() throws IOException {
        StringBuilder s = new StringBuilder("mbid\tdomID\tname\tposition\n");
        for (int b = 0; b < MBIDS.length; b++) {
            s.append(hex(MBIDS[b]) + "\t" + DOM_IDS[b] + "\t" + NICKNAMES[b] + "\t" + POSITIONS[b] + "\n");
        }
        DOMNames names = new DOMNames(new BufferedReader(new StringReader(s.toString())));
        if (Displayer.domNames == null) Displayer.domNames = names;
        else Displayer.domNames.addAll(names);
        if (Displayer.filterWheelCalibrationData == null) {
            Displayer.filterWheelCalibrationData = new FilterWheelCalibrationData();
            Displayer.filterWheelCalibrationData.readFromStandardLocations(null);
        }
    }

    private static int nRunSets = 0;

    /**
     * Opens a run set window as DOMDisplay does (DOMDisplay.addRunSet, on the event thread), adds
     * the run directories as its Add button does and waits until every run is 100 % done.
     */
    public static RunSet process(File... runDirs) throws Exception {
        initDisplayer();
        final RunSet[] runSet = new RunSet[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                DOMDisplay.addRunSet("Test Run Set " + (++nRunSets));
                ArrayList runSets = DOMDisplay.getRunSetsCopy();
                runSet[0] = (RunSet) runSets.get(runSets.size() - 1);
            }
        });
        for (int i = 0; i < runDirs.length; i++) {
            final File dir = runDirs[i];
            // later, so that a message dialog of add does not block the test
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { runSet[0].add(dir); }
            });
        }
        waitUntilDone(runSet[0], runDirs.length, 60000);
        return runSet[0];
    }

    /**
     * Waits until the run set holds nRuns runs, all 100 % done; fails with the Messages field and
     * any open dialog's message when a run fails or the time is out.
     */
    public static void waitUntilDone(RunSet runSet, int nRuns, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            int done = 0;
            int n;
            synchronized (runSet.runSpecifierList) {
                n = runSet.runSpecifierList.size();
                for (int i = 0; i < n; i++) {
                    if (((RunSet.RunSpecifier) runSet.runSpecifierList.get(i)).percentComplete == 100) done++;
                }
            }
            if (n == nRuns && done == nRuns) return;
            String problems = messages(runSet, true);
            if (problems.indexOf("Error while processing run") >= 0 || System.currentTimeMillis() > end) {
                throw new AssertionError(done + " of " + nRuns + " runs done (" + n + " added).\n"
                    + "Messages:\n" + messages(runSet, false) + "Dialogs:\n" + dialogMessages());
            }
            Thread.sleep(100);
        }
    }

    /** Text of the run set's Messages field; with problemsOnly just the errors and warnings. */
    public static String messages(RunSet runSet, final boolean problemsOnly) throws Exception {
        final ErrorField field = find(runSet.frame.getContentPane());
        final StringBuilder s = new StringBuilder();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                StyledDocument doc = field.doc;
                try {
                    for (int i = 0; i < doc.getLength(); ) {
                        Element e = doc.getCharacterElement(i);
                        int end = Math.min(e.getEndOffset(), doc.getLength());
                        if (!problemsOnly
                            || !Color.BLACK.equals(StyleConstants.getForeground(e.getAttributes()))) {
                            s.append(doc.getText(i, end - i));
                        }
                        i = end;
                    }
                } catch (Exception e) {
                    s.append(e);
                }
            }
        });
        return s.toString();
    }

    private static ErrorField find(Container c) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof ErrorField) return (ErrorField) children[i];
            if (children[i] instanceof Container) {
                ErrorField f = find((Container) children[i]);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String dialogMessages() {
        StringBuilder s = new StringBuilder();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (!(windows[i] instanceof JDialog) || !windows[i].isShowing()) continue;
            Component[] c = ((JDialog) windows[i]).getContentPane().getComponents();
            for (int j = 0; j < c.length; j++) {
                if (c[j] instanceof JOptionPane) s.append(((JOptionPane) c[j]).getMessage()).append("\n");
            }
        }
        return s.toString();
    }

    /** Number of values a data list holds (what it replays to a new listener). */
    public static int count(DataList list) {
        final int[] n = new int[1];
        list.refreshListener(new DataList.Listener() {
            public void add(Object privateData, Object value) { if (value != null) n[0]++; }
            public void reset(Object privateData) {}
            public void dataListOwnerUpdated(Object privateData) {}
        }, null);
        return n[0];
    }
}
