/*
 * Binds saved Shipment.Short entries to list rows showing a carrier logo, a name, the tracking
 * number, the status, an edit-mode checkbox and an update marker. toggleEditMode starts a fresh
 * list of checked positions each time edit mode is entered, checkCounter keeps that list in step
 * with the checkboxes, and getSelectedShorts maps it back to items. applyUpdatedView supplies the
 * shipments to flag, and getView shows the marker on any row whose item equals one of them. Logo
 * resource ids come from CompanyInterface, which getView reopens when its connection is missing or
 * closed.
 */
package com.sellevo.packagetracking2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellevo.packagetracking2.R;
import com.sellevo.packagetracking2.interfaces.CompanyInterface;
import com.sellevo.trackingapi.Shipment;

import java.util.ArrayList;
import java.util.List;

public class SavedNumberAdapter extends BaseAdapter
{
	public static class SavedNumberHolder
	{
		public ImageView logo;
		public TextView name;
		public TextView number;
		public TextView status;
		public FrameLayout checkFrame;
		public CheckBox check;
		public FrameLayout updateMarker;
		public String company;
	}
	
	private LayoutInflater inflater;
	private List<Shipment.Short> data;
	private List<Shipment.Short> updates;
	private Context baseContext;
	private boolean editMode;
	private CompanyInterface companyDB;
	/**
	 * Holds positions, not items, and stays null until edit mode is first entered, so
	 * getSelectedShorts needs toggleEditMode to have run at least once.
	 */
	private List<Integer> checkedList;
	private CompoundButton.OnCheckedChangeListener checkCounter = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// getView sets the tag to the row position before any setChecked call, so the position
			// read here is the row currently bound.
			int position = (Integer)buttonView.getTag();
			// The contains checks keep each position at most once, even when setChecked re-asserts
			// a state already recorded.
			if(isChecked && !checkedList.contains(position))
				checkedList.add(position);
			else if(!isChecked && checkedList.contains(position))
				checkedList.remove(Integer.valueOf(position));
		}
	};

	public SavedNumberAdapter(Context appContext, List<Shipment.Short> tempData, CompanyInterface databaseTemp)
	{
		baseContext = appContext;
		inflater = LayoutInflater.from(baseContext);
		data = tempData;
		companyDB = databaseTemp;
		editMode = false;
		updates = new ArrayList<Shipment.Short>();
	}
	public void setDatabase(CompanyInterface passedDB)
	{
		companyDB = passedDB;
	}
	@Override
	public int getCount()
	{
		if(data != null)
			return data.size();
		else
			return 0;
	}

	@Override
	public Shipment.Short getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	public void toggleEditMode()
	{
		// Leaving edit mode keeps the old selection, but entering it again replaces the list, so
		// every edit session starts with nothing checked.
		editMode = (!editMode);
		if(editMode)
			checkedList = new ArrayList<Integer>();
	}
	public boolean isEditMode()
	{
		return editMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup row)
	{
		SavedNumberHolder holder;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.main_oldlist_item, null);
			holder = new SavedNumberHolder();
			holder.logo = (ImageView)convertView.findViewById(R.id.oldlist_item_image);
			holder.name = (TextView)convertView.findViewById(R.id.oldlist_item_name);
			holder.number = (TextView)convertView.findViewById(R.id.oldlist_item_number);
			holder.status = (TextView)convertView.findViewById(R.id.oldlist_item_status);
			holder.checkFrame = (FrameLayout)convertView.findViewById(R.id.oldlist_item_edit);
			holder.check = (CheckBox)convertView.findViewById(R.id.oldlist_item_check);
			holder.updateMarker = (FrameLayout)convertView.findViewById(R.id.oldlist_item_updated);
			convertView.setTag(holder);
		}
		else
			holder = (SavedNumberHolder)convertView.getTag();
		// A null data list leaves the recycled or freshly inflated row unbound.
		if(data == null || holder == null)
			return convertView;
		// The CompanyInterface constructor throws IllegalArgumentException when the database
		// cannot be opened, and that exception would surface from getView.
		if(companyDB == null || companyDB.getDatabase() == null || ! companyDB.getDatabase().isOpen())
			companyDB = new CompanyInterface(baseContext);
		Shipment.Short aPackage = data.get(position);
		holder.company = aPackage.getCompanyCode();
		holder.logo.setImageResource(companyDB.getIconRef(aPackage.getCompanyCode()));
		holder.number.setText(aPackage.getNumber());
		// An empty name falls back to the carrier's name, and an empty status shows a fixed text
		// instead of a blank line.
		if(aPackage.getName().equals(""))
			holder.name.setText(aPackage.getCompany());
		else
			holder.name.setText(aPackage.getName());
		if(aPackage.getStatus().equals(""))
			holder.status.setText("Has not been tracked");
		else
			holder.status.setText(aPackage.getStatus());
		// The tag is set before setChecked below. setChecked on a recycled row fires checkCounter,
		// and with the new position as tag it only re-asserts what checkedList already holds. If
		// the old position were still the tag, the old row's entry would change instead.
		holder.check.setOnCheckedChangeListener(checkCounter);
		holder.check.setTag(position);
		if(editMode)
		{
			holder.checkFrame.setVisibility(View.VISIBLE);
			if(checkedList.contains(position))
				holder.check.setChecked(true);
			else
				holder.check.setChecked(false);
		}
		else
			holder.checkFrame.setVisibility(View.GONE);
		boolean isUpdate = false;
		// Linear scan using equals for every row bound, so marking costs the size of updates per
		// row.
		for(int i = 0; i < updates.size(); i++)
			if(updates.get(i).equals(aPackage))
				isUpdate = true;
		if(isUpdate)
			holder.updateMarker.setVisibility(View.VISIBLE);
		else
			holder.updateMarker.setVisibility(View.GONE);
		return convertView;
	}
	/**
	 * Returns a list of the shorts currently selected
	 * @return
	 */
	public List<Shipment.Short> getSelectedShorts()
	{
		// Items come back in the order their boxes were checked, not in list order.
		List<Shipment.Short> selected = new ArrayList<Shipment.Short>();
		for(int i = 0; i < checkedList.size(); i++)
		{
			selected.add(data.get(checkedList.get(i)));
		}
		return selected;
	}
	public void applyUpdatedView(List<Shipment.Short> updatedPackages)
	{
		// Keeps the caller's list itself, and the markers change only when rows are next bound.
		updates = updatedPackages;
	}
}
