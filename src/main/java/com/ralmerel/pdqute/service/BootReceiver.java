package com.ralmerel.pdqute.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the background worker again after the device restarts. BackgroundWorkerReceiver
 * enables this receiver in setAlarm and disables it in cancelAlarm.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new BackgroundWorkerReceiver().setAlarm(context);
		}
	}
}
