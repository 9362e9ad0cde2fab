/*
 * Growable array of longs that keeps values in insertion order and serves them by index or as the
 * latest one. When the storage fills, it grows by a fixed block.
 */
package icecube.display;

// Array.

public class LongArray {

   private int blockSize;
   private int allocation;
   private long[] s;
   private int n;


   // Constructors.

   public LongArray(int blockSize) {
      this.blockSize = blockSize;
      allocation = blockSize;
      s = new long[allocation];
      n = 0;
   }

   public LongArray() {
      this(10000);
   }


   // Methods.

   //synchronized because readers may access concurrently while adding.
   public synchronized void  add(long x) {
      if (n >= allocation) {
         // Growth is linear: with the default block of 10000, the 10001st add reallocates to 20000
         // slots and copies the first 10000 values.
         allocation += blockSize;
         long[] snew = new long[allocation];
         System.arraycopy(s, 0, snew, 0, n);
         s = snew;
      }
      s[n] = x;
      n++;
   }


   public synchronized long  get(int i) {
      return s[i];
   }


   public int  size() {
      return n;
   }


   public synchronized long  getLast() {
      // An empty array has no last element, so this throws an Error instead of returning a value.
      if (n == 0) {
         throw new Error("Non-existent array element, array is empty.");
      }
      return s[n - 1];
   }
}
