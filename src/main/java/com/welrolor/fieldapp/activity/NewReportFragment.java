/*
 * Fragment for a new report's form: project and site details, country and state spinners, and a
 * GPS location picked on a map. The fields can be filled from a ReportSearchResult passed in the
 * activity's intent extras. They can also be filled from a reverse-geocoded Address, either after
 * a map location returns in onActivityResult or later through the helper callback. The country
 * spinner's listener builds the state spinner's list, and the geoLookup flag lets code that calls
 * that listener directly skip the one layout callback that would replace the state it just chose.
 * Country, state and a few flags are saved in onSaveInstanceState and applied again at the end of
 * onCreateView.
 */
package com.welrolor.fieldapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.util.DataConnectionDetector;
import com.welrolor.fieldapp.util.EDRSpinnerAdapter;
import com.welrolor.fieldapp.util.ReverseGeocoderHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements ReverseGeocoderHelper.Callback so the fallback lookup started in reverseGeocode can
 * hand its Address to geocodedAddressIs.
 */
public class NewReportFragment extends EDRFragment implements ReverseGeocoderHelper.Callback {

    /**
     * Request code checked in onActivityResult; an OK result carrying any other code is not used.
     */
    private static final int SELECT_LOCATON_RESULT = 2001;
    public static final String KEY_REVERSED_TEXT = "keyReversedText";
    static String projectStringName, user;
    TextView title, projectNameLabel, siteNameLabel, projectNumberLabel, addressLabel, cityLabel, stateLabel, zipLabel, countryLabel, gpsLocationLabel,
            gpsLocationText;
    EditText projectNameText, addressText, zipText, siteNameText, projectNumberText, cityText, projectString, gpsLocationTextValue;
    Spinner countryDropDown, stateDropDown;
    LinearLayout newReportLayout;
    int orientation;

    /**
     * Besides the uses named in onCreateView, onActivityResult sends geocoded addresses to this
     * instance rather than to this.
     */
    static NewReportFragment newReportFragment;
    /**
     * One-shot flag: when true, the country listener clears it and returns without recording the
     * country or rebuilding the state list.
     */
    private boolean geoLookup = false;
    NewReportFragmentActivity newReportFragmentActivity;

    /**
     * Holds the state list last built by the country listener; the local of the same name in
     * onCreateView is the country list.
     */
    ArrayAdapter<CharSequence> adapter;

    /**
     * Last values written into the address, city and zip fields from geocoding, compared by
     * applyGeoField to tell untouched fields from user edits.
     */
    private String geoAddressText, geoCityText, geoZipText;

    Location selectedLocation;
    /**
     * Set after the first tap on either GPS view so later taps do not call displayGPSLocation
     * again while it stays true.
     */
    boolean selectMap = false;

