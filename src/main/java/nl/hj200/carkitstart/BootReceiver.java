package nl.hj200.carkitstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Starts MonitorService through an implicit intent whose action is the class name.
		Intent startServce = new Intent(MonitorService.class.getName());

		context.startService(startServce);
	}
}
