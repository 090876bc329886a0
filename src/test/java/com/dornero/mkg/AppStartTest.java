package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import com.dornero.mkg.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher screen, the service started and bound, the analytics question. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launchShowsSlotsChargerAndStatusAndAsksAboutAnalytics() {
		Phone phone = new Phone();
		GeoObdActivity activity = phone.launch();

		Intent started = shadowOf(phone.app).getNextStartedService();
		assertEquals(GeoObdService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, shadowOf(phone.app).getBoundServiceConnections().size());
		for (int i = 0; i < 4; i++) {
			assertEquals(" |  | ", phone.slot(i));
		}
		assertEquals("80", phone.chargerLine());
		assertEquals("Idle", phone.statusLine());
		Menu menu = phone.menu();
		assertEquals(6, menu.size());

		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.google_analytics_popup_message), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.pump(20);
		assertTrue(phone.prefs.getBoolean("google_analytics_key", false));
	}
}
