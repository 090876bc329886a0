/*
 * Catalogues every selectable display as an enum constant carrying a menu name, a units label, a
 * lookup key and a screen title. After the constants exist, a static block fills keyDisplayListMap
 * so a key string resolves back to its constant. Two maps give the OBD PIDs each OBD-backed
 * display needs: one for fuel flow read from the MAF sensor, one for fuel flow derived from intake
 * temperature, manifold pressure and RPM. Both maps cover the same 32 OBD constants, while
 * GPS-based and solar displays appear in neither. A fixed list of the five cost displays backs
 * featureOffWhenNoUpload.
 */
package com.dornero.mkg;

import com.dornero.mkgintervallibrary.ObdResultPids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The available displays, with their names, units, keys and the OBD PIDs they need.
 */
enum DisplayList {
    // the DisplayList strings we use
    BEARING("Bearing", "Bearing in \u00b0 (GPS)", "bearing", "Bearing"),
    /**
     * Several constants share a screenName such as "Speed", so only the key is unique; keys must
     * stay distinct because keyDisplayListMap keeps just the last constant put for a repeated key.
     */
    SPEED_MPH("Speed, MPH (GPS)", "MPH (GPS)", "gpsmph", "Speed"),
    SPEED_MS("Speed, m/s (GPS)", "m/s (GPS)", "gpsms", "Speed"),
    SPEED_KPH("Speed, km/h (GPS)", "km/h (GPS)", "gpskmh", "Speed"),
    TRIP_DISTANCE_MILES("Trip Distance, Miles", "Miles (GPS)", "distmiles", "Trip Distance"),
    TRIP_DISTANCE_KM("Trip Distance, km", "km (GPS)", "distkm", "Trip Distance"),
    TRIP_DISTANCE_M("Trip Distance, m", "m (gps)", "distm", "Trip Distance"),
    /**
     * The averages carry no "(GPS)" suffix, yet like the GPS speeds they appear in neither PID
     * map.
     */
    AVGMPH("Average MPH", "mph", "avgmph", "Average Speed"),
    AVGKPH("Average k/h", "k/h", "avgkph", "Average Speed"),
    AVGMS("Average m/s", "m/s", "avgmps", "Average Speed"),
    AVGMPHMOV("Average MPH (moving)", "mph", "avgmphmov", "Average Speed Moving"),
    AVGKPHMOV("Average k/h (moving)", "k/h", "avgkphmov", "Average Speed Moving"),
    AVGMSMOV("Average m/s (moving)", "m/s", "avgmpsmov", "Average Speed Moving"),
    /**
     * The units string holds two formats separated by a comma rather than a single unit.
     */
    TRIP_TIME("Trip Time", "min:sec,hr:min", "ttime", "Trip Time"),
    TRIP_TIME_MOV("Trip Time (moving)", "min:sec,hr:min", "ttimemov", "Trip Time Moving"),
    SOLAR_ELEVATION("Solar Elevation", "° above horizon", "solarelev", "Solar Elevation"),
    SOLAR_AZIMUTH("Solar Azimuth", "° from North", "solarazim", "Solar Azimuth"),
    RELAT_AZIMUTH("Relative Azimuth", "° from bearing", "relazim", "Relative Azimuth"),
    // OBD PIDs
    RPM("Engine RPM", "RPM", "rpm", "Engine RPM"),
    /**
     * Each Fahrenheit and Celsius pair shares a screenName and, in both PID maps, the same single
     * PID, differing only in units and key.
     */
    COOLANT_TEMP_F("Coolant Temperature °F", "°F", "coolantF", "Coolant Temp"),
    COOLANT_TEMP_C("Coolant Temperature, °C", "°C", "coolantC", "Coolant Temp"),
    AMBIENT_F("Ambient Air Temp °F", "°F", "ambientF", "Outside Temp"),
    AMBIENT_C("Ambient Air Temp °C", "°C", "ambientC", "Outside Temp"),
    INTAKE_F("Intake Air Temp °F", "°F", "intakeF", "Intake Temp"),
    INTAKE_C("Intake Air Temp °C", "°C", "intakeC", "Intake Temp"),
    EQUIV_RATIO("Commanded Equivalence Ratio", "ratio", "equivratio", "Equiv Ratio"),
    /**
     * Shares the "Speed" screenName with the GPS speeds but reads PID_VEH_SPEED, so it appears in
     * both PID maps while they appear in neither.
     */
    OBD_SPEED_MPH("Speed, MPH (OBD)", "MPH (OBD)", "obdmph", "Speed"),
    OBD_SPEED_KPH("Speed, km/h (OBD)", "km/h (OBD)", "obdkmh", "Speed"),
    THROTTLE("Throttle position", "%", "throt", "Throttle"),
    REL_THROTTLE("Relative Throttle Position", "%", "relthrot", "Relative Throttle"),
    MANI_PRESS("Manifold Air Pressure", "kPa", "manipress", "Manifold Pressure"),
    EFF("Mass Air Flow", "g/s", "maf", "Mass Air Flow"),
    EFFG100M("Gallons per 100 Miles (OBD)", "G/100Miles", "mafgcm", "Fuel Rate"),
    EFFL100KM("Liters per 100 km (OBD)", "l/100km", "maflckm", "Fuel Rate"),
    EFFMPG("Miles per Gallon (OBD)", "MPG", "mafmpg", "Efficiency"),
    TRIPEFFG100M("Gallons per 100 Miles (trip)", "G/100Miles", "tripgcm", "Trip Efficiency"),
    TRIPEFFMPG("Miles per Gallon (trip)", "MPG", "tripmpg", "Trip Efficiency"),
    TRIPEFFL100KM("Liters per 100 km (trip)", "l/100km", "triplckm", "Trip Efficiency"),
    WARMEFFG100M("Gallons per 100 Miles (warmup)", "G/100Miles", "warmgcm", "Warm Efficiency"),
    WARMEFFMPG("Miles per Gallon (warmup)", "MPG", "warmmpg", "Warm Efficiency"),
    WARMEFFL100KM("Liters per 100 km (warmup)", "l/100km", "warmlckm", "Warm Efficiency"),
    WARMLITERS("Liters fuel after warmup", "l", "warmliters", "Warm Fuel Use"),
    WARMGALS("Gallons fuel after warmup", "gallons", "warmgallons", "Warm Fuel Use"),
    TRIPLITERS("Liters fuel - Trip", "l", "tripliters", "Trip Fuel Use"),
    TRIPGALS("Gallons fuel - Trip", "gallons", "tripgallons", "Trip Fuel Use"),
    FUELCOST("Cost of fuel", "placeholder", "fuelcost", "Cost of Fuel"),
    FUELCOST100KM("Cost per 100 km", " / 100km", "fuelcostckm", "Cost Rate"),
    FUELCOST100M("Cost per 100 miles", " / 100 miles", "fuelcostcm", "Cost Rate"),
    TRIPCOST100KM("Cost per 100 km (trip)", " / 100km", "tripcostckm", "Cost Rate (trip)"),
    TRIPCOST100M("Cost per 100 miles (trip)", " / 100 miles", "tripcostcm", "Cost Rate (trip)");

