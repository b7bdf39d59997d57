/*
 * Settings screen for the app's Bluetooth-triggered launcher, built from an XML preference layout.
 * onCreate first requires a present and enabled Bluetooth adapter. It then fills the device list
 * from paired devices plus a fixed test entry, and fills the app and activity lists from installed
 * packages. Last, it calls showValueOnSummary on each list preference; that method shows the
 * chosen entry as the summary and attaches a change listener that enables dependent lists,
 * rebuilds activity lists or opens an image picker. Both the device list and the service switch
 * start MonitorService through the shared monitorService intent, and the switch can also stop it.
 */
package nl.hj200.carkitstart;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.hj200.carkitstart.MonitorService.Preference;
import nl.hj200.carkitstart.components.SwitchPreference;
import nl.hj200.carkitstart.debug.DebugToast;

public class PreferencesActivity extends PreferenceActivity {
	/**
	 * Only REQUEST_CODE is checked in onActivityResult, so a result for this request passes
	 * through unhandled.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * The service is addressed by an action string equal to its class name, not by an explicit
	 * component; the package keeps it from being an implicit service intent, which is refused.
	 */
	private final Intent monitorService = new Intent(MonitorService.class.getName()).setPackage(MonitorService.class.getPackage().getName());
	/**
	 * Tags the image-picker request so onActivityResult can tell its result from others.
	 */
	private static final int REQUEST_CODE = 1234;
	/**
	 * Value in the splash image list that opens the gallery picker and makes the stored
	 * SPLASH_IMAGE_PATH the summary.
	 */
	public static final String FROM_SD = "from_sd";
	/**
	 * Label and value of the entry placed at index 0 of the device list; reverseLookup maps this
	 * value back to this label without searching the paired devices.
	 */
	public static final String DEVICE_TESTDUMMY_NAME = "Always when charging";
	public static final String DEVICE_TESTDUMMY_ADDRESS = "TestDummy";
	/**
	 * Suffixes removed from activity labels; the test ignores case, but the cut length comes from
	 * these constants.
	 */
	public static final String ACTIVITY = "Activity";
	public static final String ENTRY = "Entry";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since every lookup below depends on the
		// inflated layout.
		addPreferencesFromResource(R.layout.preferences);
		
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
// Device does not support Android Bluetooth	
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported", Toast.LENGTH_LONG).show();
            // finish() does not return from onCreate; the if/else structure is what keeps the
            // setup below from running.
            finish();
        }

// Bluetooth device support Android Bluetooth, prepare for preferences
        else {
            // Bluetooth adapter isn't enabled
            if (!bluetoothAdapter.isEnabled() ) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                // Exit activity
                finish();
            }

