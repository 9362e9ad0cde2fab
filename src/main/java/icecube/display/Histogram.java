package icecube.display;

/**
 * A one-dimensional histogram of nBins equal bins over [xMin, xMax). Bin i covers
 * [xMin + i*w, xMin + (i+1)*w) with w = (xMax - xMin)/nBins. Values outside [xMin, xMax)
 * (and NaN) do not go into any bin. Contents are doubles, since a rebinned histogram may be
 * scaled by a factor.
 * <p>
 * Besides filling and summing, it finds the peak of a distribution: cutTailsThresholdUpdate
 * gives the x range left after cutting fractions of the content from both tails, and
 * fitPeakUpdate finds the mean and sigma of the Gaussian peak in a range and redefines the range
 * from them.
 * <p>
 * Subclasses may forbid resetBins(int, double, double) (TimeResolutionCollector's
 * StandardHistogram does), so the constructors do not call it.
 */
public class Histogram {

    private int nBins;
    private double xMin;
    private double xMax;
    private double[] contents;


    /**
     * Thrown for an empty histogram or an empty range.
     */
    public static class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    /**
     * Mean and standard deviation of a Gaussian peak, in x units.
     */
    public static class Fit {
        public double mean;
        public double sigma;
    }

    /**
     * A range of x values, min below max.
     */
    public static class BinRange {
        public double min;
        public double max;
    }


    public Histogram(int nBins, double xMin, double xMax) {
        setBinning(nBins, xMin, xMax);
    }

    /**
     * A copy with the same binning (exactly the same limits) and contents.
     */
    public Histogram(Histogram h) {
        nBins = h.nBins;
        xMin = h.xMin;
        xMax = h.xMax;
        contents = h.contents.clone();
    }


    public int getNBins() {
        return nBins;
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }


    /**
     * Adds one entry to the bin holding x; x outside [xMin, xMax) is left out.
     */
    public void increment(double x) {
        if (!(x >= xMin && x < xMax)) return;
        int bin = (int) Math.floor((x - xMin) / binWidth());
        // Rounding may put an x just below xMax one bin too far.
        if (bin >= nBins) bin = nBins - 1;
        contents[bin] += 1.;
    }

    public void increment(double[] x) {
        for (int i = 0; i < x.length; ++i) {
            increment(x[i]);
        }
    }


    /**
     * Empties all bins, keeping the binning.
     */
    public void resetBins() {
        contents = new double[nBins];
    }

    /**
     * Sets a new binning and empties all bins.
     */
    public void resetBins(int nBins, double xMin, double xMax) {
        setBinning(nBins, xMin, xMax);
    }

    private void setBinning(int nBins, double xMin, double xMax) {
        this.nBins = nBins;
        this.xMin = xMin;
        this.xMax = xMax;
        contents = new double[nBins];
    }


    public double getContents(int bin) {
        return contents[bin];
    }

    /**
     * Sum of the contents of bins i to j, both included (0 if j is below i).
     */
    public double getContentSum(int i, int j) {
        double sum = 0.;
        for (int k = i; k <= j; ++k) {
            sum += contents[k];
        }
        return sum;
    }

    /**
     * Content between x1 and x2 (the part inside [xMin, xMax)). A bin only partly inside the
     * range counts with the fraction of its width that is inside, the content being taken as
     * uniform across the bin. Whole bins count exactly, so getContentSum(getXMin(), getXMax())
     * is the total content.
     */
    public double getContentSum(double x1, double x2) {
        double lo = Math.max(x1, xMin);
        double hi = Math.min(x2, xMax);
        if (!(lo < hi)) return 0.;
        double w = binWidth();
        int first = Math.min((int) Math.floor((lo - xMin) / w), nBins - 1);
        int last = Math.min((int) Math.floor((hi - xMin) / w), nBins - 1);
        double sum = 0.;
        for (int k = first; k <= last; ++k) {
            double a = edge(k);
            double b = edge(k + 1);
            if (lo <= a && hi >= b) {
                sum += contents[k];
            } else if (hi > a && lo < b) {
                sum += contents[k] * (Math.min(hi, b) - Math.max(lo, a)) / w;
            }
        }
        return sum;
    }


    /**
     * A new histogram over about newXMin..newXMax whose bins each combine nBinsCombined bins
     * of this one, with the contents multiplied by factor. The new binning starts at the edge
     * of the bin of this histogram that holds newXMin, and has as many bins as it takes to
     * reach newXMax. New bins outside this histogram's range stay empty; a range covering
     * this one keeps the total content times factor.
     */
    public Histogram rebin(double newXMin, double newXMax, int nBinsCombined,
            double factor) {
        double w = binWidth();
        // The small allowance keeps a newXMin computed to lie on an edge from dropping a bin.
        int first = (int) Math.floor((newXMin - xMin) / w + 1e-6);
        double start = edge(first);
        int nNew = (int) Math.ceil((newXMax - start) / (w * nBinsCombined) - 1e-6);
        Histogram h = new Histogram(nNew, start, edge(first + nNew * nBinsCombined));
        for (int k = 0; k < nNew * nBinsCombined; ++k) {
            int old = first + k;
            if (old >= 0 && old < nBins) {
                h.contents[k / nBinsCombined] += contents[old] * factor;
            }
        }
        return h;
    }


