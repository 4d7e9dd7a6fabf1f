/*
 * Supplies a fragment whose whole view is the inflated loading layout, holding no state of its
 * own.
 */
package com.sellevo.packagetracking2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown by PackageLookup while a lookup runs.
 */
public class LoadingDisplay extends Fragment
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing false lets the fragment manager attach the view; container only supplies its
		// layout parameters.
		return inflater.inflate(R.layout.loading_fragment, container, false);
	}
}
