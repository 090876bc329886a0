/*
 * Background service that owns the OBD link and relays its results to bound activity clients
 * through Messengers. Preference changes arrive through the listener and adjust displays, privacy,
 * notifications or shut the link down. The OBD link is driven by a Timer whose ticks call
 * ObdCommunication.obdRunCycle. The static obdTimerCommSemaphore serialises the timer thread, the
 * handler and the listener around mObdComm and mObdTimer. Status text, solar elevation and
 * efficiency colour are cached so that a client registering later gets them replayed.
 */
package com.dornero.mkg;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dornero.mkg.GeoObdActivity.ActivityHandler;
import com.dornero.mkgintervallibrary.PidSupported;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeoObdService extends Service implements MkgStatDisplay {
		
	private final String TAG = this.getClass().getName();

	MkgPocStatUpdates statUpdates = null;
	
	static final String START_UPLOAD = "start upload";

	final GeoObdServiceHandler mServiceHandler = new GeoObdServiceHandler(this);
	final Messenger mMessenger = new Messenger(mServiceHandler);
	/**
	 * Every send*ToUi call goes to all messengers in this list; entries are added on
	 * ACTIVITY_REGISTER_CLIENT and removed on ACTIVITY_UNREGISTER_CLIENT.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // List of registered client messengers
	SharedPreferences prefs = null;
	
	GeoObdServicePrivateTrip mTripPrivacy = null;
	
	ObdCommunication mObdComm = null;
	Timer mObdTimer = null;
	/**
	 * Static lock for mObdComm and mObdTimer, which are read and replaced on the Timer thread, the
	 * handler thread and in the preference listener.
	 */
	static Object obdTimerCommSemaphore = new Object();
		
	private Double mSolarElevation = null;
	private String obdStatusString = null;
	/**
	 * Cached so that each newly registered client receives the last colour.
	 */
	private int mEffColor = Color.argb(255, 220, 220, 220); // Initial color for efficiency view
	
	GeoObdFileUpload mFileUpload = null;
	
	List<DisplayList> toDisplay = new ArrayList<DisplayList>();
	
	SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public synchronized void onSharedPreferenceChanged(
				SharedPreferences prefs, String key) {
			if (prefs != null && key != null) {
				if (key.equals("log_without_power") || key.equals("idle_notification")) {
					statUpdates.battNotifPrefChange();
				}
				if (key.equals("bluetooth_device")) {
					String devString = prefs.getString("bluetooth_device", null);
					synchronized (obdTimerCommSemaphore) {
						// A removed key gives null, which means no device, as in startupObdComm.
						if (devString == null || devString.equals(getText(R.string.null_bluetooth_mac_address))) {
							shutdownObdComm((String) getText(R.string.null_bluetooth_status));
						} else { 
							statUpdates.battNotifPrefChange();
						}
					}
				}
				if (key.equals("reverse_video")) { statUpdates.resetNightCheckTime(); }
				if (key.equals("solar_elevation")) {
					Log.i(TAG, "Solar Elevation changed to: " + prefs.getInt("solar_elevation", -6));
					statUpdates.resetNightCheckTime(); }
				if (key.equals("display_items") || key.equals("privacy_upload")) {
					setDisplays(prefs.getString("display_items", DisplayList.values()[0].getKey()),
							prefs.getBoolean("privacy_upload", false)); }
				if (key.equals("efficiency_color")) { sendEffColorToUi(mEffColor); }
				if (key.equals("engine_displacement") && (mObdComm != null)) {
							mObdComm.engineDisplacement(prefs.getInt("engine_displacement", 0)); }
				// INVISIBLE is never overridden by this preference; otherwise privacy_upload true
				// gives PRIVATE and false gives NORMAL.
				if (key.equals("privacy_upload") && mTripPrivacy != GeoObdServicePrivateTrip.INVISIBLE) {
					mTripPrivacy =  
			                (prefs.getBoolean("privacy_upload", false)) ? GeoObdServicePrivateTrip.PRIVATE : GeoObdServicePrivateTrip.NORMAL; }
			}
		}
	};
		
	/**
	 * Parses a colon-separated list of display keys. For example, "a:b:zz" with zz unknown yields
	 * the two known entries. When privacy_upload is true, entries that featureOffWhenNoUpload
	 * flags are dropped. toDisplay is cleared and refilled in place rather than replaced.
	 */
	private void setDisplays(String disp_items, boolean privacy_upload) {
		if (disp_items != null) {
			if (disp_items != null) {
				toDisplay.clear();
				String[] splitList = disp_items.split(":");
				for (String stringValue : splitList) {
					DisplayList dl = DisplayList.keyDisplayListMap.get(stringValue);
					if (dl != null) {
						if (!privacy_upload || !DisplayList.featureOffWhenNoUpload(dl)) {
							toDisplay.add(dl);
						}
					}
				}
				// The list is never left empty: if every key was unknown or filtered, the first
				// DisplayList value is shown.
				if (toDisplay.isEmpty()) {
					toDisplay.add(DisplayList.values()[0]);
				}
				Log.i(TAG, "setDisplays displayItems: " + disp_items + " aka " + toDisplay);
			}
			
			// Pushes the new list to the status updater, the OBD link and, as a count, to every
			// client.
			if (statUpdates != null)
				statUpdates.updateDisplay(toDisplay); // control MkgPocStatUpdates here
			if (mObdComm != null) {
				mObdComm.updateDisplays(toDisplay);
			}
			ActivityHandler.sendNumDisplays(toDisplay.size(), mClients);
		}
	}
		
	/**
	 * When binding to the service, we return an interface to our messenger
	 * for sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	/**
	 * With no device configured, this only reports the status. Otherwise it creates the link only
	 * if none exists and always restarts the timer.
	 */
	void startupObdComm() {
		synchronized (obdTimerCommSemaphore) {
			String devString = null;
			if (prefs != null) 
				devString = prefs.getString("bluetooth_device", null);
			if (devString == null || devString.equals(getText(R.string.null_bluetooth_mac_address))) {
				sendErrorToUi((String) getText(R.string.null_bluetooth_status));
			} else {
				if (mObdComm == null)
					mObdComm = new ObdCommunication(mServiceHandler, prefs, this, statUpdates, toDisplay, this);
				startObdTimer();
			}
			return;
		}
	}
	
	/**
	 * Takes no lock itself; the listener calls it inside obdTimerCommSemaphore. Nulling both
	 * fields means a tick still queued finds nothing to run.
	 */
	void shutdownObdComm(String toastString) {
		if (mObdComm != null) {
			mObdComm.obdShutdown();
			mObdComm = null;
		}
		if (mObdTimer != null) {
			mObdTimer.cancel();
			mObdTimer = null;
		}
		sendErrorToUi(toastString);
	}
	
	void startObdTimer() {
		synchronized (obdTimerCommSemaphore) {
			// Cancelling any previous timer first keeps a single tick source.
			if (mObdTimer != null) {
				mObdTimer.cancel();
				mObdTimer = null;
			}
			
			mObdTimer = new Timer();
			// First tick after 1000 ms, then every 250 ms, so four OBD cycles a second.
			mObdTimer.scheduleAtFixedRate(new TimerTask() {
				public void run()
				{
					onObdTimerTick();
				}
			}, 1000, 250);
			
			return;
		}
	}
	
	/**
	 * Runs on the Timer thread. If the link has been removed, the timer cancels itself. Catching
	 * Throwable stops one failed cycle from ending the Timer thread, which an uncaught exception
	 * would do.
	 */
	private void onObdTimerTick() {
		try {
			synchronized (obdTimerCommSemaphore) { 
				if (mObdComm != null)
					mObdComm.obdRunCycle();
				else {
					if(mObdTimer != null) {
							mObdTimer.cancel();
							mObdTimer = null;
						}
				}
			}	
		} catch(Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}
	
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    	if (prefs == null) {
    		prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	}
		// Logs an analytics event only when the user enabled it. The label records whether the
		// START_UPLOAD extra is present.
		if (intent != null && prefs != null && prefs.getBoolean("google_analytics_key", false)) {
			String action = intent.getAction();
			if (action == null || action.length() == 0) action = "intent action blank";
			EasyTracker.getInstance(this).send( MapBuilder
				      .createEvent(this.getClass().getName(),     // Event category (required)
				                   action,  // Event action (required)
				                   String.valueOf(intent.hasExtra(START_UPLOAD)), // Event label
				                   (long) 1)            // Event value
				      .build()
				   );
		}	
    
    	// A connectivity_change action starts a file upload; the uploader is created on first use
    	// and reused afterwards.
    	if (intent != null && intent.getAction() != null && intent.getAction().equals("com.dornero.mkg.connectivity_change")){
     	   if (mFileUpload == null) {  
      		   mFileUpload = new GeoObdFileUpload(this, prefs, this.getClass().getName());
     	   }
     	   mFileUpload.startFileUpload();
     	} 
    
    	// We want this service to continue running until it is explicitly
    	// stopped, so return sticky.
    	return START_STICKY;
    }
    	   
    @Override
    public synchronized void onCreate() {
        super.onCreate();    
        Log.i(TAG, "Service Started.");
     	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The listener is registered before statUpdates and the displays are set up below.
    	prefs.registerOnSharedPreferenceChangeListener(listener);

    	statUpdates = new MkgPocStatUpdates(prefs, this, pidSupported);	
    	
    	if (prefs.getBoolean("idle_notification", false)) 
    		statUpdates.showNotification(getText(R.string.notification_idle));
    	
    	// Runs after statUpdates exists, so the initial display list reaches it; mObdComm is still
    	// null here.
    	setDisplays(prefs.getString("display_items", DisplayList.values()[0].getKey()),
    			prefs.getBoolean("privacy_upload", false));
    	 mTripPrivacy =  
    	                (prefs.getBoolean("privacy_upload", false)) ? GeoObdServicePrivateTrip.PRIVATE : GeoObdServicePrivateTrip.NORMAL;
    }
        
    @Override
    public synchronized void onDestroy() {   
    	prefs.unregisterOnSharedPreferenceChangeListener(listener);
        Log.i(TAG, "Service Stopped.");
        statUpdates.locUpdatesFinish();
        super.onDestroy();
    }
    
    /**
     * Holds the service weakly so that queued messages do not keep it alive; messages arriving
     * after it is collected are ignored.
     */
    static class GeoObdServiceHandler extends Handler {
    	private static final String TAG = GeoObdServiceHandler.class.getName();
		
		WeakReference<GeoObdService> mServiceRef;
		GeoObdServiceHandler(GeoObdService aService) { 
		    this.mServiceRef = new WeakReference<GeoObdService>(aService);
		}
		
    	@Override
    	public void handleMessage(Message msg) {		    	 
    		GeoObdService service = this.mServiceRef.get();
		if (service != null) {
		    	// msg.what must be a valid GeoObdServiceMsgs ordinal.
		    	switch(GeoObdServiceMsgs.values()[msg.what]) {
		    	// Replays cached state (charger, status, elevation, colour, display count,
		    	// privacy) to all registered clients, not just the new one. When the charger state
		    	// is non-empty, each display slot gets a placeholder value.
		    	case ACTIVITY_REGISTER_CLIENT:
		    		service.mClients.add(msg.replyTo);
		    		Log.i(service.TAG, "registering client number " + service.mClients.size());
		    		
		    		String state = service.statUpdates.getChargerState();
		    		ActivityHandler.sendChargerStateMessageToUI(state, 
		    				service.statUpdates.getBatteryLevel(), service.mClients);
		    		// A null argument resends the cached status without replacing it.
		    		service.sendErrorToUi(null);  // Status updates 
		    		ActivityHandler.sendElevationToUi(service.mSolarElevation, service.mClients);
		    		service.sendEffColorToUi(service.mEffColor);
		    		ActivityHandler.sendNumDisplays(service.toDisplay.size(), service.mClients);
		    		if (state.length() > 0) { 
		    			for(int i=0 ; i < service.toDisplay.size(); i = i + 1) {
		    				service.sendValueToUi(service.getString(R.string.no_sensor_info) , service.toDisplay.get(i).getUnits(), service.toDisplay.get(i).getScreenName(), i);
		    			}
		    		}
		    		if (service.mTripPrivacy != null) {
		    	    	ActivityHandler.sendPrivateTrip(service.mTripPrivacy, service.mClients);
		    	    }
		    		break;
		    		
		    	case ACTIVITY_UNREGISTER_CLIENT:
		    		Log.i(service.TAG, "unregistering client number " + service.mClients.size());

		    		service.mClients.remove(msg.replyTo);
		    		break;
		    	
		    	case ACTIVITY_GPS_ENABLED:
		    		break;
		    		
		    	case OBD_STATUS:
		    		service.sendErrorToUi((String) msg.obj);
		    		break;
		    		
		    	// Replaces any existing link with a new one and restarts the timer, regardless of
		    	// the configured device.
		    	case OBD_RESTART:
		    		synchronized (obdTimerCommSemaphore) {
		    			if (service.mObdComm != null) {
		    				Log.i(TAG, "handleMessage restart calling obdComm.obdShutdown()");
		    				service.mObdComm.obdShutdown();
		    			}
		    			Log.i(TAG, "handleMessage restart calling new ObdCommunication()");
		    			service.mObdComm = new ObdCommunication(this, service.prefs, service, service.statUpdates,service.toDisplay, service);
		    			service.startObdTimer();
		    		}
		    		break;
		    		
		    	// The timer is stopped first, and the message then falls through so the link also
		    	// handles it.
		    	case BT_NO_DEVICE:
			    		synchronized (obdTimerCommSemaphore) {
			    			if (service.mObdTimer != null) {
			    				service.mObdTimer.cancel();
			    				service.mObdTimer = null;
			    			}
			    		}
			    		// falls through: the OBD communication handles this message as well
			    		
		    	case BT_CONNECT:
		    	case BT_FAILSTOP:
		    	case BT_FAILRESTART:
		    	case BT_RESULT:
		    		Log.i(TAG, "obdHandleObdMsg " + GeoObdServiceMsgs.values()[msg.what].toString());
		    		synchronized (obdTimerCommSemaphore) {
		    			if (service.mObdComm != null) {
		    				service.mObdComm.obdHandleObdMsg(msg);
		    			}
		    		}
		    		break;
			    		
		    	case TRIP_PRIVACY:
		    		// arg1 carries the ordinal, as set by tripPrivacy.
		    		service.mTripPrivacy = GeoObdServicePrivateTrip.values()[msg.arg1];	
		    		break;
		    	
		    	default:
		        	super.handleMessage(msg);
		        	break;
		    	}
		}
    	}

    	/**
    	 * Posting through the handler means the status reaches the clients on the handler thread.
    	 */
    	void msgObdStatus(String status) {
    		obtainMessage(GeoObdServiceMsgs.OBD_STATUS.ordinal(), status).sendToTarget();
        }
    	
    	/**
    	 * Sends the privacy state as an ordinal in arg1; a RemoteException is only logged.
    	 */
    	static void tripPrivacy(GeoObdServicePrivateTrip pConstant, Messenger client) {
    		Message msg = Message.obtain(null, GeoObdServiceMsgs.TRIP_PRIVACY.ordinal());
    		msg.arg1 = pConstant.ordinal();
    	    try {
    			client.send(msg);
    		} catch (RemoteException e) {
    			Log.i(TAG, "tripPrivacy: " + e.toString());
    		}
    	}
    	
    	/**
    	 * Queued rather than run directly, so the restart happens on the handler thread under the
    	 * lock.
    	 */
    	public void restartObdComm() {
    		obtainMessage(GeoObdServiceMsgs.OBD_RESTART.ordinal()).sendToTarget();
    	}
    }

    void sendActionToUi(int action) {
    	ActivityHandler.sendActionToUi(action, mClients);
    }
	
    void sendSpeedToUi(float speed, long timestamp) {
    	ActivityHandler.sendSpeedToUi(speed, timestamp, mClients);
    }
    
	 //value, units, sensorTag, screen
    public void sendValueToUi(String value, String units, String sensorText, int screen) {
	ActivityHandler.sendValueUnitsNameToUi(value, units, sensorText, screen, mClients, null);
    }
    
    /**
     * The efficiency_color preference is read at each send. That is why the listener calls this
     * with the cached colour when that preference changes.
     */
    public void sendEffColorToUi(int rgb) {
    	mEffColor = rgb;
    	ActivityHandler.sendEffColorToUi(mEffColor, prefs.getBoolean("efficiency_color", false), mClients);
    }
    
    void sendElevationToUi(Double elevation) { 
    	mSolarElevation = elevation; // for later initialization time
    	ActivityHandler.sendElevationToUi(elevation, mClients);
    }
    
    void sendChargerStateMessageToUI(String state, int batteryLevel) {
    	ActivityHandler.sendChargerStateMessageToUI(state, batteryLevel, mClients);
    }
    
    /**
     * Non-null messages replace the cached status; the cached value, possibly still null, is what
     * gets sent.
     */
    public void sendErrorToUi(String msg) {
    	if (msg != null) {
    		obdStatusString = msg; // Save in memory for activities that start later
    	}
    	ActivityHandler.sendErrorToUi(obdStatusString, mClients);
    }

	public void sendMilToUi(boolean bool, int dtc_number) {
		ActivityHandler.sendMilToUi(bool, dtc_number, mClients);
	}
	
	PidSupportHelp pidSupported = new PidSupportHelp();
	/**
	 * Forwards PID support queries to ObdUpdate's static methods; the instance is given to
	 * MkgPocStatUpdates in onCreate.
	 */
	class PidSupportHelp implements PidSupported {
		public void setPidSupported(int pid) { ObdUpdate.setPidSupported(pid); };
		public boolean getPidSupported(int pid) { return ObdUpdate.getPidSupported(pid); }
	}
}
