package com.dornero.mkgintervallibrary;

import android.location.Location;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * <p>Holds stats for a collection of datapoints where trip 
 *  start is used for matching multiple measurements to
 *  intervals.
 * <p> (start, end] semantics are generally used elsewhere
 *  rather than the mathematically cleaner [start, end).
 * <p>Distances are in meters etc.
 * <p> IT IS IMPORTANT FOR EACH PRESENT/GET VALUE METHOD TO HAVE A
 * sum... COUNTERPART WHICH TAKES ANOTHER INSTANCE OF THE SAME
 * CLASS TO MERGE INTO CURRENT SUMMARY
 *
 */
public class IntervalStats {
	/** 
	 * maximum speed in this interval
	 */
	private double mMaxSpeed = 0.0;
	/**
	 * minimum speed in this interval 
	 */
	private double mMinSpeed = Double.POSITIVE_INFINITY;
	/**
	 * maximum acceleration is acceleration in this interval,
	 * - this is a negative number for braking accel
	 */	
	private double mMaxAccel = Double.NEGATIVE_INFINITY;
	/**
	 * min acceleration value in interval
	 * - measured value
	* - this is a negative number for braking accel
	 */
	private double mMinAccel = Double.POSITIVE_INFINITY;
	/**
	 * total time stopped in interval
	 */
	private long mTimeStanding = 0l;
	/**
	 * worst location accuracy seen (meters)
	 */
	private double mWorstAccuracy = 0.0;
	/**
	 * Gap with no reception between before Interval
	 */
	private long mGpsTimeGap = 0l;
	/**
	 * Measured lateral accelerations (m/s/s)
	 */
	private double mLeftTurnAccel = 0.0;
	/**
	 * Measured lateral accelerations (m/s/s)
	 */
	private double mRightTurnAccel = 0.0;
	/**
	 * Speed of previous fix
	 */
	private double mPrevSpeed = Double.NaN;
	/**
	 * bearing of previous fix
	 */
	private double mPrevBearing = Double.NaN;
	/**
	 * low and high bearings seen
	 * all measured values are 0 - 360 degrees (float)
	 */
	private BearingCalc mBearingRange = new BearingCalc();
	/**
	 * horizontal geographic distance of interval (meters)(approx)
	 *  and also overall distance
	 */
	private double mDistance = 0.0;
	/**
	 * Time of the last recorded point
	 */
	private long mEndTime = Long.MIN_VALUE;
	private double mEndLat = Double.NaN;
	private double mEndLon = Double.NaN;
	/**
	 * Start is Long.MAX_VALUE and end Long.MIN_VALUE, so the first sumStartTime or sumEndTime
	 * always takes the other's value.
	 */
	private long mStartTime = Long.MAX_VALUE;
	private double mStartLat = Double.NaN;
	private double mStartLon = Double.NaN;
	/**
	 * millis during which measurements were made
	 */
	private long mDuration = 0;
	private ObdIntervalStats mObdIntStats = new ObdIntervalStats();
	private CellIntervalStats mCellIntStats = new CellIntervalStats();

	public IntervalStats() {
		
	}

	/**
	 * Copy constructor
	 * @param source
	 */
	public IntervalStats(IntervalStats source) {
		this.mMaxSpeed = source.mMaxSpeed;
		this.mMinSpeed = source.mMinSpeed;
		this.mMaxAccel = source.mMaxAccel;
		this.mMinAccel = source.mMinAccel;
		this.mTimeStanding = source.mTimeStanding;
		this.mWorstAccuracy = source.mWorstAccuracy;
		this.mGpsTimeGap = source.mGpsTimeGap;
		this.mLeftTurnAccel = source.mLeftTurnAccel;
		this.mRightTurnAccel = source.mRightTurnAccel;
		this.mPrevSpeed = source.mPrevSpeed;
		this.mPrevBearing = source.mPrevBearing;
		// BearingCalc and the OBD and cell stats are copied, not shared, so updating the copy
		// leaves the source untouched.
		this.mBearingRange = new BearingCalc(source.mBearingRange);
		this.mEndTime = source.mEndTime;
		this.mDistance = source.mDistance;
		this.mDuration = source.mDuration;
		this.mEndLat = source.mEndLat;
		this.mEndLon = source.mEndLon;
		this.mStartTime = source.mStartTime;
		this.mStartLat = source.mStartLat;
		this.mStartLon = source.mStartLon;
		this.mObdIntStats = new ObdIntervalStats(source.mObdIntStats);
		this.mCellIntStats = new CellIntervalStats(source.mCellIntStats);
	}
	
