package com.dornero.mkgintervallibrary;

/**
 * Hide a special case type for keeping track of bearings -
 *  changes from 359.99 od 0 degrees subtract as being close.
 * <p>Currently valid bearings as returned from GPS locations
 *  are in the 0 .. 360 degree range.
 */
public class BearingCalc {
	/**
	 * Infinite starts mean that until the first calcLowHigh, low stays above high and any real
	 * value replaces them.
	 */
	double low = Double.POSITIVE_INFINITY;
	double high = Double.NEGATIVE_INFINITY;
	double prev = Double.POSITIVE_INFINITY;

	BearingCalc() {
		
	}

	BearingCalc(BearingCalc source) {
		this.low = source.low;
		this.high = source.high;
		this.prev = source.prev;
	}
	
	/**
	 * Call with successive bearings in degrees (0.0 .. 360.0) and
	 * high and low will be calculated. Circular differences > 180.0
	 * degrees are assumed to be crossing 360.0 degrees to differences less
	 * than 180 and adjusted accordingly.
	 * @param bearing
	 */
	public void calcLowHigh(double bearing) {
		// NaN and infinities are rejected here, so the unwrap loop always ends.
		if (bearing < 0.0 || bearing > 360.0
				|| Double.isInfinite(bearing) || Double.isNaN(bearing))
			throw new IllegalArgumentException("argument bearing(" +
					bearing + ") out of range - 0..360 (degrees)");
		
		// prev is infinite only before the first call; that first bearing seeds low, high and
		// prev.
		if (Double.isInfinite(prev)) {
			prev = bearing;
			high = bearing;
			low = bearing;
		} else {			
			// Unwraps across the 0/360 seam so a run stays continuous: prev 359, bearing 1 gives 1
			// - 360 = -1, so low and high can leave 0..360 (e.g. low -1, high 359).
			while (Math.abs(bearing - prev) > 180.0) {
				bearing = bearing - 360.0 * Math.signum(bearing-prev);
			}
			if (bearing > getHigh()) {
				setHigh(bearing);
			}

			if (bearing < getLow()) {
				setLow(bearing);
			}

			// prev keeps the unwrapped value, so the next bearing is compared against the
			// continued run, not the raw reading.
			prev = bearing;			
		}
	}

	/**
	 * Returns minimum bearing this instance has been called with.
	 */
	double getLow() {
		return low;
	}

	/**
	 * get maximum bearing
	 */
	double getHigh() {
		return high;
	}

	/**
	 * set minimum bearing in this instance.
	 * @param d
	 */
	void setLow(double d) {
		this.low = d;
	}

	/**
	 * set maximum bearing in this instance.
	 * @param d
	 */
	void setHigh(double d) {
		this.high = d;
	}
}
