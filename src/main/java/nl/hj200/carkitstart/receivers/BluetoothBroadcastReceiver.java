/*
 * Reports Bluetooth ACL link connects and disconnects to the ActionManager, keyed by the remote
 * device's address. Actions are matched case-insensitively, and any other action is ignored. It
 * has to be registered from code, since it needs the ActionManager passed to its constructor.
 */
package nl.hj200.carkitstart.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.hj200.carkitstart.ActionManager;
import nl.hj200.carkitstart.ActionManager.BluetoothState;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private ActionManager actionManager;

    public BluetoothBroadcastReceiver(ActionManager actionManager) {
        this.actionManager = actionManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The device extra is read for every broadcast but used only for the two ACL actions.
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(intent.getAction()))
            actionManager.setBluetoothState(device.getAddress(), BluetoothState.CONNECTED);
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction()))
            actionManager.setBluetoothState(device.getAddress(), BluetoothState.DISCONNECTED);
    }

}
