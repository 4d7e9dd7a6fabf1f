/*
 * Robolectric tests of Main, the package list screen: the saved list, the first-run tour popup,
 * the add form with its carrier spinner, paste and barcode scan, edit mode's rename and delete,
 * the back key, and the start-up pruning of delivered packages. Each test seeds packages through
 * Hosts.save and builds Main through setup(), so Main is created, started and resumed. It then
 * drives Main by clicking views by id and reads the outcome back from the views or from the
 * database through Hosts.saved. The first-run tour test depends on a test starting with default
 * preferences, and the list tests on it starting with no saved packages.
 */
package com.sellevo.packagetracking2;

import static com.sellevo.packagetracking2.Hosts.click;
import static com.sellevo.packagetracking2.Hosts.save;
import static com.sellevo.packagetracking2.Hosts.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sellevo.packagetracking2.adapters.CompanySpinnerAdapter;
import com.sellevo.packagetracking2.interfaces.CompanyInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Gives the name column of the saved row, which is index 3 in the order Hosts.saved returns,
	 * or null when no row exists. An empty string therefore means the package is kept but unnamed.
	 */
	private static String nameOf(String company, String number) {
		String[] row = saved(company, number);
		return row == null ? null : row[3];
	}

	/**
	 * ListView makes no child views until it is measured and laid out, so this lays it out at a
	 * fixed 480 by 800 pixels before picking the child. The position is a child index among the
	 * visible rows, which matches the adapter position only while the list is at its top.
	 */
	private static View row(Main main, int position) {
		ListView list = main.findViewById(R.id.main_package_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void theListShowsSavedPackagesWithIconNameNumberAndStatus() {
		// Two packages are saved, the second with no name or status, to check the fallbacks a row
		// shows; the assertions expect the ups package in row 0.
		save("ups", "1Z001", "Boots", "In Transit", "2000", "");
		save("fedex", "7001", "", "", "1000", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View boots = row(main, 0);
		assertEquals("Boots", text(boots, R.id.oldlist_item_name));
		assertEquals("1Z001", text(boots, R.id.oldlist_item_number));
		assertEquals("In Transit", text(boots, R.id.oldlist_item_status));
		// The icon is checked through the shadow's record of the drawable resource it was created
		// from, so it must be R.drawable.ups itself.
		assertEquals(R.drawable.ups, shadowOf(((ImageView) boots.findViewById(R.id.oldlist_item_image)).getDrawable()).getCreatedFromResId());
		View unnamed = row(main, 1);
		// An empty name shows the carrier's display name instead, and an empty status shows the
		// untracked text.
		assertEquals("Fed-Ex", text(unnamed, R.id.oldlist_item_name));
		assertEquals("Has not been tracked", text(unnamed, R.id.oldlist_item_status));
	}

	@Test
	public void theFirstRunOffersTheTourOnce() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// On a first run the popup frame is shown with the tour's welcome text, and answering yes
		// starts TutorialDisplay.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_popup_frame).getVisibility());
		assertTrue(text(main.getWindow().getDecorView(), R.id.main_popup_desc1).startsWith("Welcome to the new UI."));
		click(main, R.id.main_popup_yes);
		assertEquals(TutorialDisplay.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A second Main built afterwards keeps the frame gone, so the offer is recorded as made
		// once.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.main_popup_frame).getVisibility());
	}

	@Test
	public void theAddFormOffersTheElevenCarriersRebuiltOnTheFirstRunOfThisVersion() {
		CompanyInterface companies = new CompanyInterface(context);
		companies.setReadWrite();
		// Removing the tnt row leaves the carrier table incomplete; the assertions below expect
		// Main to rebuild it on start with all eleven carriers in code order.
		companies.getDatabase().execSQL("DELETE FROM companies WHERE codeName = 'tnt'");
		companies.close();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		CompanySpinnerAdapter carriers = (CompanySpinnerAdapter) ((Spinner) main.findViewById(R.id.main_add_carrier_spinner)).getAdapter();
		String[] codes = {"abf", "dhl", "fedex", "lasership", "ontrac", "sdn", "speedee", "tnt", "ups", "usps", "yrcregional"};
		int[] icons = {R.drawable.abf, R.drawable.dhl, R.drawable.fedex, R.drawable.lasership, R.drawable.ontrac, R.drawable.sdn,
				R.drawable.speedee, R.drawable.tnt, R.drawable.ups, R.drawable.usps, R.drawable.yrc};
		assertEquals(11, carriers.getCount());
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], carriers.getItemCompanyCode(i));
			// Index 3 of each spinner item holds the icon's resource id as text, checked against
			// the matching entry of icons. The carrier code is the assertion message, so a
			// mismatch names the carrier.
			assertEquals(codes[i], icons[i], Integer.parseInt(((String[]) carriers.getItem(i))[3]));
		}
		// queryForIndex gives -1 for a code the table lacks, here one that is not among the
		// eleven.
		assertEquals(-1, new CompanyInterface(context).queryForIndex(new String[] {"codeName"}, new String[] {"acme"}, ""));
	}

	@Test
	public void trackNeedsANumberAndOpensTheLookup() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.main_actionbar_add);
		// The add button flips the flipper to child 1, the add form.
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		click(main, R.id.main_add_track);
		// An empty number is refused with a toast, and no lookup starts.
		assertEquals("You must enter a number", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		((Spinner) main.findViewById(R.id.main_add_carrier_spinner)).setSelection(8);
		((EditText) main.findViewById(R.id.main_add_number_edit)).setText(" 1Z'999 ");
		((EditText) main.findViewById(R.id.main_add_name_edit)).setText("Shoes");
		// Selection 8 is ups in the spinner's order. The number, typed with spaces and an
		// apostrophe, is expected to reach PackageLookup as 1Z999, with the carrier code and the
		// name passed as extras.
		click(main, R.id.main_add_track);
		Intent lookup = shadowOf(main).getNextStartedActivity();
		assertEquals(PackageLookup.class.getName(), lookup.getComponent().getClassName());
		assertEquals("1Z999", lookup.getStringExtra("number"));
		assertEquals("ups", lookup.getStringExtra("company"));
		assertEquals("Shoes", lookup.getStringExtra("name"));
	}

	@Test
	public void pasteFillsTheNumberFromTheClipboard() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.main_actionbar_add);
		click(main, R.id.main_actionbar_paste);
		// With an empty clipboard the paste button only toasts. Once the clipboard holds text, a
		// second tap copies it into the number field.
		assertEquals("Nothing to Paste", ShadowToast.getTextOfLatestToast());
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText("9400111");
		click(main, R.id.main_actionbar_paste);
		assertEquals("9400111", ((EditText) main.findViewById(R.id.main_add_number_edit)).getText().toString());
	}

	@Test
	public void aScanFillsTheNumberAndShowsTheAddForm() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// Main is paused before the result arrives and resumed after, the order in which Android
		// delivers an activity result. The extras are the keys the zxing integrator reads a scan
		// from.
		Main main = controller.pause().get();
		main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "420123").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		controller.resume();
		// The scanned text lands in the number field, and the flipper shows the add form, child 1.
		assertEquals("420123", ((EditText) main.findViewById(R.id.main_add_number_edit)).getText().toString());
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.main_flipper)).getDisplayedChild());
	}

	@Test
	public void editModeRenamesOneSelectedPackage() {
		save("ups", "1Z001", "Boots", "In Transit", "2000", "");
		save("dhl", "5001", "Books", "In Transit", "1000", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Edit mode shows the per-row edit controls. Two rows are checked so that renaming is
		// refused, then the second is unchecked to leave one.
		click(main, R.id.main_actionbar_edit);
		View first = row(main, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.oldlist_item_edit).getVisibility());
		first.findViewById(R.id.oldlist_item_check).performClick();
		row(main, 1).findViewById(R.id.oldlist_item_check).performClick();
		click(main, R.id.main_actionbar_edit_name);
		assertEquals("Please select only one package to edit the name of at a time.", ShadowToast.getTextOfLatestToast());
		row(main, 1).findViewById(R.id.oldlist_item_check).performClick();
		// an unchecked row recycled to show the selected package does not select it twice
		ListView list = main.findViewById(R.id.main_package_list);
		// getView(1) builds an unchecked row, and getView(0) rebinds that same view for the
		// checked package. Had the rebind selected package 0 again, the rename below would see two
		// selections and show the toast instead of the edit frame.
		list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		click(main, R.id.main_actionbar_edit_name);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_edit_frame).getVisibility());
		EditText name = main.findViewById(R.id.main_edit_name);
		// The edit frame starts with the current name; OK writes the new one to the database,
		// refreshes the row and hides the frame.
		assertEquals("Boots", name.getText().toString());
		name.setText("Winter boots");
		click(main, R.id.main_edit_ok);
		assertEquals("Winter boots", nameOf("ups", "1Z001"));
		assertEquals("Winter boots", text(row(main, 0), R.id.oldlist_item_name));
		assertEquals(View.GONE, main.findViewById(R.id.main_edit_frame).getVisibility());
	}

	@Test
	public void editModeDeletesSelectedPackagesAfterTheConfirmation() {
		save("ups", "1Z001", "Boots", "In Transit", "2000", "");
		save("dhl", "5001", "Books", "In Transit", "1000", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.main_actionbar_edit);
		// Only the first row is checked, so only Boots may be deleted.
		row(main, 0).findViewById(R.id.oldlist_item_check).performClick();
		click(main, R.id.main_actionbar_delete);
		assertEquals("Are you sure you want to delete these packages?", text(main.getWindow().getDecorView(), R.id.main_popup_desc1));
		// The back key is consumed while the confirmation shows and deletes nothing; the yes
		// button then removes the checked package and leaves the other.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Boots", nameOf("ups", "1Z001"));
		click(main, R.id.main_popup_yes);
		assertNull(nameOf("ups", "1Z001"));
		assertEquals("Books", nameOf("dhl", "5001"));
		assertEquals(1, ((ListView) main.findViewById(R.id.main_package_list)).getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.main_popup_frame).getVisibility());
	}

	@Test
	public void theBackKeyAndBackButtonLeaveTheModes() {
		save("ups", "1Z001", "Boots", "In Transit", "2000", "");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.main_actionbar_add);
		// Back from the add form returns the flipper to the list, child 0.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, ((ViewFlipper) main.findViewById(R.id.main_flipper)).getDisplayedChild());
		click(main, R.id.main_actionbar_edit);
		// In edit mode the back button is visible. Tapping it hides the rows' edit controls and
		// brings the add button back.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_actionbar_back).getVisibility());
		click(main, R.id.main_actionbar_back);
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.oldlist_item_edit).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_actionbar_add).getVisibility());
		click(main, R.id.main_actionbar_edit);
		// The back key also leaves edit mode, restoring the Packages greeting, and is consumed
		// without finishing Main.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Packages", text(main.getWindow().getDecorView(), R.id.main_actionbar_greeting));
		assertFalse(main.isFinishing());
	}

	@Test
	public void deliveredPackagesOlderThanTwoDaysArePrunedAtStart() {
		// 49 hours is one hour past two days. The three rows each differ in one thing: OLD is old
		// and delivered, RECENT was delivered an hour ago, and MOVING is old but still in transit.
		// Their names are empty, so nameOf returns "" for a kept row and null for a deleted one.
		long hour = 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		save("ups", "OLD", "", "Delivered", String.valueOf(now - 49 * hour), "");
		save("ups", "RECENT", "", "Delivered", String.valueOf(now - hour), "");
		save("ups", "MOVING", "", "In Transit", String.valueOf(now - 49 * hour), "");
		// With delete_delivered_items at its default, start-up deletes nothing.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals("", nameOf("ups", "OLD"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("delete_delivered_items", true).commit();
		// With the setting on, only the package that is both delivered and older than two days is
		// removed.
		Robolectric.buildActivity(Main.class).setup();
		assertNull(nameOf("ups", "OLD"));
		assertEquals("", nameOf("ups", "RECENT"));
		assertEquals("", nameOf("ups", "MOVING"));
	}
}
