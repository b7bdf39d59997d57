/*
 * Checks what the running service does in the car: an incoming SMS shown as a timed overlay
 * window, a ringing call that brings the car app's task back to front, and debug toasts. SMS
 * messages are built as raw PDUs and broadcast through Phone, running tasks are faked with
 * Phone.tasks, and a shadow of ActivityManager records which task was moved to front. boot stores
 * Maps as the last car app, so Maps in front counts as being in the car.
 */
package nl.hj200.carkitstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagesTest.RecordingActivityManager.class)
public class MessagesTest
{
	private static final String CAR_KIT = "00:11:22:33:44:55";
	private static final String SENDER = "+31612345678";

	/**
	 * Robolectric does not record moveTaskToFront; this shadow does.
	 */
	@Implements(ActivityManager.class)
	public static class RecordingActivityManager extends ShadowActivityManager
	{
		/**
		 * Static, so tests read it without holding the shadow. 0 means no move, which works
		 * because Phone.tasks numbers tasks from 1.
		 */
		static int movedToFront;

		@Implementation
		protected void moveTaskToFront(int taskId, int flags)
		{
			// Keeps only the last task id; the flags are ignored.
			movedToFront = taskId;
		}
	}

	private MonitorService service;

	@Before
	public void setUp() throws Exception
	{
		Phone.forgetCachedSettings();
		// Static state outlives a test, so it is reset before each one.
		RecordingActivityManager.movedToFront = 0;
		Phone.pair("Zafira", CAR_KIT);
	}

	/**
	 * Boots with the service on; the car app, Maps, was started last time.
	 */
	private void boot() throws Exception
	{
		Phone.settings().edit().putString("DEVICE_ADDRESS", CAR_KIT).putBoolean("SERVICE_ENABLED", true)
				.putString("LAST_PACKAGE", "com.google.android.apps.maps").commit();
		service = Phone.boot();
	}

