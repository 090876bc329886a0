/*
 * Drives GPS logging from battery and charger state and turns each GPS fix into trip figures for
 * the UI and into interval statistics for export. Battery broadcasts reach processBattery, which
 * calls setLocationUpdates to switch between OFF, NORMAL and STANDING. Each fix then goes through
 * onLocationChanged, which updates the trip counters, sends one value per display slot to the
 * service, and feeds locationUpdateInterval. The topo algorithm splits the trip into closed
 * intervals. When updates leave NORMAL, dumpStats hands those intervals to a KML export and a file
 * upload, then starts a fresh trip. The topo interval, its list and the trip info are shared by
 * the location, OBD and cell callbacks under topoIntervalLock.
 */
package com.dornero.mkg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dornero.mkgintervallibrary.CellType;
import com.dornero.mkgintervallibrary.IntervalStats;
import com.dornero.mkgintervallibrary.ObdResult;
import com.dornero.mkgintervallibrary.ObdResultPids;
import com.dornero.mkgintervallibrary.PidSupported;
import com.dornero.mkgintervallibrary.TripInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MkgPocStatUpdates implements LocationListener {
    private final String TAG = this.getClass().getName();

    /**
     * Read for the logging, privacy, find-my-car, analytics and idle-notification preferences.
     */
    SharedPreferences prefs;

    GeoObdService service;
    LocationManager lm;
    NotificationManager nm = null;

    /**
     * Created with the first interval in onLocationChanged and reset by dumpStats at the end of
     * each trip.
     */
    TopoAlgorithm mTopoAlg = null;
    /**
     * Guards topoInterval, topoIntervalList and topoTripInfo, which the location, OBD and cell
     * callbacks all reach.
     */
    Object topoIntervalLock = new Object();
    private PidSupported pidSupported = null;
    IntervalStats topoInterval = null;
    /**
     * Closed intervals of the current trip; dumpStats copies it to an array for export and
     * replaces it with an empty list.
     */
    List<IntervalStats> topoIntervalList = null;
    TripInfo topoTripInfo = null;
    String version = null;

    /**
     * cellUpdate receives callbacks from cellInfo, whose listener runs only while updates are
     * NORMAL.
     */
    CellUpdate cellUpdate = null;
    CellularInfo cellInfo = null;

    MkgPocTopoUpdate mTopoUpdate = new MkgPocTopoUpdate();

    /**
     * Minimum time in ms between GPS fixes while STANDING, against every fix in NORMAL.
     */
    private final long STANDINGGPSINTERVAL = 60000;

	/**
	 * Display items; the index of each entry is the UI slot passed to sendValueToUi.
	 */
	private List<DisplayList> toDisplay = null;
	
	/**
	 * Fix time of the last solar calculation; zero forces a new calculation on the next fix.
	 */
	long nightCheckTime = 0;
	Double mActualSolarElevation = null;
	Double mActualSolarAzimuth = null;

    /**
     * Trip counters kept by onLocationChanged; the constructor and dumpStats set them back to
     * zero.
     */
    private double mTripDistance = 0;
    private long mTripStartTime = 0;
    private long mTimeStanding = 0;
    private float mPrevSpeed = 0;
    private long mPrevTime = 0;
    /**
     * Infinity marks that no previous position has been seen yet, so no distance is added on the
     * first fix.
     */
    private double mPrevLat = Double.POSITIVE_INFINITY;
    private double mPrevLon = Double.POSITIVE_INFINITY;
    /**
     * Holds "" when no USB or AC charger is connected, and null until the first battery broadcast.
     */
    private String mChargerState = null;
    private int mBatteryLevel = 0;

    /**
     * OFF requests no fixes, NORMAL requests every fix, and STANDING requests a fix at most once
     * per STANDINGGPSINTERVAL.
     */
    enum LocationUpdateState {
        OFF, NORMAL, STANDING
    }
    /**
     * State applied by the last successful setLocationUpdates; that method compares the requested
     * state against it.
     */
    LocationUpdateState mCurrLocUpdState = LocationUpdateState.OFF;

    private BroadcastReceiver mBatInfoReceiver =
            new BroadcastReceiver() {
                @Override
                public synchronized void onReceive(Context arg0, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                        // USB gives "USB", AC gives "Charger", and any other plug value gives "",
                        // which processBattery treats as no charger.
                        String chargerState = (usbCharge ? "USB" : "") + (usbCharge && acCharge ? " " : "") + (acCharge ? "Charger" : "");

                        processBattery(chargerState, level);
                    }
                }
            };

    /**
     * Registers the battery receiver, so battery changes from here on run processBattery and can
     * start logging.
     */
    MkgPocStatUpdates(SharedPreferences prefsArg, GeoObdService serviceArg, PidSupported pidSupported) {
        prefs = prefsArg;
        service = serviceArg;
        this.pidSupported = pidSupported;
        lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            // The version name is stored in every TripInfo through setMkgVersion; a fixed text
            // replaces it if the package cannot be found.
            version = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "versionName: Name not found exception";
        }
        // cellUpdate has to exist before CellularInfo is built, because it is passed in as its
        // callback.
        cellUpdate = new CellUpdate();
        cellInfo = new CellularInfo(service, cellUpdate);

        // topoTripInfo is created here so it is available before the first location.
        topoTripInfo = new TripInfo(android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL);

        mTripDistance = 0;
        mTripStartTime = 0;
        mTimeStanding = 0;
        mPrevSpeed = 0;
        mPrevTime = 0;
    }

    /**
     * A null text falls back to the service-started string. The notification id is always
     * R.string.service_started, so each call replaces the last one, and setLocationUpdates can
     * cancel it by that id. Nothing is shown once locUpdatesFinish has cleared nm.
     */
    void showNotification(CharSequence text) {
        if (nm != null) {
            // Use the same text for the ticker and the expanded notification
            if (text == null)
                text = service.getText(R.string.service_started);

            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(R.drawable.ic_stat_name, text,
                    System.currentTimeMillis());

            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                    new Intent(service, GeoObdActivity.class), 0);

            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(service, service.getText(R.string.service_label),
                    text, contentIntent);

            // Send the notification; the string id is used later to cancel it.
            nm.notify(R.string.service_started, notification);
        }
    }

    /**
     * nm is cleared before switching to OFF, so the OFF path neither cancels nor shows an idle
     * notification. Leaving NORMAL still runs dumpStats.
     */
    void locUpdatesFinish() {
        if (nm != null) {
            nm.cancelAll();
            nm = null;
        }
        service.unregisterReceiver(mBatInfoReceiver);
        setLocationUpdates(LocationUpdateState.OFF);
    }

    /**
     * Runs on every battery broadcast and on preference changes. While the decision holds, NORMAL
     * is re-applied each time, and setLocationUpdates re-requests GPS fixes.
     */
    private void processBattery(String chargerState, int batteryLevel) {
        /* store charger info */
        mChargerState = chargerState;
        mBatteryLevel = batteryLevel;
        // In STANDING the UI gets an empty charger state, while mChargerState keeps the real value
        // for the logging decision below.
        if (mCurrLocUpdState == LocationUpdateState.STANDING) {
            chargerState = "";
        }
        service.sendChargerStateMessageToUI(chargerState, batteryLevel);
        // Without preferences, logging without power is treated as not allowed.
        Boolean log_wo_power_required;
        if (prefs != null) {
            log_wo_power_required = prefs.getBoolean("log_without_power", false);
        } else {
            log_wo_power_required = false;
        }
        // Logging runs while a charger is connected, judged by the stored state, not the one
        // blanked for the UI in STANDING. Without one it runs only when the preference
        // allows it and the battery is at least 70%. Otherwise updates are turned off.
        if ((log_wo_power_required && batteryLevel >= 70) || (mChargerState != null && mChargerState.length() > 0)) {
            // Example: no charger, preference on, battery at 75 gives NORMAL; the same at 65 gives
            // OFF.
            setLocationUpdates(LocationUpdateState.NORMAL);
        } else {
            setLocationUpdates(LocationUpdateState.OFF);
        }
    }

    /**
     * Closes the current trip. It saves the car spot, adds the open interval to the list, exports
     * and uploads the list, and prepares a new interval and trip info. The trip counters are reset
     * even when nothing was saved.
     */
    private synchronized void dumpStats()
    {
        synchronized (topoIntervalLock) {
            // Only an interval with a positive worst accuracy is saved; locationUpdateInterval
            // raises that value from fixes that report accuracy.
            if (topoInterval != null && topoInterval.getWorstAccuracy() > 0) {
                // With privacy upload on or find-my-car off, a zero spot is saved instead of the
                // interval's end time and position.
                if (prefs.getBoolean("privacy_upload", false) || !prefs.getBoolean("find_my_car", true)) {
                    FindMyCar.saveCarSpot(service, 0, 0, 0);
                } else {
                    FindMyCar.saveCarSpot(service, topoInterval.getEndTime(), topoInterval.getEndLat(),
                            topoInterval.getEndLon());
                }
                // Adds a copy of the still-open interval as the trip's last entry.
                topoIntervalList.add(new IntervalStats(topoInterval));
                // Sends an analytics event with the trip privacy and the number of intervals, when
                // the preference allows it.
                if (prefs != null && prefs.getBoolean("google_analytics_key", false)) {
                    EasyTracker easyTracker = EasyTracker.getInstance(service);
                    easyTracker.send(MapBuilder.createEvent(this.getClass().getName(),
                            "dumpStats",
                            service.mTripPrivacy.toString(),
                            (long) topoIntervalList.size()).build());
                }

                pidSupported.setPidSupported(ObdResultPids.PID_SUPPORT0.getPidIndex());

                // The export works on its own array while a fresh list collects the next trip.
                IntervalStats[] listCopy = topoIntervalList.toArray(new IntervalStats[topoIntervalList.size()]);
                topoIntervalList = new ArrayList<IntervalStats>();

                // INVISIBLE trips are not written. NORMAL trips are written with the name "mkg",
                // and all other trips with "privatemkg".
                if (service.mTripPrivacy != GeoObdServicePrivateTrip.INVISIBLE) {
                    ExportKml writer = new ExportKml(topoTripInfo,
                            (service.mTripPrivacy == GeoObdServicePrivateTrip.NORMAL) ? "mkg" : "privatemkg",
                            service, pidSupported);
                    writer.execute(listCopy);
                }

                // The upload object is created once and reused for later trips.
                if (service.mFileUpload == null) {
                    service.mFileUpload = new GeoObdFileUpload(service, prefs, this.getClass().getName());
                }
                if (service.mFileUpload != null) {
                    service.mFileUpload.startFileUpload();
                }

                // Privacy for the next trip comes again from the preference, whatever was set for
                // this one.
                service.mTripPrivacy = prefs.getBoolean("privacy_upload", false) ? GeoObdServicePrivateTrip.PRIVATE : GeoObdServicePrivateTrip.NORMAL;

                    // The next trip gets a new interval, trip info and topo state, so the next fix
                    // starts it from scratch.
                    topoInterval = new IntervalStats();
                    topoTripInfo = new TripInfo(android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL);
                    topoTripInfo.setMkgVersion(version);
                    mTopoAlg.resetTopoAlgorithm();

            }

        }
        mTripDistance = 0;
        mTripStartTime = 0;
        mTimeStanding = 0;
        mPrevSpeed = 0;
        mPrevTime = 0;

    }

    /**
     * NORMAL with GPS disabled reports the error, asks the UI to enable GPS and returns before the
     * state is recorded, so the old state stays. STANDING and OFF shut down OBD and cell listening
     * and reset the UI. Leaving NORMAL also dumps the trip.
     */
    void setLocationUpdates(LocationUpdateState newLocUpdState) {
        if (newLocUpdState == LocationUpdateState.NORMAL) {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                service.sendErrorToUi("GPS not enabled");
                service.sendActionToUi(GeoObdActivity.ENABLE_GPS);
                return;
            }
            service.startupObdComm();
            // Clears any earlier request from this listener, such as the one-minute standing
            // request, before asking for every fix (0 ms, 0 m).
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, this);
            service.sendChargerStateMessageToUI(mChargerState, mBatteryLevel);
            showNotification(service.getText(R.string.location_running));
            if (cellInfo != null) {
                cellInfo.startListener();
            }

            // Each display slot shows "*" until the first fix fills in a value.
            for (int i = 0; i < toDisplay.size(); i++) {
                service.sendValueToUi("*",
                        toDisplay.get(i).getUnits(),
                        toDisplay.get(i).getScreenName(), i);
            }

        }
        // bring all the info windows to a uniform state
        // before we finish closing the location updates.
        if (newLocUpdState == LocationUpdateState.STANDING ||
                newLocUpdState == LocationUpdateState.OFF) {
            if (newLocUpdState == LocationUpdateState.STANDING) {
                // The standing request is made only on entering STANDING, so repeated STANDING
                // calls keep the existing one-minute request.
                if (newLocUpdState != mCurrLocUpdState) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            STANDINGGPSINTERVAL, 0, this);
                }
            } else {
                lm.removeUpdates(this);
            }
            if (cellInfo != null) {
                cellInfo.stopListener();
            }
            // The idle text is used for OFF and the standing text for STANDING; it goes to the OBD
            // shutdown and to the idle notification.
            String message;
            message = (String) service.getText(R.string.status_idle);
            if (newLocUpdState == LocationUpdateState.STANDING) {
                message = (String) service.getText(R.string.standing_still);
            }
            service.shutdownObdComm(message);
            service.sendSpeedToUi(0, System.currentTimeMillis());
            // Only a change out of NORMAL ends a trip, so NORMAL to STANDING dumps it, while
            // STANDING to OFF or OFF to OFF does not.
            if (mCurrLocUpdState == LocationUpdateState.NORMAL) {
                dumpStats();
            }
            if (nm != null) {
                // Without the idle_notification preference the running notification is removed;
                // with it, the idle message replaces it.
                if (!prefs.getBoolean("idle_notification", false)) {
                    nm.cancel(R.string.service_started);
                } else {
                    showNotification(message);
                }
            }
            service.sendChargerStateMessageToUI("", mBatteryLevel);

            // Every slot shows the three connect-charger strings while logging is not running.
            for (int i = 0; i < toDisplay.size(); i++) {
                service.sendValueToUi(service.getString(R.string.connect_charger_b),
                        service.getString(R.string.connect_charger_c),
                        service.getString(R.string.connect_charger_a),
                        i);
            }
            service.sendEffColorToUi(Color.BLACK);
        }
        // Recorded last, so the checks above still see the previous state.
        mCurrLocUpdState = newLocUpdState;
    }

    /*
     * Called by the location manager for each new GPS fix.
     */
    @Override
    public synchronized void onLocationChanged(Location loc) {
        // A fix without speed counts as stopped for the standing test and adds no distance.
        float speed = loc.hasSpeed() ? loc.getSpeed() : 0;
        long currTime = loc.getTime();

        // Standing time grows only when this fix and the previous one are both below 0.1 m/s.
        // Example: previous fix at 100000 ms, this one at 105000 ms, adds 5000 ms.
        if (speed < 0.1 && mPrevSpeed < 0.1 && mPrevTime != 0)
        {
            mTimeStanding += currTime - mPrevTime;
        }
        // Distance is added only once a previous position exists and the speed is above 0.001 m/s,
        // so position jitter while stopped is not counted.
        if (!Double.isInfinite(mPrevLat) && !Double.isInfinite(mPrevLon) && speed > 0.001)
        {
            float[] fa = new float[1];
            Location.distanceBetween(mPrevLat, mPrevLon, loc.getLatitude(), loc.getLongitude(), fa);
            mTripDistance += (double) fa[0];
        }
        // The trip starts at the first fix received in NORMAL. Fixes before that return here,
        // leaving the previous position, speed and time, the display and the interval untouched.
        if (mTripStartTime == 0)
        {
            if (mCurrLocUpdState != LocationUpdateState.NORMAL) {
                return;  // wait for normal location updates.
            }
            mTripStartTime = loc.getTime();
        }

        mPrevLat = loc.getLatitude();
        mPrevLon = loc.getLongitude();

        // Solar values are recalculated at most once per 60000 ms of fix time, from the system
        // clock in UTC rather than the fix time.
        if (currTime > nightCheckTime + 60000L) {
            Calendar currCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            currCal.setTimeInMillis(System.currentTimeMillis());
            mActualSolarAzimuth = NOAACalculator.getSolarAzimuth(currCal, loc.getLatitude(), loc.getLongitude());
            // Shifts the azimuth by 180 degrees modulo 360; for example 350 becomes 170 and 90
            // becomes 270.
            mActualSolarAzimuth = mActualSolarAzimuth+180;
            mActualSolarAzimuth = mActualSolarAzimuth%360;
            mActualSolarElevation = NOAACalculator.getSolarElevation(currCal, loc.getLatitude(), loc.getLongitude());
            service.sendElevationToUi(mActualSolarElevation);
            nightCheckTime = currTime;
        }

        if (toDisplay != null) {
			for (int i = 0; i < toDisplay.size(); i++) {
                Float multiplier = null;
                Double multiplierD = null;
                Float multiplierAvg = null;
                String textValue = null;
                String textUnits = null;
                String geoValue = null;
                // The MOV variants subtract standing time. The plain variants set it to zero and
                // fall through to share the same multiplier or time format.
                long timeStanding = mTimeStanding;
				switch (toDisplay.get(i)) {
					case SPEED_MPH:
						multiplier = 2.2369363f;
						break;
					case SPEED_MS:
						multiplier = 1.0f;
						break;
					case SPEED_KPH:
						multiplier = 3.6f;
						break;
					case TRIP_DISTANCE_MILES:
						multiplierD = 0.0006213711922373339;
						break;
					case TRIP_DISTANCE_KM:
						multiplierD = 0.001;
						break;
					case TRIP_DISTANCE_M:
						multiplierD = 1.0;
						break;
					case AVGMPH:
                        timeStanding = 0;
					// Fall-through from AVGMPH is intended; both use the same multiplier and
					// differ only in timeStanding.
					case AVGMPHMOV:
						multiplierAvg = 2.2369363f; // 1/1000 * 1609.344 m/mile * 3600 sec/hr
						break;
					case AVGKPH:
                        timeStanding = 0;
					case AVGKPHMOV:
						multiplierAvg = 3.6f; // 1/1000 * 3600 sec/hr
						break;
					case AVGMS:
                        timeStanding = 0;
					case AVGMSMOV:
						multiplierAvg = 1.0f;
						break;
					case TRIP_TIME:
                        timeStanding = 0;
					case TRIP_TIME_MOV:
						// Units are comma separated. Up to one hour, or with one unit, the time
						// shows as minutes:seconds with the first unit; beyond that, as
						// hours:minutes with the second. Example: 125000 ms gives 2:05, and
						// 4500000 ms gives 1:15.
						String[] units = toDisplay.get(i).getUnits().split(",");
                        long time = loc.getTime() - timeStanding - mTripStartTime;
                        if (units.length <= 1 || time <= 3600000) {
                            textValue = new DecimalFormat("0").format(time/60000)
                                    + ":" + new DecimalFormat("00").format((time%60000)/1000);
                            textUnits = units[0];
                        } else {
                            textValue = new DecimalFormat("0").format(time/3600000)
                                    + ":" + new DecimalFormat("00").format((time%3600000)/60000);
                            textUnits = units[1];
                        }
						break;
					case SOLAR_ELEVATION:
						geoValue = String.format(Locale.US, "%3.1f", mActualSolarElevation);
						break;
					case SOLAR_AZIMUTH:
						geoValue = String.format(Locale.US, "%3.1f", mActualSolarAzimuth);
						break;
					case RELAT_AZIMUTH:
						if (loc.hasBearing()) {
							// Sun azimuth relative to the heading, mapped into -180..180. Example:
							// sun 30, bearing 300 gives 90; sun 200, bearing 10 gives 190, shown
							// as -170.
							Double relatAzi = (mActualSolarAzimuth-loc.getBearing()+360)%360;
							if (relatAzi > 180) {
								relatAzi = relatAzi-360;
							}
							geoValue = String.format(Locale.US, "%3.1f", relatAzi);
						}
						break;
					case BEARING:
						if (loc.hasBearing()) {
							geoValue = String.format(Locale.US, "%3.1f", loc.getBearing());
						}
						break;
					default:
						break;
				}
				// Speed is in m/s from the fix and is multiplied into the chosen unit.
				if (multiplier != null) {
					service.sendValueToUi(String.format(Locale.US, "%4.1f", multiplier*speed),
							toDisplay.get(i).getUnits(),
							toDisplay.get(i).getScreenName(),
							i);
				}
				// Trip distance is in metres from distanceBetween and is scaled into the chosen
				// unit.
				if (multiplierD != null) {
					service.sendValueToUi(String.format(Locale.US, "%4.1f", mTripDistance*multiplierD),
							toDisplay.get(i).getUnits(),
							toDisplay.get(i).getScreenName(),
							i);
				}
				if (multiplierAvg != null) {
					// Average = metres × multiplier × 1000 / elapsed ms. Example: 1000 m over
					// 100000 ms in km/h gives 1000×3.6×1000/100000 = 36.0. Zero elapsed time or
					// distance shows 0.0 instead of dividing by zero.
					if (loc.getTime() - timeStanding - mTripStartTime != 0 && mTripDistance != 0) {
						service.sendValueToUi(String.format(Locale.US, "%4.1f", mTripDistance*multiplierAvg*1000.0/(loc.getTime() - timeStanding - mTripStartTime)),
								toDisplay.get(i).getUnits(),
								toDisplay.get(i).getScreenName(),
								i);
					} else {
						service.sendValueToUi("0.0",
								toDisplay.get(i).getUnits(),
								toDisplay.get(i).getScreenName(),
								i);
					}
				}
                // The trip time carries its own unit picked above, not the item's full units
                // string.
                if (textValue != null) {
                    service.sendValueToUi(textValue,
                            textUnits,
                            toDisplay.get(i).getScreenName(),
                            i);

                }
                if (geoValue != null) {
					service.sendValueToUi(geoValue,
                            toDisplay.get(i).getUnits(),
                            toDisplay.get(i).getScreenName(),
                            i);
                }
			}

            // Raw speed in m/s goes to the UI with the fix time, only when a display list is set.
            service.sendSpeedToUi(speed, currTime);
		}

        // Kept for the standing test on the next fix.
        mPrevSpeed = speed;
        mPrevTime = currTime;

        synchronized (topoIntervalLock) {
            // Created lazily on the first fix; dumpStats starts each later trip's own.
            if (topoInterval == null || topoIntervalList == null) {
                topoInterval = new IntervalStats();
                if (topoTripInfo == null) {
                    topoTripInfo = new TripInfo(android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL);
                }
                topoTripInfo.setMkgVersion(version);
                topoIntervalList = new ArrayList<IntervalStats>();
                mTopoAlg = new TopoAlgorithm(mTopoUpdate);
            }

            // The fix is added to the open interval first. On a TILE transition a copy is closed
            // into the list, and the interval restarts at this fix, so the boundary fix ends one
            // interval and starts the next.
            locationUpdateInterval(topoInterval, loc);
            TopoAlgTransition topoTran = mTopoAlg.point(loc.getLatitude(), loc.getLongitude());

            switch (topoTran) {
                case TILE:
                    topoIntervalList.add(new IntervalStats(topoInterval));
                    topoInterval.initInterval(loc.getTime(), loc.getLatitude(), loc.getLongitude());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forces the solar values to be recalculated on the next fix.
     */
    void resetNightCheckTime() {
    	nightCheckTime = 0;
    }
    
    /**
     * Reports the disabled provider and asks the UI to enable GPS without changing the update
     * state.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG,provider+" Disabled");
        service.sendErrorToUi(provider+" disabled");
        service.sendActionToUi(GeoObdActivity.ENABLE_GPS);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG,"Enabled");
        Toast.makeText(service, provider+" Enabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs and shows a toast for the three provider statuses; any other status value is ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.v(TAG, provider+" Status Changed: Out of Service");
                Toast.makeText(service, provider+" Status Changed: Out of Service",
                        Toast.LENGTH_SHORT).show();
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.v(TAG, provider+" Status Changed: Temporarily Unavailable");
                Toast.makeText(service, provider+" Status Changed: Temporarily Unavailable",
                        Toast.LENGTH_SHORT).show();
                break;
            case LocationProvider.AVAILABLE:
                Log.v(TAG, provider+" Status Changed: Available");
                Toast.makeText(service, provider+" Status Changed: Available",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // Adds a location fix to the interval statistics, or starts the interval on its first fix.
    private void locationUpdateInterval (IntervalStats intervalstats, Location loc) {
        // A start time of zero or a NaN start position means the interval is empty. Start and end
        // are set to this fix; each start setter's return value feeds the matching end setter.
        if (intervalstats.getStartTime() == 0 || Double.isNaN(intervalstats.getStartLat()) || Double.isNaN(intervalstats.getStartLon())) {
            intervalstats.setEndTime(intervalstats.setStartTime(loc.getTime()));
            intervalstats.setEndLat(intervalstats.setStartLat(loc.getLatitude()));
            intervalstats.setEndLon(intervalstats.setStartLon(loc.getLongitude()));
            return;
        }
        // Duration runs from the interval start to this fix.
        intervalstats.setDuration(loc.getTime() - intervalstats.getStartTime());

        long prevTime = intervalstats.getEndTime();
        long currTime = loc.getTime();
        // Keeps the largest gap between consecutive fixes. Example: end 1000 ms and now 4000 ms
        // gives a 3000 ms gap if that is larger than the stored one.
        if (currTime - prevTime > intervalstats.getGpsTimeGap()) {
            intervalstats.setGpsTimeGap(currTime - prevTime);
        }

        // Defaults to the straight-line distance from the interval's last end point to this fix.
        double interval_distance = 0;

        if (!Double.isNaN(intervalstats.getEndLat()) && !Double.isNaN(intervalstats.getEndLon())) {
            float[] fa = new float[1];
            Location.distanceBetween(intervalstats.getEndLat(),
                    intervalstats.getEndLon(),
                    loc.getLatitude(),
                    loc.getLongitude(), fa);
            interval_distance = (double) fa[0];
        }

        // A fix without speed stores NaN as the previous speed, which blocks acceleration,
        // standing and turn figures on the next fix.
        if (loc.hasSpeed()) {
            double newSpeed = loc.getSpeed();
            if (newSpeed > intervalstats.getMaxSpeed()) {
                intervalstats.setMaxSpeed(newSpeed);
            }
            if (newSpeed < intervalstats.getMinSpeed()) {
                intervalstats.setMinSpeed(newSpeed);
            }
            if (!Double.isNaN(intervalstats.getPrevSpeed()) && currTime != prevTime) {
                // Acceleration in m/s² is taken only when both speeds exceed 5 m/s. Example: 10 to
                // 12 m/s over 1000 ms gives 2.0.
                if (newSpeed > 5 && intervalstats.getPrevSpeed() > 5) {
                    double acceleration = (newSpeed - intervalstats.getPrevSpeed()) / (currTime - prevTime) * 1000;
                    if (acceleration > intervalstats.getMaxAccel()) {
                        intervalstats.setMaxAccel(acceleration);
                    }
                    if (acceleration < intervalstats.getMinAccel()) {
                        intervalstats.setMinAccel(acceleration);
                    }
                }

                if (newSpeed < 0.1 && intervalstats.getPrevSpeed() < 0.1) {
                    intervalstats.setStanding(intervalstats.getStanding() + (currTime - prevTime));
                }
            }
            if (loc.hasBearing()) {
                double newBearing = loc.getBearing();
                // Turn figures need a known previous bearing and both speeds above 5 m/s. The
                // distance is elapsed time × the lower speed, and it replaces the straight-line
                // distance when it is larger.
                if (!Double.isNaN(intervalstats.getPrevBearing()) &&
                        !Double.isNaN(intervalstats.getPrevSpeed()) &&
                        intervalstats.getPrevSpeed() > 5 && newSpeed > 5) {
                    double minSpeed = (intervalstats.getPrevSpeed() > newSpeed) ? newSpeed : intervalstats.getPrevSpeed();
                    double distance = (currTime - prevTime) * minSpeed / 1e3;
                    if (distance >= interval_distance)
                        interval_distance = distance;
                    // Wraps the bearing change into -180..180. Example: 350 to 10 gives -340,
                    // which becomes +20.
                    double deltaBearing = newBearing-intervalstats.getPrevBearing();
                    if (deltaBearing > 180) {
                        deltaBearing -= 360;
                    }
                    if (deltaBearing < -180) {
                        deltaBearing += 360;
                    }
                    // Changes of up to 1 degree are ignored. Radius and lateral acceleration keep
                    // the sign of the change: positive is stored as right-turn acceleration and
                    // negative as left. Example: 10 m/s over 1000 ms is 10 m; 10 degrees is 0.1745
                    // rad; the radius is 57.3 m, giving about 1.75 m/s².
                    if (deltaBearing > 1 || deltaBearing < -1) {
                        double turnAngle = (deltaBearing/360.0)*2*Math.PI;
                        double radius = distance / turnAngle;
                        double accelerationLat = minSpeed*minSpeed/radius;
                        if (accelerationLat > 0 && accelerationLat > intervalstats.getRightTurnAccel()) {
                            intervalstats.setRightTurnAccel(accelerationLat);
                        }
                        if (accelerationLat < 0  && -accelerationLat > intervalstats.getLeftTurnAccel()) {
                            intervalstats.setLeftTurnAccel(-accelerationLat);
                        }
                    }
                }
                intervalstats.getBearingCalc().calcLowHigh(newBearing);
                intervalstats.setPrevBearing(newBearing);
            } else {
                // A fix with speed but no bearing clears the previous bearing, so the next fix
                // computes no turn.
                intervalstats.setPrevBearing(Double.NaN);
            }
            intervalstats.setPrevSpeed(newSpeed);
        } else {
            intervalstats.setPrevSpeed(Double.NaN);
        }

        // Keeps the largest accuracy radius reported in the interval; dumpStats tests this value.
        if (loc.hasAccuracy() && loc.getAccuracy() > intervalstats.getWorstAccuracy()) {
            intervalstats.setWorstAccuracy(loc.getAccuracy());
        }
        
        // The distance is added only when it is a number.
        if (!Double.isNaN(interval_distance)) {
            intervalstats.setDistance(intervalstats.getDistance()+interval_distance);
        }
        // This fix becomes the end point that the next fix is measured from.
        intervalstats.setEndTime(currTime);
        intervalstats.setEndLat(loc.getLatitude());
        intervalstats.setEndLon(loc.getLongitude());
    }

    /**
     * A VIN result that holds a String is stored on the trip info. Every result is added to the
     * open interval's OBD statistics with its execute time, and results before the first interval
     * exists are dropped.
     */
    void obdUpdateStats(ObdResult obdresult, long executeTime)
    {
        synchronized (topoIntervalLock) {
            // the VIN identifies the trip
            if (obdresult.getResultPid() == ObdResultPids.PID_VIN) {
                if (obdresult.getPidValue() instanceof String) {
                    topoTripInfo.setVin((String) obdresult.getPidValue());
                }
            }
            if (topoInterval != null) {
                topoInterval.getObdIntStats().UpdateObdInterval(obdresult, executeTime);
            }
        }
    }

    /**
     * Blanks the charger state in STANDING, the same way processBattery does for the UI.
     */
    String getChargerState() {
        if (mCurrLocUpdState == LocationUpdateState.STANDING) {
            return "";
        }
        return mChargerState;
    }

    int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Re-runs the logging decision with the stored battery values, so a changed preference takes
     * effect without a new broadcast.
     */
    void battNotifPrefChange() {
        processBattery(mChargerState, mBatteryLevel);
    }

    /**
     * Synchronized with onLocationChanged, so the list is not replaced while a fix is being
     * displayed.
     */
    synchronized void updateDisplay(List<DisplayList> toDisp) {
		toDisplay = toDisp;
	}

    synchronized double getTripDistance() {
        return mTripDistance;
    }

    /**
     * Adds each cell callback to the open interval under the shared lock; callbacks before the
     * first interval exists are ignored.
     */
    class CellUpdate implements CellUpdates {
        @Override
        public void cellUpdate(CellType celltype, String base, int signalstrength) {
            synchronized (topoIntervalLock) {
                if (topoInterval != null) {
                    topoInterval.cellUpdateInterval(celltype, base, signalstrength);
                }
            }
        }
    }

}