	/**
	 *  convert meters to inches
	 * @param meters
	 * @return
	 */
	public static double metersToInches(double meters) {
		// 1 inch is 0.0254 m, so 1 m is about 39.37 in.
		return meters/.0254;
	}

	/**
	 *  convert inches to feet
	 * @param inches
	 * @return
	 */
	public static double inchesToFeet(double inches) {
		return inches/12.0;
	}
	
	/**
	 *  convert feet to miles
	 */
	public static double feetToMiles(double feet) {
		return feet/5280.0;
	}

	/**
	 * convert seconds to hours
	 * @param s seconds
	 * @return
	 */
	public static double secondsToHours(double s) {
		return s/3600.0;
	}
	
	/**
	 * convert hours to seconds
	 * @param h hour
	 * @return
	 */
	public static double hoursToSeconds(double h) {
		return 3600.0*h;
	}

	public static double metersToFeet(double meters) {
		return inchesToFeet(metersToInches(meters));
	}
	
	public static double metersToMiles(double meters) {
		return feetToMiles(metersToFeet(meters));
	}
	
	/**
	 * Initialize or re-initialize an interval
	 */
	public void initInterval(long millis, double latitude, double longitude) {
		this.mMaxSpeed = 0.0;
		this.mMinSpeed = Double.POSITIVE_INFINITY;
		this.mMaxAccel = Double.NEGATIVE_INFINITY;
		this.mMinAccel = Double.POSITIVE_INFINITY;
		this.mTimeStanding = 0l;
		this.mWorstAccuracy = 0.0;
		this.mGpsTimeGap = 0l;
		this.mLeftTurnAccel = 0.0;
		this.mRightTurnAccel = 0.0;
		this.mPrevSpeed = Double.NaN;
		this.mPrevBearing = Double.NaN;
		// A new BearingCalc is needed so the first bearing of the interval seeds low and high
		// again.
		this.mBearingRange = new BearingCalc();
		this.mDistance = 0.0;
		this.mDuration = 0;
		// Start and end both begin at the given fix, so a fresh interval has zero extent until
		// points are added.
		this.mEndTime = millis;
		this.mStartTime = millis;
		this.mEndLat = latitude;
		this.mStartLat = latitude;
		this.mEndLon = longitude;
		this.mStartLon = longitude;
		mObdIntStats.initInterval(millis);
		mCellIntStats.initInterval();
	}
	
	public double getMaxSpeed() {
		return mMaxSpeed;
	}
	public double getMinSpeed() {
		return mMinSpeed;
	}
	public double getMaxAccel() {
		return mMaxAccel;
	}
	public double getMinAccel() {
		return mMinAccel;
	}
	public long getStanding() {
		return mTimeStanding;
	}
	public double getWorstAccuracy() {
		return mWorstAccuracy;
	}
	public long getGpsTimeGap() {
		return mGpsTimeGap;
	}
	public double getLeftTurnAccel() {
		return mLeftTurnAccel;
	}
	public double getRightTurnAccel() {
		return mRightTurnAccel;
	}
	public double getDistance() {
		return mDistance;
	}
	public double getStartLat() {
		return mStartLat;
	}
	public double getStartLon() {
		return mStartLon;
	}
	public double getPrevSpeed() {
		return mPrevSpeed;
	}
	public double getEndLon() {
		return mEndLon;
	}
	public double getEndLat() {
		return mEndLat;
	}
	public double getPrevBearing() {
		return mPrevBearing;
	}
	public BearingCalc getBearingCalc() {
		return mBearingRange;
	}
	public long getEndTime() {
		return mEndTime;
	}
	public long getStartTime() {
		return mStartTime;
	}
	public long getDuration() {
		return mDuration;
	}
	public ObdIntervalStats getObdIntStats() {
		return mObdIntStats;
	}
	public CellIntervalStats getCellIntStats() {
		return mCellIntStats;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.mMaxSpeed = maxSpeed;
	}
	public void setMinSpeed(double minSpeed) {
		this.mMinSpeed = minSpeed;
	}
	public void setMaxAccel(double maxAccel) {
		this.mMaxAccel = maxAccel;
	}
	public void setMinAccel(double minAccel) {
		this.mMinAccel = minAccel;
	}
	public void setStanding(long standing) {
		this.mTimeStanding = standing;
	}
	public void setWorstAccuracy(double worstAccuracy) {
		this.mWorstAccuracy = worstAccuracy;
	}
	public void setGpsTimeGap(long gpsTimeGap) {
		this.mGpsTimeGap = gpsTimeGap;
	}
	public void setLeftTurnAccel(double leftTurnAccel) {
		this.mLeftTurnAccel = leftTurnAccel;
	}
	public void setRightTurnAccel(double rightTurnAccel) {
		this.mRightTurnAccel = rightTurnAccel;
	}
	public void setDistance(double distance) {
		this.mDistance = distance;
	}

