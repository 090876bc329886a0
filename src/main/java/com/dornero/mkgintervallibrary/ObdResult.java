/*
 * Tracks one scheduled OBD request: its ObdResultPids entry, the most recent value, an error count
 * and the time it should next run, which setLastandNextRunTime derives from the entry's frequency.
 */
package com.dornero.mkgintervallibrary;

public class ObdResult {

    ObdResultPids resultPid;
    /**
     * Stored as a plain Object, so readers must cast it to whatever type the entry's reply
     * produces.
     */
    private Object value = null;
    private long nextRunTime = 0L;
    private long errorcount = 0L;

    public ObdResult(ObdResultPids pid) {

        resultPid = pid;
    }

    public ObdResultPids getResultPid() {
        return resultPid;
    }
    public void setPidValue(Object pidValue) {
        this.value = pidValue;
    }

    public Object getPidValue() {
        return value;
    }

    public long getNextRunTime() {
        return nextRunTime;
    }

    public void setNextRunTime(final long time) {
        nextRunTime = time;
    }

    /**
     * Adds the entry's frequency to time. For example, time 5000 with PID_RPM (frequency 200)
     * gives 5200. A frequency of 0 or 1, or a next run time already at Long.MAX_VALUE, pins it at
     * Long.MAX_VALUE, and it stays there until setNextRunTime resets it.
     */
    public void setLastandNextRunTime(final long time) {
        long freq = resultPid.getFrequency();
        if(nextRunTime == Long.MAX_VALUE || freq==0 || freq==1 ) {
            nextRunTime = Long.MAX_VALUE;
        }
        else {
            nextRunTime = time + freq;
        }
    }

    public long getErrorcount() {
        return errorcount;
    }

    public void setErrorcount(long errorcount) {
        this.errorcount = errorcount;
    }
}
