/*
 * Collects one interval of OBD engine readings. Each decoded PID result passed to
 * UpdateObdInterval updates a min/max tracker for its quantity. MAF and manifold-pressure readings
 * also add to running sums, weighted by the last equivalence ratio and the milliseconds since the
 * previous reading of the same PID. initInterval starts a new interval but keeps the last ratio
 * and the previous-reading timestamps, and the sum* methods fold another instance into this one so
 * intervals can be combined. The getPresent* methods turn the stored raw values into text for a
 * chosen MkgPresentation.
 */
package com.dornero.mkgintervallibrary;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the state of one interval. Both constructors are package-private, so instances are only
 * created or copied from within this package.
 */
public class ObdIntervalStats {

    /**
     * Piecewise-linear efficiency in 0.5–0.8 by RPM. For example, 2250 gives (50 + 1250/2500 ×
     * 30)/100 = 0.65, and 5250 gives (80 − 1750/3500 × 30)/100 = 0.65.
     */
    public static double volumetricEfficiency(double rpm) {
        double efficiency = 0.5;
        // Below 1000 RPM, and at 7000 RPM or more, no branch assigns, so the 0.5 default is
        // returned.
        if (rpm < 1000) {
            // 50% at low rpm
        } else {
            if (rpm < 3500) {
                // 50-80%
                efficiency = (50 + ((rpm - 1000.0) / (3500.0 - 1000.0) * (80 - 50))) / 100.0;
            } else {
                if (rpm < 7000) {
                    // 80-50%
                    efficiency = (80 - ((rpm - 3500.0) / (7000.0 - 3500.0) * (80 - 50))) / 100.0;
                }
            }
        }
        return efficiency;
    }
	
    /**
     * Divisor that turns liters into gallons in every ENGLISH and ENGLISH_NEW fuel output.
     */
    private final double litersPerGallon = 3.785;
    
	private mmlLong coolantTemp = null;
    /**
     * Time of the latest RPM reading. initInterval does not clear it, so the first EV-mode span of
     * a new interval is measured from the previous interval's last RPM reading.
     */
    private long mPrevRpmTime = 0;
    /**
     * Milliseconds between consecutive RPM readings that were both zero, summed over the interval.
     */
    private long mEvmodeTime = 0;
    /**
     * Largest spacing between consecutive UpdateObdInterval calls seen in this interval.
     */
    private long mMaxObdTimeGap = 0;
    /**
     * executeTime of the last UpdateObdInterval call. Zero means no call yet in this interval, and
     * the gap check then skips the first call after a reset.
     */
    private long mLastObdExecTime = 0;
    private mmlLong rpm = null;
    private mmlLong vehSpeed = null;
    private mmlLong equivRatio = null;
    private mmlLong intakeTemp = null;
    private mmlLong maf = null;
    private mmlLong maniPress = null;
    private mmlLong ambient = null;
    private mmlLong throttle = null;
    private mmlLong relThrottle = null;
    private mmlLong fuelTrim1 = null;
    private mmlLong fuelTrim2 = null;
    /**
     * Sum of ratio × MAF × elapsed ms. Its units are the 32768 ratio scale × 0.01 g/s × ms,
     * matching the RAW label of getPresentSumMaf.
     */
    private long mSumMaf = 0;
    /**
     * Zero until the first MAF reading, which blocks accumulation for that first reading.
     */
    private long mPrevMafTime = 0;
    /**
     * Sum of RPM × ms × kPa × ratio × efficiency / kelvin, built in the manifold-pressure case of
     * UpdateObdInterval.
     */
    private long mIntervalSumMap = 0;
    /**
     * Zero until the first manifold-pressure reading. Like the other previous-reading times, it
     * survives initInterval.
     */
    private long mPrevManiTime = 0;
    /**
     * Raw status word whose top two bytes getPresentMilFaults decodes.
     */
    private long mMilFaults = 0;
    private long mFuelStatus = 0; // fuel status (two bytes) in one long integer.
    
    /**
     * Seeding the ratio matters because both the MAF and manifold sums skip a reading while the
     * last ratio is zero. With the seed, they accumulate at a ratio of 1.0 from the start.
     */
    ObdIntervalStats() {
    	
        coolantTemp = new mmlLong();
        rpm = new mmlLong();
        vehSpeed = new mmlLong();
        equivRatio = new mmlLong();
        intakeTemp = new mmlLong();
        maf = new mmlLong();
        maniPress = new mmlLong();
        ambient = new mmlLong();
        throttle = new mmlLong();
        relThrottle = new mmlLong();
        fuelTrim1 = new mmlLong();
        fuelTrim2 = new mmlLong();
        equivRatio.update(32768); // equivalence ratio of 1.0 (scaled by 32768)
    }
    
