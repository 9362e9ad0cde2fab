package icecube.display;

/**
 * A one-dimensional histogram of nBins equal bins over [xMin, xMax). Bin i covers
 * [xMin + i*w, xMin + (i+1)*w) with w = (xMax - xMin)/nBins. Values outside [xMin, xMax)
 * (and NaN) do not go into any bin. Contents are doubles, since a rebinned histogram may be
 * scaled by a factor.
 * <p>
 * Besides filling and summing, it finds the peak of a distribution: cutTailsThresholdUpdate
 * gives the x range left after cutting fractions of the content from both tails, and
 * fitPeakUpdate fits a Gaussian to the bins of a range and redefines the range from the fit.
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
     * Thrown for an empty histogram, an empty range or a fit that fails.
     */
    public static class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    /**
     * Result of a Gaussian peak fit: mean and standard deviation, in x units.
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
        contents = (double[]) h.contents.clone();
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
     * Fits a Gaussian to the peak in the bins whose centres lie in [xLow, xHigh], then,
     * unless fixedRange is set, redefines the range as the fitted mean plus or minus
     * nSigma fitted sigmas and fits again in that range.
     * <p>
     * The fit is a binned Poisson maximum-likelihood fit of A*exp(-(x-mean)^2/(2 sigma^2)) at
     * the bin centres (the exact fit for counts, also when bins hold few entries). Taking the
     * Gaussian at the bin centre rather than averaged over the bin makes sigma^2 come out
     * larger by about w^2/12, negligible for bins well below sigma.
     *
     * @param xLow lower end of the first fit range.
     * @param xHigh upper end of the first fit range.
     * @param fixedRange true: fit once in [xLow, xHigh] and return that fit (nSigma is not
     *        used); false: redefine the range from that fit and return the fit in the new range.
     * @param nSigma half width of the redefined range in units of the fitted sigma (1.0 for
     *        mean +/- sigma: the core of the peak, away from late or early tails).
     *
     * @throws Failure if a range holds fewer than 3 bins or no content, shows no peak (the
     *         fitted curvature is not downwards), or the fit does not converge.
     */
    public Fit fitPeakUpdate(double xLow, double xHigh, boolean fixedRange, double nSigma)
            throws Failure {
        Fit fit = fitGaussian(xLow, xHigh);
        if (fixedRange) return fit;
        return fitGaussian(fit.mean - nSigma * fit.sigma, fit.mean + nSigma * fit.sigma);
    }


    /**
     * Poisson maximum-likelihood fit of log(expected content) = b0 + b1*u + b2*u^2 over the
     * bins with centres in [xLow, xHigh], u being x scaled to -1..1 over the range. The
     * log-likelihood is concave in (b0, b1, b2), so Newton steps (halved while they do not
     * improve it) reach its single maximum; a Gaussian needs b2 < 0.
     */
    private Fit fitGaussian(double xLow, double xHigh) throws Failure {
        double w = binWidth();
        // Bins whose centre xMin + (k+0.5)*w lies in [xLow, xHigh]:
        int first = Math.max(0, (int) Math.ceil((xLow - xMin) / w - 0.5));
        int last = Math.min(nBins - 1, (int) Math.floor((xHigh - xMin) / w - 0.5));
        int n = last - first + 1;
        if (!(n >= 3)) {
            throw new Failure("Fit range " + xLow + " to " + xHigh
                    + " holds fewer than 3 bins.");
        }
        double sum = getContentSum(first, last);
        if (!(sum > 0.)) {
            throw new Failure("Fit range " + xLow + " to " + xHigh + " holds no content.");
        }

        double xc = 0.5 * (edge(first) + edge(last + 1));
        double half = 0.5 * (edge(last + 1) - edge(first));
        double[] u = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; ++i) {
            u[i] = (xMin + (first + i + 0.5) * w - xc) / half;
            y[i] = contents[first + i];
        }

        double[] b = { Math.log(sum / n), 0., 0. };
        double logL = logLikelihood(b, u, y);
        boolean converged = false;
        for (int iter = 0; iter < 100 && !converged; ++iter) {
            // Gradient g and (minus) Hessian m of the log-likelihood:
            double[] g = new double[3];
            double[][] m = new double[3][3];
            for (int i = 0; i < n; ++i) {
                double mu = Math.exp(b[0] + b[1] * u[i] + b[2] * u[i] * u[i]);
                double[] z = { 1., u[i], u[i] * u[i] };
                for (int r = 0; r < 3; ++r) {
                    g[r] += (y[i] - mu) * z[r];
                    for (int c = 0; c < 3; ++c) {
                        m[r][c] += mu * z[r] * z[c];
                    }
                }
            }
            double[] step = solve3(m, g);
            if (step == null) throw new Failure("Gaussian fit is singular.");
            double[] trial = new double[3];
            double trialLogL = Double.NaN;
            for (int halving = 0; halving < 40; ++halving) {
                for (int r = 0; r < 3; ++r) trial[r] = b[r] + step[r];
                trialLogL = logLikelihood(trial, u, y);
                if (trialLogL >= logL - 1e-12 * Math.abs(logL)) break;
                for (int r = 0; r < 3; ++r) step[r] *= 0.5;
            }
            if (!(trialLogL >= logL - 1e-12 * Math.abs(logL))) {
                throw new Failure("Gaussian fit does not improve.");
            }
            converged = Math.abs(step[0]) < 1e-10 && Math.abs(step[1]) < 1e-10
                    && Math.abs(step[2]) < 1e-10;
            b = trial;
            logL = trialLogL;
        }
        if (!converged) throw new Failure("Gaussian fit does not converge.");
        if (!(b[2] < 0.)) throw new Failure("No peak between " + xLow + " and " + xHigh + ".");

        Fit fit = new Fit();
        fit.mean = xc - half * b[1] / (2. * b[2]);
        fit.sigma = half * Math.sqrt(-1. / (2. * b[2]));
        return fit;
    }

    /**
     * Poisson log-likelihood, without the terms that do not depend on b.
     */
    private static double logLikelihood(double[] b, double[] u, double[] y) {
        double l = 0.;
        for (int i = 0; i < u.length; ++i) {
            double eta = b[0] + b[1] * u[i] + b[2] * u[i] * u[i];
            l += y[i] * eta - Math.exp(eta);
        }
        return l;
    }

    /**
     * Solves m x = g by Cramer's rule; null when m is singular.
     */
    private static double[] solve3(double[][] m, double[] g) {
        double det = det3(m[0][0], m[0][1], m[0][2],
                m[1][0], m[1][1], m[1][2],
                m[2][0], m[2][1], m[2][2]);
        if (det == 0. || Double.isNaN(det) || Double.isInfinite(det)) return null;
        double[] x = new double[3];
        x[0] = det3(g[0], m[0][1], m[0][2],
                g[1], m[1][1], m[1][2],
                g[2], m[2][1], m[2][2]) / det;
        x[1] = det3(m[0][0], g[0], m[0][2],
                m[1][0], g[1], m[1][2],
                m[2][0], g[2], m[2][2]) / det;
        x[2] = det3(m[0][0], m[0][1], g[0],
                m[1][0], m[1][1], g[1],
                m[2][0], m[2][1], g[2]) / det;
        return x;
    }

    private static double det3(double a, double b, double c,
            double d, double e, double f,
            double g, double h, double i) {
        return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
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
