package icecube.display;

/**
 * The pulser of the test stand. Its mode setting is a set of bits:
 * <pre>
 *   bit 0 (1)  LED enabled
 *   bit 1 (2)  laser enabled
 *   bit 2 (4)  sync output enabled
 *   bit 3 (8)  LED standard pulse (fixed width) mode
 * </pre>
 * The pulser makes its rate by dividing a 20 MHz clock by a whole number, so the frequency it
 * really makes is 20 MHz divided by the divisor nearest to 20 MHz / setting (setting in Hz).
 * A setting of 0 or less means no pulses: frequency 0.
 */
class UWFATPulser {

    static final int LED_BIT = 1;
    static final int LASER_BIT = 2;
    static final int SYNC_BIT = 4;
    static final int LED_STANDARD_PULSE_BIT = 8;

    static final double CLOCK_FREQUENCY = 20.0e6;

    public static double getTrueFrequency(int setting) {
        if (setting <= 0) return 0.0;
        long divisor = Math.max(1L, Math.round(CLOCK_FREQUENCY / setting));
        return CLOCK_FREQUENCY / divisor;
    }

    public static boolean isLEDEnabled(int mode) { return (mode & LED_BIT) != 0; }

    public static boolean isLaserEnabled(int mode) { return (mode & LASER_BIT) != 0; }

    public static boolean isSyncEnabled(int mode) { return (mode & SYNC_BIT) != 0; }

    public static boolean isLEDStandardPulseMode(int mode) {
        return (mode & LED_STANDARD_PULSE_BIT) != 0;
    }
}
