package com.sellevo.packagetracking2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

/** Splash Screen activity. **/
public class Splash extends Activity
{
	
	// Device values.
	private Context baseContext;
	
	// Threading
    protected boolean active = true;
    protected final int splashTime = 5000; // time to display the splash screen in ms
    private Thread splashThread;
	
	/** Called when the activity is first created. **/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        baseContext = getApplicationContext();
        
        // Read settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(baseContext);
        // A missing setting shows the splash screen.
        boolean showScreen = settings.getBoolean("show_splash_screen", true);
        String regID = settings.getString("registration_id", null);
        
        // Request registration id
        requestRegistration(regID);
		
		// Check splash. If not showing, skip to main.
		if(showScreen)
			initComponents();
		else
		{
			this.finish();
			startActivity(new Intent(baseContext, Main.class));
		}
    }
    
    /** Requests registration ID if it wasn't set. **/
    private void requestRegistration(String regID)
    {
    	// Registration runs only while no id is stored, and only on API level 8 and up.
    	if(regID == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	    {
	    	Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			regIntent.setPackage("com.google.android.gsf");
			// The PendingIntent identifies this app to the registration service.
			regIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			regIntent.putExtra("sender", "push-sender@mail.example");
			startService(regIntent);
	    }
    }
    
    /** Initializes Splash components. **/
    private void initComponents()
	{
		// Get references to graphic and text components in UI.
	    setContentView(R.layout.splash);
	    TextView theVersion = (TextView)findViewById(R.id.splash_version);
	    
	    // Get and display version.
		try { PackageInfo app = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			theVersion.setText("Build: " + app.versionName); }
		catch (Exception e) { theVersion.setText("Build: Hacked?"); }
		
		// Start next thread
		nextRun();
	}
    
    /** Where the handler for the splash screen is placed. Waits for splash time,
     * and handles click events. **/
    private void nextRun()
    {
    	splashThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    int waited = 0;
                    // Polls every 100 ms, so the 5000 ms default takes up to 50 sleeps. A touch
                    // clears active and ends the wait within one sleep.
                    while(active && (waited < splashTime))
                    {
                        sleep(100);
                        if(active)
                            waited += 100;
                    }
                }
                catch(InterruptedException e) { return; }
                // Reached after a full wait or a touch. An interrupt from onDestroy returns above
                // without opening Main.
                Splash.this.finish();
                startActivity(new Intent(baseContext, Main.class));
            }
        };
        splashThread.start();
    }
    
    /** Stops the splash thread when the screen is left or recreated, so that only one opens Main. **/
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The thread exists only when the splash screen was shown. When it is skipped, this stays
    	// null.
    	if(splashThread != null)
    		splashThread.interrupt();
    }
    
    /** Action listener. Returns true by default. **/
    public boolean onTouchEvent(MotionEvent event)
    {
    	if (event.getAction() == MotionEvent.ACTION_DOWN)
            active = false;
        // Returning true consumes every touch, not only the press that ends the splash.
        return true;
    }
}