    /**
     * These four flags and the two selections are written in onSaveInstanceState and read back at
     * the top of onCreateView.
     */
    public boolean isRequired = false;
    public String selectedCountry = null, selectedState = null;
    /**
     * Chooses how the saved country and state are put back after recreation: through
     * setCountryAndState when true, by plain position lookups when false.
     */
    public boolean mapIsDisplayed = false;
    public boolean callPrePopulateOrder = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.e("project label", "selectMap" + selectMap);
        // Restored values are read before the views exist; they are applied to the spinners only
        // at the end of this method.
        if (savedInstanceState != null) {
            isRequired = savedInstanceState.getBoolean("isRequired");
            selectedCountry = savedInstanceState.getString("selectedCountry");
            selectedState = savedInstanceState.getString("selectedState");
            mapIsDisplayed = savedInstanceState.getBoolean("mapIsDisplayed");
            callPrePopulateOrder = savedInstanceState.getBoolean("callPrePopulateOrder");
        }
        orientation = getScreenOrientation();
        useBackIconInActionBar();
        // The static reference is replaced on every view creation. getInstanceofNewReportFragment
        // and valid() use the most recent one.
        newReportFragment = NewReportFragment.this;
        View view = inflater.inflate(R.layout.new_report, container, false);
        projectNameLabel = (TextView) view.findViewById(R.id.projectNameLabel);
        projectNameText = (EditText) view.findViewById(R.id.projectName);
        siteNameLabel = (TextView) view.findViewById(R.id.siteNameLabel);
        siteNameText = (EditText) view.findViewById(R.id.siteName);
        projectNumberLabel = (TextView) view.findViewById(R.id.projectNumberLabel);
        projectNumberText = (EditText) view.findViewById(R.id.projectNumber);
        addressLabel = (TextView) view.findViewById(R.id.addressLabel);
        addressText = (EditText) view.findViewById(R.id.address);
        cityLabel = (TextView) view.findViewById(R.id.cityLabel);
        cityText = (EditText) view.findViewById(R.id.city);
        stateLabel = (TextView) view.findViewById(R.id.stateLabel);
        zipLabel = (TextView) view.findViewById(R.id.zipLabel);
        stateDropDown = (Spinner) view.findViewById(R.id.stateDropDown);
        zipText = (EditText) view.findViewById(R.id.zip);
        countryLabel = (TextView) view.findViewById(R.id.countryLabel);
        gpsLocationLabel = (TextView) view.findViewById(R.id.gpsLocationLabel);
        countryDropDown = (Spinner) view.findViewById(R.id.countryDropDown);
        gpsLocationText = (TextView) view.findViewById(R.id.gpsLocation);
        gpsLocationTextValue = (EditText) view.findViewById(R.id.gpsLocationLabelEditText);
        title = (TextView) view.findViewById(R.id.title);