// Bluetooth adapter is enabled            
            else {
            	// This may start MonitorService if a device address is already stored.
            	this.initDeviceList(bluetoothAdapter);
            	this.initServiceSwitch();
            	
// User selectable apps
        		final PackageManager pm = getPackageManager();
        		// Fetched once and shared by both custom app lists.
        		final List<PackageInfo> appListInfo = pm.getInstalledPackages(0);
        		
            	this.initCustomAppList(Preference.CUSTOM_APP, pm, appListInfo);
            	final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
    	        String packageName = sharedPrefs.getString(Preference.CUSTOM_APP.toString(), "");
    	        // The activity list is enabled only when the second-app choice is "custom_app"; an
    	        // empty package name always disables it.
    	        this.updateCustomAppActivityList(Preference.CUSTOM_APP_ACTIVITY, packageName, (sharedPrefs.getString(Preference.INTENTS_SECOND_APP.toString(), "").equals("custom_app")));
            	this.initCustomAppList(Preference.TRIPS_CUSTOM_APP, pm, appListInfo);
            	packageName = sharedPrefs.getString(Preference.TRIPS_CUSTOM_APP.toString(), "");
    	        this.updateCustomAppActivityList(Preference.TRIPS_CUSTOM_APP_ACTIVITY, packageName, (sharedPrefs.getString(Preference.TRIPS_FAILAPP.toString(), "").equals("custom_app")));
 
            	// All the other ListPreference values 
    	        this.showValueOnSummary(Preference.SPLASH_DELAY2);
    	        this.showValueOnSummary(Preference.SPLASH_IMAGE);
            	this.showValueOnSummary(Preference.INTENTS_DOCK);
            	this.showValueOnSummary(Preference.INTENTS_SECOND_APP);
            	this.showValueOnSummary(Preference.TRIPS_HOME_DAYS);
            	this.showValueOnSummary(Preference.TRIPS_WORK_DAYS);
            	this.showValueOnSummary(Preference.TRIPS_ADDRESS2_DAYS);
            	this.showValueOnSummary(Preference.CLOSE_THRESHOLD);
            	this.showValueOnSummary(Preference.TRIPS_FAILAPP);
            	this.showValueOnSummary(Preference.CUSTOM_APP);
            	this.showValueOnSummary(Preference.CUSTOM_APP_ACTIVITY);
            	this.showValueOnSummary(Preference.TRIPS_CUSTOM_APP);
            	this.showValueOnSummary(Preference.TRIPS_CUSTOM_APP_ACTIVITY);
    	        this.showValueOnSummary(Preference.SMS_TIMEOUT);
    	        this.showValueOnSummary(Preference.SMS_FONTCOLOR);
            }
        }
	}
	
	private void initDeviceList(BluetoothAdapter bluetoothAdapter) {
		final ListPreference deviceList = (ListPreference) findPreference(Preference.DEVICE_ADDRESS.toString());
    	// Keyed by device name, so entries come out sorted by name; two paired devices with the
    	// same name keep only the address put last.
    	final SortedMap<String, String> devices = new TreeMap<String, String>();

    	// Get the name and address of each paired device.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            devices.put(device.getName(), device.getAddress());
        }
        final List<String> entries = new ArrayList<String>(devices.keySet()); 
        entries.add(0, DEVICE_TESTDUMMY_NAME);
        // keySet and values of the same map iterate in one key order, so after both get their
        // index-0 test entry, labels and addresses still line up by index.
        final List<String> values = new ArrayList<String>(devices.values()); 
        values.add(0, DEVICE_TESTDUMMY_ADDRESS);
		deviceList.setEntries(entries.toArray(new String[0]));
		deviceList.setEntryValues(values.toArray(new String[0]));

	    // If there is a device selected, start Monitor 
		if (deviceList.getValue() != null && deviceList.getValue().length() >0 && !this.isServiceRunning()) {
			this.startService(monitorService);
		}
	    
	    // Show value on summary screen
        if (deviceList.getValue() == null || deviceList.getValue().length() == 0)
        	deviceList.setSummary("Select which device should be monitored");
        else
        	deviceList.setSummary(this.reverseLookup(devices, deviceList.getValue()).trim() + " ("+deviceList.getValue()+")");

        // Setup listener which fires whenever the value of the ListPreference changes		
		deviceList.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
				// Returning true lets the new address be saved.
				deviceList.setSummary(reverseLookup(devices, newValue.toString()).trim()+" ("+newValue.toString()+")");
				return true;
			}
		});
	}
	
	private void initCustomAppList(Preference preference, PackageManager pm, List<PackageInfo> appListInfo ) {
		final ListPreference appList = (ListPreference) findPreference(preference.toString());
    	// Case-insensitive keys sort labels ignoring case; two labels that differ only in case
    	// keep one package.
    	final SortedMap<String, String> appEntries = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
        for (PackageInfo p : appListInfo) {
    	    // Only packages with a uid above the first app uid are listed, which leaves out
    	    // Android's core system uids. Packages whose name starts with this app's own
    	    // package name are also left out.
    	    if (((p.applicationInfo.uid >Process.FIRST_APPLICATION_UID) && p.packageName != null && !p.packageName.startsWith(this.getClass().getPackage().getName()))) {
        	    	String label = p.applicationInfo.loadLabel(pm).toString();
        	    	// Skips apps whose label begins with their package name, e.g. a label equal to
        	    	// the package name.
        	    	if (!label.startsWith(p.packageName))
        	    		appEntries.put(label, p.packageName);    	        
       	    	}
    	    }
		appList.setEntries(appEntries.keySet().toArray( new String[0]));
		appList.setEntryValues(appEntries.values().toArray( new String[0]));
	}
	
	/**
	 * Lists the activities of packageName as short labels mapped to full class names, and sets
	 * whether the list can be used.
	 */
	private void updateCustomAppActivityList(Preference preference, String packageName, boolean enabled) {
		final ListPreference appActivityList = (ListPreference) findPreference(preference.toString());
    	final SortedMap<String, String> appEntries = new TreeMap<String, String>();
		// With no package chosen the list is disabled and its old entries stay as they were.
		if (packageName.length() == 0) {
			appActivityList.setEnabled(false);
		}
		else {
			try {
				PackageManager pm = this.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				String s;
				if (pi.activities != null) {
					for (ActivityInfo activityInfo: pi.activities) {
						// Names with "$" (nested classes) are left out.
						if (!activityInfo.name.contains("$")) {
								// Shortening example: "com.example.MainActivity" becomes
								// "MainActivity", then "Main"; "FooEntryActivity" loses both
								// suffixes in turn and becomes "Foo".
								if (activityInfo.name.contains(".")) s=activityInfo.name.substring(activityInfo.name.lastIndexOf(".")+1);
								else s = activityInfo.name;				
								if (s.toLowerCase().endsWith(ACTIVITY.toLowerCase())) s = s.substring(0, s.length()-ACTIVITY.length());
								if (s.toLowerCase().endsWith(ENTRY.toLowerCase())) s = s.substring(0, s.length()-ENTRY.length());			
							// Two activities with the same short label keep only the one put last.
							appEntries.put(s, activityInfo.name);
						}
					}	
				}
				appActivityList.setEntries(appEntries.keySet().toArray( new String[0]));
				appActivityList.setEntryValues(appEntries.values().toArray( new String[0]));
				// A stored activity not found in the new list gets this summary; otherwise the
				// summary is left as set elsewhere.
				if (!appEntries.values().contains(appActivityList.getValue())) appActivityList.setSummary("No view selected");
				appActivityList.setEnabled(enabled);
			}
			catch (NameNotFoundException e) {
				// A package that cannot be found, e.g. one since uninstalled, leaves the list
				// disabled.
				appActivityList.setEnabled(false);
		    }
        }
	}

	/**
	 * Linear search for the name whose address matches; returns "" when there is none.
	 */
	private String reverseLookup(SortedMap<String, String> devices, String deviceAddress) {
		if (DEVICE_TESTDUMMY_ADDRESS.equals(deviceAddress)) return DEVICE_TESTDUMMY_NAME;
		for (String s: devices.keySet()) 
			if (devices.get(s).equals(deviceAddress)) return s;
		return "";
	}
	
	private boolean isServiceRunning() {
		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; matching is by class name only.
		final List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo service : serviceList) {
			if (MonitorService.class.getName().equals(service.service.getClassName())) {
				DebugToast.show(this,"MonitorService is running");
				return true;
			}
		}
		return false;
	}
	
	private void initServiceSwitch() {
    	final SwitchPreference serviceEnabled = (SwitchPreference) findPreference(Preference.SERVICE_ENABLED.toString());
	    serviceEnabled.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
	    		if (Preference.SERVICE_ENABLED.toString().equals(preference.getKey())) {
	    			// The switch delivers its new state as an object; parsing its string gives
	    			// true or false.
	    			if (Boolean.parseBoolean(newValue.toString())) {
	    				if (!isServiceRunning()) {
	    					startService(monitorService);
	    				}
	    			}
	    			else {
		    			// Stopping is requested whether or not the service is running.
		    			stopService(monitorService);
	    			}
	    		}
	    		// Returning true saves the new switch state after the service has been started or
	    		// stopped.
	    		return true;
	        }
	    });
	}
	
	/**
	 * Sets the summary to the entry label whose value equals the stored value, or the enum default
	 * when nothing is stored; with no matching value the summary is not changed. It then attaches
	 * a listener chosen by which preference this is.
	 */
	private void showValueOnSummary(Preference preference) {
		final ListPreference listPreference = (ListPreference) findPreference(preference.toString());
		
		// A key missing from the layout is skipped with no listener attached.
		if (listPreference != null) {
			String value = listPreference.getValue();
			if (value == null || value.length() == 0) {
        		value = preference.getDefault();
			}
			final CharSequence[] values = listPreference.getEntryValues();
			if (values != null) {
				for (int i=0; i<values.length; i++) {
					if ((values[i]).equals(value)) {
						listPreference.setSummary(listPreference.getEntries()[i]);
						break;
					}
				}
			}
			else {
				// Lists without entry values show the raw value itself.
				listPreference.setSummary(value);
			}
			
			// Looked up on every call so the listeners below can capture them.
			final ListPreference customAppList = (ListPreference) findPreference(Preference.CUSTOM_APP.toString());
			final ListPreference customAppActivityList = (ListPreference) findPreference(Preference.CUSTOM_APP_ACTIVITY.toString());
			final ListPreference failAppList = (ListPreference) findPreference(Preference.TRIPS_CUSTOM_APP.toString());
			final ListPreference failAppActivityList = (ListPreference) findPreference(Preference.TRIPS_CUSTOM_APP_ACTIVITY.toString());

			if (preference == Preference.INTENTS_SECOND_APP) {
				// Sets the starting state from the current value; the listener keeps it in step
				// afterwards.
				customAppList.setEnabled(value.equals("custom_app"));
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
						customAppList.setEnabled(newValue.equals("custom_app"));
						customAppActivityList.setEnabled(newValue.equals("custom_app"));
					}
				});
			}
			else if (preference == Preference.CUSTOM_APP) {
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
						// Passing true enables the activity list once a non-empty package is
						// chosen.
						updateCustomAppActivityList(Preference.CUSTOM_APP_ACTIVITY, newValue, true);
					}
				});
			}
			else if (preference == Preference.TRIPS_FAILAPP) {
				failAppList.setEnabled(value.equals("custom_app"));
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
						failAppList.setEnabled(newValue.equals("custom_app"));
						failAppActivityList.setEnabled(newValue.equals("custom_app"));
					}
				});
			}
			else if (preference == Preference.TRIPS_CUSTOM_APP) {
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
						updateCustomAppActivityList(Preference.TRIPS_CUSTOM_APP_ACTIVITY, newValue, true);
					}
				});
			}
			else if (preference == Preference.SPLASH_IMAGE) {
				// Checks the stored value, not the default-filled one, so the path only replaces
				// the summary when "from_sd" was really saved.
				if (listPreference.getValue() != null && listPreference.getValue().equals(FROM_SD)) {
			        final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
			        final String path = sharedPrefs.getString(Preference.SPLASH_IMAGE_PATH.toString(), "");
			        if (path.length() > 0) {
			        	listPreference.setSummary(path);
			        }
				}
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
						if (newValue.equals(FROM_SD)) {
			        		final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// The chosen image comes back through onActivityResult with
							// REQUEST_CODE.
							startActivityForResult(intent, REQUEST_CODE);
			    		}
					}
				});
			}
			else if (preference == Preference.SMS_TIMEOUT) {
				final ListPreference lcdColorList = (ListPreference) findPreference(Preference.SMS_FONTCOLOR.toString());
				// A timeout of "0" disables the color choice.
				lcdColorList.setEnabled(!value.equals("0"));
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
						lcdColorList.setEnabled(!newValue.equals("0"));
					}
				});
			}
			else if (preference == Preference.SMS_FONTCOLOR) {
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference) {
					public void extraAction(String newValue, String entry) {
    					// Shows a sample message in the chosen color; Color.parseColor throws
    					// IllegalArgumentException for a value it cannot parse.
    					SMSOverlay.inflate(PreferencesActivity.this, "Unknown sender", "You just selected "+entry+" as the new LCD color", 5000, Color.parseColor(newValue));
					}
				});
			}
			else {
				// Plain lists get only the base listener behavior.
				listPreference.setOnPreferenceChangeListener(new ListPreferenceChangeListener(listPreference));
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == REQUEST_CODE) {
		    // Make sure the request was successful
		    if (resultCode == RESULT_OK) {
		        // The user chose an image from SD
		        final Uri selectedImage = data.getData();
		        String[] filePathColumn = { MediaStore.Images.Media.DATA };
		        final Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		        // Relies on the query returning at least one row.
		        cursor.moveToFirst();
		        final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        final String picturePath = cursor.getString(columnIndex);
		        cursor.close();
		        final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
                final Editor editor = sharedPrefs.edit();
                editor.putString(Preference.SPLASH_IMAGE_PATH.toString(), picturePath);
     	        // commit() writes synchronously, so the path is stored before the summary is
     	        // updated.
     	        editor.commit();
     	        final ListPreference splashImageList = (ListPreference) findPreference(Preference.SPLASH_IMAGE.toString());
     	        splashImageList.setSummary(picturePath);
		    }
		}
	}
}
