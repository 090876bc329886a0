/*
 * Models a grid tile on the globe, indexed by latitude and longitude in fractions of a degree, and
 * builds the tile sets a position tracker compares against. Tiles come from degrees or from
 * indices, and both paths wrap longitude into one nonnegative range. The grid size is static and
 * fixed by the first successful startup, so tiles made earlier use the defaults. getNeighborTiles
 * feeds BoundarySet, and SuperTile groups tiles into square blocks.
 */
package com.dornero.mkg;

import java.util.Set;
import java.util.TreeSet;

public class TopoAlgorithmBase implements Comparable<TopoAlgorithmBase> {
	// latitude and longitude are stored in units of 1/mMinutes degree;
	// longitude is normalized to the range 0 to mDegrees*mMinutes.
	
    // not final so startup can set them once before they are needed
    private static Integer mDegrees = 360;        
	private static Integer mMinutes = 60;         
    private static Boolean initialized = false;
    Integer mLat = 0;
    Integer mLon = 0;
    
    enum EastWestOptions {
    	NORMAL, // Normal neighboring left and right tiles
    	POLE, // change longitude to all possible numbers for top and bottom tiles
    }
	
    TopoAlgorithmBase(int latMin, int lonMin) {
    	// use latMin and lonMin to set the tile location from the "minutes" number
		if ((latMin > mDegrees*mMinutes/4) || (latMin < -mDegrees*mMinutes/4))
			throw new IllegalArgumentException("private MainLocGridTile - Latitude " + latMin + " out of range " + mDegrees + " " + mMinutes);
		// With the defaults, latitude may run from -5400 to 5400 and longitude from above -21600
		// up to 21600, so mLon-1 at 0 and mLon+1 at the last column both pass.
		if ((lonMin > mDegrees*mMinutes) || (lonMin <= -mDegrees*mMinutes))
			throw new IllegalArgumentException("Longitude " + lonMin + " out of range");
		mLat = latMin;
		// Adding two full turns keeps the sum positive before the remainder: with the defaults -1
		// becomes 43199 % 21600 = 21599 and 21600 becomes 0, which lets neighbor lookups cross the
		// 0 meridian.
		mLon = (mDegrees*2*mMinutes + lonMin) % (mDegrees*mMinutes);
    }
    TopoAlgorithmBase(TopoAlgorithmBase arg) {
    	updateTile(arg);
    }
	TopoAlgorithmBase(Double lat, Double lon) {
        updateTile(lat, lon);
      }
    public static void startup(int degrees, int minutes) {
    	if (initialized ==  false) {
	    	// Degrees must divide into quarters because latitude limits use mDegrees/4;
	    	// initialized turns true only once both checks pass.
	    	if ((degrees <= 2) || (degrees % 4) != 0)
	    		throw new IllegalArgumentException("Degrees " + degrees + " must be greater than 2 and multiple of 4");
	    	mDegrees = degrees;
	    	if ((minutes <= 2) || (minutes % 2) != 0)
	    		throw new IllegalArgumentException("Minutes " + minutes + " must be greater than 2 and multiple of 2");
	    	mMinutes = minutes;
	    	initialized = true;
    	}        	
    }
    void updateTile(TopoAlgorithmBase arg) {
    	this.mLat = arg.mLat;
    	this.mLon = arg.mLon;
    }
    void updateTile(Double lat, Double lon) {
		if ((lat > mDegrees/4) || (lat < -(mDegrees/4)))
			throw new IllegalArgumentException("Latitude " + lat + " out of range " + mDegrees + " " + mMinutes);
		if ((lon > mDegrees) || (lon <= -mDegrees))
			throw new IllegalArgumentException("Longitude " + lon + " out of range");

		// Rounded down, so -0.5 and 0.5 degree parts map to tiles -1 and 0.
		mLat = Double.valueOf(Math.floor(lat * mMinutes)).intValue();
		// Two full turns make the product positive so truncation acts as floor: with the defaults
		// -0.5 degrees gives 719.5*60 = 43170, and 43170 % 21600 = 21570.
		mLon = (Double.valueOf((lon + mDegrees*2) * mMinutes).intValue()) % (mDegrees*mMinutes);

    }

	@Override
    public boolean equals(final Object aThat) {
        boolean retval;
        if (this == aThat) {
            retval = true;
        }
        else if (!(aThat instanceof TopoAlgorithmBase)) {
            retval = false;
        }
        else {
            final TopoAlgorithmBase that = (TopoAlgorithmBase)aThat;
            retval = this.mLat.equals(that.mLat)
                && this.mLon.equals(that.mLon);
        }
        return retval;
    }
    @Override
    public int hashCode() {
        return mLat.hashCode() + 91*mLon.hashCode();
    }
    
