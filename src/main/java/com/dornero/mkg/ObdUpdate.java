/*
 * Turns each decoded OBD reading into cached engine state, fuel-use figures and formatted
 * dashboard values. updateObdResult first forwards the reading to the statistics sink and then
 * updates the field for that PID. When a MAF reading arrives, or a manifold-pressure reading on a
 * MAP-only car, it recomputes fuel rate and trip totals. Last, it formats every configured display
 * slot that the current display map ties to this PID. A static bitmap of supported PIDs is shared
 * by all instances, and until support data is recorded every PID counts as supported; the display
 * map stays null, so nothing is shown, until a PID_SUPPORT0 reply is handled.
 */
package com.dornero.mkg;

import android.graphics.Color;
import android.util.Log;

import com.dornero.mkgintervallibrary.ObdIntervalStats;
import com.dornero.mkgintervallibrary.ObdResult;
import com.dornero.mkgintervallibrary.ObdResultPids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ObdUpdate implements ObdUpdates {
    static final double litersPerGallon = 3.785;
    private final double toLitersPetrol = 10804.5;
    /**
     * Divided by 1000 this gives kilometres per mile (1.609344), the factor lpckmToGpcm relies on.
     */
    private static final double metersPerMile = 1609.3439999999998;
    private static final String TAG = ObdUpdate.class.getName();
    /**
     * While false, getPidSupported reports every PID as supported.
     */
    private static boolean obdSupportInitialized = false;
    /**
     * Eight 32-bit words cover PIDs 1 to 256: PID p lives in word (p-1)/32 at bit 31-(p-1)%32, so
     * PID 1 is the top bit of word 0 and PID 33 the top bit of word 1.
     */
    private static int[] obdSupported = new int[8];
    List<String> fuelTrimVal = new ArrayList<String>();
    private MkgPocStatUpdates statUpdates = null;
    private List<DisplayList> toDisplay = null;
    private MkgStatDisplay statDisplay = null;
    private Map<DisplayList, List<ObdResultPids>> mDisplayMap = null;

    private long mLatestKph = 0;
    /**
     * Raw commanded equivalence ratio; dividing by cmdEquivRatioBase gives the ratio, so the
     * starting 32768 means 1.0 until a reading arrives.
     */
    private long cmdEquivRatio = 32768;
    private double cmdEquivRatioBase = 32768.;
    /**
     * Raw RPM reading as received; displays divide it by 4, and a zero value forces MAF to zero.
     */
    private long mRpm4 = 0;
    /**
     * Kelvin, used only by the manifold-pressure MAF estimate.
     */
    private double mIntakeAirTempK = 0.0;
    /**
     * 100 times the value the EFF display shows, either read directly or estimated from manifold
     * pressure.
     */
    private long mMaf = 0;
    /**
     * Zero means no fuel-integration step yet, so the first MAF reading only records its time.
     */
    private long mPrevMafTime = 0;
    /**
     * Unscaled running integral of mMaf times raw equivalence ratio times elapsed time;
     * mTripLiters is derived from it.
     */
    private long mSumMaf = 0;
    private MafMapSupported mMafMapSupported = MafMapSupported.UNKNOWN;
    /**
     * Baselines captured at warm-up; both stay 0 before it, so warm figures equal trip figures
     * until then.
     */
    private double mWarmStartLiters = 0.0;
    private double mTripLiters = 0.0;
    private double mLitersPer100km = 0.0;
    private long mCoolantTemperature = 0;
    /**
     * Latched once set; nothing here clears it.
     */
    private boolean mWarmedUp = false;
    private int mColorSetting = 0xFFFFFFFF;
    private double mWarmStartMeters = 0.0;
    /**
     * Set only through engineDisplacement; feeds the manifold-pressure MAF estimate.
     */
    private float mEngineDisplacement = 0f;

    /**
     * Converts liters per 100 km to gallons per 100 miles: 10 gives 10 * 1.609344 / 3.785, about
     * 4.25, which is about 23.5 mpg.
     */
    private double lpckmToGpcm(double lpck) {
        return lpck * metersPerMile / litersPerGallon / 1000.;
    }

    private String mFuelCurrency = null;
    private double mFuelCostPerLiter = 0.0;

    /**
     * Chosen from the PID_SUPPORT0 reply; MAP_ONLY makes manifold-pressure readings drive the fuel
     * calculation.
     */
    enum MafMapSupported {UNKNOWN, MAF_ONLY, MAP_ONLY, MAF_AND_MAP};

    public ObdUpdate(MkgPocStatUpdates statUpdates, List<DisplayList> toDisplay, MkgStatDisplay statDisplay, String fuelCurrency, double fuelCostPerLiter) {
        this.statUpdates = statUpdates;
        this.toDisplay = toDisplay;
        this.statDisplay = statDisplay;
        this.mFuelCurrency = fuelCurrency;
        this.mFuelCostPerLiter = fuelCostPerLiter;
    }

    /**
     * Slot positions passed to sendValueToUi are indexes into this list, so replacing it changes
     * which slot each value lands in.
     */
    void updateDisplays(List<DisplayList> newDisplays) {
        this.toDisplay = newDisplays;
    }

    /**
     * Input is in tenths, so 16 gives 1.6.
     */
    void engineDisplacement(int eDv) {
        mEngineDisplacement = ((float) eDv) / 10f;
    }

    /**
     * Marks capability data as known even for an out-of-range pid; logs whether the bit was
     * already set before setting it.
     */
    public static synchronized void setPidSupported(int pid) {
        obdSupportInitialized = true;
        if (pid > 0 && pid <= obdSupported.length * 32) {
            Log.i(TAG, "setPidSupported: " + pid + " " +
                    ((obdSupported[(pid - 1) / 32] & 1 << 31 - (pid - 1) % 32) != 0));
            obdSupported[(pid - 1) / 32] |= 1 << 31 - (pid - 1) % 32;
        }
    };

    /**
     * PID 0 always reports true; negative or too-large PIDs report false.
     */
    public static synchronized boolean getPidSupported(int pid) {
        if (!obdSupportInitialized)
            return true; // assume supported until capabilities are known
        if (pid == 0)
            return true;
        if (pid < 0 || pid >= obdSupported.length * 32)
            return false;
        return (obdSupported[(pid - 1) / 32] & 1 << 31 - (pid - 1) % 32) != 0;
    }

    /**
     * Clears every bit and returns to the assume-everything-supported state.
     */
    public static synchronized void resetPidSupported() {
        Arrays.fill(obdSupported, 0);
        obdSupportInitialized = false;
    }

    @Override
    public void updateObdResult(ObdResult obdResult, long now) {
        Log.i(TAG, "calling obdUpdateStats with: " + obdResult.getResultPid());
        // The sink sees each reading before any cached field or derived value below changes.
        statUpdates.obdUpdateStats(obdResult, now);
        switch (obdResult.getResultPid()) {
            case PID_COOLANT_TEMP:
                if (obdResult.getPidValue() instanceof Long) {
                    mCoolantTemperature = (Long) obdResult.getPidValue();
                    // Raw 120 is 80 °C under the minus-40 offset the displays use; crossing it
                    // latches warm-up and snapshots trip distance and liters as the warm baseline.
                    if (!mWarmedUp && mCoolantTemperature >= 120) {
                        mWarmedUp = true;
                        mWarmStartMeters = statUpdates.getTripDistance();
                        mWarmStartLiters = mTripLiters;
                    }
                    if (!mWarmedUp) {
                        // Before warm-up raw is below 120, so the gradient is 1 to 64 and becomes
                        // 3 to 255. Raw 80 (40 °C) gives 40, then 159, colour (96, 96, 255); raw
                        // 56 or less gives pure blue, and raw 119 gives near-white.
                        int gradient = (int) (120 - mCoolantTemperature);
                        if (gradient > 64)
                            gradient = 64;
                        if (gradient < 0)
                            gradient = 0;
                        else
                            gradient = gradient * 4 - 1;
                        Log.i(TAG, "setting gradient to: " + gradient);
                        mColorSetting = Color.argb(255, 255 - gradient, 255 - gradient, 255);
                        statDisplay.sendEffColorToUi(mColorSetting);
                    }
                }
                break;
            case PID_RPM:
                if (obdResult.getPidValue() instanceof Long) {
                    mRpm4 = (Long) (obdResult.getPidValue());
                }
                break;
            case PID_VEH_SPEED:
                if (obdResult.getPidValue() instanceof Long)
                    mLatestKph = (Long) obdResult.getPidValue();
                break;
            case PID_CMD_EQUIV_RATIO:
                if (obdResult.getPidValue() instanceof Long)
                    cmdEquivRatio = (Long) obdResult.getPidValue();
                break;
            case PID_MAF:
                if (obdResult.getPidValue() instanceof Long)
                    mMaf = (mRpm4 == 0) ? 0L : ((Long) obdResult.getPidValue());
                break;
            case PID_INTAKE_TEMP:
                if (obdResult.getPidValue() instanceof Long) {
                    // Removes the minus-40 offset and converts to kelvin: raw 65 gives 25 °C,
                    // 298.16 K.
                    mIntakeAirTempK = (double) ((Long) obdResult.getPidValue()) + 273.16 - 40.;
                }
                break;
            case PID_MANI_AIR_PRESS:
                // Only in MAP_ONLY mode. The estimate reads mRpm4, mIntakeAirTempK and
                // mEngineDisplacement, so those must already be set; with RPM zero it yields 0.
                // volumetricEfficiency gets true RPM (mRpm4 / 4), and the final * 100 matches
                // mMaf's scale.
                if (mMafMapSupported == MafMapSupported.MAP_ONLY) {
                    if (obdResult.getPidValue() instanceof Long) {
                        // estimate MAF from manifold pressure, rpm, intake temperature and displacement
                        long manPress = (Long) obdResult.getPidValue();
                        double airFlowMoles = (double) manPress * mRpm4 / mIntakeAirTempK / 480.0;
                        double density = 28.97 * airFlowMoles * mEngineDisplacement * ObdIntervalStats.volumetricEfficiency(mRpm4 / 4) / 8.31446;
                        mMaf = (long) (density * 100);
                    }
                }
                break;
            case PID_MILSTAT:
                if (obdResult.getPidValue() instanceof Long) {
                    // The top byte holds the MIL flag in bit 0x80 and a count in the low 7 bits:
                    // 0x83000000 reports MIL on with 3. No call is made when the flag is clear.
                    int stat = (int) (((Long) obdResult.getPidValue()).longValue() >>> 24);
                    if ((stat & 0x80) != 0)
                        statDisplay.sendMilToUi(true, stat & 0x7F);
                }
                break;
            case PID_SUPPORT0:
            case PID_SUPPORT1:
            case PID_SUPPORT2:
                // Gives 0 to 2 only while PID_SUPPORT0, 1 and 2 are declared consecutively in
                // ObdResultPids.
                int supportIdx = obdResult.getResultPid().ordinal() - ObdResultPids.PID_SUPPORT0.ordinal();
                if (obdResult.getPidValue() instanceof Long) {
                    obdSupportInitialized = true;
                    // OR-ing means repeated replies only add bits; only resetPidSupported clears
                    // them.
                    obdSupported[supportIdx] |= ((Long) obdResult.getPidValue()).intValue();
                    Log.i(TAG, "setObdPidSupport " + obdResult.getResultPid() + " value " + obdSupported[supportIdx]);
                } else {
                    Log.i(TAG, "setObdPidSupport - getPidValue not Long: " + obdResult.getPidValue());
                }
                // handle switching display to MAP based calculation if MAF not supported
                if (obdResult.getResultPid() == ObdResultPids.PID_SUPPORT0)
                    if (getPidSupported(ObdResultPids.PID_MAF.getPidIndex())) {
                        mDisplayMap = DisplayList.mafDisplayMap;
                        if (getPidSupported(ObdResultPids.PID_MANI_AIR_PRESS.getPidIndex())) {
                            mMafMapSupported = MafMapSupported.MAF_AND_MAP;
                        } else {
                            mMafMapSupported = MafMapSupported.MAF_ONLY;
                        }
                    } else if (getPidSupported(ObdResultPids.PID_MANI_AIR_PRESS.getPidIndex())) {
                        mMafMapSupported = MafMapSupported.MAP_ONLY;
                        mDisplayMap = DisplayList.displacementDisplayMap;
                    }
                break;
            default:
                break;
        }
        if ((obdResult.getResultPid() == ObdResultPids.PID_MAF) ||
                (obdResult.getResultPid() == ObdResultPids.PID_MANI_AIR_PRESS && mMafMapSupported == MafMapSupported.MAP_ONLY)) {
            // mMaf 1000 at ratio 1.0 gives 1000 / 10804.5 / 100 = 0.000925 L/s, 3.33 L/h, and at
            // 50 km/h 6.66 L/100km.
            double litersPerSecond = ((double) mMaf) * cmdEquivRatio / cmdEquivRatioBase / toLitersPetrol / 100.0;
            double litersPerHour = litersPerSecond * 3600.0;
            double litersPerKilometer = litersPerHour / mLatestKph;
            // Avoids 0/0 at standstill with no flow; flow at zero speed stays infinite, and the
            // displays check speed themselves.
            if (litersPerHour == 0.0)
                litersPerKilometer = 0.0;
            mLitersPer100km = litersPerKilometer * 100;
            if (mPrevMafTime != 0)
                mSumMaf += mMaf * cmdEquivRatio * (now - mPrevMafTime);
            mPrevMafTime = now;

            // With mMaf 1000 and ratio 1.0, an interval of 1000 adds 3.2768e10, which converts to
            // the same 0.000925 L as one second at the rate above.
            mTripLiters = ((double) mSumMaf) / cmdEquivRatioBase / toLitersPetrol / 100.0 / 1000.0;

            if (mWarmedUp) {
                double warmTripLiters = mTripLiters - mWarmStartLiters;
                // Trip distance is in meters, so 100000 * liters / meters is liters per 100 km.
                double warmTripLitersPer100km = 100000 * warmTripLiters / (statUpdates.getTripDistance() - mWarmStartMeters);
                // This compares the instantaneous consumption with the warm-trip average. The
                // resulting ratio selects the efficiency colour.
                // Right after warm-up nothing has accrued yet, and 0/0 gives no ratio to show.
                double effRatio = mLitersPer100km / warmTripLitersPer100km;
                if (!Double.isNaN(effRatio)) {
                    mColorSetting = RgbInterpolation.getColor(effRatio);
                    statDisplay.sendEffColorToUi(mColorSetting);
                }
            }
        }
        // Only integral readings update displays; other value types skip formatting entirely.
        if (toDisplay != null && (obdResult.getPidValue() instanceof Long
                || obdResult.getPidValue() instanceof Integer)) {
            for (int i = 0; i < toDisplay.size(); i++) {
                String value = null;
                boolean star = false;
                String unit = toDisplay.get(i).getUnits();
                long longVal = 0L;
                if (obdResult.getPidValue() instanceof Long)
                    longVal = ((Long) obdResult.getPidValue()).longValue();
                else if (obdResult.getPidValue() instanceof Integer)
                    longVal = (long) ((Integer) obdResult.getPidValue()).intValue();
                Log.i(TAG, "switch on toDisplay.get(i): " + toDisplay.get(i));
                // Each slot refreshes only for the PIDs the display map lists for it, and a null
                // map shows nothing.
                if (mDisplayMap != null && mDisplayMap.keySet().contains(toDisplay.get(i)) &&
                        mDisplayMap.get(toDisplay.get(i)).contains(obdResult.getResultPid())) {
                    Double doubleVal;
                    switch (toDisplay.get(i)) {
                        case RPM:
                            // Uses the cached field that the switch above already updated for this
                            // reading, not longVal.
                            value = String.format(Locale.US, "%4d", mRpm4 / 4);
                            break;
                        case COOLANT_TEMP_C:
                        case AMBIENT_C:
                        case INTAKE_C:
                            // Raw temperatures carry a minus-40 offset: raw 65 shows 25.
                            value = String.format(Locale.US, "%3d", longVal - 40);
                            break;
                        case COOLANT_TEMP_F:
                        case AMBIENT_F:
                        case INTAKE_F:
                            // Raw 130 is 90 °C, shown as 194.
                            doubleVal = (double) (longVal - 40);
                            doubleVal = doubleVal * 1.8 + 32;
                            value = String.format(Locale.US, "%3.0f", doubleVal);
                            break;
                        case MANI_PRESS:
                            value = Long.toString(longVal);
                            break;
                        case OBD_SPEED_KPH:
                            value = Long.toString(longVal);
                            break;
                        case OBD_SPEED_MPH:
                            // 100 km/h shows 62.1.
                            value = String.format(Locale.US, "%2.1f", (double) longVal / 1.609344);
                            break;
                        case EQUIV_RATIO:
                            value = String.format(Locale.US, "%1.2f", ((double) cmdEquivRatio) / cmdEquivRatioBase);
                            break;
                        case EFF:
                            // The star marks a value estimated from manifold pressure, or one
                            // shown before the mode is known.
                            star = (mMafMapSupported == MafMapSupported.MAF_AND_MAP || mMafMapSupported == MafMapSupported.MAF_ONLY) ? false : true;
                            value = String.format(Locale.US, "%1.2f", ((double) mMaf) / 100.);
                            break;
                        case THROTTLE:
                        case REL_THROTTLE:
                            // Raw 0 to 255 becomes a percentage: 255 shows 100.
                            value = String.format(Locale.US, "%1.0f", ((double) longVal) / 2.55);
                            break;
                        case EFFL100KM:
                            // Starred when MAF is reported unsupported. No flow shows 0 and
                            // standstill with flow shows infinity.
                            star = getPidSupported(ObdResultPids.PID_MAF.getPidIndex()) ? false : true;
                            if (mMaf == 0) {
                                value = "0";
                                break;
                            }
                            if (mLatestKph == 0) {
                                value = "\u221E";
                                break;
                            }
                            value = String.format(Locale.US, "%1.2f", mLitersPer100km);
                            break;
                        case EFFMPG:
                        case EFFG100M:
                            // The two units are inverse: no flow is infinite mpg but 0 gal/100mi,
                            // and standstill is the reverse.
                            if (mMaf == 0) {
                                if (toDisplay.get(i) == DisplayList.EFFMPG)
                                    value = "\u221E";
                                else
                                    value = "0";
                                break;
                            }
                            if (mLatestKph == 0) {
                                if (toDisplay.get(i) == DisplayList.EFFMPG)
                                    value = "0";
                                else
                                    value = "\u221E";
                                break;
                            }
                            // 6.66 L/100km gives about 2.83 gal/100mi, shown as 35 mpg.
                            double gpcm = lpckmToGpcm(mLitersPer100km);
                            star = getPidSupported(ObdResultPids.PID_MAF.getPidIndex()) ? false : true;
                            if (toDisplay.get(i) == DisplayList.EFFMPG) {
                                if (gpcm == 0.0) {
                                    value = "\u221E";
                                    break;
                                }
                                value = String.format(Locale.US, "%2.0f", 100.0 / gpcm);
                            } else
                                value = String.format(Locale.US, "%1.2f", gpcm);
                            break;
                        case TRIPEFFG100M:
                            // 3 liters over 50,000 m shows 6.00 L/100km as 2.55 gal/100mi; zero
                            // distance shows 0 with no fuel used, otherwise infinity.
                            if (statUpdates.getTripDistance() == 0)
                                if (mTripLiters == 0)
                                    value = "0";
                                else
                                    value = "\u221E";
                            else
                                value = String.format(Locale.US, "%1.2f",
                                        lpckmToGpcm(1e5 * mTripLiters / statUpdates.getTripDistance()));
                            break;
                        case TRIPEFFMPG:
                            // Inverse of the distance-per-fuel case: zero distance with no fuel
                            // shows infinity, with fuel shows 0.
                            if (statUpdates.getTripDistance() == 0)
                                if (mTripLiters == 0)
                                    value = "\u221E";
                                else
                                    value = "0";
                            else
                                value = String.format(Locale.US, "%1.1f",
                                        100.0 / lpckmToGpcm(1e5 * mTripLiters / statUpdates.getTripDistance()));
                            break;
                        case TRIPEFFL100KM:
                            if (statUpdates.getTripDistance() == 0)
                                if (mTripLiters == 0)
                                    value = "0";
                                else
                                    value = "\u221E";
                            else
                                value = String.format(Locale.US, "%1.2f",
                                        1e5 * mTripLiters / statUpdates.getTripDistance());
                            break;
                        case WARMEFFG100M:
                            // Same formulas as the trip figures but measured from the warm-up
                            // baselines.
                            if ((statUpdates.getTripDistance() - mWarmStartMeters) == 0)
                                if ((mTripLiters - mWarmStartLiters) == 0)
                                    value = "0";
                                else
                                    value = "\u221E";
                            else
                                value = String.format(Locale.US, "%1.2f",
                                        lpckmToGpcm(
                                                1e5 * (mTripLiters - mWarmStartLiters) / (statUpdates.getTripDistance() - mWarmStartMeters)));
                            break;
                        case WARMEFFMPG:
                            if ((statUpdates.getTripDistance() - mWarmStartMeters) == 0)
                                if ((mTripLiters - mWarmStartLiters) == 0)
                                    value = "\u221E";
                                else
                                    value = "0";
                            else
                                value = String.format(Locale.US, "%1.1f",
                                        100.0 / lpckmToGpcm(
                                                1e5 * (mTripLiters - mWarmStartLiters) / (statUpdates.getTripDistance() - mWarmStartMeters)));
                            break;
                        case WARMEFFL100KM:
                            if ((statUpdates.getTripDistance() - mWarmStartMeters) == 0)
                                if ((mTripLiters - mWarmStartLiters) == 0)
                                    value = "0";
                                else
                                    value = "\u221E";
                            else
                                value = String.format(Locale.US, "%1.2f",
                                        1e5 * (mTripLiters - mWarmStartLiters) / (statUpdates.getTripDistance() - mWarmStartMeters));
                            break;
                        case TRIPLITERS:
                            // Two significant digits: 0.1234 shows 0.12 and 12.345 shows 12.
                            value = String.format(Locale.US, "%1.2g", mTripLiters);
                            break;
                        case TRIPGALS:
                            value = String.format(Locale.US, "%1.2g", mTripLiters * (1.0 / litersPerGallon));
                            break;
                        case WARMLITERS:
                            value = String.format(Locale.US, "%1.2g", (mTripLiters - mWarmStartLiters));
                            break;
                        case WARMGALS:
                            value = String.format(Locale.US, "%1.2g", (mTripLiters - mWarmStartLiters) * (1.0 / litersPerGallon));
                            break;
                        case FUELCOST:
                            // The unit is replaced by the currency label: 4.5 L at 1.8 per liter
                            // shows 8.10.
                            value = String.format(Locale.US, "%1.3g", mTripLiters * mFuelCostPerLiter);
                            unit = mFuelCurrency;
                            break;
                        case FUELCOST100KM:
                        case FUELCOST100M:
                            // The currency label is prefixed to the configured unit.
                            unit = mFuelCurrency + unit;
                            if (mMaf == 0) {
                                value = "0";
                                break;
                            }
                            if (mLatestKph == 0) {
                                value = "\u221E";
                                break;
                            }
                            // For the per-mile variant, liters per 100 km times 1.609344 is liters
                            // per 100 miles: 6.66 L/100km at 1.5 per liter is 9.99 per 100 km or
                            // 16.08 per 100 miles.
                            double fuelCostPer100Km = mLitersPer100km * ((toDisplay.get(i) == DisplayList.FUELCOST100M) ? 1.6093439999999999 : 1.) * mFuelCostPerLiter;
                            value = String.format(Locale.US, "%1.2f", fuelCostPer100Km);
                            break;
                        case TRIPCOST100KM:
                        case TRIPCOST100M:
                            unit = mFuelCurrency + unit;
                            // The cost per liter times 1e5 times liters over meters gives cost per
                            // 100 km, and the factor scales it to 100 miles.
                            if (statUpdates.getTripDistance() == 0)
                                if (mTripLiters == 0)
                                    value = "0";
                                else
                                    value = "\u221E";
                            else
                                value = String.format(Locale.US, "%1.2f",
                                        mFuelCostPerLiter * ((toDisplay.get(i) == DisplayList.TRIPCOST100M) ? 1.6093439999999999 : 1.) * 100.0 * 1000.0 * mTripLiters / statUpdates.getTripDistance());
                            break;
                    }
                }
                if (value != null) {
                    // The slot index i tells the UI where to put the value, and the star is
                    // appended to the unit label.
                    statDisplay.sendValueToUi(value, unit + (star ? "*" : ""), toDisplay.get(i).getScreenName(), i);
                }

            }
        }
    }
}
