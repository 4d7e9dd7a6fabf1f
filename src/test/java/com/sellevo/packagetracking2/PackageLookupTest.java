/*
 * Robolectric tests that drive PackageLookup against the carrier sites of com.sellevo.stubs.
 * Before each test, sites() starts StubServer and clears CarrierSites and SyncServer, so a carrier
 * knows only what hold ships within that test. A test builds PackageLookup with the extras Main
 * sends and waits in details until the package-display fragment has its view. It then checks the
 * shown texts, the action bar buttons and the row saved through NumbersInterface.
 */
package com.sellevo.packagetracking2;

import static com.sellevo.packagetracking2.Hosts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevo.packagetracking2.interfaces.NumbersInterface;
import com.sellevo.stubs.CarrierSites;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Tracking a package (PackageLookup and PackageDisplay), saving it under a name, emailing it, opening it from the list. */
@RunWith(RobolectricTestRunner.class)
public class PackageLookupTest {
	/**
	 * Each carrier's code and the company name the details show, in the spinner's order; ICONS
	 * holds the matching icon at the same index.
	 */
	private static final String[][] CARRIERS = {{"abf", "ABF"}, {"dhl", "DHL"}, {"fedex", "Fed-Ex"}, {"lasership", "LaserShip"},
			{"ontrac", "OnTrac"}, {"sdn", "SDN"}, {"speedee", "SpeeDee"}, {"tnt", "TNT"}, {"ups", "UPS"}, {"usps", "US Postal Service"},
			{"yrcregional", "YRC Regional"}};
	private static final int[] ICONS = {R.drawable.abf, R.drawable.dhl, R.drawable.fedex, R.drawable.lasership, R.drawable.ontrac,
			R.drawable.sdn, R.drawable.speedee, R.drawable.tnt, R.drawable.ups, R.drawable.usps, R.drawable.yrc};

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void sites() {
		StubServer.start();
		CarrierSites.clear();
		SyncServer.clear();
	}

	/** The carrier holds the package: In Transit, a property (the one the carrier can show) and two events. */
	private static String hold(String carrier, String number) {
		// Picks the property each carrier's page can show: Service for usps, Origin for lasership,
		// Weight for the rest. The returned text is the line the details list, such as "Weight: 12
		// lbs" for ups.
		String key = carrier.equals("usps") ? "Service" : carrier.equals("lasership") ? "Origin" : "Weight";
		String value = carrier.equals("usps") ? "Priority Mail" : carrier.equals("lasership") ? "Austin, TX" : "12 lbs";
		CarrierSites.ship(carrier, number).status("In Transit").property(key, value)
				.event("01/15/2024", "10:30 AM", "Memphis, TN", "Arrived at hub")
				.event("01/14/2024", "09:05 AM", "Austin, TX", "Picked up");
		return key + ": " + value;
	}

	/** What Main hands PackageLookup (trackClicked, packageClicked). */
	private Intent lookup(String number, String company, String name) {
		return new Intent(app, PackageLookup.class).putExtra("number", number).putExtra("company", company).putExtra("name", name);
	}

