/*
 * Shows live vehicle and trip readings on up to four swipeable screens, fed by a bound background
 * service through Messenger messages. onCreate starts and binds the service, and the connection
 * callback registers this activity's Messenger so the service can post bundles back. Those bundles
 * are built by the static helpers of the nested ActivityHandler, on the service side, and decoded
 * by its handleMessage on the main thread, which calls the update methods. Speed updates disable
 * the settings and display menu items and the MIL button while moving, and a Timer turns them back
 * on after GPSTIMEOUT. Charger state keeps the screen on and disables find-my-car, and elevation
 * switches the layout to reverse video.
 */
package com.dornero.mkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeoObdActivity extends Activity 
{
	/**
	 * Action set on the Intent passed to startService in onCreate, before the activity binds.
	 */
	private static final String START_SERVICE = "com.dornero.mkg.activity_startup";
	/**
	 * Bundle key under which the shown ViewAnimator child index is saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	final static String ANIMATOR_DISPLAY = "animatordisplay";
	private final String TAG = getClass().getName();

    /**
     * The same value is also the delay of the re-enable Timer scheduled in updateSpeedTime.
     */
    final static int GPSTIMEOUT = 10000;   // number of milliseconds without speed before allowing options to be changed
    /**
     * Action code the service sends under ActivityHandler.ACTION; performAction answers it by
     * checking the GPS provider.
     */
    final static int ENABLE_GPS = 132;
    /**
     * Request code for the location settings screen; onActivityResult matches on it.
     */
    final static int RESULT_ENABLE_GPS = 133;
	
	// stuff for Service Handler
	Messenger mService = null;
	/**
	 * Set in doBindService and cleared in doUnbindService, so the unbind runs once even when menu
	 * exit and onDestroy both call it.
	 */
	boolean mIsBound=false;
	/**
	 * Sent as replyTo on register and unregister, so the service can address UI bundles to this
	 * activity's handler.
	 */
	final Messenger mMessenger = new Messenger(new ActivityHandler(this));
	
    // display views
	ViewGroup mainLayout = null;
	/**
	 * Parallel arrays indexed by screen number 0 to 3, filled in onCreate and written by
	 * sendValueUnitsNameToUi.
	 */
	TextView[] unitsViews = null, valueViews=null, nameViews=null;
	TextView chargerView = null;
	TextView errorView = null;
	/**
	 * Holds the display screens; its displayed child index is mirrored in mAnimatorCurrentDisplay.
	 */
	private ViewAnimator vf;
	/**
	 * X of the last ACTION_DOWN, compared with the ACTION_UP x to detect a horizontal swipe.
	 */
	private float lastX;

	// Timers
    long prevEventCompleteTime = 0;
    
    /**
     * Count of screens in use, sent by the service; bounds forward swipes and the screen number
     * check in sendValueUnitsNameToUi.
     */
    int mNumDisplays = 4;
    private Button milFaultButton = null;

    // for background color
    ImageView car_layer_iv = null;
    /**
     * Bottom layer of the car image; updateEfficiencyColor tints it.
     */
    Drawable car_layer_bg = null;
	
	/**
	 * Read for the analytics opt-in, the reverse video switch and the solar elevation threshold.
	 */
	SharedPreferences prefs = null;
	
	/**
	 * Set while the no-GPS dialog is up, so repeated ENABLE_GPS actions do not stack dialogs;
	 * either dialog button clears it.
	 */
	Boolean mGpsAlertActive = false;
	
	// for screen rotation
    int mAnimatorCurrentDisplay = 0;
    
    /**
     * Last reported speed; values of .1 or more count as moving in updateSpeedTime, while
     * optionMenu and displayMenu treat any nonzero value as moving.
     */
    float mLastSpeed = 0;
    /**
     * Time of the last speed report; compared against System.currentTimeMillis in the timer tick
     * and in the menu checks.
     */
    long mLastSpeedTime = 0;
    
    /**
     * Last elevation received, null until one arrives; passed as the "elevation_actual" extra to
     * the settings and display screens.
     */
    Double mElevationValue = null;
    
    // menu stuff
    Menu mOptionsMenu = null;
    /**
     * Pending re-enable timer, or null; updateSpeedTime cancels and replaces it, so at most one is
     * armed at a time.
     */
    Timer mSettingsEnable = null;
   
    /**
     * True when the last charger state was a non-empty string.
     */
    boolean mOnExternalPower = false;

    // private trip setting
    GeoObdServicePrivateTrip mPrivateTrip = null;
    
    /**
     * Lock for the speed fields, the timer and the enable state they drive.
     */
    Object speedTimerSemaphore = new Object();


	/**
	 * Bridges binding events to the Messenger link with the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
        
		// Wraps the binder in a Messenger and registers this activity's Messenger; if the send
		// throws RemoteException it is dropped, and no registration is retried.
		public void onServiceConnected(ComponentName className,
				IBinder service) 
		{
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, GeoObdServiceMsgs.ACTIVITY_REGISTER_CLIENT.ordinal());
				msg.replyTo = mMessenger;
				mService.send(msg);
				
			}
			catch (RemoteException e) {
				
			}
		}

		// With mService null, doUnbindService skips the unregister message but still unbinds.
		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- process crashed.
			mService = null;
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Setup order: inflate the layout, find the views, tint the car image, restore the screen
		// index, then start and bind the service.
		super.onCreate(savedInstanceState);

		// Every findViewById below depends on this layout having been set first.
		setContentView(R.layout.activity_geo_obd);
		
	    // Must be loaded before onStart, which reads it for the analytics opt-in.
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
 
	    mainLayout = (ViewGroup) findViewById(R.id.main_layout);
	    
		// set up views
	    unitsViews = new TextView[4];
	    // Slot i of each array holds the matching widgets of screen i.
	    valueViews = new TextView[4];
	    nameViews = new TextView[4];
	    unitsViews[0] = (TextView) findViewById(R.id.display_units0);
	    valueViews[0] = (TextView) findViewById(R.id.display_value0);
	    nameViews[0] = (TextView) findViewById(R.id.display_name0);
	    unitsViews[1] = (TextView) findViewById(R.id.display_units1);
	    valueViews[1] = (TextView) findViewById(R.id.display_value1);
	    nameViews[1] = (TextView) findViewById(R.id.display_name1);
	    unitsViews[2] = (TextView) findViewById(R.id.display_units2);
	    valueViews[2] = (TextView) findViewById(R.id.display_value2);
	    nameViews[2] = (TextView) findViewById(R.id.display_name2);
	    unitsViews[3] = (TextView) findViewById(R.id.display_units3);
	    valueViews[3] = (TextView) findViewById(R.id.display_value3);
	    nameViews[3] = (TextView) findViewById(R.id.display_name3);
	    
	    chargerView = (TextView) findViewById(R.id.charger_state);
	    errorView = (TextView) findViewById(R.id.error_message);
	    vf = (ViewAnimator) findViewById(R.id.view_flipper);
	    // The button is only made visible by updateMilFaults.
	    milFaultButton = (Button) findViewById(R.id.lookupMilFault); 
	    
	    // The click only shows a toast.
	    milFaultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Toast.makeText(GeoObdActivity.this, "milFaultButton pressed", Toast.LENGTH_LONG).show();
				
			}
		});
	    
	    car_layer_iv = (ImageView) findViewById(R.id.car_layer_iv);
	    // The image's drawable has to be a LayerDrawable, or the cast throws ClassCastException;
	    // layer 0 is the one tinted.
	    car_layer_bg = ( (LayerDrawable) car_layer_iv.getDrawable()).getDrawable(0);
	    // With prefDisplay false the image is only hidden; no color filter is set until the
	    // service sends an efficiency color.
	    updateEfficiencyColor(Color.LTGRAY, false);
	    
		// On recreation, such as a rotation, the last shown screen is put back.
		if (savedInstanceState!=null &&
			savedInstanceState.containsKey(ANIMATOR_DISPLAY) ) {
			mAnimatorCurrentDisplay = savedInstanceState.getInt(ANIMATOR_DISPLAY);
			vf.setDisplayedChild(mAnimatorCurrentDisplay);
		}
		
        // start service
        startService(new Intent(GeoObdActivity.this, 
                GeoObdService.class)
                .setAction(START_SERVICE));
        // The service is started as well as bound, so it keeps running after this activity
        // unbinds, until menu exit calls stopService.
        doBindService();
		
	}
	
	   @Override
	   protected void onStart() {
	      super.onStart();
	      // Analytics tracking runs only after the user has accepted it.
	      if (prefs!=null && prefs.getBoolean("google_analytics_key", false)) {
	    	  EasyTracker.getInstance(this).activityStart(this);
	      }
	      // The prompt appears only while the key is absent; either button stores a value, so it
	      // is not asked again, but cancelling the dialog leaves the key unset and it returns on
	      // the next onStart.
	      if (prefs!=null && !prefs.contains("google_analytics_key")) {
	    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	  builder.setCancelable(true);
	    	  builder.setTitle(R.string.google_analytics_popup_title);
	    	  builder.setMessage(R.string.google_analytics_popup_message);
	    	  builder.setInverseBackgroundForced(true);
	    	  builder.setPositiveButton(R.string.google_analytics_accept, 
	    			  new DialogInterface.OnClickListener() {
					    	   @Override
					    	   public void onClick(DialogInterface dialog, int which) {
					    	        // commit writes synchronously before the dialog closes.
					    	        prefs.edit().putBoolean("google_analytics_key", true).commit();
						    		dialog.dismiss();
					    	   }
           	   	});
	    	  builder.setNegativeButton(R.string.google_analytics_decline, 
	    			  new DialogInterface.OnClickListener() {
					    	   @Override
					    	   public void onClick(DialogInterface dialog, int which) {
					    	        prefs.edit().putBoolean("google_analytics_key", false).commit();
					    	        dialog.dismiss();
					    	   }
         	   	});
	    	  AlertDialog alert = builder.create();
	    	  alert.show();
	      }
	   }

	   @Override
	   protected void onStop() {
	      super.onStop();
	      if (prefs!=null && prefs.getBoolean("google_analytics_key", false)) {
	    	  // Paired with the activityStart in onStart under the same preference check.
	    	  EasyTracker.getInstance(this).activityStop(this);
	      }
	   }
	  
	   @Override
	   protected void onSaveInstanceState(Bundle savedState) {
		   super.onSaveInstanceState(savedState);
		// Saved here and read back in onCreate.
		savedState.putInt(ANIMATOR_DISPLAY, mAnimatorCurrentDisplay);
	   }

	   @Override
	   protected void onDestroy() {
		  super.onDestroy();
		  // Cancelled under the lock so no re-enable task fires after the activity is destroyed.
		  synchronized (speedTimerSemaphore) {
			  if (mSettingsEnable != null) { mSettingsEnable.cancel(); }
		  }
		  // Any error from unbinding is logged, so destruction still completes.
		  try {
		  	doUnbindService();
		  }
		  catch (Throwable t) { Log.e(TAG, "Failed to unbind from the service", t); }
		   
		   
	   }

	   @Override
	   public boolean onTouchEvent(MotionEvent touchevent) 
	   {
		   // ACTION_DOWN records the start x; ACTION_UP decides the swipe direction; other actions
		   // only refresh mAnimatorCurrentDisplay.
		   switch (touchevent.getAction())
		   {
			   // when user first touches the screen we get x and y coordinate
			   case MotionEvent.ACTION_DOWN: 
			   {
				   lastX = touchevent.getX();
				   break;
			   }
			   case MotionEvent.ACTION_UP: 
			   {
				   float currentX = touchevent.getX();
				   long thisEventTime = touchevent.getEventTime();
				   // An up event is ignored until the previous animation has ended; e.g. a swipe
				   // accepted at 5000 ms with a 300 ms animation blocks others until 5300 ms.
				   if (thisEventTime>=prevEventCompleteTime) {
					   // Handling left to right screen swap.
					   if (lastX + 50 < currentX) 
					   {  
						   // do nothing if we are on the first view
						   if (vf.getDisplayedChild() <= 0) 
						   { break; }
						   // Finger moved right by more than 50 pixels: slide back to the previous
						   // screen, unless already on the first.
						   vf.setInAnimation(this, R.anim.in_from_left);
						   vf.setOutAnimation(this, R.anim.out_to_right);   
						   vf.showPrevious();
						   // The longer of the two animation durations decides when the next swipe
						   // is accepted.
						   long waittime = Math.max(vf.getInAnimation().getDuration(), 
									vf.getOutAnimation().getDuration());
						   prevEventCompleteTime = thisEventTime + waittime; 
					   }
		
					   // Handling right to left screen swap.
					   if (lastX > currentX + 50) 
					   {
						   // do nothing if we are on the last view
						   if (vf.getDisplayedChild() >= (mNumDisplays - 1)) 
						   { break; }
						   // Finger moved left by more than 50 pixels: advance, unless the shown
						   // screen is already the last of mNumDisplays.
						   vf.setInAnimation(this, R.anim.in_from_right);
						   vf.setOutAnimation(this, R.anim.out_to_left);
						   vf.showNext();
						   long waittime = Math.max(vf.getInAnimation().getDuration(), 
									vf.getOutAnimation().getDuration());
						   prevEventCompleteTime = thisEventTime + waittime; 
					   }   
				   }
				   // assumption: touchevent.getEventTime() and animation durations are all in milliseconds
				   break;
				}
		   }
		   // Runs for every touch event, so the saved index always matches the shown screen.
		   mAnimatorCurrentDisplay = vf.getDisplayedChild();
		   // Returning false leaves the event unconsumed.
		   return false; // let Android handle the rest of long touches
	  }
	   
	   /**
	    * Called from the handler when the service reports how many screens are in use.
	    */
	   public void updateNumDisplays(int numDisplays)
	   {
		   mNumDisplays = numDisplays;
	   }


	   /**
	    * A null message clears the error text instead of showing "null".
	    */
	   void updateError(String e)
	   {
		   if (errorView != null)
	       {
			   if (e!=null) {
				   errorView.setText(e);
			   }
			   else {
				   errorView.setText("");
			   }
	       }	 
	   }
	   /**
	    * Shows a non-cancelable dialog, so only its buttons close it; both clear mGpsAlertActive.
	    */
	   private void buildAlertMessageNoGps() {
		   synchronized (mGpsAlertActive) {
			   if (mGpsAlertActive) {
				   return;
			   }  
			   mGpsAlertActive = true;
		   }
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.gps_enable_question)
		           .setCancelable(false)
		           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		            	   final Intent enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            	   // The result comes back to onActivityResult under RESULT_ENABLE_GPS.
		            	   startActivityForResult(enableIntent, RESULT_ENABLE_GPS);
		            	   synchronized (mGpsAlertActive) {
		            		   mGpsAlertActive = false;  
		            	   }
		            	   
		               }
		           })
		           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		                    dialog.cancel();
		                    synchronized (mGpsAlertActive) {
		                    	mGpsAlertActive = false;  
		                    }
		               }
		           });
		    final AlertDialog alert = builder.create();
		    alert.show();
		}

	   /**
	    * Only ENABLE_GPS is acted on; any other code is ignored.
	    */
	   void performAction(int action)
	   {
		   switch (action)
		   {
		   case ENABLE_GPS:
		   {
			    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			    // The dialog is shown only while the GPS provider is off.
			    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) 
			    {
			    	buildAlertMessageNoGps();
			    } 
		   }
		   break;
		   }
	   }

	   /**
	    * Shows the charger state followed by the battery level, e.g. "charging" and 80 give
	    * "charging 80", while a null or empty state gives "80".
	    */
	   private synchronized void updateCharger(String chargerState, int batteryLevel)
	   {
		   if (chargerView != null)
	       {
			   if (chargerState==null) { chargerState = ""; }
			   chargerView.setText(chargerState + 
					   			   (chargerState.length() > 0 ? " " : "") + 
					   			   Integer.toString(batteryLevel));
		   }
		   
		   // chargerState can still be null here when chargerView is null, so the null check is
		   // kept.
		   mOnExternalPower = (chargerState!=null)&&(chargerState.length()>0);
		   
		   // Before the menu exists this step is skipped; onPrepareOptionsMenu applies the same
		   // rule when the menu is built.
		   if (mOptionsMenu != null)
		   {
			   final MenuItem findMyCarMenu = mOptionsMenu.findItem(R.id.menu_findmycar);
			   findMyCarMenu.setEnabled(!mOnExternalPower);
		   }
		   
		   if (mOnExternalPower) {
			   // The screen stays on only while on external power and the flag is cleared as soon
			   // as the state is empty.
			   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			   Log.i(TAG, "FLAG_KEEP_SCREEN_ON");
		   }
		   else {
			   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			   Log.i(TAG, "!FLAG_KEEP_SCREEN_ON");
		   }
	   }	   
	   
	    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	        // Only RESULT_ENABLE_GPS is handled below; other request codes are logged and ignored.
	        Log.d(TAG, "onActivityResult " + resultCode);
	        
	        switch (requestCode) {
	       
	        
		    case RESULT_ENABLE_GPS:
		    {
			    // This request is the location settings screen started from the no-GPS dialog. The
			    // settings screen does not return RESULT_OK, so the provider itself is asked.
			    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			    	Log.d(TAG, "GPS not enabled");
			    	Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
		    	}
		    	
		    }
		    break;
	        }
	     }
	   
	    /**
	     * Once visible, the button's enabled state follows speed through updateSpeedTime and
	     * onSettingsTimerTick, which touch it only while visible.
	     */
	    public void updateMilFaults(int faults)
	    {
	    	// TODO:  set faults for right number of buttons
	    	milFaultButton.setVisibility(View.VISIBLE);
	    }
	    
	    /**
	     * Runs once for each scheduled timer and schedules nothing itself; the next timer comes
	     * from a later speed update.
	     */
	    private void onSettingsTimerTick() 
	    {
	    	synchronized (speedTimerSemaphore) {
	    		// Posted to the main thread by the timer, since it changes the menu and a view.
	    		// The tick re-enables items only if they are still disabled. They turn on
	    		// once no speed has arrived for more than GPSTIMEOUT ms. For example, with the
	    		// last speed at t=0, they are enabled at a tick after t=10000.
	    		if (mOptionsMenu != null && 
	           			!mOptionsMenu.findItem(R.id.menu_settings).isEnabled())
	    		{
	    			mOptionsMenu.findItem(R.id.menu_settings).setEnabled( 
	    					((System.currentTimeMillis() - mLastSpeedTime) > GPSTIMEOUT));  // false if moved in last x seconds

	    
	    		}
	    		
	    		if (mOptionsMenu != null && 
	           			!mOptionsMenu.findItem(R.id.menu_display).isEnabled())
	    		{
	    			mOptionsMenu.findItem(R.id.menu_display).setEnabled( 
	    					((System.currentTimeMillis() - mLastSpeedTime) > GPSTIMEOUT));  // false if moved in last x seconds

	    
	    		}
	    		// The MIL button is set under the same rule each tick, whatever its previous
	    		// state.
	    		if (milFaultButton != null && 
	    				milFaultButton.getVisibility() == View.VISIBLE)
	    		{
	    			milFaultButton.setEnabled(
	    					((System.currentTimeMillis() - mLastSpeedTime) > GPSTIMEOUT));  // false if moved in last x seconds
	    	    }
	    	}

		}

	    /**
	     * Disables the settings and display items when speed is .1 or more and enables them below
	     * it; e.g. speed 12.5 disables them and arms a timer for GPSTIMEOUT, while 0.05 enables
	     * them at once with no timer.
	     */
	    public void updateSpeedTime(float speed, long speedTime)
	    {
	    	synchronized (speedTimerSemaphore) {
		    	mLastSpeed = speed;
		    	mLastSpeedTime = speedTime;
		    	// The old timer is dropped first, so only the latest speed report can re-enable
		    	// the items.
		    	if (mSettingsEnable!=null) {
		    		mSettingsEnable.cancel();
		    		mSettingsEnable = null;
		    	}
		    	if (mOptionsMenu != null)
		    	{
		    		mOptionsMenu.findItem(R.id.menu_settings).setEnabled( (mLastSpeed < .1) );  // false if moved in last x seconds
		    		mOptionsMenu.findItem(R.id.menu_display).setEnabled( (mLastSpeed < .1) );  // false if moved in last x seconds
		    		// A timer is armed only while moving, since a stopped reading already enabled
		    		// the items.
		    		if (mLastSpeed>=.1) {
			    		mSettingsEnable = new Timer();
			    		mSettingsEnable.schedule(new TimerTask() {         
						    @Override
						    public void run() {
						    	// TimerTask runs on the Timer's own thread, so the menu and button
						    	// changes are posted to the main thread.
						    	runOnUiThread(new Runnable() {
						    		public void run() { onSettingsTimerTick(); }
						    	});
						    }
			    		}, GPSTIMEOUT);
		    		}
		    	}
		    	if (milFaultButton != null && 
	    				milFaultButton.getVisibility() == View.VISIBLE)
	    		{
		    		// The MIL button follows the same .1 threshold even when the menu does not
		    		// exist yet.
		    		milFaultButton.setEnabled( (mLastSpeed < .1) );  // false if moved in last x seconds
	    	    }
	    	}
	    }
	   
	   /**
	    * Runs before the menu shows; while mPrivateTrip is null the privacy item keeps its
	    * inflated title and state.
	    */
	   @Override
	    public synchronized boolean onPrepareOptionsMenu(Menu menu)
	    {
	    	// Is the Private trip on?
	    	MenuItem privateTripMenu = menu.findItem(R.id.make_private);
	    	if (mPrivateTrip != null) 
	    	{
		     	// Same title and enable mapping as the MSG_PRIVATE_TRIP handler and the menu
		     	// toggle.
		     	switch (mPrivateTrip)
		    	{
		    		case NORMAL: 
		    		{
		    			privateTripMenu.setTitle(R.string.make_private); 
		    			privateTripMenu.setEnabled(true);
		    			break;
		    		}
		    		case PRIVATE:
		    		{
		    			privateTripMenu.setTitle(R.string.make_private_do_not_save);
		    			privateTripMenu.setEnabled(true);
		    			break;
		    		}	
		    		case INVISIBLE:
		    		{
		    			privateTripMenu.setTitle(R.string.make_private_invisible);
		    			privateTripMenu.setEnabled(false);
		    			break;
		    		}
		    	}
	    	}
	    	
	     	// Find-my-car is disabled while on external power, as updateCharger also does.
	     	MenuItem findMyCar = menu.findItem(R.id.menu_findmycar);
	    	if (findMyCar != null) 
	    	{
	    		findMyCar.setEnabled(!mOnExternalPower);
	    	}

	     	return true;
	     }	   
	   
	   // Menu stuff
	   @Override
	   public synchronized boolean onCreateOptionsMenu(Menu menu) {
	      // Kept so the handler and speed updates can change items after the menu is built.
	      mOptionsMenu = menu;
	      getMenuInflater().inflate(R.menu.activity_geo_obd, menu);
	      return true;
	   }
	  
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		  
	      // Screens and about return true; find-my-car, private trip and exit fall through to
	      // return false.
	      switch (item.getItemId()) {
	      	case R.id.menu_display:
	      	{
	      		displayMenu();
	      		return true;
	      	}
	      	case R.id.menu_settings:
	         {
	      		optionMenu();
	         	return true;
	         }
	         case R.id.menu_findmycar:
	         {
	        	callFindMyCar();
	         	break;
	         }
	      	// Advances NORMAL to PRIVATE to INVISIBLE; from INVISIBLE, whose item is disabled, or
	      	// null, the state stays, and the current value is sent to the service in either case.
	      	case R.id.make_private:
	      		// mOptionsMenu was stored by onCreateOptionsMenu, which runs before any item can
	      		// be chosen.
	      		MenuItem privateTripMenu = mOptionsMenu.findItem(R.id.make_private);
	    		// toggle
	    		if (mPrivateTrip == GeoObdServicePrivateTrip.NORMAL) 
	    		{
	    			mPrivateTrip = GeoObdServicePrivateTrip.PRIVATE;
	    			privateTripMenu.setTitle(R.string.make_private_do_not_save);
	    			privateTripMenu.setEnabled(true);
	    		}
	    		else if (mPrivateTrip == GeoObdServicePrivateTrip.PRIVATE)
	    		{
	    			mPrivateTrip = GeoObdServicePrivateTrip.INVISIBLE;
	    			privateTripMenu.setTitle(R.string.make_private_invisible);
	    			privateTripMenu.setEnabled(false);
	    		}
	
	    		// send message
	    		GeoObdService.GeoObdServiceHandler.tripPrivacy(mPrivateTrip, mService);
	    		break;
	         case R.id.menu_about: 
	         {
	        	aboutMenu();
	            return true;
	         }
	         // Unbinds before stopping the service, so the later onDestroy finds mIsBound false
	         // and skips unbinding.
	         case R.id.menu_exit: 
	         {
	        	 doUnbindService();
	            stopService(new Intent(this, GeoObdService.class));
	            finish();
	            break;
	         }
	         default: 
	         {
	            return super.onOptionsItemSelected(item);
	         }
	         
	      }
	      
	      // Reached after the break cases only.
	      return false;
	   }
	   
	   /**
	    * Opens the FindMyCar screen with no extras.
	    */
	   private void callFindMyCar()
	   {
		   Intent findCarIntent = new Intent(this,
      			 FindMyCar.class);
	   	   startActivity(findCarIntent);
	   }
	   /**
	    * Blocks settings while speed is nonzero and the last report is at most GPSTIMEOUT old;
	    * e.g. speed 5 at t=0 gives a toast at t=4000 but opens the screen at t=11000.
	    */
	   private void optionMenu()
	   {   	  
		  if ((mLastSpeed != 0) && ((System.currentTimeMillis() - mLastSpeedTime) <= GPSTIMEOUT) )
	      {
	    	 Toast.makeText(this, R.string.no_options_moving, Toast.LENGTH_SHORT).show();
	      }
	      else
	      {
	    	  Intent configGridLocIntent = new Intent(this,
	    			  GeoObdPreference.class);
	    	  // The elevation extra is added only once an elevation has been received.
	    	  if (mElevationValue != null) {
	    		  Bundle b=new Bundle();
	    		  b.putDouble("elevation_actual", mElevationValue);
	    		  configGridLocIntent.putExtras(b);
	    	  }
	    	  startActivity(configGridLocIntent);
	      }   	  
	   }
	   
	   /**
	    * Same moving check as optionMenu, but opens GeoObdDisplay.
	    */
	   private void displayMenu()
	   {   	  
		   if ((mLastSpeed != 0) && ((System.currentTimeMillis() - mLastSpeedTime) <= GPSTIMEOUT) )
	      {
	    	 Toast.makeText(this, R.string.no_options_moving, Toast.LENGTH_SHORT).show();
	      }
	      else
	      {
	    	  Intent configDisplayIntent = new Intent(this,
	    			  GeoObdDisplay.class);
	    	  if (mElevationValue != null) {
	    		  Bundle b=new Bundle();
	    		  b.putDouble("elevation_actual", mElevationValue);
	    		  configDisplayIntent.putExtras(b);
	    	  }
	    	  startActivity(configDisplayIntent);
	      }   	  
	   }
	 
	   private void aboutMenu()
	   {
	      Intent geoObdAbout = new Intent(this,
	           GeoObdAbout.class);
	         startActivity(geoObdAbout);
	   }
		
	   /**
	    * BIND_AUTO_CREATE creates the service if needed; mIsBound turns true at once, before
	    * onServiceConnected runs.
	    */
	   void doBindService() 
	   {
		    // Establish a connection with the service.  We use an explicit
		    // class name because we want a specific service implementation that
		    // we know will be running in our own process.
		    bindService(new Intent(GeoObdActivity.this, 
		            GeoObdService.class), mConnection, Context.BIND_AUTO_CREATE);
		    mIsBound = true;
		}
		
		/**
		 * Unregisters only if the connection was made, ignores a RemoteException, then unbinds and
		 * clears the flag.
		 */
		void doUnbindService() 
		{
			if (mIsBound) 
			{
			    // If we have received the service, and hence registered with
			    // it, then now is the time to unregister.
			    if (mService != null) 
			    {
			        try 
			        {
			            Message msg = Message.obtain(null,
			            		GeoObdServiceMsgs.ACTIVITY_UNREGISTER_CLIENT.ordinal());
			            msg.replyTo = mMessenger;
			            mService.send(msg);
			        } 
			        catch (RemoteException e) 
			        {
			        	
			        }
			    }
			    // Detach our existing connection.
			    unbindService(mConnection);
			    mIsBound = false;
			}
	    }	
		   
		   /**
		    * A MULTIPLY filter tints the layer with effColor, so white keeps the original pixels
		    * and darker colors darken them; invalidateSelf forces a redraw.
		    */
		   public void updateEfficiencyColor(int effColor, boolean prefDisplay)
		    {	
		    	if (prefDisplay == false)
		    	{
		    		car_layer_iv.setVisibility(View.GONE);
		    	}
		    	else
		    	{
		    		car_layer_iv.setVisibility(View.VISIBLE);		    		
		    		car_layer_bg.setColorFilter(effColor, PorterDuff.Mode.MULTIPLY);
		    		car_layer_bg.invalidateSelf();
		    	}
		    }
		   
		   /**
		    * Walks the view tree depth first, setting every TextView to white when reversed and
		    * black otherwise; other leaf views are left alone.
		    */
		   private void reverseVideo(ViewGroup vg, boolean toReverse)
		   {
			   final int n = vg.getChildCount();
			   for (int i = 0; i < n; ++i) {
			       final View nextChild = vg.getChildAt(i);
			       if (nextChild instanceof TextView)
			       {
			    	   TextView tv = (TextView) nextChild;
			    	   tv.setTextColor((toReverse) ? (Color.WHITE) : (Color.BLACK));
			       }
			       else if (nextChild instanceof ViewGroup)
			       {
			    	   reverseVideo((ViewGroup) nextChild, toReverse);
			       }
			   }
		   }
		   
		   /**
		    * Records the elevation and reverses only when the "reverse_video" preference is on,
		    * the elevation is known, and it is below "solar_elevation" (default -6); e.g. with -6,
		    * an elevation of -8 gives a black background with white text, while -3 gives the
		    * normal look.
		    */
		   private void reverseVideo(Double actualElevation)
		   {
			   mElevationValue = actualElevation;
			   int prefElevation = prefs.getInt ("solar_elevation", -6);
	          
	          boolean toReverse = ( (prefs.getBoolean("reverse_video", false)) && (actualElevation != null) && (actualElevation < prefElevation) );
	          mainLayout.setBackgroundColor((toReverse) ? (Color.BLACK) : (Color.WHITE));
			   reverseVideo(mainLayout, toReverse);
		   }
		   
		   /**
		    * Decodes service messages on the thread that built it; since the activity's field
		    * initializer creates it, that is the main thread. The static helpers are the sending
		    * side: they put these keys in a bundle and send it as MSG_UI_DISPLAY to every client
		    * Messenger. A bundle may carry several groups of keys, and handleMessage checks each
		    * group on its own.
		    */
		   static class ActivityHandler extends Handler
		    {
		    	final static String ACTION = "perform_action";
		    	final static String BUNDLESPEED = "bundle_speed";
		    	final static String BUNDLESPEEDTIME = "bundle_speed_time";
		    	private final static String BUNDLENUMDISP = "bundle_num_disp";
		    	private final static String MILFAULTS = "milFaults";
		
		    	
		        private static final String DISPLAY_SCREEN = "display_screen";
				private final static String DISPLAY_UNITS = "display_units";
		        private final static String DISPLAY_VALUE = "display_value";
		        private final static String DISPLAY_NAME = "display_name";
		        private final static String DISPLAY_EFF_PREF = "display_eff_pref";
		        private final static String DISPLAY_EFF_COLOR = "display_color";
		        final static String ERROR_MSG = "error_message";
			    private static final String ELEVATION = "elevation";
			    final static String ERROR_MSG_COLOR = "error_message_type";
		
		        final static String NIGHTTIME = "nighttime";
		        
		        final static String CHARGERSTATE = "charger_state";		        
		        final static String BATTERYLEVEL = "battery_level";		  
		        
		        static final String TAG = ActivityHandler.class.getName();
		        
			    /**
			     * Weak, so queued messages do not keep a destroyed activity alive.
			     */
			    WeakReference<GeoObdActivity> mActRef;
		
			    ActivityHandler (GeoObdActivity aActivity) 
			    {
			    	mActRef = new WeakReference<>(aActivity);
			    }
			    
			    @Override
			    public void handleMessage(Message msg)
			    {
			    	// After the activity is collected, messages are dropped.
			    	final GeoObdActivity activity = mActRef.get();
			    	if (activity!=null)
			    	{
				    	// msg.what must be an ordinal of GeoObdActivityMsgs, or values() throws an
				    	// ArrayIndexOutOfBoundsException.
				    	switch (GeoObdActivityMsgs.values()[msg.what])
				    	{
					    	// The UI displays
					    	case MSG_UI_DISPLAY:
					    	{;
					    		final Bundle b=msg.getData();
						    	
						    	// charger state
						    	if (b.containsKey(CHARGERSTATE) && b.containsKey(BATTERYLEVEL))
						    	{
						    		// Both keys are always sent together by
						    		// sendChargerStateMessageToUI.
						    		activity.updateCharger(b.getString(CHARGERSTATE), b.getInt(BATTERYLEVEL));
						    	}

	
						    	// error message
						    	if (b.containsKey(ERROR_MSG))
						    	{
						    		activity.updateError(b.getString(ERROR_MSG));
						    	}

	
						    	// value, units and name of one display screen
						    	if (b.containsKey(DISPLAY_VALUE) &&
						    			b.containsKey(DISPLAY_UNITS) &&
						    			b.containsKey(DISPLAY_NAME) &&
						    			b.containsKey(DISPLAY_SCREEN))
						    	{
						    		// Already on the main thread with an activity, so the helper
						    		// writes straight into the views and needs no client list.
						    		GeoObdActivity.ActivityHandler.sendValueUnitsNameToUi(
						    				b.getString(DISPLAY_VALUE), 
						    				b.getString(DISPLAY_UNITS), 
						    				b.getString(DISPLAY_NAME), 
						    				b.getInt(DISPLAY_SCREEN),
						    				null,
						    				activity);
						    	}
						    	
						    	if (b.containsKey(DISPLAY_EFF_PREF) &&
						    			b.containsKey(DISPLAY_EFF_COLOR))
						    	{
						    		// The preference decides between hiding the image and tinting
						    		// it.
						    		activity.updateEfficiencyColor(b.getInt(DISPLAY_EFF_COLOR), b.getBoolean(DISPLAY_EFF_PREF));
						    	}	
						    	
						    	// Display action.
						    	if (b.containsKey(ACTION))
						    	{
						    		// Only ENABLE_GPS has an effect in performAction.
						    		activity.performAction(b.getInt(ACTION));
						    	}

						    	// Elevation
						    	if (b.containsKey(ELEVATION))
						    	{
						    		// The key is present only when sendElevationToUi got a
						    		// non-null value, so reverse video is never recomputed from a
						    		// missing elevation.
						    		activity.reverseVideo(b.getDouble(ELEVATION));
						    	}
						    	
						    	// Speed	
						    	if (b.containsKey(BUNDLESPEED) &&
						    			b.containsKey(BUNDLESPEEDTIME))
						    	{
						    		// Both keys come from sendSpeedToUi.
						    		activity.updateSpeedTime(b.getFloat(BUNDLESPEED), b.getLong(BUNDLESPEEDTIME));
						    	}
						    	
						    	// Num Displays	
						    	if (b.containsKey(BUNDLENUMDISP))
						    	{
						    		// Sent by sendNumDisplays.
						    		activity.updateNumDisplays(b.getInt(BUNDLENUMDISP));
						    	}
						    	
						    	// Mil Faults	
						    	if (b.containsKey(MILFAULTS))
						    	{
						    		// Present only when sendMilToUi was told the light is on, so a
						    		// light-off message leaves the button as it was.
						    		activity.updateMilFaults(b.getInt(MILFAULTS));
						    	}
					    	}
					    	break;
					    	
					    	case MSG_PRIVATE_TRIP:
					    	{
					    		// arg1 holds a GeoObdServicePrivateTrip ordinal, as
					    		// sendPrivateTrip sets it.
					    		activity.mPrivateTrip = GeoObdServicePrivateTrip.values()[msg.arg1];
					    		// Without a menu only the field changes; onPrepareOptionsMenu
					    		// applies it when the menu is built.
					    		if (activity.mOptionsMenu != null)
					    		{
					    			MenuItem privateTripMenu = activity.mOptionsMenu.findItem(R.id.make_private);
						    		switch (activity.mPrivateTrip)
						    		{
						    		case NORMAL: 
						    		{
						    			privateTripMenu.setTitle(R.string.make_private); 
						    			privateTripMenu.setEnabled(true);
						    			break;
						    		}
						    		case PRIVATE:
						    		{
						    			privateTripMenu.setTitle(R.string.make_private_do_not_save);
						    			privateTripMenu.setEnabled(true);
						    			break;
						    		}	
						    		case INVISIBLE:
						    		{
						    			privateTripMenu.setTitle(R.string.make_private_invisible);
						    			privateTripMenu.setEnabled(false);
						    			break;
						    		}
						    		}
						    	}
					    		break;
					    	}
					    	
						    default:
						    {
							    // Message types other than these two go to the base Handler.
							    super.handleMessage(msg);
						    }
				    	}
			    	}
			    }
		
			    /**
			     * Sends time and speed together, since the handler ignores either without the
			     * other.
			     */
			    static void sendSpeedToUi(float currentSpeed, long currentSpeedTime, List<Messenger> clients)
			    {
			    	final Bundle b=new Bundle();
			    	b.putLong(BUNDLESPEEDTIME, currentSpeedTime);
			    	b.putFloat(BUNDLESPEED, currentSpeed);
			    	sendBundleToUi(b, "speed", clients);
			    }
			    
			    /**
			     * Sets the screen count the activity uses for swipe and screen bounds.
			     */
			    static void sendNumDisplays(int size, List<Messenger> clients)
			    {
			    	// set number of displays
			    	final Bundle b=new Bundle();
			    	b.putInt(BUNDLENUMDISP, size);
			    	sendBundleToUi(b, "num displays", clients);	    	
			    }
			    
			    /**
			     * The charger state may be null; updateCharger treats null as empty.
			     */
			    static void sendChargerStateMessageToUI(String chargerstate, int batteryLevel, List<Messenger> clients) 
			    {
			    	// update UI with chargerstate
			    	final Bundle b=new Bundle();
			    	b.putString(ActivityHandler.CHARGERSTATE, chargerstate);
			    	b.putInt(ActivityHandler.BATTERYLEVEL, batteryLevel);
			    	sendBundleToUi(b, "chargerstate", clients);	    	
			    }
			    
			    /**
			     * A null error reaches updateError, which clears the text.
			     */
			    static void sendErrorToUi(String error, List<Messenger> clients) {
			    	final Bundle b=new Bundle();
			    	b.putString(ERROR_MSG, error);
			    	sendBundleToUi(b, "error", clients);
			    }
			    /**
			     * Carries a code such as ENABLE_GPS for performAction.
			     */
			    static void sendActionToUi(int action, List<Messenger> clients) {
			    	final Bundle b=new Bundle();
			    	b.putInt(ACTION, action);
			    	sendBundleToUi(b, "action", clients);	    	
			    }
			    
			    /**
			     * A null elevation still sends a message, but with an empty bundle that changes
			     * nothing in the activity.
			     */
			    static void sendElevationToUi(Double elevation, List<Messenger> clients) {
			    	final Bundle b=new Bundle();
			    	if (elevation != null) {
			    		b.putDouble(ELEVATION, elevation);
			    	}
			    	sendBundleToUi(b, ELEVATION, clients);
			    }
		
			    /**
			     * With the light off the bundle is empty, so clients get a message that changes
			     * nothing.
			     */
			    static void sendMilToUi(boolean milLightOn, int numberFaults, List<Messenger> clients) {
			    	final Bundle b=new Bundle();
			    	if (milLightOn) {
			    		b.putInt(MILFAULTS, numberFaults);
			    	}
			    	sendBundleToUi(b, "message ind. lights", clients);
			    }
			    
			    /**
			     * On the main thread with an activity, it sets the views directly; otherwise it
			     * sends a bundle to the clients and ignores act. The screen number must be at
			     * least 0, below the array length and at most mNumDisplays; e.g. screen 2 with 4
			     * displays is written, while screen 4 fails the length check and is logged.
			     */
			    static void sendValueUnitsNameToUi(
			    		final String value, 
			    		final String units, 
			    		final String measName, 
			    		int screenNum,
			    		List<Messenger> clients,
			    		GeoObdActivity act)
			    {
				    if (act != null && 
				    	(Thread.currentThread().equals(Looper.getMainLooper().getThread())))
			        {
				    	// on the main thread: set the values directly
				    	if (screenNum < act.valueViews.length &&
				    		screenNum >= 0 &&
				    		screenNum <= act.mNumDisplays)
					    {
					    	// Each view is null-checked, since findViewById may have found none
					    	// for that slot.
					    	if (act.valueViews[screenNum] != null) {act.valueViews[screenNum].setText(value);}
					    	if (act.unitsViews[screenNum] != null) {act.unitsViews[screenNum].setText(units);}
					    	if (act.nameViews[screenNum] != null) {act.nameViews[screenNum].setText(measName);}
					    }
					    else
					    {
					    	Log.i(TAG, "error - updateValueUnitsName: ScreenNum is: " + screenNum +
					    			" numDisplays is: " + act.mNumDisplays);
					    }
			        }
			    	else
			    	{
				    	final Bundle b=new Bundle();
				    	b.putString(DISPLAY_VALUE, value);
				    	b.putString(DISPLAY_UNITS, units);
				    	b.putString(DISPLAY_NAME, measName);
				    	b.putInt(DISPLAY_SCREEN, screenNum);
				
				    	sendBundleToUi(b, "display", clients);
			    	}
			    }
			    
			    /**
			     * The description shows the color in hex with the flag, e.g. Color.GREEN with true
			     * gives "0xff00ff00 true".
			     */
			    static void sendEffColorToUi(int effColor, boolean prefDisplay, List<Messenger> clients)
			    {
				    final Bundle b=new Bundle();
				    b.putInt(DISPLAY_EFF_COLOR, effColor);
				    b.putBoolean(DISPLAY_EFF_PREF, prefDisplay);
				    sendBundleToUi(b, "eff color: " + 
				    		(String.format(Locale.US,"0x%x %b", effColor, prefDisplay)),
				    		clients);
			    }
			    
			    /**
			     * Sets the same Bundle on a new Message for each client; a client whose send
			     * throws RemoteException is removed through the iterator, which avoids a
			     * ConcurrentModificationException, and a null list sends nothing.
			     */
			    static void sendBundleToUi(Bundle b, String desc, List<Messenger> clients)
			    {
			    	if (clients != null) 
			    	{
			    		final Iterator<Messenger> i = clients.iterator();
			    		while (i.hasNext())
			    		{
			    			final Messenger element = i.next(); 
			    			try 
			    			{
			    				final Message msg = Message.obtain(null,
			    					GeoObdActivityMsgs.MSG_UI_DISPLAY.ordinal());
			    				msg.setData(b);
			    				element.send(msg);
			    			}
			    			catch (RemoteException e) 
			    			{
			    				i.remove();  // the client is dead.  remove it.
			    			}
			    		}
			    	}
			    }
		    	
		    
			    /**
			     * Sends the privacy state as an ordinal in arg1 with no bundle; clients must not
			     * be null, and dead ones are removed as in sendBundleToUi.
			     */
			    static void sendPrivateTrip(GeoObdServicePrivateTrip tripPrivacy, ArrayList<Messenger> clients) {
			    	int count = 0;
			    	final Iterator<Messenger> i = clients.iterator();
		    		while (i.hasNext())
		    		{
		    			final Messenger element = i.next(); 
		    			try 
		    			{
		    				Message msg = Message.obtain(null,
		    						GeoObdActivityMsgs.MSG_PRIVATE_TRIP.ordinal());
		    				msg.arg1 = tripPrivacy.ordinal();
		    				element.send(msg);
		    				// count numbers only the successful sends in the log.
		    				Log.i(TAG, "sending trip privacy" + 
		    						String.valueOf(tripPrivacy) + " to client " + ++count);
		    			}
		    			catch (RemoteException e) 
		    			{
		    				i.remove();  // the client is dead.  remove it.
		    			}
		    		}			
			    }		    	
		    }
	}