	/**
	 * A GSM SMS-DELIVER PDU in UCS-2, without service centre address.
	 */
	private static byte[] deliverPdu(String sender, String text)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Assumes a leading +. The length byte written next counts digits, not bytes.
		String digits = sender.substring(1);
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(0x91);
		// Digits are packed two per byte with the second digit in the high nibble, and an odd
		// count is padded with F. "31612345678" becomes "31612345678F", and the pair "31" is
		// written as hex 13.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
		{
			pdu.write(Integer.parseInt(padded.substring(i + 1, i + 2) + padded.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x41, 0x02, 0x00, 0x00, 0x00 });
		// UTF-16BE uses two bytes per character, so "Home at " is 16 bytes. The length byte counts
		// bytes, and write keeps only their low eight bits.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	private static void sms(String... parts)
	{
		// Every part becomes its own PDU with the same sender, and all go out in one pdus extra,
		// as a message in several parts arrives.
		byte[][] pdus = new byte[parts.length][];
		for (int i = 0; i < parts.length; i++)
		{
			pdus[i] = deliverPdu(SENDER, parts[i]);
		}
		Phone.send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
	}

	@Test
	public void smsShowsOverlayInTheCar() throws Exception
	{
		// SMS_TIMEOUT is how long, in milliseconds, the overlay stays up.
		Phone.settings().edit().putString("SMS_FONTCOLOR", "#00FF00").putString("SMS_TIMEOUT", "5000").commit();
		boot();
		// Maps in front matches the LAST_PACKAGE stored by boot, so the receiver counts this as
		// being in the car.
		Phone.tasks("com.google.android.apps.maps/.MapsActivity");

		sms("Home at ", "six");

		// The overlay is added through the service's window manager, so the windows are read from
		// the service.
		List<View> windows = Phone.windows(service);
		assertEquals(1, windows.size());
		View overlay = windows.get(0);
		TextView title = (TextView) overlay.findViewById(R.id.sms_lcd_title);
		TextView message = (TextView) overlay.findViewById(R.id.sms_lcd_message);
		assertEquals(SENDER, title.getText().toString());
		assertEquals("Home at six", message.getText().toString());
		assertEquals(Color.GREEN, title.getCurrentTextColor());
		assertEquals(Color.GREEN, message.getCurrentTextColor());
		assertEquals(Typeface.createFromAsset(service.getAssets(), "fonts/ericssonga628.ttf"), message.getTypeface());
		assertEquals(Color.argb(0xE5, 13, 56, 13),
				((ColorDrawable) overlay.findViewById(R.id.sms_overlay).getBackground()).getColor());

		// Once the 5000 ms timeout has passed, the overlay window is gone.
		shadowMainLooper().idleFor(Duration.ofMillis(5000));
		assertTrue(Phone.windows(service).isEmpty());
	}

	@Test
	public void smsOverlayRules() throws Exception
	{
		boot();
		Phone.tasks("com.android.launcher/.Launcher");
		// The launcher is in front and debug is off, so no overlay.
		sms("Not in the car");
		assertTrue(Phone.windows(service).isEmpty());

		Phone.settings().edit().putBoolean("DEBUG_SMSDIALOG", true).commit();
		sms("Shown for debugging");
		assertEquals(1, Phone.windows(service).size());

		Phone.settings().edit().putString("SMS_TIMEOUT", "0").commit();
		// The 10000 ms idle first removes the debug overlay, so an empty list after the next SMS
		// shows that timeout 0 suppresses the overlay entirely, even in debug.
		shadowMainLooper().idleFor(Duration.ofMillis(10000));
		sms("Timeout off");
		assertTrue(Phone.windows(service).isEmpty());
	}

	private static void phoneState(String state)
	{
		Phone.send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/**
	 * In the car with the contacts app, whose call screen has come on top of its people list.
	 */
	private void callScreenOnTop() throws Exception
	{
		boot();
		// Contacts becomes the car app, so its people list in task 2 is the task to bring back.
		Phone.settings().edit().putString("LAST_PACKAGE", "com.android.contacts").commit();
		Phone.tasks("com.android.contacts/.phone.InCallActivity", "com.android.contacts/.PeopleActivity");
	}

	@Test
	public void ringingBringsCarAppBack() throws Exception
	{
		callScreenOnTop();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		// Task 2 holds PeopleActivity, so ringing moves the car app's task, not the call screen,
		// to front.
		assertEquals(2, RecordingActivityManager.movedToFront);
	}

	@Test
	public void otherCallStatesOrNotInTheCarDoNothing() throws Exception
	{
		callScreenOnTop();
		// Only the ringing state triggers the move.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(0, RecordingActivityManager.movedToFront);

		// The call screen with no task behind it.
		Phone.tasks("com.android.contacts/.phone.InCallActivity");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, RecordingActivityManager.movedToFront);

		// Maps is not running, so there is no car app task to bring back.
		Phone.settings().edit().putString("LAST_PACKAGE", "com.google.android.apps.maps").commit();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, RecordingActivityManager.movedToFront);
	}

	@Test
	public void debugToastsFollowTheSetting() throws Exception
	{
		Phone.settings().edit().putBoolean("DEBUG_TOAST", true).commit();
		boot();
		Phone.tasks("com.android.launcher/.Launcher");
		Phone.send(new Intent(Intent.ACTION_POWER_CONNECTED));
		// The service start message is toasted too, so DEBUG_TOAST is already honoured while the
		// service starts.
		assertTrue(ShadowToast.showedToast("Starting MonitorService for " + CAR_KIT));
		assertTrue(ShadowToast.showedToast("AC connected"));
	}

	@Test
	public void noDebugToastsWhenOff() throws Exception
	{
		boot();
		Phone.tasks("com.android.launcher/.Launcher");
		Phone.send(new Intent(Intent.ACTION_POWER_CONNECTED));
		// No toast at all, not even the service start message.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(ShadowToast.showedToast("AC connected"));
	}
}