    /**
     * Builds a new mmlLong from each of copy's trackers instead of sharing the instances, then
     * copies every scalar field.
     */
    ObdIntervalStats(ObdIntervalStats copy) {
        coolantTemp = new mmlLong(copy.coolantTemp);
        rpm = new mmlLong(copy.rpm);
        vehSpeed = new mmlLong(copy.vehSpeed);
        equivRatio = new mmlLong(copy.equivRatio);
        intakeTemp = new mmlLong(copy.intakeTemp);
        maf = new mmlLong(copy.maf);
        maniPress = new mmlLong(copy.maniPress);
        ambient = new mmlLong(copy.ambient);
        throttle = new mmlLong(copy.throttle);
        relThrottle = new mmlLong(copy.relThrottle);
        fuelTrim1 = new mmlLong(copy.fuelTrim1);
        fuelTrim2 = new mmlLong(copy.fuelTrim2);
        mPrevRpmTime = copy.mPrevRpmTime;
        mEvmodeTime = copy.mEvmodeTime;
        mMaxObdTimeGap = copy.mMaxObdTimeGap;
        mLastObdExecTime = copy.mLastObdExecTime;
        mSumMaf = copy.mSumMaf;
        mPrevMafTime = copy.mPrevMafTime;
        mIntervalSumMap = copy.mIntervalSumMap;
        mPrevManiTime = copy.mPrevManiTime;
        mMilFaults = copy.mMilFaults;
        mFuelStatus = copy.mFuelStatus;
    }
    
    /**
     * Resets the trackers and the per-interval totals. The timeMillis argument is not read.
     */
    void initInterval(long timeMillis) {
        // Read before the tracker is reset, because equivRatio.initInterval would otherwise lose
        // it.
        long ratio = equivRatio.getLast();
        coolantTemp.initInterval();
        rpm.initInterval();
        vehSpeed.initInterval();
        equivRatio.initInterval();
        // The ratio carries over, so MAF and MAP sums go on with the latest one until a new
        // reading arrives, as they do before the first.
        equivRatio.update(ratio);
        intakeTemp.initInterval();
        maf.initInterval();
        maniPress.initInterval();
        ambient.initInterval();
        throttle.initInterval();
        relThrottle.initInterval();
        fuelTrim1.initInterval();
        fuelTrim2.initInterval();
        // Only totals and flags are zeroed. mPrevRpmTime, mPrevMafTime and mPrevManiTime are kept,
        // so the first MAF or manifold reading of the new interval adds the time since the last
        // reading of the previous interval.
        mEvmodeTime = 0;
        mMaxObdTimeGap = 0;
        // Clearing this makes the first call of the new interval record its time without measuring
        // a gap across the reset.
        mLastObdExecTime = 0;
        mSumMaf = 0;
        mIntervalSumMap = 0;
        mMilFaults = 0;
        mFuelStatus = 0;
    }
    
    public long getMinCoolantTemp() {
    	return coolantTemp.getMin();
    }
    
    public long getMaxCoolantTemp() {
    	return coolantTemp.max;
    }
    
    public long getMinRpm() {
    	return rpm.getMin();
    }
    
    public long getMaxRpm() {
        return rpm.getMax();
    }
  
    public long getEvmodeTime() {
    	return mEvmodeTime;
    }
    
    /**
     * Returns the latest raw RPM value, which getPresentRpm treats as four times the engine RPM.
     */
    public long getPrevRpm() {
    	return rpm.getLast();
    }
    
    public long getPrevRpmTime() {
    	return mPrevRpmTime;
    }
    
    public long getObdTimeGap() {
    	return mMaxObdTimeGap;
    }
    
    public long getLastObdExecTime() {
    	return mLastObdExecTime;
    }
    
    public long getMinVehSpeed() {
    	return vehSpeed.getMin();
    }
    
    public long getMaxVehSpeed() {
    	return vehSpeed.getMax();
    }
    
    public long getMaxEquivRatio() {
    	return equivRatio.getMax();
    }
    
    public long getMaxIntakeTemp() {
    	return intakeTemp.getMax();
    }
    
    public long getMaxMaf() {
    	return maf.getMax();
    }
    
    public long getMaxManiPress() {
    	return maniPress.getMax();
    }
    
    public long getMinEquivRatio() {
    	return equivRatio.getMin();
    }
    
    public long getMinIntakeTemp() {
    	return intakeTemp.getMin();
    }
    
    public long getMinMaf() {
    	return maf.getMin();
    }
    
    public long getMinManiPress() {
    	return maniPress.getMin();
    }
    
    public long getSumMaf() {
    	return mSumMaf;
    }
    
    public long getMaxAmbient() {
    	return ambient.getMax();
    }
    
    public long getMinAmbient() {
      return ambient.getMin();
    }
    
    long getMinThrottle() {
    	return throttle.getMin();
    }
    
    long getMaxThrottle() {
    	return throttle.getMax();
    }
    
    long getMinRelThrottle() {
    	return relThrottle.getMin();
    }
    
