/*
 * Keeps one ObdResult per ObdResultPids value and picks the command to send next. The constructor
 * resets the supported-PID table and staggers the first run times by array index. getNextObdToRun
 * returns the earliest entry whose PID is supported, setObdResultSuccess reschedules an entry from
 * its execution time, and currentCommandError pushes an entry back by a growing delay.
 * ObdCommunication builds a new instance on every restart.
 */
package com.dornero.mkg;

import android.util.Log;

import com.dornero.mkgintervallibrary.ObdResult;
import com.dornero.mkgintervallibrary.ObdResultPids;

/*
The ObdResults object determines when each ObdResult should run next.
 */
class ObdResults {

	private final String TAG = getClass().getName();
	
	/**
	 * Index i holds the entry for ObdResultPids.values()[i].
	 */
	ObdResult[]		obdResultArray	= new ObdResult[ObdResultPids.values().length];
    int             currentCommand  = 0;
    /**
     * Index of the first scheduled PID whose frequency is not 1; it stays 0 if there is none,
     * because the check treats 0 as unset.
     */
    int             firstMultiRun   = 0;
	
	ObdResults(long currentTime){
        ObdUpdate.resetPidSupported();
		for (int i = 0; i < obdResultArray.length; i++) {
			obdResultArray[i] 		 = new ObdResult(ObdResultPids.values()[i]);

			if (obdResultArray[i].getResultPid().getFrequency() == 0){
				// A frequency of 0 means the entry is never scheduled.
				obdResultArray[i].setNextRunTime(Long.MAX_VALUE);
			} else {
				// Adding i makes entries due 1 ms apart in array order, so the first commands run
				// in that order.
				obdResultArray[i].setNextRunTime(i + currentTime);
                if (firstMultiRun == 0){
                    if (obdResultArray[i].getResultPid().getFrequency() != 1){
                        firstMultiRun = i;
                    }

                }
            }
		}
	}

	synchronized	ObdResult getNextObdToRun(){
		// Entry 0 is used as the start without checking its frequency or support, so it is
		// returned when no supported entry is strictly earlier; ties keep the lower index.
		ObdResult	nextObd = obdResultArray[0];
		

		for (ObdResult o : obdResultArray) {
			if (o.getResultPid().getFrequency() != 0)
			{
				if (o.getNextRunTime() < nextObd.getNextRunTime() &&
                        ObdUpdate.getPidSupported(o.getResultPid().getPidIndex())){
					nextObd = o;
				}
			}
		}
		return nextObd;
	}
	
	synchronized void setObdResultSuccess(ObdResult obdResult, long executeTime){

		for (ObdResult o : obdResultArray) {
			// Entries are matched by PID, so the caller's ObdResult need not be the stored
			// instance.
			if (o.getResultPid().equals(obdResult.getResultPid()))
			{
				Log.i(TAG, "setObdResult time run " + obdResult.getResultPid().toString() + " was: "  +  executeTime);
				o.setLastandNextRunTime(executeTime);
				break;
			}
		}
	}


	public synchronized void currentCommandError(ObdResult obdDesired) {

		if (obdDesired != null){
			for (ObdResult o : obdResultArray) {
				if (obdDesired.getResultPid().equals(o.getResultPid()))
				{
                    long errorDelay = 2000;
                    for (int i = 0; i < o.getErrorcount()  && i < 5; i++){
                        // The delay triples for each earlier error, up to five times: 0 errors
                        // gives 2000 ms, 1 gives 6000, 2 gives 18000, and 5 or more gives 486000.
                        errorDelay += 2 * errorDelay;
                    }

                    // The error count keeps rising past 5; only the delay is capped, and nothing
                    // here resets it.
                    o.setErrorcount(o.getErrorcount() +1);
                    o.setNextRunTime(System.currentTimeMillis() + errorDelay);
                    Log.i(TAG, "currentCommandError: setting error on pid " + o.getResultPid().toString() + " desired: " + obdDesired.getResultPid().toString());
					break;
				}
			}
		}
		else {
			Log.i(TAG, "currentCommandError: null desired PID");
		}

		return;
	}
	
}
