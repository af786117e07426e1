/*
 * Turns the sleep timer's alarm broadcast into a launch of RadioActivity, passing on the alarm's
 * message and stamping the time it was received.
 */
package com.garrorel.pcradiq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sleep timer alarm. It brings up RadioActivity with the alarm's message and the time it fired;
 * RadioActivity exits the app when that time is less than a second old.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent activityIntent = new Intent(context, RadioActivity.class);
		// A receiver's context is not an activity, so starting an activity from it needs a new
		// task.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.putExtra("message", intent.getStringExtra("message"));
		activityIntent.putExtra("time", System.currentTimeMillis());
		context.startActivity(activityIntent);
	}
}
