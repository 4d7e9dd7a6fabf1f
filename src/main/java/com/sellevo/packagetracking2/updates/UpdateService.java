package com.sellevo.packagetracking2.updates;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sellevo.packagetracking2.Main;
import com.sellevo.packagetracking2.R;
import com.sellevo.packagetracking2.interfaces.NumbersInterface;
import com.sellevo.trackingapi.ABF;
import com.sellevo.trackingapi.DHL;
import com.sellevo.trackingapi.Fedex;
import com.sellevo.trackingapi.HttpConnectionGrabber;
import com.sellevo.trackingapi.LaserShip;
import com.sellevo.trackingapi.OnTrac;
import com.sellevo.trackingapi.SDN;
import com.sellevo.trackingapi.Shipment;
import com.sellevo.trackingapi.SpeeDee;
import com.sellevo.trackingapi.TNT;
import com.sellevo.trackingapi.UPS;
import com.sellevo.trackingapi.USPS;
import com.sellevo.trackingapi.YRCRegional;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;

/**
 * Holds a partial wake lock from onCreate to onDestroy. During that time it fetches carrier
 * updates for every non-delivered package, stores them, notifies the user and optionally syncs. If
 * alerts are enabled, it schedules the next check when it ends.
 */
public class UpdateService extends Service {
    // Inner classes
    /*
     * Asynchronous task to check for shipment updates.  Will return a list of shipments having
     * new updates.
     * 
     */
    private class RunUpdate extends AsyncTask<String, Void, List<Shipment>> {
    	// Fields
    	private boolean stopit;
    	