    long getMaxRelThrottle() {
  	return relThrottle.getMax();
    }
    
    long getMinFuelTrim1() {
    	return fuelTrim1.getMin();
    }
    
    long getMinFuelTrim2() {
    	return fuelTrim2.getMin();
    }
    
    long getMaxFuelTrim1() {
    	return fuelTrim1.getMax();
    }
    
    long getMaxFuelTrim2() {
    	return fuelTrim2.getMax();
    }

    public long getIntervalMap() {
    	return mIntervalSumMap;
    }
    
    long getMilFaults() {
    	return mMilFaults;
    }
    
    long getFuelStatus() {
    	return mFuelStatus;
    }

    public void setCoolantTemp(long value) {
    	coolantTemp.update(value);
    }
    
    public void setRpm(long value) {
    	rpm.update(value);
    }
    
    public void setEvmodeTime(long value) {
    	mEvmodeTime = value;
    }
    
    void setPrevRpmTime(long timeMillis) {
    	mPrevRpmTime = timeMillis;
    }
    
    public void setObdTimeGap(long value) {
    	mMaxObdTimeGap = value;
    }
    
    public void setLastObdExecTime(long executeTime) {
    	mLastObdExecTime = executeTime;
    }
    
    public void setVehSpeed(long value) {
    	vehSpeed.update(value);
    }
    
    public void setEquivRatio(long value) {
    	equivRatio.update(value);
    }
    
    public void setIntakeTemp(long value) {
    	intakeTemp.update(value);
    }
    
    public void setMaf(long value) {
    	maf.update(value);
    }
    
    public void setManiPress(long value) {
    	maniPress.update(value);
    }
    
    public void setSumMaf(long value) {
    	mSumMaf = value;
    }
    
    public void setAmbient(long value) {
    	ambient.update(value);
    }
    
    /**
     * The Long argument is unboxed on assignment, so a null argument throws NullPointerException.
     */
    public void setIntervalMap(Long valueLong) {
    	mIntervalSumMap = valueLong;
    }
    
    void setThrottle(long throttleValue) {
    	throttle.update(throttleValue);
    }
    
    void setRelThrottle(long throttleValue) {
    	relThrottle.update(throttleValue);
    }
    
    void setFuelTrim1(long fuelTrim) {	
    	fuelTrim1.update(fuelTrim);
    }
    
    void setFuelTrim2(long fuelTrim) {	
    	fuelTrim2.update(fuelTrim);
    }
    
    private void setPrevManiTime(long executeTime) {
    	mPrevManiTime = executeTime;
    }
    
    private void setPrevMafTime(long executeTime) {
    	mPrevMafTime = executeTime;
    }
    
    void setMilFaults(long faults) {
    	mMilFaults = faults;
    }
    
    /**
     * Because bits are ORed in, a loop mode reported once stays set until initInterval zeroes the
     * field.
     */
    void  setFuelStatus(long status) {
    	mFuelStatus |= status; // accumulate status bits
    }
   
    /**
     * RAW shows whole milliseconds. Every other presentation shows seconds to at most two
     * decimals; for example, 1234 ms becomes "1.23 seconds".
     */
    private String getPresentTimeInterval(long millis, MkgPresentation pres) {
    	String returnString = null;
    	switch (pres) {
    		case METRIC:
    	    case ENGLISH:
    	    case ENGLISH_NEW:
    	    default:
    	       returnString  = new DecimalFormat("#.##").format(((double) millis) / 1000.0) + " seconds";
    	       break;
    	   case RAW:
    	       returnString  = Long.toString(millis) + " ms";
    	       break;
    	}
        return returnString;
    }
    
    public String getPresentEvmodeTime(MkgPresentation pres) {
    	return getPresentTimeInterval(mEvmodeTime, pres);
    }

    /**
     * Raw values carry a +40 offset, so 90 becomes "50 C" in METRIC and (50 × 9/5 + 32) = "122 °F"
     * in ENGLISH and ENGLISH_NEW.
     */
    private String getPresentTemperature(long value, MkgPresentation pres) {
        String returnString = null;
        switch (pres) {
        case METRIC:
            returnString = Long.toString(value - 40) + " C";
            break;
        case ENGLISH:
        case ENGLISH_NEW:
            DecimalFormat df = new DecimalFormat("#.#");
            returnString = df.format((value - 40) * 9.0 / 5.0 + 32.0) + " \u00B0F";
            break;
        case RAW:
            returnString = Long.toString(value) + " C + 40";
            break;
        }
        return returnString;
    }

	public String getPresentMaxCoolant(MkgPresentation pres) {
	    return  getPresentTemperature(coolantTemp.getMax(), pres);
	}

	public String getPresentMinCoolant(MkgPresentation pres) {
	    return getPresentTemperature(coolantTemp.getMin(), pres);
	}
	
	public String getPresentMaxAmbient(MkgPresentation pres) {
	    return getPresentTemperature(ambient.getMax(), pres);
	}
	
