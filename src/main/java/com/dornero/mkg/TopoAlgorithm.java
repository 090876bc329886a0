package com.dornero.mkg;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class TopoAlgorithm {
	// tracking state is handed to TopoUpdates for storage; the restoring
	// constructor rebuilds the algorithm state from what was saved
	private final String TAG = this.getClass().getName();
	Double base_lat = Double.NaN;
	Double base_lon = Double.NaN;
	TopoAlgorithmBase prevTile = null;
	Set<TopoAlgorithmBase> mTileSet = null;
	TopoAlgorithmBase[] mTileSetDef = null;
	TopoUpdates topoUpdates = null;
	
	TopoAlgorithm(TopoUpdates topoUp){
		topoUpdates = topoUp;
		Log.i(TAG, "TopoAlgorithm (constructor - bare)");
	}
	public TopoAlgorithm(TopoUpdates topoUp,Double base_lat, Double base_lon, int prev_tile_lat, int prev_tile_lon, int tile_set1_lat, int tile_set1_lon, int tile_set2_lat, int tile_set2_lon) {
		topoUpdates = topoUp;
		// A negative longitude marks an unread saved value, so restoring is skipped and the next
		// point reinitializes.
		if ((base_lat.isNaN() || base_lon.isNaN() || prev_tile_lon < 0 || tile_set1_lon < 0 || tile_set2_lon < 0))
		{
			// one or more values was not read, no change to base set
			Log.i(TAG, "TopoAlgorithm (constructor - invalid values)");
		}
		else {
			this.base_lat = base_lat;
			this.base_lon = base_lon;
			prevTile = new TopoAlgorithmBase(prev_tile_lat, prev_tile_lon);
			mTileSetDef = new TopoAlgorithmBase[2];
			mTileSetDef[0] = new TopoAlgorithmBase(tile_set1_lat, tile_set1_lon);
			mTileSetDef[1] = new TopoAlgorithmBase(tile_set2_lat, tile_set2_lon);
			// The boundary set is rebuilt from the two saved tiles, not stored itself.
			mTileSet = mTileSetDef[0].BoundarySet(mTileSetDef[1]);
			Log.i(TAG, "TopoAlgorithm (constructor - restored) - mTileSet.size(): "+mTileSet.size());
		}
	}
	
	/**
	 * Clearing these makes the next point call take the INIT path.
	 */
	public void resetTopoAlgorithm() {
		mTileSet = null;
		mTileSetDef = null;
	}
	
	// returns: INIT for the first point, TILE when a new boundary set was built, NONE otherwise
	public TopoAlgTransition point(Double lat, Double lon) {
		TopoAlgorithmBase currentTile = new TopoAlgorithmBase(lat,lon);
		TopoAlgTransition topoReturn = TopoAlgTransition.NONE;
		
		if ((mTileSet == null) || (mTileSetDef == null) || (mTileSetDef.length != 2)) {
			// first point ever, initialize everything to this location
			prevTile = new TopoAlgorithmBase(currentTile);
			base_lat = lat;
			base_lon = lon;
			mTileSetDef = new TopoAlgorithmBase[2];
			mTileSetDef[0] = new TopoAlgorithmBase(currentTile);
			mTileSetDef[1] = new TopoAlgorithmBase(currentTile);
			mTileSet = new HashSet<TopoAlgorithmBase>();
			mTileSet.add(currentTile);
			topoReturn = TopoAlgTransition.INIT;
		}
		
		// Right after INIT the current tile is in the set, so INIT is never overwritten by TILE.
		if (!mTileSet.contains(currentTile)) {
			// the new tile is not in our set of possible tiles.  create a new set.
			mTileSetDef[0].updateTile(prevTile);
			mTileSetDef[1].updateTile(currentTile);
			mTileSet = mTileSetDef[0].BoundarySet(mTileSetDef[1]);
			// updateTile copies values, so prevTile stays a separate object from currentTile.
			prevTile.updateTile(currentTile);
			base_lat = lat;
			base_lon = lon;
			topoReturn = TopoAlgTransition.TILE;
		}
		else if (!currentTile.equals(prevTile))	{
			// we are in the boundary set, but on a different tile than the last point
			prevTile.updateTile(currentTile);
		}
		return topoReturn;
	}
	static public void startup(int degrees, int minutes) {
		TopoAlgorithmBase.startup(degrees, minutes);
	}
	
	public void saveState() {
		// Nothing is saved until a first point has set every field.
		if (!(base_lat.isNaN() || base_lon.isNaN() || prevTile == null || mTileSetDef == null || mTileSetDef[0] == null || mTileSetDef[1] == null))
			topoUpdates.topoSaveState(base_lat, base_lon, prevTile.mLat, prevTile.mLon, mTileSetDef[0].mLat, mTileSetDef[0].mLon, mTileSetDef[1].mLat, mTileSetDef[1].mLon);
	}
}
