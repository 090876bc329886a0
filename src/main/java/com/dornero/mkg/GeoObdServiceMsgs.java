/*
 * Service message codes, sent as ordinals in Message.what; reordering changes their meaning.
 */
package com.dornero.mkg;

enum GeoObdServiceMsgs {
	ACTIVITY_REGISTER_CLIENT,
	ACTIVITY_UNREGISTER_CLIENT,
	ACTIVITY_GPS_ENABLED,
	BT_CONNECT,
	BT_FAILSTOP,
	BT_FAILRESTART,
	BT_RESULT,
	BT_NO_DEVICE,
	OBD_STATUS,
	OBD_RESTART,
	TRIP_PRIVACY;
}