	public double setStartLat(double startLat) {
		return this.mStartLat = startLat;
	}

	public double setStartLon(double startLon) {
		return this.mStartLon = startLon;
	}

	public long setEndTime(long endTime) {
		return this.mEndTime = endTime;
	}

	public long setStartTime(long startTime) {
		return this.mStartTime = startTime;
	}

	public long setDuration(long duration) {
		return this.mDuration = duration;
	}
	public void setPrevSpeed(double prevSpd) {
		this.mPrevSpeed = prevSpd;
	}
	public double setEndLon(double endLon) {
		return this.mEndLon = endLon;
	}
	public double setEndLat(double endLat) {
		return this.mEndLat = endLat;
	}
	public void setPrevBearing(double prevBearing) {
		this.mPrevBearing = prevBearing;
	}
	void setLowBearing(double low) {
		this.mBearingRange.setLow(low);
	}
	void setHighBearing(double high) {
		this.mBearingRange.setHigh(high);
	}
	void setObdInterval(ObdIntervalStats obdIntStats) {
		this.mObdIntStats = new ObdIntervalStats(obdIntStats);
	}

	public void cellUpdateInterval(CellType celltype, String lastBase,
			int lastSigStrength) {
		mCellIntStats.cellUpdateInterval(celltype, lastBase, lastSigStrength);		
	}	

	/**
	 * local helper presents a distance according to mPres
	 * @param mPres METRIC - km, ENGLISH/ENGLISH_NEW - miles, else meters
	 * @param dl distance in meters
	 * @return
	 */
	private String presDist(MkgPresentation mPres, double dl) {
		switch (mPres) {
		case METRIC:
			// 1500 m formats as "1.5 km"; DecimalFormat drops trailing zeros.
			return new DecimalFormat("#.###").format(dl/1000.0) + " km";
		case ENGLISH:
		case ENGLISH_NEW:
			// 1609.344 m formats as "1 miles".
			return new DecimalFormat("#.###")
					.format(metersToMiles(dl)) + " miles";
		default:
			return Double.toString(dl) + " m";
		}
	}
	
	/**
	 * get distance, controlled by units
	 * @return
	 */
	public String getPresentDistance(MkgPresentation mPres) {
		return presDist(mPres, mDistance);
	}

	/**
	 * Generic routine for presenting times: ms& s for now.
	 * @param mPres
	 * @param time - as longs, this is ms
	 * @return
	 */
	private String presTimeInterval(MkgPresentation mPres, long time) {
		switch (mPres) {
		case RAW:
			return Long.toString(time) + " ms";
		default:
			// 1234 ms formats as "1.23 s"; RAW keeps raw milliseconds.
			return new DecimalFormat("#.##")
					.format(time/1000.0) + " s";
		}
		
	}	
	
	public String getPresentGpsTimeGap(MkgPresentation mPres) {
		return presTimeInterval(mPres, mGpsTimeGap);
	}
		
	public String getPresentDuration(MkgPresentation mPres) {
		return presTimeInterval(mPres, mDuration);
	}
	
	/**
	 * local helper presents a bearing in degrees, the same for every mPres
	 * @param mPres
	 * @param br bearing in degrees
	 * @return
	 */
	private String presBearing(MkgPresentation mPres, double br) {
		// The degree sign is part of the pattern; 12.34 formats as "12.3 °". mPres has no effect.
		return new DecimalFormat("#.# \u00b0").format(br);
	}

	/**
	 * present high bearing, controlled by units
	 * @return
	 */
	public String getPresentHighBearing(MkgPresentation mPres) {
		return presBearing(mPres, mBearingRange.getHigh());
	}	
	
