/*
 * Maps a numeric location to an opaque color by linear interpolation between fixed control points:
 * the static getColor finds the two points around the location, and the private getColor blends
 * their red, green and blue shares (0 to 1) into 0 to 255 channels.
 */
package com.dornero.mkg;

import android.graphics.Color;

public class RgbInterpolation {
	private double value;
	private double r;
	private double g;
	private double b;
	private static RgbInterpolation[] myRgb = {
		new RgbInterpolation(0.0,0.,1.,0.),
		new RgbInterpolation(0.25,0.,1.,0.),
		new RgbInterpolation(0.48,.7,1.,.7),
		new RgbInterpolation(0.5,1.,1.,1.),
		new RgbInterpolation(2.0,1.,1.,1.),
		new RgbInterpolation(2.2,1.,.7,.7),
		new RgbInterpolation(4.0,1.,0.,0.),
	};
	private RgbInterpolation(double value, double r, double g, double b) {
		this.value = value;
		this.r = r;
		this.b = b;
		this.g = g;
	}
	static int getColor(double location) {
		int i;
		// Stops at the first point whose value is at least location, capped at the last point, so
		// a location below 0 or above 4 lands in an end segment and takes that end's color.
		for (i = 1; i < myRgb.length - 1 && location > myRgb[i].value; i++) {}
		return myRgb[i - 1].getColor(myRgb[i], location);
	}
	private int getColor(RgbInterpolation next, double location) {
		int argb;
		double difference, thisweight, nextweight;
		if (location < this.value)
			argb = Color.argb(255, (int) (r*255.0), (int) (g*255.0), (int) (b*255.0));
		else if (location > next.value)
			argb = Color.argb(255, (int) (next.r*255.0), (int) (next.g*255.0), (int) (next.b*255.0));
		else {
			difference = next.value - this.value;
			// The weights sum to 1: location 0.49 between 0.48 and 0.5 gives 0.5 each, so red is
			// (0.7*0.5+1*0.5)*255, truncated to 216.
			thisweight = 1. - (location - this.value)/difference;
			nextweight = 1. - (next.value - location)/difference;
			argb = Color.argb(255,
				(int) ((this.r * thisweight + next.r * nextweight)*255.0),
				(int) ((this.g * thisweight + next.g * nextweight)*255.0),
				(int) ((this.b * thisweight + next.b * nextweight)*255.0)
			);
		}
		return argb;
	}
}
