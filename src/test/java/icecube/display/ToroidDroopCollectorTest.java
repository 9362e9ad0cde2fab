package icecube.display;

import static org.junit.Assert.*;

import org.junit.Test;

public class ToroidDroopCollectorTest {

    /**
     * Samples every dx from 0 of a rectangular pulse of height 1 from t0 to t1 after the droop
     * (1-f) exp(-t/tau1) + f exp(-t/tau2) of the step response; the edges fall between samples.
     */
    private static double[] droopedPulse(int n, double dx, double t0, double t1,
                                         double tau1, double f, double tau2) {
        double[] m = new double[n];
        for (int i = 0; i < n; i++) {
            double t = i * dx;
            if (t < t0) continue;
            double[] tau = {tau1, tau2};
            double[] w = {1 - f, f};
            m[i] = (t < t1) ? 1 : 0;
            for (int k = 0; k < 2; k++) {
                double droop = (t < t1) ? 1 - Math.exp(-(t - t0) / tau[k])
                    : Math.exp(-(t - t1) / tau[k]) - Math.exp(-(t - t0) / tau[k]);
                m[i] -= w[k] * droop;
            }
        }
        return m;
    }

    private static void assertPulse(double[] v, double dx, double t0, double t1) {
        for (int i = 0; i < v.length; i++) {
            double t = i * dx;
            assertEquals("t=" + t, (t >= t0 && t < t1) ? 1.0 : 0.0, v[i], 2e-3);
        }
    }

    @Test
    public void oneTimeConstantDroopOfRectangularPulseIsUndone() {
        double[] v = droopedPulse(128, 3.3, 41.25, 140.25, 400.0, 0.0, 400.0);
        assertTrue(v[127] < -0.1); // the undershoot is there
        ToroidDroopCollector.correctForToroidDroop(v, 3.3, 400.0);
        assertPulse(v, 3.3, 41.25, 140.25);
    }

    @Test
    public void twoTimeConstantDroopOfRectangularPulseIsUndone() {
        double[] v = droopedPulse(128, 3.3, 41.25, 140.25, 400.0, 0.3, 1500.0);
        ToroidDroopCollector.correctForToroidDroop(v, 3.3, 400.0, 0.3, 1500.0);
        assertPulse(v, 3.3, 41.25, 140.25);
    }
}