	/**
	 * local helper presents an acceleration according to mPres
	 * @param mPres METRIC - m / s^2, ENGLISH/ENGLISH_NEW - feet / s^2,
	 *   else unformatted m / s^2
	 * @param al acceleration in m / s^2
	 * @return
	 */
	private String presAccel(MkgPresentation mPres, double al) {
		switch (mPres) {
		case METRIC:
			return
					new DecimalFormat("#.##").format(al) + " m / s^2";
		case ENGLISH:
		case ENGLISH_NEW:
			return
					new DecimalFormat("#.##")
							.format(metersToFeet(al)) + " ft / s^2";
		default:
			return Double.toString(al) + " m / s^2";
		}
	}
	
	public String getPresentLeftAccel(MkgPresentation mPres) {
		return presAccel(mPres, mLeftTurnAccel);	
	}	
	
	public String getPresentLowBearing(MkgPresentation mPres) {
		return presBearing(mPres, mBearingRange.getLow());
	}	
	
	public String getPresentMaxAccel(MkgPresentation mPres) {
		return presAccel(mPres, mMaxAccel);
	}
	
	/**
	 * local helper presents a speed according to mPres
	 * @param mPres METRIC - km/h, ENGLISH - mph,
	 *   ENGLISH_NEW - hours/100miles, else m/s
	 * @param sp speed in m/s
	 * @return
	 */
	private String presSpeed(MkgPresentation mPres, double sp) {
		String ret = "";
		switch (mPres) {
		case METRIC:
			// m/s to km/h: 10 m/s * 3600 / 1000 = 36 km/h.
			ret = new DecimalFormat("#.###")
							.format(sp/1000.0 * 3600.0) + " km/h";
			break;
		case ENGLISH:
			ret = new DecimalFormat("#.###")
							.format(metersToMiles(sp)/secondsToHours(1.0)) + " mph";
			break;
		case ENGLISH_NEW:
			// Shows time per distance rather than speed: 100 * (1/3600) / miles per second. At 0
			// m/s this divides by zero and DecimalFormat prints infinity.
			ret = new DecimalFormat("#.###")
							.format(100.0 * secondsToHours(1.0)/metersToMiles(sp)) + " hours/100miles";
			break;
		default:
			ret = Double.toString(sp) + " m/s";
		}
		return ret;
	}	

	/**
	 * get maximum speed, controlled by units
	 * @return
	 */
	public String getPresentMaxSpeed(MkgPresentation mPres) {
		return presSpeed(mPres, mMaxSpeed);
	}	

	public String getPresentMinAccel(MkgPresentation mPres) {
		return presAccel(mPres, mMinAccel);
	}		
	
	public String getPresentMinSpeed(MkgPresentation mPres) {
		return presSpeed(mPres, mMinSpeed);	
	}	
	
	public String getPresentRightAccel(MkgPresentation mPres) {
		return presAccel(mPres, mRightTurnAccel);
	}

	public String getPresentStandingTime(MkgPresentation mPres) {
		return presTimeInterval(mPres, mTimeStanding);
	}

	public String getPresentEndLattitude(MkgPresentation mPres) {
		// Locale.US keeps '.' as the decimal separator whatever the device locale is.
		return String.format(Locale.US, "%f °", mEndLat);
	}
	
	public String getPresentEndLongitude(MkgPresentation mPres) {
		return String.format(Locale.US, "%f °", mEndLon);
	}

	public String getPresentStartLattitude(MkgPresentation mPres) {
		return String.format(Locale.US, "%f °", mStartLat);
	}
	
	public String getPresentStartLongitude(MkgPresentation mPres) {
		return String.format(Locale.US, "%f °", mStartLon);
	}

	/**
	 * present start time according to mPres
	 * @param mPres
	 * @return
	 */
	public String getPresentStartTime(MkgPresentation mPres) {
		// Uses the device's default locale and time zone; mPres has no effect.
		return DateFormat.getDateTimeInstance().format(mStartTime);
	}

	public String getPresentEndTime(MkgPresentation mPres) {
		return DateFormat.getDateTimeInstance().format(mEndTime);
	}

	public String getPresentWorstAccuracy(MkgPresentation mPres) {
		return Double.toString(mWorstAccuracy) + " m";
	}	

	void sumDuration(IntervalStats other) {
		// Duration, distance and standing time add up; max and min fields are merged by comparison
		// instead.
		this.mDuration += other.mDuration;
	}
	
	void sumDist(IntervalStats other) {
		this.mDistance += other.mDistance;
	}
		
	// for non-cumulative quantities find the max
	