    	/**
    	 * Runs off the main thread and uses packageDB, which stays open until onDestroy. A company
    	 * code that matches no branch leaves shipment null, so that package is skipped and its
    	 * record is not updated.
    	 */
    	@Override
    	protected List<Shipment> doInBackground(String... arg0) {
    		// Create a List of shipments to return
    		List<Shipment> updatedNDPs = new ArrayList<Shipment>();
    		
    		// Create a List of all non-delivered packages
    		List<Shipment.Short> theNDPs = packageDB.getNonDeliveredPackages();
    		
    		// Date object to hold current date
    		Date curDate = new Date();
    		
    		// Check if there were any packages in the list
    		if (theNDPs != null) {
    			// Loop through the list
    			for (int i = 0; i < theNDPs.size(); i++) {
    				// Parse the package
    				Shipment.Short currentNDP = theNDPs.get(i);
    				
    				// Capture the company code and the number
    				String company = currentNDP.getCompanyCode();
    				String number = currentNDP.getNumber();
    				
    				// Create a reference to shipment
    				Shipment shipment = null;
    				// Any exception from a carrier lookup skips only that package. Its stored
    				// status stays unchanged, so it is checked again on the next run.
    				boolean failed = false;
    				
    				// Any exception while fetching marks the lookup as failed
    				try {
	    				// Based on the company, create the desired class
	    				if (company.equals("abf")) { // ABF
	    					// Create a new ABF instance
	    					ABF abf = new ABF(number);
	    					
	    					// Capture the shipment
	    					shipment = abf.getShipment();
	    				} else if (company.equals("dhl")) { // DHL
	    					// Create a new DHL instance
	    					DHL dhl = new DHL(number);
	    					
	    					// Capture the shipment
	    					shipment = dhl.getShipment();
	    				} else if (company.equals("fedex")) { // Fedex
	    					// Create a new Fedex instance
	    					Fedex fedex = new Fedex(number);
	    					
	    					// Capture the shipment
	    					shipment = fedex.getShipment();
	    				} else if (company.equals("lasership")) { // LaserShip
	    					// Create new LaserShip instance
	    					LaserShip ls = new LaserShip(number);
	    					
	    					// Capture the shipment
	    					shipment = ls.getShipment();
	    				} else if (company.equals("ontrac")) { // OnTrac
	    					// Create new OnTrac instance
	    					OnTrac ot = new OnTrac(number);
	    					
	    					// Capture the shipment
	    					shipment = ot.getShipment();
	    				} else if (company.equals("sdn")) { // SDN
	    					// Create new SDN instance
	    					SDN sdn = new SDN(number);
	    					
	    					// Capture the shipment
	    					shipment = sdn.getShipment();
	    				} else if (company.equals("speedee")) { // SpeeDee
	    					// Create new SpeeDee instance
	    					SpeeDee sd = new SpeeDee(number);
	    					
	    					// Capture the shipment
	    					shipment = sd.getShipment();
	    				} else if (company.equals("tnt")) { // TNT
	    					TNT tnt = new TNT(number);
	    					
	    					// Capture the shipment
	    					shipment = tnt.getShipment();
	    				} else if (company.equals("ups")) { // UPS
	    					// Create a new UPS instance
	    					UPS ups = new UPS(number);
	    					
	    					// Capture the shipment
	    					shipment = ups.getShipment();
	    				} else if (company.equals("usps")) { // USPS
	    					// Create a new USPS instance
	    					USPS usps = new USPS(number);
	    					
	    					// Capture the shipment
	    					shipment = usps.getShipment();
	    				} else if (company.equals("yrcregional")) { // YRCRegional
	    					// Create a new YRCRegional instance
	    					YRCRegional yrc = new YRCRegional(number);
	    					
	    					// Capture the shipment
	    					shipment = yrc.getShipment();
	    				}
    				} catch (Exception e) {
    					failed = true;
    				}
    				
    				// Make sure everything went okay
    				if (!failed && shipment != null && !shipment.getStatus().equals("")) {
    					// Carries the stored name over, so the sync data sent in onPostExecute has
    					// it.
    					shipment.setName(currentNDP.getName());
    					// Tags indicating if the status and location are the same
    					boolean isSameStatus = shipment.getStatus().equals(currentNDP.getStatus());
    					// An empty last location from the carrier counts as unchanged, so a reply
    					// without location does not look like a move. "delivered" alerts only on a
    					// status change to one containing "elivered", which matches both
    					// capitalisations. "location" alerts on a location or status change, and
    					// "all" on any status change. Any other setting never alerts, but the
    					// record is still updated.
    					boolean isSameLocation = true;
    					
    					// Check if Shipment.getLastLocation() returns an empty string
    					if (shipment.getLastLocation().equals("")) {
    						// Skip checking for new location info
    						isSameLocation = true;
    					} else {
    						// Test "new" location against "old" location
        					isSameLocation = shipment.getLastLocation().equals(currentNDP.getLastLocation());
    					}
    					
						// Check the user preferences and only add to list if proper alert option
						if (prefAlertTimes.equals("delivered") && shipment.getStatus().contains("elivered") && !isSameStatus) {
							// Package was delivered
							updatedNDPs.add(shipment);
						} else if (prefAlertTimes.equals("location") && (!isSameLocation || !isSameStatus)) {
							// Location has changed
							updatedNDPs.add(shipment);
						} else if (prefAlertTimes.equals("all") && !isSameStatus) {
							// Status has changed
							updatedNDPs.add(shipment);
						}
    					
    					// Update the database with any new information
    					packageDB.updatePackage(shipment.getCompanyCode(), shipment.getNumber(), currentNDP.getName(), shipment.getStatus(), curDate.getTime() + "", shipment.getLastLocation());
    				}
    			}
    			
    			// Return the list of updated NDPs
    			return updatedNDPs;
    		} else {
    			// Return the empty list
    			return updatedNDPs;
    		}
    	}
        
        // If the task is cancelled then set the flag to true
        @Override
    	protected void onCancelled() {
        	// Remember the cancellation so no notification is sent
        	stopit = true;
    	}
        
