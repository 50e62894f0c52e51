/*
 * Hosts a tabbed detail view for one report with language, notes, photos and details tabs, and
 * each tab fragment receives this fragment's arguments. The selected tab index starts at 1, the
 * notes tab, and is restored from saved state. Each time the tab changes, the index is copied into
 * the static selectedTabIndex fields of EditSectionFragmentActivity and ViewReportFragment, so
 * those classes see the current choice.
 */
package com.welrolor.fieldapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.welrolor.fieldapp.R;

public class DetailTabsFragmentActivity extends Fragment {

  public FragmentTabHost mTabHost;
  /**
   * Index into the tabs in the order they are added: 0 language, 1 notes, 2 photos, 3 details.
   */
  public int selectedTabIndex = 1;
  Bundle bundle;
  Long reportIdToView;
  int position;
  TabHost.OnTabChangeListener listener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.details_tab, container, false);
    bundle = savedInstanceState;
    Bundle extras = getArguments();
    // Both keys must be present; otherwise reportIdToView stays null and position stays 0.
    if (extras != null && extras.containsKey("reportIdToView") && extras.containsKey("position")) {
      reportIdToView = extras.getLong("reportIdToView");
      position = extras.getInt("position");
    }

    mTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
    mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
    mTabHost.addTab(mTabHost.newTabSpec("language").setIndicator("LANGUAGE"),
        LanguageFragment.class, extras);
    mTabHost.addTab(mTabHost.newTabSpec("notes").setIndicator("NOTES"), NotesFragment.class,
        extras);
    mTabHost.addTab(mTabHost.newTabSpec("photos").setIndicator("PHOTOS"),
        PhotoDetailsFragment.class,
        extras);
    mTabHost.addTab(mTabHost.newTabSpec("details").setIndicator("DETAILS"),
        DetailsFragment.class, extras);
    // This runs after all four tabs are added, so every tab title is set to size 11.
    TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
    for (int i = 0; i < widget.getChildCount(); i++) {
      TextView tv = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
      tv.setTextSize(11);
    }
    mTabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

      @Override
      public void onViewDetachedFromWindow(View view) {
      }

      @Override
      public void onViewAttachedToWindow(View view) {
        // Once the host is attached, it is taken off its view tree's touch-mode listeners.
        if (mTabHost != null) {
          mTabHost.getViewTreeObserver().removeOnTouchModeChangeListener(mTabHost);
        }
      }
    });

    listener = new TabHost.OnTabChangeListener() {

      @Override
      public void onTabChanged(String tabId) {
        selectedTabIndex = mTabHost.getCurrentTab();
        EditSectionFragmentActivity.selectedTabIndex = selectedTabIndex;
        ViewReportFragment.selectedTabIndex = selectedTabIndex;

      }
    };

    // The listener is set before setCurrentTab, so moving to the restored tab also updates the
    // static copies. The bundle branch sets them directly for the case where no change fires.
    mTabHost.setOnTabChangedListener(listener);
    if (bundle != null) {
      selectedTabIndex =
          bundle.getInt("selectedTabIndex", 1);
      EditSectionFragmentActivity.selectedTabIndex = selectedTabIndex;
      ViewReportFragment.selectedTabIndex = selectedTabIndex;
    }
    mTabHost.setCurrentTab(selectedTabIndex);
    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // This key is what onCreateView restores, and it falls back to 1 when the key is absent.
    outState.putInt("selectedTabIndex", selectedTabIndex);
    if (mTabHost != null) {
      outState.putInt("selected_tab", mTabHost.getCurrentTab());
    }
  }


}
