/*
 * Lists the location statistics kept for one interval. Each constant carries a display label, a
 * short lookup key and a DumpStats value, and maps itself onto the matching getter, setter or
 * summing call of IntervalStats. Callers can therefore loop over values() instead of naming each
 * field. getLsFromName turns a key back into a constant. The typed accessors split the constants
 * into a double-valued group and a long-valued group. summarizeIs merges one interval into a
 * running total by walking every constant.
 */
package com.dornero.mkgintervallibrary;

public enum LocationStats {

    /**
     * Arguments are label, lookup key and DumpStats value, in that order. Keys should stay
     * distinct, because getLsFromName returns the first constant whose key matches and a later
     * duplicate could never be found.
     */
    STARTTIME("Start Time", "starttime", DumpStats.LONG_INTERESTING),
    STARTLAT("Starting Latitude", "startlat", DumpStats.DOUBLE_INTERESTING),
    STARTLON("Starting Longitude", "startlon", DumpStats.DOUBLE_INTERESTING),
    MINSPEED("Min Speed", "minspeed", DumpStats.DOUBLE_INTERESTING),
    MAXSPEED("Max Speed", "maxspeed", DumpStats.DOUBLE_INTERESTING),
    MINACCEL("Min Acceleration","minaccel",DumpStats.DOUBLE_INTERESTING),
    MAXACCEL("Max Acceleration","maxaccel",DumpStats.DOUBLE_INTERESTING),
    LEFTACCEL("Left Turn Acceleration", "leftaccel", DumpStats.DOUBLE_INTERESTING),
    RIGHTACCEL("Right Turn Acceleration", "rightaccel", DumpStats.DOUBLE_INTERESTING),
    LOWBEARING("Low Bearing", "lowbearing", DumpStats.DOUBLE_INTERESTING),
    HIGHBEARING("High Bearing", "highbearing", DumpStats.DOUBLE_INTERESTING),
    /**
     * PREVSPEED and PREVBEAR are read and written by the double accessors. They have no case in
     * getPresentableFromInterval or summarizeIs, so presentation yields null for them and they are
     * not merged into a total.
     */
    PREVSPEED("Prev Speed", "prevspeed", DumpStats.DOUBLE_NOT_INTERESTING),
    PREVBEAR("Prev Bearing", "prevbear", DumpStats.DOUBLE_NOT_INTERESTING),

    DISTANCE("Path Distance", "distance", DumpStats.DOUBLE_INTERESTING),
    /**
     * CROW_DIST is handled only by getPresentableFromInterval. getDoubleStatFromInterval gives NaN
     * for it, and both setters and summarizeIs skip it.
     */
    CROW_DIST("As the crow flies", "crowdist", DumpStats.DOUBLE_COMPUTED),
    STANDING("Time Standing","standing",DumpStats.LONG_INTERESTING),
    DURATION("Duration","duration",DumpStats.LONG_INTERESTING),

    WORSTACCURACY("Worst GPS Accuracy","worstacc", DumpStats.DOUBLE_INTERESTING),
    GPSTIMEGAP("Max time between GPS readings","gpstimegap", DumpStats.LONG_INTERESTING),

    ENDTIME("Ending Time","endtime",DumpStats.LONG_INTERESTING),
    ENDLAT("End Latitude", "endlat", DumpStats.DOUBLE_INTERESTING),
    ENDLON("End Longitude", "endlon", DumpStats.DOUBLE_INTERESTING);

    private String description;
    /**
     * Holds the short key such as "starttime". It is separate from the enum's own name(), which
     * would give "STARTTIME".
     */
    private String name;
    private DumpStats print;


    LocationStats(String description, String name, DumpStats print) {
        this.description = description;
        this.name = name;
        this.print = print;
    }

