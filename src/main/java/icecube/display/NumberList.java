package icecube.display;

//This class represents a list of numbers...

public abstract class NumberList extends DataList {

   public NumberList(String title, RunSet.RunSpecifier runSpecifier) {
      super(title, runSpecifier);
   }

   //method to add a new number to the list...
   public abstract void  add(double y);

   /**
    * The default offset is zero. Subclasses may override it.
    */
   public double  getOffset() { return 0; }
}
