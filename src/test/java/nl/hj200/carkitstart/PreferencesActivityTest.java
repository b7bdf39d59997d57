package nl.hj200.carkitstart;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.ListPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest
{
	@Test
	public void opensWithPairedDevices()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(car).setName("Car");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));

		PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);

		ListPreference devices = (ListPreference) activity.findPreference("DEVICE_ADDRESS");
		assertArrayEquals(new CharSequence[] { "Always when charging", "Car" }, devices.getEntries());
	}
}
