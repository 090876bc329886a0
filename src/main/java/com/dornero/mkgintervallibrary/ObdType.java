/*
 * Type tags attached to ObdResultPids constants and returned by their getType method.
 */
package com.dornero.mkgintervallibrary;

    public enum ObdType {

    CELCIUS_40,
    RPM_4,

    BITMAP,

    VIN,

    CONN,

    SPEED,

    MAP, //manifold abs pressure

    RATIO2,

    MAF,

    RATIO1,

    MILSTAT,

    THROTTLE,

    O2SENSOR,

    DTC,
    DISTANCE
}
