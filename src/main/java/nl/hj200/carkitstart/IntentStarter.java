/*
 * Builds the intent for the app chosen in INTENTS_SECOND_APP, launches it from the splash screen,
 * and returns how many intents were queued (zero or one). For GNAV_TRIP, findBestTrip tries the
 * enabled HOME, WORK and ADDRESS2 trips in that order. Each trip is gated by a weekday list and an
 * HH:mm window, and the first one with an address adds a navigation intent. If none fits, the
 * choice falls back to TRIPS_FAILAPP, and a custom app fallback reads the trip-specific keys.
 * After a launch attempt the target package is saved in LAST_PACKAGE, which ActionManager compares
 * with the foreground app.
 */
package nl.hj200.carkitstart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nl.hj200.carkitstart.MonitorService.Preference;
import nl.hj200.carkitstart.debug.DebugToast;

public class IntentStarter
{
	/**
	 * Stored preference values; those compared in start select the app to launch.
	 */
	public static final String HTC_LOCATIONS = "HTC_Locations";
	public static final String GOOGLE_NOW = "Google_Now";
	public static final String CAR_DOCK = "dock_car";
	public static final String DESK_DOCK = "dock_desk";
	public static final String GNAV_DIRECTIONS = "GNav_Directions";
	public static final String GNAV_MAPVIEW = "GNav_MapView";
	public static final String GNAV_TRIP = "GNav_Trip";
	public static final String CONTACTS_PHONEBOOK = "contacts_phonebook";
	public static final String CONTACTS_HISTORY = "contacts_history";
	public static final String CUSTOM_APP = "custom_app";
	public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
	
	/**
	 * Substituted for HOME in the TRIPS_HOME_* key names, so for example TRIPS_HOME_ADDRESS
	 * becomes TRIPS_WORK_ADDRESS.
	 */
	private static final String HOME = "HOME";
	private static final String WORK = "WORK";
	private static final String ADDRESS2 = "ADDRESS2";

	@SuppressWarnings("deprecation")
	public static int start(SplashScreen splashScreen, SharedPreferences prefs)
	{
		List<Intent> intents = new LinkedList<Intent>();
		boolean customViewInTrip = false;
		String startAppAction = prefs.getString(Preference.INTENTS_SECOND_APP.toString(),
				Preference.INTENTS_SECOND_APP.getDefault());

		// Stays empty when no branch matches; the intent list is then empty too, and nothing is
		// stored.
		String packageName = "";

		if (startAppAction.equals(GNAV_TRIP))
		{
			Date now = new Date(System.currentTimeMillis());

			// Appends at most one navigation intent, and returns true only when it did.
			if (!findBestTrip(splashScreen, prefs, intents, now))
			{
				startAppAction = prefs.getString(Preference.TRIPS_FAILAPP.toString(),
						Preference.TRIPS_FAILAPP.getDefault());
				// Makes a CUSTOM_APP fallback below read the TRIPS_CUSTOM_APP keys instead of the
				// general ones.
				customViewInTrip = true;
			}
			else
			{
				packageName = GOOGLE_MAPS_PACKAGE;
			}
		}

		// After a successful trip, startAppAction is still GNAV_TRIP, so no branch here matches
		// and only the trip intent is launched.
		if (startAppAction.equals(GNAV_DIRECTIONS))
		{
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			packageName = GOOGLE_MAPS_PACKAGE;
			intent.setClassName(packageName, "com.google.android.maps.driveabout.app.DestinationActivity");

			intents.add(intent);
		}
		else if (startAppAction.equals(GOOGLE_NOW))
		{
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			packageName = "com.google.android.googlequicksearchbox";
			intent.setClassName(packageName,
					"com.google.android.googlequicksearchbox.SearchActivity");

			intents.add(intent);
		}
		else if (startAppAction.equals(HTC_LOCATIONS))
		{
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			packageName = "com.htc.laputa.HtcLaputaInstaller";
			intent.setClassName(packageName,
					"com.htc.laputa.HtcLaputaInstaller.HtcLaputaInstaller");

			intents.add(intent);
		}
		else if (startAppAction.equals(GNAV_MAPVIEW))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("google.navigation:fd=true&mode=d"));
			packageName = GOOGLE_MAPS_PACKAGE;