    @Override 
    public String toString() {
    	return mLat.toString() + ", " + mLon.toString();
    }
    
    public Set<TopoAlgorithmBase> getNeighborTiles() {
    	// find the set of neighbors and put them into the result set
    	int northstart, northstop;
    	int southstart, southstop;
    	EastWestOptions eaststart = EastWestOptions.NORMAL; 
    	Set<TopoAlgorithmBase> localSet = new TreeSet<TopoAlgorithmBase>();
    	// Top row: the empty bounds 0..-1 skip the missing north row, and every column of its own
    	// row counts as a neighbor because they all meet at the pole.
    	if (mLat.equals(mDegrees/4*mMinutes-1)) {
    		northstart = 0;
    		northstop = -1;
    		eaststart = EastWestOptions.POLE;
    		southstart = mLon-1;
    		southstop = mLon-(-1);
    	}
    	else if (mLat.equals(mDegrees/4*mMinutes-2)) {
    		northstart = mLon-1;
    		northstop = mLon-(-1);
    		southstart = mLon-1;
    		southstop = mLon-(-1);
    	}
    	else if (mLat.equals((-mDegrees/4*mMinutes)+1)) {
    		northstart = mLon-1;
    		northstop = mLon-(-1);
    		southstart = mLon-1;
    		southstop = mLon-(-1);
    	}
    	else if (mLat.equals((-mDegrees/4*mMinutes))) {
    		northstart = mLon-1;
    		northstop = mLon-(-1);
    		eaststart = EastWestOptions.POLE;
    		southstart = 0;
    		southstop = -1;
    	}
    	else {
    		northstart = mLon-1;
    		northstop = mLon-(-1);
    		southstart = mLon-1;
    		southstop = mLon-(-1);
    	}
    	// A normal tile yields nine tiles, its own included; a pole row yields its three off-row
    	// tiles plus every column of its row.
    	for (int i = northstart; i <= northstop; i++) {
    		localSet.add(new TopoAlgorithmBase(mLat + 1,i));
    	}
        switch(eaststart) {
        case POLE:
        	for (int i = 0; i < mDegrees*mMinutes; i++) {
        		localSet.add(new TopoAlgorithmBase(mLat,i));
        	}
        	break;
        default:
        	localSet.add(new TopoAlgorithmBase(mLat,mLon-1));
        	localSet.add(new TopoAlgorithmBase(mLat,mLon+1));
        }
        localSet.add(this);
        for (int i = southstart; i <= southstop; i++) {
        	localSet.add(new TopoAlgorithmBase(mLat - 1,i));
        }
		return localSet;
    }
    
    /**
     * Returns both tiles plus every tile neighboring both. With the defaults, (0,0) and (0,1) give
     * six, latitude -1 to 1 by longitude 0 to 1; diagonal tiles give four; tiles two columns apart
     * give five; farther pairs give just the two, and equal tiles give one.
     */
    public Set<TopoAlgorithmBase> BoundarySet(TopoAlgorithmBase that){
    	Set<TopoAlgorithmBase> resultSet = new TreeSet<TopoAlgorithmBase>();
    	resultSet.add(this);
    	resultSet.add(that);
    	if (resultSet.size() != 1) {
    		Set<TopoAlgorithmBase> thisSet = new TreeSet<TopoAlgorithmBase>();
    		Set<TopoAlgorithmBase> thatSet = new TreeSet<TopoAlgorithmBase>();
    		thisSet = this.getNeighborTiles();
    		thatSet = that.getNeighborTiles();
    		for (TopoAlgorithmBase i : thatSet) {
    			if (thisSet.contains(i)) resultSet.add(i);
    		}
    	}
		return resultSet;
    }
        
        public Set<TopoAlgorithmBase> SuperTile(int size){
        	// size must be in the range 1 to 20 and divide 360
        	Set<TopoAlgorithmBase> resultSet = new TreeSet<TopoAlgorithmBase>();
        	if ((size >= 1) && (size <= 20) && ((360 % size) == 0)) {
        		// find the corner with the lowest tile indices
        		int lowLat = mLat - Math.floorMod(mLat, size);
        		int lowLon = mLon - (mLon % size);
        		for (int i = 0; i < size;i++) {
        			for (int j = 0; j < size; j++) {
        				resultSet.add(new TopoAlgorithmBase(lowLat+i, lowLon+j));
        			}
        		}
        	} else
        		resultSet = null;
        	return resultSet;
        }
        
        /**
         * Orders by latitude, then longitude, on the same fields as equals and hashCode, so tree
         * and hash sets agree on which tiles match.
         */
        @Override
        public int compareTo(TopoAlgorithmBase arg0) {
        	return mLat.compareTo(arg0.mLat) == 0 ? mLon.compareTo(arg0.mLon) : mLat.compareTo(arg0.mLat);
        }
}