	void sumGpsTimeGap(IntervalStats other) {
		// The largest gap is kept, not summed, so a summary reports the worst single gap.
		if (other.mGpsTimeGap > this.mGpsTimeGap) {
			this.mGpsTimeGap = other.mGpsTimeGap;
		} 
	}
	
	void sumHighBearing(IntervalStats other) {
		// These compare unwrapped bearings, so merged ranges can go below 0 or above 360.
		if (other.mBearingRange.getHigh() > this.mBearingRange.getHigh()) {
			this.mBearingRange.setHigh(other.mBearingRange.getHigh());
		} 
	}
	
	void sumLeftAccel(IntervalStats other) {
		if (other.mLeftTurnAccel > this.mLeftTurnAccel) {
			this.mLeftTurnAccel = other.mLeftTurnAccel;
		} 
	}
		
	void sumLowBearing(IntervalStats other) {
		if (other.mBearingRange.getLow() < this.mBearingRange.getLow()) {
			this.mBearingRange.setLow(other.mBearingRange.getLow());
		} 
	}

	void sumMaxAccel(IntervalStats other) {
		if (other.mMaxAccel > this.mMaxAccel) {
			this.mMaxAccel = other.mMaxAccel;
		} 
	}
	
		
	void sumMaxSpeed(IntervalStats other) {
		if (other.mMaxSpeed > this.mMaxSpeed) {
			this.mMaxSpeed = other.mMaxSpeed;
		} 
	}
	
	void sumMinAccel(IntervalStats other) {
		if (other.mMinAccel < this.mMinAccel) {
			this.mMinAccel = other.mMinAccel;
		} 
	}
	
	void sumMinSpeed(IntervalStats other) {
		if (other.mMinSpeed < this.mMinSpeed) {
			this.mMinSpeed = other.mMinSpeed;
		} 
	}
	
	void sumRightAccel(IntervalStats other) {
		if (other.mRightTurnAccel > this.mRightTurnAccel) {
			this.mRightTurnAccel = other.mRightTurnAccel;
		} 
	}
	
	void sumStanding(IntervalStats other) {
		this.mTimeStanding += other.mTimeStanding;
	}	

	void sumWorstAccuracy(IntervalStats other) {
		if (other.mWorstAccuracy > this.mWorstAccuracy) {
			this.mWorstAccuracy = other.mWorstAccuracy;
		} 
	}	
	
	// for non-cumulative, need to find last and take it
	void sumEndLat(IntervalStats other) {
		// sumEndTime runs first, so the test is true only when other holds the latest end time
		// seen (ties included); then its position is taken.
		sumEndTime(other);
		if (other.mEndTime >= this.mEndTime) {
				this.mEndLat = other.mEndLat;
		} 	
	}
	void sumEndLon(IntervalStats other) {
		sumEndTime(other);
		if (other.mEndTime >= this.mEndTime) {
				this.mEndLon = other.mEndLon;
		} 	
	}
	void sumStartLat(IntervalStats other) {
		// sumStartTime runs first, so only the earliest start, ties included, supplies the start
		// position.
		sumStartTime(other);
		if (other.mStartTime <= this.mStartTime) {
				this.mStartLat = other.mStartLat;
		} 	
	}
	void sumStartLon(IntervalStats other) {
		sumStartTime(other);
		if (other.mStartTime <= this.mStartTime) {
				this.mStartLon = other.mStartLon;
		} 	
	}
	void sumStartTime(IntervalStats other) {
		if (other.mStartTime < this.mStartTime) {
				this.mStartTime = other.mStartTime;
		} 	
	}	
	void sumEndTime(IntervalStats other) {
		if (other.mEndTime > this.mEndTime) {
				this.mEndTime = other.mEndTime;
		} 	
	}

	String getPresentCrowDist(MkgPresentation settingFromString) {
		double factor = 1.0;
		String units = null;
		float results[] = new float[1];

		switch (settingFromString) {
		case METRIC:
			factor = 0.001;
			units = "km";
			break;
		case ENGLISH:
		case ENGLISH_NEW:
			// Miles per meter, so 1609.344 m gives about 1.0 miles.
			factor = 0.000621371192237334;
			units = "miles";
			break;
		default:
			factor = 1.0;
			units = "m";
			break;
		}

		// Straight-line distance from start to end, not the path length in mDistance; the result
		// goes into results[0].
		Location.distanceBetween(mStartLat, mStartLon,
				mEndLat, mEndLon, results);
		// No space separates the number from the unit, e.g. "1.5km".
		return new DecimalFormat("0.0").format(factor * results[0]) + units;
	}
}