	private static View details(PackageLookup activity) {
		FragmentManager manager = activity.getSupportFragmentManager();
		// The lookup finishes asynchronously, so this idles the main looper until the fragment
		// exists and has created its view.
		Hosts.waitFor(() -> manager.findFragmentByTag("package-display") != null && manager.findFragmentByTag("package-display").getView() != null);
		return manager.findFragmentByTag("package-display").getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Gathers the text of every TextView under view, depth first, empty ones included.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView)
			into.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	@Test
	public void tracksWithEachCarrierAndSavesTheNumber() {
		for (int i = 0; i < CARRIERS.length; i++) {
			String code = CARRIERS[i][0];
			// The number is built per carrier, for example TUPS7 for ups, so each carrier gets its
			// own saved row.
			String number = "T" + code.toUpperCase() + "7";
			String property = hold(code, number);
			// The lookup waits until the loading view has been checked, then runs in the background
			List<Runnable> lookups = new ArrayList<>();
			// The executor only queues each AsyncTask's work, so the loading fragment can be
			// checked before the lookup runs. It is set anew on each pass with a fresh list, and
			// exactly one lookup is expected per activity.
			ShadowPausedAsyncTask.overrideExecutor(lookups::add);
			PackageLookup activity = Robolectric.buildActivity(PackageLookup.class, lookup(number, code, "Gift " + code)).setup().get();
			FragmentManager manager = activity.getSupportFragmentManager();
			assertNotNull(code, manager.findFragmentByTag("loading-display"));
			assertNull(code, manager.findFragmentByTag("package-display"));
			assertEquals(code, 1, lookups.size());
			// The queued lookup runs on a new thread while details idles the main looper for its
			// result.
			new Thread(lookups.get(0)).start();

			View view = details(activity);
			// Once the details appear, the loading fragment has been removed.
			assertNull(code, manager.findFragmentByTag("loading-display"));
			assertEquals(code, "Gift " + code, text(view, R.id.details_package_name));
			assertEquals(code, CARRIERS[i][1], text(view, R.id.details_package_company));
			assertEquals(code, number, text(view, R.id.details_package_number));
			ImageView icon = view.findViewById(R.id.details_package_icon);
			assertEquals(code, ICONS[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			// SDN and USPS show no status of their own: it is the newest event's
			String status = code.equals("sdn") || code.equals("usps") ? "Arrived at hub" : "In Transit";
			assertEquals(code, "Status: " + status, text(view, R.id.details_package_status));
			List<String> shown = texts(view, new ArrayList<>());
			assertTrue(code + " " + shown, shown.contains(property));
			// ABF and YRC Regional read no events from their sites
			if (!code.equals("abf") && !code.equals("yrcregional"))
				assertTrue(code + " " + shown, shown.contains("Location Information") && shown.contains("Memphis, TN") && shown.contains("Arrived at hub"));

			// Row index 3 is the name, index 4 is hasFailed and index 6 is the last status; for
			// sdn and usps that status is the newest event's text.
			String[] row = saved(code, number);
			assertNotNull(code, row);
			assertEquals(code, "Gift " + code, row[3]);
			assertEquals(code, "false", row[4]);
			assertEquals(code, status, row[6]);
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void theLocationHeaderIsScaledOnceOnADenseScreen() {
		hold("ups", "1ZDENSE1");
		PackageLookup activity = Robolectric.buildActivity(PackageLookup.class, lookup("1ZDENSE1", "ups", "")).setup().get();
		ArrayList<View> headers = new ArrayList<>();
		details(activity).findViewsWithText(headers, "Location Information", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, headers.size());
		// With the hdpi qualifier and a font scale of 1, scaledDensity is 1.5, so 18 sp is
		// expected as 27 px, where a second scaling would give 40.5. Exactly one header must be
		// found.
		assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, ((TextView) headers.get(0)).getTextSize(), 0.01f);
	}

	@Test
	public void aLookupLeftWhileLoadingRunsAgainOnReturn() {
		hold("ups", "1ZBACK1");
		List<Runnable> lookups = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		ActivityController<PackageLookup> controller = Robolectric.buildActivity(PackageLookup.class, lookup("1ZBACK1", "ups", "")).setup();
		// Pausing and resuming before any queued work runs leaves the screen while it loads. Every
		// captured lookup then runs, and the details must still show the number.
		controller.pause().resume();
		for (Runnable lookup : lookups)
			new Thread(lookup).start();
		assertEquals("1ZBACK1", text(details(controller.get()), R.id.details_package_number));
	}

	@Test
	public void aFailedLookupClosesAndIsSavedAsFailed() {
		// The carrier does not know the number: its reason is shown, the lookup closes, the number is saved as failed
		PackageLookup unknown = Robolectric.buildActivity(PackageLookup.class, lookup("NOSUCH1", "dhl", "")).setup().get();
		// Nothing was shipped under NOSUCH1 in this test, so the dhl site does not know it;
		// waitFor idles the looper until PackageLookup finishes itself.
		Hosts.waitFor(unknown::isFinishing);
		assertEquals("Package not found in system", ShadowToast.getTextOfLatestToast());
		// Index 4 of the row is hasFailed.
		assertEquals("true", saved("dhl", "NOSUCH1")[4]);

		// A carrier the app has no class for: no shipment, CARRIER_FAILED with the carrier for Main to report
		PackageLookup noCarrier = Robolectric.buildActivity(PackageLookup.class, lookup("77", "acme", "")).setup().get();
		Hosts.waitFor(noCarrier::isFinishing);
		// The failure reaches Main as the CARRIER_FAILED result, with the carrier code in the
		// carrier extra.
		assertEquals(PackageLookup.CARRIER_FAILED, shadowOf(noCarrier).getResultCode());
		assertEquals("acme", shadowOf(noCarrier).getResultIntent().getStringExtra("carrier"));
		assertEquals("true", saved("acme", "77")[4]);

		// save_invalid_numbers off: a failed number is not kept
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_invalid_numbers", false).commit();
		// The setting was committed synchronously just above, so this lookup already reads it as
		// off.
		PackageLookup unsaved = Robolectric.buildActivity(PackageLookup.class, lookup("NOSUCH2", "dhl", "")).setup().get();
		Hosts.waitFor(unsaved::isFinishing);
		assertNull(saved("dhl", "NOSUCH2"));
	}

	@Test
	public void emailsAndSavesUnderAName() {
		hold("ups", "1ZSAVE9");
		PackageLookup activity = Robolectric.buildActivity(PackageLookup.class, lookup("1ZSAVE9", "ups", "")).setup().get();
		View view = details(activity);
		View email = activity.findViewById(R.id.details_actionbar_email);
		View save = activity.findViewById(R.id.details_actionbar_save);
		// Both action bar buttons are visible once the details are shown.
		assertEquals(View.VISIBLE, email.getVisibility());
		assertEquals(View.VISIBLE, save.getVisibility());

		email.performClick();
		// Email starts an ACTION_SEND whose subject names the number and the carrier and whose
		// body adds the status.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String subject = sent.getStringExtra(Intent.EXTRA_SUBJECT);
		assertTrue(subject, subject.contains("1ZSAVE9") && subject.contains("UPS"));
		String body = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("UPS") && body.contains("1ZSAVE9") && body.contains("In Transit"));

		// Save reveals a name field. OK then toasts, shows the name in the details even though the
		// lookup started unnamed, and stores it as row index 3.
		save.performClick();
		EditText name = activity.findViewById(R.id.details_edit_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		name.setText("Birthday gift");
		activity.findViewById(R.id.details_edit_ok).performClick();
		assertEquals("Number saved", ShadowToast.getTextOfLatestToast());
		TextView shownName = view.findViewById(R.id.details_package_name);
		assertEquals("Birthday gift", shownName.getText().toString());
		assertEquals(View.VISIBLE, shownName.getVisibility());
		assertEquals("Birthday gift", saved("ups", "1ZSAVE9")[3]);
	}

	@Test
	public void opensASavedPackageFromTheList() {
		NumbersInterface numbers = new NumbersInterface(app);
		// The package is stored directly, with a location, before Main is built, so the list loads
		// it at start.
		numbers.addPackage("fedex", "FX100", "Tools", "In Transit", String.valueOf(System.currentTimeMillis()), "Memphis, TN");
		numbers.close();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.findViewById(R.id.main_package_list);
		assertEquals(1, list.getAdapter().getCount());
		// The list is not laid out, so a row view is built from the adapter to pass to
		// performItemClick. The tap must open PackageLookup with the saved row's number, carrier
		// code and name.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PackageLookup.class.getName(), started.getComponent().getClassName());
		assertEquals("FX100", started.getStringExtra("number"));
		assertEquals("fedex", started.getStringExtra("company"));
		assertEquals("Tools", started.getStringExtra("name"));
	}
}
