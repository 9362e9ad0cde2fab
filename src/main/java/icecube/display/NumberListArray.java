/*
 * Abstract data list holding several numeric series addressed by an integer subset index;
 * subclasses store through add(subset, y) and may override the per-subset offset, which defaults
 * to zero.
 */
package icecube.display;

public abstract class NumberListArray extends DataList {

   public NumberListArray(String title, RunSet.RunSpecifier runSpecifier) {
      super(title, runSpecifier);
   }

   public abstract void  add(int subset, double y);

   public double  getOffset(int subset) { return 0; }
}