    /**
     * Built with an anonymous ArrayList subclass whose instance initializer adds the entries;
     * serialVersionUID is declared because that subclass inherits Serializable. Static fields
     * initialize after all enum constants, so FUELCOST and the rest already exist when this runs.
     */
    private static final List<DisplayList> featuresUploadDisabled = new ArrayList<DisplayList>() {
        private static final long serialVersionUID = 1L;

        {
            add(FUELCOST);
            add(FUELCOST100KM);
            add(FUELCOST100M);
            add(TRIPCOST100KM);
            add(TRIPCOST100M);
        }
    };

    /**
     * Assigned only in the constructor; nothing in this enum changes them afterwards.
     */
    private String name;
    private String units;
    private String key;
    private String screenName;

    /**
     * Runs once per constant during class initialization, before any static field below is
     * assigned, so it cannot rely on keyDisplayListMap or the PID maps.
     */
    DisplayList(String name, String units, String key, String screenName) {
        this.name = name;
        this.units = units;
        this.key = key;
        this.screenName = screenName;
    }

    String getName() {
        return name;
    }

    String getUnits() {
        return units;
    }

    /**
     * This value is what keyDisplayListMap maps back to the constant, so changing a key changes
     * which string finds it.
     */
    String getKey() {
        return key;
    }

