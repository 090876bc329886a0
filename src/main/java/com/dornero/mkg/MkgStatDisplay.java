/*
 * Callbacks for sending values, MIL and DTC status, errors and a color to the UI.
 */
package com.dornero.mkg;

public interface MkgStatDisplay {

	void sendValueToUi(String unit, String data, String limit, int color);
	void sendMilToUi(boolean mil, int DTC);
	void sendErrorToUi(String error);
	void sendEffColorToUi(int color);

}
