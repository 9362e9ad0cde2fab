package icecube.display;

import java.awt.geom.GeneralPath;

/**
 * Class that represents the average of a set of waveforms.
 * It is constructed from arrays that contain the y-values for all x and the
 * number of measurements for each y value.  These arrays are summed and
 * divided by the sum of the number of measurements.
 */
class AverageWaveform
{

	/**
	 * Construct an average waveform
	 *
	 * @param nPoints number of points in the average waveform
	 * @param scaleFactor  factor to multiply y values with
	 * @param xMin x of first bin's lower edge
	 * @param xMax x of last bin's upper edge
	 */
	public AverageWaveform(int nPoints, double scaleFactor,
			double xMin, double xMax)
	{
		// nPoints must be positive because dx below divides by it and the arrays need at least one
		// bin.
		if(nPoints <= 0)
			throw new IllegalArgumentException("nPoints=0 not allowed");
		// Requiring xMin < xMax keeps dx positive, so the bin centers increase with the index.
		if(xMin >= xMax)
			throw new IllegalArgumentException("xMin>=xMax not allowed");

		this.nPoints       = nPoints;
		this.scaleFactor   = scaleFactor;
		this.xMin          = xMin;
		this.xMax          = xMax;

		x = new double[nPoints];

		//Calculate x-bin centers
		dx = (xMax - xMin) / nPoints;
		// The first center sits half a bin above xMin. For example, xMin=0, xMax=10 and nPoints=5
		// give dx=2 and centers 1, 3, 5, 7, 9.
		double xNext = xMin + 0.5*dx;
		for(int i = 0; i < nPoints; i++)
		{
			x[i] = xNext;
			xNext += dx;
		}

		// ySum holds the weighted sum of y*n and nAvg holds the sum of n, so each bin's average is
		// ySum/nAvg.
		ySum = new double[nPoints];
		nAvg = new double[nPoints];
	}
	/**
	 * Add an array of y values and number of measurements for each y value.
	 *
	 * @param y array of y values
	 * @param n array of number of measurements corresponding to each y value
	 */
	public void add(double[] y, double[] n)
	{
		if(y.length != nPoints || n.length != nPoints)
			throw new Error("array has wrong length");

		// Add the contribution from this array
		for(int i = 0; i < nPoints; i++)
		{
			// Weighting by n makes the later division a weighted mean. For example, y=2 with n=3
			// plus y=4 with n=1 gives ySum=10, nAvg=4 and an average of 2.5.
			ySum[i] += y[i] * n[i];
			nAvg[i] += n[i];
		}
		//Will cause the waveform to be recomputed next time it is needed
		waveformChanged = true;
	}
	/**
	 * Add an array of y values and number of measurements.
	 *
	 * @param y array of y values
	 * @param n number of measurements
	 */
	public void add(double[] y, double n)
	{
		if(y.length != nPoints)
			throw new Error("array has wrong length");

		// A zero weight would add nothing, so the method returns without marking the cached
		// waveform as changed.
		if(n == 0.0) return;

		// Add the contribution from this array
		for(int i = 0; i < nPoints; i++)
		{
			ySum[i] += y[i] * n;
			nAvg[i] += n;
		}
		//Will cause the waveform to be recomputed next time it is needed
		waveformChanged = true;
	}

	/**
	 * Add another AverageWaveform.
	 *
	 * @param w AverageWaveform to be added
	 */
	public void add(AverageWaveform w)
	{
		// The x coordinates are compared with exact double equality, so both objects must be built
		// from identical nPoints, xMin and xMax.
		if(w.nPoints != nPoints || w.xMin != xMin || w.xMax != xMax)
			throw new Error("non-matching set of x coordinates");

		for(int i = 0; i < nPoints; i++)
		{
			// Raw sums are added rather than averages, so each side keeps its own weighting.
			ySum[i] += w.ySum[i];
			nAvg[i] += w.nAvg[i];
		}
		//Will cause the waveform to be recomputed next time it is needed
		waveformChanged = true;
	}

	/**
	 * Replace data with an array of y values.
	 *
	 * @param y array of y values
	 */
	public void put(double[] y)
	{
		if(y.length != nPoints)
			throw new Error("array has wrong length");

		for(int i = 0; i < nPoints; i++)
		{
			// Each bin gets weight 1, so its average equals y exactly and all earlier sums are
			// discarded.
			ySum[i] = y[i];
			nAvg[i] = 1.0;
		}
		//Will cause the waveform to be recomputed next time it is needed
		waveformChanged = true;
	}

