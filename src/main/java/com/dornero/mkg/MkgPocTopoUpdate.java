/*
 * Saves and restores the topo algorithm's state through an Android Bundle. TopoAlgorithm is built
 * with this object as its TopoUpdates callback, so each topoSaveState call writes the values under
 * fixed keys into the Bundle that UpdateBundle last supplied. initilizeFromState reads the same
 * keys back and builds a new TopoAlgorithm from them. Saves only persist once UpdateBundle has
 * been given a Bundle.
 */
package com.dornero.mkg;

import android.os.Bundle;
import android.util.Log;

public class MkgPocTopoUpdate implements TopoUpdates{
	private final String TAG = getClass().getName();

	/**
	 * Keys shared by topoSaveState and initilizeFromState; a value must be read back under the
	 * same key it was written with.
	 */
	private final String		BASE_LAT 	   = "topo base lat";
	private final String		BASE_LON 	   = "topo base lon";
	private final String		PREV_TILE_LAT  = "topo previous lat";
	private final String		PREV_TILE_LON  = "topo previous lon";
	private final String		DEF1_TILE_LAT  = "topo def1 lat";
	private final String		DEF1_TILE_LON  = "topo def1 lon";
	private final String		DEF2_TILE_LAT  = "topo def2 lat";
	private final String		DEF2_TILE_LON  = "topo def2 lon";


	/**
	 * Null until UpdateBundle is called; while null, topoSaveState stores nothing but still logs
	 * completion.
	 */
	Bundle saveStateBundle;

	
	public 	MkgPocTopoUpdate(){
		saveStateBundle = null;
	}

	void UpdateBundle(	Bundle state){
		saveStateBundle  =  state;
	}

	
    TopoAlgorithm initilizeFromState (Bundle state){

        //  rebuild the topo algorithm from the saved state
        Double base_lat  = state.getDouble(BASE_LAT, Double.NaN);
        Double base_lon  = state.getDouble(BASE_LON, Double.NaN);
        // Missing keys fall back to NaN for the base coordinates and to fixed tile defaults, which
        // are passed to TopoAlgorithm unchanged.
        int prev_tile_lat  =  state.getInt(PREV_TILE_LAT, -21600);
        int prev_tile_lon  =  state.getInt(PREV_TILE_LON, -1);
        int tile_set1_lat  =  state.getInt(DEF1_TILE_LAT, -21600);
        int tile_set1_lon  =  state.getInt(DEF1_TILE_LON, -1);
        int tile_set2_lat  =  state.getInt(DEF2_TILE_LAT, -21600);
        int tile_set2_lon  =  state.getInt(DEF2_TILE_LON, -1);
        return new  TopoAlgorithm( this, base_lat, base_lon, prev_tile_lat,
        		  prev_tile_lon, tile_set1_lat, tile_set1_lon,
        		  tile_set2_lat, tile_set2_lon);
    }

	
	@Override
	public void topoSaveState(Double 	base_lat, 			Double 		base_lon, 
							  int 		prev_tile_lat, 		int 		prev_tile_lon,
                              int 		tile_set1_lat,		int 		tile_set1_lon, 		
                              int 		tile_set2_lat,		int 		tile_set2_lon) {

        // Without a Bundle the values are dropped, so a later initilizeFromState only sees the
        // defaults for them.
        if (saveStateBundle != null){
            saveStateBundle.putDouble(BASE_LAT,    		base_lat);
            saveStateBundle.putDouble(BASE_LON, 		base_lon);
            saveStateBundle.putInt(PREV_TILE_LAT, 		prev_tile_lat);
            saveStateBundle.putInt(PREV_TILE_LON, 		prev_tile_lon);
            saveStateBundle.putInt(DEF1_TILE_LAT, 		tile_set1_lat);
            saveStateBundle.putInt(DEF1_TILE_LON, 		tile_set1_lon);
            saveStateBundle.putInt(DEF2_TILE_LAT, 		tile_set2_lat);
            saveStateBundle.putInt(DEF2_TILE_LON,		tile_set2_lon);		

        }
        Log.i(TAG, "topoSaveState() completed" );

	}	

}