	public String getPresentMinAmbient(MkgPresentation pres) {
	    return getPresentTemperature(ambient.getMin(), pres);
	}
	
    /**
     * A raw 0–255 value divided by 2.56 gives a percentage; for example, 128 becomes "50.00%".
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    String getPresentThrottle(long value, MkgPresentation pres) {
    	String returnString = null;
    	switch (pres) {
    	    case METRIC:
    	    case ENGLISH:
    	    case ENGLISH_NEW:
    	    default:
    	        returnString  = String.format(Locale.US, "%1.2f", value / 2.56f) + "%";
    	        break;
    	    case RAW:
    	        returnString  = Long.toString(value);
    	        break;
    	}
    	return returnString;
    }
    
    String getPresentMinThrottle(MkgPresentation pres) {
    	return getPresentThrottle(throttle.getMin(), pres);
    }
    
    String getPresentMaxThrottle(MkgPresentation pres) {
    	return getPresentThrottle(throttle.getMax(), pres);
    }
    
    String getPresentMinRelThrottle(MkgPresentation pres) {
    	return getPresentThrottle(relThrottle.getMin(), pres);
    }
    
    String getPresentMaxRelThrottle(MkgPresentation pres) {
    	return getPresentThrottle(relThrottle.getMax(), pres);
    }
    
    /**
     * Integer division by 4 drops any remainder; for example, a raw 3001 shows as "750 RPM".
     */
    private String getPresentRpm(long rpm, MkgPresentation pres) {
        String returnString = null;
        switch (pres) {
        case METRIC:
        case ENGLISH:
        case ENGLISH_NEW:
        default:
            returnString = Long.toString(rpm / 4) + " RPM";
            break;
        case RAW:
            returnString = Long.toString(rpm) + " RPM x 4";
            break;
        }
        return returnString;
    }

	public String getPresentMaxRpm(MkgPresentation pres) {
	    return getPresentRpm(rpm.getMax(), pres);
	}

	public String getPresentMinRpm(MkgPresentation pres) {
	    return getPresentRpm(rpm.getMin(), pres);
	}
    
    /**
     * speed × 1000 turns km/h into meters per hour, which metersToMiles makes into miles per hour.
     * ENGLISH_NEW inverts that into hours per 100 miles, so 100 km/h gives 100 / 62.1… ≈ 1.6.
     */
    private String getPresentVehSpeed(long speed, MkgPresentation pres) {
        String returnString = null;
        switch (pres) {
        case METRIC:
            returnString = Long.toString(speed) + " km/h";
            break;
        case ENGLISH:
            DecimalFormat df = new DecimalFormat("#.#");
            returnString = df.format(IntervalStats.metersToMiles(speed * 1000)) + " MPH";
            break;
        case ENGLISH_NEW:
        	returnString = new DecimalFormat("#.#").format(100.0 / IntervalStats.metersToMiles(speed * 1000)) + " hours / 100 miles";
        	break;
        case RAW:
        default:
            returnString = Long.toString(speed) + " km/h";
            break;
        }
        return returnString;
    }

    public String getPresentMinVehSpeed(MkgPresentation pres) {
		return getPresentVehSpeed(vehSpeed.getMin(), pres);
	}

	public String getPresentMaxVehSpeed(MkgPresentation pres) {
		return getPresentVehSpeed(vehSpeed.getMax(), pres);
	}
    
	public String getPresentObdTimeGap(MkgPresentation pres) {
		return getPresentTimeInterval(mMaxObdTimeGap , pres);
	}
	
    /**
     * The ratio is stored scaled by 32768, so 32768 shows as "1" and 36045 as "1.1". The
     * presentation is ignored by the callers below.
     */
    private String getPresentEquivRatio(long ratio) {
        DecimalFormat df = new DecimalFormat("#.##");
        return  df.format(ratio / 32768.0);
    }

	public String getPresentMaxEquivRatio(MkgPresentation pres) {
		return getPresentEquivRatio(equivRatio.getMax());
	}

	public String getPresentMinEquivRatio(MkgPresentation pres) {
		return getPresentEquivRatio(equivRatio.getMin());
	}
	
	public String getPresentMaxIntakeTemp(MkgPresentation pres) {
		return getPresentTemperature(intakeTemp.getMax(), pres);
	}
	
    public String getPresentMinIntakeTemp(MkgPresentation pres) {
    	return getPresentTemperature(intakeTemp.getMin(), pres);
    }
    
