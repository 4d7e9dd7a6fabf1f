/*
 * Tests sync as the user drives it from the app's screens. This covers the four-page SyncSetup
 * wizard, the manual sync button in Main, edits in Main and PackageLookup that must reach the
 * server, and the popup that reports a broken carrier. Before each test, setUp starts StubServer,
 * clears SyncServer, sets first_run_ever false and stores a registration id. Tests click real
 * views with Hosts.click, wait for background work with Hosts.waitFor, and then read SyncServer
 * (through held and packages), local rows (Hosts.saved) and preferences. Two tests hold the
 * SyncServer class monitor to keep an answer back while the user leaves the screen.
 */
package com.sellevo.packagetracking2;

import static com.sellevo.packagetracking2.Hosts.click;
import static com.sellevo.packagetracking2.Hosts.save;
import static com.sellevo.packagetracking2.Hosts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sellevo.stubs.CarrierSites;
import com.sellevo.stubs.StubServer;
import com.sellevo.stubs.SyncServer;
import com.sellevo.stubs.SyncServer.Parcel;
import com.sellevo.stubs.SyncServer.Report;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sync from the app's screens: setup wizard, manual sync, changes sent to the server, error reports. */
@RunWith(RobolectricTestRunner.class)
public class SyncSetupTest {
	/**
	 * The device's registration id. The page 3 activation code is the server's key for this id.
	 */
	private static final String DEVICE_ID = "APA91b-dev000001";
	private static final String BOOTS = "1Z999AA10123456784";
	private static final String SHOES = "748901234567";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		StubServer.start();
		SyncServer.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A registration id is stored up front, so page 3 can ask for a code unless a test removes
		// it.
		prefs.edit().putBoolean("first_run_ever", false).putString("registration_id", DEVICE_ID).commit();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int page(SyncSetup setup) {
		// ViewFlipper children count from zero, so adding one gives the wizard's page number:
		// child 2 is page 3.
		return ((ViewFlipper) setup.findViewById(R.id.sync_flipper)).getDisplayedChild() + 1;
	}

	/**
	 * Linear search of the account's packages on the server. It returns null when the company and
	 * number pair is absent, which the deletion tests wait for.
	 */
	private static Parcel held(String uid, String company, String number) {
		for (Parcel p : SyncServer.packages(uid))
			if (p.company().equals(company) && p.number().equals(number))
				return p;
		return null;
	}

	/** A device in account u42, with sync activated on it. */
	private void activated() {
		// registerDevice returns the activation code for the id, and addDevice links that code to
		// account u42. The preferences then mark this device as active for u42.
		SyncServer.addDevice("u42", SyncServer.registerDevice(DEVICE_ID));
		prefs.edit().putBoolean("sync_activated", true).putString("account-uid", "u42").commit();
	}

	// Sync setup

	private SyncSetup openSetup() {
		return Robolectric.buildActivity(SyncSetup.class).setup().get();
	}

	/** Next up to page 3 and waits until the page has its answer. */
	private static void toPage3(SyncSetup setup) {
		// Two Next clicks reach page 3, and arriving there starts the code request.
		click(setup, R.id.sync_actionbar_next);
		click(setup, R.id.sync_actionbar_next);
		assertEquals(3, page(setup));
		// The spinner leaving VISIBLE marks that an answer was shown, whether a code or an error.
		Hosts.waitFor(() -> setup.findViewById(R.id.sync_page3_loading_progress).getVisibility() != View.VISIBLE);
	}

