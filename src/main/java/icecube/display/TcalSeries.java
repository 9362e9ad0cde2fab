/*
 * Converts DOM clock times to universal time by linear interpolation over calibration points, each
 * pairing a DOM time domTc with a universal time tc. saveData appends points and getUniversalTime
 * reads them, both synchronized on the instance. The lookup caches the last bracketing pair and
 * its deltas, so queries in rising order rarely need a search. The search assumes points were
 * saved in increasing domTc order.
 */
package icecube.display;

import java.util.ArrayList;

class TcalSeries {
    private ArrayList points;
    private TcalPoint p1;
    private TcalPoint p2;
    private int i1;
    private int i2;
    
    private double deltaDomTime; // from p1 to p2
    private double deltaUniversalTime; // from p1 to p2
    
    public TcalSeries() {
        points = new ArrayList();
    }
    
    synchronized public void saveData(TcalPoint p) {
        points.add(p);
    }
    
    synchronized public long getUniversalTime(long domTime) {
        
        boolean foundPair = false;
        if (p1 != null && p2 != null) {
            // While domTime stays inside the cached pair, the cached deltas are reused.
            if (domTime >= p1.domTc && domTime <= p2.domTc) {
                foundPair = true;
            } else if (i2 < points.size()-1) {
                p1 = p2;
                i1 = i2;
                i2++;
                p2 = (TcalPoint) points.get(i2);
                if (domTime >= p1.domTc && domTime <= p2.domTc) {
                    foundPair = true;
                    deltaDomTime = (double) (p2.domTc-p1.domTc);
                    deltaUniversalTime = (double) (p2.tc-p1.tc);
                }
            }
        }
        
        if (!foundPair) {
            // We have to search the time points:
            int n = points.size();
            // Returns -1 when fewer than two points exist or domTime lies outside the saved range.
            if (n < 2)
                return -1;
            long firstDomTime = ((TcalPoint) points.get(0)).domTc;
            if (domTime < firstDomTime)
                return -1;
            long lastDomTime = ((TcalPoint) points.get(n-1)).domTc;
            if (domTime > lastDomTime)
                return -1;
            
            int ifirst = 0;
            int iend   = n-1;
            
            // Keeps domTc at ifirst <= domTime <= domTc at iend, halving the gap until the two
            // indexes are adjacent.
            while (ifirst+1 != iend) {
                int imid = (ifirst+iend)/2;
                
                if (domTime < ((TcalPoint) points.get(imid)).domTc) {
                    // extend search to left of imid:
                    iend = imid;
                } else { // (domTime >= time at imid) -- extend search to the right.
                    ifirst = imid;
                }
            }
            i1 = ifirst;
            i2 = ifirst+1;
            p1 = (TcalPoint) points.get(i1);
            p2 = (TcalPoint) points.get(i2);
            deltaDomTime = (double) (p2.domTc-p1.domTc);
            deltaUniversalTime = (double) (p2.tc-p1.tc);
            
        }
        // Do linear interpolation between p1 and p2:
        double frac = (domTime-p1.domTc)/deltaDomTime;
        // Example: domTc 100 and 200 with tc 1000 and 1400; domTime 150 gives frac 0.5 and a
        // result of 1200.
        long universalTime = p1.tc + (long) (frac * deltaUniversalTime);
        return universalTime;
        
    }
}
