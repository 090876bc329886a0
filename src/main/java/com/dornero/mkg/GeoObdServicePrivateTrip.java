/*
 * Trip privacy states, sent as ordinals in arg1; preferences never change INVISIBLE.
 */
package com.dornero.mkg;

enum GeoObdServicePrivateTrip {
	NORMAL,
	PRIVATE,
	INVISIBLE
}
