package com.dornero.mkg;

/**
 * Standing state of the car: off, standing, on or unknown.
 */
enum Standing {
	OFF,
	STANDING,
	ON,
	UKNONWN,
}