	/**
	 * Reset average waveform.
	 */
	public void reset()
	{
		for(int i = 0; i < nPoints; i++)
		{
			ySum[i] = 0.0;
			nAvg[i] = 0.0;
		}
		//Will cause the waveform to be recomputed next time it is needed
		waveformChanged = true;
	}
	/**
	 * Correct for toroid droop by adding light with an exponential time
	 * dependence.  This is an easy way to get rid of an overshoot at the
	 * beginning of a waveform.
	 *
	 * @param tau e-folding time of subtracted light
	 */
	public void correctForToroidDroop(double tau)
	{
		// With f=0 the three-argument form takes the single time-constant branch, so the second
		// tau is not used.
		correctForToroidDroop(tau, 0.0, tau);
	}
	/**
	 * Correct for toroid droop by adding light with an exponential time
	 * dependence.  This is a more general way to get rid of an overshoot 
         * without having to correct for an unknowm light contribution, f. 
	 *
	 * @param tau1 e-folding time of subtracted light 1
	 * @param f contribution of subtracted pmt signal to subtracted waveform
	 * @param tau2 e-folding time of subtracted light 2
	 */
	public void correctForToroidDroop(double tau1, double f, double tau2)
	{
		// Find start and end of active part of waveform. The active part is
		// defined as a part where nToroid >= 0.9 nToroidMAX.
		double nMax = 0.0;
		for(int i = 0; i < nPoints; i++)
			if(nAvg[i] > nMax) nMax = nAvg[i];
		// Without data there is nothing to correct, and a threshold of 0.9*0 would mark every bin
		// as active.
		if(nMax == 0.0) return;

		// iLast starts at 0 so the first search begins at bin 0; each later search resumes where
		// the previous sequence ended.
		int iFirst=0, iLast=0;
		int iFirstBest=0, iLastBest=0, nSequenceBest=0;

		//Find longest continuous sequence of active samples
		while(true)
		{
			// Find start of a new sequence of active samples
			for(iFirst = iLast; iFirst < nPoints; iFirst++)
			{
				if(nAvg[iFirst] >= 0.9*nMax) break;
			}
			if(iFirst < nPoints)
			{
				// Find end of this sequence
				for(iLast = iFirst+1; iLast < nPoints; iLast++)
				{
					// iLast is an exclusive end: the first inactive bin, or nPoints.
					if(nAvg[iLast] < 0.9*nMax) break;
				}
				// The strict comparison keeps the earliest of several equally long sequences.
				// Because nMax > 0, at least one bin is active, so the best length is at least 1.
				if((iLast - iFirst) > nSequenceBest)
				{
					// This is the longest sequence so far
					nSequenceBest = iLast - iFirst;
					iFirstBest    = iFirst;
					iLastBest     = iLast;
				}
			}
			else
				break;
		}

		iFirst = iFirstBest;
		iLast  = iLastBest;

		// Before and after this sequence nToroid should be 0.
		for(int i = 0; i < iFirst; i++)
		{
			// nAvg is set to 0 so these bins fail the 90% test in computePath; their weights are
			// lost permanently.
			nAvg[i] = 0.0;
			ySum[i] = 0.0;
		}
		for(int i = iLast; i < nPoints; i++)
		{
			nAvg[i] = 0.0;
			ySum[i] = 0.0;
		}

		// Get averaged waveform for this part
		double v[] = new double[iLast-iFirst];
		for(int i = iFirst; i < iLast; i++)
		{
			// Every bin in this range has nAvg >= 0.9*nMax > 0, so the division is defined.
			v[i-iFirst] = ySum[i]/nAvg[i];
		}

		// Get droop corrected waveform for this part
                // with or without pmt contribution
		if (f==0)
			ToroidDroopCollector.correctForToroidDroop(v, dx, tau1);
                else
			ToroidDroopCollector.correctForToroidDroop(v, dx, tau1, f, tau2);

		// Copy corrected values back to sums
		for(int i = iFirst; i < iLast; i++)
		{
			// Multiplying back by the weight keeps ySum/nAvg equal to the corrected value and
			// keeps later additions correctly weighted.
			ySum[i] = nAvg[i] * v[i-iFirst];
		}
		//Will cause the waveform to be recomputed next time it is needed
		waveformChanged = true;
	}
	//-------------------------------------------------------------------------
	//                          IMPLEMENTATION
	//-------------------------------------------------------------------------

