/*
 * Passes power-connected and power-disconnected broadcasts to the ActionManager given at
 * construction, as battery states. Other actions are ignored. Because it has no no-argument
 * constructor, it has to be registered from code rather than declared in the manifest.
 */
package nl.hj200.carkitstart.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.hj200.carkitstart.ActionManager;
import nl.hj200.carkitstart.ActionManager.BatteryState;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    private ActionManager actionManager;

    public BatteryBroadcastReceiver(ActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
            actionManager.setBatteryState(BatteryState.DISCONNECTED);
        else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
            actionManager.setBatteryState(BatteryState.CONNECTED);
    }

}
