/*
 * Runs the new-report screen. Its layout holds four frames: the report form, template selection,
 * language selection and a map location picker. Which frames are visible depends on screen
 * orientation and on the selectMapLocation flag. That flag is saved under "map" and restored on
 * recreation. The options menu shows either Next or the three map actions, based on the same flag.
 * Static fields expose the live instance, and its public methods switch frames from outside.
 */
package com.welrolor.fieldapp.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.util.DataConnectionDetector;

public class NewReportFragmentActivity extends EDRFragmentActivity {
	/**
	 * Reassigned to "LANGUAGE" on every onCreate; it is static, so all readers share the one
	 * value.
	 */
	public static String LS;
	FrameLayout mapLocation, templetReports, newReports, language;
	SelectLocationFragment selectLocationFragment;
	NewReportFragment newReport;
	LanguageSelectionFragment languageSelection;
	/**
	 * True while the map frame is in use. displayGPSLocation sets it, the map_selection item
	 * clears it, and onSaveInstanceState and onCreate carry it across recreation.
	 */
	boolean selectMapLocation = false;
	/**
	 * Set to true when Next moves the portrait layout from the form to template selection.
	 */
	boolean selectTemplate = false;
	/**
	 * Points at the most recently created instance and is returned by
	 * getInstanceofNewReportFragmentActivity; it stays null until the first onCreate runs.
	 */
	static NewReportFragmentActivity newReportFragmentActivity;
	TemplateSelectionFragmentActivity templetReport;
	public static EDRFragmentActivity newReportFrag;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LS = "LANGUAGE";
        // These checks run before any restore, so on a new instance both flags are still false and
        // the back icon is used.
        if(selectMapLocation)
        	noActionBarIcon();
        if(selectTemplate)
        	noActionBarIcon();
        else
        	useBackIconInActionBar();
        setContentView(R.layout.new_report_fragment);
        // Assigned before the fragments are looked up, so the static getter already returns this
        // instance while onCreate continues.
        newReportFragmentActivity = this;
        newReportFrag = this;
        
        mapLocation = ((FrameLayout)findViewById(R.id.map_frame));
        templetReports = ((FrameLayout)findViewById(R.id.templetSelect_frame));
        newReports = ((FrameLayout)findViewById(R.id.newReport_frame));
        language = ((FrameLayout)findViewById(R.id.languageSelect_frame));
        // On recreation, these existing instances supply the template state read in the visibility
        // checks below; on first creation they are replaced at 100–102.
        newReport = NewReportFragment.getInstanceofNewReportFragment();
        languageSelection = LanguageSelectionFragment.getInstanceofLanguageSelectionFragment();
        templetReport = TemplateSelectionFragmentActivity.getInstanceofTemplateSelectionFragmentActivity();
        
