/*
 * Tracks which Bluetooth devices are connected and whether external power is connected, and
 * decides what to do when either changes. setBluetoothState and setBatteryState update that state
 * and then call checkActions. When power arrives with the chosen device connected, checkActions
 * disables the keyguard, may take a screen wake lock, and asks the service to start the splash
 * screen. A power loss is only acted on after a CountDownTimer whose length comes from
 * CLOSE_THRESHOLD. The LAST_PACKAGE preference written by IntentStarter is compared with the
 * foreground package to decide whether to relaunch or return home.
 */
package nl.hj200.carkitstart;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.hj200.carkitstart.MonitorService.Preference;
import nl.hj200.carkitstart.debug.DebugToast;

public class ActionManager
{
	public enum BluetoothState
	{
		CONNECTED, DISCONNECTED
	}

	public enum BatteryState
	{
		CONNECTED, DISCONNECTED
	}

	/**
	 * Null until the first setBatteryState, so checkActions matches neither branch and does
	 * nothing before then.
	 */
	private BatteryState batteryState;
	private String actionDevice = "";
	/**
	 * A set, so duplicate connect reports collapse and a single disconnect removes the device.
	 */
	private Set<String> connectedDevices = new HashSet<String>();
	private final MonitorService service;
	/**
	 * True while a discharge countdown is running; while it is set, further state changes do not
	 * start a second timer.
	 */
	private boolean isChargerDisconnecting = false;
	/**
	 * Kept in fields so later calls release or re-enable the same objects they acquired.
	 */
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;

	public ActionManager(MonitorService service)
	{
		this.service = service;

		connectedDevices.add("TestDummy");
	}

	public void setActionDevice(String actionDevice)
	{
		this.actionDevice = actionDevice;
	}

