/*
 * Runs a request/response cycle with an OBD adapter over Bluetooth, driven by a small state
 * machine. The constructor reads fuel cost, currency and displacement preferences into an
 * ObdUpdate, and restartObdCommunication creates ObdResults and starts BluetoothServices. Handler
 * messages enter obdHandleObdMsg: a connect starts the IO thread and the first command, and each
 * reply is parsed. On success the next due command is sent; on failure failStart switches to
 * RESTART and tears Bluetooth down. obdRunCycle checks the current deadline, counts timed-out
 * commands as errors, and after the restart delay asks the handler to reconnect. Methods that
 * change this state synchronize on this object.
 */
package com.dornero.mkg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dornero.mkgintervallibrary.ObdResult;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.List;

public class ObdCommunication {

	private final String TAG = getClass().getName();

	private ObdResults			obdResults		= null;
	/**
	 * The command last written to the adapter; null when nothing was due, and then passed as null
	 * to error handling.
	 */
	private ObdResult			currentlyRunning= null;
	/**
	 * While RUNNING, timeout is the reply deadline of the current command, or 0 when no command
	 * was due; in RESTART it is the earliest reconnect time.
	 */
	private	CurrentState		currentState	= new CurrentState();
	private BluetoothServices   mBtServices 	= null;
	private BluetoothIoThread	mBtIoThread		= null;
    private  GeoObdService.GeoObdServiceHandler mMainHandler  = null;
	private SharedPreferences	prefs = null;
	ObdParse					obdParse		= new ObdParse();
    ObdUpdate					mObdUpdate		= null;
	MkgStatDisplay				statDisplay 	= null;

	
    ObdCommunication(GeoObdService.GeoObdServiceHandler mainHandler, SharedPreferences prefsArg,  Context context,
    					MkgPocStatUpdates statupdates, List<DisplayList> toDisplay, MkgStatDisplay statDisplay){

        mMainHandler= 	mainHandler;
        prefs = prefsArg;
        // Runs before statDisplay is assigned and uses only mMainHandler and prefs, so those two
        // must be set first.
        restartObdCommunication(context);
    	this.statDisplay = statDisplay;

        
        // NumberFormat uses the default locale, so how "1,5" is read depends on that locale's
        // decimal and grouping marks.
        String input = prefs.getString("fuel_cost", "0.0");
        NumberFormat nformat = NumberFormat.getNumberInstance();
        ParsePosition pos = new ParsePosition(0);
        Number num = nformat.parse(input, pos);
        double fuelCost;
        

        // Any trailing text that is not part of the number (for example "1.5abc") gives a cost of
        // 0.0, not a partial value. An empty string fails too: nothing is parsed, so num is null.
        if (num == null || pos.getIndex() != input.length() ){
    		fuelCost = 0.0;
        } else {
        	fuelCost = num.doubleValue();
        }
        
        // currency symbol, or the raw setting if it is not a currency code
        String currency = null;
        try {
              // A valid ISO 4217 code such as "EUR" yields its symbol; an empty or unknown code
              // throws IllegalArgumentException and the raw text is used instead.
              currency = Currency.getInstance(prefs.getString("currency_name", "")).getSymbol();
        } catch (IllegalArgumentException e) {
              currency = prefs.getString("currency_name", "");
        }

        Log.i(TAG, "fuel cost " + fuelCost + " currency " + prefs.getString("currency_name", null));

        // shift the fuel cost to liters if gallons
        mObdUpdate = new ObdUpdate(statupdates, toDisplay,  statDisplay, 
        		currency,
        	   	fuelCost * (prefs.getBoolean("fuel_cost_liters", true) ? 1.0 : 0.2642007926023778) );
        // An unset preference sends 0 as the displacement.
        mObdUpdate.engineDisplacement(prefs.getInt("engine_displacement", 0));
      
    }


    synchronized void restartObdCommunication(Context context){
    	
    	// Each restart creates a fresh ObdResults, which also resets the supported-PID table and
    	// schedules every command again from the current time.
    	obdResults = new ObdResults(System.currentTimeMillis());
        // obdShutdown sets mBtServices to null, so a restart after a failure creates and starts a
        // new instance.
        if (mBtServices == null){
            mBtServices = new  BluetoothServices(prefs, mMainHandler, context);
            mBtServices.start();
        }
        mMainHandler.msgObdStatus(currentState.myState.getDesc());
    }

    
    synchronized void obdHandleObdMsg(Message msg) {
        // connected to Bluetooth device
        if( GeoObdServiceMsgs.values()[msg.what] ==  GeoObdServiceMsgs.BT_CONNECT){
            // A connect that arrives while an IO thread is still alive is ignored, so no second
            // thread is started and the command chain is not restarted.
            if (mBtServices != null && (mBtIoThread == null || !mBtIoThread.isAlive() )){
                mBtIoThread = new  BluetoothIoThread(mBtServices.getBtSocket(), mMainHandler);
                mBtIoThread.start();
                currentState.myState = ObdState.RUNNING;
                statDisplay.sendErrorToUi(currentState.myState.getDesc());
                // Starts the chain; after this, each successful reply in parseObdMessage sends the
                // next command.
                runNextCommand();
            }
        }
        
        if( GeoObdServiceMsgs.values()[msg.what] ==  GeoObdServiceMsgs.BT_NO_DEVICE) {
        	currentState.myState = ObdState.NO_BT;
        	statDisplay.sendErrorToUi(currentState.myState.getDesc());
        }

        // got a result from the bluetooth device
        if( GeoObdServiceMsgs.values()[msg.what] ==  GeoObdServiceMsgs.BT_RESULT && msg.obj.getClass() == Bundle.class ){
        	if ( ((Bundle)msg.obj).containsKey("BT_Result") && ((Bundle)msg.obj).containsKey("Time") ) {
        		String bt_res 	   = ((Bundle)msg.obj).getString("BT_Result");
        		long	bt_res_time = ((Bundle)msg.obj).getLong("Time");
        		parseObdMessage(bt_res, bt_res_time, mObdUpdate);
        	}
        }

        // error communicating with Bluetooth need to restart
        if( (GeoObdServiceMsgs.values()[msg.what] ==  GeoObdServiceMsgs.BT_FAILRESTART) ||
        	(GeoObdServiceMsgs.values()[msg.what] ==  GeoObdServiceMsgs.BT_FAILSTOP) ) {
            failStart();
        }
   
    }

