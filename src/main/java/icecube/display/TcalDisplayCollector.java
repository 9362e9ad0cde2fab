package icecube.display;

import java.util.Map;
import java.util.TreeSet;

/**
 * Manages the examination of record data, for update handling and
 * to collect various status and data to quickly update the display.
 */

public class TcalDisplayCollector extends RecordCollector
{
  /**
   * Number of waveform bins to retain for averaging.
   */
  public static final int N_BINS = 200;

  /**
   * Number of bins before the start of the DATA chunk, to include for trigger alignment.
   */
  public static final int PRETRIGGER_BINS = 100;

  /**
   * Number of examples of waveforms to keep.
   */
  public static final int N_EXAMPLES = 100;

  public TcalDisplayCollector(RunSet runSet)
  {
    super(runSet);
  }

  /**
   * Instances of this class compute and store the average waveforms, being
   * careful to align them.  Useful for both the DOR and DOM waveforms.
   */
  public class AverageArray
  {
    /**
     * Sum of the waveforms, for each time bin, for the DOR waveforms.
     */
    double[] sumDORWave;

    /**
     * Number of waveforms counted as part of each sum bin
     */
    int[] navgDORWave;

    /**
     * Sum of the waveforms, for each time bin, for the DOM waveform.
     */
    double[] sumDOMWave;

    /**
     * Number of waveforms counted as part of each sum bin, for the DOM
     * waveform.
     */
    int[] navgDOMWave;

    public AverageArray()
    {
      this.sumDORWave = new double[N_BINS];
      this.navgDORWave = new int[N_BINS];
      this.sumDOMWave = new double[N_BINS];
      this.navgDOMWave = new int[N_BINS];
    }

    /**
     * Adds a pair of waveforms to the average.
     * @param dorWave the DOR waveform
     * @param domWave the DOM waveform
     */
    public void add(double[] dorWave, double[] domWave)
    {
      // A pair where either waveform is not 48 samples long is left out of both averages.
      if (dorWave.length != 48 || domWave.length != 48) return;

      // Align the waveforms.  This means positioning so 
      // that the zero crossing is at the trigger point at bin 100.
      double dtDOR = -TcalReader.getZeroXing(dorWave);
      int intDtDOR = (int)Math.floor(dtDOR);
      double fracDtDOR = Math.floor(dtDOR) + 1. - dtDOR; // so the weights take the wave at sample - dt
      // The four interpolation weights come from the fractional part of the shift and apply to
      // every output bin of this waveform.
      double a0 = interpFunc(fracDtDOR + 1.);
      double a1 = interpFunc(fracDtDOR + 0.);
      double a2 = interpFunc(fracDtDOR - 1.);
      double a3 = interpFunc(fracDtDOR - 2.);

      for (int i=0; i<N_BINS; i++)
      {
	int sample = i - PRETRIGGER_BINS;   //sample corresponds to index in dorwave array.
        int i0 = sample - intDtDOR - 2;
        // Samples i0..i0+3 must lie in 0..47. Bins outside that range get nothing, so each bin
        // keeps its own count.
        if (i0<0 || i0>=(48-3)) continue;
        sumDORWave[i] += a0*dorWave[i0] + a1*dorWave[i0+1] + a2*dorWave[i0+2] + 
          a3*dorWave[i0+3];
        navgDORWave[i]++;
      }

      double dt = -TcalReader.getZeroXing(domWave);
      int intDt = (int)Math.floor(dt);
      double fracDt = Math.floor(dt) + 1. - dt;
      a0 = interpFunc(fracDt + 1.);
      a1 = interpFunc(fracDt + 0.);
      a2 = interpFunc(fracDt - 1.);
      a3 = interpFunc(fracDt - 2.);

      for (int i=0; i<N_BINS; i++)
      {
	int sample = i - PRETRIGGER_BINS;
        int i0 = sample - intDt - 2;
        if (i0<0 || i0+3>=48) continue;
        sumDOMWave[i] += a0*domWave[i0] + a1*domWave[i0+1] + a2*domWave[i0+2] + a3*domWave[i0+3];
        navgDOMWave[i]++;
      }
    } // end add()

