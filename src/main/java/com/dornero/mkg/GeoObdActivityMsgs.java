package com.dornero.mkg;

/**
 * Message kinds passed between the service and the UI.
 */
enum GeoObdActivityMsgs {
	MSG_SET_CHARGER_STATE, //service communicates the charger state to UI
	MSG_LOCATION_TIME,  //service communicates the first time location is reported to UI
	MSG_UI_DISPLAY, // UI displays a new screen
	MSG_PRIVATE_TRIP, //service communicates private trip start and end
	 //simple version instead of paired MSGs for start and end
}