        newReportLayout = (LinearLayout) view.findViewById(R.id.newReportLayout);
        // Tapping the GPS label asks the hosting activity, found through its static accessor, to
        // show the location map.
        gpsLocationText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("project label", "selectMap" + selectMap);
                newReportFragmentActivity = NewReportFragmentActivity.getInstanceofNewReportFragmentActivity();
                if (selectMap == false) {
                    newReportFragmentActivity.displayGPSLocation(true);
                    selectMap = true;
                }
            }
        });

        // Same handler for the value field, so a tap on either view opens the map once.
        gpsLocationTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newReportFragmentActivity = NewReportFragmentActivity.getInstanceofNewReportFragmentActivity();
                if (selectMap == false) {
                    newReportFragmentActivity.displayGPSLocation(true);
                    selectMap = true;
                }

            }
        });

        getFonts().sectionTitle(title).formRow(projectNameLabel, projectNameText, true).formRow(siteNameLabel, siteNameText, true)
                .formRow(projectNumberLabel, projectNumberText, false).formRow(addressLabel, addressText, true).formRow(cityLabel, cityText, true)
                .formRow(zipLabel, zipText, true).formRow(gpsLocationLabel, gpsLocationText, false).formValue(gpsLocationTextValue).formLabel(countryLabel, true)
                .formLabel(stateLabel, true).formValue(countryDropDown).formValue(stateDropDown);

        // Country list built from the country_arrays resource; this local shadows the field, which
        // is kept for the state list.
        ArrayAdapter<CharSequence> adapter = EDRSpinnerAdapter.createFromResource(getActivity(), R.array.country_arrays, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryDropDown.setAdapter(adapter);

        countryDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Consumes a pending geoLookup so the callback caused by a programmatic country
                // change leaves the state list chosen by that code in place.
                if (geoLookup) {
                    geoLookup = false;
                    return;
                } else {
                    selectedCountry = parent.getItemAtPosition(pos).toString();
                }

                // Case-insensitive match picks the state array, e.g. "USA" gives usa_state_arrays;
                // any country other than the three listed gets Other_state_arrays.
                int stateArrayId = R.array.Other_state_arrays;

                if (selectedCountry.equalsIgnoreCase("canada")) {
                    stateArrayId = R.array.canada_state_arrays;
                } else if (selectedCountry.equalsIgnoreCase("mexico")) {
                    stateArrayId = R.array.mexico_state_arrays;
                } else if (selectedCountry.equalsIgnoreCase("usa")) {
                    stateArrayId = R.array.usa_state_arrays;
                }

                // Kept in the field so the restore path and prepopulateStateAndCountry can reach
                // the latest state list.
                NewReportFragment.this.adapter = EDRSpinnerAdapter.createFromResource(getActivity(), stateArrayId, R.layout.spinner_item);
                NewReportFragment.this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                stateDropDown.setAdapter(NewReportFragment.this.adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(getActivity(), "Please select a country", Toast.LENGTH_SHORT).show();
            }
        });

        stateDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Every state pick, by the user or by setSelection, is recorded so it can be saved
                // on rotation.
                selectedState = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // hide the softkeyboard if a layout is touched

        newReportLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissKeyboard(v);
                // Returning false leaves the touch unconsumed, so views under the layout still get
                // it after the keyboard is dismissed.
                return false;
            }
        });

        // Prepopulate the fields from the order passed in the intent extras.

        if (getActivity().getIntent().getExtras() != null) {
            // The order travels as the "reportSearchResult" extra; a missing extra leaves the form
            // empty.
            ReportSearchResult reportSearchResult = (ReportSearchResult) (getActivity().getIntent().getExtras().get("reportSearchResult"));
            if (reportSearchResult != null) {
                prepopulateFromOrder(reportSearchResult);
            }
        }

        // A form that failed validation before recreation is checked again so the missing-field
        // hints show again.
        if (isRequired)
            valid();

        if (savedInstanceState != null) {
            // An order or geocoded address (mapIsDisplayed) may have added values to the lists, so
            // setCountryAndState is used. Otherwise the saved names are looked up by position.
            if (mapIsDisplayed) {
                setCountryAndState();
            } else {
                if (selectedCountry != null) {
                    // Here adapter is the local country list, while the state lookup below uses
                    // the field holding the state list.
                    countryDropDown.setSelection(adapter.getPosition(selectedCountry));
                }
                if (selectedState != null) {
                    // The state spinner may have no list yet, because the country listener
                    // normally fills it on a later layout pass.
                    if (stateDropDown.getAdapter() != null) {
                        stateDropDown.setSelection(this.adapter.getPosition(selectedState));
                    }
                }
            }
        }

        return view;
    }

    /**
     * Selects selectedCountry and selectedState in the spinners after the lists are built; nothing
     * happens when selectedCountry is null.
     */
    public void setCountryAndState() {
        if (selectedCountry != null) {
            EDRSpinnerAdapter adapter = (EDRSpinnerAdapter) countryDropDown.getAdapter();
            adapter.ensureHasSelection(selectedCountry);
            countryDropDown.setSelection(adapter.getPosition(selectedCountry), true);
            // The state list comes from the country listener: run it now, and let it skip its
            // callback on layout so the state selected here stays.
            countryDropDown.getOnItemSelectedListener().onItemSelected(countryDropDown, null, countryDropDown.getSelectedItemPosition(), 0);
            // Set only after the direct call; set before it, the direct call itself would return
            // early and build no state list.
            geoLookup = true;
            EDRSpinnerAdapter stateAdapter = (EDRSpinnerAdapter) stateDropDown.getAdapter();
            stateAdapter.ensureHasSelection(selectedState);
            stateDropDown.setSelection(stateAdapter.getPosition(selectedState));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreateView; a changed key silently restores defaults.
        outState.putBoolean("isRequired", isRequired);
        outState.putString("selectedCountry", selectedCountry);
        outState.putString("selectedState", selectedState);
        outState.putBoolean("mapIsDisplayed", mapIsDisplayed);
        outState.putBoolean("callPrePopulateOrder", callPrePopulateOrder);
    }

    /**
     * Returns null until some instance has created its view, and afterwards the newest instance
     * even if it is no longer shown.
     */
    public static NewReportFragment getInstanceofNewReportFragment() {
        return newReportFragment;
    }

    /**
     * Copied from the order in prepopulateFromOrder.
     */
    public String propertyGUID;

    /**
     * Copies the order's text fields and selects its country and state. mapIsDisplayed is set so a
     * rotation restores the spinners through setCountryAndState.
     */
    private void prepopulateFromOrder(ReportSearchResult reportSearchResult) {

        callPrePopulateOrder = true;
        mapIsDisplayed = true;

        selectedCountry = reportSearchResult.country;
        selectedState = reportSearchResult.state;
        projectNameText.setText(reportSearchResult.projectName);
        siteNameText.setText(reportSearchResult.siteName);
        addressText.setText(reportSearchResult.address);
        cityText.setText(reportSearchResult.city);
        zipText.setText(reportSearchResult.zip);
        projectNumberText.setText(reportSearchResult.projectNumber);
        // With an empty country the spinner keeps its current item, and the listener call below
        // then records that item as selectedCountry.
        if (!TextUtils.isEmpty(reportSearchResult.country)) {
            EDRSpinnerAdapter adapter = (EDRSpinnerAdapter) countryDropDown.getAdapter();
            adapter.ensureHasSelection(reportSearchResult.country);
            int position = adapter.getPosition(reportSearchResult.country);
            countryDropDown.setSelection(position);
        }
        propertyGUID = reportSearchResult.propertyGUID;
        // The state spinner gets its adapter from the country listener: run it now, and let it
        // skip its first callback so the order's state stays selected.
        countryDropDown.getOnItemSelectedListener().onItemSelected(countryDropDown, null, countryDropDown.getSelectedItemPosition(), 0);
        geoLookup = true;
        // An empty state leaves the state spinner at its first item, which the listener's callback
        // records as selectedState.
        if (!TextUtils.isEmpty(reportSearchResult.state)) {
            EDRSpinnerAdapter adapter = (EDRSpinnerAdapter) stateDropDown.getAdapter();
            adapter.ensureHasSelection(reportSearchResult.state);
            int position = adapter.getPosition(reportSearchResult.state);
            stateDropDown.setSelection(position);
        }

    }

    /**
     * Returns true only when online and every required field is filled, and sets isRequired to
     * match. Missing fields get hints and a toast is shown; offline, it returns false with only a
     * toast.
     */
    boolean valid() {

        String projectName = projectNameText.getText().toString().trim(), projectNumber = projectNumberText.getText().toString().trim(), siteAddress = addressText
                .getText().toString().trim(), siteName = siteNameText.getText().toString().trim(), siteCity = cityText.getText().toString().trim(), siteState = String
                .valueOf(stateDropDown.getSelectedItem()), siteZip = zipText.getText().toString().trim();

        Log.e("project name", projectName.toString() + "projectName" + projectName.length());
        Log.e("projectNumber ", projectNumber.toString() + "projectNumber" + projectNumber.length());
        Log.e("siteAddress", siteAddress.toString() + "siteAddress" + siteAddress.length());
        Log.e("siteName", siteName.toString() + "siteName" + siteName.length());
        Log.e("siteCity", siteCity.toString() + "siteCity" + siteCity.length());
        Log.e("siteState", siteState.toString() + "siteState" + siteState.length());
        Log.e("siteZip", siteZip.toString() + "siteZip" + siteZip.length());

        Log.e("project name", "=> " + TextUtils.isEmpty(projectName));
        Log.e("projectNumber ", "=> " + TextUtils.isEmpty(projectNumber));
        Log.e("siteAddress", "=> " + TextUtils.isEmpty(siteAddress));
        Log.e("siteName", "=> " + TextUtils.isEmpty(siteName));
        Log.e("siteCity", "=> " + TextUtils.isEmpty(siteCity));
        Log.e("siteState", "=> " + TextUtils.isEmpty(siteState));
        Log.e("siteZip", "=> " + TextUtils.isEmpty(siteZip));

        // Uses the activity of the newest instance through the static reference, not of this.
        DataConnectionDetector conn = new DataConnectionDetector(newReportFragment.getActivity());

        if (conn.isConnectingToInternet()) {
            if (TextUtils.isEmpty(projectName)) {
                Log.e("project name", "=> " + TextUtils.isEmpty(projectName));
                setRequiredFieldMissingHint(projectNameText);
            }

            // Project number is optional: an empty value is only logged, gets no hint and is left
            // out of the check below.
            if (TextUtils.isEmpty(projectNumber)) {
                Log.e("projectNumber ", "=> " + TextUtils.isEmpty(projectNumber));
            }

            if (TextUtils.isEmpty(siteAddress)) {
                Log.e("siteAddress", "=> " + TextUtils.isEmpty(siteAddress));
                setRequiredFieldMissingHint(addressText);
            }

            if (TextUtils.isEmpty(siteName)) {
                setRequiredFieldMissingHint(siteNameText);
            }

            if (TextUtils.isEmpty(siteCity)) {
                Log.e("siteCity", "=> " + TextUtils.isEmpty(siteCity));
                setRequiredFieldMissingHint(cityText);
            }

            if (TextUtils.isEmpty(siteZip)) {
                Log.e("siteZip", "=> " + TextUtils.isEmpty(siteZip));
                setRequiredFieldMissingHint(zipText);
            }

            // siteState is part of the check but gets no hint, so a failure caused by the state
            // alone shows only the toast.
            if (TextUtils.isEmpty(projectName) || TextUtils.isEmpty(siteAddress) || TextUtils.isEmpty(siteName) || TextUtils.isEmpty(siteCity)
                    || TextUtils.isEmpty(siteState) || TextUtils.isEmpty(siteZip)) {
                isRequired = true;
                Toast.makeText(newReportFragment.getActivity(), "Please complete required fields", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                isRequired = false;
                return true;
            }

        } else {
            // Offline, isRequired and any hints stay as they were.
            Toast.makeText(newReportFragment.getActivity(), "No data connection present!", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity();
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_LOCATON_RESULT) {
                selectedLocation = (Location) data.getExtras().getParcelable("selectedLocation");

                // Six decimals, e.g. 40.7128 and -74.006 give "Latitude: 40.712800" and
                // "Longitude: -74.006000" on two lines.
                gpsLocationTextValue.setText(String.format("Latitude: %.6f\nLongitude: %.6f", selectedLocation.getLatitude(), selectedLocation.getLongitude()));

                gpsLocationText.setText(" ");

                // A null here means no result yet; if the lookup fell back to the helper, its
                // address comes later through geocodedAddressIs.
                Address address = reverseGeocode(selectedLocation);
                if (address != null) {
                    newReportFragment.prepopulateStateAndCountry(address);
                }

            }

        } else {
            // Any non-OK result shows this toast, whatever the request code.
            Toast.makeText(getActivity(), "Please select a location...", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResume() {
        Bundle data = getArguments();
        if (data != null) {
            data.getInt("position", 0);
        }

        super.onResume();
    }

    /**
     * True when the geocoder gave a value and the field is blank or still equals geoLast, the
     * value geocoding last wrote. E.g. geoLast "Springfield" with the field still "Springfield" is
     * overwritten; a user edit to "Shelbyville" is kept.
     */
    private boolean applyGeoField(String geoField, String geoLast, EditText etField) {

        boolean apply = (geoField != null);

        boolean empty = isEmpty(etField.getText());
        boolean unchanged = (geoLast != null && etField.getText().toString().equals(geoLast));

        apply = apply && (empty || unchanged);

        return apply;
    }

    /**
     * Fills country, state, city, zip and street from a geocoded address; also called from
     * onActivityResult and geocodedAddressIs. Unlike an order, it clears callPrePopulateOrder.
     */
    public void prepopulateStateAndCountry(Address address) {

        callPrePopulateOrder = false;
        mapIsDisplayed = true;

        // Setting null text empties the fields, so applyGeoField below finds them blank and only
        // the geocoder's null values decide what is written.
        cityText.setText(null);
        addressText.setText(null);
        zipText.setText(null);

        String countryCode = address.getCountryCode();
        String adminState = address.getAdminArea();

        // selectedCountry and selectedState take the listed country for the geocoder's two-letter
        // country code ("Other" for a country not listed) and its admin area as given. These are
        // the values saved on rotation.
        selectedCountry = "US".equals(countryCode) ? "USA" : "CA".equals(countryCode) ? "Canada" : "MX".equals(countryCode) ? "Mexico" : "Other";
        // A null admin area stays null here even though "Other" is selected in the spinner below.
        selectedState = adminState;

        EDRSpinnerAdapter adapter = (EDRSpinnerAdapter) countryDropDown.getAdapter();
        int position = adapter.getPosition(selectedCountry);
        // The country listener builds the country's state list now. A changed selection calls it
        // again on layout, so geoLookup makes it skip that call and keep the state chosen here.
        countryDropDown.getOnItemSelectedListener().onItemSelected(countryDropDown, null, position, 0);
        // When position equals the current selection no callback follows, and leaving geoLookup
        // true would make the listener drop the user's next country pick.
        geoLookup = position != countryDropDown.getSelectedItemPosition();
        countryDropDown.setSelection(position);

        EDRSpinnerAdapter adapterForState = (EDRSpinnerAdapter) stateDropDown.getAdapter();
        // The direct listener call builds no list when it consumed a geoLookup left from earlier.
        // Then the spinner may still lack a list and gets the last state list stored in the field.
        if (adapterForState != null) {
            if (adminState == null)
                adminState = "Other";
            adapterForState.ensureHasSelection(adminState);
            int positionState = adapterForState.getPosition(adminState);
            stateDropDown.setSelection(positionState);
        } else
            stateDropDown.setAdapter(this.adapter);

        String locality = address.getLocality();

        // Each field stores what it wrote in its geo field so the next geocode can recognise it.
        if (applyGeoField(locality, geoCityText, cityText)) {
            cityText.setText(address.getLocality());
            geoCityText = address.getLocality();
        }

        String zip = address.getPostalCode();
        if (applyGeoField(zip, geoZipText, zipText)) {
            zipText.setText(address.getPostalCode());
            geoZipText = address.getPostalCode();
        }

        String thoroughfare = address.getThoroughfare();
        if (applyGeoField(thoroughfare, geoAddressText, addressText)) {
            if (address.getSubThoroughfare() != null) {
                // Street number and street name are joined with a space, e.g. "221" and "Main St"
                // give "221 Main St".
                addressText.setText(address.getSubThoroughfare() + " " + address.getThoroughfare());
                geoAddressText = address.getSubThoroughfare() + " " + address.getThoroughfare();
            } else {
                addressText.setText(address.getThoroughfare());
                geoAddressText = address.getThoroughfare();
            }
        }
    }

    /**
     * Null or whitespace-only text counts as empty, e.g. "   " gives true.
     */
    private boolean isEmpty(CharSequence charSequence) {
        if (charSequence == null || charSequence.toString().trim().length() == 0)
            return true;
        else
            return false;

    }

    /**
     * Reverse-geocodes one location with the device's default locale and returns the first address
     * or null.
     */
    public Address reverseGeocode(Location location) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

        try {
            // Synchronous lookup limited to one result. Null is returned for an empty or null list and
            // after an IOException.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            // Fall back to the asynchronous helper lookup
            ReverseGeocoderHelper.lookup(getActivity().getApplicationContext(), location, this);
        }

        // The fallback path also returns null at once, so callers handle null and any address the
        // helper finds arrives only through geocodedAddressIs.
        return null;
    }


    @Override
    public void geocodedAddressIs(Address address) {
        if (address != null)
            prepopulateStateAndCountry(address);
    }
}
