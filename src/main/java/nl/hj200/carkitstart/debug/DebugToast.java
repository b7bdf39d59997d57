/*
 * Shows a short toast only while the debug-toast preference is on, and that preference defaults to
 * off. The preferences are looked up once, from the application context, and cached in a static
 * field for every later call.
 */
package nl.hj200.carkitstart.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import nl.hj200.carkitstart.MonitorService;

public class DebugToast extends Toast {

    private static SharedPreferences preferences = null;

    public DebugToast(Context context) {
        super(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Using the application context keeps the static field from holding on to an activity.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return preferences;
    }

    public static void show(Context context, CharSequence message) {
        if (getPreferences(context).getBoolean(MonitorService.Preference.DEBUG_TOAST.toString(), false))
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

    }

}
