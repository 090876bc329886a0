package com.dornero.mkg;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.dornero.mkgintervallibrary.CellType;

/**
 * Listens to the serving cell and its signal strength and reports each change to CellUpdates.
 * The strength is reported as minus the signal in dBm, so a smaller value is a better signal, as
 * CellIntervalStats keeps it.
 */
@SuppressWarnings("deprecation")
class CellularInfo {
	private final TelephonyManager tm;
	private final CellUpdates cellUpdates;
	private CellLocation mLocation = null;
	private SignalStrength mSignal = null;

	private final PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			mLocation = location;
			report();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			mSignal = signalStrength;
			report();
		}
	};

	CellularInfo(Context context, CellUpdates cellUpdates) {
		this.tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.cellUpdates = cellUpdates;
	}

	void startListener() {
		if (tm != null) {
			tm.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	void stopListener() {
		if (tm != null) {
			tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private void report() {
		if (mLocation == null || mSignal == null) {
			return;
		}
		if (mLocation instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) mLocation;
			int asu = mSignal.getGsmSignalStrength();
			if (gsm.getCid() >= 0 && asu != 99) {
				cellUpdates.cellUpdate(CellType.GSM, gsm.getLac() + "-" + gsm.getCid(), 113 - 2 * asu);
			}
		} else if (mLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation) mLocation;
			String base = cdma.getSystemId() + "-" + cdma.getNetworkId() + "-" + cdma.getBaseStationId();
			switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				cellUpdates.cellUpdate(CellType.EVDO, base, -mSignal.getEvdoDbm());
				break;
			default:
				cellUpdates.cellUpdate(CellType.CDMA, base, -mSignal.getCdmaDbm());
				break;
			}
		}
	}
}
