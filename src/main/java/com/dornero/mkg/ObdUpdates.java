/*
 * Callback through which parsing hands over an ObdResult and its Bluetooth response time.
 */
package com.dornero.mkg;

import com.dornero.mkgintervallibrary.ObdResult;

interface ObdUpdates {

	void updateObdResult(ObdResult obdResult, long bt_res_time);
	
}
