/*
 * In car mode, reacts to a phone state change to ringing by checking the foreground task. If that
 * task's base activity name contains "phone", it moves the task behind it back to the front, so
 * the previous app stays visible during an incoming call. The offhook and idle states do nothing,
 * and outside car mode every broadcast is ignored.
 */
package nl.hj200.carkitstart.receivers;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;

import nl.hj200.carkitstart.ActionManager;

public class CallReceiver extends BroadcastReceiver {

    private ActionManager actionManager;

    public CallReceiver(ActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (actionManager.inCarMode()) {
            // The state comes as a string extra and is compared with the TelephonyManager state
            // constants.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Index 0 is the foreground task and index 1 the one behind it, if a second task
                // is running.
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
                RunningTaskInfo topTask = tasks.get(0);
                // flattenToString gives "package/class", so the test matches any component whose
                // name contains "phone". The size check is needed because only one task may be
                // returned.
                if (topTask.baseActivity.flattenToString().contains("phone") && tasks.size() > 1) {
                    /* bring the previous task back in front of the phone app */
                    RunningTaskInfo appTask = tasks.get(1);
                    // Passing flags of 0 moves the task to the front with no extra options.
                    am.moveTaskToFront(appTask.id, 0);
                }
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            }
        }
    }

}
