/*
 * Catalogues the OBD statistics kept for an interval, each pairing display text, a short lookup
 * key and a DumpStats print category. Each constant also maps to the OBD PIDs it depends on:
 * setReview marks those PIDs as supported in a PidSupported, and getPrint lowers an interesting
 * category to its not-interesting form when any of them is unsupported. The remaining methods
 * dispatch per constant into ObdIntervalStats. They store a long value, read it back, and build
 * presentable text; the two mileage entries also take the interval distance from IntervalStats.
 * summarizeOs calls, for each quantity, one sum method on a summary ObdIntervalStats with another
 * interval's stats.
 */
package com.dornero.mkgintervallibrary;

import java.util.EnumSet;

public enum ObdStats {
    /**
     * Each constant gives, in order, a display description, a key that getOsFromName matches
     * exactly, and the base DumpStats category that setReview returns and getPrint may lower.
     * Renaming a key changes which stored names resolve to the constant, so keys should stay
     * stable.
     */
    OBD_MIN_VEH_SPEED("Min veh speed (OBD)", "obdminvehspeed", DumpStats.LONG_INTERESTING),
    OBD_MAX_VEH_SPEED("Max veh speed (OBD)", "obdmaxvehspeed", DumpStats.LONG_INTERESTING),
    MIN_COOLANT_TEMP("Min Coolant Temp", "mincool", DumpStats.LONG_INTERESTING),
    MAX_COOLANT_TEMP("Max Coolant Temp", "maxcool", DumpStats.LONG_INTERESTING),
    OBD_MIN_INTAKE_TEMP("Min intake temp", "minintaketemp", DumpStats.LONG_INTERESTING),
    OBD_MAX_INTAKE_TEMP("Max intake temp", "maxintaketemp", DumpStats.LONG_INTERESTING),
    OBD_MIN_AMBIENT("Min Ambient Temp", "minamb", DumpStats.LONG_INTERESTING),
    OBD_MAX_AMBIENT("Max Ambient Temp", "maxamb", DumpStats.LONG_INTERESTING),
    MIN_RPM("Min RPM", "minrpm", DumpStats.LONG_INTERESTING),
    MAX_RPM("Max RPM", "maxrpm", DumpStats.LONG_INTERESTING),
    OBD_MIN_THROTTLE("Min Throttle position", "minthrot", DumpStats.LONG_INTERESTING),
    OBD_MAX_THROTTLE("Max Throttle position", "maxthrot", DumpStats.LONG_INTERESTING),
    OBD_MIN_REL_THROTTLE("Min Relative throttle position", "minrelthrot", DumpStats.LONG_INTERESTING),
    OBD_MAX_REL_THROTTLE("Max Relative throttle position", "maxrelthrot", DumpStats.LONG_INTERESTING),
    EVMODE_TIME("Time Engine not turning", "evmode", DumpStats.LONG_INTERESTING),
    /**
     * These two start as LONG_NOT_INTERESTING. getPrint has no case for that category, so it
     * returns it unchanged whatever the PID support. getPresentableFromObdInt gives null for both,
     * and summarizeOs skips both.
     */
    PREV_RPM("Prev RPM measurement", "prevrpm", DumpStats.LONG_NOT_INTERESTING),
    PREV_RPM_TIME("Prev RPM meas time", "prevrpmtime", DumpStats.LONG_NOT_INTERESTING),
    OBD_MIN_MANI_PRESS("Min Manifold Air Pressure", "minmanipres", DumpStats.LONG_INTERESTING),
    OBD_MAX_MANI_PRESS("Max Manifold Air Pressure", "maxmanipres", DumpStats.LONG_INTERESTING),
    OBD_MIN_EQUIV_R("Min equivalence ratio", "minequrat", DumpStats.LONG_INTERESTING),
    OBD_MAX_EQUIV_R("Max equivalence ratio", "maxequrat", DumpStats.LONG_INTERESTING),
    OBD_MIN_MAF("Min mass air flow", "minmaf", DumpStats.LONG_INTERESTING),
    OBD_MAX_MAF("Max mass air flow", "maxmaf", DumpStats.LONG_INTERESTING),
    OBD_MIN_FUEL_TRIM_1("Long Term Fuel Trim 1 min", "minfueltrim1", DumpStats.LONG_INTERESTING),
    OBD_MIN_FUEL_TRIM_2("Long Term Fuel Trim 2 min", "minfueltrim2", DumpStats.LONG_INTERESTING),
    OBD_MAX_FUEL_TRIM_1("Long Term Fuel Trim 1 max", "maxfueltrim1", DumpStats.LONG_INTERESTING),
    OBD_MAX_FUEL_TRIM_2("Long Term Fuel Trim 2 max", "maxfueltrim2", DumpStats.LONG_INTERESTING),
    OBD_SUM_MAF("fuel use based on Mass Air Flow", "summaf", DumpStats.LONG_INTERESTING),
    /**
     * Depends on three PIDs in obdStatsToPids: manifold pressure, RPM and intake temperature.
     * Losing support for any one of them lowers its print category.
     */
    OBD_INTERVAL_MAP("fuel use based on PV = nRT", "itervalmap", DumpStats.LONG_INTERESTING),
    /**
     * The two mileage constants share one description, so only their keys tell them apart. They
     * are DOUBLE_COMPUTED: setLongStatInInterval stores nothing for them, and
     * getLongStatFromInterval returns its sentinel. Their text is built in
     * getPresentableFromObdInt from the interval distance.
     */
    OBD_MAF_MILEAGE("fuel consumption for the interval", "mafmileage", DumpStats.DOUBLE_COMPUTED),
    OBD_MAP_MILEAGE("fuel consumption for the interval", "mapmileage", DumpStats.DOUBLE_COMPUTED),
    /**
     * Its PID dependency is PID_SUPPORT1 rather than a measured quantity, so its printability
     * follows support of that PID.
     */
    OBD_TIME_GAP("Largest time gap betweeen OBD communication", "obdtimegap", DumpStats.LONG_INTERESTING),
    OBD_NUM_MIL_FAULTS("Check Engine Status", "milfaults", DumpStats.LONG_INTERESTING),
    OBD_FUEL_STATUS("Fuel Status", "fuelstatus", DumpStats.LONG_INTERESTING);

