/*
 * Names the trip-level text fields kept in TripInfo, each with a display label, a lookup key and a
 * DumpStats value, and routes reads and writes to the matching TripInfo accessor. getTeFromName
 * maps a key back to a constant. Every constant is a STRING entry, so only the string accessors
 * have cases. The long accessors return 0 or do nothing for every constant.
 */
package com.dornero.mkgintervallibrary;

public enum TripEnums {

    SW_VERSION("Software Version", "swvers", DumpStats.STRING),
    ANDROID_VERSION("Android Version", "droidvers", DumpStats.STRING),
    MANUFACTURER("Device Manufacturer", "devmanu", DumpStats.STRING),
    DEV_MODEL("Device Model", "devmodel", DumpStats.STRING),
    /**
     * All five entries use DumpStats.STRING. A long-valued entry added later would also need cases
     * in getLongFromTripInfo and setLongInTripInfo, whose switches currently contain only default.
     */
    VIN("Vehicle Identification Number", "vin", DumpStats.STRING);

    private String description;
    private String name;
    private DumpStats print;

    TripEnums(String description, String name, DumpStats print) {
        this.description = description;
        this.name = name;
        this.print = print;
    }

    /**
     * Same lookup rules as LocationStats.getLsFromName: keys match case-sensitively, an unknown
     * key returns null, and a null nArg throws NullPointerException.
     */
    public static TripEnums getTeFromName(String nArg) {

        for (TripEnums ti : TripEnums.values()) {
            if (nArg.equals( ti.name)) {
                return ti;
            }
        }
        return null;
    }


    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public DumpStats getPrint() {
        return print;
    }

    /**
     * Every constant is listed in the first case group, so the result is always the
     * getStringFromTripInfo value. It is the same whatever pres is.
     */
    public String getPresentationFromTripInfo(TripInfo ti, MkgPresentation pres) {

        String s = null;

        switch (this) {
            case SW_VERSION:
            case ANDROID_VERSION:
            case MANUFACTURER:
            case DEV_MODEL:
            case VIN:
                s = getStringFromTripInfo(ti);
                break;

            default:
                break;
        }

        return s;
    }

    /**
     * Reads the TripInfo field for this constant. For example, VIN returns ti.getVin().
     */
    public String getStringFromTripInfo(TripInfo ti) {

        String s = null;

        switch (this) {
            case SW_VERSION:
                s = ti.getMkgVersion();
                break;

            case ANDROID_VERSION:
                s = ti.getAndroidVersion();
                break;

            case MANUFACTURER:
                s = ti.getManufacturer();
                break;

            case DEV_MODEL:
                s = ti.getModel();
                break;


            case VIN:
                s = ti.getVin();
                break;

            default:
                break;
        }

        return s;
    }

    /**
     * The switch has only a default branch, so this returns 0 for every constant.
     */
    public long getLongFromTripInfo(TripInfo ti) {

        long rv = 0;

        switch (this) {

            default:
                break;
        }

        return rv;
    }

    /**
     * Stores value through the TripInfo setter that pairs with the getter used in
     * getStringFromTripInfo, so a value written here reads back through the same constant.
     */
    public void setStringInTripInfo(TripInfo ti, String value) {
        switch (this) {
            case SW_VERSION:
                ti.setMkgVersion(value);
                break;

            case ANDROID_VERSION:
                ti.setAndroidVersion(value);
                break;

            case MANUFACTURER:
                ti.setManufacturer(value);
                break;

            case DEV_MODEL:
                ti.setModel(value);
                break;

            case VIN:
                ti.setVin(value);
                break;

            default:
                break;
        }


    }

    /**
     * With only a default branch, this changes nothing in ti for any constant.
     */
    public void setLongInTripInfo(TripInfo ti, long value) {

        switch (this) {

            default:
                break;
        }

    }
}