	@Test
	public void setupFromTheSyncButtonLinksTheDeviceToTheAccount() {
		// A package saved before setup must be on the server once the device is activated.
		save("ups", BOOTS, "Boots & laces", "", "", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Sync is not activated, so the sync button opens SyncSetup. The wizard is then built from
		// that exact intent.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_actionbar_sync).getVisibility());
		click(main, R.id.main_actionbar_sync);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncSetup.class.getName(), started.getComponent().getClassName());
		SyncSetup setup = Robolectric.buildActivity(SyncSetup.class, started).setup().get();

		click(setup, R.id.sync_actionbar_next);
		assertEquals(2, page(setup));
		// Back moves one page at a time, as Next does.
		click(setup, R.id.sync_actionbar_back);
		assertEquals(1, page(setup));
		toPage3(setup);
		String code = text(setup, R.id.sync_page3_activation_code);
		assertEquals("Your activation code has been retrieved, please use it to register this device.",
				text(setup, R.id.sync_page3_loading_desc));
		assertEquals(DEVICE_ID, SyncServer.deviceId(code));
		// Next stays visible only when a code was retrieved. The failure cases expect it GONE.
		assertEquals(View.VISIBLE, setup.findViewById(R.id.sync_actionbar_next).getVisibility());

		// the web step, and a package that another device of the account sent
		SyncServer.addDevice("u42", code);
		SyncServer.putPackage("u42", "fedex", SHOES, "Shoes", "Delivered", "Austin, TX");
		SyncServer.putPackage("u42", "purolator", "P0001", "Unknown carrier", "", "");
		// Page 4 links the device, uploads local packages and merges the account's packages, then
		// the activity finishes itself.
		click(setup, R.id.sync_actionbar_next);
		assertEquals(4, page(setup));
		Hosts.waitFor(setup::isFinishing);

		assertTrue(prefs.getBoolean("sync_activated", false));
		assertEquals("u42", prefs.getString("account-uid", null));
		// The local package reached the server with its name intact, including the ampersand.
		assertEquals("Boots & laces", held("u42", "ups", BOOTS).name());
		String[] shoes = saved("fedex", SHOES);
		assertEquals("Shoes", shoes[3]);
		assertEquals("Delivered", shoes[6]);
		assertEquals("Austin, TX", shoes[8]);
		// The package from the unknown company is not stored locally.
		assertEquals(null, saved("purolator", "P0001"));
	}

	@Test
	public void page3WithoutARegistrationIdYet() {
		// Without a registration id no code can be requested. The wizard shows dashes and a
		// message, and hides Next so the user cannot go further.
		prefs.edit().remove("registration_id").commit();
		SyncSetup setup = openSetup();
		toPage3(setup);
		assertEquals("------", text(setup, R.id.sync_page3_activation_code));
		assertTrue(text(setup, R.id.sync_page3_loading_desc).startsWith("Your phone has not yet recieved a unique C2DM ID"));
		assertEquals(View.GONE, setup.findViewById(R.id.sync_actionbar_next).getVisibility());
	}

	@Test
	public void page3WhenTheServersAreUnavailable() {
		// An unavailable server gives the same dashes and hidden Next, with a different message.
		SyncServer.setAvailable(false);
		SyncSetup setup = openSetup();
		toPage3(setup);
		assertEquals("------", text(setup, R.id.sync_page3_activation_code));
		assertTrue(text(setup, R.id.sync_page3_loading_desc).startsWith("Servers unavailable"));
		assertEquals(View.GONE, setup.findViewById(R.id.sync_actionbar_next).getVisibility());
	}

	@Test
	public void page3ForADeviceAlreadyRegisteredReRunsTheSetup() {
		// This device is already linked to u42. Page 3 still shows its code, explains the
		// situation in the error frame, and finishes the setup by itself with the activation and
		// account stored.
		SyncServer.addDevice("u42", SyncServer.registerDevice(DEVICE_ID));
		SyncSetup setup = openSetup();
		toPage3(setup);
		assertEquals("dev000", text(setup, R.id.sync_page3_activation_code));
		assertTrue(text(setup, R.id.sync_error_desc).startsWith("It looks like you already tried to sync this device"));
		Hosts.waitFor(setup::isFinishing);
		assertTrue(prefs.getBoolean("sync_activated", false));
		assertEquals("u42", prefs.getString("account-uid", null));
	}

