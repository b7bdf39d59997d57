/*
 * Runs as a started service that, when enabled and given a device address, creates one
 * ActionManager and registers receivers for Bluetooth links, power and battery, incoming SMS and
 * phone state, each given that manager. Without an address it clears SERVICE_ENABLED and stops,
 * and when disabled it just stops. A preference listener updates the target device when its
 * address changes. The Preference enum supplies key names through each constant's toString and
 * string defaults through getDefault. ActionManager calls back into startSplashScreen and
 * getHomescreen.
 */
package nl.hj200.carkitstart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import nl.hj200.carkitstart.debug.DebugToast;
import nl.hj200.carkitstart.receivers.BatteryBroadcastReceiver;
import nl.hj200.carkitstart.receivers.BluetoothBroadcastReceiver;
import nl.hj200.carkitstart.receivers.CallReceiver;
import nl.hj200.carkitstart.receivers.SMSBroadcastReceiver;

public class MonitorService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Each constant's name is its SharedPreferences key; values are stored as strings or booleans
	 * and parsed by the code reading them.
	 */
	public static enum Preference
	{
		LAST_PACKAGE,

		DEVICE_ADDRESS,

		SERVICE_ENABLED,

		GO_HOMESCREEN,

		SPLASH_DELAY2("3000"),

		SPLASH_IMAGE("car_kit_start"),

		SPLASH_IMAGE_PATH,

		INTENTS_DOCK("None"),

		INTENTS_SECOND_APP("None"),

		TRIPS_HOME_ENABLED,

		TRIPS_HOME_ADDRESS,

		TRIPS_HOME_STARTTIME,

		TRIPS_HOME_ENDTIME,

		TRIPS_HOME_DAYS("1,2,3,4,5"),

		TRIPS_WORK_ENABLED,

		TRIPS_WORK_ADDRESS,

		TRIPS_WORK_STARTTIME,

		TRIPS_WORK_ENDTIME,
		
		TRIPS_WORK_DAYS("1,2,3,4,5"),

		TRIPS_ADDRESS2_ENABLED,

		TRIPS_ADDRESS2_ADDRESS,

		TRIPS_ADDRESS2_STARTTIME,

		TRIPS_ADDRESS2_ENDTIME,
		
		TRIPS_ADDRESS2_DAYS("6,0"),

		/**
		 * Read by ActionManager as a delay in milliseconds and parsed with Integer.parseInt.
		 */
		CLOSE_THRESHOLD("0"),

		TRIPS_FAILAPP("GNav_MapView"),

		CUSTOM_APP,

		CUSTOM_APP_ACTIVITY,

		TRIPS_CUSTOM_APP,

		TRIPS_CUSTOM_APP_ACTIVITY,

		DEBUG_SMSDIALOG,

		DEBUG_TOAST,

		SMS_TIMEOUT("10000"),

		SMS_FONTCOLOR("#FF0000"),

		KEEP_SCREEN_ON,
		;

		private String defaultString;

		Preference()
		{

		}

		Preference(String def)
		{
			defaultString = def;
		}

		public String getDefault()
		{
			// Constants declared without a default return "".
			return defaultString == null ? "" : defaultString;
		}
	}

	private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;
	private BatteryBroadcastReceiver batteryBroadcastReceiver;
	private SMSBroadcastReceiver smsBroadcastReceiver;
	private CallReceiver callBroadcastReceiver;
	private SharedPreferences preferences;
	private ActionManager actionManager;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable; the service is only used through startService.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		preferences.registerOnSharedPreferenceChangeListener(this);

		String actionDevice = preferences.getString(Preference.DEVICE_ADDRESS.toString(), "");

		boolean enabled = preferences.getBoolean(Preference.SERVICE_ENABLED.toString(), false);

		// Both the enabled flag and a non-empty address are needed before any receiver is
		// registered.
		if (enabled && actionDevice.length() > 0)
		{
			DebugToast.show(this, "Starting MonitorService for " + actionDevice);

			actionManager = new ActionManager(this);
			actionManager.setActionDevice(actionDevice);

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(actionManager);
			registerReceiver(bluetoothBroadcastReceiver, filter);

			IntentFilter battFilter = new IntentFilter();
			battFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			battFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// battery status right away.
			battFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			batteryBroadcastReceiver = new BatteryBroadcastReceiver(actionManager);
			registerReceiver(batteryBroadcastReceiver, battFilter);
			
			IntentFilter smsFilter = new IntentFilter();
			smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			smsBroadcastReceiver = new SMSBroadcastReceiver(actionManager);
			registerReceiver(smsBroadcastReceiver, smsFilter);
			
			IntentFilter callFilter = new IntentFilter();
			callFilter.addAction("android.intent.action.PHONE_STATE");
			callBroadcastReceiver = new CallReceiver(actionManager);
			registerReceiver(callBroadcastReceiver, callFilter);
		}
		else if (enabled)
		{
			Toast.makeText(this, "No default car kit found, stopped service", Toast.LENGTH_LONG).show();
			SharedPreferences.Editor edit = preferences.edit();
			// Clearing the flag makes later starts take the plain stopSelf path without repeating
			// this toast.
			edit.putBoolean(Preference.SERVICE_ENABLED.toString(), false);
			edit.commit();
			stopSelf();
		}
		else
		{
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		super.onStartCommand(intent, flags, id);

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again.
		return START_STICKY;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (Preference.DEVICE_ADDRESS.toString().equals(key))
		{
			String defaultCarKit = sharedPreferences.getString(key, "");

			// An empty address keeps the device that was set before.
			if (defaultCarKit.length() > 0)
			{
				actionManager.setActionDevice(defaultCarKit);
			}
		}
	}

	public boolean goHomescreenOnDisconnect()
	{
		return preferences.getBoolean(Preference.GO_HOMESCREEN.toString(), true);
	}

	@Override
	public void onDestroy()
	{
		DebugToast.show(this, "Destroying MonitorService");

		// The receivers stay null when onCreate stopped early, so only registered ones are
		// unregistered.
		if (bluetoothBroadcastReceiver != null)
		{
			unregisterReceiver(bluetoothBroadcastReceiver);
		}
		if (batteryBroadcastReceiver != null)
		{
			unregisterReceiver(batteryBroadcastReceiver);
		}
		if (smsBroadcastReceiver != null)
		{
			unregisterReceiver(smsBroadcastReceiver);
		}
		if (callBroadcastReceiver != null)
		{
			unregisterReceiver(callBroadcastReceiver);
		}
		if (preferences != null)
		{
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		super.onDestroy();
	}

	public void startSplashScreen()
	{
		Intent intent = new Intent(this, SplashScreen.class);
		// NEW_TASK is required when starting an activity from a service, and NO_HISTORY keeps the
		// splash screen off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
	}

	public static Intent getHomescreen()
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		// CATEGORY_HOME resolves to the launcher, so starting this intent returns to the home
		// screen.
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
}