	@SuppressLint (
	{ "Wakelock", "InlinedApi" })
	public void checkActions()
	{
		DebugToast.show(service, "Checking ActionManager actions");

		if (batteryState == BatteryState.CONNECTED)
		{
			boolean first = true;
			DebugToast.show(service, "AC connected");

			for (Iterator<String> iterator = connectedDevices.iterator(); iterator.hasNext();)
			{
				String device = iterator.next();

				if (actionDevice.equals(device) && first)
				{
					// Skips the launch when the foreground package equals LAST_PACKAGE or starts
					// with the maps package, so reconnecting while that app is in front does not
					// start it again.
					if (!firstActionCheckConditions())
					{
						return;
					}
					else
					{
						try
						{
							KeyguardManager km = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);

							// Created once and reused, so reenableKeyguard on power loss acts on
							// the same lock.
							if (keyguardLock == null)
								keyguardLock = km.newKeyguardLock(ActionManager.class.getName());
							keyguardLock.disableKeyguard();
						}
						catch (Exception ex)
						{
						}
						try
						{
							if (keepScreenOn())
							{
								// Releases any earlier lock before the field is overwritten, so
								// the old lock is not left held.
								releaseWakeLock();

								PowerManager pm = (PowerManager) service.getSystemService(Service.POWER_SERVICE);
								// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock
								// has no timeout and is held until releaseWakeLock.
								wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
										PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

								wakeLock.acquire();
							}
						}
						catch (Exception ex)
						{
						}
						service.startSplashScreen();
						return;
					}
				}
			}
		}
		else if (batteryState == BatteryState.DISCONNECTED)
		{
			DebugToast.show(service, "AC disconnected");

			// True when LAST_PACKAGE starts with the foreground package, meaning the app last
			// launched here is still in front.
			if (inCarMode())
			{
				if (goHomescreen())
				{
					service.startActivity(MonitorService.getHomescreen());
				}
			}
			releaseWakeLock();
			if (keyguardLock != null)
				keyguardLock.reenableKeyguard();
		}
	}

	private void releaseWakeLock()
	{
		if (wakeLock != null)
		{
			try
			{
				// WakeLock.release throws a RuntimeException when the lock is no longer held, for
				// example on a second release; that exception is swallowed here.
				wakeLock.release();
			}
			catch (RuntimeException ex)
			{
			}
		}
	}

	public void setBluetoothState(String device, BluetoothState state)
	{
		if (state == BluetoothState.CONNECTED)
		{
			connectedDevices.add(device);
		}
		else
		{
			connectedDevices.remove(device);
		}

		// Runs on every Bluetooth change, so connecting the device while already charging also
		// triggers a launch.
		checkActions();
	}

	public void setBatteryState(BatteryState state)
	{
		// A repeated report of the same state only shows a debug toast.
		if (this.batteryState != state)
		{
			this.batteryState = state;

			if (!isChargerDisconnecting && state == BatteryState.DISCONNECTED)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
				String delayDischarge = prefs.getString(Preference.CLOSE_THRESHOLD.toString(),
						Preference.CLOSE_THRESHOLD.getDefault());

				// The value is in milliseconds; the default "0" finishes at once, and a
				// non-numeric value throws NumberFormatException.
				int delayInt = Integer.parseInt(delayDischarge);

				setDisconnecting(true);
				// Polls every 250 ms; for example, 5000 gives about 20 ticks, and any tick that
				// sees power back cancels before onFinish.
				new CountDownTimer(delayInt, 250)
				{
					@Override
					public void onTick(long millisUntilFinished)
					{
						if (getBatteryState() == BatteryState.CONNECTED)
						{
							setDisconnecting(false);
							cancel();
						}
					}

					@Override
					public void onFinish()
					{
						// Cleared first so that a later disconnect can start a new countdown.
						setDisconnecting(false);
						// If power came back before the timer ended, nothing is closed.
						if (getBatteryState() == BatteryState.DISCONNECTED)
						{
							checkActions();
						}
					}
				}.start();
			}
			else if (!isChargerDisconnecting && state == BatteryState.CONNECTED)
			{
				checkActions();
			}
			else if (isChargerDisconnecting && state == BatteryState.CONNECTED)
			{
			}
			else if (isChargerDisconnecting && state == BatteryState.DISCONNECTED)
			{
				// Continue count down
			}
		}
		else
		{
			DebugToast.show(service, "BatteryState already " + state.toString());
		}
	}

	private BatteryState getBatteryState()
	{
		return batteryState;
	}

	private void setDisconnecting(boolean disconnecting)
	{
		isChargerDisconnecting = disconnecting;
	}

	private boolean firstActionCheckConditions()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		String lastPackage = prefs.getString(Preference.LAST_PACKAGE.toString(),"");

		String current = getForegroundPackage();

		boolean diffLast = !current.equals(lastPackage);

		// current is "null" when no top activity is known, so that value differs from any real
		// package.
		return diffLast && !current.startsWith("com.google.android.apps.maps");
	}

	private String getForegroundPackage()
	{
		ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		// A fallback string rather than null, so callers can call equals and startsWith directly.
		String current = "null";
		// getRunningTasks(1) returns at most the foreground task.
		RunningTaskInfo task = taskInfo.get(0);
		if (task != null && task.topActivity != null)
		{
			String packageName = task.topActivity.getPackageName();
			if (packageName != null)
			{
				current = packageName;
			}
		}
		return current;
	}

	public boolean inCarMode()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		// For example, "com.android.contacts" stored and the same package in front gives true.
		String lastPackage = prefs.getString(Preference.LAST_PACKAGE.toString(),"none");

		String current = getForegroundPackage();

		return lastPackage.startsWith(current);
	}

	private boolean goHomescreen()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

		// Both this flag and keepScreenOn default to true when the preference was never set.
		return prefs.getBoolean(Preference.GO_HOMESCREEN.toString(), true);
	}

	private boolean keepScreenOn()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);

		return prefs.getBoolean(Preference.KEEP_SCREEN_ON.toString(), true);
	}

	public Service getService()
	{
		return service;
	}
}
