/*
 * Shows tracking details for one package number passed in the starting intent, together with its
 * carrier code and optional name. Creation cleans those extras, shows a loading fragment and
 * starts a background query that picks a carrier class by code. The result either swaps in a
 * detail fragment or ends the activity, returning a result code when no details can be shown.
 * Depending on stored preferences, the number is saved to the local numbers database and, when
 * sync is on, posted to a sync server on another background task. Database helpers and the running
 * query are closed or cancelled on pause and stop, then reopened or restarted on resume.
 */
package com.sellevo.packagetracking2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevo.packagetracking2.interfaces.CompanyInterface;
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
import java.util.Date;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;

public class PackageLookup extends FragmentActivity {
	/**
	 * Result code set by failedLoading when no details can be shown; the result intent carries the
	 * carrier code under "carrier".
	 */
	public static final int CARRIER_FAILED = 3;
	
	/**
	 * Values of state: LOADING while the query runs, and INFO_DISPLAY once it ends either way.
	 * onResume, onPause and onStop only restart or cancel the query while state is LOADING.
	 */
	private static int LOADING = 1;
	private static int INFO_DISPLAY = 2;
	
	/**
	 * Copied from the default shared preferences by loadPreferences on create and on every resume.
	 */
	private boolean prefSaveNumbers;
	private boolean prefSaveOnFail;
	private boolean prefActivated;
	private String c2dmID;
	private String number;
	private String company;
	private String name;
	
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			endActivity();
		}
	};
	
	private View.OnClickListener emailClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignored until a shipment has loaded.
			if (shipment != null) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				String subjectpart = "Shipment ";
				// A shipment named Gift gives the subject "Shipment 'Gift' by " plus the company;
				// without a name the number is used instead.
				if (shipment.hasName())
					subjectpart += "'" + shipment.getName() + "'";
				else
					subjectpart += shipment.getNumber();
				i.putExtra(Intent.EXTRA_SUBJECT, subjectpart + " by " + shipment.getCompany());
				String body = "------------------------------------------------------\n";
				body += "          Information about this shipment\n";
				body += "------------------------------------------------------\n";
				body += "Shipping Company: " + shipment.getCompany() + "\n";
				body += "Shipment Number: " + shipment.getNumber() + "\n";
				body += "Last Known Status: " + shipment.getStatus() + "\n";
				body += "Last Known Location: " + shipment.getLastLocation() + "\n" + "\n";
				body += "Sent from Package Tracking on Android\n";
				
				i.putExtra(Intent.EXTRA_TEXT, body);
				// If no app can handle the send intent, startActivity throws and a toast is shown
				// instead.
				try {
					launchActivity(i);
				} catch (ActivityNotFoundException ex) {
				    toastThem("No email client found", Toast.LENGTH_SHORT);
				}
			}
		}
	};
	
	private View.OnClickListener saveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the rename panel prefilled with the current name and binds its buttons; both
			// handlers are detached again when the panel closes.
			editFrame.setVisibility(View.VISIBLE);
			editName.setVisibility(View.VISIBLE);
			editName.setText(name);
			editOK.setOnClickListener(saveOK);
			editCancel.setOnClickListener(saveCancel);
		}
	};
	
	private View.OnClickListener saveOK = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String newName = editName.getText().toString();
			Date curDate = new Date();
			// Writes only when a status is known and the name actually changed; otherwise the
			// panel just closes.
			if (shipment != null && shipment.getStatus() != null && !newName.equals(name)) {
				String addstring;
				// findID returns -1 when this number and carrier are not stored yet, so the row is
				// added; otherwise its name, status, time and location are updated. The flag sent
				// to the sync server follows the same choice.
				if (numberDB.findID(number, company) == -1) {
					numberDB.addPackage(company, number, newName, shipment.getStatus(), curDate.getTime() + "", shipment.lastLocation);
					addstring = "&addnum=true";
				} else {
					numberDB.updatePackage(company, number, newName, shipment.getStatus(), curDate.getTime() + "", shipment.lastLocation);
					addstring = "&updatename=true";
				}
				if (prefActivated) {
					// Name and status are URI-encoded so spaces or symbols do not break the form
					// data; the registration id, carrier code and number are sent as stored.
					String postData = "regID=" + c2dmID + addstring + "&companycode=" + company + "&number=" + number + "&name=" + Uri.encode(newName) + "&status=" + Uri.encode(shipment.getStatus());
					new ShipmentSync().execute(postData);
				}
				detailFragment.updateName(newName);
				toastThem("Number saved", Toast.LENGTH_SHORT);
			}
			// Closing clears the text and tag and detaches both buttons, exactly as saveCancel
			// does.
			editFrame.setVisibility(View.GONE);
			editName.setText("");
			editName.setTag(null);
			editName.setVisibility(View.GONE);
			editOK.setOnClickListener(null);
			editCancel.setOnClickListener(null);
		}
	};
	
	private View.OnClickListener saveCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editFrame.setVisibility(View.GONE);
			editName.setText("");
			editName.setTag(null);
			editName.setVisibility(View.GONE);
			editOK.setOnClickListener(null);
			editCancel.setOnClickListener(null);
		}
	};
	
	private int state;
	/**
	 * Set by finishLoading to the last loaded shipment; being static, it is shared by every
	 * instance of this activity.
	 */
	public static Shipment shipment;
	
	private FrameLayout info;
	private PackageDisplay detailFragment;
	private FragmentManager manager;
	private Context baseContext;
	private NumbersInterface numberDB;
	private CompanyInterface companyDB;
	/**
	 * Null once the lookup has finished, so onStop and onPause check for null before cancelling.
	 */
	private AsyncTask<Shipment.Short, Void, Shipment> asyncQuery;
	
	private ImageButton back, email, save;
	private TextView greeting;
	
	private FrameLayout editFrame;
	private EditText editName;
	private Button editOK;
	private Button editCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseContext = getBaseContext();
		connectDatabases();
		loadPreferences();
		initComponents();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate; connectDatabases closes any open helpers first,
		// so connecting twice only replaces them.
		connectDatabases();
		loadPreferences();
		// A cancelled task cannot be resumed, so a new query is started from the stored carrier,
		// name and number.
		if (state == LOADING && asyncQuery.isCancelled())
			asyncQuery = new QueryPackage().execute(new Shipment.Short(companyDB.getFullName(company), company, name, number, ""));
	}

	@Override
	public void onStop() {
		super.onStop();
		disconnectDatabases();
		// Both onPause and onStop cancel the query; a second cancel on an already cancelled task
		// has no further effect.
		if (state == LOADING && asyncQuery != null)
			asyncQuery.cancel(true);
	}
	
	public void onPause() {
		super.onPause();
		disconnectDatabases();
		if (state == LOADING && asyncQuery != null)
			asyncQuery.cancel(true);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void connectDatabases() {
		disconnectDatabases();
		companyDB = new CompanyInterface(baseContext);
		numberDB = new NumbersInterface(baseContext);
	}
	
	private void disconnectDatabases() {
		// Each helper is closed only if open and then set to null, which is how saveNumber knows
		// it must reconnect.
		if (companyDB != null) {
			companyDB.close();
			companyDB = null;
		}
			
		if (numberDB != null) {
			numberDB.close();
			numberDB = null;
		}
	}

	private void loadPreferences() {
		SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(baseContext);
		// Sync is off by default, while saving numbers, including failed ones, is on by default.
		prefActivated = theDefaults.getBoolean("sync_activated", false);
		c2dmID = theDefaults.getString("registration_id", "");
		prefSaveOnFail = theDefaults.getBoolean("save_invalid_numbers", true);
		prefSaveNumbers = theDefaults.getBoolean("autosave_track_numbers", true);
	}

	private void initComponents() {
		setContentView(R.layout.package_details);

		state = LOADING;
		//Get saved variables from intent if starting
		Intent starter = getIntent();
		// Extras are cleaned before use; a missing name becomes empty so later equals checks can
		// rely on a non-null string.
		number = cleanData(starter.getStringExtra("number"));
		company = cleanData(starter.getStringExtra("company"));
		name = cleanData(starter.getStringExtra("name"));
		
		if (name == null)
			name = "";
		Shipment.Short thePackage = new Shipment.Short(companyDB.getFullName(company), company, name, number, "");

		save = (ImageButton)findViewById(R.id.details_actionbar_save);
		save.setOnClickListener(saveClick);
		// Save and email stay hidden until finishLoading has a shipment to act on.
		save.setVisibility(View.GONE);

		email = (ImageButton)findViewById(R.id.details_actionbar_email);
		email.setOnClickListener(emailClick);
		email.setVisibility(View.GONE);
		
		back = (ImageButton)findViewById(R.id.details_actionbar_back);
		back.setOnClickListener(backClick);
		
		greeting = (TextView)findViewById(R.id.details_actionbar_greeting);
		greeting.setOnClickListener(backClick);
		
		editFrame = (FrameLayout)findViewById(R.id.details_edit_frame);
		editFrame.setVisibility(View.GONE);
		
		editName = (EditText)findViewById(R.id.details_edit_name);
		editName.setVisibility(View.GONE);
		
		editOK = (Button)findViewById(R.id.details_edit_ok);
		editCancel = (Button)findViewById(R.id.details_edit_cancel);
		
		info = (FrameLayout)findViewById(R.id.details_fragment_frame);
		// The frame is centered while the loading fragment shows; finishLoading sets gravity back
		// to 0 for the details.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)info.getLayoutParams();
		params.gravity = Gravity.CENTER;
		info.setLayoutParams(params);
		
		manager = getSupportFragmentManager();
		
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		LoadingDisplay loadingFragment = new LoadingDisplay();
		fragmentTransaction.add(R.id.details_fragment_frame, loadingFragment, "loading-display");
		fragmentTransaction.commit();
		
		asyncQuery = new QueryPackage().execute(thePackage);
	}

	/**
	 * Runs on the UI thread with the query result when no exception occurred. A null result, such
	 * as for a carrier code that no branch matches, counts as a failure.
	 */
	private void finishLoading(Shipment aShipment) {
		// With autosave on, a success is always saved, while a failure is saved only when saving
		// failed numbers is also on. Any failure then ends through failedLoading as serious.
		boolean failed = false;
		
		if (aShipment == null)
			failed = true;
		else {
			shipment = aShipment;
			
			save.setVisibility(View.VISIBLE);
			email.setVisibility(View.VISIBLE);
			
			// A name given by the caller overrides whatever the carrier returned.
			if (!name.equals(""))
				shipment.setName(name);
			
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)info.getLayoutParams();
			params.gravity = 0;
			info.setLayoutParams(params);

			if (shipment != null) {
				try {
					FragmentTransaction fragmentTransaction = manager.beginTransaction();
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					detailFragment = new PackageDisplay(shipment, baseContext, companyDB);
					fragmentTransaction.replace(R.id.details_fragment_frame, detailFragment, "package-display");
					fragmentTransaction.commit();
					state = INFO_DISPLAY;
					asyncQuery = null;
				} catch (Exception e) {
					failed = true;
				}
			} else 
				failed = true;
		}
		
		//Save number if marked
		if (prefSaveNumbers && (prefSaveOnFail && failed || !failed))
			saveNumber(failed);
		
		//Failed stuff
		if (failed)
			failedLoading("Serious Problem", true);
	}
	
	/**
	 * Serious failures return CARRIER_FAILED with the carrier code to the caller; other failures
	 * only toast the reason and finish with no result set.
	 */
	private void failedLoading(String reason, boolean serious) {
		state = INFO_DISPLAY; //fake out the restart
		asyncQuery = null;
		if (!serious) {
			toastThem(reason, Toast.LENGTH_LONG);
			endActivity();
		} else {
			Intent resultIntent = new Intent();
			resultIntent.addCategory("com.sellevo.packagetracking.PackageLookup");
			resultIntent.putExtra("carrier", company);
			setResult(CARRIER_FAILED, resultIntent);
			endActivity();
		}
	}

	/**
	 * On success the row gets the loaded status, current time and location; on failure it gets the
	 * status "failed" and empty fields. When sync is on, the number is posted too, and the status
	 * is included only on success.
	 */
	private void saveNumber(boolean failed) {
		if (prefSaveNumbers) {
			// Reconnects when called after onPause or onStop has closed the helpers.
			if (numberDB == null)
				connectDatabases();
			Date curDate = new Date();
			if (!failed)
				numberDB.addPackage(company, number, name, shipment.getStatus(), curDate.getTime() + "", shipment.lastLocation);
			else
				numberDB.addPackage(company, number, name, "failed", "", "");

			if (prefActivated) {
				String postData = "regID=" + c2dmID + "&addnum=true&companycode=" + company + "&number=" + number + "&name=" + Uri.encode(name);
				if (!failed)
					postData += "&status=" + Uri.encode(shipment.getStatus());
				new ShipmentSync().execute(postData);
			}
		}
	}
	
	/**
	 * Strips single quotes, backticks and double quotes, turns newlines into spaces and collapses
	 * runs of spaces. For example, "  O'Brien\n  box " becomes "OBrien box". A null extra stays
	 * null.
	 */
	private String cleanData(String dirtyData) {
		if (dirtyData == null)
			return null;
		String cleanData = dirtyData.trim();
		// replaceAll treats each entry as a regular expression, and none of these characters is
		// special there.
		String[] hitList = {"'", "`", "\"" };
		for (String hit : hitList)
			cleanData = cleanData.replaceAll(hit, "");
		return cleanData.trim().replaceAll("\n", " ").replaceAll(" +", " ");
	}

	private void toastThem(String info, int length) {
		Toast alert = Toast.makeText(baseContext, info, length);
		// Shown centered horizontally with a vertical offset of 60.
		alert.setGravity(Gravity.CENTER_HORIZONTAL, 0, 60);
		alert.show();
	}
	
	private void launchActivity(Intent intented) {
		startActivity(intented);
	}
	
    private void endActivity() {
    	finish();
    }
	
	/**
	 * Runs the carrier lookup off the UI thread. failed and failedReason carry an exception from
	 * the background thread to onPostExecute, and stopit lets a cancelled task skip its result.
	 */
	private class QueryPackage extends AsyncTask<Shipment.Short, Void, Shipment> {
		private boolean stopit, failed;
		private String failedReason;
		
		@Override
		protected Shipment doInBackground(Shipment.Short... shorts) {
			String company = shorts[0].getCompanyCode();
			String number = shorts[0].getNumber();
			// An unmatched carrier code leaves this null without setting failed.
			Shipment shipment = null;
			
			stopit = false;
			failed = false;
			failedReason = "";
			
			try {	
				//Check for type of company
				if (company.equals("abf")){
					ABF abf = new ABF(number);
					shipment = abf.getShipment();
				} else if (company.equals("dhl")) {
					DHL dhl = new DHL(number);
					shipment = dhl.getShipment();
				} else if (company.equals("fedex")) {
					Fedex fedex = new Fedex(number);
					shipment = fedex.getShipment();
				} else if (company.equals("lasership")) {
					LaserShip laser = new LaserShip(number);
					shipment = laser.getShipment();
				} else if (company.equals("ontrac")) {
					OnTrac ontrac = new OnTrac(number);
					shipment = ontrac.getShipment();
				} else if (company.equals("sdn")) {
					SDN sdn = new SDN(number);
					shipment = sdn.getShipment();
				} else if (company.equals("speedee")) {
					SpeeDee speedee = new SpeeDee(number);
					shipment = speedee.getShipment();
				} else if (company.equals("tnt")) {
					TNT tnt = new TNT(number);
					shipment = tnt.getShipment();
				} else if (company.equals("ups")) {
					UPS ups = new UPS(number);
					shipment = ups.getShipment();
				} else if (company.equals("usps")) {
					USPS usps = new USPS(number);
					shipment = usps.getShipment();
				} else if (company.equals("yrcregional")) {
					YRCRegional yrc = new YRCRegional(number);
					shipment = yrc.getShipment();
				}
			} catch (Exception err) {
				// Any exception from a carrier class marks the lookup failed, and its message
				// becomes the toast text.
				failed = true;
				failedReason = err.getMessage();
			}
			
			return shipment;
		}
		
		@Override
		protected void onCancelled() {
			stopit = true;
		}
		
		@Override
		protected void onPostExecute(Shipment shipment) {
			if (!stopit) {
				// This failure is not serious, so the activity toasts and finishes without a
				// result code.
				if (failed) {
					if (prefSaveOnFail)
						saveNumber(true);
					failedLoading(failedReason, false);
				} else
					finishLoading(shipment);
			}
		}
	}
	
	/**
	 * Posts one form-encoded string per execute to the sync server and ignores the outcome.
	 */
	private class ShipmentSync extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... strings) {
			String url = "https://tracker-sync.example/synctrack.php";
			String postData = strings[0];
			// These options only affect how HtmlCleaner parses the discarded reply.
			CleanerProperties props = new CleanerProperties();
			props.setTranslateSpecialEntities(true);
			props.setTransResCharsToNCR(true);
			props.setOmitComments(true);
			HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);
			if (connection != null) {
				try {
					//Read the reply so the request completes; its content is not used
					new HtmlCleaner(props).clean(connection.getInputStream());
				} catch (IOException e) {}
				// Runs even after a read failure, since the IOException is swallowed.
				connection.disconnect();
			}
			return null;
		}
		
	}

}