    /**
     * Not unique: for example "Speed" is shared by five constants, three GPS and two OBD, and
     * "Cost Rate" by the FUELCOST100KM and FUELCOST100M pair.
     */
    String getScreenName() {
        return screenName;
    }

    /**
     * True only for the five cost constants listed in featuresUploadDisabled; any other constant,
     * or null, gives false, since ArrayList.contains accepts null.
     */
    static boolean featureOffWhenNoUpload(DisplayList dl) {
        return featuresUploadDisabled.contains(dl);
    }

    // lookup from key string to entry
    static final Map<String, DisplayList> keyDisplayListMap = new HashMap<>();

    static {
        // Runs after the constants and featuresUploadDisabled are set up; values() yields all 50
        // constants in declaration order, and because their keys are distinct the map ends with 50
        // entries. A key not in the map makes get return null.
        for (DisplayList dl : DisplayList.values()) {
            keyDisplayListMap.put(dl.getKey(), dl);
        }
    }

    // PIDs each display needs when fuel use comes from the MAF sensor
    static final Map<DisplayList, List<ObdResultPids>> mafDisplayMap = new HashMap<DisplayList, List<ObdResultPids>>() {
        // Declared because the anonymous HashMap subclass inherits Serializable, the same reason
        // as in featuresUploadDisabled and displacementDisplayMap.
        private static final long serialVersionUID = 1L;

        {
            // These thirteen plain sensor displays each need exactly one PID, and the same
            // thirteen entries appear unchanged in displacementDisplayMap.
            put(DisplayList.RPM, Arrays.asList(ObdResultPids.PID_RPM));
            put(DisplayList.COOLANT_TEMP_C, Arrays.asList(ObdResultPids.PID_COOLANT_TEMP));
            put(DisplayList.COOLANT_TEMP_F, Arrays.asList(ObdResultPids.PID_COOLANT_TEMP));
            put(DisplayList.EQUIV_RATIO, Arrays.asList(ObdResultPids.PID_CMD_EQUIV_RATIO));
            put(DisplayList.AMBIENT_C, Arrays.asList(ObdResultPids.PID_AMBIENT));
            put(DisplayList.AMBIENT_F, Arrays.asList(ObdResultPids.PID_AMBIENT));
            put(DisplayList.INTAKE_C, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP));
            put(DisplayList.INTAKE_F, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP));
            put(DisplayList.MANI_PRESS, Arrays.asList(ObdResultPids.PID_MANI_AIR_PRESS));
            put(DisplayList.OBD_SPEED_KPH, Arrays.asList(ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.OBD_SPEED_MPH, Arrays.asList(ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.THROTTLE, Arrays.asList(ObdResultPids.PID_THROTTLE));
            put(DisplayList.REL_THROTTLE, Arrays.asList(ObdResultPids.PID_REL_THROTTLE));

            // EFFG100M, EFFMPG, EFFL100KM and the FUELCOST100KM and FUELCOST100M pair also list
            // PID_VEH_SPEED; the trip, warm-up, fuel-total and remaining cost entries need PID_MAF
            // alone.
            put(DisplayList.EFF, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.EFFG100M, Arrays.asList(ObdResultPids.PID_MAF, ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.EFFMPG, Arrays.asList(ObdResultPids.PID_MAF, ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.EFFL100KM, Arrays.asList(ObdResultPids.PID_MAF, ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.TRIPEFFMPG, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.TRIPEFFG100M, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.TRIPEFFL100KM, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.TRIPLITERS, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.FUELCOST, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.FUELCOST100KM, Arrays.asList(ObdResultPids.PID_MAF, ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.FUELCOST100M, Arrays.asList(ObdResultPids.PID_MAF, ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.TRIPCOST100KM, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.TRIPCOST100M, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.TRIPGALS, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.WARMEFFG100M, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.WARMEFFMPG, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.WARMEFFL100KM, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.WARMLITERS, Arrays.asList(ObdResultPids.PID_MAF));
            put(DisplayList.WARMGALS, Arrays.asList(ObdResultPids.PID_MAF));
        }
    };

    // PIDs each display needs when fuel use is estimated from intake temperature,
    // manifold pressure and RPM
    static final Map<DisplayList, List<ObdResultPids>> displacementDisplayMap = new HashMap<DisplayList, List<ObdResultPids>>() {
        private static final long serialVersionUID = 1L;

        {
            // Identical to the first thirteen entries of mafDisplayMap; only the fuel-related
            // displays differ between the two maps.
            put(DisplayList.RPM, Arrays.asList(ObdResultPids.PID_RPM));
            put(DisplayList.COOLANT_TEMP_C, Arrays.asList(ObdResultPids.PID_COOLANT_TEMP));
            put(DisplayList.COOLANT_TEMP_F, Arrays.asList(ObdResultPids.PID_COOLANT_TEMP));
            put(DisplayList.EQUIV_RATIO, Arrays.asList(ObdResultPids.PID_CMD_EQUIV_RATIO));
            put(DisplayList.AMBIENT_C, Arrays.asList(ObdResultPids.PID_AMBIENT));
            put(DisplayList.AMBIENT_F, Arrays.asList(ObdResultPids.PID_AMBIENT));
            put(DisplayList.INTAKE_C, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP));
            put(DisplayList.INTAKE_F, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP));
            put(DisplayList.MANI_PRESS, Arrays.asList(ObdResultPids.PID_MANI_AIR_PRESS));
            put(DisplayList.OBD_SPEED_KPH, Arrays.asList(ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.OBD_SPEED_MPH, Arrays.asList(ObdResultPids.PID_VEH_SPEED));
            put(DisplayList.THROTTLE, Arrays.asList(ObdResultPids.PID_THROTTLE));
            put(DisplayList.REL_THROTTLE, Arrays.asList(ObdResultPids.PID_REL_THROTTLE));

            // Every fuel entry here replaces PID_MAF with PID_INTAKE_TEMP, PID_MANI_AIR_PRESS and
            // PID_RPM, and keeps PID_VEH_SPEED exactly where mafDisplayMap lists it; for EFFMPG
            // that turns two PIDs into four, for EFF one into three.
            put(DisplayList.EFF, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.EFFMPG, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_VEH_SPEED, ObdResultPids.PID_RPM));
            put(DisplayList.EFFG100M, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_VEH_SPEED, ObdResultPids.PID_RPM));
            put(DisplayList.EFFL100KM, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_VEH_SPEED, ObdResultPids.PID_RPM));
            // The three trip-efficiency entries, like the warm-up, fuel-total and trip cost
            // entries below, list no speed PID, matching mafDisplayMap, so each needs three PIDs.
            put(DisplayList.TRIPEFFG100M, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.TRIPEFFMPG, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.TRIPEFFL100KM, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.TRIPLITERS, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.FUELCOST, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            // The two per-distance cost rates, like EFFMPG above, are the only fuel entries
            // besides the EFF rate trio that add PID_VEH_SPEED here.
            put(DisplayList.FUELCOST100KM, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_VEH_SPEED, ObdResultPids.PID_RPM));
            put(DisplayList.FUELCOST100M, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_VEH_SPEED, ObdResultPids.PID_RPM));
            put(DisplayList.TRIPCOST100KM, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.TRIPCOST100M, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.TRIPGALS, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.WARMEFFG100M, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.WARMEFFMPG, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.WARMEFFL100KM, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.WARMLITERS, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
            put(DisplayList.WARMGALS, Arrays.asList(ObdResultPids.PID_INTAKE_TEMP,
                    ObdResultPids.PID_MANI_AIR_PRESS, ObdResultPids.PID_RPM));
        }
    };
}
