package com.sellevo.packagetracking2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sellevo.packagetracking2.adapters.CompanySpinnerAdapter;
import com.sellevo.packagetracking2.adapters.SavedNumberAdapter;
import com.sellevo.packagetracking2.interfaces.CompanyInterface;
import com.sellevo.packagetracking2.interfaces.NumbersInterface;
import com.sellevo.packagetracking2.updates.UpdateManager;
import com.sellevo.trackingapi.HttpConnectionGrabber;
import com.sellevo.trackingapi.Shipment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the implementation for the main looking screen of this app.
 *
 */
public class Main extends Activity {
	/** Requests */
	private static int RUN_TRACK = 1;
	
	/** Application Views */
	private static int PACKAGE_LIST = 1;
	private static int ADD_PACKAGE = 2;
	private static int EDIT_PACKAGES = 3;
	private static int DELETE_PACKAGES = 4;
	private static int EDIT_NAME = 5;
	private static int UPDATING = 6;
	
	/** Application Fields */
	private boolean prefActivated;
	private boolean prefFirstRun;
	private boolean prefFirstRunEver;
	/**
	 * Used as a preference key, not only as a label.
	 */
	private final String VERSION_FIRST_RUN = "2.4.5";
	private boolean prefAlertStatus;
	private String prefAlertInterval;
	private boolean prefDeleteDelivered;
	private boolean prefCanSync;
	private String c2dmID;
	private Context baseContext;
	private Activity baseActivity;
	private CompanyInterface companyDB;
	private NumbersInterface packageDB;
	
	/**
	 * Holds one of the view constants. DELETE_PACKAGES and EDIT_NAME mean a popup or dialog is
	 * open and other actions are blocked.
	 */
	private int currentView;
	private String properGreeting;
	private final String TAG = "Package Tracking / Main";
	/**
	 * Kept so onStop can cancel a running sync.
	 */
	private AsyncTask<String, Void, Integer> asyncUpdate;
	
	/** Application Views */
	private ViewFlipper mainFlipper;
	private FrameLayout editFrame;
	private FrameLayout popupFrame;
	
	/** Application Controls */
	private TextView greetingText;
	private ImageButton addButton;
	private ImageButton editButton;
	private ImageButton backButton;
	private ImageButton settingsButton;
	private ImageButton barcodeButton;
	private ImageButton pasteButton;
	private ImageButton editNameButton;
	private ImageButton deleteButton;
	private ImageButton syncButton;
	private ListView packageList;
	private Spinner companySpinner;
	private EditText packageNumber;
	private EditText packageName;
	private EditText editName;
	private SavedNumberAdapter packageAdapter;
	private CompanySpinnerAdapter companyAdapter;
	private Button editOK;
	private Button editCancel;
	private Button addShipment;
	private Button popupYes;
	private Button popupNo;
	private TextView popupText1;
	private TextView popupText2;
	
	/** Scanning Fields */
	private boolean scanResult;
	private String scannedTrack;
	
	/** Error Fields */
	private String failedCarrier;
	private boolean fromCreate;
	
	@Override
	/**
	 * Called when application is first created.
	 */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseContext = this.getBaseContext();
        baseActivity = this;
        
        //used to skip reinitializing objects when coming back from app switching
        fromCreate = true;
        
        //load preferences
        loadPreferences();
        
        //connect to both databases
        connectDatabases();
        
        //rebuild the company list on the first run of this version
        if(prefFirstRun){
        	// Runs before initComponents so the spinner is built from the rebuilt list.
        	companyDB.companyRebuild();
        }
        
        //delete items from the database that are marked as delivered
    	if(prefDeleteDelivered){
    		// Pruning happens before initComponents so the list never shows the removed items.
    		// Each removed item then gets its own sync task; a null result sends nothing.
    		List<Shipment.Short> deleted = packageDB.pruneDeliveredShipments();
    		if(prefActivated && deleted!=null){
    			for(Shipment.Short delete: deleted){
    				new ShipmentSync().execute("regID="+this.c2dmID+"&companycode="+delete.getCompanyCode()+"&number="+delete.getNumber()+"&deletenum=true");
    			}
    		}
    	}
        
        //initialize components
        initComponents();
        
