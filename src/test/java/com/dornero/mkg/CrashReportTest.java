package com.dornero.mkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dornero.mkg.host.Phone;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Crash report. ACRA binds itself once, to the first Application of its JVM, so this
 * class holds a single test and surefire gives each class its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private final Phone phone = new Phone();

	@Test
	public void anUncaughtExceptionShowsTheToastAndMailsTheReport() {
		ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
		assertTrue(phone.pumpUntil(10000, () -> shadowOf(phone.app).peekNextStartedActivity() != null));
		assertEquals(phone.app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
		Intent mail = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("test crash"));
	}

}
