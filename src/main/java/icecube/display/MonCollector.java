package icecube.display;

/**
 * Base for collectors fed by MonStreamReader, which makes one call per decoded monitoring point.
 */
public abstract class MonCollector extends RecordCollector {

   public MonCollector(RunSet runSet) {
      super(runSet);
   }

   //concrete collectors must implement this - and add points to their data list

   public abstract void  processOneRecord(Long mbid, MonStreamReader.Point p);

}
