/*
 * Catalogue of the OBD requests this library knows. Each constant holds the command text, a PID
 * byte, a label, a size, an ObdType, a frequency and a wait time. The AT setup commands carry type
 * CONN, and ERROR carries a null type. ObdResult reads the frequency to schedule repeats.
 */
package com.dornero.mkgintervallibrary;

public enum ObdResultPids {

    /**
     * ERROR has a null ObdType, so a switch on getType() for this constant throws
     * NullPointerException unless the null is checked first.
     */
    ERROR("ERROR", 0x00, "Error", 0, null, 0, 0),
    /**
     * Frequency 1 here, and 0 for ERROR and PID_DTC, makes ObdResult.setLastandNextRunTime set the
     * next run to Long.MAX_VALUE. Larger values are added to the last run time, for example 200
     * for PID_RPM.
     */
    RESET("AT WS", 0x00, "Reset", 0, ObdType.CONN, 1, 10000),
    ECHO_OFF("AT E0", 0x00, "Echo off", 0, ObdType.CONN, 1, 10000),
    AUTO_SEARCH("AT SP0", 0x00, "Auto search", 0, ObdType.CONN, 1, 10000),
    RAW_FORMAT("AT H1", 0x00, "OBD Raw Format", 0, ObdType.CONN, 1, 10000),

    /**
     * For the supported-PID entries, the pidIndex is the base of the range each one reports: 0x00,
     * 0x20 or 0x40. This matches the second byte of its command.
     */
    PID_SUPPORT0("01 00", 0x00, "Pids Supported (01-20)", 6, ObdType.BITMAP, 1, 10000),
    PID_SUPPORT1("01 20", 0x20, "Pids Supported (21-40)", 6, ObdType.BITMAP, 1, 10000),
    PID_SUPPORT2("01 40", 0x40, "Pids Supported (41-60)", 6, ObdType.BITMAP, 1, 10000),

    /**
     * PID_VIN, the AT entries and PID_DTC all use pidIndex 0x00 with different commands, so
     * pidIndex alone does not identify a constant.
     */
    PID_VIN("09 02", 0x00, "Vehicle Identification Number(VIN)", 17, ObdType.VIN, 1, 10000),
    PID_MILSTAT("01 01", 0x01, "Monitor Status", 6, ObdType.MILSTAT, 4000, 10000),
    PID_FUELSTATUS("01 03",0x03,"Fuel Status",2,ObdType.BITMAP,1000, 10000),

    PID_COOLANT_TEMP("01 05", 0x05, "Coolant Temp", 3, ObdType.CELCIUS_40, 2000, 10000),
    PID_FUEL_TRIMB1("01 07",0x07,"Long Term Fuel Trim Bank 1",3,ObdType.RATIO1,10000,10000),
    PID_FUEL_TRIMB2("01 09",0x09,"Long Term Fuel Trim Bank 2",3,ObdType.RATIO1,10000,10000),

    PID_MAF("01 10", 0x10, "Mass Air Flow Sensor", 4, ObdType.MAF, 200, 10000),
    PID_THROTTLE("01 11", 0x11, "Throttle position", 3, ObdType.THROTTLE, 200, 10000),
    PID_MANI_AIR_PRESS("01 0B", 0x0B, "Manifold Air Pressure (kPa)", 3, ObdType.MAP, 200, 10000),
    PID_RPM("01 0C", 0x0C, "RPM", 4, ObdType.RPM_4, 200, 10000),
    PID_VEH_SPEED("01 0D", 0x0D, "Vehicle Speed", 3, ObdType.SPEED, 500, 10000),
    PID_INTAKE_TEMP("01 0F", 0x0F, "Intake Air Temp", 3, ObdType.CELCIUS_40, 2020,10000),
    PID_CMD_EQUIV_RATIO("01 44", 0x44, "Command Equiv Ratio",4, ObdType.RATIO2, 200, 10000),
    PID_REL_THROTTLE("01 45", 0x45, "Relative throttle position",3, ObdType.THROTTLE,200,10000),

    PID_AMB_AIR_PRESS("01 33", 0x33, "Ambient Air Pressure",3, ObdType.MAP, 30000, 10000),
    PID_AMBIENT("01 46", 0x46, "Ambient", 3, ObdType.CELCIUS_40, 10000, 10000),
    PID_DTC("03", 0x00, "Diagnotistic Trouble Codes", 17, ObdType.DTC, 0, 0);

    private String command;
    private int pidIndex;
    private String description;
    private int size;
    private ObdType type;
    private int frequency;
    private int waittime;

    /**
     * The parameter waittTime is stored in waittime. Frequency and wait time are ints here, while
     * ObdResult widens the frequency to long before adding it to a time.
     */
    ObdResultPids(String command, int index, String description, int size, ObdType type, int frequency, int waittTime) {
        this.command = command;
        this.pidIndex = index;
        this.description = description;
        this.size = size;
        this.type = type;
        this.frequency = frequency;
        this.waittime = waittTime;
    }

    public String getCommand() {
        return command;
    }

    public int getPidIndex() {
        return pidIndex;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Package-private, unlike the other getters, so size is readable only from this package.
     */
    int getSize() {
        return size;
    }

    public ObdType getType() {
        return type;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getWaittime() {
        return waittime;
    }


}
