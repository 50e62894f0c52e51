/*
 * Builds the search results pane: it inflates the reports layout and sets up a FragmentTabHost
 * that uses the child fragment manager. ParcelReport and EDRReport tabs are added in that order
 * inside realtabcontent, and the fragment opts into options-menu callbacks.
 */
package com.welrolor.fieldapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTabHost;

import com.welrolor.fieldapp.R;

public class SearchReportsTabFragment extends EDRFragment {

	private FragmentTabHost mTabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reports,container, false);

		setHasOptionsMenu(true);

		mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("Parcel Reports").setIndicator("Parcel Reports"), ParcelReport.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("EDR  Reports").setIndicator("EDR Reports"), EDRReport.class, null);

		return view;
	}  

}
