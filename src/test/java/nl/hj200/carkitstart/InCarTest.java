/*
 * Drives the app through Robolectric as a phone in a car would. Each test boots with chosen
 * settings, sends charger and Bluetooth ACL broadcasts through Phone, and checks what the app
 * started, the wake lock, the keyguard and toasts. setUp clears cached settings, pairs a car kit
 * and a headset, and puts only the launcher in front, so every test starts outside the car. Delays
 * pass by idling the main looper for set times, so the timing checks depend on the millisecond
 * values each test writes.
 */
package nl.hj200.carkitstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InCarTest
{
	/**
	 * Paired in setUp and stored by boot as DEVICE_ADDRESS, so this is the device the service
	 * watches.
	 */
	private static final String CAR_KIT = "00:11:22:33:44:55";
	/**
	 * Flattened component strings, as Phone.tasks reads them with
	 * ComponentName.unflattenFromString.
	 */
	private static final String LAUNCHER = "com.android.launcher/.Launcher";
	private static final String MAPS = "com.google.android.apps.maps/.MapsActivity";

	private BluetoothDevice carKit;
	private BluetoothDevice headset;

	@Before
	public void setUp() throws Exception
	{
		// Must run before any settings are read, or DebugToast keeps the previous test's
		// preferences.
		Phone.forgetCachedSettings();
		// pair returns the devices in argument order, so index 0 is the car kit and index 1 the
		// headset.
		List<BluetoothDevice> devices = Phone.pair("Zafira", CAR_KIT, "Headset", "66:77:88:99:AA:BB");
		carKit = devices.get(0);
		headset = devices.get(1);
		// With only the launcher running, neither the car app nor Maps is in front.
		Phone.tasks(LAUNCHER);
	}

	/**
	 * Boots the phone with these settings and starts the service that the app asks for.
	 */
	private static MonitorService boot(String carKitAddress, boolean enabled) throws Exception
	{
		// commit writes synchronously, so the values are stored before the service starts and
		// reads them.
		Phone.settings().edit().putString("DEVICE_ADDRESS", carKitAddress).putBoolean("SERVICE_ENABLED", enabled).commit();
		// Also returns a service that stopped itself, which lets callers check isStoppedBySelf.
		return Phone.boot();
	}

	private static void power(boolean connected)
	{
		Phone.send(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
	}

	private static boolean splashRequested()
	{
		// getNextStartedActivity removes the intent it returns, so each call sees only starts
		// since the previous check, and a second call after one start returns false.
		Intent next = shadowOf(Phone.app()).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(SplashScreen.class.getName());
	}

	@Test
	public void bootStartsMonitorService() throws Exception
	{
		// Only the boot broadcast is sent, so the service is requested but not built; its name is
		// resolved through the manifest, not taken from the intent.
		Phone.send(new Intent(Intent.ACTION_BOOT_COMPLETED));

		Intent started = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(MonitorService.class.getName(),
				Phone.app().getPackageManager().resolveService(started, 0).serviceInfo.name);
	}

	@Test
	public void serviceListensWithCarKit() throws Exception
	{
		boot(CAR_KIT, true);

		// The action is the assertion message, so a failure names the receiver that is missing.
		for (String action : new String[] { Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
				BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED,
				"android.provider.Telephony.SMS_RECEIVED", "android.intent.action.PHONE_STATE" })
		{
			assertTrue(action, shadowOf(Phone.app()).hasReceiverForIntent(new Intent(action)));
		}
	}

	@Test
	public void serviceStopsWithoutCarKitOrWhenDisabled() throws Exception
	{
		// An empty address means no car kit was chosen.
		MonitorService service = boot("", true);
		assertEquals("No default car kit found, stopped service", ShadowToast.getTextOfLatestToast());
		// The default is true, so this passes only if the service wrote false.
		assertFalse(Phone.settings().getBoolean("SERVICE_ENABLED", true));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Phone has already destroyed the first service, so this receiver check sees only the
		// second one, which stopped because the switch is off.
		service = boot(CAR_KIT, false);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(shadowOf(Phone.app()).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
	}

	@Test
	public void newCarKitTakesOver() throws Exception
	{
		boot(CAR_KIT, true);
		// The address changes after boot. The connects below show the running service comparing
		// against the new DEVICE_ADDRESS, so the old car kit no longer counts and the headset
		// does.
		Phone.settings().edit().putString("DEVICE_ADDRESS", headset.getAddress()).commit();

		power(true);
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit));
		assertFalse(splashRequested());
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset));
		assertTrue(splashRequested());
	}

	private static boolean keyguardEnabled()
	{
		KeyguardManager km = (KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE);
		return shadowOf(km.newKeyguardLock("test")).isEnabled();
	}

	@Test
	public void carKitAndChargerStartSplash() throws Exception
	{
		boot(CAR_KIT, true);
		// The charger alone starts nothing. The splash comes only on the car-kit connect that
		// completes the pair.
		power(true);
		assertFalse(splashRequested());
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit));

		Intent splash = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(new ComponentName(Phone.app(), SplashScreen.class), splash.getComponent());
		// NEW_TASK is needed because the start comes from a service context, not an activity.
		assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(keyguardEnabled());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// WakeLock has no public getter for its flags, so they are read by reflection. The lock
		// must both keep the screen on and wake the device.
		assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (int) ReflectionHelpers.getField(lock, "mFlags"));
	}

	@Test
	public void carKitBeforeChargerAndOtherRules() throws Exception
	{
		// With KEEP_SCREEN_ON off, the later null check shows that no wake lock is created at all.
		Phone.settings().edit().putBoolean("KEEP_SCREEN_ON", false).commit();
		boot(CAR_KIT, true);
		// A connect from a device other than the stored car kit is ignored.
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset));
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit));
		assertFalse(splashRequested());
		// Here the car kit came first, and the charger completes the pair.
		power(true);
		assertTrue(splashRequested());
		assertNull(ShadowPowerManager.getLatestWakeLock());

		// The car app or Maps in front: the car kit reconnecting starts nothing.
		Phone.settings().edit().putString("LAST_PACKAGE", "com.example.car").commit();
		for (String front : new String[] { "com.example.car/.Main", MAPS })
		{
			Phone.tasks(front);
			// Disconnecting first makes the connect a fresh car-kit arrival while the charger is
			// still on.
			Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, carKit));
			Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit));
			assertFalse(front, splashRequested());
		}
	}

	@Test
	public void alwaysWhenChargingNeedsPowerAlone() throws Exception
	{
		// TestDummy is the value of the "Always when charging" device entry. It needs no Bluetooth
		// device, so the headset connect does nothing and the charger alone starts the splash.
		boot("TestDummy", true);
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset));
		assertFalse(splashRequested());
		power(true);
		assertTrue(splashRequested());
	}

	private static SplashScreen splash() throws Exception
	{
		// Settings must be committed before this call, because the activity is created, started
		// and resumed within it.
		return (SplashScreen) Phone.startActivity(new Intent(Phone.app(), SplashScreen.class));
	}

	private static ImageView image(Activity splash)
	{
		return (ImageView) splash.findViewById(R.id.splash_image);
	}

	@Test
	public void splashShowsImageThenStartsSecondAppOnce() throws Exception
	{
		// SPLASH_DELAY2 is a string of milliseconds, so the second app is due 2000 ms after the
		// splash opens.
		Phone.settings().edit().putString("SPLASH_IMAGE", "bmw_logo").putString("INTENTS_SECOND_APP", "GNav_MapView")
				.putString("SPLASH_DELAY2", "2000").commit();
		SplashScreen splash = splash();
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, image(splash).getScaleType());
		assertEquals(96, image(splash).getDrawable().getIntrinsicHeight());

		// Idling 1900 ms and then 100 ms brackets the delay: nothing starts before it, and the
		// Maps view intent starts exactly at it.
		shadowMainLooper().idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		shadowMainLooper().idleFor(Duration.ofMillis(100));
		assertEquals("google.navigation:fd=true&mode=d", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
		// A tap after the timed start starts nothing more and does not close the splash, so the
		// second app starts only once.
		image(splash).performClick();
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void splashImageRules() throws Exception
	{
		Phone.settings().edit().putString("SPLASH_IMAGE", "seat_ibiza_dashboard").commit();
		// Each image(splash()) builds a new splash activity, so every check sees the settings
		// committed just before it.
		assertEquals(ImageView.ScaleType.CENTER_CROP, image(splash()).getScaleType());

		// The from_sd file does not exist, so the splash falls back to a built-in drawable 160
		// wide, shown centred.
		Phone.settings().edit().putString("SPLASH_IMAGE", "from_sd")
				.putString("SPLASH_IMAGE_PATH", "/sdcard/missing.png").commit();
		Drawable fallback = image(splash()).getDrawable();
		assertEquals(160, fallback.getIntrinsicWidth());
		assertEquals(ImageView.ScaleType.CENTER, image(splash()).getScaleType());

		File file = File.createTempFile("splash", ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A real 40 by 20 PNG is written so the splash has a file to decode; PNG ignores the
			// quality argument.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Phone.settings().edit().putString("SPLASH_IMAGE_PATH", file.getPath()).commit();
		ImageView fromSd = image(splash());
		// A loaded file is shown cropped, like the built-in dashboard image.
		assertEquals(ImageView.ScaleType.CENTER_CROP, fromSd.getScaleType());
		assertEquals(20, fromSd.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void splashTapStartsSecondAppOrCloses() throws Exception
	{
		Phone.settings().edit().putString("INTENTS_SECOND_APP", "Google_Now").commit();
		SplashScreen splash = splash();
		// A tap starts the second app at once; the 3000 ms idle then finds no second, timed start.
		image(splash).performClick();
		assertEquals("com.google.android.googlequicksearchbox",
				shadowOf(Phone.app()).getNextStartedActivity().getComponent().getPackageName());
		shadowMainLooper().idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());

		Phone.settings().edit().putString("INTENTS_SECOND_APP", "None").commit();
		splash = splash();
		// With None there is nothing to start, so a tap finishes the splash.
		image(splash).performClick();
		assertTrue(splash.isFinishing());
	}

	/**
	 * Lets the splash screen start the second app and returns what it started.
	 */
	private static Intent secondApp() throws Exception
	{
		splash();
		// 3000 ms must cover the splash delay, which these callers leave at its default. The
		// method returns null when nothing started.
		shadowMainLooper().idleFor(Duration.ofMillis(3000));
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	@Test
	public void eachSecondAppStartsItsIntent() throws Exception
	{
		// Read only by the custom_app row.
		Phone.settings().edit().putString("CUSTOM_APP", "com.foo").putString("CUSTOM_APP_ACTIVITY", "com.foo.MainActivity").commit();
		// Each row holds the INTENTS_SECOND_APP value, the expected LAST_PACKAGE, the action, the
		// data URI and the component class, with null where the intent has none.
		String[][] cases = {
				{ "GNav_Directions", "com.google.android.apps.maps", Intent.ACTION_MAIN, null,
						"com.google.android.maps.driveabout.app.DestinationActivity" },
				{ "Google_Now", "com.google.android.googlequicksearchbox", Intent.ACTION_MAIN, null,
						"com.google.android.googlequicksearchbox.SearchActivity" },
				{ "HTC_Locations", "com.htc.laputa.HtcLaputaInstaller", Intent.ACTION_MAIN, null,
						"com.htc.laputa.HtcLaputaInstaller.HtcLaputaInstaller" },
				{ "GNav_MapView", "com.google.android.apps.maps", Intent.ACTION_VIEW, "google.navigation:fd=true&mode=d", null },
				{ "contacts_phonebook", "com.android.contacts", Intent.ACTION_VIEW, "content://contacts/people/", null },
				{ "contacts_history", "com.android.contacts", Intent.ACTION_VIEW, "content://call_log/calls", null },
				{ "custom_app", "com.foo", Intent.ACTION_MAIN, null, "com.foo.MainActivity" } };
		for (String[] c : cases)
		{
			Phone.settings().edit().putString("INTENTS_SECOND_APP", c[0]).commit();
			Intent started = secondApp();
			assertEquals(c[0], c[2], started.getAction());
			assertEquals(c[0], c[3], started.getDataString());
			assertEquals(c[0], c[4], started.getComponent() == null ? null : started.getComponent().getClassName());
			// LAST_PACKAGE is checked after every start, so the package is stored even for intents
			// that name no component, such as the contacts views.
			assertEquals(c[0], c[1], Phone.settings().getString("LAST_PACKAGE", ""));
		}
	}

	@Test
	public void customAppWithoutViewStartsNothing() throws Exception
	{
		// CUSTOM_APP is set without CUSTOM_APP_ACTIVITY, so the splash toasts and starts nothing,
		// and secondApp returns null.
		Phone.settings().edit().putString("INTENTS_SECOND_APP", "custom_app").putString("CUSTOM_APP", "com.foo").commit();
		assertNull(secondApp());
		assertEquals("No custom app or app view selected", ShadowToast.getTextOfLatestToast());
	}

	private static String time(int minutesFromNow)
	{
		// Formats now plus the offset as HH:mm in the default time zone. At 14:30, time(-60) gives
		// "13:30" and time(60) "15:30". The L keeps the millisecond product in long.
		return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
	}

	@SuppressWarnings("deprecation")
	private static void trip(String name, String address, String start, String end)
	{
		// Date.getDay runs from 0 for Sunday to 6 for Saturday. DAYS is a comma list, here
		// Saturday and today, so the trip always covers today.
		String today = Integer.toString(new Date().getDay());
		// Keys are built as TRIPS_<name>_..., and GNav_Trip makes the splash pick the trip that
		// fits now.
		Phone.settings().edit().putString("INTENTS_SECOND_APP", "GNav_Trip")
				.putBoolean("TRIPS_" + name + "_ENABLED", true).putString("TRIPS_" + name + "_ADDRESS", address)
				.putString("TRIPS_" + name + "_STARTTIME", start).putString("TRIPS_" + name + "_ENDTIME", end)
				.putString("TRIPS_" + name + "_DAYS", "6," + today).commit();
	}

	@Test
	public void tripNavigatesToAddressOfNow() throws Exception
	{
		trip("HOME", "Main St 1, Town", time(-60), time(60));
		// Spaces become + and the comma is dropped: "Main St 1, Town" gives q=Main+St+1+Town.
		assertEquals("google.navigation:q=Main+St+1+Town", secondApp().getDataString());
		assertEquals("com.google.android.apps.maps", Phone.settings().getString("LAST_PACKAGE", ""));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void tripRules() throws Exception
	{
		// Address 2's days default to the weekend: Saturday is 6, Sunday 0.
		trip("ADDRESS2", "Other St 3", time(-60), time(60));
		// With the DAYS key removed, address 2 falls back to its default days. With TRIPS_FAILAPP
		// set to None, a miss starts nothing, so secondApp returns null unless today is Saturday
		// or Sunday.
		Phone.settings().edit().remove("TRIPS_ADDRESS2_DAYS").putString("TRIPS_FAILAPP", "None").commit();
		int today = new Date().getDay();
		assertEquals(today == 6 || today == 0, secondApp() != null);

		// Home's window is past; work's window runs over midnight around now.
		trip("HOME", "Home St 1", time(60), time(120));
		// The end, one hour from now, precedes the start, two hours from now, so this window wraps
		// past midnight and contains now.
		trip("WORK", "Work St 2", time(-60), time(-120));
		trip("ADDRESS2", "Other St 3", time(-60), time(60));
		// Address 2 also fits now, yet the work address is used, so a fitting work trip is chosen
		// over address 2.
		assertEquals("google.navigation:q=Work+St+2", secondApp().getDataString());

		// Not today: no trip fits and the fail app starts, a custom app from the trip settings.
		String tomorrow = Integer.toString((new Date().getDay() + 1) % 7);
		for (String name : new String[] { "HOME", "WORK", "ADDRESS2" })
		{
			Phone.settings().edit().putString("TRIPS_" + name + "_DAYS", tomorrow).commit();
		}
		Phone.settings().edit().putString("TRIPS_FAILAPP", "custom_app").putString("TRIPS_CUSTOM_APP", "com.trip")
				.putString("TRIPS_CUSTOM_APP_ACTIVITY", "com.trip.Start").commit();
		// The fail app reads TRIPS_CUSTOM_APP and its activity, not CUSTOM_APP, which this test
		// leaves unset.
		assertEquals(new ComponentName("com.trip", "com.trip.Start"), secondApp().getComponent());
	}

	@Test
	public void tripTimesThatDoNotParse() throws Exception
	{
		Phone.settings().edit().putString("TRIPS_FAILAPP", "None").commit();
		// Each row holds the start time, the end time and the expected toast: an empty start, a
		// start without a colon, and one with a colon but no digits.
		String[][] cases = { { "", "10:00", "No start and endtime specified for home" },
				{ "1000", "11:00", "Invalid start and endtime specified for home" },
				{ "ab:cd", "11:00", "Time parse exception for home" } };
		for (String[] c : cases)
		{
			trip("HOME", "Main St 1", c[0], c[1]);
			// With the fail app set to None, a time that does not parse starts nothing at all.
			assertNull(secondApp());
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Runs into the car app: service, charger, car kit, splash and second app in front.
	 */
	private void inTheCar(String closeThreshold) throws Exception
	{
		// CLOSE_THRESHOLD is the delay in milliseconds after power loss before going home. Callers
		// pass 5000 or 0.
		Phone.settings().edit().putString("CLOSE_THRESHOLD", closeThreshold).putString("INTENTS_SECOND_APP", "GNav_MapView").commit();
		boot(CAR_KIT, true);
		power(true);
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit));
		// Opens the splash the car-kit connect asked for; the 3000 ms idle then lets it start the
		// Maps view.
		Phone.startRequestedActivity();
		shadowMainLooper().idleFor(Duration.ofMillis(3000));
		// Clears recorded starts so later checks see only what leaving the car does.
		shadowOf(Phone.app()).clearNextStartedActivities();
		// Maps in front with the launcher behind, as after a real start.
		Phone.tasks(MAPS, LAUNCHER);
	}

	@Test
	public void leavingTheCarGoesHome() throws Exception
	{
		inTheCar("5000");
		power(false);
		// 4000 ms is still short of the 5000 ms threshold, so nothing starts and the wake lock is
		// still held.
		shadowMainLooper().idleFor(Duration.ofMillis(4000));
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The last 1000 ms reaches the threshold: the home screen starts, the lock is released and
		// the keyguard is back on.
		shadowMainLooper().idleFor(Duration.ofMillis(1000));
		Intent home = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(keyguardEnabled());
	}

	@Test
	public void leavingTheCarRules() throws Exception
	{
		inTheCar("5000");
		power(false);
		shadowMainLooper().idleFor(Duration.ofMillis(2000));
		// Power returns 2000 ms into the threshold and cancels the pending home start, so the full
		// 5000 ms passes with nothing started.
		power(true);
		shadowMainLooper().idleFor(Duration.ofMillis(5000));
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());

		// With GO_HOMESCREEN off, power loss starts nothing after the threshold, yet the wake lock
		// is still released.
		Phone.settings().edit().putBoolean("GO_HOMESCREEN", false).commit();
		power(false);
		shadowMainLooper().idleFor(Duration.ofMillis(5000));
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void leavingTheCarFromAnotherAppStaysThereAndReleasesLocks() throws Exception
	{
		inTheCar("0");
		// The launcher is now in front instead of the car app.
		Phone.tasks(LAUNCHER);
		power(false);
		// No looper idle is needed: with threshold 0 the locks are released during the broadcast
		// itself, and home is not started because the car app is not in front.
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(keyguardEnabled());
	}
}
