/*
 * Supplies spinner rows for a list of companies, each row showing an icon and a display name.
 * Every row is a String array read with index 1 as a code, 2 as a display name and 3 as a drawable
 * resource id in decimal text, the same column order as the companies table in CompanyInterface.
 * The constructor decodes all bitmaps up front, so getView only binds cached data, and row views
 * are reused through a holder stored in the view tag.
 */
package com.sellevo.packagetracking2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellevo.packagetracking2.R;

import java.util.ArrayList;

public class CompanySpinnerAdapter extends BaseAdapter
{
	public static class CompanyViewHolder
	{
		public ImageView companyIcon;
		public TextView companyName;
	}
	
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<String[]> data;
	private ArrayList<Bitmap> icons;
	
	public CompanySpinnerAdapter(Context tempContext, ArrayList<String[]> tempData)
	{
		context = tempContext;
		inflater = LayoutInflater.from(context);
		icons = new ArrayList<Bitmap>();
		data = tempData;
		// icons is filled index for index with data, so icons.get(position) in getView holds only
		// while the list is not changed after construction; a non-numeric index 3 makes
		// Integer.valueOf throw NumberFormatException here.
		for(int i=0; i<data.size(); i++)
			icons.add(BitmapFactory.decodeResource(context.getResources(), Integer.valueOf(data.get(i)[3])));
	}
	@Override
	public int getCount()
	{
		return data.size();
	}
	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	public String getItemCompanyCode(int position)
	{
		return data.get(position)[1];
	}
	@Override
	public View getView(int position, View convertView, ViewGroup row)
	{
		CompanyViewHolder holder;
		// Views are looked up once per inflated row and kept in the holder, so recycled rows skip
		// findViewById.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.company_spinner_row, null);
			holder = new CompanyViewHolder();
			holder.companyIcon = (ImageView)convertView.findViewById(R.id.csrIcon);
			holder.companyName = (TextView)convertView.findViewById(R.id.csrName);								
			convertView.setTag(holder);
		}
		else
			holder = (CompanyViewHolder)convertView.getTag();
		holder.companyName.setText(data.get(position)[2]);
		holder.companyIcon.setImageBitmap(icons.get(position));
		return convertView;
	}
	
}
