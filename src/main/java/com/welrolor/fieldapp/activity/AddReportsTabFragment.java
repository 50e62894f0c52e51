/*
 * Builds a tab host with two tabs, Active Report showing ActiveReport and Synced Report showing
 * SyncedReport, and returns it as this fragment's view.
 */
package com.welrolor.fieldapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTabHost;

import com.welrolor.fieldapp.R;

public class AddReportsTabFragment extends EDRFragment {
    private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reports, container, false);
        setHasOptionsMenu(true);
        mTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        // The child fragment manager nests the tab fragments inside this fragment, and the
        // selected tab is placed in realtabcontent. Setup must run before addTab.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.addTab(mTabHost.newTabSpec("Active Report").setIndicator("Active Report"), ActiveReport.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Synced Report").setIndicator("Synced Report"), SyncedReport.class, null);

        return v;
    }

}