    /**
     * MAF is stored in 0.01 g/s units, so 500 shows as "5 g/s".
     */
    private String getPresentMaf(long maf) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(maf / 100.0) + " g/s";
    }
    
    public String getPresentMaxMaf(MkgPresentation pres) {
    	return getPresentMaf(maf.getMax());
    }
    
    public String getPresentMinMaf(MkgPresentation pres) {
    	return getPresentMaf(maf.getMin());
    }
    
    /**
     * Divides out the 100 (0.01 g/s), 1000 (ms) and 32768 (ratio) scales to get grams, then
     * divides by 10804.5 for the value reported as liters. For example, ratio 32768, MAF 500 and
     * 1000 ms add 16,384,000,000, which is 5 g before the last division.
     */
    private double getPresentSumMafLiters() {
        return mSumMaf / 10804.5 / 32768.0 / 1000.0 / 100.0;
    }
    
    /**
     * Here distance is only the liters-to-gallons factor: 1.0 for METRIC, 1/3.785 for the English
     * presentations.
     */
    public String getPresentSumMaf(MkgPresentation pres) {
    	String returnString = null;
    	double distance = 1.0;
    	String units = " l";
    	switch (pres) {
            case METRIC:
                returnString = new DecimalFormat("#.####").format(getPresentSumMafLiters()) + 
                    units;
                break;
            case ENGLISH:
            case ENGLISH_NEW:
                distance = 1.0 / litersPerGallon;
                units = " gal";
                returnString = new DecimalFormat("#.####").format(getPresentSumMafLiters() * distance) + 
                    units;
                break;
            case RAW:
            default:
                returnString = Long.toString(mSumMaf) + " g * 32768 * 1000 * 100";
        }
        return returnString;
    }
    
    /**
     * distance is in meters. METRIC scales liters per meter by 100 × 1000 to liters per 100 km;
     * for example, 5 l over 50,000 m gives 10. ENGLISH gives miles per gallon and ENGLISH_NEW
     * gives gallons per 100 miles.
     */
    String getPresentMafMileage(MkgPresentation pres, double distance) {
    	String returnString = null;
    	switch (pres) {
    	case METRIC:
    		returnString = (new DecimalFormat("#.##")).format((getPresentSumMafLiters() / distance) * 100.0 * 1000.0) + 
    			    " liters / 100km";
    		break;
        case ENGLISH:
            returnString = new DecimalFormat("#.#")
           	           .format(IntervalStats.metersToMiles(distance) / (getPresentSumMafLiters() / litersPerGallon)) + " MPG";
            break;
        case ENGLISH_NEW:
            returnString = (new DecimalFormat("#.##")).format(
               	           (getPresentSumMafLiters() / litersPerGallon) / 
            	            IntervalStats.metersToMiles(distance) * 100.0) + " gal/100miles";
    	    break;
    	case RAW:
    	default:
    		returnString ="(" + getPresentSumMafLiters() + " / " + distance + ") liters / meter";
    		break;
    	}
    	return returnString;
    }
    
    /**
     * Manifold pressure is shown as stored, in kPa.
     */
    private String getPresentManiPres(long pressure) {
    	return Long.toString(pressure) + " kPa";
    }
    
    public String getPresentMaxManiPres(MkgPresentation pres) {
    	return getPresentManiPres(maniPress.getMax());
    }
    
    public String getPresentMinManiPres(MkgPresentation pres) {
    	return getPresentManiPres(maniPress.getMin());
    }
    
    /**
     * Removes the ratio scale and the other fixed factors from the manifold sum. The result is per
     * liter of engine displacement, which is why every output from it is labelled as multiplied or
     * divided by Engine Displacement.
     */
    private double getPresentSumMapLiters() {
        double displacementLiters = (mIntervalSumMap * 28.97 / 10804.5 / 8.31446 / 32768.0 / 1000.0 / 60.0 / 4.0 / 2.0);
        return displacementLiters;
    }
    
    public String getPresentIntervalMap(MkgPresentation pres) {
    	String returnString = null;
    	double displacementScale = 1.0; // liters unless English units are requested
    	String units = "l";
    	switch (pres) {
    	case RAW:
    		returnString = Long.toString(mIntervalSumMap) + 
    	                "manifold press * rpm * vol. eff. / intake air temp (K)";
    		break;
    	case ENGLISH:
    	// No break here: the English cases set the gallon scale and units, then fall through to
    	// share the METRIC formatting below.
    	case ENGLISH_NEW:
    		displacementScale = 1.0 / litersPerGallon;
    		units = "gal";
    	case METRIC:
    	default:
    		returnString = new DecimalFormat("#.####").format(getPresentSumMapLiters() *
    			    (displacementScale)) + units + " * Engine Displacement";
    	}
    	return returnString;
    }

    /**
     * Same three unit formulas as getPresentMafMileage, applied to the manifold-derived amount
     * instead of the MAF one. distance is again in meters.
     */
    public String getPresentMapMileage(MkgPresentation pres, double distance) {
    	String returnString = null;
    	switch (pres) {
    	case METRIC:
    		returnString = (new DecimalFormat("#.##")).format((getPresentSumMapLiters() / distance) * 100.0 * 1000.0) + 
    			    " liters / 100km * Engine Displacement";
    		break;
    	case ENGLISH:
    		returnString = new DecimalFormat("#.#")
         	           .format(IntervalStats.metersToMiles(distance) / (getPresentSumMapLiters() / litersPerGallon)) + " MPG / Engine Displacement";
            break;
    	case ENGLISH_NEW:
    	   returnString = (new DecimalFormat("#.##")).format(
    		               (getPresentSumMapLiters() / litersPerGallon) / 
    	                    IntervalStats.metersToMiles(distance) * 100.0) + " gal/100miles * Engine Displacement";
    	   break;
    	case RAW:
    	default:
    		returnString ="(" + getPresentSumMapLiters() + " / " + distance + ") liters / meter * Engine Displacement";
    		break;
    	}
    	return returnString;
    }
    
    /**
     * The raw byte is centred on 128, so 128 shows as 0 %, 192 as 50 % and 64 as −50 %.
     */
    private String getPresentFuelTrim(long fuelTrim) {
    	return (new DecimalFormat("#.#").format((fuelTrim - 128) * 100.0f / 128.0f)) + " %";
    }
    
    public String getPresentMaxFuelTrim1(MkgPresentation pres) {
    	return getPresentFuelTrim(fuelTrim1.getMax());
    }
    
    public String getPresentMaxFuelTrim2(MkgPresentation pres) {
    	return getPresentFuelTrim(fuelTrim2.getMax());
    }
    
    public String getPresentMinFuelTrim1(MkgPresentation pres) {
    	return getPresentFuelTrim(fuelTrim1.getMin());
    }
    
    public String getPresentMinFuelTrim2(MkgPresentation pres) {
    	return getPresentFuelTrim(fuelTrim2.getMin());
    }
    
    /**
     * Each set mode bit adds a label, and the labels are joined with ", ". For example, 0x0200
     * gives "Closed Loop": the low byte is zero so no headers are added, and bit 2 of the high
     * byte is set.
     */
    public String getPresentFuelStatus(MkgPresentation pres) {
    	List<String> output = new ArrayList<String>();
    	
    	// Bits 8–15 hold the system 1 modes and bits 0–7 the system 2 modes. mFuelStatus is packed
    	// in this layout.
    	int aField = (int) (mFuelStatus >>> 8) & 0xFF;
    	int bField = (int) (mFuelStatus & 0xFF);
    	if (bField != 0)
    	    output.add("System 1:");
    	if ((aField & 1) != 0) // system 1
    		output.add("Open Loop insuff. eng. temp.");
        if ((aField & 2) != 0) // system 1
        	output.add("Closed Loop");
        if ((aField & 4) != 0) // system 1
        	output.add("Open Loop load or deccel.");
        if ((aField & 8) != 0) // system 1
        	output.add("Open Loop sys. fail");
        if ((aField & 16) != 0) // system 1
        	output.add("Closed Loop w/ fault.");
        if (bField != 0)
            output.add("System 2:");
        if (bField != 0 && (bField & 1) != 0) // system 2
        	output.add("Open Loop insuff. eng. temp.");
        if (bField != 0 && (bField & 2) != 0) // system 2
        	output.add("Closed Loop");
        if (bField != 0 && (bField & 4) != 0) // system 2
        	output.add("Open Loop load or deccel.");
        if (bField != 0 && (bField & 8) != 0) // system 2
        	output.add("Open Loop sys. fail");
        if (bField != 0 && (bField & 16) != 0) // system 2
        	output.add("Closed Loop w/ fault.");
        return TextUtils.join(", ", output);
    }
    
    /**
     * Decodes the top two bytes into space-joined words. For example, 0x83070000 gives "MIL on, 3
     * codes Spark ignition. Misfire test: pass Fuel System test: pass Components test: pass".
     */
    public String getPresentMilFaults(MkgPresentation pres) {
        List<String> output = new ArrayList<String>();
        
        // The cast applies before the shift, and the unsigned shift then leaves only the top byte,
        // 0–255, even when bit 31 is set.
        int aField = (int) mMilFaults >>> 24;
        int bField = (int)(mMilFaults >>> 16) & 0xFF;
        int cField = (int)(mMilFaults >>> 8) & 0xFF;
        int dField = (int) (mMilFaults & 0xFF);
        
        // Bit 0x80 of the top byte is the lamp flag, and its low seven bits are the code count.
        if ((aField & 0x80) == 0) {
        	output.add("No MIL light.");
        } else {
        	output.add("MIL on,");
        	// DTC count is 7 bit
        	output.add(Integer.toString(aField & 0x7F));
        	output.add("codes");
        }
        
        // In the second byte, bits 1, 2 and 4 say whether each test is present, and bits 0x10,
        // 0x20 and 0x40 say whether it failed.
        if ((bField & 8) == 0) {
        	output.add("Spark ignition.");
        } else {
        	output.add("Compression ignition.");
        }
        if ((bField & 1) != 0) {
        	output.add("Misfire test:");
        	if ((bField & 0x10) == 0) {
        		output.add("pass");
        	} else {
        		output.add("fail");
        	}
        }
        if ((bField & 2) != 0) {
        	output.add("Fuel System test:");
        	if ((bField & 0x20) == 0) {
        		output.add("pass");
        	} else {
        		output.add("fail");
        	}
        }
        if ((bField & 4) != 0) {
        	output.add("Components test:");
        	if ((bField & 0x40) == 0) {
        		output.add("pass");
        	} else {
        		output.add("fail");
        	}
        }
        return TextUtils.join(" ", output);
    }

    /**
     * Adds another interval's EV-mode time. With the other sum methods this merges one interval
     * into a running total: counters and integrals add, peaks take the larger value, and flags are
     * ORed.
     */
    public void sumEvmodeTime(ObdIntervalStats input) {
        mEvmodeTime += input.mEvmodeTime;
    }

    void sumCoolant(ObdIntervalStats input) {
        coolantTemp.sumMml(input.coolantTemp);
    }
    
    void sumRpm(ObdIntervalStats input) {
        rpm.sumMml(input.rpm);
    }

    /**
     * Keeps the larger of the two largest gaps rather than adding them.
     */
    void sumMaxObdTimeGap(ObdIntervalStats input) {
        if (input.mMaxObdTimeGap > mMaxObdTimeGap) mMaxObdTimeGap = input.mMaxObdTimeGap;
    }

    void sumVehSpeed(ObdIntervalStats input) {
        vehSpeed.sumMml(input.vehSpeed);
    }
    
    void sumIntakeTemp(ObdIntervalStats input) {
        intakeTemp.sumMml(input.intakeTemp);
    }
    
    void sumEquivRatio(ObdIntervalStats input) {
        equivRatio.sumMml(input.equivRatio);
    }

    void sumMaf(ObdIntervalStats input) {
        maf.sumMml(input.maf);
    }
    
    void sumManiPress(ObdIntervalStats input) {
        maniPress.sumMml(input.maniPress);
    }
    
    void sumSumMaf(ObdIntervalStats input) {
        mSumMaf += input.mSumMaf; // accumulate the value, same as time.
    }
    
    public void sumIntervalMap(ObdIntervalStats input) {
        mIntervalSumMap += input.mIntervalSumMap;
    }

    public void sumAmbient(ObdIntervalStats input) {
        ambient.sumMml(input.ambient);
    }

    void sumThrottle(ObdIntervalStats input) {
        throttle.sumMml(input.throttle);
    }
    
    void sumRelThrottle(ObdIntervalStats input) {
        relThrottle.sumMml(input.relThrottle);
    }
    
    void sumFuelTrim1(ObdIntervalStats input) {
    	fuelTrim1.sumMml(input.fuelTrim1);
    }
    
    void sumFuelTrim2(ObdIntervalStats input) {
    	fuelTrim2.sumMml(input.fuelTrim2);
    }
    
    /**
     * Keeps the numerically larger raw word from the two instances, not a bitwise merge of the
     * two.
     */
    void sumNumMilFaults(ObdIntervalStats input) {
    	if (mMilFaults < input.mMilFaults) mMilFaults = input.mMilFaults;
    }
    
    /**
     * ORs the mode bits, so the merged status lists every mode seen in either interval.
     */
    void sumFuelStatus(ObdIntervalStats input) {
    	mFuelStatus |= input.mFuelStatus;
    }
    
    /**
     * Make the given temperature into kelvin.
     * @param intakeTemp {long}
     * @return kelvin {long}
     */
    private long toKelvin(long intakeTemp) {
        // For example, a raw 65 (25 C) gives 298.
        return intakeTemp - 40 + 273;
    }

    /**
     * Dispatches one result by PID. Each case acts only when the value is a Long, so a result with
     * any other value type changes nothing but the timing fields below. Because the MAF and
     * manifold sums read the last ratio, RPM and intake temperature, readings of those PIDs must
     * arrive earlier to take effect.
     */
    public void UpdateObdInterval(ObdResult result, long executeTime) {
        switch (result.getResultPid()) {
        case PID_VEH_SPEED:
            if (result.getPidValue() instanceof Long) {
                long speed = (Long)result.getPidValue();
                this.setVehSpeed(speed);
            }
            break;

        case PID_MANI_AIR_PRESS:
            // in kPa
            if (result.getPidValue() instanceof Long) {
                long temp = (Long)result.getPidValue();
                // The four long factors are multiplied in long arithmetic before the double
                // efficiency enters, and += casts the final double back to long, dropping the
                // fraction.
                if (mPrevManiTime != 0 && equivRatio.getLast() != 0 && intakeTemp.getLast() != Long.MIN_VALUE && this.getPrevRpm() > 0) {
                    // Accumulates RPM x elapsed ms x kPa x equivalence ratio x volumetric
                    // efficiency / intake kelvin for the time since the previous manifold reading,
                    // using the RPM, ratio and intake temperature seen most recently. Skipped on
                    // the first reading (no previous time), when the ratio or last RPM is zero, or
                    // when no RPM or intake temperature has arrived in this interval, which the
                    // code detects by Long.MIN_VALUE as the last value. RPM here is the raw
                    // value, so it is divided by 4 before the efficiency lookup.
                    this.mIntervalSumMap +=
                        this.getPrevRpm() *    // RPM
                        (executeTime - mPrevManiTime) * // elapsed ms
                        temp *  // Pressure
                        equivRatio.getLast() *    // Equivalence Ratio
                        ObdIntervalStats.volumetricEfficiency(this.getPrevRpm() / 4) /  // Volumetric Efficiency
                        toKelvin(intakeTemp.getLast());
                }
                // Stored only after the sum, so the step above uses the previous reading's time;
                // storing first would make the elapsed time zero.
                this.setManiPress(temp);
                this.setPrevManiTime(executeTime);
            }
            break;
            
        case PID_MAF:
            // 0.01 g/s
            if (result.getPidValue() instanceof Long) {
                long maf = (Long)result.getPidValue();
                // Skips the first MAF reading, when no previous time exists, and any reading while
                // the last ratio is zero.
                if (mPrevMafTime != 0 && equivRatio.getLast() != 0) {
                    // For example, ratio 32768, MAF 500 (5 g/s) and 1000 ms since the last reading
                    // add 16,384,000,000.
                    mSumMaf +=  equivRatio.getLast() *    // Equiv Ratio
                      maf *   // air flow
                      (executeTime - mPrevMafTime); // milliseconds since last MAF reading
                }
                // Stored after the sum for the same reason as the manifold case: the elapsed time
                // must use the previous MAF timestamp.
                this.setMaf(maf);
                this.setPrevMafTime(executeTime);
            }
            break;

        case PID_INTAKE_TEMP:
            if (result.getPidValue() instanceof Long) {
                long temp = (Long)result.getPidValue();
                this.setIntakeTemp(temp);
            }
            break;
            
        case PID_CMD_EQUIV_RATIO:
            if (result.getPidValue() instanceof Long) {
                long temp = (Long)result.getPidValue();
                this.setEquivRatio(temp);
            }
            break;

        case PID_RPM:
            // RPMs
            if (result.getPidValue() instanceof Long) {
                long temp = (Long)result.getPidValue();
                // Time is counted only when both this reading and the previous one are zero. The
                // span then runs from the previous RPM reading to this one.
                if (temp == 0 && this.getPrevRpm() == 0) {
                    this.setEvmodeTime(this.getEvmodeTime() + (executeTime - this.getPrevRpmTime()));
                }
                this.setRpm(temp);
                this.setPrevRpmTime(executeTime);
            }
            break;

        case PID_THROTTLE:
            if (result.getPidValue() instanceof Long) {
                long throt = (Long)result.getPidValue();
                this.setThrottle(throt);
            }
            break;

        case PID_REL_THROTTLE:
            if (result.getPidValue() instanceof Long) {
                long throt = (Long)result.getPidValue();
                this.setRelThrottle(throt);
            }
            break;

        case PID_COOLANT_TEMP:
            if (result.getPidValue() instanceof Long) {
                long temp = (Long)result.getPidValue();
                this.setCoolantTemp(temp);
            }
            break;
        case PID_MILSTAT:
        	if (result.getPidValue() instanceof Long) {
        	   this.setMilFaults((Long) result.getPidValue());
        	}
        	break;
        case PID_AMBIENT:
            if (result.getPidValue() instanceof Long) {
                long ambient = (Long)result.getPidValue();
                this.setAmbient(ambient);
            }
            break;
        case PID_FUELSTATUS:
        	if (result.getPidValue() instanceof Long) {
        		this.setFuelStatus((Long) result.getPidValue());
        	}
        	break;
        case PID_FUEL_TRIMB1:
        	if (result.getPidValue() instanceof Long) {
        		long temp = (Long) result.getPidValue();
        		this.setFuelTrim1(temp);
        	}
        	break;
        case PID_FUEL_TRIMB2:
        	if (result.getPidValue() instanceof Long) {
        		long temp = (Long) result.getPidValue();
        		this.setFuelTrim2(temp);
        	}
        	break;
        default:
        	break;
        }
        // Runs for every PID, including unknown ones. A gap is recorded only when both this time
        // and the previous time are nonzero, so the first call of an interval just stores its
        // time.
        if (executeTime != 0 &&
            this.getLastObdExecTime() != 0 &&
            executeTime - this.getLastObdExecTime() > this.getObdTimeGap()) {
            this.setObdTimeGap(executeTime - this.getLastObdExecTime());
        }
        this.setLastObdExecTime(executeTime);
    }

}