	@Test
	public void page3LeftWhileLoadingLoadsAgainOnReturn() {
		ActivityController<SyncSetup> controller = Robolectric.buildActivity(SyncSetup.class).setup();
		SyncSetup setup = controller.get();
		// the server holds its answer until the user has left the wizard
		synchronized (SyncServer.class) {
			click(setup, R.id.sync_actionbar_next);
			click(setup, R.id.sync_actionbar_next);
			// Waiting until some thread is inside SyncServer.handle ensures the request reached
			// the server before the wizard is paused and stopped.
			Hosts.waitFor(() -> running(SyncServer.class.getName() + ".handle"));
			controller.pause().stop();
		}
		// Once the monitor is released the server answers. The test waits until GetCode's
		// background method has returned, so its result lands while the activity is stopped.
		Hosts.waitFor(() -> !running(SyncSetup.class.getName() + "$GetCode.doInBackground"));
		// Restarting and resuming must ask for the code again.
		controller.restart().resume();
		// the server kept the device from the first answer, so the code is asked again as for a known device
		Hosts.waitFor(() -> setup.findViewById(R.id.sync_page3_loading_progress).getVisibility() != View.VISIBLE);
		assertEquals("dev000", text(setup, R.id.sync_page3_activation_code));
		// Polled rather than read once, because the message can appear after the code is shown.
		Hosts.waitFor(() -> text(setup, R.id.sync_error_desc).startsWith("No account found"));
	}

	@Test
	public void finishingWithoutAnAccountSaysNoAccountFound() {
		// No device was linked to an account, so Next on page 3 fails. The wizard stays unfinished
		// on page 3 and writes neither sync_activated nor account-uid.
		save("ups", BOOTS, "Boots", "", "", "");
		SyncSetup setup = openSetup();
		toPage3(setup);
		click(setup, R.id.sync_actionbar_next);
		Hosts.waitFor(() -> setup.findViewById(R.id.sync_error_frame).getVisibility() == View.VISIBLE);

		assertTrue(text(setup, R.id.sync_error_desc).startsWith("No account found"));
		assertEquals(3, page(setup));
		assertFalse(setup.isFinishing());
		assertFalse(prefs.contains("sync_activated"));
		assertFalse(prefs.contains("account-uid"));
	}

	// Manual sync

