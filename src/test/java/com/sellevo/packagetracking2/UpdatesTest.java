/*
 * Tests the background update path. Leaving Main schedules an UPDATE_CHECK alarm while a package
 * is undelivered, and an UPDATE_CHECK or boot broadcast either starts UpdateService or reschedules
 * the alarm. UpdateService retracks saved packages against CarrierSites, stores the new status and
 * location, posts a notification according to the alert_times setting, and sends changes to
 * SyncServer when sync is activated. setUp starts StubServer, clears CarrierSites and allows
 * background data. runUpdateService waits for the service to stop itself before collecting
 * notifications.
 */
package com.sellevo.packagetracking2;

import static com.sellevo.packagetracking2.Hosts.save;
import static com.sellevo.packagetracking2.Hosts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.sellevo.packagetracking2.updates.UpdateService;
import com.sellevo.stubs.CarrierSites;
import com.sellevo.stubs.StubServer;
import com.sellevo.stubs.SyncServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StubServer.start();
		CarrierSites.clear();
		// the device's own state, which a real device reports: background data allowed
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs UpdateService as the host does and returns the notifications it posted. */
	private List<Notification> runUpdateService() {
		// Only create is called and the service then stops itself, so its work starts in onCreate,
		// with no start command delivered.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		Hosts.waitFor(() -> shadowOf(service).isStoppedBySelf());
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void alertOn(String times) {
		// Sets which changes raise a notification. These tests use delivered and location.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alert_times", times).commit();
	}

	@Test
	public void leavingMainSetsTheUpdateAlarmOnlyWhileAPackageIsUndelivered() {
		// With only a delivered package, leaving Main schedules nothing.
		save("dhl", "D1", "", "Delivered", "1000", "");
		Robolectric.buildActivity(Main.class).setup().pause().stop();
		assertNull(alarms().getNextScheduledAlarm());
		save("dhl", "D2", "", "In Transit", "1000", "");
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(Main.class).setup().pause().stop();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals("com.sellevo.packagetracking2.UPDATE_CHECK", shadowOf(alarm.operation).getSavedIntent().getAction());
		// With an In Transit package, UPDATE_CHECK is scheduled at least 3600000 ms (one hour)
		// ahead.
		assertTrue(alarm.triggerAtTime >= before + 3600000);
	}

	@Test
	public void anUpdateCheckStartsTheServiceWhenConnectedElseSetsTheAlarm() {
		// While a network is active, the check starts UpdateService.
		save("dhl", "D2", "", "In Transit", "1000", "");
		context.sendBroadcast(new Intent("com.sellevo.packagetracking2.UPDATE_CHECK"));
		Hosts.waitFor(() -> true);
		assertEquals(UpdateService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// With no active network, a boot broadcast starts no service and schedules the next
		// UPDATE_CHECK instead.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		Hosts.waitFor(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("com.sellevo.packagetracking2.UPDATE_CHECK",
				shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void theServiceStopsWhenItFindsNoConnection() {
		save("dhl", "D2", "", "In Transit", "1000", "");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		// Without a network the service stops itself during create.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theServiceRetracksStoresAndNotifiesAndTheNotificationOpensMainWithTheUpdatesMarked() {
		// Both packages start with the same status and place, and only D1 changes. That gives one
		// notification, and when Main opens from its intent only D1's row shows the updated
		// marker.
		save("dhl", "D1", "", "In Transit", "1000", "Memphis, TN");
		save("dhl", "D2", "", "In Transit", "1000", "Memphis, TN");
		CarrierSites.ship("dhl", "D1").status("Out for delivery").event("03/02/2026", "08:10", "Denver, CO", "Out for delivery")
				.event("03/01/2026", "22:00", "Memphis, TN", "In Transit");
		CarrierSites.ship("dhl", "D2").status("In Transit").event("03/01/2026", "22:00", "Memphis, TN", "In Transit");
		List<Notification> posted = runUpdateService();
		assertEquals("Out for delivery", saved("dhl", "D1")[6]);
		assertEquals("Denver, CO", saved("dhl", "D1")[8]);
		assertEquals(1, posted.size());
		assertEquals("Shipment Updates Found", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		Main main = Robolectric.buildActivity(Main.class, open).setup().get();
		ListView list = main.findViewById(R.id.main_package_list);
		// Rows are matched by number, not by position, because the test does not fix the list
		// order.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String number = ((android.widget.TextView) row.findViewById(R.id.oldlist_item_number)).getText().toString();
			assertEquals(number, number.equals("D1") ? View.VISIBLE : View.GONE, row.findViewById(R.id.oldlist_item_updated).getVisibility());
		}
	}

	@Test
	public void deliveredAlertsOnlyOnDelivery() {
		// With delivered alerts, a change to a status other than delivery is stored silently. Only
		// the later Delivered status posts a notification.
		alertOn("delivered");
		save("dhl", "D1", "", "In Transit", "1000", "Memphis, TN");
		CarrierSites.ship("dhl", "D1").status("Arrived at facility").event("03/02/2026", "08:10", "Denver, CO", "Arrived");
		assertTrue(runUpdateService().isEmpty());
		assertEquals("Arrived at facility", saved("dhl", "D1")[6]);
		CarrierSites.ship("dhl", "D1").status("Delivered").event("03/03/2026", "09:00", "Denver, CO", "Delivered");
		assertEquals(1, runUpdateService().size());
	}

	@Test
	public void locationAlertsWhenOnlyThePlaceChanges() {
		// With location alerts, a new place under the same status posts a notification.
		alertOn("location");
		save("dhl", "D1", "", "In Transit", "1000", "Memphis, TN");
		CarrierSites.ship("dhl", "D1").status("In Transit").event("03/02/2026", "08:10", "Denver, CO", "In Transit");
		assertEquals(1, runUpdateService().size());
		assertEquals("Denver, CO", saved("dhl", "D1")[8]);
	}

	@Test
	public void updatesReachTheSyncServerWhenActivated() {
		// Activation is keyed by registration id, and the server then receives the delivered
		// status together with the package's locally saved name.
		SyncServer.clear();
		SyncServer.addDevice("u1", SyncServer.registerDevice("APA91b-upd"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_activated", true)
				.putString("registration_id", "APA91b-upd").commit();
		save("dhl", "D1", "Coat & hat", "In Transit", "1000", "Memphis, TN");
		CarrierSites.ship("dhl", "D1").status("Delivered").event("03/03/2026", "09:00", "Denver, CO", "Delivered");
		runUpdateService();
		Hosts.waitFor(() -> !SyncServer.packages("u1").isEmpty());
		SyncServer.Parcel sent = SyncServer.packages("u1").get(0);
		assertEquals("D1", sent.number());
		assertEquals("Delivered", sent.status());
		assertEquals("Coat & hat", sent.name());
	}
}