			intents.add(intent);
		}
		else if (startAppAction.equals(CONTACTS_PHONEBOOK))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("content://contacts/people/"));
			packageName = "com.android.contacts";

			intents.add(intent);
		}
		else if (startAppAction.equals(CONTACTS_HISTORY))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(CallLog.Calls.CONTENT_URI);
			packageName = "com.android.contacts";

			intents.add(intent);
		}
		else if (startAppAction.equals(CUSTOM_APP))
		{
			String customApp;
			String customAppClass;
			
			if(customViewInTrip)
			{
				customApp = prefs.getString(Preference.TRIPS_CUSTOM_APP.toString(), "");
				customAppClass = prefs.getString(Preference.TRIPS_CUSTOM_APP_ACTIVITY.toString(), "");
			}
			else
			{
				customApp = prefs.getString(Preference.CUSTOM_APP.toString(), "");
				customAppClass = prefs.getString(Preference.CUSTOM_APP_ACTIVITY.toString(), "");
			}
			
			// Both the package and the activity class must be set; otherwise a toast is shown, no
			// intent is added, and start returns 0.
			if (customApp.length() > 0 && customAppClass.length() > 0)
			{
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				packageName = customApp;
				intent.setClassName(packageName, customAppClass);

				intents.add(intent);
			}
			else
			{
				Toast.makeText(splashScreen, "No custom app or app view selected", Toast.LENGTH_LONG).show();
			}
		}

		if (!intents.isEmpty())
		{
			try
			{
				DebugToast.show(splashScreen, "Packagename " + packageName);
				// Only the first intent is started; the list holds at most one.
				splashScreen.startActivity(intents.get(0));
			}
			catch (Exception ex)
			{
				// A failed launch shows its cause or message as a toast, and LAST_PACKAGE is still
				// written afterwards.
				if (ex.getCause() != null)
				{
					Toast.makeText(splashScreen, ex.getCause().toString(), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(splashScreen, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(Preference.LAST_PACKAGE.toString(), packageName);
			// commit writes synchronously, so the value is stored before ActionManager next reads
			// it.
			edit.commit();
		}

		return intents.size();
	}

	@SuppressWarnings("deprecation")
	private static boolean navigateToAddress(String dest, Context context, SharedPreferences prefs, List<Intent> intents, Date now)
	{
		// Upper case so that "home" or "Home" still maps onto the HOME part of the key names.
		dest = dest.toUpperCase();
		
		boolean inTimeWindow = false;
		String beginTime = prefs.getString(Preference.TRIPS_HOME_STARTTIME.toString().replace(HOME, dest), "");
		String endTime = prefs.getString(Preference.TRIPS_HOME_ENDTIME.toString().replace(HOME, dest), "");

		// If either time is missing, a toast is shown and the window stays false, so no intent is
		// added.
		boolean emptyTimes = beginTime.length() <= 0 || endTime.length() <= 0;
		if (!emptyTimes)
		{
			if (beginTime.contains(":") && endTime.contains(":"))
			{
				String pattern = "HH:mm";
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);

				try
				{
					Date begin = sdf.parse(beginTime);
					Date end = sdf.parse(endTime);

					// Minutes since midnight in the default time zone; for example, 07:45 gives
					// 465.
					int nowMinutes = now.getHours() * 60 + now.getMinutes();

					int beginMinutes = begin.getHours() * 60 + begin.getMinutes();
					int endMinutes = end.getHours() * 60 + end.getMinutes();

					// End before begin, assume endtime on next day
					if (endMinutes < beginMinutes)
					{
						// For example, 22:00 to 02:00 gives begin 1320 and end 1560; at 01:00, now
						// is 60 and becomes 1500, which is inside the window. At 12:00, now is 720
						// and becomes 2160, which is outside it.
						endMinutes += 1440;
						// A time before the begin then also lies on the next day
						if (nowMinutes < beginMinutes)
						{
							nowMinutes += 1440;
						}
					}

					// Both bounds are inclusive, so a time exactly at the start or end counts as
					// inside.
					inTimeWindow = beginMinutes <= nowMinutes && nowMinutes <= endMinutes;
				}
				catch (ParseException e)
				{
					Toast.makeText(context, "Time parse exception for " + dest.toLowerCase(),
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(context, "Invalid start and endtime specified for " + dest.toLowerCase(),
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(context, "No start and endtime specified for " + dest.toLowerCase(),
					Toast.LENGTH_LONG).show();
		}

		if (inTimeWindow)
		{
			String destAddress = prefs.getString(Preference.TRIPS_HOME_ADDRESS.toString().replace(HOME, dest), "");

			if (destAddress.length() > 0)
			{
				// For example, "Main St 1, Town" becomes "Main+St+1+Town" in the navigation query.
				destAddress = destAddress.replaceAll(",", "");
				destAddress = destAddress.replaceAll(" ", "+");

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("google.navigation:q=" + destAddress));

				intents.add(intent);

				return true;
			}
			else
			{
				Toast.makeText(context, dest + " address is empty", Toast.LENGTH_LONG).show();
			}
		}

		return false;
	}

	/**
	 * Trips are disabled unless enabled in preferences, and the first success wins, so an
	 * overlapping HOME window takes precedence over WORK and ADDRESS2.
	 */
	private static boolean findBestTrip(Context splashScreen, SharedPreferences prefs, List<Intent> intents, Date now)
	{
		if(prefs.getBoolean(Preference.TRIPS_HOME_ENABLED.toString(), false))
		{
			if(correctWeekDay(prefs, Preference.TRIPS_HOME_DAYS, now))
			{
				if(navigateToAddress(HOME, splashScreen, prefs, intents, now))
				{
					return true;
				}
			}
		}
		if(prefs.getBoolean(Preference.TRIPS_WORK_ENABLED.toString(), false))
		{
			if(correctWeekDay(prefs, Preference.TRIPS_WORK_DAYS, now))
			{
				if(navigateToAddress(WORK, splashScreen, prefs, intents, now))
				{
					return true;
				}
			}
		}
		if(prefs.getBoolean(Preference.TRIPS_ADDRESS2_ENABLED.toString(), false))
		{
			if(correctWeekDay(prefs, Preference.TRIPS_ADDRESS2_DAYS, now))
			{
				if(navigateToAddress(ADDRESS2, splashScreen, prefs, intents, now))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static boolean correctWeekDay(SharedPreferences prefs, Preference pref, Date now)
	{
		// Falls back to the enum default, such as "1,2,3,4,5" or "6,0".
		String joinedDays = prefs.getString(pref.toString(), pref.getDefault());
		
		if(joinedDays.length() > 0)
		{
			String[] days;
			
			if(joinedDays.contains(","))
			{
				days = joinedDays.split(",");
			}
			else
			{
				days = new String[]{joinedDays};
			}
			
			// Date.getDay counts 0 for Sunday to 6 for Saturday, so "6,0" means weekends; values
			// must match exactly, so " 3" with a space does not match.
			String strIndex = Integer.toString(now.getDay()); 
			for(String dayValue : days)
			{
				// Empty entries, as from ",,", are skipped.
				if(dayValue.length() > 0 && strIndex.equals(dayValue))
				{
					return true;
				}
			}
		}
		return false;
	}
}