        // Send all of the data back to the frontend answering questions
        @Override
    	protected void onPostExecute(List<Shipment> shipments) {
        	// Check stopit just in case and make sure the the list isn't empty
        	if (!stopit && !shipments.isEmpty()) {
        		// Create a list to hold updated numbers
    			ArrayList<String> updatesToSend = new ArrayList<String>();
        		
        		// Populate a list of Shipments and statuses
        		for (int i = 0; i < shipments.size(); i++) {
        			// Share with server and add to numbers for frontend
        			Shipment curNDP = shipments.get(i);
        			
        			// Add to list
        			updatesToSend.add(curNDP.getCompanyCode());
        			// updatesToSend is a flat list of pairs: two shipments give [code1, number1,
        			// code2, number2], size 4.
        			updatesToSend.add(curNDP.getNumber());
        			
        			// Check if user opted to sync
        			if (prefActivated) {
	        			// Construct GET/POST parameters
	        			String postData = "regID=" + c2dmID + "&addnum=true&companycode=" + curNDP.getCompanyCode() + "&number=" + curNDP.getNumber() + "&name=" + Uri.encode(curNDP.hasName() ? curNDP.getName() : "") + "&status=" + Uri.encode(curNDP.getStatus());
	        			
	        			// Send the numbers over and hope the script updates itself
	        			new ShipmentSync().execute(postData);
        			}        				
        		}

    	    	// Load the Default Preferences
    	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	    	
    	    	// Create a notification to update the user and add the list of company codes and numbers
				NotificationManager nm = (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);
            	// Notification id 1 is fixed, so each new notification replaces the previous one
            	// instead of stacking.
            	Notification notification = new Notification();
            	Intent updateIntent = new Intent(baseContext , Main.class);
            	// Marks the activity launch as coming from this notification.
            	updateIntent.putExtra("com.sellevo.packagetracking2.notification", true);
            	
            	// Pass the list of updated company codes
            	updateIntent.putStringArrayListExtra("com.sellevo.packagetracking2.updatesToSend", updatesToSend);
            	
            	PendingIntent soonToHappen = PendingIntent.getActivity(baseContext, 1, updateIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            	
            	// Set notification
            	notification.icon = R.drawable.icon_notify;
            	notification.setLatestEventInfo(baseContext, "Shipment Updates Found", "Select to view update details.", soonToHappen);
            	notification.tickerText = "Shipment updates found.";
            	// DEFAULT_ALL turns on the default sound, vibration and lights.
            	notification.defaults = Notification.DEFAULT_ALL;
				// The ringtone preference is read as a URI string, with "DEFAULT_SOUND" when
				// unset.
				notification.sound = Uri.parse(settings.getString("notification_ringtone", "DEFAULT_SOUND"));
            	
            	// Send notification
            	nm.notify(1, notification);
        	}
        	
        	// Terminate the service
        	terminateService();
    	}
    }
    
    // Posts an updated shipment to the sync server
    private class ShipmentSync extends AsyncTask<String, Void, Void> {
		/**
		 * Only the POST matters here. The response is parsed and thrown away, and failures are
		 * ignored.
		 */
		@Override
		protected Void doInBackground(String... strings) {
			// URL to update script
			String url = "https://api.sync-host.example/synctrack.php";
			
			// Grab the parameters
			String postData = strings[0];
			
			// Cleaner instance
			HtmlCleaner cleaner;
			
			// Cleaner properties
			CleanerProperties props = new CleanerProperties();
			
			// Set some params
			props.setTranslateSpecialEntities(true);
			props.setTransResCharsToNCR(true);
			props.setOmitComments(true);
			
			// URL connection
			HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);

			// Check if null (either could not contact the site or not valid status code)
			if (connection != null) {
				try {
					// Create instance and clean
					cleaner = new HtmlCleaner(props);
					// Reading the stream completes the request. An IOException is ignored, as is
					// any failure inside the cleaner.
					cleaner.clean(connection.getInputStream());
				} catch (IOException e) {
					// We'll just assume it worked
				}
				// Runs whether or not reading failed, so the connection is always released once
				// obtained.
				connection.disconnect();
			}
			
			return null;
		}
    }
    
