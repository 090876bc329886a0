/*
 * Holds five descriptive strings for a trip: the MKG version, the Android version, the device
 * manufacturer and model, and the vehicle identification number. Each field stays null until a
 * constructor or setter fills it, and the getters return the stored values as they are.
 */
package com.dornero.mkgintervallibrary;

public class TripInfo {

    private String mMkgVersion = null;
    private String mAndroidVersion = null;
    private String mManufacturer = null;
    private String mModel = null;
    private String mVehicleIdentNumber = null;

    public TripInfo () {
    }

    /**
     * Copies all five references from old, so the two objects share only immutable strings; a null
     * old throws NullPointerException.
     */
    public TripInfo (TripInfo old) {
        mMkgVersion = old.mMkgVersion;
        mAndroidVersion = old.mAndroidVersion;
        mManufacturer = old.mManufacturer;
        mModel = old.mModel;
        mVehicleIdentNumber = old.mVehicleIdentNumber;
    }

    /**
     * The MKG version and VIN stay null here and must be set through their setters.
     */
    public TripInfo(String androidVersion, String manufacturer, String model) {
        this.mAndroidVersion = androidVersion;
        this.mManufacturer = manufacturer;
        this.mModel = model;
    }

    public String getMkgVersion() {
        return mMkgVersion;
    }

    public String getAndroidVersion() {
        return mAndroidVersion;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }

    /**
     * Returns null unless setVin or the copy constructor supplied a value.
     */
    public String getVin() {
        return mVehicleIdentNumber;
    }

    public void setMkgVersion(String mMkgVersion) {
        this.mMkgVersion = mMkgVersion;
    }

    public void setAndroidVersion(String mAndroidVersion) {
        this.mAndroidVersion = mAndroidVersion;
    }

    public void setManufacturer(String mManufacturer) {
        this.mManufacturer = mManufacturer;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public void setVin(String mVehicleIdentNumber) {
        this.mVehicleIdentNumber = mVehicleIdentNumber;
    }

    public void reset() {
    }
}