    /**
     * Scans values() in declaration order and compares keys case-sensitively, so "StartTime"
     * matches nothing and the method returns null. Because equals is called on nArg, a null
     * argument throws NullPointerException instead of returning null.
     */
    public static LocationStats getLsFromName(String nArg) {

        for (LocationStats ls : LocationStats.values()) {
            if (nArg.equals( ls.name)) {
                return ls;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the lookup key, not Enum.name(). Code that persists constants by key must use this
     * getter and read them back with getLsFromName.
     */
    public String getName() {
        return name;
    }

    public DumpStats getPrint() {
        return print;
    }

    /**
     * Delegates formatting to the IntervalStats present getter for this constant and passes the
     * requested MkgPresentation through unchanged. PREVSPEED and PREVBEAR reach the default branch
     * and return null.
     */
    public String getPresentableFromInterval(IntervalStats iS, MkgPresentation pres) {

        String s = null;

        switch(this) {
            case STARTTIME:
                s = iS.getPresentStartTime(pres);
                break;

            case STARTLAT:
                s = iS.getPresentStartLattitude(pres);
                break;

            case STARTLON:
                s = iS.getPresentStartLongitude(pres);
                break;

            case MINSPEED:
                s = iS.getPresentMinSpeed(pres);
                break;

            case MAXSPEED:
                s = iS.getPresentMaxSpeed(pres);
                break;

            case MINACCEL:
                s = iS.getPresentMinAccel(pres);
                break;

            case MAXACCEL:
                s = iS.getPresentMaxAccel(pres);
                break;


            case LEFTACCEL:
                s = iS.getPresentLeftAccel(pres);
                break;

            case RIGHTACCEL:
                s = iS.getPresentRightAccel(pres);
                break;

            case LOWBEARING:
                s = iS.getPresentLowBearing(pres);
                break;

            case HIGHBEARING:
                s = iS.getPresentHighBearing(pres);
                break;

            case DISTANCE:
                s = iS.getPresentDistance(pres);
                break;

            case CROW_DIST:
                s = iS.getPresentCrowDist(pres);
                break;

            case STANDING:
                s = iS.getPresentStandingTime(pres);
                break;

            case DURATION:
                s = iS.getPresentDuration(pres);
                break;

            case WORSTACCURACY:
                s = iS.getPresentWorstAccuracy(pres);
                break;

            case GPSTIMEGAP:
                s = iS.getPresentGpsTimeGap(pres);
                break;

            case ENDTIME:
                s = iS.getPresentEndTime(pres);
                break;

            case ENDLAT:
                s = iS.getPresentEndLattitude(pres);
                break;

            case ENDLON:
                s = iS.getPresentEndLongitude(pres);
                break;

            default:
                break;
        }

        return s;
    }

    /**
     * Covers the constants whose DumpStats value starts with DOUBLE_, except CROW_DIST. The
     * long-valued constants (STARTTIME, STANDING, DURATION, GPSTIMEGAP, ENDTIME) and CROW_DIST
     * fall through to NaN.
     */
    public double getDoubleStatFromInterval(IntervalStats iS) {

        // NaN marks "not a double statistic". Test for it with Double.isNaN, because NaN == NaN is
        // false.
        double rv = Double.NaN;

        switch(this) {
            case STARTLAT:
                rv = iS.getStartLat();
                break;

            case STARTLON:
                rv = iS.getStartLon();
                break;

            case MINSPEED:
                rv = iS.getMinSpeed();
                break;

            case MAXSPEED:
                rv = iS.getMaxSpeed();
                break;

            case MINACCEL:
                rv = iS.getMinAccel();
                break;

            case MAXACCEL:
                rv = iS.getMaxAccel();
                break;


            case LEFTACCEL:
                rv = iS.getLeftTurnAccel();
                break;

            case RIGHTACCEL:
                rv = iS.getRightTurnAccel();
                break;

            // The bearing range is read through the object returned by getBearingCalc, while
            // setDoubleStatInInterval writes it with setLowBearing and setHighBearing directly on
            // IntervalStats.
            case LOWBEARING:
                rv = iS.getBearingCalc().getLow();
                break;

            case HIGHBEARING:
                rv = iS.getBearingCalc().getHigh();
                break;

            case PREVSPEED:
                rv = iS.getPrevSpeed();
                break;

            case PREVBEAR:
                rv = iS.getPrevBearing();
                break;

            case DISTANCE:
                rv = iS.getDistance();
                break;

            case WORSTACCURACY:
                rv = iS.getWorstAccuracy();
                break;

            case ENDLAT:
                rv = iS.getEndLat();
                break;

            case ENDLON:
                rv = iS.getEndLon();
                break;

            default:
                rv=Double.NaN;
                break;
        }

        return rv;
    }

    /**
     * Handles only the five constants whose DumpStats value starts with LONG_. Every other
     * constant returns 0, which looks the same as a genuine zero reading.
     */
    public long getLongStatFromInterval(IntervalStats iS) {

        long rv = 0L;

        switch(this) {
            case STARTTIME:
                rv = iS.getStartTime();
                break;

            case STANDING:
                rv = iS.getStanding();
                break;

            case DURATION:
                rv = iS.getDuration();
                break;

            case GPSTIMEGAP:
                rv = iS.getGpsTimeGap();
                break;

            case ENDTIME:
                rv = iS.getEndTime();
                break;

            default:
                break;
        }

        return rv;
    }

    /**
     * Writes arg through the IntervalStats setter for the same double-valued constants that
     * getDoubleStatFromInterval reads. For long-valued constants and CROW_DIST the call does
     * nothing and arg is dropped.
     */
    public void setDoubleStatInInterval(IntervalStats iS, double arg) {

        switch(this) {
            case STARTLAT:
                iS.setStartLat(arg);
                break;

            case STARTLON:
                iS.setStartLon(arg);
                break;

            case MINSPEED:
                iS.setMinSpeed(arg);
                break;

            case MAXSPEED:
                iS.setMaxSpeed(arg);
                break;

            case MINACCEL:
                iS.setMinAccel(arg);
                break;

            case MAXACCEL:
                iS.setMaxAccel(arg);
                break;


            case LEFTACCEL:
                iS.setLeftTurnAccel(arg);
                break;

            case RIGHTACCEL:
                iS.setRightTurnAccel(arg);
                break;

            case LOWBEARING:
                iS.setLowBearing(arg);
                break;

            case HIGHBEARING:
                iS.setHighBearing(arg);
                break;

            case PREVSPEED:
                iS.setPrevSpeed(arg);
                break;

            case PREVBEAR:
                iS.setPrevBearing(arg);
                break;

            case DISTANCE:
                iS.setDistance(arg);
                break;

            case WORSTACCURACY:
                iS.setWorstAccuracy(arg);
                break;

            case ENDLAT:
                iS.setEndLat(arg);
                break;

            case ENDLON:
                iS.setEndLon(arg);
                break;

            default:
                break;
        }
    }

    /**
     * The long counterpart of setDoubleStatInInterval, covering the five LONG_ constants. Any
     * other constant leaves iS untouched.
     */
    public void setLongStatInInterval(IntervalStats iS, long arg) {

        switch(this) {
            case STARTTIME:
                iS.setStartTime(arg);
                break;

            case STANDING:
                iS.setStanding(arg);
                break;

            case DURATION:
                iS.setDuration(arg);
                break;

            case GPSTIMEGAP:
                iS.setGpsTimeGap(arg);
                break;

            case ENDTIME:
                iS.setEndTime(arg);
                break;

            default:
                break;
        }
    }

    /**
     * This helper and the two below never look at the constant they are called on, so any
     * LocationStats value gives the same OBD or cell result for a given IntervalStats.
     */
    ObdIntervalStats getObdStatFromInterval(IntervalStats iS) {

        return iS.getObdIntStats();
    }

    void setObdStatInInterval(IntervalStats iS, ObdIntervalStats obd) {
        iS.setObdInterval(obd);
    }

    CellIntervalStats getCellStatFromInterval(IntervalStats iS) {
        return iS.getCellIntStats();
    }

    /**
     * Static merge step. For each constant in declaration order, from STARTTIME to ENDLON, it
     * calls the matching sum method on sumIs with iS as the argument. PREVSPEED, PREVBEAR and
     * CROW_DIST have no case, so this method never combines them.
     */
    public static void summarizeIs(IntervalStats sumIs, IntervalStats iS) {

        for (LocationStats ls : LocationStats.values()) {

            switch (ls) {
                case STARTTIME:
                    sumIs.sumStartTime(iS);
                    break;
                case STARTLAT:
                    sumIs.sumStartLat(iS);
                    break;
                case STARTLON:
                    sumIs.sumStartLon(iS);
                    break;

                case MINSPEED:
                    sumIs.sumMinSpeed(iS);
                    break;

                case MAXSPEED:
                    sumIs.sumMaxSpeed(iS);
                    break;

                case MINACCEL:
                    sumIs.sumMinAccel(iS);
                    break;

                case MAXACCEL:
                    sumIs.sumMaxAccel(iS);
                    break;


                case LEFTACCEL:
                    sumIs.sumLeftAccel(iS);
                    break;

                case RIGHTACCEL:
                    sumIs.sumRightAccel(iS);
                    break;

                case LOWBEARING:
                    sumIs.sumLowBearing(iS);
                    break;

                case HIGHBEARING:
                    sumIs.sumHighBearing(iS);
                    break;

                case DISTANCE:
                    sumIs.sumDist(iS);
                    break;

                case STANDING:
                    sumIs.sumStanding(iS);
                    break;

                case DURATION:
                    sumIs.sumDuration(iS);
                    break;

                case WORSTACCURACY:
                    sumIs.sumWorstAccuracy(iS);
                    break;

                case GPSTIMEGAP:
                    sumIs.sumGpsTimeGap(iS);
                    break;

                case ENDTIME:
                    sumIs.sumEndTime(iS);
                    break;

                case ENDLAT:
                    sumIs.sumEndLat(iS);
                    break;

                case ENDLON:
                    sumIs.sumEndLon(iS);
                    break;

                default:
                    break;
            }
        }
    }
}