    /**
     * Human-readable label returned by getDescription.
     */
    private String description;
    /**
     * Lookup key. getName returns this key, not the constant identifier that Enum.name() yields;
     * for MAX_RPM it returns "maxrpm".
     */
    private String name;
    /**
     * Base print category. It never changes after construction; getPrint computes a lowered copy
     * per call instead of modifying it.
     */
    private DumpStats print;

    private ObdStats(String description, String name, DumpStats print) {
        this.description = description;
        this.name = name;
        this.print = print;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key equals name
     * exactly, case-sensitive. For example, "maxrpm" gives MAX_RPM and "MaxRpm" gives null. Any
     * unknown key returns null. A null argument throws NullPointerException, because equals is
     * called on it.
     */
    public static ObdStats getOsFromName(String name) {
        for (ObdStats os: values()) {
            if (name.equals(os.name)) {
                return os;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the lookup key used by getOsFromName, so the value survives a round trip:
     * getOsFromName(x.getName()) == x.
     */
    public String getName() {
        return name;
    }

    /**
     * Builds a new set on each call listing the PIDs this statistic needs. A derived statistic
     * lists several; OBD_INTERVAL_MAP, for example, yields manifold pressure, RPM and intake
     * temperature. Every current constant has a case. A constant added without one would get an
     * empty set, and getPrint would then keep its base category.
     */
    private EnumSet<ObdResultPids> obdStatsToPids() {
        EnumSet <ObdResultPids> pids = EnumSet.noneOf(ObdResultPids.class);
        switch (this) {
            case OBD_MIN_VEH_SPEED:
            case OBD_MAX_VEH_SPEED:
                pids.add(ObdResultPids.PID_VEH_SPEED);
                break;
            case MIN_COOLANT_TEMP:
            case MAX_COOLANT_TEMP:
                pids.add(ObdResultPids.PID_COOLANT_TEMP);
                break;
            case OBD_MIN_INTAKE_TEMP:
            case OBD_MAX_INTAKE_TEMP:
                pids.add(ObdResultPids.PID_INTAKE_TEMP);
                break;
            case OBD_MIN_AMBIENT:
            case OBD_MAX_AMBIENT:
                pids.add(ObdResultPids.PID_AMBIENT);
                break;
            // EVMODE_TIME and the two previous-RPM entries are computed from RPM readings, so they
            // share the RPM PID with the min/max RPM stats.
            case EVMODE_TIME:
            case MIN_RPM:
            case MAX_RPM:
            case PREV_RPM:
            case PREV_RPM_TIME:
                pids.add(ObdResultPids.PID_RPM);
                break;
            case OBD_MIN_THROTTLE:
            case OBD_MAX_THROTTLE:
                pids.add(ObdResultPids.PID_THROTTLE);
                break;
            case OBD_MIN_REL_THROTTLE:
            case OBD_MAX_REL_THROTTLE:
                pids.add(ObdResultPids.PID_REL_THROTTLE);
                break;
            case OBD_MIN_MANI_PRESS:
            case OBD_MAX_MANI_PRESS:
                pids.add(ObdResultPids.PID_MANI_AIR_PRESS);
                break;
            // The pressure-based fuel figure and its mileage both need all three PIDs. getPrint
            // lowers them if any of the three is unsupported.
            case OBD_INTERVAL_MAP:
            case OBD_MAP_MILEAGE:
                pids.add(ObdResultPids.PID_MANI_AIR_PRESS);
                pids.add(ObdResultPids.PID_RPM);
                pids.add(ObdResultPids.PID_INTAKE_TEMP);
                break;
            case OBD_MIN_EQUIV_R:
            case OBD_MAX_EQUIV_R:
                pids.add(ObdResultPids.PID_CMD_EQUIV_RATIO);
                break;
            // The MAF-based mileage depends only on the MAF PID, unlike the pressure-based mileage
            // above.
            case OBD_MAF_MILEAGE:
            case OBD_MIN_MAF:
            case OBD_MAX_MAF:
            case OBD_SUM_MAF:
                pids.add(ObdResultPids.PID_MAF);
                break;
            case OBD_MIN_FUEL_TRIM_1:
            case OBD_MAX_FUEL_TRIM_1:
                pids.add(ObdResultPids.PID_FUEL_TRIMB1);
                break;
            case OBD_MIN_FUEL_TRIM_2:
            case OBD_MAX_FUEL_TRIM_2:
                pids.add(ObdResultPids.PID_FUEL_TRIMB2);
                break;
            case OBD_TIME_GAP:
                pids.add(ObdResultPids.PID_SUPPORT1);
                break;
            case OBD_NUM_MIL_FAULTS:
                pids.add(ObdResultPids.PID_MILSTAT);
                break;
            case OBD_FUEL_STATUS:
                pids.add(ObdResultPids.PID_FUELSTATUS);
                break;
        }
        return pids;
    }

    /**
     * When ps is non-null, marks every PID this statistic depends on as supported, by PID index.
     * Tracing MAX_RPM, this sets the index of PID_RPM. The base category is returned whether or
     * not ps is null, and the stored category itself is left unchanged.
     */
    public DumpStats setReview(PidSupported ps) {
        if (ps != null) {
            EnumSet<ObdResultPids> pids = obdStatsToPids();
            for (ObdResultPids pid: pids) {
                ps.setPidSupported(pid.getPidIndex());
            }
        }
        return print;
    }

    /**
     * Starts from the base category and returns it unchanged when ps is null or when the category
     * is neither LONG_INTERESTING, DOUBLE_INTERESTING nor DOUBLE_COMPUTED. Otherwise it checks
     * every required PID and returns the not-interesting form on the first unsupported one. For
     * example, OBD_MAP_MILEAGE with RPM unsupported yields DOUBLE_NOT_INTERESTING.
     */
    public DumpStats getPrint(PidSupported ps) {
        DumpStats rv = print;
        if (ps != null) {
            // The default fallback serves both double categories; only the long case below
            // replaces it.
            DumpStats notPrint = DumpStats.DOUBLE_NOT_INTERESTING;
            switch (print) {
                case LONG_INTERESTING:
                    // The missing break is needed. It lets long statistics reuse the PID check
                    // below with their own fallback, and adding a break here would stop long
                    // statistics from ever being lowered.
                    notPrint = DumpStats.LONG_NOT_INTERESTING; // fall through
                case DOUBLE_INTERESTING:
                case DOUBLE_COMPUTED:
                    // A single unsupported PID is enough to lower the category. The inner break
                    // leaves only the for loop, and the break after it then leaves the switch.
                    EnumSet<ObdResultPids> pids = obdStatsToPids();
                    for (ObdResultPids pid: pids) {
                        if (!ps.getPidSupported(pid.getPidIndex())) {
                            rv = notPrint;
                            break;
                        }
                    }
                    break;
            }
        }
        return rv;
    }


    /**
     * Takes the ObdIntervalStats held by the IntervalStats and returns the text from its matching
     * getPresent method. iS is dereferenced first, so it must not be null. PREV_RPM and
     * PREV_RPM_TIME return null.
     */
    public String getPresentableFromObdInt(IntervalStats iS, MkgPresentation pres) {
        String rv = null;
        ObdIntervalStats oiS = iS.getObdIntStats();
        switch (this) {
            case OBD_MIN_VEH_SPEED:
                rv = oiS.getPresentMinVehSpeed(pres);
                break;
            case OBD_MAX_VEH_SPEED:
                rv = oiS.getPresentMaxVehSpeed(pres);
                break;
            case MIN_COOLANT_TEMP:
                rv = oiS.getPresentMinCoolant(pres);
                break;
            case MAX_COOLANT_TEMP:
                rv = oiS.getPresentMaxCoolant(pres);
                break;
            case OBD_MIN_INTAKE_TEMP:
                rv = oiS.getPresentMinIntakeTemp(pres);
                break;
            case OBD_MAX_INTAKE_TEMP:
                rv = oiS.getPresentMaxIntakeTemp(pres);
                break;
            case OBD_MIN_AMBIENT:
                rv = oiS.getPresentMinAmbient(pres);
                break;
            case OBD_MAX_AMBIENT:
                rv = oiS.getPresentMaxAmbient(pres);
                break;
            case MIN_RPM:
                rv = oiS.getPresentMinRpm(pres);
                break;
            case MAX_RPM:
                rv = oiS.getPresentMaxRpm(pres);
                break;
            case OBD_MIN_THROTTLE:
                rv = oiS.getPresentMinThrottle(pres);
                break;
            case OBD_MAX_THROTTLE:
                rv = oiS.getPresentMaxThrottle(pres);
                break;
            case OBD_MIN_REL_THROTTLE:
                rv = oiS.getPresentMinRelThrottle(pres);
                break;
            case OBD_MAX_REL_THROTTLE:
                rv = oiS.getPresentMaxRelThrottle(pres);
                break;
            case EVMODE_TIME:
                rv = oiS.getPresentEvmodeTime(pres);
                break;
            case OBD_MIN_MANI_PRESS:
                rv = oiS.getPresentMinManiPres(pres);
                break;
            case OBD_MAX_MANI_PRESS:
                rv = oiS.getPresentMaxManiPres(pres);
                break;
            case OBD_MIN_EQUIV_R:
                rv = oiS.getPresentMinEquivRatio(pres);
                break;
            case OBD_MAX_EQUIV_R:
                rv = oiS.getPresentMaxEquivRatio(pres);
                break;
            case OBD_MIN_MAF:
                rv = oiS.getPresentMinMaf(pres);
                break;
            case OBD_MAX_MAF:
                rv = oiS.getPresentMaxMaf(pres);
                break;
            case OBD_MIN_FUEL_TRIM_1:
                rv = oiS.getPresentMinFuelTrim1(pres);
                break;
            case OBD_MIN_FUEL_TRIM_2:
                rv = oiS.getPresentMinFuelTrim2(pres);
                break;
            case OBD_MAX_FUEL_TRIM_1:
                rv = oiS.getPresentMaxFuelTrim1(pres);
                break;
            case OBD_MAX_FUEL_TRIM_2:
                rv = oiS.getPresentMaxFuelTrim2(pres);
                break;
            case OBD_SUM_MAF:
                rv = oiS.getPresentSumMaf(pres);
                break;
            case OBD_INTERVAL_MAP:
                rv = oiS.getPresentIntervalMap(pres);
                break;
            case OBD_MAF_MILEAGE:
                // The two mileage entries alone take a second argument, the distance read from the
                // enclosing IntervalStats. They are the only branches that use more of iS than its
                // OBD stats.
                rv = oiS.getPresentMafMileage(pres, iS.getDistance());
                break;
            case OBD_MAP_MILEAGE:
                rv = oiS.getPresentMapMileage(pres, iS.getDistance());
                break;
            case OBD_TIME_GAP:
                rv = oiS.getPresentObdTimeGap(pres);
                break;
            case OBD_NUM_MIL_FAULTS:
                rv = oiS.getPresentMilFaults(pres);
                break;
            case OBD_FUEL_STATUS:
                rv = oiS.getPresentFuelStatus(pres);
                break;

            // Listed explicitly so each constant has a case; rv stays null for these two.
            case PREV_RPM:
            case PREV_RPM_TIME:
                break;
        }
        return rv;
    }

    /**
     * Passes val to the setter for the statistic's quantity. Min and max constants of the same
     * quantity call the same setter, whether through shared labels or, for coolant and RPM,
     * separate cases. For example, MIN_RPM and MAX_RPM both reach setRpm with the same value.
     * PREV_RPM and the two mileage constants store nothing.
     */
    public void setLongStatInInterval(ObdIntervalStats iS, Long val) {
        switch (this) {
            case OBD_MIN_VEH_SPEED:
            case OBD_MAX_VEH_SPEED:
                iS.setVehSpeed(val);
                break;
            case MIN_COOLANT_TEMP:
                iS.setCoolantTemp(val);
                break;
            case MAX_COOLANT_TEMP:
                iS.setCoolantTemp(val);
                break;
            case OBD_MIN_INTAKE_TEMP:
            case OBD_MAX_INTAKE_TEMP:
                iS.setIntakeTemp(val);
                break;
            case OBD_MIN_AMBIENT:
            case OBD_MAX_AMBIENT:
                iS.setAmbient(val);
                break;
            case MIN_RPM:
                iS.setRpm(val);
                break;
            case MAX_RPM:
                iS.setRpm(val);
                break;
            case OBD_MIN_THROTTLE:
            case OBD_MAX_THROTTLE:
                iS.setThrottle(val);
                break;
            case OBD_MIN_REL_THROTTLE:
            case OBD_MAX_REL_THROTTLE:
                iS.setRelThrottle(val);
                break;
            case EVMODE_TIME:
                iS.setEvmodeTime(val);
                break;
            // PREV_RPM_TIME has its own setter, while PREV_RPM below stores nothing.
            case PREV_RPM_TIME:
                iS.setPrevRpmTime(val);
                break;
            case OBD_MIN_MANI_PRESS:
            case OBD_MAX_MANI_PRESS:
                iS.setManiPress(val);
                break;
            case OBD_MIN_EQUIV_R:
            case OBD_MAX_EQUIV_R:
                iS.setEquivRatio(val);
                break;
            case OBD_MIN_MAF:
            case OBD_MAX_MAF:
                iS.setMaf(val);
                break;
            case OBD_MIN_FUEL_TRIM_1:
            case OBD_MAX_FUEL_TRIM_1:
                iS.setFuelTrim1(val);
                break;
            case OBD_MIN_FUEL_TRIM_2:
            case OBD_MAX_FUEL_TRIM_2:
                iS.setFuelTrim2(val);
                break;
            case OBD_SUM_MAF:
                iS.setSumMaf(val);
                break;
            case OBD_INTERVAL_MAP:
                iS.setIntervalMap(val);
                break;
            // Mileage values are computed from other stored figures and the distance, so the value
            // passed here is ignored.
            case OBD_MAF_MILEAGE:
            case OBD_MAP_MILEAGE:
                break;
            case OBD_TIME_GAP:
                iS.setObdTimeGap(val);
                break;
            case OBD_NUM_MIL_FAULTS:
                iS.setMilFaults(val);
                break;
            case OBD_FUEL_STATUS:
                iS.setFuelStatus(val);
                break;
            case PREV_RPM:
                break;
        }
    }

    public void setDoubleStatInInterval(ObdIntervalStats iS, Double val) {
    }

    public double getDoubleStatFromInterval(ObdIntervalStats iS) {
        double rv = Double.NaN;
        return rv;
    }

    /**
     * Reads the stored long for this statistic. Constants without a long value keep the starting
     * value Integer.MIN_VALUE widened to long, that is -2147483648; OBD_MAF_MILEAGE and
     * OBD_MAP_MILEAGE currently return it. Unlike the setter, min and max constants here read
     * separate getters.
     */
    public long getLongStatFromInterval(ObdIntervalStats iS) {
        long rv = Integer.MIN_VALUE;
        switch (this) {
            case OBD_MIN_VEH_SPEED:
                rv = iS.getMinVehSpeed();
                break;
            case OBD_MAX_VEH_SPEED:
                rv = iS.getMaxVehSpeed();
                break;
            case MIN_COOLANT_TEMP:
                rv = iS.getMinCoolantTemp();
                break;
            case MAX_COOLANT_TEMP:
                rv = iS.getMaxCoolantTemp();
                break;
            case OBD_MIN_INTAKE_TEMP:
                rv = iS.getMinIntakeTemp();
                break;
            case OBD_MAX_INTAKE_TEMP:
                rv = iS.getMaxIntakeTemp();
                break;
            case OBD_MIN_AMBIENT:
                rv = iS.getMinAmbient();
                break;
            case OBD_MAX_AMBIENT:
                rv = iS.getMaxAmbient();
                break;
            case MIN_RPM:
                rv = iS.getMinRpm();
                break;
            case MAX_RPM:
                rv = iS.getMaxRpm();
                break;
            case OBD_MIN_THROTTLE:
                rv = iS.getMinThrottle();
                break;
            case OBD_MAX_THROTTLE:
                rv = iS.getMaxThrottle();
                break;
            case OBD_MIN_REL_THROTTLE:
                rv = iS.getMinRelThrottle();
                break;
            case OBD_MAX_REL_THROTTLE:
                rv = iS.getMaxRelThrottle();
                break;
            case EVMODE_TIME:
                rv = iS.getEvmodeTime();
                break;
            // PREV_RPM can be read even though setLongStatInInterval stores nothing for it.
            case PREV_RPM:
                rv = iS.getPrevRpm();
                break;
            case PREV_RPM_TIME:
                rv = iS.getPrevRpmTime();
                break;
            case OBD_MIN_MANI_PRESS:
                rv = iS.getMinManiPress();
                break;
            case OBD_MAX_MANI_PRESS:
                rv = iS.getMaxManiPress();
                break;
            case OBD_MIN_EQUIV_R:
                rv = iS.getMinEquivRatio();
                break;
            case OBD_MAX_EQUIV_R:
                rv = iS.getMaxEquivRatio();
                break;
            case OBD_MIN_MAF:
                rv = iS.getMinMaf();
                break;
            case OBD_MAX_MAF:
                rv = iS.getMaxMaf();
                break;
            case OBD_MIN_FUEL_TRIM_1:
                rv = iS.getMinFuelTrim1();
                break;
            case OBD_MIN_FUEL_TRIM_2:
                rv = iS.getMinFuelTrim2();
                break;
            case OBD_MAX_FUEL_TRIM_1:
                rv = iS.getMaxFuelTrim1();
                break;
            case OBD_MAX_FUEL_TRIM_2:
                rv = iS.getMaxFuelTrim2();
                break;
            case OBD_SUM_MAF:
                rv = iS.getSumMaf();
                break;
            case OBD_INTERVAL_MAP:
                rv = iS.getIntervalMap();
                break;
            case OBD_MAF_MILEAGE:
            case OBD_MAP_MILEAGE:
                break;
            case OBD_TIME_GAP:
                rv = iS.getObdTimeGap();
                break;
            case OBD_NUM_MIL_FAULTS:
                rv = iS.getMilFaults();
                break;
            case OBD_FUEL_STATUS:
                rv = iS.getFuelStatus();
                break;
        }
        return rv;
    }

    /**
     * Walks every constant once, in declaration order, and calls a sum method on sumOs with oS as
     * the other operand; sumOs is the object whose sum methods are invoked. Each quantity with a
     * min/max pair is summed only at its max constant, so one call covers both sides and the min
     * constants are skipped.
     */
    public static void summarizeOs(ObdIntervalStats sumOs, ObdIntervalStats oS) {
        for (ObdStats os : ObdStats.values()) {
            switch (os) {
                case OBD_MAX_VEH_SPEED:
                    sumOs.sumVehSpeed(oS);
                    break;
                case MAX_COOLANT_TEMP:
                    sumOs.sumCoolant(oS);
                    break;
                case OBD_MAX_INTAKE_TEMP:
                    sumOs.sumIntakeTemp(oS);
                    break;
                case OBD_MAX_AMBIENT:
                    sumOs.sumAmbient(oS);
                    break;
                case MAX_RPM:
                    sumOs.sumRpm(oS);
                    break;
                case OBD_MAX_THROTTLE:
                    sumOs.sumThrottle(oS);
                    break;
                case OBD_MAX_REL_THROTTLE:
                    sumOs.sumRelThrottle(oS);
                    break;
                case EVMODE_TIME:
                    sumOs.sumEvmodeTime(oS);
                    break;
                case OBD_MAX_MANI_PRESS:
                    sumOs.sumManiPress(oS);
                    break;
                case OBD_MAX_EQUIV_R:
                    sumOs.sumEquivRatio(oS);
                    break;
                case OBD_MAX_MAF:
                    sumOs.sumMaf(oS);
                    break;
                case OBD_MAX_FUEL_TRIM_1:
                    sumOs.sumFuelTrim1(oS);
                    break;
                case OBD_MAX_FUEL_TRIM_2:
                    sumOs.sumFuelTrim2(oS);
                    break;
                case OBD_SUM_MAF:
                    sumOs.sumSumMaf(oS);
                    break;
                case OBD_INTERVAL_MAP:
                    sumOs.sumIntervalMap(oS);
                    break;
                case OBD_MAF_MILEAGE:
                    sumOs.sumMaf(oS);
                    break;
                case OBD_MAP_MILEAGE:
                    // derived from the map sum that OBD_INTERVAL_MAP already folded in
                    break;
                case OBD_TIME_GAP:
                    sumOs.sumMaxObdTimeGap(oS);
                    break;
                case OBD_NUM_MIL_FAULTS:
                    sumOs.sumNumMilFaults(oS);
                    break;
                case OBD_FUEL_STATUS:
                    sumOs.sumFuelStatus(oS);
                    break;
                // Min constants share the sum call made at their max partner, and the previous-RPM
                // entries have no sum method.
                case OBD_MIN_VEH_SPEED:
                case MIN_COOLANT_TEMP:
                case OBD_MIN_INTAKE_TEMP:
                case OBD_MIN_AMBIENT:
                case MIN_RPM:
                case OBD_MIN_THROTTLE:
                case OBD_MIN_REL_THROTTLE:
                case OBD_MIN_MANI_PRESS:
                case OBD_MIN_EQUIV_R:
                case OBD_MIN_MAF:
                case OBD_MIN_FUEL_TRIM_1:
                case OBD_MIN_FUEL_TRIM_2:
                case PREV_RPM:
                case PREV_RPM_TIME:
                    // should not be summed
                    break;
            }
        }
    }
}
