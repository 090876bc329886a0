package com.dornero.mkgintervallibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bearing ranges that cross north. */
public class BearingCalcTest {

	@Test
	public void rangeAcrossNorthStaysContinuous() {
		BearingCalc calc = new BearingCalc();
		calc.calcLowHigh(350);
		calc.calcLowHigh(10);
		calc.calcLowHigh(355);
		// 10 is read as 370, one turn up, so the range across north stays 350 to 370.
		assertEquals(350, calc.getLow(), 1e-9);
		assertEquals(370, calc.getHigh(), 1e-9);
		calc.calcLowHigh(300);
		calc.calcLowHigh(250);
		calc.calcLowHigh(190);  // the run goes on downwards past 180
		assertEquals(190, calc.getLow(), 1e-9);
	}
}
