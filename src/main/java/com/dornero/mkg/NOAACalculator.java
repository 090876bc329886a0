package com.dornero.mkg;

import java.util.Calendar;

/**
 * The sun's position from NOAA's general solar position equations (fractional year, equation of
 * time, declination and hour angle). The Calendar holds the UTC time; angles are in degrees.
 */
class NOAACalculator {

	/**
	 * Degrees above the horizon, without refraction.
	 */
	static double getSolarElevation(Calendar utc, double lat, double lon) {
		return 90.0 - Math.toDegrees(zenith(utc, lat, lon));
	}

	/**
	 * Degrees from the south, clockwise (0 is south, 90 west, 180 north, 270 east).
	 */
	static double getSolarAzimuth(Calendar utc, double lat, double lon) {
		double latRad = Math.toRadians(lat);
		double decl = declination(utc);
		double zenith = zenith(utc, lat, lon);
		double cosAzimuth = (Math.sin(latRad) * Math.cos(zenith) - Math.sin(decl))
				/ (Math.cos(latRad) * Math.sin(zenith));
		double azimuth = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosAzimuth))));
		// azimuth is the angle from the south, west of it in the afternoon (hour angle above 0)
		return (hourAngle(utc, lon) > 0) ? azimuth : (360.0 - azimuth) % 360.0;
	}

	private static double zenith(Calendar utc, double lat, double lon) {
		double latRad = Math.toRadians(lat);
		double decl = declination(utc);
		double cosZenith = Math.sin(latRad) * Math.sin(decl)
				+ Math.cos(latRad) * Math.cos(decl) * Math.cos(Math.toRadians(hourAngle(utc, lon)));
		return Math.acos(Math.max(-1.0, Math.min(1.0, cosZenith)));
	}

	/** Fractional year in radians. */
	private static double gamma(Calendar utc) {
		int daysInYear = utc.getActualMaximum(Calendar.DAY_OF_YEAR);
		double hour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
				+ utc.get(Calendar.SECOND) / 3600.0;
		return 2.0 * Math.PI / daysInYear * (utc.get(Calendar.DAY_OF_YEAR) - 1 + (hour - 12.0) / 24.0);
	}

	/** Equation of time in minutes. */
	private static double equationOfTime(Calendar utc) {
		double g = gamma(utc);
		return 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
	}

	/** Declination in radians. */
	private static double declination(Calendar utc) {
		double g = gamma(utc);
		return 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
				- 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
				- 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
	}

	/** Hour angle in degrees, 0 at solar noon and positive in the afternoon. */
	private static double hourAngle(Calendar utc, double lon) {
		double trueSolarMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60.0 + utc.get(Calendar.MINUTE)
				+ utc.get(Calendar.SECOND) / 60.0 + equationOfTime(utc) + 4.0 * lon;
		return trueSolarMinutes / 4.0 - 180.0;
	}
}
