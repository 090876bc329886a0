package com.dornero.mkgintervallibrary;

public enum CellType {
	GSM("gsm"),
	EVDO("evdo"), CDMA("cdma");
	String abbrev = null;

	CellType(String abbrev) {				
		this.abbrev = abbrev;
	}
	
	public String getCellAbbrev() {
		return abbrev;
	}

	/**
	 * Returns the CellType corresponding to the abbrev, or null if none matches
	 * @param name
	 * @return
	 */
	public static CellType getCtFromAbbrev(String name) {
		for (CellType ct : CellType.values()) {
			// name must not be null; this returns null when no abbreviation matches.
			if (name.equals(ct.abbrev)) {
				return ct;
			}
		}
		return null;
	}
	
};