        if(savedInstanceState != null) {
       	 selectMapLocation = savedInstanceState.getBoolean("map");
       	 Log.e("selected map","-->" +selectMapLocation);
       	 // In portrait, one frame is shown at a time and the report form is
       	 // hidden whenever another frame is up. Otherwise the form stays visible and the other
       	 // frames sit beside it.
       	 if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
       		 if(selectMapLocation) {
	    		 newReports.setVisibility(View.GONE);
	    		 templetReports.setVisibility(View.GONE);
	    		 language.setVisibility(View.GONE);
	    		 mapLocation.setVisibility(View.VISIBLE);
	    	 }
	    	 // This check runs after the map check, so a chosen template overrides the map layout
	    	 // and shows the language frame instead. Neither shown leaves the form alone.
	    	 if(templetReport.templateSelection) {
	    		 newReports.setVisibility(View.GONE);
		    	 templetReports.setVisibility(View.GONE);
		    	 language.setVisibility(View.VISIBLE);
		    	 mapLocation.setVisibility(View.GONE);
	    	 }else if(!selectMapLocation) {
	    		 templetReports.setVisibility(View.GONE);
	    		 language.setVisibility(View.GONE);
	    		 mapLocation.setVisibility(View.GONE);
	    	 }
       	 }else {
       		 Log.e("else map", "---" +selectMapLocation);
       		 if(selectMapLocation) {
       			 Log.e("if map", "if -->" +selectMapLocation);
	    		templetReports.setVisibility(View.GONE);
	   		   	 language.setVisibility(View.GONE);
	   		   	 mapLocation.setVisibility(View.VISIBLE);
	    	 } else {
	    		 Log.e("selected map","else -->" +selectMapLocation);
	    		 templetReports.setVisibility(View.VISIBLE);
	  		   	 language.setVisibility(View.VISIBLE);
	  		   	 mapLocation.setVisibility(View.GONE);
	    	 }
       	 } 
        }
        // Puts all three fragments into one transaction on first creation. The map frame stays
        // empty until displayGPSLocation fills it. On recreation, the FragmentManager restores the
        // attached fragments itself, so adding them again is skipped.
        if(savedInstanceState == null) {
        	
        	 newReport = new NewReportFragment();
        	 templetReport = new TemplateSelectionFragmentActivity();
        	 languageSelection = new LanguageSelectionFragment();
        	 FragmentTransaction transaction = getSupportFragmentManager()
		            .beginTransaction();
        	 transaction.replace(R.id.newReport_frame, newReport);
        	 transaction.replace(R.id.templetSelect_frame, templetReport);
        	 transaction.replace(R.id.languageSelect_frame, languageSelection);
        	 transaction.commit();
        	 
        }
        // Being offline only produces a toast; the screen still opens normally.
        DataConnectionDetector cd = new DataConnectionDetector(this);
        if (!cd.isConnectingToInternet())
	        displayNoInternetConnectionAlert(); 
        
    }
	private void displayNoInternetConnectionAlert() {
	    	Toast.makeText(this, getString(R.string.not_online_message_create_report),Toast.LENGTH_LONG).show();
	}	
	
    /**
     * Stores b as the map flag. In portrait, frames change only when b is true; elsewhere the map
     * frame is shown whatever b is. A new SelectLocationFragment always replaces the map frame.
     * Example: displayGPSLocation(false) in landscape still shows the map, but the refreshed menu
     * offers Next rather than the map actions.
     */
    public void displayGPSLocation(boolean b){
    	
    	Log.v("Gps location", "GPS" +b);
    	selectMapLocation = b;
    	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
	    	if(selectMapLocation) {
	    		 newReports.setVisibility(View.GONE);
	    		 templetReports.setVisibility(View.GONE);
	    		 language.setVisibility(View.GONE);
	    		 mapLocation.setVisibility(View.VISIBLE);
	    	 }
    	}else{
    		templetReports.setVisibility(View.GONE);
  		   	language.setVisibility(View.GONE);
  		   	mapLocation.setVisibility(View.VISIBLE);
 		   	
    	}
    	FragmentTransaction transaction = getSupportFragmentManager()
	            .beginTransaction();
    	transaction.replace(R.id.map_frame, new SelectLocationFragment());
    	transaction.commit();
    	 // Triggers onPrepareOptionsMenu so the menu matches the new flag value.
    	 invalidateOptionsMenu();
   }
    
   
    /**
     * Only the map flag is saved; template and language choices are read back from their
     * fragments' own fields.
     */
    @Override    
    protected void onSaveInstanceState(Bundle outState) {        
        super.onSaveInstanceState(outState);  
        outState.putBoolean("map", selectMapLocation);
    }  
    
    
    public static NewReportFragmentActivity getInstanceofNewReportFragmentActivity (){
    
    	 return NewReportFragmentActivity.newReportFragmentActivity;

      }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // One menu resource serves both orientations; onPrepareOptionsMenu decides which items are
        // visible.
        getMenuInflater().inflate(R.menu.new_report_land, menu);
        return true;
    }
    
    /**
     * Does nothing when no location fragment instance exists. Otherwise it ends location picking
     * and searches the trimmed text. An empty or whitespace-only entry gives a toast instead.
     */
    public void mapSearch(){
    	 invalidateOptionsMenu();
    	 selectLocationFragment = SelectLocationFragment.getInstanceofSelectLocationFragment();
         if(selectLocationFragment != null)
         {
         	selectLocationFragment.selectingLocation=false;
         	
         	String searchAddress = selectLocationFragment.searchText.getText().toString().trim();
         	if(!TextUtils.isEmpty(searchAddress)){
     			selectLocationFragment.search(searchAddress);
     		}
     		else {
     			Toast.makeText(this, "Type in the address to search",
     					Toast.LENGTH_LONG).show();
     		}
         }
    }
    
    /**
     * Acts only in portrait and when b is true. Otherwise the visible frames are
     * left unchanged.
     */
    public void setEnableLanguageFragment(boolean b){
    	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
	    	if(b) {
	    		 newReports.setVisibility(View.GONE);
	    		 templetReports.setVisibility(View.GONE);
	    		 language.setVisibility(View.VISIBLE);
	    		 
	    	 }
    	}
    }
  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// Built for every menu item, but only Next and search consult it.
    	DataConnectionDetector cd = new DataConnectionDetector(this); 
    	switch (item.getItemId()) 
    	{
    		// Next requires connectivity and a valid report form. In portrait it
    		// advances from the form to template selection. Otherwise those frames are already
    		// visible, so it only prompts for whichever choice is still missing.
    		case R.id.action_next:
    			if(cd.isConnectingToInternet())
		            {
		    			if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
    				 	// In portrait, an invalid form or a null form fragment leaves the screen
    				 	// unchanged with no message. A valid form hides the form, shows template
    				 	// selection and refreshes the menu.
    				 	if(newReport!=null && newReport.valid())
						{
    				 		selectTemplate = true;
		    				newReports.setVisibility(View.GONE);
		    				templetReports.setVisibility(View.VISIBLE);
		    				invalidateOptionsMenu();
						}
		    			}else {
		    				if(newReport!=null && newReport.valid())
		    				{
		    					// Outside portrait, a valid form with both template and language
		    					// chosen does nothing further. A missing language or a missing
		    					// template each produces its own prompt.
		    					if(templetReport.templateSelection){
		    						if(!languageSelection.languageSelection)
		    							Toast.makeText(this, "Please Select Default Language", Toast.LENGTH_LONG).show();
		    					}else {
		    						Toast.makeText(this, "Please Select Report Template", Toast.LENGTH_LONG).show();
		    					}
		    				}
		    			}
			        }
		            else    displayNoInternetConnectionAlert();
    			return true;
    			
    		// Confirms the picked location. It copies the location into the form and writes it
    		// with six decimals, so 12.3456789 shows as 12.345679. If reverse geocoding finds an
    		// address, state and country are prefilled from it. The map mode is then left and the
    		// layout restored. Without a picked location, a toast appears and the map stays.
    		case R.id.map_selection:
    			selectLocationFragment = SelectLocationFragment.getInstanceofSelectLocationFragment();
    			newReport = NewReportFragment.getInstanceofNewReportFragment();
    			if(selectLocationFragment != null)
        		{
    				selectLocationFragment.selectingLocation=false;
    				if (selectLocationFragment.selectedLocation != null)
    				{
    					if(newReport!=null)
    					{
    						newReport.selectedLocation = selectLocationFragment.selectedLocation;
    						newReport.gpsLocationTextValue.setText(String.format("Latitude: %.6f\nLongitude: %.6f",
    								newReport.selectedLocation.getLatitude(),newReport.selectedLocation.getLongitude()));
    						newReport.gpsLocationText.setText(" ");
    						
    						Address address = newReport.reverseGeocode(newReport.selectedLocation);
    						if(address!=null){
    							newReport.prepopulateStateAndCountry(address);
    						}
    					}
    					newReport.selectMap = false;
    					selectMapLocation = false;
    					invalidateOptionsMenu();
    					// Portrait brings back the form in place of the map; other orientations
    					// bring back the template and language frames beside the form.
    					if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
	    					newReports.setVisibility(View.VISIBLE);
				    		 mapLocation.setVisibility(View.GONE);
    					}else {
    						templetReports.setVisibility(View.VISIBLE);
			  		   	 language.setVisibility(View.VISIBLE);
			  		   	 mapLocation.setVisibility(View.GONE);
    					}
    				}
    				else
    					Toast.makeText(this, "No location selected", Toast.LENGTH_LONG).show();
                }
    			
    			return true;
    			
    		// Marks the fragment as picking a location, then feeds the best available fix through
    		// onLocationChanged. The order is the provider's last known fix, then the fragment's
    		// own lastLocation, and failing both a toast.
    		case R.id.menu_currentLocation:
    			invalidateOptionsMenu();
    			selectLocationFragment = SelectLocationFragment.getInstanceofSelectLocationFragment();
    			selectLocationFragment.selectingLocation=true;
		 	// Without the location permission the provider refuses, so there is no last known fix.
		 	Location location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		 			? selectLocationFragment.locationManager.getLastKnownLocation(selectLocationFragment.provider) : null;
	          	// Initialize the location fields
	        	if (location != null)
	        		selectLocationFragment.onLocationChanged(location);
	        	 else if (selectLocationFragment.lastLocation != null)
	        		selectLocationFragment.onLocationChanged(selectLocationFragment.lastLocation);
	        	 else 
	        		Toast.makeText(this, "Unable to get current location",Toast.LENGTH_LONG).show();
    			 
		        return true;
		        
		    // Search needs connectivity; offline it shows the map-specific message and does not
		    // search.
		    case R.id.menu_search:
    				if(cd.isConnectingToInternet())			 
    					mapSearch();
    				else   Toast.makeText(this, getString(R.string.not_online_message_maps), Toast.LENGTH_LONG).show();
		        	return true;
		   
    	}
        // Items not handled above, such as the back icon, go to the base class.
        return super.onOptionsItemSelected(item);
    }   
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

    	Log.v("menu items", "-->" +selectMapLocation);
    	// Next and the three map actions are mutually exclusive. Map actions are shown only while
    	// selectMapLocation is true. In portrait, a chosen template hides all four
    	// items.
    	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
    		if(!selectMapLocation) {
		    	 menu.findItem(R.id.action_next) .setVisible(true);
		    	 menu.findItem(R.id.menu_search) .setVisible(false);
		    	 menu.findItem(R.id.menu_currentLocation) .setVisible(false);
		    	 menu.findItem(R.id.map_selection) .setVisible(false);
	    	 }if(templetReport.templateSelection) {
	    		 menu.findItem(R.id.action_next) .setVisible(false);
		    	 menu.findItem(R.id.menu_search) .setVisible(false);
		    	 menu.findItem(R.id.menu_currentLocation) .setVisible(false);
		    	 menu.findItem(R.id.map_selection) .setVisible(false);
	    	 }else {
	    		 if(templetReport.templateSelection) {
		    		 menu.findItem(R.id.action_next) .setVisible(false);
			    	 menu.findItem(R.id.menu_search) .setVisible(false);
			    	 menu.findItem(R.id.menu_currentLocation) .setVisible(false);
			    	 menu.findItem(R.id.map_selection) .setVisible(false);
		    	 }
	    		 // Reached only while no template is chosen; in map mode it swaps Next for the
	    		 // three map actions.
	    		 if(selectMapLocation) {
			    	 menu.findItem(R.id.menu_search) .setVisible(true);
			    	 menu.findItem(R.id.menu_currentLocation) .setVisible(true);
			    	 menu.findItem(R.id.map_selection) .setVisible(true);
			    	 menu.findItem(R.id.action_next) .setVisible(false);
		    	 }
	    	 }
    	}else {
    		// Outside portrait, template selection is ignored and visibility depends only on the
    		// map flag.
    		if(!selectMapLocation) {
		    	 menu.findItem(R.id.action_next) .setVisible(true);
		    	 menu.findItem(R.id.menu_search) .setVisible(false);
		    	 menu.findItem(R.id.menu_currentLocation) .setVisible(false);
		    	 menu.findItem(R.id.map_selection) .setVisible(false);
	    	 } else {
	    		 menu.findItem(R.id.menu_search) .setVisible(true);
		    	 menu.findItem(R.id.menu_currentLocation) .setVisible(true);
		    	 menu.findItem(R.id.map_selection) .setVisible(true);
		    	 menu.findItem(R.id.action_next) .setVisible(false);
	    		
	    	 }
    	}
    	 // Returns the base result so the prepared menu is still displayed.
    	 return super.onPrepareOptionsMenu(menu);
	}
}