    /**
     * The x range left after cutting lowFraction of the total content off the low tail and
     * highFraction off the high tail: min is the x below which lowFraction of the content lies,
     * max the x above which highFraction lies, both interpolated inside their bins (content
     * uniform across a bin).
     *
     * @throws Failure if the histogram is empty or the fractions leave no range.
     */
    public BinRange cutTailsThresholdUpdate(double lowFraction, double highFraction)
            throws Failure {
        double total = getContentSum(0, nBins - 1);
        if (!(total > 0.)) throw new Failure("Histogram is empty.");
        double w = binWidth();
        BinRange range = new BinRange();
        range.min = Double.NaN;
        range.max = Double.NaN;

        double target = lowFraction * total;
        double cum = 0.;
        for (int k = 0; k < nBins; ++k) {
            if (cum + contents[k] > target) {
                range.min = edge(k) + w * (target - cum) / contents[k];
                break;
            }
            cum += contents[k];
        }
        target = highFraction * total;
        cum = 0.;
        for (int k = nBins - 1; k >= 0; --k) {
            if (cum + contents[k] > target) {
                range.max = edge(k + 1) - w * (target - cum) / contents[k];
                break;
            }
            cum += contents[k];
        }
        if (!(range.min < range.max)) {
            throw new Failure("Cutting " + lowFraction + " and " + highFraction
                    + " of the content off the tails leaves no range.");
        }
        return range;
    }


    /**
     * Finds the mean and sigma of the Gaussian peak in the bins whose centres lie in
     * [xLow, xHigh], then, unless fixedRange is set, redefines the range as that mean plus or
     * minus nSigma sigmas and finds them again, until the bins of the range no longer change.
     * <p>
     * Mean and sigma come from the content-weighted mean and variance of the bin centres, the
     * variance corrected for the Gaussian's truncation at the ends of the range: a range that
     * holds the fraction 2 Phi(k) - 1 of the histogram's content cuts the Gaussian at plus or
     * minus k sigma, where its variance is sigma^2 (1 - 2 k phi(k) / (2 Phi(k) - 1)). Unlike a
     * fit of the bin contents' shape, this does not hang on the bin-to-bin structure of the few
     * bins in a range.
     *
     * @param xLow lower end of the first range.
     * @param xHigh upper end of the first range.
     * @param fixedRange true: return mean and sigma in [xLow, xHigh] (nSigma is not used);
     *        false: redefine the range from them as above.
     * @param nSigma half width of the redefined range in units of sigma (1.0 for mean +/-
     *        sigma: the core of the peak, away from late or early tails).
     *
     * @throws Failure if a range holds fewer than 3 bins or no content.
     */
    public Fit fitPeakUpdate(double xLow, double xHigh, boolean fixedRange, double nSigma)
            throws Failure {
        Fit fit = truncatedGaussian(xLow, xHigh);
        if (fixedRange) return fit;
        for (int iter = 0; iter < 100; ++iter) {
            double lo = fit.mean - nSigma * fit.sigma;
            double hi = fit.mean + nSigma * fit.sigma;
            if (firstBin(lo) == firstBin(xLow) && lastBin(hi) == lastBin(xHigh)) break;
            xLow = lo;
            xHigh = hi;
            fit = truncatedGaussian(xLow, xHigh);
        }
        return fit;
    }


    /**
     * Mean and sigma of a Gaussian cut to the bins with centres in [xLow, xHigh].
     */
    private Fit truncatedGaussian(double xLow, double xHigh) throws Failure {
        int first = firstBin(xLow);
        int last = lastBin(xHigh);
        if (!(last - first + 1 >= 3)) {
            throw new Failure("Range " + xLow + " to " + xHigh + " holds fewer than 3 bins.");
        }
        double sum = getContentSum(first, last);
        if (!(sum > 0.)) {
            throw new Failure("Range " + xLow + " to " + xHigh + " holds no content.");
        }
        double w = binWidth();
        double sumX = 0.;
        double sumXX = 0.;
        for (int k = first; k <= last; ++k) {
            double x = xMin + (k + 0.5) * w;
            sumX += contents[k] * x;
            sumXX += contents[k] * x * x;
        }
        Fit fit = new Fit();
        fit.mean = sumX / sum;
        double variance = Math.max(0., sumXX / sum - fit.mean * fit.mean);
        // The range holds the fraction erf(k/sqrt(2)) = 2 Phi(k) - 1 of the content: bisect for k.
        double fraction = sum / getContentSum(0, nBins - 1);
        double kLow = 0.;
        double kHigh = 10.;
        for (int i = 0; i < 50; ++i) {
            double k = 0.5 * (kLow + kHigh);
            if (erf(k / Math.sqrt(2.)) < fraction) kLow = k; else kHigh = k;
        }
        fit.sigma = Math.sqrt(variance / truncatedVariance(0.5 * (kLow + kHigh)));
        return fit;
    }

    /**
     * Variance of a unit Gaussian cut to -k..k: 1 - 2 k phi(k) / (2 Phi(k) - 1).
     */
    private static double truncatedVariance(double k) {
        return 1. - 2. * k * Math.exp(-0.5 * k * k) / Math.sqrt(2. * Math.PI)
                / erf(k / Math.sqrt(2.));
    }

    /**
     * The error function for x >= 0 (Abramowitz and Stegun 7.1.26, error below 1.5e-7).
     */
    private static double erf(double x) {
        double t = 1. / (1. + 0.3275911 * x);
        return 1. - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
                + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x);
    }

    /**
     * First bin whose centre xMin + (k+0.5)*w is at or above x.
     */
    private int firstBin(double x) {
        return Math.max(0, (int) Math.ceil((x - xMin) / binWidth() - 0.5));
    }

    /**
     * Last bin whose centre is at or below x.
     */
    private int lastBin(double x) {
        return Math.min(nBins - 1, (int) Math.floor((x - xMin) / binWidth() - 0.5));
    }


    private double binWidth() {
        return (xMax - xMin) / nBins;
    }

    /**
     * Lower edge of bin k; edge(nBins) is xMax exactly.
     */
    private double edge(int k) {
        return k == nBins ? xMax : xMin + k * binWidth();
    }

}
