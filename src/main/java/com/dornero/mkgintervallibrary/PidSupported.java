/*
 * Contract for marking and querying individual PID numbers as supported.
 */
package com.dornero.mkgintervallibrary;

public interface PidSupported {

    boolean getPidSupported(int pid);

    void setPidSupported(int pid);
}
