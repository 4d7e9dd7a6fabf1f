package com.sellevo.packagetracking2.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sellevo.trackingapi.HttpConnectionGrabber;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;

/**
 * Saves a newly issued C2DM registration ID and reports the device to the sync server, or repeats
 * that report when the retry alarm fires. A partial wake lock is held from creation until
 * destruction so the CPU stays up during the network call.
 */
public class C2DMRegistration extends Service {
	private Context baseContext;
	private PowerManager.WakeLock wake;
	
	@Override
	public void onCreate() {
		super.onCreate();
		baseContext = getBaseContext();
		
		PowerManager manager = (PowerManager) baseContext.getSystemService(Context.POWER_SERVICE);
		wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Package Tracking C2DM Registration");
    	wake.acquire();
	}
	
    /**
     * Only platforms that use onStart call this. onStartCommand is overridden without calling
     * super, so newer platforms never route through here.
     */
    @Override
    public void onStart(Intent theCaller, int startId) {
		boolean retryactivation = theCaller.getBooleanExtra("retry_activation", false);
		if (!retryactivation) {
        	// This service gets the newly registered ID and saves it in the preferences
        	String id = theCaller.getStringExtra("registration_id");
        	registerID(id);
		}
		else {
			// Unlike onStartCommand, this runs activate on the calling thread.
			activate();
		}
    }
    
    @Override
    public int onStartCommand(Intent theCaller, int flags, int startId) {
    	// Restarted by the system with no intent: there is nothing to register
    	if (theCaller == null) {
    		stopSelf();
    		return START_STICKY;
    	}
    	boolean retryactivation = theCaller.getBooleanExtra("retry_activation", false);
    	if (!retryactivation) {
        	// This service gets the newly registered ID and saves it in the preferences
        	String id = theCaller.getStringExtra("registration_id");
        	registerID(id);
    	}
    	else {
    		// activate runs off the main thread, and the task stops the service when it finishes.
    		new Activate().execute();
    	}
    	return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	wake.release();
    }

	/**
	 * Tells the server the C2DM has been re-registered to the client; also saves it to local preferences
	 * @param newID The new ID
	 */
	private void registerID(String newID) {
		SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		String currentID = theDefaults.getString("registration_id", null);
		
		SharedPreferences.Editor edit = theDefaults.edit();
		
		edit.putString("registration_id", newID);
		
		// oldID is so the server knows to replace the id under an existing account instead of creating a new one
		if (theDefaults.getString("old_id", "").equals("")) {
			// Keeps the first replaced ID: once old_id is non-empty, later re-registrations leave
			// it alone. currentID is null when no ID was stored before.
			edit.putString("old_id", currentID);
		}

		// This must be written before the task starts, because activate reads registration_id and
		// old_id back from preferences.
		edit.commit();
		
		new Activate().execute();
		return;
	}
	
	private void activate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Without a completed activation there is no account to report to, so nothing is sent.
		boolean activated = prefs.getBoolean("sync_activated", false);
		
		// If the sync function has been activated
		if (activated) {
			String currentID = 	prefs.getString("registration_id", "");
			String oldID = prefs.getString("old_id", "");
			String model = Build.MODEL;
			String manufacturer = Build.MANUFACTURER;
			String version_release = Build.VERSION.RELEASE;
			
			CleanerProperties props = new CleanerProperties();
			props.setTranslateSpecialEntities(true);
			props.setTransResCharsToNCR(true);
			props.setOmitComments(true);
			
			String url = "https://api.parcel-sync.example/registerDevice.php";
			String postData = "model=" + Uri.encode(model) + "&manufacturer=" + Uri.encode(manufacturer) + "&version=" + version_release + "&regID=" + currentID + "&oldID=" + oldID;
			HttpURLConnection connection = HttpConnectionGrabber.getConnection(url,postData);
			if (connection == null) {
				// Ten minutes: 10 * 60 * 1000 = 600000 ms until the retry alarm.
				long waittime = 10 * 60 * 1000;
				backoff(baseContext, waittime);
				return;
			}
			
			try {
				// The cleaned document is discarded; only reading the response matters.
				new HtmlCleaner(props).clean(connection.getInputStream());
			} catch (IOException e) {
				// There is an error connecting with the server; try again later with a backoff
				long waittime = 10 * 60 * 1000;
				backoff(baseContext, waittime);
			}
			connection.disconnect();
		}
		
		// If sync had not been activated we don't need to do anything
	}
	
	/**
	 * Tells the server in the background, then stops the service
	 */
	private class Activate extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			activate();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after activate returns, whether or not the server was
			// reached. stopSelf() without an id stops the service even if newer starts arrived.
			stopSelf();
		}
	}
	
	private void backoff(Context context, long waittime) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		
		Intent i = new Intent(context, SyncReciever.class);
		i.setAction("com.sellevo.packagetracking2.RETRY_ACTIVATION");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		
		// Removing any pending retry first leaves at most one activation retry scheduled.
		mgr.cancel(pi);
		long endTime = System.currentTimeMillis()+waittime;
		// RTC_WAKEUP fires even while the device sleeps. The broadcast comes back to SyncReciever
		// as RETRY_ACTIVATION.
		mgr.set(AlarmManager.RTC_WAKEUP, endTime, pi);
	}
}
