/*
 * Plain data holder of three package-visible long fields, with no methods or checks.
 */
package icecube.display;

public class TcalPoint {
    long roundTripTime;
    long tc;
    long domTc;
}