    ObdResults getObdResults(){
    	return obdResults;
    }


    
    private enum ObdState {
        DISCONNECTED(		"Obd attempting connection"),
        RUNNING(			"Obd Running"),
        NO_BT(				"No bluetooth device"),
        RESTART(			"Obd restarting");        
        
        String description;
        
        ObdState(String d){
            description = d;
            return;
        }
        String getDesc(){
        	return description;
        }
    };

	private class CurrentState{
		private final int CONNECT_TIME	= 10000;		// this is the minimum time between an obd restart
		private ObdState	myState;
		private long 		timeout;
		
		private CurrentState(){
			myState 	= ObdState.DISCONNECTED;
			timeout 	= System.currentTimeMillis() + CONNECT_TIME;
		}
	}

    private synchronized void parseObdMessage(String obdText, long bt_res_time, ObdUpdates obdUpdate){

        // Replies are acted on only in RUNNING; a late reply after failStart, for example, is
        // discarded.
        switch( currentState.myState) {
        case RUNNING:
        	obdParse.parseInput(obdText, bt_res_time, obdUpdate);
            // On success the execution time is recorded and the next command sent; on failure that
            // PID gets an error with backoff in ObdResults and the connection restarts.
            if ( obdParse.parseInterpret(currentlyRunning) ){
                obdResults.setObdResultSuccess(currentlyRunning, bt_res_time);
                runNextCommand();
            } else {
                obdResults.currentCommandError(currentlyRunning);
                failStart();
            }
            break;

        case DISCONNECTED:
            break;
        case NO_BT:
            break;
        case RESTART:
            break;
        default:
            break;
        }
    }
    
    synchronized void runNextCommand(){

    	long			now 	 = System.currentTimeMillis();
    	// The earliest scheduled supported command is taken. If even that is not due (say due at
    	// now + 500 ms), timeout becomes 0 and currentlyRunning null, so obdRunCycle retries on
    	// its next call instead of counting a timeout.
    	ObdResult 		next	 = obdResults.getNextObdToRun();
    	if (next.getNextRunTime()<= now ){
        	currentlyRunning = next;
    		mBtIoThread.writeToBluetooth(currentlyRunning.getResultPid().getCommand());
    		// The deadline is the send time plus this PID's wait time; once it passes without a
    		// reply, obdRunCycle counts an error.
    		currentState.timeout = now + currentlyRunning.getResultPid().getWaittime();
    	} else {
    		currentState.timeout = 0;
    		currentlyRunning = null;
    	}
    }
    
    synchronized void failStart(){

        long now = System.currentTimeMillis();
        currentState.myState = ObdState.RESTART;

        mMainHandler.msgObdStatus(currentState.myState.getDesc());

        // Ensures a restart waits at least CONNECT_TIME (10 s) from now before reconnecting,
        // also when the timeout that failed already lies in the past or was never set.
        if (currentState.timeout < now + currentState.CONNECT_TIME ){
            currentState.timeout =  now + currentState.CONNECT_TIME;
        }
        // Both the IO thread and the services are cancelled; reconnecting is left to obdRunCycle
        // once the RESTART deadline passes.
        obdShutdown();
    }


    
    synchronized  void obdRunCycle(){

        long    currentTime = System.currentTimeMillis();
        // A timeout of 0 is always exceeded, so an idle RUNNING state polls for a due command on
        // every call.
        if (currentTime > currentState.timeout) {
            switch (currentState.myState) {
            case RUNNING:
                if ( currentState.timeout == 0 ){
                    runNextCommand();
                    break;
                }
                // The deadline passed with no reply: the command is penalized and the connection
                // restarted.
                obdResults.currentCommandError(currentlyRunning);
                failStart();
                break;
            case DISCONNECTED:
                break;
            case NO_BT:
                break;
            case RESTART:
                if (currentTime > currentState.timeout){
                    currentState.myState = ObdState.DISCONNECTED;
                    // The state stays DISCONNECTED until the handler delivers BT_CONNECT or
                    // BT_NO_DEVICE; restartObdComm is expected to end up in
                    // restartObdCommunication.
                    currentState.timeout =  currentTime + currentState.CONNECT_TIME;
                    mMainHandler.restartObdComm();
                }
                break;
            default:
                break;
            }
        }
        

    }

    synchronized void obdShutdown(){
        if (mBtIoThread != null) {
            mBtIoThread.cancel();
            mBtIoThread = null;
        }
        if (mBtServices != null){
            mBtServices.cancel();
            mBtServices = null;
        }
    	
    }

    /**
     * Does nothing until the constructor has created mObdUpdate.
     */
    void updateDisplays(List<DisplayList> toDisplay){
        if (mObdUpdate != null){
            mObdUpdate.updateDisplays(toDisplay);
        }
    }

    void engineDisplacement(int engDisplacement10){
        if (mObdUpdate != null){
            mObdUpdate.engineDisplacement(engDisplacement10);
        }
    }

    
}
