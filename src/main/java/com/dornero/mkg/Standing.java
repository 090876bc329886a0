package com.dornero.mkg;

/**
 * Values are only declared here; what sets each one is not shown.
 */
enum Standing {
	OFF,
	STANDING,
	ON,
	UKNONWN,
}