    /**
     * Utility to evaluate the interpolation function.
     */
    private double interpFunc(double x)
    {
      // Equals 1 at x=0 and 0 at x=±1 and ±2, so a whole-sample shift (frac 1) reproduces the
      // samples exactly.
      double x2 = x*x;
      double term2 = 1.-0.25*x2;
      double term3 = 1.-0.125*x2;
      return (1.-x2)*term2*term2*term3*term3/(1.+0.34375*x2);
    }

    /**
     * Computes interpolated values of the average waveform.
     * @param dordom 0 if it is for the DOR waveform; 1 if DOM.
     * @param t array of positions along the trace, where point 0 is the trigger point.
     * @param yInterp filled by interpolated means from the corresponding waveforms.
     * @param nInterp filled by interpolated counts of averaged waveforms.
     */
    public void interpolate(int dordom, double[] t, double[] yInterp, double[] nInterp)
    {
      if (dordom < 0 || dordom > 1) throw new IllegalArgumentException(
          "dordom="+dordom+" is not in range 0-1");
      double[] sumWave = (dordom == 0) ? sumDORWave : sumDOMWave;
      int[] navgWave = (dordom == 0) ? navgDORWave : navgDOMWave;
      // t is divided by 50 per bin and offset so t=0 falls on bin PRETRIGGER_BINS. Example: t=25
      // gives bin 100.5, bin0 99 and x 1.5.
      double sampleWidth = 50.;
      for (int i = 0; i < t.length; i++)
      {
        if (navgWave == null)
        {
          yInterp[i] = 0.;
          nInterp[i] = 0.;
          continue;
        }
        double bin = t[i]/sampleWidth + PRETRIGGER_BINS;
        int bin0 = (int)Math.floor(bin) - 1; // smallest index bin involved in an interpolated value
        // Both central bins must hold data; otherwise the point reports 0.
        if (bin0+2>=N_BINS || bin0+1<0 || 
            (navgWave[bin0+1] < 1) || (navgWave[bin0+2] < 1))
        {
          yInterp[i] = 0.;
          nInterp[i] = 0.;
          continue;
        }
        int n1 = navgWave[bin0+1];
        double y1 = sumWave[bin0+1]/n1;
        int n2 = navgWave[bin0+2];
        double y2 = sumWave[bin0+2]/n2;
        int n0 = bin0 >= 0 ? navgWave[bin0] : 0;
        // A missing outer neighbour is extrapolated linearly from the two central bins, and its
        // count is 0.
        double y0 = n0 > 0 ? sumWave[bin0]/n0 : 2.*y1 - y2;
        int n3 = bin0+3 < N_BINS ? navgWave[bin0+3] : 0;
        double y3 = n3 > 0 ? sumWave[bin0+3]/n3 : 2.*y2 - y1;
        double x = bin - bin0;
        double a0 = interpFunc(x);
        double a1 = interpFunc(x-1.);
        double a2 = interpFunc(x-2.);
        double a3 = interpFunc(x-3.);
        yInterp[i] = a0*y0 + a1*y1 + a2*y2 + a3*y3;
        nInterp[i] = a0*n0 + a1*n1 + a2*n2 + a3*n3;
      } // end i loop over points in t
    } // end interpolate() method

  } // end class AverageArray

  /**
   * Utility class to hold examples and keep a random sample of them.
   */
  public class Example implements Comparable
  {
    Double rank;
    double[] dorWave = new double[48];
    double[] domWave = new double[48];

    /**
     * Both inputs need at least 48 samples; only the first 48 are copied.
     */
    public Example(double rank, double[] dorWave, double[] domWave)
    {
      this.rank = new Double(rank);
      System.arraycopy(dorWave, 0, this.dorWave, 0, 48);
      System.arraycopy(domWave, 0, this.domWave, 0, 48);
    }

