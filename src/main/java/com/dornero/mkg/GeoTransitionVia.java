/*
 * Result of GeometricAlgorithm.point: no grid crossing, latitude, longitude or both.
 */
package com.dornero.mkg;

enum GeoTransitionVia {
	NONE,
	LATITUDE,
	LONGITUDE,
	BOTH
}