        //load the scanned package number if we scanned a new one.
        if(this.scanResult){
        	loadScannedNumber();
        }
    }
	
	@Override
	/**
	 * Called when the application is opened.
	 */
	public void onResume(){
		super.onResume();
		
		//load everything, every time we come back unless when calling onCreate
		if(!this.fromCreate){
			loadPreferences();
	        connectDatabases();
	        // setContentView inside initComponents replaces every view, so all control fields and
	        // listeners are refreshed here.
	        initComponents();
		}
		
        //load the scanned package number if we scanned a new one.
        if(this.scanResult){
        	loadScannedNumber();
        }
        
        //check for a pending error
        if(failedCarrier != null && !failedCarrier.equals("")){
        	this.popupFrame.setVisibility(View.VISIBLE);
        	popupText1.setText("I am sorry but it looks like the script to get tracking information for that company is broken, would it be okay to report this error to my servers so that I may fix it?");
        	popupText2.setText("Only the carrier name will be sent, no personal information will be sent.");
        	// popupYes is shared with the delete and tutorial popups, so its listener is set each
        	// time one is shown.
        	popupYes.setOnClickListener(sendError);
        }
        
        // Cleared so every later resume rebuilds everything.
        fromCreate = false;
	}
	
	@Override
	/**
	 * Called when application is stopped.
	 */
	public void onStop(){
		super.onStop();
		
		// Cancelled before disconnectDatabases, because RunUpdate writes to packageDB from its
		// background thread.
		if(asyncUpdate != null){
			asyncUpdate.cancel(true);
		}
		
		//we want to create a service alarm for later
		if(prefAlertStatus){
			this.createServiceAlarm();
		}
		
		// Runs after createServiceAlarm, which opens its own connections; this closes them again.
		disconnectDatabases();
	}
	
	@Override
	/**
	 * Called when the screen config is changed while running.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Connects to local databases.
	 */
	private void connectDatabases(){
		//verify both are closed before allowing us to reopen
		disconnectDatabases();
		
		//connect our company interface
		companyDB = new CompanyInterface(this.baseContext);
		
		//connect our package interface
		packageDB = new NumbersInterface(this.baseContext);
	}
	
	/**
	 * Disconnects from local databases.
	 */
	private void disconnectDatabases(){
		if(companyDB != null){
			companyDB.close();
			// Nulling after close makes a second disconnect a no-op.
			companyDB = null;
		}
		
		if(packageDB != null){
			packageDB.close();
			packageDB = null;
		}
	}
	
	@Override
	/**
	 * Manages the back key for the views that need it. Anything else
	 * defaults to super.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Only the first press is handled here. Auto-repeat events go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(currentView == ADD_PACKAGE){
				showMainScreen();
			}else if(currentView == EDIT_PACKAGES){
				this.addButton.setVisibility(View.VISIBLE);
				this.editButton.setVisibility(View.VISIBLE);
				if(this.prefCanSync){
					this.syncButton.setVisibility(View.VISIBLE);
				}
				this.settingsButton.setVisibility(View.VISIBLE);
				this.editNameButton.setVisibility(View.GONE);
				this.deleteButton.setVisibility(View.GONE);
				this.backButton.setVisibility(View.GONE);
				this.greetingText.setText("Packages");
				this.greetingText.setOnClickListener(null);
				// Alpha 0 makes the bar background fully transparent.
				this.greetingText.setBackgroundColor(Color.argb(0, 51, 51, 51));
				// The list is reset after the mode toggle so every row is redrawn in the new mode.
				packageAdapter.toggleEditMode();
				packageList.setAdapter(packageAdapter);
				currentView = PACKAGE_LIST;
			}else if(currentView == DELETE_PACKAGES){
				//swallow the key while the delete popup is showing
			}else{
				// Other views, including the main list, hand back to the system.
				return super.onKeyDown(keyCode, event);
			}
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
	
		return result;
	}
	
	/**
	 * Loads our preferences from the shared preferences, using the default
	 * if no value is supplied.
	 */
	private void loadPreferences(){
		//lets grab the preferences we need
		SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(baseContext);
		prefAlertStatus = theDefaults.getBoolean("enable_package_alerts", true);
		prefAlertInterval = theDefaults.getString("alert_intervals", "3600000");
		// The version string is itself the preference key. Changing VERSION_FIRST_RUN makes the
		// next launch count as a first run, so the company list is rebuilt once.
		prefFirstRun = theDefaults.getBoolean(this.VERSION_FIRST_RUN, true);
		prefFirstRunEver = theDefaults.getBoolean("first_run_ever", true);
		prefActivated = theDefaults.getBoolean("sync_activated", false);
		prefDeleteDelivered = theDefaults.getBoolean("delete_delivered_items", false);
		c2dmID = theDefaults.getString("registration_id", "");
		
		//Here, we are checking the OS version. Sync is only offered
		//on 2.2 or higher, older phones cant use the service
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			//phone is 2.2 or higher, sync is allowed
			prefCanSync = true;
		}else{
			//the sync button will be hidden
			prefCanSync = false;
		}

		//we should set the first run preferences to false now.
		SharedPreferences.Editor editor = theDefaults.edit();
		// Both flags are written false on every load. prefFirstRun is true only on the first load
		// after the key changes, and resumes after that read false.
		editor.putBoolean(this.VERSION_FIRST_RUN, false);
		editor.putBoolean("first_run_ever", false);
		editor.commit();
	}
	
	/**
	 * Initializes the components of this screen, this is separated
	 * into a different function so that we can run this code every
	 * time the activity becomes active.
	 */
	private void initComponents(){
		//build our view
		setContentView(R.layout.main);
		// A fresh layout shows the flipper's first child, so the tracked view is reset to match.
		currentView = this.PACKAGE_LIST;
		
		//find our controls set their listeners.
		this.greetingText = (TextView)findViewById(R.id.main_actionbar_greeting);
		
		this.addButton = (ImageButton)findViewById(R.id.main_actionbar_add);
		this.addButton.setOnClickListener(addClick);
		this.editButton = (ImageButton)findViewById(R.id.main_actionbar_edit);
		this.editButton.setOnClickListener(editClick);
		this.syncButton = (ImageButton)findViewById(R.id.main_actionbar_sync);
		this.syncButton.setOnClickListener(syncClick);
		if(!prefCanSync){
			this.syncButton.setVisibility(View.GONE);
		}
		this.settingsButton = (ImageButton)findViewById(R.id.main_actionbar_settings);
		this.settingsButton.setOnClickListener(launchPreferences);
		this.backButton = (ImageButton)findViewById(R.id.main_actionbar_back);
		this.backButton.setOnClickListener(backClick);
		this.barcodeButton = (ImageButton)findViewById(R.id.main_actionbar_barcode);
		this.barcodeButton.setOnClickListener(barcodeClick);
		this.pasteButton = (ImageButton)findViewById(R.id.main_actionbar_paste);
		this.pasteButton.setOnClickListener(pasteClick);
		this.editNameButton = (ImageButton)findViewById(R.id.main_actionbar_edit_name);
		this.editNameButton.setOnClickListener(this.editNameClicked);
		this.deleteButton = (ImageButton)findViewById(R.id.main_actionbar_delete);
		this.deleteButton.setOnClickListener(this.deleteClicked);
		
		this.mainFlipper = (ViewFlipper)findViewById(R.id.main_flipper);
		
		this.packageList = (ListView)findViewById(R.id.main_package_list);
		//here we are going to check if anything is sending us something via an intent
		Intent sendingIntent = this.getIntent();
		List<Shipment.Short> updatedPackages = new ArrayList<Shipment.Short>();
		if(sendingIntent.getBooleanExtra("com.sellevo.packagetracking2.notification", false)){
			NotificationManager notificationManager = (NotificationManager)getApplication().getSystemService(this.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			
			List<String> updatedStrings = sendingIntent.getStringArrayListExtra("com.sellevo.packagetracking2.updatesToSend");
			// The extra holds flat pairs, read two at a time and passed in order to getPackage. An
			// odd-length list throws on the last i+1, and a missing extra throws on size().
			for(int i=0;i<updatedStrings.size();i+=2){
				Shipment.Short anUpdate = this.packageDB.convertQueryResultsToShorts(this.packageDB.getPackage(updatedStrings.get(i), updatedStrings.get(i+1)));
				if(anUpdate != null){
					updatedPackages.add(anUpdate);
				}
			}
		}
		
		//clear these extras so the intent loop doesnt happen if we
		//press the back button.
		sendingIntent.removeExtra("com.sellevo.packagetracking2.updatesToSend");
		sendingIntent.removeExtra("com.sellevo.packagetracking2.notification");
		
		//use our database to create the packages list
		this.packageAdapter = new SavedNumberAdapter(this, this.packageDB.queryAllShorts(this.companyDB), this.companyDB);
		//if there are any notifications, apply them to the view until
		//the view is refreshed
		if(!updatedPackages.isEmpty()){
			this.packageAdapter.applyUpdatedView(updatedPackages);
		}
		this.packageList.setAdapter(this.packageAdapter);
		this.packageList.setOnItemClickListener(packageClicked);
		
		this.companySpinner = (Spinner)findViewById(R.id.main_add_carrier_spinner);
		//use our company database to create the company spinner
		this.companyAdapter = new CompanySpinnerAdapter(this, this.companyDB.queryAll());
		this.companySpinner.setAdapter(this.companyAdapter);
		
		this.packageNumber = (EditText)findViewById(R.id.main_add_number_edit);
		this.packageName = (EditText)findViewById(R.id.main_add_name_edit);
		
		this.addShipment = (Button)findViewById(R.id.main_add_track);
		this.addShipment.setOnClickListener(this.trackClicked);
		
		this.popupFrame = (FrameLayout)findViewById(R.id.main_popup_frame);
		this.popupText1 = (TextView)findViewById(R.id.main_popup_desc1);
		this.popupText2 = (TextView)findViewById(R.id.main_popup_desc2);
		this.popupYes = (Button)findViewById(R.id.main_popup_yes);
		this.popupNo = (Button)findViewById(R.id.main_popup_no);
		this.popupNo.setOnClickListener(closeError);
		
		this.editFrame = (FrameLayout)findViewById(R.id.main_edit_frame);
		this.editOK = (Button)findViewById(R.id.main_edit_ok);
		this.editCancel = (Button)findViewById(R.id.main_edit_cancel);
		this.editName = (EditText)findViewById(R.id.main_edit_name);
		// Hidden until a single package is picked for renaming.
		this.editName.setVisibility(View.GONE);
		
		//we calculate the greeting we will need in this hour
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hours 18 to 23 give evening, 12 to 17 afternoon, and 0 to 11 morning.
		if ( hour >= 18 ) {
			properGreeting = "Good Evening!";
		} else if ( hour >= 12 ) {
			properGreeting = "Good Afternoon!";
		}else{
			properGreeting = "Good Morning!";
		}
		this.greetingText.setText("Packages");
		
		// The tour offer appears only on the very first load ever, because the flag is written
		// false in loadPreferences.
		if(this.prefFirstRunEver){
			popupFrame.setVisibility(View.VISIBLE);
	    	popupText1.setText("Welcome to the new UI. A lot has changed would you like a quick tour?");
	    	popupText2.setVisibility(View.GONE);
	    	popupYes.setOnClickListener(this.tutorialShow);
		}
	}
	
	/**
	 * Sets all of the information from a scan onto screen.
	 */
	private void loadScannedNumber(){
		//set the tracking number
    	this.packageNumber.setText(this.scannedTrack);
    	
    	//reset the variables
    	this.scanResult = false;
    	// Reset so a later resume does not load the same number again.
    	this.scannedTrack = "";
    	
    	//show the Add Package Layout
    	showAddPackage();
	}

	private void showMainScreen(){
		currentView = this.PACKAGE_LIST;
    	this.switchActionBar();
		mainFlipper.setInAnimation(inFromRightAnimation());
        mainFlipper.setOutAnimation(outToLeftAnimation());
        // showNext and showPrevious step one child and wrap at the ends, so the screen reached
        // depends on the child order in the layout. The sync view relies on this too.
        mainFlipper.showPrevious();
	}
	
    private void showAddPackage(){
    	currentView = this.ADD_PACKAGE;
    	this.switchActionBar();
        mainFlipper.setInAnimation(inFromLeftAnimation());
        mainFlipper.setOutAnimation(outToRightAnimation());
        mainFlipper.showNext();
    }
    
    @Override
    /**
     * Called when a scan is finished or we are returning from another activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	//first, we are going to check to see if we have some data
    	//that was returned from the ZXing application
    	IntentResult results = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	// parseActivityResult gives null for results not coming from the scanner.
    	if(results!=null){
    		//this means we have a result. lets grab it
    		String scannedText = results.getContents();
    		if(scannedText!=null && !scannedText.equals("")){
    			//we have a scanned package number
    			this.scanResult = true;
    			this.scannedTrack = scannedText;
    		}
    	}
    	
    	//check for an error
    	if(resultCode == PackageLookup.CARRIER_FAILED){
    		//get the carrier that failed
    		failedCarrier = data.getStringExtra("carrier");
    	}
    }
    
    public void switchActionBar(){
    	//change things in the action bar
    	if(this.currentView == PACKAGE_LIST){
    		//show all buttons that dont have an action tied to them when launching,
    		//unless we disabled it
    		this.addButton.setVisibility(View.VISIBLE);
    		this.editButton.setVisibility(View.VISIBLE);
    		//failsafe
    		if(this.prefCanSync){
    			this.syncButton.setVisibility(View.VISIBLE);
    		}
    		this.settingsButton.setVisibility(View.VISIBLE);
    		//hide anything with actions
    		this.barcodeButton.setVisibility(View.GONE);
    		this.pasteButton.setVisibility(View.GONE);
    		this.backButton.setVisibility(View.GONE);
    		this.editNameButton.setVisibility(View.GONE);
    		this.deleteButton.setVisibility(View.GONE);
    		//set the page title and attach any actions
    		this.greetingText.setText("Packages");
    		this.greetingText.setOnClickListener(null);
    		this.greetingText.setBackgroundColor(Color.argb(0, 51, 51, 51));
    	}else if(this.currentView == ADD_PACKAGE){
    		this.addButton.setVisibility(View.GONE);
    		this.editButton.setVisibility(View.GONE);
    		this.syncButton.setVisibility(View.GONE);
    		this.settingsButton.setVisibility(View.GONE);
    		this.barcodeButton.setVisibility(View.VISIBLE);
    		this.pasteButton.setVisibility(View.VISIBLE);
    		this.editNameButton.setVisibility(View.GONE);
    		this.deleteButton.setVisibility(View.GONE);
    		this.backButton.setVisibility(View.VISIBLE);
    		this.greetingText.setText("Back");
    		this.greetingText.setOnClickListener(backClick);
    		this.greetingText.setBackgroundResource(R.drawable.actionbar_button);
    	}else if(this.currentView == EDIT_PACKAGES){
    		this.addButton.setVisibility(View.GONE);
    		this.editButton.setVisibility(View.GONE);
    		this.syncButton.setVisibility(View.GONE);
    		this.settingsButton.setVisibility(View.GONE);
    		this.barcodeButton.setVisibility(View.GONE);
    		this.pasteButton.setVisibility(View.GONE);
    		this.editNameButton.setVisibility(View.VISIBLE);
    		this.deleteButton.setVisibility(View.VISIBLE);
    		this.backButton.setVisibility(View.VISIBLE);
    		this.greetingText.setText("Back");
    		this.greetingText.setOnClickListener(backClick);
    		this.greetingText.setBackgroundResource(R.drawable.actionbar_button);
    	}else if(this.currentView == UPDATING){
    		this.addButton.setVisibility(View.GONE);
    		this.editButton.setVisibility(View.GONE);
    		this.syncButton.setVisibility(View.GONE);
    		this.settingsButton.setVisibility(View.GONE);
    		this.greetingText.setText("Running Sync");
    		this.barcodeButton.setVisibility(View.GONE);
    		this.pasteButton.setVisibility(View.GONE);
    		this.editNameButton.setVisibility(View.GONE);
    		this.deleteButton.setVisibility(View.GONE);
    		this.backButton.setVisibility(View.GONE);
    		this.greetingText.setOnClickListener(null);
    	}
    }
    
	private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(250);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(250);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(250);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(250);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	/**
	 * Removes quotes, newlines and repeated spaces from the entered text.
	 * @param dirtyData
	 * @return the cleaned text
	 */
	private String cleanData(String dirtyData){
		// Example: "  a'b\n  c " becomes "ab\n  c" without quotes, then "ab   c", then "ab c".
		// Only \n is turned into a space; tabs and carriage returns stay.
		String cleanData = dirtyData.trim();
		String[] hitList = {"'", "`", "\""};
		
		for(String hit: hitList){
			// replaceAll takes a regex, and none of these three characters has a special meaning
			// in one.
			cleanData = cleanData.replaceAll(hit, "");
		}
		
		cleanData = cleanData.trim().replaceAll("\n", " ").replaceAll(" +", " ");
		
		return cleanData;
	}
	
	private void launchActivity(Intent intented, boolean track){
		// Tracking uses a result request so a carrier failure from PackageLookup reaches
		// onActivityResult.
		if(track){
			startActivityForResult(intented, RUN_TRACK);
		}else{
			startActivity(intented);	
		}
	}
	
	private void toastThem(String info, int length){
		Toast alert = Toast.makeText(this.baseContext, info, length);
		// Centered horizontally, 60 pixels down from the top.
		alert.setGravity(Gravity.CENTER_HORIZONTAL, 0, 60);
		alert.show();
	}
	
	private void createServiceAlarm(){
		//first, lets check to verify we have some active non-delivered packages, no need to create a service if not
		this.connectDatabases();
		if(this.packageDB.containsNonDeliveredPackages()){
			//ok, get the alarm manager
			AlarmManager mgr=(AlarmManager)this.baseContext.getSystemService(Context.ALARM_SERVICE);
        	Intent i=new Intent(this.baseContext, UpdateManager.class);
        	i.setAction("com.sellevo.packagetracking2.UPDATE_CHECK");
        	// Request code 0 and the same action give an equal PendingIntent each time, so cancel
        	// removes any earlier alarm. At most one stays pending.
        	PendingIntent pi=PendingIntent.getBroadcast(this.baseContext, 0, i, 0);
        	mgr.cancel(pi);
        	// The interval preference is a count of milliseconds; the default "3600000" is one
        	// hour from now. A non-numeric value makes parseLong throw.
        	long endTime = System.currentTimeMillis() + Long.parseLong(this.prefAlertInterval);
        	mgr.set(AlarmManager.RTC_WAKEUP, endTime, pi);
		}
	}
	
	/**
	 * OnClickListener to launch the tutorial view.
	 */
	private View.OnClickListener tutorialShow = new View.OnClickListener(){
		public void onClick(View v){
			//launch the tutorial
			Intent launchTutorial = new Intent(baseContext, TutorialDisplay.class);
			launchActivity(launchTutorial, false);
		}
	};
	
	/**
	 * Listens for the press of the add button in the actionbar.
	 */
	private View.OnClickListener addClick = new View.OnClickListener(){
		public void onClick(View v){
			//show the add package layout
			showAddPackage();
		}
	};
	
	/**
	 * Listens for the press of the edit button in the actionbar.
	 */
	private View.OnClickListener editClick = new View.OnClickListener(){
		public void onClick(View v){
			//run the edit view if we have packages to edit
			if(packageAdapter.getCount()>0){
				//switch to the edit mode in the package adapter
				packageAdapter.toggleEditMode();
				//set the packageadapter to the listview
				packageList.setAdapter(packageAdapter);
				//set our view
				currentView = EDIT_PACKAGES;
				//change the actionbar
				switchActionBar();
			}
		}
	};
	
	/**
	 * Listens for the press of the edit name button in the actionbar.
	 */
	private View.OnClickListener editNameClicked = new View.OnClickListener(){
		public void onClick(View v){
			// Ignored while the delete popup or the name dialog is open.
			if(currentView != DELETE_PACKAGES && currentView != EDIT_NAME){
				//get the currently selected short, if there are multiple
				// do not allow us to make a change to the name
				List<Shipment.Short> aList = packageAdapter.getSelectedShorts();
				if(aList.size()==1){
					//one is selected, lets allow the changes to be made
					currentView = EDIT_NAME;
					//grab the short
					Shipment.Short aPackage = aList.get(0);
					//show our edit frame
					editFrame.setVisibility(View.VISIBLE);
					//set the text in our edit dialog to the name
					if(!aPackage.getName().equals("")){
						editName.setText(aPackage.getName());
					}
					//add our short to the tag so we can actually do something
					editName.setTag(aPackage);
					//let the edit text box be shown
					editName.setVisibility(View.VISIBLE);
					//set the actions of our edit frame
					editOK.setOnClickListener(editNameOK);
					editCancel.setOnClickListener(editNameCancel);
				}else{
					//we cant change the name of multiple objects at once
					//at this time
					toastThem("Please select only one package to edit the name of at a time.", Toast.LENGTH_SHORT);
				}
			}
		}
	};
	
	/**
	 * Listens for the press of the back button in the actionbar.
	 */
	private View.OnClickListener backClick = new View.OnClickListener(){
		public void onClick(View v){
			if(currentView == ADD_PACKAGE){
				showMainScreen();
			}else if(currentView == EDIT_PACKAGES){
				currentView = PACKAGE_LIST;
				
				//change the actionbar
				switchActionBar();
				
				//switch out of the edit mode in the package adapter
				packageAdapter.toggleEditMode();
				//set the packageadapter to the listview
				packageList.setAdapter(packageAdapter);
			}
		}
	};
	
	/**
	 * Listens for the press of the preferences button from the actionbar.
	 */
	private View.OnClickListener launchPreferences = new View.OnClickListener(){
		public void onClick(View v){
			Intent launchPreferences = new Intent(baseContext, com.sellevo.packagetracking2.Preferences.class);
			launchActivity(launchPreferences, false);
		}
	};
	
	/**
	 * Listens for the press of the paste button from the actionbar.
	 */
	private View.OnClickListener pasteClick = new View.OnClickListener(){
		public void onClick(View v){
			ClipboardManager board = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);  
			if(board.hasText()){  
				//what to do with the clipboard data goes here for now we just add to package number 
				//box since almost all pastes should go there
				packageNumber.setText(board.getText());
			}else{
				toastThem("Nothing to Paste", Toast.LENGTH_SHORT);
			}
		}
	};
	
	/**
	 * Listens for the press of the track button from the add view.
	 */
	private View.OnClickListener trackClicked = new View.OnClickListener(){
		public void onClick(View v){
			//launch PackageLookup and send it the number we want to look up
			Intent trackIntent = new Intent(baseContext, PackageLookup.class);
			//load these in to variables so things dont have to be grabbed twice
			String number = cleanData(packageNumber.getText().toString());
			// The company code is looked up by spinner position, so the adapter order must match
			// the spinner.
			String company = companyAdapter.getItemCompanyCode(companySpinner.getSelectedItemPosition());
			String name = cleanData(packageName.getText().toString());
			
			//verify we have a number to track
			if(number.equals("")){
				toastThem("You must enter a number", Toast.LENGTH_SHORT);
			}else{
				//ok, we have a number
				trackIntent.putExtra("number", number);
				trackIntent.putExtra("company", company);
				trackIntent.putExtra("name", name);
				launchActivity(trackIntent, true);
			}
		}
	};
	
	/**
	 * Listens for the press of a package from the package list.
	 */
	private AdapterView.OnItemClickListener packageClicked = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if(!packageAdapter.isEditMode()){
				Shipment.Short data = packageAdapter.getItem(position);
				//launch PackageLookup and send it the number we want to look up
				Intent trackIntent = new Intent(baseContext, PackageLookup.class);
				trackIntent.putExtra("number", data.getNumber());
				trackIntent.putExtra("company", data.getCompanyCode());
				trackIntent.putExtra("name", data.getName());
				launchActivity(trackIntent, true);
			}
		}
	};
	
	/**
	 * Listens for the press of the barcode button from the add view.
	 */
	private View.OnClickListener barcodeClick = new View.OnClickListener(){
		public void onClick(View v){
			// Needs the Activity so the scan result returns to onActivityResult here.
			IntentIntegrator integrator = new IntentIntegrator(baseActivity);
	        integrator.setTitle("Barcode Scanner");
	        integrator.setMessage("To scan packages you must have Barcode Scanner, would you like to download it from the Android Market? Simply return to Package Tracking when finished.");
	        integrator.initiateScan();
		}
	};
	
	/**
	 * Listens for the press of the delete button from the actionbar.
	 */
	private View.OnClickListener deleteClicked = new View.OnClickListener(){
		public void onClick(View v){
			if (packageAdapter.isEditMode()) {
				if (currentView != DELETE_PACKAGES
						&& currentView != EDIT_NAME) {
					// load our popup dialog
					popupFrame.setVisibility(View.VISIBLE);
					popupText1
							.setText("Are you sure you want to delete these packages?");
					popupText2.setText("");
					popupYes.setOnClickListener(deleteYes);
					popupNo.setOnClickListener(deleteNo);
					// This state makes the back key and the name button ignore presses until the
					// popup is answered.
					currentView = DELETE_PACKAGES;
				}
			}
		}
	};
	
	/**
	 * Listens for the positive button of the delete action.
	 */
	private View.OnClickListener deleteYes = new View.OnClickListener(){
		public void onClick(View v){
			if(packageAdapter.isEditMode()){
				//get the currently selected short
				List<Shipment.Short> aList = packageAdapter.getSelectedShorts();
				for(int i=0;i<aList.size();i++){
					//delete each one of these shipments from the database
					Shipment.Short aShort = aList.get(i);
					// Each package is deleted locally first, then sent as its own sync task when
					// sync is on.
					packageDB.deletePackage(aShort.getCompanyCode(), aShort.getNumber());
					if(prefActivated){
						new ShipmentSync().execute("regID="+c2dmID+"&companycode="+aShort.getCompanyCode()+"&number="+aShort.getNumber()+"&deletenum=true");
					}
				}
				
				// destroy and recreate the adapter and reset the listview
				packageAdapter = new SavedNumberAdapter(
						baseContext,
						packageDB.queryAllShorts(companyDB),
						companyDB);
				packageList.setAdapter(packageAdapter);

				// change our current view
				currentView = PACKAGE_LIST;
				switchActionBar();

				// dismiss the dialog and remove our working buttons
				popupFrame.setVisibility(View.GONE);
				popupYes.setOnClickListener(null);
				popupNo.setOnClickListener(null);
			}
		}
	};
	
	/**
	 * Listens for the negative button of the delete action.
	 */
	private View.OnClickListener deleteNo = new View.OnClickListener(){
		public void onClick(View v){
			if(packageAdapter.isEditMode()){
				// destroy and recreate the adapter and reset the listview
				packageAdapter = new SavedNumberAdapter(
						baseContext,
						packageDB.queryAllShorts(companyDB),
						companyDB);
				packageList.setAdapter(packageAdapter);

				// change our current view
				currentView = PACKAGE_LIST;
				switchActionBar();

				// dismiss the dialog and remove our working buttons
				popupFrame.setVisibility(View.GONE);
				popupYes.setOnClickListener(null);
				popupNo.setOnClickListener(null);
			}
		}
	};
	
	/**
	 * Listens for the positive button from the edit name view.
	 */
	private View.OnClickListener editNameOK = new View.OnClickListener(){
		public void onClick(View v){
			//grab the newly updated Short
			Shipment.Short aPackage = (Shipment.Short)editName.getTag();
			//now verify the name the user typed doesnt match the already stored one
			//also make sure it is not blank
			String newName = editName.getText().toString();
			// The comparison and the blank check use the raw text, and cleaning happens
			// afterwards. For example, " x " differs from "x" and is written back as "x", and a
			// name of only quotes is stored as "".
			if(!newName.equals(aPackage.getName()) && !newName.equals("")){
				newName = cleanData(newName);
				//update this in the database
				packageDB.updatePackageName(aPackage.getCompanyCode(), aPackage.getNumber(), newName);
				//update sync
				if(prefActivated){
					// Only the name is URL-encoded; company code and number go into the post as
					// they are.
					new ShipmentSync().execute("regID="+c2dmID+"&companycode="+aPackage.getCompanyCode()+"&number="+aPackage.getNumber()+"&name="+Uri.encode(newName)+"&updatename=true");
				}
			}
			
			//destroy and recreate the adapter and reset the listview
			packageAdapter = new SavedNumberAdapter(baseContext, packageDB.queryAllShorts(companyDB), companyDB);
			packageList.setAdapter(packageAdapter);
			
			//change our current view
			currentView = PACKAGE_LIST;
			switchActionBar();
			
			//dismiss the dialog and remove our working buttons
			editFrame.setVisibility(View.GONE);
			editName.setText("");
			editName.setTag(null);
			editName.setVisibility(View.GONE);
			editOK.setOnClickListener(null);
			editCancel.setOnClickListener(null);
		}
	};
	
	private View.OnClickListener editNameCancel = new View.OnClickListener(){
		public void onClick(View v){
			//destroy and recreate the adapter and reset the listview
			packageAdapter = new SavedNumberAdapter(baseContext, packageDB.queryAllShorts(companyDB), companyDB);
			packageList.setAdapter(packageAdapter);
			
			//change our current view
			currentView = PACKAGE_LIST;
			switchActionBar();
			
			//dismiss the dialog and remove our working buttons
			editFrame.setVisibility(View.GONE);
			editName.setText("");
			editName.setTag(null);
			editName.setVisibility(View.GONE);
			editOK.setOnClickListener(null);
			editCancel.setOnClickListener(null);
		}
	};
	
	/**
	 * Listens for the press of the sync button from the actionbar.
	 */
	private View.OnClickListener syncClick = new View.OnClickListener(){
		public void onClick(View v){
			// Without an active account, the button opens setup instead of syncing.
			if(prefActivated){
				currentView = UPDATING;
				//disable our listview
				packageList.setEnabled(false);
				
				//change the views so we see the log of sync
				mainFlipper.setInAnimation(inFromRightAnimation());
		        mainFlipper.setOutAnimation(outToLeftAnimation());
		        mainFlipper.showPrevious();
		        
		        //important.. switch the actionbar
		        switchActionBar();
		        
		        //call runupdate
		        asyncUpdate = new RunUpdate().execute(c2dmID);
			}else{
				Intent launchSetup = new Intent(baseContext, com.sellevo.packagetracking2.SyncSetup.class);
				launchActivity(launchSetup, false);
			}
		}
	};
	
	private class RunUpdate extends AsyncTask<String, Void, Integer>{

		private boolean stopit;
		
		@Override
		protected Integer doInBackground(String... params) {
			//update the database with whichever packages have updated since the push,
			String url = "https://api.tracker.example/connectAccount.php";
			String postData = "regID="+params[0];
			//create our connection
			HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);
			if(connection != null){
				try{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					//do not resolve external entities from the server response
					try{
						// Keeps the parser from fetching external entities named in the server
						// response. Parsers that reject the feature are still used.
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}catch(ParserConfigurationException e){
						//feature not supported by this parser
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
		            Document accountSync = db.parse(connection.getInputStream());
		            // Merges adjacent text nodes before counting children, so the item(3) index
		            // below counts merged nodes.
		            accountSync.getDocumentElement().normalize();
		            NodeList trackData = accountSync.getDocumentElement().getChildNodes();
		            // Takes the fourth child node of the root. Text nodes, including whitespace
		            // between tags, count as children, so this index depends on how the response
		            // is laid out. If it is null, nothing is stored and the task returns null.
		            Node packageList = trackData.item(3);
		            if(packageList != null){
		            	//ok, we have some packages
			            NodeList infoList = packageList.getChildNodes();
			            for (int i = 0; i < infoList.getLength(); i++) {
			            	Node infoNode = infoList.item( i );
			            	int type = infoNode.getNodeType();
			            	if ( type == Node.ELEMENT_NODE ) {
		                        NamedNodeMap packageInfo = infoNode.getAttributes();
		                        // If any of these six attributes is missing, getNamedItem returns
		                        // null and getNodeValue throws. That lands in the
		                        // NullPointerException handler below, which unregisters the
		                        // device.
		                        String company = packageInfo.getNamedItem("company").getNodeValue();
		                        String number = packageInfo.getNamedItem("number").getNodeValue();
		                        String name = packageInfo.getNamedItem("name").getNodeValue();
		                        String lastupdate = packageInfo.getNamedItem("lastupdate").getNodeValue();
		                        String lastupdatetime = packageInfo.getNamedItem("lastupdatetime").getNodeValue();
		                        String lastlocation = packageInfo.getNamedItem("lastlocation").getNodeValue();
		                        //update our database with this new information
		                        if(packageDB.findID(number, company)>-1){
		                        	//we already exist in the db, lets just update the name
		                        	packageDB.updatePackageName(company, number, name);
		                        }else{
		                        	//does not exist, add it to the db
		                        	packageDB.addPackage(company, number, name, lastupdate, lastupdatetime, lastlocation);
		                        }
			            	}
			            }
		            }
				}catch(SAXException e){
					// -2 means the server could not be reached or its answer could not be read. -1
					// means account data was missing. null means success or cancellation.
					return -2;
				}catch(IOException e){
					return -2;
				}catch(ParserConfigurationException e){
					return -2;
				}catch(NullPointerException e){
					//onStop cancelled us and closed the databases: the account is not at fault
					if(isCancelled()){
						return null;
					}
					//the response is missing the account data, so unregister the device
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("sync_activated");
					edit.remove("account-uid");
					edit.commit();
					return -1;
				}finally{
					// Runs on every exit path, including the early returns in the handlers above.
					connection.disconnect();
				}
			}else{
				//the server could not be reached
				return -2;
			}
			return null;
		}
		
		@Override
		protected void onCancelled(){
			// onPostExecute also checks this flag, so a cancelled run never touches views that
			// onStop may have left behind.
			this.stopit = true;
		}
		
		@Override
		protected void onPostExecute(Integer ended){
			if(!this.stopit){
				if(ended!=null){
					if(ended.intValue()==-1){
						//we dont have a valid user account, lets just say something and unregister the device
						toastThem("This device has been unregistered, press sync again to re-run setup.", Toast.LENGTH_LONG);
						// Keeps the in-memory flag in line with the preferences removed in the
						// background.
						prefActivated = false;
					}else if(ended.intValue()==-2){
						//the sync did not reach the server or could not read its answer
						toastThem("Servers unavailable, please make sure there is an internet connection and try syncing again later.", Toast.LENGTH_LONG);
					}
				}
				
				//enable the package list again
				packageList.setEnabled(true);
				
				//set our views back and our actionbar
				packageAdapter = new SavedNumberAdapter(baseContext, packageDB.queryAllShorts(companyDB), companyDB);
				packageList.setAdapter(packageAdapter);
				currentView = PACKAGE_LIST;
				mainFlipper.setInAnimation(inFromLeftAnimation());
		        mainFlipper.setOutAnimation(outToRightAnimation());
		        // Steps back from the sync view, undoing the showPrevious in syncClick.
		        mainFlipper.showNext();
				switchActionBar();
			}
		}
	}
	
	private View.OnClickListener sendError = new View.OnClickListener(){
		public void onClick(View v){
			//send the error to our servers for further analysis
			new SendError().execute(failedCarrier);
			//empty the failedCarrier field and dismiss popup
			failedCarrier = "";
			//dismiss the dialog
			popupFrame.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener closeError = new View.OnClickListener(){
		public void onClick(View v){
			//blank our failed carrier string and dismiss the popup
			failedCarrier = "";
			//dismiss the dialog
			popupFrame.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Reports a failed carrier name. The returned text is not used after the task ends.
	 */
	private class SendError extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... strings) {
			String returnValue = "";
			
			try{
				String url = "http://api.tracker.example/reportError.php";
				String postData = "companyFailed="+strings[0];
				HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);
				if(connection != null){
					// The stream is opened and closed straight away; nothing is read from it.
					InputStream stream = connection.getInputStream();
					stream.close();
					returnValue = "Thank you for submitting data";
				}else{
					returnValue = "thank you";
				}
			}catch(Exception err){
				returnValue = err.getMessage();
			}
			
			return returnValue;
		}
		
		@Override
		protected void onPostExecute(String result){
		}
	}
	
	/**
	 * Posts one ready-made query string per task.
	 */
	private class ShipmentSync extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... strings) {
			String url = "https://api.tracker.example/synctrack.php";
			String postData = strings[0];
			
			CleanerProperties props = new CleanerProperties();
			props.setTranslateSpecialEntities(true);
			props.setTransResCharsToNCR(true);
			props.setOmitComments(true);

			HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);
			if(connection != null){
				HtmlCleaner cleaner = new HtmlCleaner(props);
				try{
					// The parsed result is discarded; only reading the response matters here.
					cleaner.clean(connection.getInputStream());
				}catch(IOException err){
					//ignored, the sync is best effort
				}
				connection.disconnect();
			}
			return null;
		}
		
	}
}
