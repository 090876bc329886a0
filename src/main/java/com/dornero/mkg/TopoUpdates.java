/*
 * Receives the tracker's base position and three tile positions for storage.
 */
package com.dornero.mkg;

public interface TopoUpdates {
	void topoSaveState(Double base_lat, Double base_lon, int prev_tile_lat, int prev_tile_lon, int tile_set1_lat, int tile_set1_lon, int tile_set2_lat, int tile_set2_lon);
}