	/**
	 * Compute the waveform again (this has to be done after adding new data).
	 *
	 */
	private void computePath()
	{
		// If no data has been added since previous call then there is nothing
		// to do...
		if(! waveformChanged) return;
		waveformChanged = false;

		// Create new path and peak info
		generalPath = new GeneralPath();
		// A fresh PeakInfo holds -1 in every field, so the getters return -1 whenever the peak
		// analysis stops early.
		peakInfo    = new PeakInfo();

		// First find the maximum number of measurements for any y bin
		nAvgMax = 0.0;
		for(int i = 0; i < nPoints; i++)
			if(nAvg[i] > nAvgMax) nAvgMax = nAvg[i];

		if(nAvgMax == 0.0) return;

		// Find start of active part of waveform. The active part is defined
		// as the part where nToroid >= 0.9 nToroidMAX.
		int iFirst=0, iLast=0;
		for(; iFirst < ySum.length; iFirst++)
		{
			// This uses the same 90%-of-maximum-weight rule as the droop correction. Bins below it
			// are skipped, so the path draws straight across gaps.
			if(nAvg[iFirst] >= 0.9*nAvgMax) break;
		}

		if(iFirst >= ySum.length)
		{
			// No active part was found...
			return;
		}

		// Take average of first measurement as first point
		double y = ySum[iFirst] * scaleFactor / nAvg[iFirst];
		generalPath.moveTo((float) x[iFirst], (float) y);

		yMin = y; // Single point: yMin = yMax = y
		yMax = y;
		int iPeak = iFirst;
		// iLast stays iFirst when no active bin follows it, and fillPeakInfo then computes nothing.
		iLast = iFirst;
		for(int i = iFirst+1; i < ySum.length; i++)
		{
			// Only points where nToroid >= 0.9 nMAX are added
			if(nAvg[i] < 0.9*nAvgMax) continue;
			iLast = i;
			y     = ySum[i] * scaleFactor / nAvg[i];
			// Keep track of min and max for autoscaling
			if(y < yMin) yMin = y;
			if(y > yMax)
			{
				yMax  = y;
				// This also gives us the location of the peak
				iPeak = i;
			}
			generalPath.lineTo((float) x[i], (float) y);
		}

		// A flat waveform would give a zero-height scale. For example, y=3 everywhere becomes the
		// range 0..6.
		if(yMin == yMax) // In case of 1 point or all points the same
		{
			if(yMin == 0.0)
				yMax = 0.0;
			else if(yMin > 0.0)
			{
				yMin = 0.0;
				yMax = 2.0*yMax; //..times 2 to have a more or less flat scale
			}
			else if(yMin < 0.0)
			{
				yMin = 2.0*yMin; // ..times 2 to have a more or less flat scale
				yMax = 0.0;
			}
		}

		fillPeakInfo(iFirst, iLast, iPeak);
	}

