package com.dornero.mkgintervallibrary;

/**
 * allowed types for a specific non-Location datapoint
 */
public enum DumpStats {
	DOUBLE_INTERESTING,
	DOUBLE_NOT_INTERESTING,
	// add to summary/interval, but blank out
	// for reading interval file
	DOUBLE_COMPUTED,
	LONG_INTERESTING,
	LONG_NOT_INTERESTING,
	LONG_COMPUTED,
	STRING;
};