    // Fields
    private static String TAG = "Package Tracking / Update Service";
    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake while the background
     * task runs.
     */
    private PowerManager.WakeLock wake;
    private Context baseContext;
    private NumbersInterface packageDB;
    private boolean prefAlertStatus;
    private String prefAlertInterval;
    private String prefAlertTimes;
    private boolean prefActivated;
    /**
     * Sent as regID with each sync request.
     */
    private String c2dmID;
    
	/**
	 * All work starts here rather than per start request. A startService call while an instance is
	 * running does not begin a second check.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Demand a baseContext for my other methods
		baseContext = getBaseContext();
		
		// Setup the WakeLock
		PowerManager pm = (PowerManager)baseContext.getSystemService(Context.POWER_SERVICE);
		this.wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		// Acquire the WakeLock
		wake.acquire();
		
		// Load my Preferences
		loadPreferences(baseContext);
		
		// Check if anything is going on
		ConnectivityManager connection = (ConnectivityManager) baseContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connection.getActiveNetworkInfo();
		
		// Without an active network the database is never opened, and the null packageDB below
		// ends the service.
		if (netInfo != null) {
			// Check if they share data
    		if (connection.getBackgroundDataSetting()) {
    			// Check if there is an active connection
    			if (netInfo.isConnected()) {
					// Connect to the Database
					connectDatabases();
					
					// Run the check
					runUpdateCheck();    				
    			}
    		}
		}
		
		// Nothing was checked without a connection, so end the service
		if (packageDB == null) {
			// A null packageDB means no check was started. When a check is started but finds no
			// packages, runUpdateCheck stops the service itself.
			terminateService();
		}
	}
	
	/**
	 * Start requests add no work; the check is begun once in onCreate.
	 */
	public void onStart(Intent theCaller) {
		super.onStart(theCaller, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Handles shutdowns by restarting Alarm
		if (prefAlertStatus) {
			// Reschedules after every run, so checks keep repeating while alerts are on and
			// packages remain undelivered. This must come before disconnectDatabases, because
			// createAlarm reopens the database.
			createAlarm();
		}
		
		// Disconnect from the database
		disconnectDatabases();
		
		// Release the wakelock
		if (this.wake != null) {
			// Pairs with the acquire in onCreate.
			this.wake.release();			
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
	
	// Loads the users preferences
	private void loadPreferences(Context context) {
		// Load the default sharedPreferences
    	SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Set local fields
    	prefAlertStatus = theDefaults.getBoolean("enable_package_alerts", true);
    	prefAlertInterval = theDefaults.getString("alert_intervals", "3600000");
    	// Expected values are "delivered", "location" and "all"; any other value means no alerts.
    	prefAlertTimes = theDefaults.getString("alert_times", "all");
    	// Sync requests are only sent when this is true.
    	prefActivated = theDefaults.getBoolean("sync_activated", false);
    	c2dmID = theDefaults.getString("registration_id", "");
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
    		packageDB.close();
    		packageDB = null;
    	}
    }
    
    // Runs start method for RunUpdate
    private void runUpdateCheck() {
		// Check for nonDelivered packages
		if (packageDB.containsNonDeliveredPackages()) {
			// Execute RunUpdate
    		new RunUpdate().execute();
		} else {
			// Terminate the service
			stopSelf();
		}
    }
    
    // Contains commands to fire prior to terminating the service
    private void terminateService() {
		// Well they are none so lets call stopSelf()
		stopSelf();
    }
	
	// Contains the method that creates an Intent to start an Alarm
	private void createAlarm() {
		// Connect to database
		connectDatabases();
		
		// Check if there are any non delivered packages
        if (packageDB.containsNonDeliveredPackages()) {
        	// Get the AlaramManager
            AlarmManager mgr = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
            
            // Create an Intent to do something
            Intent i = new Intent(baseContext, UpdateManager.class);
            // Same action, request code and target as UpdateManager's alarm, so each class cancels
            // or replaces the other's pending alarm.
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
