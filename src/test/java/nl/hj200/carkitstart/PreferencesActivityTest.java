/*
 * Tests the preference screen the launcher opens: which preferences it shows, the summaries it
 * derives from stored values, its Bluetooth checks, the car kit and custom app lists it fills at
 * run time, and how choices enable other lists or start and stop the service. Each test commits
 * settings first and then opens a fresh activity through Phone.launch. setUp pairs a car kit and
 * an audio device, while install and serviceRuns fake installed packages and the running-service
 * list.
 */
package nl.hj200.carkitstart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import nl.hj200.carkitstart.MonitorService.Preference;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest
{
	private static final String CAR_KIT = "00:11:22:33:44:55";

	@Before
	public void setUp() throws Exception
	{
		Phone.forgetCachedSettings();
		Phone.pair("Zafira", CAR_KIT, "Audio box", "66:77:88:99:AA:BB");
	}

	private static PreferenceActivity open() throws Exception
	{
		// The launcher activity is expected to be the preference screen, or the cast fails.
		return (PreferenceActivity) Phone.launch();
	}

	private static ListPreference list(PreferenceActivity activity, Preference key)
	{
		// Keys are the Preference enum names; the cast fails for a key that is not a list.
		return (ListPreference) activity.findPreference(key.toString());
	}

	/**
	 * Chooses a list value as a tap does: the change listener first, then the value.
	 */
	private static void choose(ListPreference list, String value)
	{
		// A listener that returns false vetoes the change, so the value is not stored.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
		{
			list.setValue(value);
		}
	}

	private static void serviceRuns(boolean running)
	{
		// Fakes the running-service list that the screen checks before starting MonitorService; an
		// empty list means not running.
		RunningServiceInfo info = new RunningServiceInfo();
		info.service = new ComponentName(Phone.app(), MonitorService.class);
		ActivityManager am = (ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(running ? Collections.singletonList(info) : Collections.<RunningServiceInfo>emptyList());
	}

	@Test
	public void opensWithEveryPreferenceAndItsLabel() throws Exception
	{
		Phone.settings().edit().putString("SPLASH_DELAY2", "5000").commit();

		PreferenceActivity activity = open();

		for (Preference key : Preference.values())
		{
			// These three keys are stored by the app but have no entry on the screen.
			boolean onScreen = key != Preference.LAST_PACKAGE && key != Preference.SPLASH_IMAGE_PATH
					&& key != Preference.INTENTS_DOCK;
			assertEquals(key.toString(), onScreen, activity.findPreference(key.toString()) != null);
		}
		// The stored 5000 shows as "5 seconds". The other lists are unset and show the summaries
		// of their defaults.
		assertEquals("5 seconds", list(activity, Preference.SPLASH_DELAY2).getSummary());
		assertEquals("10 seconds", list(activity, Preference.SMS_TIMEOUT).getSummary());
		assertEquals("Weekend", list(activity, Preference.TRIPS_ADDRESS2_DAYS).getSummary());
		assertEquals("Navigation map view", list(activity, Preference.TRIPS_FAILAPP).getSummary());
	}

	@Test
	public void closesWithoutBluetooth() throws Exception
	{
		// With the adapter off, the screen asks for Bluetooth to be enabled and closes.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity activity = open();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(activity.isFinishing());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = open();
		assertEquals("Bluetooth is not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choosesCarKit() throws Exception
	{
		ListPreference devices = list(open(), Preference.DEVICE_ADDRESS);

		// "Always when charging", with the value TestDummy, comes first, then the paired devices
		// by name.
		assertArrayEquals(new String[] { "Always when charging", "Audio box", "Zafira" }, devices.getEntries());
		assertArrayEquals(new String[] { "TestDummy", "66:77:88:99:AA:BB", CAR_KIT }, devices.getEntryValues());
		assertEquals("Select which device should be monitored", devices.getSummary());
		// Nothing is stored yet, so opening starts no service.
		assertNull(shadowOf(Phone.app()).getNextStartedService());

		choose(devices, CAR_KIT);
		assertEquals("Zafira (" + CAR_KIT + ")", devices.getSummary());
		assertEquals(CAR_KIT, Phone.settings().getString("DEVICE_ADDRESS", ""));
	}

	@Test
	public void storedCarKitStartsServiceUnlessItRuns() throws Exception
	{
		Phone.settings().edit().putString("DEVICE_ADDRESS", CAR_KIT).commit();
		// The service already runs, so opening the screen does not start it again.
		serviceRuns(true);
		open();
		assertNull(shadowOf(Phone.app()).getNextStartedService());

		serviceRuns(false);
		assertEquals("Zafira (" + CAR_KIT + ")", list(open(), Preference.DEVICE_ADDRESS).getSummary());
		Intent started = shadowOf(Phone.app()).getNextStartedService();
		// The start intent carries the class name as its action and resolves to MonitorService
		// through the manifest.
		assertEquals(MonitorService.class.getName(), started.getAction());
		assertEquals(MonitorService.class.getName(),
				Phone.app().getPackageManager().resolveService(started, 0).serviceInfo.name);

		// A stored car kit that is no longer paired: the screen still opens, with its address.
		Phone.settings().edit().putString("DEVICE_ADDRESS", "AA:BB:CC:DD:EE:FF").commit();
		// The stored address is not paired, so its name part is empty, which leaves the leading
		// space.
		assertEquals(" (AA:BB:CC:DD:EE:FF)", list(open(), Preference.DEVICE_ADDRESS).getSummary());
	}

	@Test
	public void serviceSwitchStartsAndStops() throws Exception
	{
		android.preference.Preference serviceSwitch = open().findPreference("SERVICE_ENABLED");

		// The listener acts on the new value: true starts the service unless it is listed as
		// running, false stops it.
		serviceSwitch.getOnPreferenceChangeListener().onPreferenceChange(serviceSwitch, true);
		assertEquals(MonitorService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getAction());

		serviceRuns(true);
		serviceSwitch.getOnPreferenceChangeListener().onPreferenceChange(serviceSwitch, true);
		assertNull(shadowOf(Phone.app()).getNextStartedService());

		serviceSwitch.getOnPreferenceChangeListener().onPreferenceChange(serviceSwitch, false);
		assertEquals(MonitorService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getAction());
	}

	/**
	 * Registers a package with this uid and label. Activity names are stored as given, short or
	 * fully qualified.
	 */
	private static void install(String packageName, int uid, String label, String... activities)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		info.activities = new ActivityInfo[activities.length];
		for (int i = 0; i < activities.length; i++)
		{
			info.activities[i] = new ActivityInfo();
			info.activities[i].name = activities[i];
			info.activities[i].packageName = packageName;
			info.activities[i].applicationInfo = info.applicationInfo;
		}
		shadowOf(Phone.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void choosesCustomAppAndView() throws Exception
	{
		install("com.foo", 10050, "Foo", "com.foo.MainActivity", "LaunchEntryActivity", "com.foo.MainActivity$Inner");
		install("com.bar", 10051, "bar");
		// com.system, with uid 1000, and com.nolabel, with no label, do not appear in the app
		// lists below.
		install("com.system", 1000, "System");
		install("com.nolabel", 10052, null);
		Phone.settings().edit().putString("INTENTS_SECOND_APP", "custom_app").commit();
		PreferenceActivity activity = open();
		ListPreference apps = list(activity, Preference.CUSTOM_APP);
		ListPreference views = list(activity, Preference.CUSTOM_APP_ACTIVITY);

		assertArrayEquals(new String[] { "bar", "Foo" }, apps.getEntries());
		assertArrayEquals(new String[] { "com.bar", "com.foo" }, apps.getEntryValues());
		assertArrayEquals(new String[] { "bar", "Foo" }, list(activity, Preference.TRIPS_CUSTOM_APP).getEntries());

		choose(apps, "com.foo");
		assertEquals("Foo", apps.getSummary());
		// The views shown are "Launch" for LaunchEntryActivity and "Main" for
		// com.foo.MainActivity; the inner class MainActivity$Inner is not offered.
		assertArrayEquals(new String[] { "Launch", "Main" }, views.getEntries());
		assertArrayEquals(new String[] { "LaunchEntryActivity", "com.foo.MainActivity" }, views.getEntryValues());
		// An app was chosen but no view yet, so the view list is enabled and shows this summary.
		assertEquals("No view selected", views.getSummary());
		assertTrue(views.isEnabled());

		choose(views, "com.foo.MainActivity");
		assertEquals("Main", views.getSummary());
		assertEquals("com.foo.MainActivity", Phone.settings().getString("CUSTOM_APP_ACTIVITY", ""));
	}

	@Test
	public void customAppListsFollowTheirSecondApp() throws Exception
	{
		install("com.foo", 10050, "Foo", "com.foo.MainActivity");
		Phone.settings().edit().putString("INTENTS_SECOND_APP", "custom_app").putString("CUSTOM_APP", "com.foo")
				.putString("TRIPS_CUSTOM_APP", "com.gone").putString("TRIPS_FAILAPP", "custom_app").commit();
		PreferenceActivity activity = open();

		assertTrue(list(activity, Preference.CUSTOM_APP).isEnabled());
		assertTrue(list(activity, Preference.CUSTOM_APP_ACTIVITY).isEnabled());
		assertTrue(list(activity, Preference.TRIPS_CUSTOM_APP).isEnabled());
		// The fail app is custom_app, so its app list is enabled, but with the stored com.gone not
		// installed its view list stays disabled.
		assertFalse(list(activity, Preference.TRIPS_CUSTOM_APP_ACTIVITY).isEnabled());

		// Each second-app list enables only its own custom app lists, here the main ones and then
		// the trip fail app's.
		choose(list(activity, Preference.INTENTS_SECOND_APP), "GNav_Trip");
		assertFalse(list(activity, Preference.CUSTOM_APP).isEnabled());
		assertFalse(list(activity, Preference.CUSTOM_APP_ACTIVITY).isEnabled());

		choose(list(activity, Preference.TRIPS_FAILAPP), "GNav_MapView");
		assertFalse(list(activity, Preference.TRIPS_CUSTOM_APP).isEnabled());
		choose(list(activity, Preference.TRIPS_FAILAPP), "custom_app");
		assertTrue(list(activity, Preference.TRIPS_CUSTOM_APP).isEnabled());
	}

	@Test
	public void picksSplashImageFromSdCard() throws Exception
	{
		PreferenceActivity activity = open();
		choose(list(activity, Preference.SPLASH_IMAGE), "from_sd");

		// from_sd opens the image picker for a result instead of only storing the value.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "car.jpg");
		// A MediaStore row is inserted so the returned URI can be resolved to a file path.
		Uri picked = Phone.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		String path = Phone.settings().getString("SPLASH_IMAGE_PATH", "");
		assertTrue(path, path.contains("/Pictures/car"));
		assertEquals(path, list(activity, Preference.SPLASH_IMAGE).getSummary());
		// A newly opened screen shows the same path, read back from SPLASH_IMAGE_PATH.
		assertEquals(path, list(open(), Preference.SPLASH_IMAGE).getSummary());
	}

	@Test
	public void fontColourShowsPreviewOverlay() throws Exception
	{
		PreferenceActivity activity = open();
		choose(list(activity, Preference.SMS_FONTCOLOR), "#00FF00");

		List<View> windows = Phone.windows(activity);
		// Choosing a colour adds a preview overlay through the activity's window manager, and the
		// newest window is last.
		View overlay = windows.get(windows.size() - 1);
		TextView title = (TextView) overlay.findViewById(R.id.sms_lcd_title);
		TextView message = (TextView) overlay.findViewById(R.id.sms_lcd_message);
		assertEquals("Unknown sender", title.getText().toString());
		assertEquals("You just selected Green as the new LCD color", message.getText().toString());
		assertEquals(Color.GREEN, title.getCurrentTextColor());
		assertEquals(Color.GREEN, message.getCurrentTextColor());
	}

	@Test
	public void smsTimeoutOffDisablesFontColour() throws Exception
	{
		Phone.settings().edit().putString("SMS_TIMEOUT", "0").commit();
		PreferenceActivity activity = open();
		ListPreference colours = list(activity, Preference.SMS_FONTCOLOR);
		// With timeout 0 no overlay is shown, so the colour list is disabled and follows later
		// timeout choices.
		assertFalse(colours.isEnabled());

		choose(list(activity, Preference.SMS_TIMEOUT), "5000");
		assertTrue(colours.isEnabled());
		choose(list(activity, Preference.SMS_TIMEOUT), "0");
		assertFalse(colours.isEnabled());
	}
}
