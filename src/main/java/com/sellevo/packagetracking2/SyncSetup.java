/*
 * Walks the user through a four-screen sync setup wizard held in a ViewFlipper, with currentScreen
 * tracking the visible page and the action-bar buttons moving it forward or back. Stepping onto
 * the third screen starts GetCode, which posts device details and the stored registration ID to a
 * registration service and shows the returned activation code. Stepping onto the fourth screen
 * starts AccountSync, which downloads account settings and packages as XML, uploads local
 * packages, and marks sync as activated in preferences. onStop cancels both tasks and onStart
 * restarts them, and each task's string result decides which message or screen change follows.
 * Errors appear in an overlay frame that its OK button hides.
 */
package com.sellevo.packagetracking2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sellevo.packagetracking2.interfaces.CompanyInterface;
import com.sellevo.packagetracking2.interfaces.NumbersInterface;
import com.sellevo.trackingapi.HttpConnectionGrabber;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SyncSetup extends Activity{
	private final String TAG = "Package Tracking / Sync Setup";
	
	/**
	 * Screen numbers follow the order of the flipper's children; currentScreen moves by exactly
	 * one between DESCRIPTION and FINISH, so these values must stay consecutive.
	 */
	private static int DESCRIPTION = 1;
	private static int SIGN_UP = 2;
	private static int ACTIVATION_CODE = 3;
	private static int FINISH = 4;
	
	/**
	 * Application context, used for reading preferences and for opening the database interfaces in
	 * AccountSync.
	 */
	private Context baseContext;
	
	private ImageButton nextButton;
	private TextView nextText;
	private ImageButton backButton;
	private TextView backText;
	/**
	 * One-based index of the visible flipper page, changed only together with showNext or
	 * showPrevious so the two stay in step.
	 */
	private int currentScreen;
	
	/**
	 * Handles are kept so onStop can cancel and onStart can restart the tasks; a null handle means
	 * that task was never started.
	 */
	private AsyncTask<String, Void, String> asyncGetCode;
	private AsyncTask<String, Void, String> asyncAccountConnect;
	
	private ViewFlipper flipper;
	
	private TextView codeText;
	private TextView codeComment;
	private ProgressBar codeLoading;
	
	private FrameLayout errorFrame;
	private Button errorButton;
	private TextView errorText;
	private TextView errorText2;
	
	/**
	 * Read once in onCreate; a later AccountSync run that sets the preference does not update this
	 * field.
	 */
	private boolean prefActivated;
	
	/**
	 * An empty string means no code has been retrieved yet; screen 3 keeps the next button hidden
	 * until it is non-empty, and screen 4 starts AccountSync only when it is set.
	 */
	private String activationCode;
	/**
	 * Empty when no registration ID is stored, in which case GetCode returns "-3" without any
	 * network request.
	 */
	private String c2dmID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseContext = getApplicationContext();
		
		loadPreferences();
		initComponents();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Run again what onStop cancelled before it was done
		if (asyncGetCode != null && asyncGetCode.isCancelled()) {
			asyncGetCode = new GetCode().execute(c2dmID);
		}
		if (asyncAccountConnect != null && asyncAccountConnect.isCancelled()) {
			runInitialSync();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only tasks that have not finished are cancelled, so onStart restarts only work that was
		// interrupted; a task that completed normally reports isCancelled as false and is left
		// alone.
		if (asyncGetCode != null && asyncGetCode.getStatus() != AsyncTask.Status.FINISHED) {
			asyncGetCode.cancel(true);
		}
		if (asyncAccountConnect != null && asyncAccountConnect.getStatus() != AsyncTask.Status.FINISHED) {
			asyncAccountConnect.cancel(true);
		}
	}
	
	private void initComponents() {
		setContentView(R.layout.sync_setup);
		
		// Each time the layout is set, the wizard starts at the first page with no code.
		currentScreen = DESCRIPTION;
		activationCode = "";
		
		nextButton = (ImageButton)findViewById(R.id.sync_actionbar_next);
		nextButton.setOnClickListener(nextClicked);
		backButton = (ImageButton)findViewById(R.id.sync_actionbar_back);
		backButton.setOnClickListener(backClicked);
		
		nextText = (TextView)findViewById(R.id.sync_actionbar_next_text);
		nextText.setOnClickListener(nextClicked);
		backText = (TextView)findViewById(R.id.sync_actionbar_back_text);
		backText.setOnClickListener(backClicked);
		
		flipper = (ViewFlipper)findViewById(R.id.sync_flipper);
		
		codeText = (TextView)findViewById(R.id.sync_page3_activation_code);
		codeComment = (TextView)findViewById(R.id.sync_page3_loading_desc);
		codeLoading = (ProgressBar)findViewById(R.id.sync_page3_loading_progress);
		
		errorFrame = (FrameLayout)findViewById(R.id.sync_error_frame);
		errorButton = (Button)findViewById(R.id.sync_error_ok);
		errorButton.setOnClickListener(errorDismiss);
		errorText = (TextView)findViewById(R.id.sync_error_desc);
		errorText2 = (TextView)findViewById(R.id.sync_error_email);
	}
	
	private void loadPreferences() {
		SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(baseContext);
		
		prefActivated = theDefaults.getBoolean("sync_activated", false);
		c2dmID = theDefaults.getString("registration_id","");
	}
	
	private OnClickListener nextClicked = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Animations are set before showNext so the new page slides in from the right.
			flipper.setOutAnimation(outToLeftAnimation());
            flipper.setInAnimation(inFromRightAnimation());
			
			// The checks below use the updated value, so stepping onto screen 3 starts code
			// retrieval and stepping onto screen 4 starts the account sync.
			if (currentScreen < FINISH) {
				flipper.showNext();
				currentScreen++;
				refreshActionBar();
			}
			
			if (currentScreen == ACTIVATION_CODE) {
				// An already activated device gets a placeholder code and a hidden next button, so
				// the wizard cannot go past screen 3.
				if (prefActivated) {
					codeText.setText("------");
					codeComment.setText("You have already activated this device. Please email support@tracker-mail.example if you feel this is an error.");
					codeLoading.setVisibility(View.INVISIBLE);
					codeText.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.GONE);
					nextText.setVisibility(View.GONE);
				} else {
					// A code retrieved earlier is reused when the user returns to screen 3,
					// instead of requesting a new one.
					if (activationCode.equals("")) {
						asyncGetCode = new GetCode().execute(c2dmID);
					} else {
						codeText.setText(activationCode);
						codeText.setVisibility(View.VISIBLE);
						codeComment.setText("Your activation code has been retrieved, please use it to register this device.");
						codeLoading.setVisibility(View.INVISIBLE);
						nextButton.setVisibility(View.VISIBLE);
						nextText.setVisibility(View.VISIBLE);
					}
				}
			} else if (currentScreen == FINISH) {
				// Without a code, screen 4 is shown with no task running and all action-bar
				// buttons hidden.
				if (!activationCode.equals("")) {
					runInitialSync();
				}
			}
		}
	};
	
	private OnClickListener backClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// On FINISH the AccountSync result decides whether to close or step back; the hardware
			// back key in onKeyDown calls backHelper directly, without this check.
			if (currentScreen != FINISH) {
				backHelper();
			}
		}
	};
	
	private OnClickListener errorDismiss = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding the frame also resets it to the no-account text with the second line visible;
			// showError overwrites both the next time it opens the frame.
			errorFrame.setVisibility(View.GONE);
			errorText.setText("No account found, please make sure you entered the activation code and the device is now listed in your device list and try again.");
			errorText2.setVisibility(View.VISIBLE);
		}
	};
	
	private void backHelper() {
		flipper.setOutAnimation(outToRightAnimation());
        flipper.setInAnimation(inFromLeftAnimation());
		
		// Going back from the first page closes the activity instead of flipping.
		if (currentScreen > DESCRIPTION) {
			flipper.showPrevious();
			currentScreen--;
			refreshActionBar();
		} else if (currentScreen == DESCRIPTION) {
			terminateActivity();
		}
	}
	
	private void refreshActionBar() {
		// Screens 1 and 2 show both controls, screen 3 shows next only once a code exists, and
		// screen 4 hides everything while AccountSync runs.
		if (currentScreen == DESCRIPTION) {
			nextButton.setVisibility(View.VISIBLE);
			nextText.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			backText.setVisibility(View.VISIBLE);
		} else if (currentScreen == SIGN_UP) {
			nextButton.setVisibility(View.VISIBLE);
			nextText.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			backText.setVisibility(View.VISIBLE);
		} else if (currentScreen == ACTIVATION_CODE) {
			backButton.setVisibility(View.VISIBLE);
			backText.setVisibility(View.VISIBLE);
			if (!activationCode.equals("")) {
				nextButton.setVisibility(View.VISIBLE);
				nextText.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.GONE);
				nextText.setVisibility(View.GONE);
			}
		} else if (currentScreen == FINISH) {
			nextButton.setVisibility(View.GONE);
			nextText.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			backText.setVisibility(View.GONE);
		}
	}
	
	private void terminateActivity() {
		// Only GetCode is cancelled here; a running AccountSync is cancelled by onStop when the
		// activity stops.
		if (asyncGetCode != null) {
			asyncGetCode.cancel(true);
		}
		this.finish();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held key steps back only once; returning true consumes the
		// event so the default finish does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backHelper();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * showExtra controls whether the second error line is shown below the message.
	 */
	private void showError(String error, boolean showExtra) {
		errorText.setText(error);
		errorFrame.setVisibility(View.VISIBLE);
		if (showExtra) {
			errorText2.setVisibility(View.VISIBLE);
		} else {
			errorText2.setVisibility(View.GONE);
		}
	}
	
	private void runInitialSync() {
    	// Replaces the stored handle, so onStop and onStart always act on the latest sync task.
    	asyncAccountConnect = new AccountSync().execute(c2dmID);
	}
	
	// Returns the activation code, "-1" if the device was already registered,
	// "-2" if the server could not be reached, "-3" if there is no C2DM ID yet
	private class GetCode extends AsyncTask<String, Void, String>{
		/**
		 * Set by onCancelled so that onPostExecute does nothing for a cancelled task.
		 */
		private boolean stopit;
        protected String doInBackground(String... strings) {
        	stopit = false;
        	// Checks the field while sending the argument; every execute call passes c2dmID, so
        	// both hold the same value.
        	if (!c2dmID.equals("")) {
        		Log.i(TAG, "Registration is " + c2dmID);
	        	String theC2DM = strings[0];
	        	
	        	String url;
	        	String model = android.os.Build.MODEL;
	    		String manufacturer = android.os.Build.MANUFACTURER;
	    		String version_release = android.os.Build.VERSION.RELEASE;
	    		
	    		CleanerProperties props = new CleanerProperties();
	    		props.setTranslateSpecialEntities(true);
	    		props.setTransResCharsToNCR(true);
	    		props.setOmitComments(true);
	    		
	    		url = "https://api.sync-host.example/registerDevice.php";
	    		// Model and manufacturer are URI-encoded because they may contain spaces, while
	    		// version and regID are appended as they are.
	    		String postData = "model=" + Uri.encode(model) + "&manufacturer=" + Uri.encode(manufacturer) + "&version=" + version_release + "&regID=" + theC2DM;
	    		
	    		HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);
	    		
	    		if (connection != null) {
	    			try {
						// HtmlCleaner builds a tag tree from the response and getText joins all
						// its text, so the whole body text becomes the code, or one of the status
						// strings handled in onPostExecute.
						TagNode node = new HtmlCleaner(props).clean(connection.getInputStream());
						String activationCode = node.getText().toString();
						return activationCode;
					} catch (IOException e) {
						return "-2";
					} finally {
						// Runs on both the success and the failure path, so the connection is
						// always closed after reading.
						connection.disconnect();
					}
	    		} else {
	    			return "-2";
	    		}
        	} else {
        		return "-3";
        	}
        }
        
        @Override
        protected void onCancelled() {
        	stopit = true;
        }
        
        protected void onPostExecute(String returnedCode) {
        	if (stopit) {
        		
        	} else {
        		if (returnedCode.equals("-1")) {
        			codeLoading.setVisibility(View.INVISIBLE);
        			
        			String regidpart;
        			if (!c2dmID.equals("")) {
        				// Shows the six characters after the first hyphen of the registration ID,
        				// e.g. "ab-123456xy" gives "123456", then starts the account sync directly
        				// from screen 3.
        				regidpart = c2dmID.substring(c2dmID.indexOf("-")+1, c2dmID.indexOf("-")+7);
        			} else {
        				regidpart = "?----?";
        			}
        			codeText.setText(regidpart);
        			codeText.setVisibility(View.VISIBLE);
        			showError("It looks like you already tried to sync this device, I will re-run the setup to correct the settings on this device.", false);
        			runInitialSync();
        		} else if (returnedCode.equals("-2")) {
        			codeLoading.setVisibility(View.INVISIBLE);
        			codeComment.setText("Servers unavailable, please make sure there is an internet connection and try setting up sync again later.");
        			codeText.setText("------");
        			codeText.setVisibility(View.VISIBLE);
        		} else if (returnedCode.equals("-3")) {
        			codeLoading.setVisibility(View.INVISIBLE);
        			codeComment.setText("Your phone has not yet recieved a unique C2DM ID from Google, please try running the sync setup again in a few minutes.");
        			codeText.setText("------");
        			codeText.setVisibility(View.VISIBLE);
        		} else {
        			activationCode = returnedCode;
        			codeText.setText(activationCode);
        			codeText.setVisibility(View.VISIBLE);
        			codeComment.setText("Your activation code has been retrieved, please use it to register this device.");
        			codeLoading.setVisibility(View.INVISIBLE);
        			nextButton.setVisibility(View.VISIBLE);
        			nextText.setVisibility(View.VISIBLE);
        		}
        	}
        }
	}
	
	/**
	 * Returns "1" on success, "-3" when no connection could be opened, "-2" for any unexpected
	 * exception, and otherwise a message that onPostExecute shows verbatim.
	 */
	private class AccountSync extends AsyncTask<String, Void, String>{
		private boolean stopit;
        protected String doInBackground(String... strings) {
        	stopit = false;
        	String theC2DM = strings[0];
        	NumbersInterface packageDB = new NumbersInterface(baseContext);
        	CompanyInterface companyDB = new CompanyInterface(baseContext);
        	
        	String url;
    		
    		url = "https://api.sync-host.example/connectAccount.php";
    		String postData = "regID=" + theC2DM;
    		
    		HttpURLConnection connection = HttpConnectionGrabber.getConnection(url, postData);
    		
    		if (connection != null) {
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	    	SharedPreferences.Editor edit = prefs.edit();
    	    	
	    		CleanerProperties props = new CleanerProperties();
	    		props.setTranslateSpecialEntities(true);
	    		props.setTransResCharsToNCR(true);
				props.setOmitComments(true);
				
				try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						try {
							// Rejects documents with a DOCTYPE declaration; if the parser lacks
							// this feature, parsing continues without the restriction.
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException e) {
							// not every parser supports this feature
						}
						DocumentBuilder db = dbf.newDocumentBuilder();
						
		    			Document trackInfo = db.parse(connection.getInputStream());
		    			connection.disconnect();
		    			// Merges adjacent text nodes so the child list has a predictable shape.
		    			trackInfo.getDocumentElement().normalize();
		    			NodeList trackData = trackInfo.getDocumentElement().getChildNodes();
		    			// Children are taken by position because whitespace text nodes sit between
		    			// elements: for text, account, text, packages, items 1 and 3 are the two
		    			// elements.
		    			Node accountInformation = trackData.item(1);
		    			Node packagesArray = trackData.item(3);
		    			
		    			NodeList accountData = accountInformation.getChildNodes();
		    			for (int j=0; j<accountData.getLength(); j++) {
		    				Node valueNode = accountData.item(j);
		    				int valueNodeType = valueNode.getNodeType();
		    				if (valueNodeType == Node.ELEMENT_NODE) {
		    					NamedNodeMap atts = valueNode.getAttributes();
		    					// Each element child becomes a preference named "account-" plus
		    					// its name attribute, e.g. name="user" value="x" is stored as
		    					// "account-user" = "x".
		    					String valueName = atts.getNamedItem("name").getNodeValue();
		    					String value = atts.getNamedItem("value").getNodeValue();
		    					edit.putString("account-" + valueName, value);
		    				}
		    			}
		    			
		    			// Account values are committed before the uploads, so they persist even if
		    			// a later step throws.
		    			edit.commit();
		    			
		    			//Send packages already stored on this device to the server
		    			ArrayList<String[]> currentPackages = packageDB.query("SELECT * FROM `numbers`");
		    			if (currentPackages != null) {
		    				for (int i=0; i<currentPackages.size(); i++) {
			    				String[] apackage = currentPackages.get(i);
		    					url = "https://api.sync-host.example/synctrack.php";
		    		    		postData = "regID=" + theC2DM + "&companycode=" + apackage[1] + "&number=" + apackage[2] + "&name=" + Uri.encode(apackage[3]) + "&addnum=true";
		    		    		connection = HttpConnectionGrabber.getConnection(url, postData);
		    		    		if (connection != null) {
		    		    			// The response is parsed and discarded, since only the request
		    		    			// matters; when no connection opens, that package is skipped
		    		    			// without error.
		    		    			new HtmlCleaner(props).clean(connection.getInputStream());
		    		    			connection.disconnect();
		    		    		}
		    				}
		    			}
		    			
		    			if (packagesArray != null) {
			    			NodeList packages = packagesArray.getChildNodes();
			    			for (int i=0; i<packages.getLength(); i++) {
			    				Node packageNode = packages.item(i);
			    				int packageNodeType = packageNode.getNodeType();
			    				if (packageNodeType == Node.ELEMENT_NODE) {
			    					NamedNodeMap atts = packageNode.getAttributes();
			    					String company = atts.getNamedItem("company").getNodeValue();
			    					String number = atts.getNamedItem("number").getNodeValue();
			    					String name = atts.getNamedItem("name").getNodeValue();
			    					String lastupdate = atts.getNamedItem("lastupdate").getNodeValue();
			    					String lastupdatetime = atts.getNamedItem("lastupdatetime").getNodeValue();
			    					String lastlocation = atts.getNamedItem("lastlocation").getNodeValue();
			    					// Packages whose company is not known locally (index -1) are
			    					// not added.
			    					int compIndex = companyDB.getIndexOfName(company);
			    					if (compIndex > -1) {
			    						packageDB.addPackage(company, number, name, lastupdate, lastupdatetime, lastlocation);
			    					}
			    					
			    				}
			    			}
		    			}
		    			
		    			// The activated flag is written only after every step succeeds; any
		    			// exception before this leaves it unset.
		    			edit = prefs.edit();
		    			edit.putBoolean("sync_activated", true);
		    			edit.commit();
		    			
		    			// Every return path closes both database interfaces.
		    			packageDB.close();
		    			companyDB.close();
    					return "1";
				} catch (SAXException e) {
					packageDB.close();
					companyDB.close();
					return "Failed to parse xml.";
				} catch (IOException e) {
					packageDB.close();
					companyDB.close();
					return "Failed to connect to server.";
				} catch (ParserConfigurationException e) {
					packageDB.close();
					companyDB.close();
					return "Failed to configure parser.";
				} catch (Exception e) {
					packageDB.close();
					companyDB.close();
					return "-2";
				}
    		} else {
    			packageDB.close();
    			companyDB.close();
    			return "-3";
    		}
        }
        
        @Override
        protected void onCancelled() {
        	stopit = true;
        }
        
        protected void onPostExecute(String returnStatus) {
        	if (stopit) {
        		
        	} else {
        		// Each error shows the overlay and steps back from FINISH to screen 3, and only
        		// "1" closes the wizard.
        		if (returnStatus.equals("-3")) {
        			showError("Servers unavailable, please make sure there is an internet connection and try setting up sync again later.", true);
        			backHelper();
        		} else if (returnStatus.equals("-2")) {
        			showError("No account found, please make sure you entered the activation code and the device is now listed in your device list and try again.", true);
        			backHelper();
        		} else if (returnStatus.equals("1")) {
        			terminateActivity();
        		} else {
        			showError("Something went haywire in the update script please email me at support@tracker-mail.example with this message: " + returnStatus, false);
        			backHelper();
        		}
        	}
        }
	}
	
	/**
	 * Slides the page from one parent width to the right into place over 250 ms, accelerating as
	 * it moves; the three helpers below use the same duration and easing.
	 */
	private Animation inFromRightAnimation() {

	    Animation inFromRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromRight.setDuration(250);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	    }

	/**
	 * Moves the current page from its place to one parent width to the left.
	 */
	private Animation outToLeftAnimation() {
	    Animation outtoLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outtoLeft.setDuration(250);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    return outtoLeft;
	    }

	/**
	 * Mirror of inFromRightAnimation, used when stepping back.
	 */
	private Animation inFromLeftAnimation() {
	    Animation inFromLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromLeft.setDuration(250);
	    inFromLeft.setInterpolator(new AccelerateInterpolator());
	    return inFromLeft;
	    }
	/**
	 * Mirror of outToLeftAnimation, used when stepping back.
	 */
	private Animation outToRightAnimation() {
	    Animation outtoRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outtoRight.setDuration(250);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
	    return outtoRight;
	    }
}
