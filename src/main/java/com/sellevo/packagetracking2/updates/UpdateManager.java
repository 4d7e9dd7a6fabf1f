package com.sellevo.packagetracking2.updates;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sellevo.packagetracking2.interfaces.NumbersInterface;

/**
 * Starts UpdateService on boot, on its own UPDATE_CHECK alarm, or when the background data setting
 * changes, but only while alerts are enabled. With no active network it schedules a retry alarm
 * instead.
 */
public class UpdateManager extends BroadcastReceiver {

	// Fields
	private static String TAG = "Package Tracking / Update Manager";
	private Context baseContext;
    private String prefAlertInterval;
    private NumbersInterface packageDB;
    private boolean prefAlertStatus;

	/**
	 * The database is opened at the start of every broadcast and closed at the end, so nothing
	 * stays open between broadcasts.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
		// Store context as a field
		baseContext = context; 
		
		// Connect to the database
		connectDatabases();
		
		// Load user preferences
		loadPreferences(context.getApplicationContext());
		
		// Check if alerts are enabled and the broadcast is one that triggers an update check
        if (prefAlertStatus && ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) || "com.sellevo.packagetracking2.UPDATE_CHECK".equals(intent.getAction()) || "android.net.conn.BACKGROUND_DATA_SETTING_CHANGED".equals(intent.getAction()))) {
        	ConnectivityManager connections = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	    NetworkInfo netInfo = connections.getActiveNetworkInfo(); // Holds information of currently active network
    		
    		// A null network means nothing is active, so a retry alarm is set. If a network exists
    		// but background data is off or it is not connected, no alarm is set here.
    		if (netInfo != null) {
	    		// Check if they share data
	    		if (connections.getBackgroundDataSetting()) {
	    			// Check if there is an active connection
	    			if (netInfo.isConnected()) {
			            Intent serviceInt = new Intent(context, UpdateService.class);
			            serviceInt.setAction("com.sellevo.packagetracking2.PackageTrackingService");
			            
			            // Start check
			            context.startService(serviceInt);  
	    			}
	    		} 
    		} else {
		        // Create the alarm and wait for a connection
		        createAlarm();  
    		}	       
        }
        
        // Disconnect from the database
        disconnectDatabases();
	}
	
    // Connects to the database
    private void connectDatabases() {
    	// Disconnect first to close any open databases
		disconnectDatabases(); 
		
    	// Open a connection to the Packages and Shipments Database
    	packageDB = new NumbersInterface(baseContext);
    }
    
    // Disconnects from all database objects
    private void disconnectDatabases() {
    	// Null the database objects if they are not null
    	if (packageDB != null) {
    		// Nulling after close makes repeated disconnects harmless; connectDatabases relies on
    		// this.
    		packageDB.close();
    		packageDB = null;
    	}
    }
    
    private void loadPreferences(Context context) {
    	// Load the default sharedPreferences
    	SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Set local fields
    	prefAlertStatus = theDefaults.getBoolean("enable_package_alerts", true);
    	// Interval in milliseconds, kept as a string; the default 3600000 is one hour. createAlarm
    	// parses it with Long.parseLong, so a non-numeric value throws there.
    	prefAlertInterval = theDefaults.getString("alert_intervals", "3600000");
    }
	
	// Contains the method that creates an Intent to start an Alarm
	private void createAlarm() {
		// Connect to databases
		connectDatabases();
		
		// Check if there are any non delivered packages
        if (packageDB.containsNonDeliveredPackages()) {
        	// Get the AlaramManager
            AlarmManager mgr = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
            
            // Create an Intent to do something
            Intent i = new Intent(baseContext, UpdateManager.class);
            // This action must match the one onReceive accepts, or the alarm would fire without
            // starting a check. Request code 0 with this intent gives the same PendingIntent on
            // every call, so cancel then set leaves only one alarm pending.
            i.setAction("com.sellevo.packagetracking2.UPDATE_CHECK");
            
            // Create a PendingIntent
            PendingIntent pi = PendingIntent.getBroadcast(baseContext, 0, i, 0);
            
            // Cancel any existing alarm first
            mgr.cancel(pi);

            // Capture the current time
            long time = System.currentTimeMillis();
            
            // Add the interval to the time
            long endTime = time + Long.parseLong(prefAlertInterval);
            
            // Set the alarm
            mgr.set(AlarmManager.RTC_WAKEUP, endTime, pi);
        }
	}
}
