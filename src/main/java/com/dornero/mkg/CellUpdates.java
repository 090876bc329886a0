package com.dornero.mkg;

import com.dornero.mkgintervallibrary.CellType;

/**
 * Receives the serving cell and its strength; a smaller strength is a better signal.
 */
interface CellUpdates {

	void cellUpdate(CellType celltype, String base, int signalstrength);
}
