/*
 * Plays the app through an end-to-end scenario on a Robolectric phone and prints what happens at
 * each stage. It pairs a car kit and stores settings, then opens the settings screen, boots the
 * phone and sends power and Bluetooth broadcasts. All phone state goes through Phone, and each
 * stage builds on the state the earlier ones left.
 */
package nl.hj200.carkitstart;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: Robolectric is the phone. Run it with
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void run() throws Exception
	{
		// The phone: Bluetooth on with a paired car kit, the user's saved settings, the home
		// screen in front.
		BluetoothDevice carKit = Phone.pair("My car kit", "00:11:22:33:44:55").get(0);
		// commit writes synchronously, so the values are stored before anything is launched.
		Phone.settings().edit()
				.putString("DEVICE_ADDRESS", carKit.getAddress())
				.putBoolean("SERVICE_ENABLED", true)
				.putString("INTENTS_SECOND_APP", "GNav_MapView")
				.commit();
		Phone.tasks("com.android.launcher/.Launcher");

		System.out.println("== The launcher opens Car Kit Start");
		PreferenceActivity settings = (PreferenceActivity) Phone.launch();
		print(settings.getPreferenceScreen(), "");

		System.out.println("== The phone boots");
		Phone.boot();
		System.out.println("MonitorService runs");

		System.out.println("== In the car: charger and car kit connect");
		Phone.send(new Intent(Intent.ACTION_POWER_CONNECTED));
		Phone.send(Phone.acl(BluetoothDevice.ACTION_ACL_CONNECTED, carKit));
		System.out.println("Started: " + Phone.startRequestedActivity().getLocalClassName());
		// Advances the main looper clock by three seconds so that work posted with a delay up to
		// then runs before the next start is read.
		shadowMainLooper().idleFor(Duration.ofMillis(3000));
		Intent secondApp = shadowOf(Phone.app()).getNextStartedActivity();
		System.out.println("Then: " + secondApp.getAction() + " " + secondApp.getData());

		System.out.println("== Leaving the car: the charger disconnects");
		// Puts another app's task in front before the charger disconnects.
		Phone.tasks("com.google.android.apps.maps/.MapsActivity");
		Phone.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		System.out.println("Started: " + shadowOf(Phone.app()).getNextStartedActivity().getCategories());
	}

	/**
	 * Walks the preference tree depth-first, adding four spaces of indent per level; ": summary"
	 * is appended only when a summary exists.
	 */
	private static void print(PreferenceGroup group, String indent)
	{
		for (int i = 0; i < group.getPreferenceCount(); i++)
		{
			Preference preference = group.getPreference(i);
			CharSequence summary = preference.getSummary();
			System.out.println(indent + preference.getTitle() + (summary == null ? "" : ": " + summary));
			if (preference instanceof PreferenceGroup)
			{
				print((PreferenceGroup) preference, indent + "    ");
			}
		}
	}
}