	/**
	 * Compute peak amplitude, rise time (80%-20% width) and FWHM.
	 *
	 * @param iFirst index of first point of active part of waveform
	 * @param iLast  index of last point of active part of waveform
	 * @param iPeak  index of point with peak value
	 */
	private void fillPeakInfo(int iFirst, int iLast, int iPeak)
	{
		// Check that iFirst and iLast are valid
		if(iFirst < 0 || iLast < 0 || iFirst == iLast) return;

		// Set peak amplitude. Check that the waveform is positive
		double yPeak = ySum[iPeak] * scaleFactor / nAvg[iPeak];
		if(yPeak <= 0.0) return;
		peakInfo.peakAmplitude = yPeak;

		double yPrevious = 0.0;
		// iPrevious starts one bin before iFirst with yPrevious=0. If the first active point is
		// already above 20%, the interpolation uses an implied zero one bin earlier.
		int iPrevious = iFirst - 1;
		double y20    = 0.2*yPeak;
		double y50    = 0.5*yPeak;
		double y80    = 0.8*yPeak;
		double yi     = 0.0;
		boolean lookingFor20 = true;
		boolean lookingFor50 = false;
		boolean lookingFor80 = false;
		double x20 = 0.0;
		double x50 = 0.0;
		double x80 = 0.0;
		double x50Falling = 0.0;
		double nAvgRequired = 0.9 * nAvgMax;

		// Scan waveform leading up to peak...
		for(int i = iFirst; i <= iPeak; i++)
		{
			if(nAvg[i] < nAvgRequired)
				continue;
			yi = ySum[i] * scaleFactor / nAvg[i];

			// These are separate ifs, not else-ifs, so one steep step past several levels sets all
			// of them at the same i. The interpolation is linear in bin-index units. For example,
			// y=1 at bin 4 and y=3 at bin 5 with a target of 2 gives 5 + 1*(2-3)/(3-1) = 4.5.
			if(lookingFor20)
			{
				// Assume y is increasing
				if(yi > y20)
				{
					// Passed 20% point
					lookingFor20 = false;
					lookingFor50 = true;
					// Now interpolate between this point and the previous
					x20    = i + (i-iPrevious)*(y20-yi)/(yi-yPrevious);
				}
			}

			if(lookingFor50)
			{
				// Assume y is increasing
				if(yi > y50)
				{
					// Passed 50% point
					lookingFor50 = false;
					lookingFor80 = true;
					// Now interpolate between this point and the previous
					x50    = i + (i-iPrevious)*(y50-yi)/(yi-yPrevious);
				}
			}

			if(lookingFor80)
			{
				// Assume y is increasing
				if(yi > y80)
				{
					// Passed 80% point
					lookingFor80 = false;
					// Now interpolate between this point and the previous
					x80    = i + (i-iPrevious)*(y80-yi)/(yi-yPrevious);
				}
			}

			// Inactive bins do not update iPrevious, so (i-iPrevious) spans any skipped bins.
			iPrevious = i;
			yPrevious = yi;
		}

		// Now scan tail following peak
		boolean lookingFor50Falling = true;
		// The scan starts at the peak itself, whose value is never below y50 when positive.
		// iPrevious and yPrevious carry over from the rising scan.
		for(int i = iPeak; i <= iLast; i++)
		{
			if(nAvg[i] < nAvgRequired)
				continue;
			yi = ySum[i] * scaleFactor / nAvg[i];

			if(lookingFor50Falling)
			{
				// Assume y is ultimately decreasing
				if(yi < y50)
				{
					// Passed 50% point
					lookingFor50Falling = false;
					// Now interpolate between this point and the previous
					x50Falling = i + (i-iPrevious)*(y50-yi)/(yi-yPrevious);
					break;
				}
			}

			iPrevious = i;
			yPrevious = yi;
		}

		// If the tail never falls below half the peak, the width is measured to one bin past
		// iLast.
		if(lookingFor50Falling) x50Falling = iLast + 1;

		// The x values are bin indices, so multiplying by dx converts them to x units. For
		// example, x80-x20 = 2.5 bins with dx=2 gives a rise time of 5.
		peakInfo.riseTime  = dx * (x80 - x20);
		peakInfo.fwhm      = dx * (x50Falling - x50);
	}

	/**
	 * A value of -1 in any field marks a quantity that was not computed.
	 */
	private class PeakInfo
	{
		double peakAmplitude = -1;
		double riseTime      = -1;
		double fwhm          = -1;
	}

	private int    nPoints;
	private double xMin;
	private double xMax;
	private double dx;
	private double scaleFactor;

	private double x[];
	private double ySum[];
	private double nAvg[];

	/**
	 * This starts true so the first getter call builds the path.
	 */
	private boolean waveformChanged = true;
	private GeneralPath generalPath;
	private PeakInfo peakInfo;
	private double yMin;
	private double yMax;
	private double nAvgMax = 0;

	//-------------------------------------------------------------------------
	//--------------                                         ------------------
	//-------------- PUBLIC ACCESSOR METHODS FOR INTERNAL DATA ------------------
	//--------------                                         ------------------
	//-------------------------------------------------------------------------

	public double[] getXArray() { return x; }
	/**
	 * Each getter rebuilds the path, range and peak data only if the data changed since the last
	 * build.
	 */
	public GeneralPath getGeneralPath() { computePath(); return generalPath; }
	public double getYMin() { computePath(); return yMin; }
	public double getYMax() { computePath(); return yMax;}
	public double getNAvgMax() { computePath(); return nAvgMax; }
	public double getRiseTime() { computePath(); return peakInfo.riseTime; }
	public double getFWHM() { computePath(); return peakInfo.fwhm; }
	public double getPeakAmplitude() {computePath(); return peakInfo.peakAmplitude; }
}
