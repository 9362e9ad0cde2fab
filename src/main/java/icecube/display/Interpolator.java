/*
 * Estimates y at any x from added (x, y) samples by a straight line through two samples: the two
 * that bracket x, or the two nearest samples at an end when x lies outside the range. add and
 * evaluate share one map sorted by x. evaluate needs at least two samples and throws the nested
 * checked Failure when there are fewer.
 */
package icecube.display;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class  Interpolator {

   /**
    * Keys are Double x values in ascending order; adding an x that is already present replaces its
    * y.
    */
   private SortedMap data;


   public Interpolator() {
      data = new TreeMap();
   }


   public void  add(double x, double y) {
      data.put(new Double(x), new Double(y));
   }


   public double  evaluate(double x) throws Failure {
      Double key = new Double(x);

      //if x is already in set, use it instead of interpolating...
      Double value = (Double) data.get(key);
      if (value != null) {
         return value.doubleValue();
      }


      //find nearest data points, either end of series, bracketing x, or both
      int size = data.size();
      if (size < 2) {
         throw new Failure(this, "Data array is insufficient for interpolation/extrapolation.");
      }
      Double key1 = null;
      Double key2 = null;
      // headMap holds keys below x and tailMap keys at or above x; an exact match has already
      // returned, so tailMap here holds only keys above x.
      SortedMap lowerMap = data.headMap(key);
      SortedMap upperMap = data.tailMap(key);
      if (lowerMap.size() > 0  &&  upperMap.size() > 0) { //x bracketed...
         key1 = (Double)  lowerMap.lastKey();
         key2 = (Double)  upperMap.firstKey();
      } else if (lowerMap.size() > 1) { //off the high end...
         key2 = (Double)  lowerMap.lastKey();
         key1 = (Double)  lowerMap.headMap(key2).lastKey();
      } else if (upperMap.size() > 1) { //off the low end...
         Iterator it = upperMap.keySet().iterator();
         key1 = (Double) it.next();
         key2 = (Double) it.next();
      }
      double x1 = key1.doubleValue();
      double x2 = key2.doubleValue();


      //interpolate (or extrapolate!) y.
      double y1 = ((Double) data.get(key1)).doubleValue();
      double y2 = ((Double) data.get(key2)).doubleValue();
      // Each y is weighted by the other point's distance from x; for (1,10), (3,30) and x=2 this
      // is (10*1+30*1)/2 = 20.
      double result = (y1 * (x2 - x) + y2 * (x - x1)) / (x2 - x1);

      return result;
   }


   public static class Failure extends Exception {
      private final Interpolator interpolator;

      public Failure(Interpolator interpolator, String msg) {
         super(msg);
         this.interpolator = interpolator;
      }
   }
}
