package com.sellevo.packagetracking2.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Routes C2DM broadcasts and the app's own retry alarms.
 */
public class SyncReciever extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// When a new ID is issued the pending intent will signal us with this action
		if("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			handleRegistration(context, intent);
		}
		
		// When C2DM needs to be reattempted, this will cause it
		else if("com.sellevo.packagetracking2.RETRY_C2DM".equals(action)) {
			resendRegistration(context, intent);
		}
		
		// When device needs to be reconnected with Package Tracker
		else if("com.sellevo.packagetracking2.RETRY_ACTIVATION".equals(action)) {
			resendActivation(context);
		}
		
		// Update message from Google C2DM
		else if("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String data = intent.getStringExtra("message");
			
			// If a device is removed from the account, wipe out the account and activation information
			if (data.equals("removed")) {
				// Ends the account link but keeps the C2DM registration ID, unlike an
				// unregistration.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("sync_activated");
				edit.remove("account-uid");
				edit.commit();
			}
			else {
				startSync(context, data);
			}
		}
	}
	
	/**
	 * Handles an incoming influx of data to the app from the C2DM servers.  These can be (1) a C2DM registration ID (2) an error (3) a registration removal notice
	 * @param context
	 * @param intent
	 */
	private void handleRegistration(Context context, Intent intent) {
		String id = intent.getStringExtra("registration_id");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		
		// Registration failed; postpone again
		if (intent.getStringExtra("error") != null) {
			// Checked first, so an error wins over any other extras. The wait doubles after each
			// failure: 1000, 2000, 4000 ms and so on, until a registration or unregistration
			// clears it.
			long waittime = prefs.getLong("c2dm_falloff", 1000);
			backoff(context, waittime);
			waittime *= 2;
			edit.putLong("c2dm_falloff", waittime);
			edit.commit();
		}
		
		// Notification to remove registration
		else if (intent.getStringExtra("unregistered") != null) {
			edit.remove("registration_id");
			edit.remove("sync_activated");
			edit.remove("c2dm_falloff");
			edit.commit();
		}
		
		// This is a registration; save it to SharedPreferences
		else if (id != null) {
			// A success resets the backoff, so the next failure starts at one second again.
			edit.remove("c2dm_falloff");
			edit.commit();
			
			Intent serviceInt = new Intent(context, C2DMRegistration.class);
			serviceInt.setAction("com.sellevo.packagetracking2.C2DMRegistration");
			serviceInt.putExtra("registration_id", id);
			serviceInt.putExtra("retry_activation", false);
			context.startService(serviceInt);
		}
	}
	
	private void resendRegistration(Context context, Intent intent) {
		Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		regIntent.setPackage("com.google.android.gsf");
		// C2DM identifies the app from this PendingIntent; sender names the account that will send
		// messages.
		regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		regIntent.putExtra("sender", "parcel-sender@mail.example");
		context.startService(regIntent);
	}
	
	private void resendActivation(Context context) {
		Intent serviceInt = new Intent(context, C2DMRegistration.class);
		serviceInt.setAction("com.sellevo.packagetracking2.C2DMRegistration");
		serviceInt.putExtra("retry_activation", true);
		context.startService(serviceInt);
	}
	
	private void startSync(Context context, String data) {
		Intent serviceInt = new Intent(context, ServerSync.class);
		serviceInt.setAction("com.sellevo.packagetracking2.C2DMMessage");
		serviceInt.putExtra("message", data);
		context.startService(serviceInt);
	}
	
	/**
	 * Waits a duration of time before sending out a new message
	 * @param context
	 * @param waittime The time to wait (in milliseconds)
	 */
	private void backoff(Context context, long waittime) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent i = new Intent(context, SyncReciever.class);
		i.setAction("com.sellevo.packagetracking2.RETRY_C2DM");
		// Every call uses the same action and request code, so cancel removes a previously
		// scheduled retry and only one stays pending.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		
		mgr.cancel(pi);
		long endTime = System.currentTimeMillis()+waittime;
		mgr.set(AlarmManager.RTC_WAKEUP, endTime, pi);
	}
}
