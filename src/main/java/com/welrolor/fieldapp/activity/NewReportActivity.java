/*
 * Collects the project and site details for a new report and, on the Next action, validates them
 * and starts TemplateSelectionActivity with a ParcelableNewReport built from the form. The country
 * spinner's listener rebuilds the state spinner for the chosen country, and the flag geoLookup
 * lets code that selects a country itself skip one listener call so its chosen state survives. A
 * location picked in SelectLocationActivity is reverse geocoded, at once or later through
 * geocodedAddressIs, to fill country, state, city, zip and address, while the last geocoded values
 * keep user edits from being overwritten. A search result in the intent prefills the form.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.model.ParcelableNewReport;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.util.DataConnectionDetector;
import com.welrolor.fieldapp.util.EDRSpinnerAdapter;
import com.welrolor.fieldapp.util.ReverseGeocoderHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

public class NewReportActivity extends EDRActivity implements ReverseGeocoderHelper.Callback
{
    /**
     * Request code for SelectLocationActivity; onActivityResult reads a location only when it
     * matches.
     */
    private static final int SELECT_LOCATON_RESULT = 2001;
    /**
     * Stays null until a location result arrives; only then are latitude and longitude put into
     * the report.
     */
    private Location selectedLocation;
    /**
     * Set just before a programmatic country selection that will call the listener. The listener
     * then skips one rebuild of the state adapter, so the geocoded state stays selected.
     */
    private boolean geoLookup = false;
    /**
     * geoAddressText, geoZipText and geoCityText remember what geocoding last wrote into each
     * field, so applyGeoField can tell an untouched field from a user edit; propertyGUID comes
     * from a prefilling search result and is passed on unchanged.
     */
    private String geoAddressText, geoZipText, geoCityText, propertyGUID;

    @InjectView(R.id.address)
    EditText addressText;
    @InjectView(R.id.city)
    EditText cityText;
    @InjectView(R.id.countryDropDown)
    Spinner countryDropDown;
    @InjectView(R.id.newReportLayout)
    LinearLayout newReportLayout;
    @InjectView(R.id.projectName)
    EditText projectNameText;
    @InjectView(R.id.projectNumber)
    EditText projectNumberText;
    @InjectView(R.id.siteName)
    EditText siteNameText;
    @InjectView(R.id.stateDropDown)
    Spinner stateDropDown;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.zip)
    EditText zipText;
    @InjectView(R.id.gpsLocation)
    TextView gpsLocationText;
    @InjectView(R.id.gpsLocationLabelEditText)
    EditText gpsLocationTextValue;
    @InjectView(R.id.projectNameLabel)
    TextView projectNameLabel;
    @InjectView(R.id.siteNameLabel)
    TextView siteNameLabel;
    @InjectView(R.id.addressLabel)
    TextView addressLabel;
    @InjectView(R.id.projectNumberLabel)
    TextView projectNumberLabel;
    @InjectView(R.id.cityLabel)
    TextView cityLabel;
    @InjectView(R.id.zipLabel)
    TextView zipLabel;
    @InjectView(R.id.gpsLocationLabel)
    TextView gpsLocationLabel;
    @InjectView(R.id.stateLabel)
    TextView stateLabel;
    @InjectView(R.id.countryLabel)
    TextView countryLabel;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        useBackIconInActionBar();
        setContentView(R.layout.new_report);

        // The label and the value field both open the location picker with the same request code,
        // so either tap ends in the same onActivityResult branch.
        gpsLocationText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent selectLocationActivity = new Intent(NewReportActivity.this, SelectLocationActivity.class);
                startActivityForResult(selectLocationActivity, SELECT_LOCATON_RESULT);
            }
        });
        gpsLocationTextValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent selectLocationActivity = new Intent(NewReportActivity.this, SelectLocationActivity.class);
                startActivityForResult(selectLocationActivity, SELECT_LOCATON_RESULT);
            }
        });

        getFonts()
                .sectionTitle(title)
                .formRow(projectNameLabel, projectNameText, true)
                .formRow(siteNameLabel, siteNameText, true)
                .formRow(projectNumberLabel, projectNumberText, false)
                .formRow(addressLabel, addressText, true)
                .formRow(cityLabel, cityText, true)
                .formRow(zipLabel, zipText, true)
                .formRow(gpsLocationLabel, gpsLocationText, false)
                .formValue(gpsLocationTextValue)
                .formLabel(countryLabel, true)
                .formLabel(stateLabel, true)
                .formValue(countryDropDown)
                .formValue(stateDropDown);


        //Adding the items to the country spinner from the string array
        ArrayAdapter<CharSequence> countryAdapter = EDRSpinnerAdapter.createFromResource(this, R.array.country_arrays, R.layout.spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryDropDown.setAdapter(countryAdapter);
        countryDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Consumes the one call that follows a programmatic country selection: resetting
                // the flag and returning keeps the state adapter, and the state chosen on it, in
                // place.
                if (geoLookup)
                {
                    geoLookup = false;
                    return;
                }

                String selectedCountry = parent.getItemAtPosition(pos).toString();
                // Names are matched ignoring case; any country other than canada, mexico or usa
                // gets the Other state list.
                int stateArrayId = R.array.Other_state_arrays;
                if (selectedCountry.equalsIgnoreCase("canada"))
                {
                    stateArrayId = R.array.canada_state_arrays;
                }
                else if (selectedCountry.equalsIgnoreCase("mexico"))
                {
                    stateArrayId = R.array.mexico_state_arrays;
                }
				else if (selectedCountry.equalsIgnoreCase("usa"))                
                {
                    stateArrayId = R.array.usa_state_arrays;
                }

                ArrayAdapter<CharSequence> stateAdapter = EDRSpinnerAdapter.createFromResource(NewReportActivity.this,
                        stateArrayId, R.layout.spinner_item);
                stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting a new adapter resets the state selection, which is why programmatic
                // fills must avoid a second rebuild after choosing a state.
                stateDropDown.setAdapter(stateAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                Toast.makeText(NewReportActivity.this, "Please select a country", Toast.LENGTH_SHORT).show();

            }

        });

        newReportLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false leaves the touch unconsumed, so the layout still handles it
                // after the keyboard is dismissed.
                dismissKeyboard(v);
                return false;
            }
        });

        if (getIntent().getExtras() != null)
        {
            // Prefilling runs only when the extras hold a "reportSearchResult"; a missing entry
            // casts to null and is skipped.
            ReportSearchResult rsr = (ReportSearchResult) getIntent().getExtras().get("reportSearchResult");
            if (rsr != null)
            {
                prepopulateFromOrder(rsr);
            }
        }

        // Being offline only warns here; valid repeats the check and blocks Next.
        if (!(new DataConnectionDetector(this)).isConnectingToInternet())
        {
            displayNoInternetConnectionAlert();
        }
    }

    private void prepopulateFromOrder(ReportSearchResult rsr)
    {
        projectNameText.setText(rsr.projectName);
        siteNameText.setText(rsr.siteName);
        addressText.setText(rsr.address);
        cityText.setText(rsr.city);
        zipText.setText(rsr.zip);
        projectNumberText.setText(rsr.projectNumber);

        // An empty country leaves the spinner on its first item; otherwise ensureHasSelection is
        // called with the name before its position is looked up and selected.
        if (!TextUtils.isEmpty(rsr.country))
        {
            EDRSpinnerAdapter countryAdapter = (EDRSpinnerAdapter) countryDropDown.getAdapter();
            countryAdapter.ensureHasSelection(rsr.country);
            countryDropDown.setSelection(countryAdapter.getPosition(rsr.country));
        }

        propertyGUID = rsr.propertyGUID;

        // The state spinner gets its adapter from the country listener: run it now, and let it
        // skip its first callback so rsr.state stays selected.
        countryDropDown.getOnItemSelectedListener().onItemSelected(countryDropDown, null, countryDropDown.getSelectedItemPosition(), 0);
        // Set after the direct call, so the direct call builds the state list and the flag is
        // spent on the later layout-time callback that the selection above produces.
        geoLookup = true;
        EDRSpinnerAdapter stateAdapter = (EDRSpinnerAdapter) stateDropDown.getAdapter();
        // A state is selected only when the listener has built an adapter and the search result
        // names a state.
        if (stateAdapter != null && !TextUtils.isEmpty(rsr.state))
        {
            stateAdapter.ensureHasSelection(rsr.state);
            stateDropDown.setSelection(stateAdapter.getPosition(rsr.state));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.new_report, menu);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {

            // Next proceeds only when valid() passes; returning false keeps the user on the form
            // with the hints and toast valid has shown. Any other item goes to
            // onOptionsItemSelected.
            case R.id.action_next:
                if (valid())
                {
                    Intent intent = new Intent(this, TemplateSelectionActivity.class);
                    intent.putExtra("com.welrolor.fieldapp.ParcelableNewReport", buildParcelable());
                    startActivity(intent);
                    return true;
                }
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displayNoInternetConnectionAlert()
    {
        Toast.makeText(this, getString(R.string.not_online_message_create_report), Toast.LENGTH_LONG).show();
    }

    /**
     * Text fields are trimmed, while state and country come from String.valueOf of the spinner
     * selections. Latitude and longitude are set only when a location was picked, and the account
     * and company ids come from the application's current user.
     */
    private Parcelable buildParcelable()
    {
        User user = ((EDRApplication) getApplicationContext()).getCurrentUser();
        ParcelableNewReport parcelableNewReport = new ParcelableNewReport();
        parcelableNewReport.accountId = user.accountId;
        parcelableNewReport.companyId = user.companyId;
        parcelableNewReport.projectName = projectNameText.getText().toString().trim();
        parcelableNewReport.projectNumber = projectNumberText.getText().toString().trim();
        parcelableNewReport.siteAddress = addressText.getText().toString().trim();
        parcelableNewReport.siteName = siteNameText.getText().toString().trim();
        parcelableNewReport.siteCity = cityText.getText().toString().trim();
        parcelableNewReport.siteState = String.valueOf(stateDropDown.getSelectedItem());
        parcelableNewReport.siteZip = zipText.getText().toString().trim();
        parcelableNewReport.siteCountry = String.valueOf(countryDropDown.getSelectedItem());
        if (selectedLocation != null)
        {
            parcelableNewReport.siteLatitude = selectedLocation.getLatitude();
            parcelableNewReport.siteLongitude = selectedLocation.getLongitude();
        }
        parcelableNewReport.propertyGUID = propertyGUID;

        return parcelableNewReport;
    }

    private boolean valid()
    {
        String projectName = projectNameText.getText().toString().trim();
        String projectNumber = projectNumberText.getText().toString().trim();
        String siteAddress = addressText.getText().toString().trim();
        String siteName = siteNameText.getText().toString().trim();
        String siteCity = cityText.getText().toString().trim();
        String siteState = String.valueOf(stateDropDown.getSelectedItem());
        String siteZip = zipText.getText().toString().trim();

        // Offline ends validation at once, before any field is marked.
        DataConnectionDetector connectionDetector = new DataConnectionDetector(this);
        if (!connectionDetector.isConnectingToInternet())
        {
            displayNoInternetConnectionAlert();
            return false;
        }
        // Each empty required field gets its hint before the combined check below, so all gaps
        // show in one pass; the project number takes no part in the check.
        if (TextUtils.isEmpty(projectName))
        {
            setRequiredFieldMissingHint(projectNameText);
        }
        TextUtils.isEmpty(projectNumber);
        if (TextUtils.isEmpty(siteAddress))
        {
            setRequiredFieldMissingHint(addressText);
        }
        if (TextUtils.isEmpty(siteName))
        {
            setRequiredFieldMissingHint(siteNameText);
        }
        if (TextUtils.isEmpty(siteCity))
        {
            setRequiredFieldMissingHint(cityText);
        }
        if (TextUtils.isEmpty(siteZip))
        {
            setRequiredFieldMissingHint(zipText);
        }

        // siteState has no hint of its own and passes through String.valueOf, so it counts as
        // empty only when the selected item's text is empty.
        if (!TextUtils.isEmpty(projectName)
                && !TextUtils.isEmpty(siteAddress)
                && !TextUtils.isEmpty(siteName)
                && !TextUtils.isEmpty(siteCity)
                && !TextUtils.isEmpty(siteState)
                && !TextUtils.isEmpty(siteZip))
        {

            return true;
        }
        else
        {
            Toast.makeText(this, "Please complete required fields", Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK shows the location prompt, whatever the request code.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == SELECT_LOCATON_RESULT)
            {
                selectedLocation = (Location) data.getExtras().getParcelable("selectedLocation");
                // Coordinates are rounded to six decimals: a latitude of 12.3456789 shows as
                // 12.345679.
                gpsLocationTextValue.setText(String.format("Latitude: %.6f\nLongitude: %.6f", selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                gpsLocationText.setText(" ");

                // Geocoding runs here synchronously; when it yields null after an IOException, the
                // fallback fills the fields later through geocodedAddressIs.
                Address address = reverseGeocode(selectedLocation);
                if (address != null)
                {
                    prepopulateStateAndCountry(address);
                }
            }
        }
        else
        {
            Toast.makeText(this, "Please select a location...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the geocoded value geoValue is non-null and the field is either blank (whitespace
     * only counts) or still equals the last geocoded value. Example: geocoding set the city to
     * "Springfield"; if the user left it, a new lookup may replace it, but if they typed
     * "Shelbyville" it stays.
     */
    private boolean applyGeoField(String geoValue, String lastGeoValue, EditText field)
    {
        return geoValue != null && (isEmpty(field.getText()) || (lastGeoValue != null && field.getText().toString().equals(lastGeoValue)));
    }

    /**
     * Country and state are always set from the address; city, zip and street only pass through
     * applyGeoField, so values the user typed survive a new lookup.
     */
    private void prepopulateStateAndCountry(Address address)
    {
        String countryCode = address.getCountryCode();
        String adminArea = address.getAdminArea();

        EDRSpinnerAdapter countriesAdapter = (EDRSpinnerAdapter) countryDropDown.getAdapter();
        // getCountryCode gives the two-letter ISO code; the spinner names the country, and any
        // country it does not list is "Other".
        int countryPosition = countriesAdapter.getPosition("US".equals(countryCode) ? "USA"
                : "CA".equals(countryCode) ? "Canada" : "MX".equals(countryCode) ? "Mexico" : "Other");
        // The country listener builds the country's state list now. A changed selection calls it
        // again on layout, so geoLookup makes it skip that call and keep the state filled below.
        countryDropDown.getOnItemSelectedListener().onItemSelected(countryDropDown, null, countryPosition, 0);
        // If the position is unchanged, setSelection brings no second listener call, and a flag
        // left true would instead swallow the user's next country change.
        geoLookup = countryPosition != countryDropDown.getSelectedItemPosition();
        countryDropDown.setSelection(countryPosition);

        EDRSpinnerAdapter stateAdapter = (EDRSpinnerAdapter) stateDropDown.getAdapter();
        // A missing administrative area falls back to "Other"; either way ensureHasSelection is
        // called with the name before its position is selected.
        if (adminArea == null)
        {
            adminArea = "Other";
            stateAdapter.ensureHasSelection(adminArea);
        }
        else
        {
            stateAdapter.ensureHasSelection(adminArea);
        }
        stateDropDown.setSelection(stateAdapter.getPosition(adminArea));

		// Each filled field also records the value written, so the next lookup's applyGeoField
		// compares against it.
		if (applyGeoField(address.getLocality(), geoCityText,cityText))
		{
			cityText.setText(address.getLocality());
			geoCityText = address.getLocality();
		}
		if(applyGeoField(address.getPostalCode(), geoZipText,zipText))
		{
			zipText.setText(address.getPostalCode());
			geoZipText=address.getPostalCode();
		}

		if (applyGeoField(address.getThoroughfare(), geoAddressText, addressText))
		{
			// The street line joins house number and street, so "12" and "Main St" give "12 Main
			// St", and the same joined text goes into geoAddressText so an untouched field still
			// matches next time.
			if(address.getSubThoroughfare() != null)
			{
				addressText.setText(address.getSubThoroughfare()+ " "+address.getThoroughfare());
				geoAddressText = address.getSubThoroughfare()+ " "+address.getThoroughfare();
			}
			else
			{
				addressText.setText(address.getThoroughfare());
				geoAddressText=address.getThoroughfare();
			}
		}
    }

    /**
     * Whitespace-only text counts as empty: "  " is empty, " a" is not.
     */
    private boolean isEmpty(CharSequence s)
    {
        return (s == null || s.toString().trim().length() == 0);
    }

    /**
     * Asks for at most one address and returns the first. An empty or null result gives null. On
     * IOException it returns null at once and starts ReverseGeocoderHelper, whose answer arrives
     * later through geocodedAddressIs.
     */
    private Address reverseGeocode(Location loc)
    {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try
        {
            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0)
            {
                return addresses.get(0);
            }

        }
        catch (IOException e)
        {
            Log.e("Geocoding", e.getMessage());
            ReverseGeocoderHelper.lookup(this.getApplicationContext(), loc, this);
        }

        return null;
    }

    /**
     * Receives the fallback result that ReverseGeocoderHelper delivers after an IOException in
     * reverseGeocode; a null address changes nothing, otherwise the same fill runs as for a direct
     * result.
     */
    @Override
    public void geocodedAddressIs(Address address)
    {
        if (address != null)
        {
            prepopulateStateAndCountry(address);
        }
    }
}
