package com.ralmerel.pdqute.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the background worker again after the device restarts (its manifest filter takes
 * BOOT_COMPLETED). BackgroundWorkerReceiver enables this receiver in setAlarm and disables it in
 * cancelAlarm.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new BackgroundWorkerReceiver().setAlarm(context);
	}
}
