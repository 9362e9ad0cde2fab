package icecube.display;

import java.nio.ByteBuffer;

/**
 * Test data in formats.md's layout: a domcal XML with fixed, known calibration constants, the
 * ADC counts that give wanted volts under it, and hit payloads (DOM engineering format).
 */
final class HitBytes {

    static final double ATWD_SLOPE = -0.002;
    static final double[] AMP_GAIN = {-16.0, -2.0, -0.25};
    /** ATWD rate in MHz = FREQ_C0 + FREQ_C1*T + FREQ_C2*T*T, both chips. */
    static final double FREQ_C0 = 20.0, FREQ_C1 = 0.25, FREQ_C2 = 1e-4;
    static final double FADC_BASELINE_SLOPE = 1.25, FADC_BASELINE_INTERCEPT = -870.0;
    static final double FADC_GAIN = 9.0e-5;
    static final double TRANSIT_SLOPE = 1800.0, TRANSIT_INTERCEPT = 20.0;
    static final double HV_GAIN_SLOPE = 7.5, HV_GAIN_INTERCEPT = -16.0;

    private HitBytes() {}

    /** Intercept of the ATWD bin fit; it depends on chip and bin (not on channel). */
    static double atwdIntercept(int chip, int bin) {
        return 2.80 + 0.01 * chip + 0.001 * bin;
    }

    /** domcal_MBID.xml content: ATWD fits for chips 0-1, channels 0-2, bins 0-127, and the rest. */
    static String domcalXml(long mbid) {
        StringBuilder s = new StringBuilder();
        s.append("<domcal version=\"6.0\">\n  <domid>")
            .append(String.format("%012x", mbid)).append("</domid>\n");
        for (int chip = 0; chip < 2; chip++)
            for (int chan = 0; chan < 3; chan++)
                for (int bin = 0; bin < 128; bin++)
                    s.append("  <atwd id=\"").append(chip).append("\" channel=\"").append(chan)
                        .append("\" bin=\"").append(bin).append("\">")
                        .append(fit("linear", "slope", ATWD_SLOPE, "intercept", atwdIntercept(chip, bin)))
                        .append("</atwd>\n");
        for (int chan = 0; chan < 3; chan++)
            s.append("  <amplifier channel=\"").append(chan).append("\"><gain error=\"0.1\">")
                .append(AMP_GAIN[chan]).append("</gain></amplifier>\n");
        for (int chip = 0; chip < 2; chip++)
            s.append("  <atwdfreq chip=\"").append(chip).append("\"><fit model=\"quadratic\">")
                .append(param("c0", FREQ_C0)).append(param("c1", FREQ_C1))
                .append(param("c2", FREQ_C2)).append("</fit></atwdfreq>\n");
        s.append("  <fadc_baseline>")
            .append(fit("linear", "slope", FADC_BASELINE_SLOPE, "intercept", FADC_BASELINE_INTERCEPT))
            .append("</fadc_baseline>\n");
        s.append("  <fadc_gain><gain error=\"1e-6\">").append(FADC_GAIN).append("</gain></fadc_gain>\n");
        s.append("  <pmtTransitTime>")
            .append(fit("linear", "slope", TRANSIT_SLOPE, "intercept", TRANSIT_INTERCEPT))
            .append("</pmtTransitTime>\n");
        s.append("  <hvGainCal>")
            .append(fit("linear", "slope", HV_GAIN_SLOPE, "intercept", HV_GAIN_INTERCEPT))
            .append("</hvGainCal>\n");
        return s.append("</domcal>\n").toString();
    }

    private static String fit(String model, String n1, double v1, String n2, double v2) {
        return "<fit model=\"" + model + "\">" + param(n1, v1) + param(n2, v2) + "</fit>";
    }

    private static String param(String name, double value) {
        return "<param name=\"" + name + "\">" + value + "</param>";
    }

    /** ATWD counts (rounded) that calibrate to volts (PMT volts for channels 0-2, ATWD volts for 3). */
    static int atwdCounts(int chip, int chan, int bin, double volts, int dacPmtFEPedestal) {
        double atwdVolts = (chan < 3 ? volts * AMP_GAIN[chan] : volts) + dacPmtFEPedestal * 5.0 / 4096;
        return (int) Math.round((atwdVolts - atwdIntercept(chip, bin)) / ATWD_SLOPE);
    }

    /** FADC counts (rounded) that calibrate to volts. */
    static int fadcCounts(double volts, int dacFastADCRef) {
        double baseline = FADC_BASELINE_SLOPE * dacFastADCRef + FADC_BASELINE_INTERCEPT;
        return (int) Math.round(baseline + volts / FADC_GAIN);
    }

    /**
     * Hit payload (the bytes after the 32-byte record header), format id 1. atwd[chan] null means
     * channel not read out, else 16, 32, 64 or 128 counts; a channel is written with 1-byte samples
     * when all its counts are below 256, else 2-byte. fadc may be null (no FADC samples, max 255).
     */
    static byte[] hitPayload(int chip, int[][] atwd, int[] fadc, long domClock) {
        int nFadc = fadc == null ? 0 : fadc.length;
        if (nFadc > 255) throw new IllegalArgumentException("at most 255 FADC samples");
        int[] format = new int[4];
        int length = 16 + 2 * nFadc;
        for (int chan = 0; chan < 4; chan++) {
            if (atwd == null || atwd[chan] == null) continue;
            int n = atwd[chan].length;
            int code = n == 16 ? 0 : n == 32 ? 1 : n == 64 ? 2 : n == 128 ? 3 : -1;
            if (code < 0) throw new IllegalArgumentException("ATWD channel of " + n + " samples");
            boolean twoBytes = false;
            for (int i = 0; i < n; i++) twoBytes |= atwd[chan][i] > 255;
            format[chan] = 1 | (twoBytes ? 2 : 0) | (code << 2);
            length += n * (twoBytes ? 2 : 1);
        }
        ByteBuffer b = ByteBuffer.allocate(length);
        b.putShort((short) length).putShort((short) 1);
        b.put((byte) chip).put((byte) nFadc);
        b.put((byte) (format[0] | format[1] << 4)).put((byte) (format[2] | format[3] << 4));
        b.putShort((short) 0);
        b.putShort((short) (domClock >> 32)).putInt((int) domClock);
        for (int i = 0; i < nFadc; i++) b.putShort((short) fadc[i]);
        for (int chan = 0; chan < 4; chan++) {
            if (format[chan] == 0) continue;
            for (int i = 0; i < atwd[chan].length; i++) {
                if ((format[chan] & 2) != 0) b.putShort((short) atwd[chan][i]);
                else b.put((byte) atwd[chan][i]);
            }
        }
        return b.array();
    }
}