	@Test
	public void manualSyncMergesTheAccountsPackages() {
		// The server and local copies of BOOTS differ in name, and SHOES exists only on the
		// server. After the sync the server's name wins and the list holds two rows.
		activated();
		SyncServer.putPackage("u42", "ups", BOOTS, "Winter boots", "In Transit", "Memphis, TN");
		SyncServer.putPackage("u42", "fedex", SHOES, "Shoes", "Delivered", "Austin, TX");
		save("ups", BOOTS, "Boots", "", "", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.findViewById(R.id.main_package_list);
		ViewFlipper flipper = main.findViewById(R.id.main_flipper);

		click(main, R.id.main_actionbar_sync);
		// While the sync runs, the greeting reads Running Sync, the flipper shows the loading view
		// and the list is disabled.
		assertEquals("Running Sync", text(main, R.id.main_actionbar_greeting));
		assertEquals(R.id.main_flipper_loading, flipper.getCurrentView().getId());
		assertFalse(list.isEnabled());
		// The greeting returning to Packages marks the end of the sync.
		Hosts.waitFor(() -> text(main, R.id.main_actionbar_greeting).equals("Packages"));

		assertEquals(R.id.main_flipper_packages, flipper.getCurrentView().getId());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Winter boots", saved("ups", BOOTS)[3]);
		assertEquals("Shoes", saved("fedex", SHOES)[3]);
		assertTrue(prefs.getBoolean("sync_activated", false));
	}

	@Test
	public void manualSyncWhileTheServersAreDownSaysSo() {
		// A failed manual sync reports through a toast and keeps the activation, unlike the
		// unregistered case further down.
		activated();
		SyncServer.setAvailable(false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.main_actionbar_sync);
		Hosts.waitFor(() -> text(main, R.id.main_actionbar_greeting).equals("Packages"));
		assertEquals("Servers unavailable, please make sure there is an internet connection and try syncing again later.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("sync_activated", false));
	}

	/** Whether a thread is running the method ("class.method") now. */
	private static boolean running(String method) {
		// Scans the stack of every live thread for a frame whose class and method match; nested
		// classes appear with a dollar sign, as in SyncSetup$GetCode. The result is a snapshot and
		// can be stale once returned, so callers poll it through waitFor.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if ((frame.getClassName() + "." + frame.getMethodName()).equals(method))
					return true;
		return false;
	}

	@Test
	public void leavingDuringAManualSyncKeepsTheActivation() {
		// Leaving Main while the sync waits on the server must not clear the activation, even
		// after the late answer arrives and RunUpdate's background method returns.
		activated();
		SyncServer.putPackage("u42", "ups", BOOTS, "Winter boots", "In Transit", "Memphis, TN");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// the server holds its answer until the user has left Main
		synchronized (SyncServer.class) {
			click(controller.get(), R.id.main_actionbar_sync);
			Hosts.waitFor(() -> running(SyncServer.class.getName() + ".handle"));
			controller.pause().stop();
		}
		Hosts.waitFor(() -> !running(Main.class.getName() + "$RunUpdate.doInBackground"));
		assertTrue(prefs.getBoolean("sync_activated", false));
		assertEquals("u42", prefs.getString("account-uid", null));
	}

	@Test
	public void manualSyncForADeviceTheAccountNoLongerHoldsUnregistersIt() {
		// The code is registered, linked and then removed, so the account no longer holds this
		// device. The manual sync must report this, clear the activation and account, and make the
		// next sync click open setup again.
		String code = SyncServer.registerDevice(DEVICE_ID);
		SyncServer.addDevice("u42", code);
		SyncServer.removeDevice("u42", code);
		prefs.edit().putBoolean("sync_activated", true).putString("account-uid", "u42").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		click(main, R.id.main_actionbar_sync);
		Hosts.waitFor(() -> text(main, R.id.main_actionbar_greeting).equals("Packages"));

		assertEquals("This device has been unregistered, press sync again to re-run setup.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("sync_activated"));
		assertFalse(prefs.contains("account-uid"));
		click(main, R.id.main_actionbar_sync);
		assertEquals(SyncSetup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// Changes reach the server

	private static void check(Main main, int position) {
		ListView list = main.findViewById(R.id.main_package_list);
		// getView with a null convertView builds a new row for that position. Clicking its
		// checkbox selects that package for the edit-mode actions.
		list.getAdapter().getView(position, null, list).findViewById(R.id.oldlist_item_check).performClick();
	}

	@Test
	public void trackingAndSavingInPackageLookupReachTheServer() {
		activated();
		CarrierSites.clear();
		// ship defines what the carrier site answers for this number: a status and one event.
		CarrierSites.ship("ups", BOOTS).status("In Transit").event("01/15/2024", "10:30 AM", "Memphis, TN", "Arrived at hub");
		Intent track = new Intent(app, PackageLookup.class).putExtra("number", BOOTS).putExtra("company", "ups").putExtra("name", "");
		PackageLookup lookup = Robolectric.buildActivity(PackageLookup.class, track).setup().get();
		// With sync active, the tracked package is uploaded with its status before the user saves
		// it.
		Hosts.waitFor(() -> held("u42", "ups", BOOTS) != null);
		assertEquals("In Transit", held("u42", "ups", BOOTS).status());

		click(lookup, R.id.details_actionbar_save);
		((EditText) lookup.findViewById(R.id.details_edit_name)).setText("Boots & laces");
		click(lookup, R.id.details_edit_ok);
		// Saving with a name updates that same server entry, so the account still holds one
		// package.
		Hosts.waitFor(() -> held("u42", "ups", BOOTS).name().equals("Boots & laces"));
		assertEquals("Boots & laces", saved("ups", BOOTS)[3]);
		assertEquals(1, SyncServer.packages("u42").size());
	}

	@Test
	public void renamingInEditModeReachesTheServer() {
		activated();
		// Renaming changes only the name on the server; the status stays as it was.
		SyncServer.putPackage("u42", "ups", BOOTS, "Boots", "In Transit", "Memphis, TN");
		save("ups", BOOTS, "Boots", "In Transit", "", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		click(main, R.id.main_actionbar_edit);
		check(main, 0);
		click(main, R.id.main_actionbar_edit_name);
		((EditText) main.findViewById(R.id.main_edit_name)).setText("Winter boots & laces");
		click(main, R.id.main_edit_ok);
		Hosts.waitFor(() -> held("u42", "ups", BOOTS).name().equals("Winter boots & laces"));

		assertEquals("Winter boots & laces", saved("ups", BOOTS)[3]);
		assertEquals("In Transit", held("u42", "ups", BOOTS).status());
	}

	@Test
	public void deletingInEditModeReachesTheServer() {
		activated();
		SyncServer.putPackage("u42", "ups", BOOTS, "Boots", "", "");
		SyncServer.putPackage("u42", "fedex", SHOES, "Shoes", "", "");
		save("ups", BOOTS, "Boots", "", "2", "");
		save("fedex", SHOES, "Shoes", "", "1", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		click(main, R.id.main_actionbar_edit);
		// Row 0 is expected to be BOOTS, since BOOTS is the package that must be gone after the
		// delete.
		check(main, 0);
		click(main, R.id.main_actionbar_delete);
		click(main, R.id.main_popup_yes);
		Hosts.waitFor(() -> held("u42", "ups", BOOTS) == null);

		assertEquals(null, saved("ups", BOOTS));
		assertEquals(1, SyncServer.packages("u42").size());
		assertEquals(1, ((ListView) main.findViewById(R.id.main_package_list)).getAdapter().getCount());
	}

	@Test
	public void pruningAtStartReachesTheServer() {
		activated();
		long now = System.currentTimeMillis();
		SyncServer.putPackage("u42", "ups", BOOTS, "Boots", "Delivered", "Memphis, TN");
		SyncServer.putPackage("u42", "fedex", SHOES, "Shoes", "Delivered", "Austin, TX");
		// BOOTS is 49 * 3600 * 1000 = 176400000 ms old, and SHOES is one hour old. Opening Main
		// with delete_delivered_items on prunes BOOTS only, so the cut-off lies between 1 and 49
		// hours.
		save("ups", BOOTS, "Boots", "Delivered", String.valueOf(now - 49 * 3600 * 1000L), "");
		save("fedex", SHOES, "Shoes", "Delivered", String.valueOf(now - 3600 * 1000L), "");
		prefs.edit().putBoolean("delete_delivered_items", true).commit();

		Robolectric.buildActivity(Main.class).setup();
		Hosts.waitFor(() -> held("u42", "ups", BOOTS) == null);

		assertEquals(null, saved("ups", BOOTS));
		assertEquals("Shoes", held("u42", "fedex", SHOES).name());
	}

	// Report a broken carrier

	/** Main after PackageLookup answered CARRIER_FAILED for carrier. */
	private ActivityController<Main> afterCarrierFailed(String carrier) {
		// Main is paused and stopped before the result arrives and resumed after, the order in
		// which a result comes back from another activity.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		controller.pause().stop();
		// Request code 1 with result code 3 is the CARRIER_FAILED answer, and the carrier extra
		// names the failed company.
		controller.get().onActivityResult(1, 3, new Intent().putExtra("carrier", carrier));
		controller.restart().resume();
		Main main = controller.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_popup_frame).getVisibility());
		assertTrue(text(main, R.id.main_popup_desc1).contains("the script to get tracking information for that company is broken"));
		return controller;
	}

	@Test
	public void reportingABrokenCarrierReachesTheServer() {
		// Yes hides the popup and sends one report that names the carrier and has null as its
		// second value.
		Main main = afterCarrierFailed("dhl").get();
		click(main, R.id.main_popup_yes);
		assertEquals(View.GONE, main.findViewById(R.id.main_popup_frame).getVisibility());
		Hosts.waitFor(() -> !SyncServer.reports().isEmpty());
		assertEquals(List.of(new Report("dhl", null)), SyncServer.reports());
	}

	@Test
	public void decliningToReportDismissesThePopup() {
		// No hides the popup, a pause and resume must not bring it back, and nothing is reported.
		ActivityController<Main> controller = afterCarrierFailed("dhl");
		click(controller.get(), R.id.main_popup_no);
		assertEquals(View.GONE, controller.get().findViewById(R.id.main_popup_frame).getVisibility());
		controller.pause().resume();
		assertEquals(View.GONE, controller.get().findViewById(R.id.main_popup_frame).getVisibility());
		assertTrue(SyncServer.reports().isEmpty());
	}
}
