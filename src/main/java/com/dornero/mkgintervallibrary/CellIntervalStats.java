package com.dornero.mkgintervallibrary;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CellIntervalStats {
	public final static String BASESTATIONS = "basestations";

	public static boolean isCellInterval(String measure) {
		return measure.equals(BASESTATIONS);
	}	

	
	// cellStations key is a string which starts as a 3 char identifier
	//  of cell category followed by a ':' and then a specific identifier of
	//  the cell.
	// cellstations value is the minimum number value sampled (which means best
	//  signal strength seen from that station).
	private Map<String, Integer>cellStations = new TreeMap<String, Integer>();

	// 2 arrays of parallel entries- the last signal strength from each replaces
	//  the cell station and basestation signals in the current interval
	//  Using the enum to find index allows me to put cell info into array
	//  per celltype.
	private String[] lastSigBase = new String[CellType.values().length];
	private int[] lastSigStrength = new int[CellType.values().length];
	
	/**
	 * for creating summaries with constructor
	 * init nothing by default
	 */
	CellIntervalStats() {
	}

	/**
	 * constructor to initialize with another instance
	 * @param cellStats
	 */
	CellIntervalStats(CellIntervalStats cellStats) {
		// Entries are copied into this instance's own map; the Integer values are immutable, so
		// sharing them is harmless.
		Iterator<String> cellIt = cellStats.cellStations.keySet().iterator();
		while (cellIt.hasNext()) {
			String k = cellIt.next();
			cellStations.put(k, cellStats.cellStations.get(k));
		}
		for (int i=0;i<lastSigBase.length;i+=1) {
			lastSigBase[i] = cellStats.lastSigBase[i];
			lastSigStrength[i] = cellStats.lastSigStrength[i];
		}
	}
	
	/**
	 * Initialize or re-initialize an interval
	 * IntervalStats.initInterval() calls us
	 */
	void initInterval() {
		// Carries each type's last seen station into the new interval so it starts with the
		// station still in use, then clears the slot so it carries over only once.
		cellStations.clear();
		for (int i=0;i<lastSigBase.length;i+=1) {
			if (lastSigBase[i] != null) {
				cellStations.put(CellType.values()[i].getCellAbbrev() + ":" + lastSigBase[i], Integer.valueOf(lastSigStrength[i]));
				lastSigBase[i] = null;				
			}
		}
	}

	/**
	 * to make summaries, we create empty summaries and add each Interval
	 * @param cellStats
	 */
	public void sumCellInterval(CellIntervalStats cellStats) {
		// Merging keeps the smaller value per key, the same rule as cellUpdateInterval, so the
		// result does not depend on merge order.
		Map<String, Integer> cells = cellStats.cellGetStationsStrengths();
		Iterator<String> cellsIt = cells.keySet().iterator();
		while (cellsIt.hasNext()) {
			String cell = cellsIt.next();
			if (cellStations.containsKey(cell)) {
				if (cellStations.get(cell) > cells.get(cell)) {
					cellStations.put(cell, cells.get(cell));
				}
			} else
				cellStations.put(cell, cells.get(cell));
		}		
	}

	/**
	 * For an updated CellInfo, handle the update for the current interval
	 * - keep only smallest reported value, which translates to highest
	 *  signal strength or as the least bad information.
	 * - each time we sample, we add all cell towers to our cells store.
	 * @param celltype GSM CDMA or EVDO
	 * @param base station number
	 * @param strength
	 */
	public void cellUpdateInterval(CellType celltype, String base,
			int strength) {
		// Key format is abbreviation, ':' and base, e.g. GSM with base "12" gives "gsm:12";
		// sumCellInterval and initInterval rely on this form.
		String cell = celltype.getCellAbbrev() + ":" + base;
		if (cellStations.containsKey(cell)) {
			// Lower values are kept, so a station's entry only ever moves down within an interval.
			if (strength < cellStations.get(cell))
				cellStations.put(cell, strength);
		} else
			cellStations.put(cell, strength);
		
		// One slot per CellType ordinal, so a later update of the same type overwrites the earlier
		// base and strength.
		lastSigBase[celltype.ordinal()] = base;
		lastSigStrength[celltype.ordinal()] = strength;
	}

	/** call to get Map of unique stations seen during interval/summary.
	 * <p>Key is a string of 3 char celltype + ":" + station id;
	 * <p>value is the lowest value sampled.
	 */
	public Map<String, Integer> cellGetStationsStrengths() {
		// Returns the live map, so changes by the caller alter this instance.
		return cellStations;
	} 
}
