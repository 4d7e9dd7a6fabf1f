/*
 * A fragment that shows one shipment's details. onCreateView inflates the layout, binds its header
 * views through initComponents and, when a shipment was supplied, calls displayInformation. That
 * method fills the header and then builds rows in code inside detailsRelative: one per property, a
 * "Location Information" heading, and one per location. Rows are stacked by giving each an integer
 * view id counting up from 1 and placing it BELOW the previous id. Their backgrounds alternate
 * between two colours across all rows.
 */
package com.sellevo.packagetracking2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellevo.packagetracking2.interfaces.CompanyInterface;
import com.sellevo.trackingapi.Shipment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageDisplay extends Fragment
{

	/**
	 * Maps the shipment's company to a code name, and that code name to the icon resource shown in
	 * packageIcon.
	 */
	private CompanyInterface companyDB;
	private RelativeLayout detailsRelative;
	private TextView packageName;
	private TextView packageCompany;
	private TextView packageNumber;
	private TextView packageStatus;
	private ImageView packageIcon;

	/**
	 * Used to create every runtime view and to read the screen density for dp-to-pixel sizes.
	 */
	private Context baseContext;
	/**
	 * Stays null when the no-argument constructor is used, so onCreateView skips
	 * displayInformation.
	 */
	private Shipment shipment;

	/**
	 * Leaves shipment, baseContext and companyDB null, so the fragment shows only the inflated
	 * layout.
	 */
	public PackageDisplay()
	{
	}

	/**
	 * Stores the references that displayInformation reads later; nothing is drawn until
	 * onCreateView runs.
	 */
	public PackageDisplay(Shipment aPackage, Context aContext, CompanyInterface aDB)
	{
		this.baseContext = aContext;
		this.shipment = aPackage;
		this.companyDB = aDB;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(	LayoutInflater inflater, ViewGroup container,
									Bundle savedInstanceState)
	{
		View detailsFragment = inflater.inflate(R.layout.information_fragment, container, false);

		// Allow this fragment to persist across activity re-creation
		this.setRetainInstance(true);

		// Declare and initialize compnents
		this.initComponents(detailsFragment);

		// Set the details information if
		// any information was passed
		if (shipment != null)
		{
			this.displayInformation();
		}

		return detailsFragment;
	}

   /**
    * Assigns the appropriate views to variables
    *
    *    detailsRelative <-- detail_relative  <br>
    *    packageName 	  <-- details_package_name  <br>
    *    packageCompany  <-- details_package_company  <br>
    *    packageNumber   <-- details_package_number  <br>
    *    packageStatus   <-- details_package_status  <br>
    *    packageIcon     <-- details_package_icon  <br>
    *
    **/
	public void initComponents(View fragmentView)
	{

		detailsRelative = (RelativeLayout) fragmentView.findViewById(R.id.detail_relative);
		packageName = (TextView) fragmentView.findViewById(R.id.details_package_name);
		packageCompany = (TextView) fragmentView.findViewById(R.id.details_package_company);
		packageNumber = (TextView) fragmentView.findViewById(R.id.details_package_number);
		packageStatus = (TextView) fragmentView.findViewById(R.id.details_package_status);
		packageIcon = (ImageView) fragmentView.findViewById(R.id.details_package_icon);
	}
	
	public void updateName(String aPackageName)
	{
		// Does nothing before onCreateView has bound packageName. aPackageName must not be null
		// because equals is called on it. A non-empty name also re-shows the view that
		// displayInformation hides when the shipment has no name.
		if(packageName != null && !aPackageName.equals(""))
		{
			packageName.setText(aPackageName);
			packageName.setVisibility(View.VISIBLE);
		}
	}
	/**
	 *
	 * Retrieve data from {@code shipment} and displays the data on the layout
	 *
	 */
	public void displayInformation()
	{

		// A shipment without a name collapses the name view with GONE, so it takes no space in the
		// layout.
		if(shipment.hasName())
		{
			packageName.setText(shipment.getName());
		}else
		{
			packageName.setVisibility(View.GONE);
		}

		packageNumber.setText(shipment.getNumber());
		packageCompany.setText(shipment.getCompany());
		packageStatus.setText("Status: " + shipment.getStatus());
		// The company text is first turned into a code name, and that code name selects the icon
		// resource.
		packageIcon.setImageResource(companyDB.getIconRef(companyDB.getCodeName(shipment.getCompany())));

		int retrieveToPixel = 5;
		final float scale = baseContext.getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels; for example, a density of 1.5 gives 7.5, which the cast
		// truncates to 7.
		int paddingPixel = (int) (retrieveToPixel * scale);
		String theBack = "#000000";//starting colour for background

		HashMap<String, String> properties = shipment.getProperties();

		// HashMap iteration order is unspecified, so the order of the property rows is not fixed.
		Iterator itr = properties.entrySet().iterator();

		int id = 1;
		while(itr.hasNext())
		{
			Map.Entry pairs = (Map.Entry) itr.next();

			// The size of the text view relative to the size of the relative layout
			RelativeLayout.LayoutParams newListParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			TextView newTextView = new TextView(baseContext);
			// Ids start at 1 so that each later row can refer to this one as id-1 in its BELOW
			// rule.
			newTextView.setId(id);
			newTextView.setText(pairs.getKey() + ": " + pairs.getValue());
			newTextView.setBackgroundColor(Color.parseColor(theBack));
			newTextView.setGravity(Gravity.CENTER_VERTICAL);
			newTextView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			newTextView.setTextColor(Color.parseColor("#CCFFFFFF"));

			// Every property row shares the left edge of the status view.
			newListParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.details_package_status);

			//For the first text view we don't want to align below another
			//text view. Instead align the first text view underneath the
			// package status (Which is the last constant of the detailed
			//information)
			if(id == 1)
			{
				newListParams.addRule(RelativeLayout.BELOW, R.id.details_package_status);
			}else
			{
				// Align below the previously created text view
				newListParams.addRule(RelativeLayout.BELOW, id-1);
			}
			// Flips between the two colours, so with three properties the rows are black, #292929,
			// black.
			if(theBack.equals("#292929"))
			{
				theBack = "#000000";
			}else
			{
				theBack = "#292929";
			}

			id ++;
			// set the new view
			detailsRelative.addView(newTextView,newListParams);


		}

		/********************* First LocationColumn *************************/
		List<Shipment.Location> locations = shipment.getLocations();

		Iterator locDetails = locations.iterator();

		// The heading is added only when there is at least one location. This guarantees that the
		// first location row always has a row at id-1 to sit below.
		if(locations.size() != 0)
		{

			RelativeLayout.LayoutParams locationSeperatorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			RelativeLayout newRow = new RelativeLayout(baseContext);
			newRow.setId(id);

			// id still equals 1 only when there were no properties, so the heading goes directly
			// under the status view.
			if(id == 1)
			{
				locationSeperatorParams.addRule(RelativeLayout.BELOW,R.id.details_package_status);
			}else
			{
				locationSeperatorParams.addRule(RelativeLayout.BELOW,id-1);
			}

			TextView seperatorText = new TextView(baseContext);


			seperatorText.setText("Location Information");
			// The 1000 offset keeps child ids apart from row ids; with two properties, the heading
			// row is id 3 and its text is 1003.
			seperatorText.setId(1000+id);
			seperatorText.setTextSize(18);
			seperatorText.setTextColor(Color.parseColor("#CCFFFFFF"));

			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			// The 25 dp minimum height is converted to pixels with the same density factor as the
			// padding.
			newRow.setMinimumHeight((int) (25 * scale));

			if(!theBack.equals(""))
			{
				newRow.setBackgroundColor(Color.parseColor(theBack));
			}

			// Keeps the alternation going, so the first location row gets the other colour from
			// the heading.
			if(theBack.equals("#292929"))
			{
				theBack = "#000000";
			}else
			{
				theBack = "#292929";
			}

			id ++;

			newRow.addView(seperatorText, textParams);
			detailsRelative.addView(newRow, locationSeperatorParams);

		}

		while(locDetails.hasNext())
		{

			Shipment.Location loc = (Shipment.Location) locDetails.next();

			RelativeLayout.LayoutParams newListParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			//layout to contain the view
			RelativeLayout newLocRow = new RelativeLayout(baseContext);
			newLocRow.setId(id);
			// With two properties, the heading is 3, so the first location row is 4 and sits below
			// 3.
			newListParams.addRule(RelativeLayout.BELOW,id - 1);

			//Location
			TextView newName = new TextView(baseContext);
			newName.setText(loc.getPlace());
			// Within row id, the children are name 1000+id, date 2000+id, time 3000+id and
			// description 4000+id. The sibling rules below depend on these offsets.
			newName.setId(1000+id);

			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// The place sits at the top, to the right of the fixed-width date column of the same
			// row.
			nameParams.addRule(RelativeLayout.RIGHT_OF, 2000 + id);
			newName.setLayoutParams(nameParams);

			newName.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			newName.setMinimumHeight((int) (25 * scale));
			newName.setGravity(Gravity.CENTER_VERTICAL);
			newName.setWidth((int) (90 * scale));
			newName.setTextColor(Color.parseColor("#CCFFFFFF"));

			// Date
			TextView newDate = new TextView(baseContext);
			newDate.setText(loc.getRawDate());
			newDate.setId(2000+id);
			newDate.setTextColor(Color.parseColor("#CCFFFFFF"));

			RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(
					(int) (90 * scale),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newDate.setLayoutParams(dateParams);

			newDate.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			newDate.setMinimumHeight((int) (25 * scale));
			newDate.setGravity(Gravity.CENTER);

			//Time
			TextView newTime = new TextView(baseContext);
			newTime.setText(loc.getRawTime());
			newTime.setId(3000+id);
			newTime.setTextColor(Color.parseColor("#CCFFFFFF"));

			RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams((int)(90 * scale), RelativeLayout.LayoutParams.WRAP_CONTENT);
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The time goes under the date in the left column.
			timeParams.addRule(RelativeLayout.BELOW, 2000 + id);
			newTime.setLayoutParams(timeParams);

			newTime.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			newTime.setMinimumHeight((int) (25 * scale));
			newTime.setGravity(Gravity.CENTER);

			//Description
			TextView newDescription = new TextView(baseContext);
			newDescription.setText(loc.getDescription());
			newDescription.setId(id+4000);
			newDescription.setTextColor(Color.parseColor("#CCFFFFFF"));

			RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			descParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			descParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			descParams.addRule(RelativeLayout.RIGHT_OF, 2000 + id);
			// The description sits right of the date column and under the place name, filling the
			// lower right of the row.
			descParams.addRule(RelativeLayout.BELOW, 1000 + id);
			newDescription.setLayoutParams(descParams);

			newDescription.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			newDescription.setMinimumHeight((int) (25 * scale));
			newDescription.setGravity(Gravity.CENTER_VERTICAL);

			newLocRow.addView(newName);
			newLocRow.addView(newDate);
			newLocRow.addView(newTime);
			newLocRow.addView(newDescription);
			// This value is in raw pixels and is not scaled by density, unlike the 25 dp heights
			// used for the children.
			newLocRow.setMinimumHeight(50);

			if(!theBack.equals(""))
			{
				newLocRow.setBackgroundColor(Color.parseColor(theBack));
			}

			if(theBack.equals("#292929"))
			{
				theBack = "#000000";
			}else
			{
				theBack = "#292929";
			}

			// Incremented before the next row is built, so the next row's BELOW id-1 refers to
			// this row.
			id ++;
			detailsRelative.addView(newLocRow, newListParams);

		}

	} 
}
