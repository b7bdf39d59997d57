package nl.hj200.carkitstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Starts MonitorService through an intent whose action is the class name, limited to this
		// package, since an implicit service intent is refused.
		Intent monitorService = new Intent(MonitorService.class.getName()).setPackage(context.getPackageName());

		context.startService(monitorService);
	}
}
