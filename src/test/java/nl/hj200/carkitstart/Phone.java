/*
 * Plays the device under Robolectric. Every helper works on the one Application and its shadows,
 * so paired devices, running tasks and recorded start requests carry over between calls within a
 * test. Broadcasts go out through send, which runs the main looper until idle so receivers have
 * run when it returns. Services and activities are resolved from intents through the package
 * manager and then built from the class name found, so the tests go through the manifest as
 * Android does.
 */
package nl.hj200.carkitstart;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import nl.hj200.carkitstart.debug.DebugToast;

/**
 * Plays the phone's part under Robolectric for the tests and the start example: Bluetooth, the
 * user's settings, the running tasks, and starting what the app asks for as Android would, through
 * the manifest.
 */
final class Phone
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * DebugToast keeps the first SharedPreferences it reads in a static field, which would outlive
	 * the test that made them.
	 */
	static void forgetCachedSettings() throws ReflectiveOperationException
	{
		// The name must match DebugToast's field, or this throws NoSuchFieldException. Since the
		// field is static, set(null, null) clears it.
		Field cached = DebugToast.class.getDeclaredField("preferences");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	static SharedPreferences settings()
	{
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Turns Bluetooth on with these devices paired, given as name and address pairs.
	 */
	static List<BluetoothDevice> pair(String... namesAndAddresses)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		// Arguments alternate name then address, so an odd count throws
		// ArrayIndexOutOfBoundsException when the last name has no address.
		for (int i = 0; i < namesAndAddresses.length; i += 2)
		{
			BluetoothDevice device = adapter.getRemoteDevice(namesAndAddresses[i + 1]);
			shadowOf(device).setName(namesAndAddresses[i]);
			devices.add(device);
		}
		// Replaces the whole bonded set, so each call defines the complete paired list.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(devices));
		return devices;
	}

	/**
	 * Sets the running tasks, the first in front, each given as the flattened component of its
	 * base and top activity.
	 */
	static void tasks(String... components)
	{
		List<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>();
		for (String component : components)
		{
			RunningTaskInfo task = new RunningTaskInfo();
			// Ids run from 1 in front-to-back order; MessagesTest relies on 0 meaning no task.
			task.id = tasks.size() + 1;
			task.baseActivity = ComponentName.unflattenFromString(component);
			// Base and top are always the same activity, so each task is a single screen.
			task.topActivity = task.baseActivity;
			tasks.add(task);
		}
		// Replaces the running list on every call.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/**
	 * The windows added through this context's window manager, the newest last.
	 */
	static List<View> windows(Context context)
	{
		return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static void send(Intent broadcast)
	{
		app().sendBroadcast(broadcast);
		// Runs everything queued for now, not messages posted with a delay, so timed work still
		// needs idleFor.
		shadowMainLooper().idle();
	}

	static Intent acl(String action, BluetoothDevice device)
	{
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	/**
	 * Opens the activity that the manifest marks MAIN/LAUNCHER.
	 */
	static Activity launch() throws ClassNotFoundException
	{
		return startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()));
	}

	/**
	 * Sends BOOT_COMPLETED and starts the service that the app asks for.
	 */
	static MonitorService boot() throws ClassNotFoundException
	{
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The service is returned even when it stopped itself; it is then already destroyed.
		return startRequestedService();
	}

	/**
	 * Creates and starts the service of the next start request, found through the manifest, and
	 * destroys it when it stopped itself.
	 */
	static MonitorService startRequestedService() throws ClassNotFoundException
	{
		Intent intent = shadowOf(app()).getNextStartedService();
		String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		ServiceController<? extends MonitorService> service = Robolectric
				.buildService(Class.forName(name).asSubclass(MonitorService.class), intent).create().startCommand(0, 1);
		// Destroying a self-stopped service runs its onDestroy, which lets tests check that its
		// receivers are gone.
		if (shadowOf(service.get()).isStoppedBySelf())
		{
			service.destroy();
		}
		return service.get();
	}

	/**
	 * Creates, starts and resumes the activity of the given intent, found through the manifest.
	 */
	static Activity startActivity(Intent intent) throws ClassNotFoundException
	{
		String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// setup drives the activity through create, start and resume, so it is fully shown on
		// return.
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	static Activity startRequestedActivity() throws ClassNotFoundException
	{
		// Takes, and so removes, the next start request the app recorded.
		return startActivity(shadowOf(app()).getNextStartedActivity());
	}
}