    /**
     * Ordering is by rank only. In a TreeSet, two examples with equal rank count as one, so the
     * later one is not added.
     */
    public int compareTo(Object other)
    {
      return this.rank.compareTo(((Example)other).rank);
    }
  }

  /**
   * Used to collect N_EXAMPLES example waveform pairs selected to represent a more-or-less random subset of those observed.
   * Each pair gets a random rank, and only the lowest ranked ones are kept;
   * a new pair replaces the highest ranked one when its rank is low enough.
   * A TreeSet is used here to hold them.
   */
  public static class ExampleSet extends TreeSet
  {
    private double highestRank;
    private final TcalDisplayCollector collector;

    public ExampleSet(TcalDisplayCollector collector) {
      this.collector = collector;
      highestRank = 0.;
    }

    public void consider(double[] dorWave, double[] domWave)
    {
      // As in the averages, a pair where either waveform is not 48 samples long is left out.
      if (dorWave.length != 48 || domWave.length != 48) return;
      // Ranks are uniform random, so keeping the N_EXAMPLES lowest gives a random sample of all
      // pairs seen.
      double rank = Math.random();
      if (size() < N_EXAMPLES)
      {
        add(collector.new Example(rank, dorWave, domWave));
        if (rank > highestRank) highestRank = rank;
        return;
      }
      else if (rank > highestRank) return;
      else
      {
        // highestRank is set only while filling. Afterwards it is a cutoff no lower than the
        // current largest rank.
        add(collector.new Example(rank, dorWave, domWave));
        // Dropping the largest rank restores N_EXAMPLES entries; it may be the pair just added.
        remove(last());
      }
    } // end consider() method
  } // end class ExampleSet

  /**
   * Extends DataList to handle the average arrays and example sets specific
   * to the tcal display.  Add() is the main method, used when the tcal data
   * are received.  This does the averaging, example selection, and
   * notification of listeners.
   */
  public class WaveformList extends DataList
  {
    public AverageArray averageArray;
    public ExampleSet exampleSet;

    public WaveformList(String title, RunSet.RunSpecifier runSpecifier)
    {
      super(title, runSpecifier);
      averageArray = new AverageArray();
      // ExampleSet is static, so it needs the collector to create inner Example objects.
      exampleSet = new ExampleSet(TcalDisplayCollector.this);
    }

    public synchronized void add(double[] dorWave, double[] domWave)
    {
      averageArray.add(dorWave, domWave);
      exampleSet.consider(dorWave, domWave);
      // listeners[i] pairs with identifiers[i]; each listener gets its identifier and null data.
      for (int i=0; i<listeners.length; i++)
      {
        listeners[i].add(identifiers[i], null);
      }
    }

    public synchronized void refreshListener(DataList.Listener listener, Object identifier)
    {
      listener.add(identifier, null);
    }

    public synchronized void clearStoredData()
    {
      // New objects replace the old ones; anything still holding the old ones keeps the old data.
      averageArray = new AverageArray();
      exampleSet = new ExampleSet(TcalDisplayCollector.this);
    }

  } // end of class WaveformList

  /**
   * Return a new WaveformList, which holds all the collected data within it.
   */
  protected DataList newDataList(Long mbid, String title, RunSet.RunSpecifier runSpecifier)
  {
    return new WaveformList(title, runSpecifier);
  }

  // Since this class holds the collected information for the tcal display,
  // including the computed waveform averaging and example gathering, the
  // processing of the single record occurs as it is placed into this
  // framework.  That processing is given as follows:

  public void processOneRecord(Long mbid, double[] dorWave, double[] domWave)
  {
    // Data lists are looked up under sync MBID 0. Records for a board without a list are dropped.
    Map dataListMap = (Map)currentSyncMBIDMap.get(new Long(0L));
    WaveformList waveformList = (WaveformList)dataListMap.get(mbid);
    if (waveformList==null) return;
    waveformList.add(dorWave, domWave);
  }


}
