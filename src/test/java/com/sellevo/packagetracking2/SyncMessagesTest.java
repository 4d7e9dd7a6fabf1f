/*
 * Tests C2DM registration and push-message handling from the receiving end. Each test seeds
 * default shared preferences and SyncServer, then sends the broadcast the push service would send.
 * The broadcast helper runs the receiver on the main looper, and runStartedService runs the
 * service the receiver queued, using that same intent. Results are read back from preferences,
 * SyncServer, stored packages (Hosts.saved), scheduled alarms, and whether the service stopped
 * itself. Where a service hands work to an AsyncTask, the test collects the executor's runnables
 * so it decides when that work runs.
 */
package com.sellevo.packagetracking2;

import static com.sellevo.packagetracking2.Hosts.save;
import static com.sellevo.packagetracking2.Hosts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sellevo.packagetracking2.sync.C2DMRegistration;
import com.sellevo.packagetracking2.sync.ServerSync;
import com.sellevo.stubs.StubServer;
import com.sellevo.stubs.SyncServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** C2DM registration (Splash, SyncReciever, C2DMRegistration) and push messages (SyncReciever, ServerSync). */
@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest {
	/**
	 * Action of the registration result broadcast. Its extra selects the case: registration_id for
	 * a new id, error for a failure, unregistered for removal.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * Two distinct ids, so each test can tell whether preferences or the server kept the old one
	 * or took the new one.
	 */
	private static final String OLD_ID = "APA91b-old000001";
	private static final String NEW_ID = "APA91b-new000002";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Runs before every test. SyncServer is cleared so devices and packages added by an
		// earlier test cannot change this one's outcome.
		StubServer.start();
		SyncServer.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Sends what Google's C2DM service would send, and lets the receiver run. */
	private void broadcast(Intent intent) {
		// sendBroadcast only queues delivery. Idling the main looper runs the receiver now, so its
		// preference writes, alarms and service starts are visible as soon as this returns.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the receiver started, as the host would. */
	private <T extends Service> T runStartedService(Class<T> type) {
		// Takes the oldest queued service start, so each call consumes one start. A second call
		// with no new start fails the assertNotNull.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", started);
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The service is built with the receiver's own intent and given startId 1, so it sees the
		// same action and extras a first real start would carry.
		return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
	}

	/**
	 * Consumes the next started service and requires it to be the REGISTER request sent to the
	 * com.google.android.gsf package. Both the app parcelable and a sender string must be present,
	 * but their values are not checked.
	 */
	private void assertAsksForRegistrationId() {
		Intent register = shadowOf(app).getNextStartedService();
		assertNotNull("no registration id asked for", register);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertNotNull(register.getParcelableExtra("app"));
		assertNotNull(register.getStringExtra("sender"));
	}

	@Test
	public void splashAsksForRegistrationIdWhenItHasNone() {
		// With show_splash_screen false and no registration_id stored, creating Splash must by
		// itself start the REGISTER request.
		prefs.edit().putBoolean("show_splash_screen", false).commit();
		Robolectric.buildActivity(Splash.class).setup();
		assertAsksForRegistrationId();
	}

	@Test
	public void splashDoesNotAskWhenItHasAnId() {
		// Same case, but with an id already stored: no service of any kind may be started.
		prefs.edit().putBoolean("show_splash_screen", false).putString("registration_id", OLD_ID).commit();
		Robolectric.buildActivity(Splash.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void newRegistrationIdIsStoredAndReRegisteredWithTheServer() {
		// The device is known to the server under the old id and linked to account u7.
		// sync_activated makes the new id go to the server, and the 8000 falloff lets the test
		// check that success removes the backoff.
		String code = SyncServer.registerDevice(OLD_ID);
		SyncServer.addDevice("u7", code);
		prefs.edit().putString("registration_id", OLD_ID).putBoolean("sync_activated", true).putLong("c2dm_falloff", 8000).commit();

		broadcast(new Intent(REGISTRATION).putExtra("registration_id", NEW_ID));
		C2DMRegistration registration = runStartedService(C2DMRegistration.class);
		// Results are read only after the service has stopped itself, which waitFor polls for.
		Hosts.waitFor(() -> shadowOf(registration).isStoppedBySelf());

		assertEquals(NEW_ID, prefs.getString("registration_id", null));
		// old_id keeps the id the server still knows, so the server record can be found and moved
		// to the new id.
		assertEquals(OLD_ID, prefs.getString("old_id", null));
		assertFalse(prefs.contains("c2dm_falloff"));
		// The record reached through the activation code now points at the new id.
		assertEquals(NEW_ID, SyncServer.deviceId(code));
	}

	@Test
	public void newRegistrationIdWithoutSyncStaysOnTheDevice() {
		// Without sync_activated, the new id is stored locally while the server record keeps the
		// old one.
		String code = SyncServer.registerDevice(OLD_ID);
		prefs.edit().putString("registration_id", OLD_ID).commit();

		broadcast(new Intent(REGISTRATION).putExtra("registration_id", NEW_ID));
		C2DMRegistration registration = runStartedService(C2DMRegistration.class);
		Hosts.waitFor(() -> shadowOf(registration).isStoppedBySelf());

		assertEquals(NEW_ID, prefs.getString("registration_id", null));
		assertEquals(OLD_ID, SyncServer.deviceId(code));
	}

	@Test
	public void registrationErrorSetsTheRetryAlarmAndDoublesTheFalloff() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The same error is sent twice. Each time, the alarm delay equals the falloff stored
		// before the error, which is 1000 ms when none is stored, and the stored falloff doubles:
		// 1000 becomes 2000, then 2000 becomes 4000.
		for (long wait : new long[] { 1000, 2000 }) {
			long before = System.currentTimeMillis();
			broadcast(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
			ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			assertEquals("com.sellevo.packagetracking2.RETRY_C2DM", shadowOf(alarm.operation).getSavedIntent().getAction());
			// The trigger time is bracketed by the clock before the broadcast and the clock after
			// it, each plus the wait, because the receiver reads the clock somewhere in between.
			assertTrue(alarm.triggerAtTime >= before + wait && alarm.triggerAtTime <= System.currentTimeMillis() + wait);
			assertEquals(wait * 2, prefs.getLong("c2dm_falloff", 0));
		}
	}

	@Test
	public void unregisteredClearsTheRegistration() {
		// All three keys are set so the test can show that one unregistered message removes each
		// of them.
		prefs.edit().putString("registration_id", OLD_ID).putBoolean("sync_activated", true).putLong("c2dm_falloff", 4000).commit();
		broadcast(new Intent(REGISTRATION).putExtra("unregistered", "com.sellevo.packagetracking2"));
		assertFalse(prefs.contains("registration_id"));
		assertFalse(prefs.contains("sync_activated"));
		assertFalse(prefs.contains("c2dm_falloff"));
	}

	@Test
	public void retryC2dmAsksAgain() {
		// This is the action the error alarm carries, so a retry ends in the same REGISTER
		// request.
		broadcast(new Intent("com.sellevo.packagetracking2.RETRY_C2DM"));
		assertAsksForRegistrationId();
	}

	@Test
	public void retryActivationReRegistersWithTheServer() {
		String code = SyncServer.registerDevice(OLD_ID);
		SyncServer.addDevice("u7", code);
		// New id stored locally with old_id still pending on the server: the state that
		// RETRY_ACTIVATION resolves.
		prefs.edit().putString("registration_id", NEW_ID).putString("old_id", OLD_ID).putBoolean("sync_activated", true).commit();

		// the service hands the server call to the background, and stops when it is done
		List<Runnable> background = new ArrayList<>();
		// Queued AsyncTask work is collected rather than run, so the assertion below can show the
		// server still holds the old id until that work runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		broadcast(new Intent("com.sellevo.packagetracking2.RETRY_ACTIVATION"));
		C2DMRegistration registration = runStartedService(C2DMRegistration.class);
		assertEquals(OLD_ID, SyncServer.deviceId(code));
		// Each captured task runs on its own thread, as an executor would run it. waitFor then
		// polls until the service has stopped itself.
		for (Runnable work : background)
			new Thread(work).start();
		Hosts.waitFor(() -> shadowOf(registration).isStoppedBySelf());

		assertEquals(NEW_ID, SyncServer.deviceId(code));
	}

	@Test
	public void activationWhileTheServerIsDownSetsTheRetryActivationAlarm() {
		// With the server down the activation fails, and the scheduled retry must carry
		// RETRY_ACTIVATION rather than RETRY_C2DM.
		SyncServer.setAvailable(false);
		prefs.edit().putString("registration_id", NEW_ID).putString("old_id", OLD_ID).putBoolean("sync_activated", true).commit();

		broadcast(new Intent("com.sellevo.packagetracking2.RETRY_ACTIVATION"));
		C2DMRegistration registration = runStartedService(C2DMRegistration.class);
		Hosts.waitFor(() -> shadowOf(registration).isStoppedBySelf());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals("com.sellevo.packagetracking2.RETRY_ACTIVATION", shadowOf(alarm.operation).getSavedIntent().getAction());
		// Only a lower bound is checked: more than 9 * 60 * 1000 = 540000 ms ahead of the current
		// time.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 9 * 60 * 1000);
	}

	@Test
	public void servicesRestartedWithoutAnIntentStop() {
		// A null intent is what the platform passes when it restarts a killed sticky service. Both
		// services must stop themselves instead of reading it as a message.
		for (Class<? extends Service> type : List.of(C2DMRegistration.class, ServerSync.class)) {
			Service service = Robolectric.buildService(type).create().get();
			service.onStartCommand(null, 0, 1);
			assertTrue(type.getName(), shadowOf(service).isStoppedBySelf());
		}
	}

	// Push messages

	private void push(String message) {
		// The payload travels in the message extra. In these tests it starts with an op code (0
		// full update, 1 add, 2 delete, or removed), and fields are separated by &=.
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
	}

	@Test
	public void removedClearsTheActivation() {
		// removed drops sync_activated and account-uid, but the registration id is left in place.
		prefs.edit().putBoolean("sync_activated", true).putString("account-uid", "u7").putString("registration_id", OLD_ID).commit();
		push("removed");
		assertFalse(prefs.contains("sync_activated"));
		assertFalse(prefs.contains("account-uid"));
		assertEquals(OLD_ID, prefs.getString("registration_id", null));
	}

	@Test
	public void fullUpdateBringsTheAccountsPackages() {
		// The account holds three packages: one new to the device, one saved locally under an old
		// name, and one whose company the app does not know.
		SyncServer.addDevice("u7", SyncServer.registerDevice(OLD_ID));
		SyncServer.putPackage("u7", "ups", "1Z999AA10123456784", "Boots", "In Transit", "Memphis, TN");
		SyncServer.putPackage("u7", "fedex", "748901234567", "Renamed", "Delivered", "Austin, TX");
		SyncServer.putPackage("u7", "purolator", "P0001", "Unknown carrier", "", "");
		prefs.edit().putString("registration_id", OLD_ID).putBoolean("sync_activated", true).commit();
		save("fedex", "748901234567", "Old name", "", "", "");

		push("0");
		ServerSync sync = runStartedService(ServerSync.class);
		Hosts.waitFor(() -> shadowOf(sync).isStoppedBySelf());

		// In these rows, index 3 holds the name, 6 the status and 8 the location.
		String[] boots = saved("ups", "1Z999AA10123456784");
		assertEquals("Boots", boots[3]);
		assertEquals("In Transit", boots[6]);
		assertEquals("Memphis, TN", boots[8]);
		String[] known = saved("fedex", "748901234567");
		assertEquals("Renamed", known[3]);
		assertEquals("a known package only takes the account's name", "", known[6]);
		// A package from a company the app does not know is skipped, not stored.
		assertNull(saved("purolator", "P0001"));
	}

	@Test
	public void aMessageDuringAFullUpdateLetsItFinish() {
		SyncServer.addDevice("u7", SyncServer.registerDevice(OLD_ID));
		SyncServer.putPackage("u7", "ups", "1Z999AA10123456784", "Boots", "In Transit", "Memphis, TN");
		prefs.edit().putString("registration_id", OLD_ID).putBoolean("sync_activated", true).commit();
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		push("0");
		ServerSync sync = runStartedService(ServerSync.class);

		// A second push (an add) arrives while the full update's background work is still held.
		push("1&=usps&=9400111899223100012345&=Socks");
		// The add is delivered as startId 2 to the same running service instance.
		sync.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Stopping here would end the full update early. The service may stop only after the held
		// work finishes, and afterwards both packages are stored.
		assertFalse("stopped while the full update runs", shadowOf(sync).isStoppedBySelf());
		for (Runnable work : background)
			new Thread(work).start();
		Hosts.waitFor(() -> shadowOf(sync).isStoppedBySelf());

		assertEquals("Boots", saved("ups", "1Z999AA10123456784")[3]);
		assertEquals("Socks", saved("usps", "9400111899223100012345")[3]);
	}

	@Test
	public void addMessageAddsPackagesOfKnownCompanies() {
		// Each add starts the service once. Results are checked without waiting for a stop, so
		// adds are handled within the start command.
		push("1&=ups&=1Z999AA10123456784&=Boots");
		runStartedService(ServerSync.class);
		// The name field is optional: an add with only company and number still stores the
		// package.
		push("1&=usps&=9400111899223100012345");
		runStartedService(ServerSync.class);
		push("1&=purolator&=P0001&=Unknown carrier");
		runStartedService(ServerSync.class);

		assertEquals("Boots", saved("ups", "1Z999AA10123456784")[3]);
		assertNotNull(saved("usps", "9400111899223100012345"));
		assertNull(saved("purolator", "P0001"));
	}

	@Test
	public void deleteMessageDeletesThePackage() {
		// Two packages of different companies are saved, so the test can show that delete removes
		// only the named one.
		save("ups", "1Z999AA10123456784", "Boots", "", "", "");
		save("dhl", "1234567890", "Keep", "", "", "");

		push("2&=ups&=1Z999AA10123456784");
		runStartedService(ServerSync.class);

		assertNull(saved("ups", "1Z999AA10123456784"));
		assertNotNull(saved("dhl", "1234567890"));
	}
}
