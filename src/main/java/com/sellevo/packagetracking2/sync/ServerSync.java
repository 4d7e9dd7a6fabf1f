/*
 * Acts on push messages that arrive in the "message" extra as fields joined by "&=". Code "0"
 * starts a background download of the account's package list and merges it into the local package
 * database, code "1" adds one package and code "2" deletes one. The database handles, the latest
 * start id and a count of unfinished downloads are shared by all starts, and the service stops
 * itself only once that count is zero. A partial wake lock is held from creation until
 * destruction.
 */
package com.sellevo.packagetracking2.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sellevo.packagetracking2.interfaces.CompanyInterface;
import com.sellevo.packagetracking2.interfaces.NumbersInterface;
import com.sellevo.trackingapi.HttpConnectionGrabber;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerSync extends Service {
	private Context baseContext;
	
    NumbersInterface packageDB;
    CompanyInterface companyDB;
	private String regID;
	/**
	 * Latest start id; stopSelf(startId) stops the service only if no newer start has arrived
	 * since.
	 */
	private int startId;
	/**
	 * Number of RunUpdate tasks started but not finished; it is changed only on the main thread,
	 * in fullUpdate and onPostExecute.
	 */
	private int updatesRunning;
	private PowerManager.WakeLock wake;
	
	@Override
    public void onCreate() {
        super.onCreate();

        baseContext = getBaseContext();
        
    	PowerManager manager = (PowerManager) baseContext.getSystemService(POWER_SERVICE);
    	wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Package Tracking Sync Service");
    	wake.acquire();
    	
    	SharedPreferences theDefaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
    	// Read once per service instance; an empty string is sent to the server if no ID has been
    	// stored.
    	regID = theDefaults.getString("registration_id", "");
    }
    
    @Override
    public void onStart(Intent theCaller, int startId) {
    	// Older platforms call onStart, so both entry points share the same message handling.
    	onStartCommand(theCaller, 0, startId);
    }
    
    @Override
    public int onStartCommand(Intent theCaller, int flags, int startId) {
		this.startId = startId;
    	// Restarted by the system with no intent: there is no message to act on
    	if (theCaller == null) {
    		stopSelf(startId);
    		return START_STICKY;
    	}
    	connectDatabases();
    	// For example, "1&=Acme&=123&=Gift" splits into code "1", company "Acme", number "123" and
    	// name "Gift".
    	String[] data = theCaller.getStringExtra("message").split("&=");
    	// additional information can be grabbed by using more &='s
    	
    	if (data[0].equals("0")) {
    		fullUpdate();
    	}
    	
    	else if (data[0].equals("1")) {
    		// A package is added only if its company is in the company table, so unknown companies
    		// are dropped silently.
    		if(companyDB.getIndexOfName(data[1]) > -1) {
    			// With three fields no name was sent, so the name is left empty.
    			if (data.length == 3) {
    				packageDB.addPackage(data[1], data[2], "", "", "", "");
    			}
    			else {
    				packageDB.addPackage(data[1], data[2], data[3], "", "", "");
    			}
    		}
    		// The service stops here unless a full update is still running.
    		killService();
    	}
    	
    	else if (data[0].equals("2")) {    	
    		// The second and third fields of the message are passed in the order they arrived.
    		packageDB.deletePackage(data[1], data[2]);
    		killService();
    	}
    	return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent theCaller) {
    	return null;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The databases are closed before the wake lock is released, so the device stays awake
    	// until they are closed.
    	disconnectDatabases();	
    	wake.release();
    }

    /**
     * This method obtains a reference to the SQLite databases
     */
    private void connectDatabases() {
    	// A full update may still be using the open ones
    	if (packageDB != null) {
    		return;
    	}
    	packageDB = new NumbersInterface(baseContext);
    	companyDB = new CompanyInterface(baseContext);
    }
    
    /**
     * This method removes the reference to the SQLite databases
     */
    private void disconnectDatabases() {
    	if (packageDB != null) {
    		packageDB.close();
    		packageDB = null;
    	}
    	if (companyDB != null) {
    		companyDB.close();
    		companyDB = null;
    	}
    }
    
    private class RunUpdate extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			String url = "https://api.parcel-sync.example/connectAccount.php";
			String postData = "regID=" + params[0];
			HttpURLConnection connection = HttpConnectionGrabber.getConnection(url,postData);
			if (connection == null) {
				return null;
			}
			
			try {
				DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
				// Do not expand entity references from the server response
				dbf.setExpandEntityReferences(false);
			    DocumentBuilder db = dbf.newDocumentBuilder();
				Document accountSync = db.parse(connection.getInputStream());    
				
				accountSync.getDocumentElement().normalize();
				NodeList trackData = accountSync.getDocumentElement().getChildNodes();

				// The fifth child of the root, counting whitespace text nodes, holds the package
				// list; if it is absent there is nothing to merge.
				Node packageList = trackData.item(3);
				if (packageList == null) {
					return null;
				}
				NodeList infoList = packageList.getChildNodes();
				
				for (int i = 0; i < infoList.getLength(); i++) {
					Node infoNode = infoList.item(i);
					// Server will sometimes return text data in the node list (linebreaks, etc)
					int type = infoNode.getNodeType();
					if (type == Node.ELEMENT_NODE) {
						NamedNodeMap packageInfo = infoNode.getAttributes();
						String company = packageInfo.getNamedItem("company").getNodeValue();
						String number = packageInfo.getNamedItem("number").getNodeValue();
						String name = packageInfo.getNamedItem("name").getNodeValue();
						String lastupdate = packageInfo.getNamedItem("lastupdate").getNodeValue();
						String lastupdatetime = packageInfo.getNamedItem("lastupdatetime").getNodeValue();
						String lastlocation = packageInfo.getNamedItem("lastlocation").getNodeValue();
						
						// Packages already stored keep their tracking fields and get only the new
						// name, while new ones take the server's last update, time and location.
						if(companyDB.getIndexOfName(company) > -1) {
							if (packageDB.findID(number, company) > -1) {
								packageDB.updatePackageName(company, number, name);
							}
							else {
								packageDB.addPackage(company, number, name, lastupdate, lastupdatetime, lastlocation);
							}
						}
					}
				}
			} catch (SAXException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} finally {
				// The connection is closed whether parsing succeeded or failed; parse and I/O
				// errors end the merge early.
				connection.disconnect();
			}
			// The result is always null, and onPostExecute does not read it.
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer ended) {
			// onPostExecute runs on the main thread, so this decrement cannot overlap the
			// increment in fullUpdate.
			updatesRunning--;
			killService();
		}
	}
    
    private void fullUpdate() {
    	// Counting before the task starts means a message handled meanwhile cannot stop the
    	// service while this update still needs the databases.
    	updatesRunning++;
    	new RunUpdate().execute(regID);
    }
    
    private void killService() {
    	// Stay until every full update is done with the databases
    	if (updatesRunning == 0) {
    		stopSelf(startId);
    	}
    }
}
