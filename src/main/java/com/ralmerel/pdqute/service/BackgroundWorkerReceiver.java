package com.ralmerel.pdqute.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ralmerel.pdqute.Logger;

public class BackgroundWorkerReceiver extends WakefulBroadcastReceiver {

	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	/**
	 * Starts BackgroundWorkerService, holding a wake lock while it starts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(context, BackgroundWorkerService.class));
	}

	/**
	 * Runs this receiver about every 15 minutes from now on, and enables BootReceiver so that the
	 * schedule is set again after a restart.
	 */
	public void setAlarm(Context context) {
		Logger.logInfo("--- setAlarm");

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BackgroundWorkerReceiver.class),
												 PendingIntent.FLAG_IMMUTABLE);
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
									 AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);

		ComponentName receiver = new ComponentName(context, BootReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
									  PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
									  PackageManager.DONT_KILL_APP);
	}

	/**
	 * Cancels the alarm only if alarmMgr has been set, then disables BootReceiver.
	 */
	public void cancelAlarm(Context context) {
		Logger.logInfo("--- cancelAlarm");

		// If the alarm has been set, cancel it.
		if (alarmMgr != null) {
			alarmMgr.cancel(alarmIntent);
		}

		// Disable BootReceiver so that it doesn't automatically restart the
		// alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context, BootReceiver.class);
		PackageManager pm = context.getPackageManager();

		// The disabled state persists until it is enabled again. DONT_KILL_APP keeps the running
		// process alive when the state changes.
		pm.setComponentEnabledSetting(receiver,
									  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
									  PackageManager.DONT_KILL_APP);
	}
}
