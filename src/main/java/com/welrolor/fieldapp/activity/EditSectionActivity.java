/*
 * Edits one section of a report: it shows the section's name, options, comment, photo gallery and
 * detail tables, and has dialogs for picking an assessment and recommendations. Edits that are not
 * yet saved to the database are kept as a JSON list of TransientSection entries in the default
 * SharedPreferences under "currentEdits", one entry per section id. Values from the database are
 * shown first and any pending entry is laid over them. save() merges this screen's state back into
 * that list. The activity also moves between sections that are not containers, and hands photos
 * from the camera or picker to PhotoDetailsActivity along with a location and a compass bearing.
 */
package com.welrolor.fieldapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.gestures.OnSwipeTouchListener;
import com.welrolor.fieldapp.model.TransientPhoto;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Assessment;
import com.welrolor.fieldapp.model.db.DBSelectedRecommendations;
import com.welrolor.fieldapp.model.db.Details;
import com.welrolor.fieldapp.model.db.Instruction;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Photo;
import com.welrolor.fieldapp.model.db.Recommendation;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.welrolor.fieldapp.model.db.TabelCell;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Acts as its own GPS LocationListener and as the callback target of the Play Services
 * LocationClient, so both sources update currentLocation, which is read when a camera photo comes
 * back.
 */
public class EditSectionActivity extends EDRActivity implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener{
    /**
     * Holds the detail-table names for the spinner. It is only created when the section has two or
     * more tables.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Request codes let onActivityResult tell apart the camera, the gallery picker and the option
     * screen. REQUEST_CODE_PERMISSION ties permission results to this activity's requests.
     */
    private static final int CAPTURE_PHOTO_RESULT_ACTION_CODE = 3001;
    private static final int SELECT_PHOTO_RESULT_ACTION_CODE = 4001;
    private static final int LANGUAGE_OPTION_RESULT_ACTION_CODE = 5001;
    private static final int REQUEST_CODE_PERMISSION = 2;
    /**
     * Maps an option id to the selection returned by MultipleOptionActivity during this visit.
     * isOptionSelected reads it first, and save() merges it into the pending entry's
     * languageOptions.
     */
    private Map<Long, Boolean> modifiedOptions = new HashMap<>();
    /**
     * Points to the file the camera writes to. It is kept across instance-state saves, because the
     * camera result can arrive after the activity has been recreated.
     */
    private Uri capturedPhotoUri;
    private OptionsAdapter adapter;


    /**
     * Latest azimuth in degrees from the orientation sensor. It is used as the bearing of a
     * captured photo.
     */
    private float directionDegs;
    private SensorManager mSensorManager;
    private SensorEventListener directionListener;

    @InjectView(R.id.comment)
    EditText commentText;

    @InjectView(R.id.optionsList)
    ListView optionsList;

    @InjectView(R.id.radiobutton_dialog)
    Button assessmentButton;

    @InjectView(R.id.checkbox_dialog)
    Button recommendationButton;

    @InjectView(R.id.editSectionLayout)
    View editSectionLayout;

    @InjectView(R.id.assessmentLayout)
    RelativeLayout assessmentLayout_dialog_view;

    @InjectView(R.id.instruction_button)
    ImageButton instructionButton;

    @InjectView(R.id.sectionName)
    TextView editingSectionNameText;

    @InjectView(R.id.recommendationLayout)
    RelativeLayout recommendationLayout_dialog_view;

    @InjectView(R.id.spinner_DetailTable)
    Spinner spinnerDetailTable;

    @InjectView(R.id.tv_DetailTable)
    TextView tv_DetailTable;

    @InjectView(R.id.taleLayout)
    RelativeLayout taleLayout;

    @InjectView(R.id.galleryGrid)
    GridView imageGallery;

    Dialog recommendationDialog, assessmentDialog;
    Button recommendationOkButton, assessmentOkButton;

    private LocationManager locationManager;
    private LocationClient locationClient;
    private String provider;
    /**
     * Set just before the camera is launched, and later passed with a gallery-picked uri to
     * checkForPhotoRotationFix.
     */
    private long takePhotoTimestamp;

    private Report selectedReport;
    private Section currentSection;

    /**
     * Index of the shown section in selectedReport.sections(), taken from the "position" extra.
     * Next and previous navigation count from this index.
     */
    private int positionOfCurrentSection;

    int sectionID;
    Long selectedReportId;
    String[] tableNamesArray;
    CheckBox checkBox;
    RadioButton radioButton;
    EditText others;
    String othersString;
    String selectedAssessmentString;
    Details selectedTable;
    String selectedTableName;

    @InjectView(R.id.assessmentSelect)
    TextView assessmentSelect;

    ArrayList<String> selectedRecommendationsList = new ArrayList<>();
    ArrayList<Details> detailTablesList = new ArrayList<>();
    List <TabelCell> tableCellsList = new ArrayList<>();
    ArrayList<String> detailTableNamesList = new ArrayList<>();
    AdapterView.OnItemSelectedListener itemSelectedListener;
    /**
     * Lets the spinner skip the selection callback it fires when its adapter is first attached, so
     * opening the screen does not jump straight to a table.
     */
    boolean firstTimeInSpinner = true;
    /**
     * Set when a saved recommendation is not one of the report's texts, meaning it is free
     * "Others" text. The flag makes the next non-Others checked box reveal the Others field, and
     * is then cleared.
     */
    boolean othersSelectedInDB = false;
    String layoutStyle;

    boolean permissionResult;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBackIconInActionBar();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (!checkAndRequestPermissions()) {
            checkAndRequestPermissions();
            permissionResult=true;
            Log.d("onCreate", "checkAndRequestPermissions: ");
        }

        setContentView(R.layout.edit_section);
        // Requires the "sectionID" and "reportIdToView" extras. getExtras() is dereferenced
        // directly, so an intent without extras fails here.
        sectionID=getIntent().getExtras().getInt("sectionID");
        selectedReportId = this.getIntent().getExtras().getLong("reportIdToView");
        selectedReport = Report.load(Report.class, selectedReportId);

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        provider = LocationManager.GPS_PROVIDER;

        // Must run before currentSection is read below, because it loads the report and picks the
        // section at the "position" extra.
        displayCurrentSection();

        detailTablesList = (ArrayList<Details>) currentSection.details();

        if (detailTablesList != null && detailTablesList.size() > 0) {
            String tableName;
            // With a single table the spinner is hidden and a tappable row opens that table. A
            // null or empty header falls back to "Table".
            if (detailTablesList.size() == 1) {
                spinnerDetailTable.setVisibility(View.GONE);
                taleLayout.setVisibility(View.VISIBLE);
                selectedTable = detailTablesList.get(0);
                tableName = "Table";
                if(selectedTable.tableHeader!=null && !selectedTable.tableHeader.equals("")) {
                    tableName=selectedTable.tableHeader;
                }

                tv_DetailTable.setText(tableName);

                taleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displaySelectedTableView();
                    }
                });
            } else {
                // With several tables a spinner lists them, and picking one opens it. In this list
                // only a null header falls back to "Table"; an empty header is shown empty.
                spinnerDetailTable.setVisibility(View.VISIBLE);
                taleLayout.setVisibility(View.GONE);
                itemSelectedListener = new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        if(!firstTimeInSpinner){
                            selectedTableName = spinnerArrayAdapter.getItem(pos);
                            // The spinner lists the tables in order, so the position picks the
                            // table.
                            selectedTable = detailTablesList.get(pos);
                            displaySelectedTableView();
                        }else{
                            firstTimeInSpinner = false;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                };

                detailTableNamesList = new ArrayList<>();
                for(Details details: detailTablesList){
                    tableName = "Table";
                    if(details.tableHeader!=null) {
                        tableName = details.tableHeader;
                    }
                    detailTableNamesList.add(tableName);
                }

                if(detailTableNamesList!=null && detailTableNamesList.size()>0) {
                    tableNamesArray = new String[detailTableNamesList.size()];
                    tableNamesArray = detailTableNamesList.toArray(tableNamesArray);
                    spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tableNamesArray);
                    spinnerDetailTable.setAdapter(spinnerArrayAdapter);
                    spinnerDetailTable.setSelected(false);
                    spinnerDetailTable.setOnItemSelectedListener(itemSelectedListener);
                }
            }
        }

        // The section flags decide visibility first. The checks further down can still hide either
        // row when the report has no assessments or recommendations.
        if(currentSection.hasAssessments) {
            assessmentLayout_dialog_view.setVisibility(View.VISIBLE);
        }else{
            assessmentLayout_dialog_view.setVisibility(View.GONE);
        }
        if(currentSection.hasRecommendations){
            recommendationLayout_dialog_view.setVisibility(View.VISIBLE);
        }else{
            recommendationLayout_dialog_view.setVisibility(View.GONE);
        }

        final List<Recommendation> recommendationsList = selectedReport.recommendations();
        List<Assessment> assessmentsList = selectedReport.assessments();
        // Pending edits kept in preferences take precedence over the values stored on the section.
        // An entry written by the photo or table screens holds no notes (recommendations null), so
        // the stored ones are shown.
        TransientSection ts = getTransientSection();
        if(ts!=null && ts.selectedRecommendations!=null){
            selectedAssessmentString = ts.selectedAssessment;
            selectedRecommendationsList = new ArrayList<>();
            selectedRecommendationsList = (ArrayList<String>) ts.selectedRecommendations;
        } else {
            selectedAssessmentString = currentSection.selectedAssessment;
            List<DBSelectedRecommendations> dbSelectedRecommendationsList = currentSection.selectedRecommendationsList();
            if(dbSelectedRecommendationsList!=null && dbSelectedRecommendationsList.size()>0) {
                for (DBSelectedRecommendations dbSelectedRecommendations : dbSelectedRecommendationsList) {
                    String recommendations = dbSelectedRecommendations.text;
                    selectedRecommendationsList.add(recommendations);
                }
            }
        }

        // Hides the assessment row when the report has no assessments, even if the section has
        // them enabled.
        if (assessmentsList == null) {
            assessmentLayout_dialog_view.setVisibility(View.GONE);
        } else if (assessmentsList.size() == 0) {
            assessmentLayout_dialog_view.setVisibility(View.GONE);
        }

        if (recommendationsList == null) {
            recommendationLayout_dialog_view.setVisibility(View.GONE);
        } else if (recommendationsList.size() == 0) {
            recommendationLayout_dialog_view.setVisibility(View.GONE);
        }

        // Each tap builds a new dialog with one radio button per report assessment. The button
        // whose text matches the current selection starts checked.
        assessmentLayout_dialog_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assessmentDialog = new Dialog(EditSectionActivity.this);
                assessmentDialog.setContentView(R.layout.radio_list);
                assessmentDialog.setTitle("Assessment");
                final LinearLayout linearLayout = (LinearLayout) assessmentDialog.findViewById(R.id.assessmentLayout);
                assessmentOkButton = (Button) assessmentDialog.findViewById(R.id.assessmentOkButton);
                assessmentOkButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Log.e("assessment dialog button", "inside");
                        if (assessmentDialog != null) {
                            assessmentDialog.dismiss();
                        }
                    }
                });
                // The group is built in code with the application context, and the dialog is only
                // shown when the report has at least one assessment.
                final RadioGroup rg = new RadioGroup(getApplicationContext());
                if (assessmentsList != null && assessmentsList.size() > 0) {
                    linearLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < assessmentsList.size(); i++) {
                        final String text = assessmentsList.get(i).text;
                        radioButton = new RadioButton(getApplicationContext());
                        // Ids start at 1000 so the generated buttons get distinct ids. The first
                        // assessment gets 1000 and the third gets 1002.
                        radioButton.setId(i + 1000);
                        radioButton.setText(text);
                        radioButton.setTextColor(Color.BLACK);
                        radioButton
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            rg.clearCheck();
                                        }

                                        // A new text is recorded and saved only when it differs
                                        // from the current selection. A null selection is filled
                                        // by the first button that fires.
                                        if (selectedAssessmentString != null && !selectedAssessmentString.equals(buttonView.getText().toString())) {
                                            selectedAssessmentString = buttonView.getText().toString();
                                            save();
                                        }

                                        if (selectedAssessmentString == null) {
                                            selectedAssessmentString = buttonView.getText().toString();
                                            save();
                                        }
                                    }
                                });
                        // The listener is attached before setChecked, so restoring the saved
                        // choice also runs it. Because the text is unchanged, that run saves
                        // nothing.
                        if (selectedAssessmentString != null) {
                            if (text.equals(selectedAssessmentString)) {
                                radioButton.setChecked(true);
                            }
                        }

                        rg.addView(radioButton);
                    }
                    linearLayout.addView(rg);
                    assessmentDialog.show();
                }
            }
        });

        recommendationLayout_dialog_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the pending recommendation list so the dialog reflects what save() last
                // wrote, not a copy that may be stale.
                TransientSection ts = getTransientSection();
                if (ts!=null && ts.selectedRecommendations!=null) {
                    selectedRecommendationsList.clear();
                    selectedRecommendationsList = (ArrayList<String>) ts.selectedRecommendations;
                }
                recommendationDialog = new Dialog(EditSectionActivity.this);
                recommendationDialog.setContentView(R.layout.listitems);
                recommendationDialog.setTitle("Recommendation");
                final LinearLayout linearLayout = (LinearLayout) recommendationDialog.findViewById(R.id.linearlayout);
                others = (EditText) recommendationDialog.findViewById(R.id.othersEditText);
                recommendationOkButton = (Button) recommendationDialog.findViewById(R.id.recommendationOkButton);
                // Losing focus in the Others field stores its text, saves, and hides the keyboard.
                others.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            others = (EditText) v;
                            othersString = others.getEditableText().toString();
                            save();
                            dismissKeyboard(v);
                        }
                    }
                });
                // A touch on the checkbox area takes focusability away from the Others field and
                // consumes the touch.
                linearLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (others != null) {
                            others.setFocusable(false);
                            others.setFocusableInTouchMode(false);
                        }
                        return true;
                    }
                });

                // OK reads the Others text once more and saves it before closing, so text typed
                // without a focus change is not lost.
                recommendationOkButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Log.e("recommendation dialog button", "inside");
                        if (recommendationDialog != null) {
                            othersString = others.getEditableText().toString();
                            save();
                            recommendationDialog.dismiss();
                        }
                    }
                });
                // Any selected entry that is not among the report's recommendation texts is
                // treated as the free text. Only the first such entry is used: it becomes
                // othersString and is replaced by "Others" in the list, so the Others box shows as
                // checked.
                List<String> recommendationsTextList = new ArrayList<>();
                if (recommendationsList != null && recommendationsList.size() > 0) {
                    for (Recommendation recommendation : recommendationsList) {
                        recommendationsTextList.add(recommendation.text);
                    }
                    if (selectedRecommendationsList != null && selectedRecommendationsList.size() > 0) {
                        int index = -1;
                        String othersSelected = null;
                        for (String selectedRecommendation : selectedRecommendationsList) {
                            if (!recommendationsTextList.contains(selectedRecommendation)) {
                                othersSelected = selectedRecommendation;
                                othersString = selectedRecommendation;
                                index = selectedRecommendationsList.indexOf(othersSelected);
                                othersSelectedInDB = true;
                                break;
                            }
                        }
                        if (index > -1) {
                            selectedRecommendationsList.set(index, "Others");
                        }
                    }
                }

                // An "Others" recommendation is added to the report's list when it is missing. The
                // list object is the one captured by this listener, so later openings find it
                // already present.
                if (recommendationsList != null && recommendationsList.size() > 0) {
                    final Recommendation othersRecommendation = new Recommendation();
                    othersRecommendation.text = "Others";
                    othersRecommendation.value = "Others";
                    boolean hasOther = false;
                    for (Recommendation recommendation : recommendationsList) {

                        if (recommendation.text.equals("Others")) {
                            hasOther = true;
                            break;
                        }
                    }
                    if (!hasOther) {
                        recommendationsList.add(othersRecommendation);
                    }
                    for (int i = 0; i < recommendationsList.size(); i++) {
                        final String text = recommendationsList.get(i).text;
                        checkBox = new CheckBox(getApplicationContext());
                        checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        checkBox.setTextColor(Color.BLACK);
                        checkBox.setText(text);
                        // Checking a box adds its text to the selection and saves. The contains
                        // test keeps a box restored to checked from adding a duplicate. Checking
                        // "Others" shows the field and fills it from the pending othersText when
                        // there is a pending entry.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    String compareString = buttonView.getText().toString();
                                    if (compareString.equals("Others")) {
                                        others.setVisibility(View.VISIBLE);
                                        TransientSection ts = getTransientSection();
                                        if(ts!=null){
                                            othersString = ts.othersText;
                                        }
                                        if (othersString != null) {
                                            others.setText(othersString);
                                        }
                                    }
                                    if(selectedRecommendationsList!=null && selectedRecommendationsList.size()>0) {
                                        if(!selectedRecommendationsList.contains(compareString)) {
                                            selectedRecommendationsList.add(compareString);
                                            save();
                                        }
                                    }else{
                                        selectedRecommendationsList.add(compareString);
                                        save();
                                    }
                                } else {
                                    // Unchecking removes the text. For "Others" it also hides and
                                    // clears the field and drops othersString. save() runs even
                                    // when nothing was removed.
                                    String compareString = buttonView.getText().toString();
                                    if(selectedRecommendationsList!=null && selectedRecommendationsList.size()>0) {
                                        if (selectedRecommendationsList.contains(compareString)) {
                                            boolean isOthers = false;
                                            if (compareString.equals("Others")) {
                                                isOthers = true;
                                            }
                                            selectedRecommendationsList.remove(compareString);
                                            if (isOthers) {
                                                others.setVisibility(View.GONE);
                                                others.setText(null);
                                                othersString = null;
                                            }
                                        }
                                    }
                                    save();
                                }
                            }
                        });
                        // Marks a box checked when its text is in the selection. For "Others" the
                        // field is shown with the free text.
                        if (selectedRecommendationsList != null && selectedRecommendationsList.size() > 0) {
                            for (String selectedRecommendation : selectedRecommendationsList) {
                                if (text.equals(selectedRecommendation)) {
                                    if (text.equals(selectedRecommendation)) {
                                        if (text.equals("Others")) {
                                            checkBox.setChecked(true);
                                            others.setVisibility(View.VISIBLE);
                                            others.setText(othersString);
                                            break;
                                        } else {
                                            checkBox.setChecked(true);
                                            if(othersSelectedInDB){
                                                others.setVisibility(View.VISIBLE);
                                                others.setText(othersString);
                                                othersSelectedInDB = false;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        linearLayout.addView(checkBox);
                    }
                    recommendationDialog.show();
                }
            }
        });

        // Opens the tapped photo. The position indexes the gallery list built by
        // getGalleryItemsToDisplay.
        imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long row) {
                final Intent intent = new Intent(EditSectionActivity.this,ViewImageActivity.class);
                intent.putExtra("hasPhotos", currentSection.hasPhotos);
                intent.putExtra("sectionId", currentSection.getId().longValue());
                intent.putExtra("position", pos);
                startActivity(intent);
            }
        });

        // When the section has exactly one option it opens SingleOptionActivity without expecting
        // a result. Otherwise it opens MultipleOptionActivity for a result and passes the option's
        // effective selection.
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                Option selectedItem = adapter.getItem(position);
                if (adapter.getCount() == 1) {

                    Intent intent = new Intent(EditSectionActivity.this, SingleOptionActivity.class);

                    intent.putExtra("optionId", selectedItem.getId());
                    intent.putExtra("reportIdToView", selectedReport.getId().longValue());
                    intent.putExtra("viewPosition", position);
                    intent.putExtra("position", positionOfCurrentSection);
                    intent.putExtra("sectionId", sectionID);
                    startActivity(intent);


               } else {
                    Intent intent = new Intent(EditSectionActivity.this, MultipleOptionActivity.class);

                    intent.putExtra("optionId", selectedItem.getId());
                    intent.putExtra("viewPosition", position);
                    intent.putExtra("position", positionOfCurrentSection);
                    boolean isSelected = isOptionSelected(selectedItem);
                    intent.putExtra("selected", isSelected);

                    intent.putExtra("sectionId", sectionID);
                    intent.putExtra("reportIdToView", selectedReport.getId().longValue());
                    startActivityForResult(intent, LANGUAGE_OPTION_RESULT_ACTION_CODE);
                }
            }
        });

        // Instructions are joined with newlines, using each Instruction's string form, and shown
        // under the section name as a title.
        instructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                List<Instruction> instructions = currentSection.instructions();
                if (instructions != null && !instructions.isEmpty()) {
                    final Intent intent = new Intent(EditSectionActivity.this, DisplayInstructionActivity.class);
                    intent.putExtra("text",TextUtils.join("\n", instructions.toArray()));
                    intent.putExtra("title", currentSection.sectionName);
                    startActivity(intent);
                }
            }

        });

        getFonts().sectionTitle(editingSectionNameText);

        getFonts().formValue(commentText);

        // it's possible to swipe left & move to next editable section or right & move to previous
        editSectionLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                save();
                moveToNextEditableSection();
            }

            @Override
            public void onSwipeRight() {
                save();
                moveToPreviousEditableSection();
            }

        });

        // The activity itself is passed as both the connection callback and the failure listener.
        // It connects in onResume and disconnects in onPause.
        locationClient = new LocationClient(this,
                this,  // ConnectionCallbacks
                this); // OnConnectionFailedListener

        // The compass listener is registered only when an orientation sensor exists. values[0] of
        // that sensor is the azimuth in degrees.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensors.size() > 0) {
            mSensorManager.registerListener(directionListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent se) {
                    EditSectionActivity.this.directionDegs = se.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {
                }
            }, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        }

    }


    /**
     * Opens the table chosen in selectedTable. It must be set before this runs, by the
     * single-table branch or by the spinner.
     */
    private void displaySelectedTableView() {

        Intent startNewActivityOpen = new Intent(this, DetailsActivity.class);

        startNewActivityOpen.putExtra("tableId", selectedTable.tableId);
        startNewActivityOpen.putExtra("reportIdToView", selectedReport.getId().longValue());
        startNewActivityOpen.putExtra("position", positionOfCurrentSection);
        startNewActivityOpen.putExtra("sectionID", sectionID);
        startActivity(startNewActivityOpen);
    }


    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    @Override
    protected void dismissKeyboard(View editView) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }

    /**
     * Resolves an option's selection in three steps: an edit made during this visit wins, then a
     * pending languageOptions entry, then the option's own selected or includedOnSetup flag. A
     * present key that maps to null yields false, not the next step.
     */
    private boolean isOptionSelected(Option o) {
        boolean selected = false;

        // first check from the list of modified options.
        if(modifiedOptions.containsKey(o.getId()))  {

            Boolean storedSelected = modifiedOptions.get(o.getId());
            if(storedSelected != null)  {
                return storedSelected;
            }

        // if not modified, check from previous amendments
        } else  {
            TransientSection ts = getTransientSection();
            if(ts != null && ts.languageOptions != null && ts.languageOptions.containsKey(o.getId())) {
                Boolean storedSelected = ts.languageOptions.get(o.getId());
                if(storedSelected != null)  {
                    return storedSelected;
                }
            }
            // default to original value from options table
            else {
                if(o.selected || o.includedOnSetup)
                    return true;
            }
        }

        return selected;
    }

    /**
     * Checks coarse location, camera, and storage read and write. If any is missing it asks for
     * all the missing ones in one request and returns false; it returns true only when all four
     * are granted.
     */
    private boolean checkAndRequestPermissions() {
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionreadstorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionwriteexternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);


        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permissionreadstorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionwriteexternal != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_CODE_PERMISSION);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reloads the section so edits saved by the option, photo or table screens show up when this
     * screen returns. Below Android M, GPS updates are requested without a runtime check; on M and
     * above they need fine location. Updates come at most every 400 ms or 1 m.
     */
    @Override
    protected void onResume() {
        super.onResume();
        displayCurrentSection();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationManager.requestLocationUpdates(provider, 400, 1, this);
        }else{
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 400, 1, this);
        }}
        locationClient.connect();
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(view);
        }
    }

    /**
     * Stops GPS updates and the Play Services client while the screen is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationManager.removeUpdates(this);
        }else{
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
        }
        locationClient.disconnect();
    }

    /**
     * The compass listener stays registered from onCreate until the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the compass listener registered in onCreate.
        mSensorManager.unregisterListener(directionListener);
    }

    /**
     * Pending edits are written before the screen closes.
     */
    @Override
    public void onBackPressed()  {
        save();
        super.onBackPressed();
    }

    /**
     * Drops the whole pending entry for this section, not just its Others text, and rewrites the
     * list. With no entry, the list is written back unchanged.
     */
    public void emptyOthers(){
        List<TransientSection> sections = getTransientEdits();
        TransientSection ts = getTransientSection();

        if(ts!=null) {
            ts.othersText = null;
            sections.remove(ts);
        }
        saveTransients(sections);
    }

    /**
     * Does nothing when hasChanges reports no difference from the database. Otherwise it updates
     * this section's entry, or appends a new one, and writes the full list back.
     */
    public void save() {
        List<TransientSection> sections = getTransientEdits();
        TransientSection ts = getTransientSection();

        if(hasChanges())  {
            int index = -1;

            if(ts == null)  {
                ts = new TransientSection(currentSection.getId());
            }
            else {
                index = sections.indexOf(ts);
            }

            // The comment is trimmed the same way hasChanges trims it, so spaces alone never count
            // as a change.
            ts.comments = commentText.getText().toString().trim();
            // The option changes made on this screen are added to those stored earlier for the
            // section, so every option change is kept together.
            if(ts.languageOptions == null) {
                ts.languageOptions = modifiedOptions;
            } else {
                ts.languageOptions.putAll(modifiedOptions);
            }
            // Assessment and Others text only overwrite pending values when they are non-null. The
            // recommendation list always replaces the pending one, even when it is empty.
            if(selectedAssessmentString!=null) {
                ts.selectedAssessment = selectedAssessmentString;
            }
            ts.selectedRecommendations = selectedRecommendationsList;
            if(othersString!=null) {
                ts.othersText = othersString;
            }

            // Replaces the entry in place when one was found, so each section keeps a single entry
            // in the list.
            if(index > -1) {
                sections.set(index, ts);
            }
            else {
                sections.add(ts);
            }

            // save to shared prefs
            saveTransients(sections);
        }
        else {
            if(ts != null)  {
                if( (ts.photos == null || ts.photos.isEmpty()) && (ts.savedPhotosToDelete != null)) {
                    if(!ts.savedPhotosToDelete.isEmpty()) {
                    }
                }
            }
        }
    }


    /**
     * The same JSON is written under "currentEdits" and "TotalEdits". commit() writes
     * synchronously, so a getTransientSection call right after sees the new data.
     */
    private void saveTransients(List<TransientSection> sections) {
        final Gson gson = new Gson();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditSectionActivity.this);
        SharedPreferences.Editor editor = prefs.edit();

        String json = gson.toJson(sections);
        editor.putString("currentEdits", json);
        editor.putString("TotalEdits", json);
        editor.commit();


    }


    /**
     * Compares on-screen state with the stored section. Any changed comment, option edit,
     * assessment or recommendation list counts as a change.
     */
    private boolean hasChanges()    {
        boolean hasChanges;

        String comments = commentText.getText().toString().trim();

        // Null and empty count as equal. Stored "a" against typed "a" gives false. Stored "a"
        // against an empty field gives true, and so does an empty stored value against "b".
        boolean commentsChanged = (!(
                (!TextUtils.isEmpty(currentSection.comments) && (currentSection.comments.equals(comments))) ||
                        (TextUtils.isEmpty(currentSection.comments) && TextUtils.isEmpty(comments))) ||
                (TextUtils.isEmpty(comments) && !TextUtils.isEmpty(currentSection.comments))
        );

        // Any entry in modifiedOptions counts, even one that sets an option back to its original
        // value.
        boolean languageOptionsChanged = !(modifiedOptions == null || modifiedOptions.size() <= 0);

        // Stored "Good" against a null selection gives true. Stored empty against "Good" gives
        // true. Both empty gives false.
        boolean selectedAssessmentsChanged = false;
        if(!TextUtils.isEmpty(currentSection.selectedAssessment) && !currentSection.selectedAssessment.equals(selectedAssessmentString)) {
            selectedAssessmentsChanged = true;
        } else if((TextUtils.isEmpty(currentSection.selectedAssessment) && !TextUtils.isEmpty(selectedAssessmentString)) ||
                  (!TextUtils.isEmpty(selectedAssessmentString) && TextUtils.isEmpty(currentSection.selectedAssessment))) {
            selectedAssessmentsChanged = true;
        }

        boolean selectedRecommendationsChanged = false;
        // An empty recommendation selection counts as a change only while some are saved or
        // pending, as when the last one is unchecked.
        if(selectedRecommendationsList!=null && selectedRecommendationsList.size()>0) {
            if(!selectedRecommendationsList.equals(currentSection.selectedRecommendationsList())) {
                selectedRecommendationsChanged = true;
            }
        } else if(selectedRecommendationsList!=null && (!currentSection.selectedRecommendationsList().isEmpty() || getTransientSection() != null)) {
            selectedRecommendationsChanged = true;
        }

        hasChanges = (commentsChanged || languageOptionsChanged|| selectedAssessmentsChanged || selectedRecommendationsChanged);

        return hasChanges;
    }


    /**
     * Reloads the report on every call and requires a valid "position" extra; the default of -1 is
     * not a valid index. It then fills the name, options, instruction button, comment and gallery.
     */
    private void displayCurrentSection() {
        selectedReportId = this.getIntent().getExtras().getLong("reportIdToView");
        selectedReport = Report.load(Report.class, selectedReportId);
        positionOfCurrentSection = getIntent().getIntExtra("position", -1);

        currentSection = selectedReport.sections().get(positionOfCurrentSection);

        editingSectionNameText.setText(currentSection.sectionName);
        displayOptions();
        toggleInstructionButton();
        displayComments();
        displayGallery();
    }


    /**
     * The adapter gets a fresh list built from pending photos and database photos each time.
     */
    private void displayGallery()    {
        imageGallery.setAdapter(new ImageGalleryAdapter(this, 0, getGalleryItemsToDisplay()));
    }

    /**
     * Pending photos come first, minus any marked for deletion. Database photos follow, skipping
     * those marked for deletion and those whose stored uri already appears in the list.
     */
    private List<TransientPhoto> getGalleryItemsToDisplay()   {
        List<TransientPhoto> gItems = new LinkedList<>();

        TransientSection ts = getTransientSection();
        if(ts != null)    {
            if(ts.photos != null && ts.photos.size() > 0)    {
                for(TransientPhoto tp : ts.photos)  {
                    // savedPhotosToDelete holds database photo ids, so a pending copy of a deleted
                    // database photo is hidden as well.
                    if(ts.savedPhotosToDelete == null || !ts.savedPhotosToDelete.contains(tp.savedPhotoId)) {
                        gItems.add(tp);
                    }
                }
            }
        }

        // Set for every database photo not marked for deletion, including duplicates that are not
        // added. Only then is the list written back.
        boolean dbPhotosEncountered = false;

        List<Photo> dbPhotos = currentSection.photos();
        if (dbPhotos != null && !dbPhotos.isEmpty()) {

            for (Photo dbPhoto : dbPhotos) {

                TransientPhoto tp = new TransientPhoto();
                tp.savedPhotoId = dbPhoto.getId();
                tp.caption = dbPhoto.caption;
                tp.latitude = dbPhoto.latitude;
                tp.longitude = dbPhoto.longitude;
                tp.bearing = dbPhoto.bearing;

                if(dbPhoto.photoCategory != null) {
                    tp.categoryId = dbPhoto.photoCategory.categoryId;
                }

                if(currentSection.hasPhotos) {
                    tp.includeInSection = dbPhoto.includeInSection;
                }

                tp.storedPhotoUri = dbPhoto.photoUri;

                if (ts != null && ts.savedPhotosToDelete != null && ts.savedPhotosToDelete.contains(tp.savedPhotoId))  {
                    continue;
                }
                else  {
                    // The probe carries only the uri. It finds a duplicate only if TransientPhoto
                    // equality compares stored uris.
                    TransientPhoto tp2 = new TransientPhoto();
                    tp2.storedPhotoUri = tp.storedPhotoUri;
                    int pos = -1;
                    if(gItems.size() > 0) {
                        pos = gItems.indexOf(tp2);
                    }

                    // only add the photo if it is not already in the display list
                    if(pos == -1) {
                        gItems.add(tp);
                    }
                }

                dbPhotosEncountered = true;
            }
        }

        // If photos exist in db, store these gallery images for later editing
        if(dbPhotosEncountered && gItems.size() > 0) {

            // Writes the merged list into the pending entry, so other screens edit the same photo
            // list. This creates an entry when there was none.
            List<TransientSection> sections = getTransientEdits();
            int index = -1;

            if(ts == null)  {
                ts = new TransientSection(currentSection.getId());
            }
            else {
                index = sections.indexOf(ts);
            }

            if(ts.photos == null) {
                ts.photos = new ArrayList<>();
            } else {
                ts.photos.clear();
            }

            ts.photos = gItems;

            if(index > -1) {
                sections.set(index, ts);
            }
            else {
                sections.add(ts);
            }

            // save to shared prefs
            saveTransients(sections);
        }

        return gItems;
    }

    /**
     * A pending comment replaces the stored one, even when the pending comment is empty. An entry
     * written by the photo or table screens holds no comment (null) and leaves the stored one.
     */
    private void displayComments() {

        // The stored comment is set first so the field is never left with an earlier section's
        // text.
        commentText.setText(currentSection.comments);
        TransientSection ts = getTransientSection();
        if(ts!=null && ts.comments!=null) {
            commentText.setText(ts.comments);
        }
    }

    /**
     * Parses the whole pending list on every call and looks up this section with a probe built
     * from its id. A match depends on TransientSection equality. It returns null when there is no
     * entry, and an empty stored list gives "[]".
     */
    private TransientSection getTransientSection() {
        final Gson gson = new Gson();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditSectionActivity.this);
        String json = prefs.getString("currentEdits", "[]");

        Type collectionType = new TypeToken<List<TransientSection>>(){}.getType();
        List<TransientSection> sections = gson.fromJson(json, collectionType);
        // Only the id is set on the probe, so equality must rest on the section id for indexOf to
        // find the entry.
        TransientSection ts = new TransientSection(currentSection.getId());

        if(sections != null)    {
            int position = sections.indexOf(ts);
            if(position > -1) {
                return sections.get(position);
            }
        }

        return null;
    }

    /**
     * Returns the full pending list for all sections, or a new empty list when parsing yields
     * null, so callers can add to it directly.
     */
    private List<TransientSection> getTransientEdits() {
        final Gson gson = new Gson();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditSectionActivity.this);
        String json = prefs.getString("currentEdits", "[]");

        Type collectionType = new TypeToken<List<TransientSection>>(){}.getType();
        List<TransientSection> sections = gson.fromJson(json, collectionType);

        return (sections == null) ? new ArrayList<TransientSection>() : sections;
    }


    /**
     * Hides the instruction button when the section has no instructions, matching the click
     * handler, which does nothing in that case.
     */
    private void toggleInstructionButton()  {
        List<Instruction> instructions = currentSection.instructions();
        if (instructions != null && !instructions.isEmpty()) {
            instructionButton.setVisibility(View.VISIBLE);
        } else {
            instructionButton.setVisibility(View.GONE);
        }
    }


    /**
     * A null options list leaves adapter null. The click handler reads adapter, but the list is
     * hidden in that case.
     */
    private void displayOptions() {
        List<Option> options = currentSection.options();

        if (options != null) {
            adapter = new OptionsAdapter(this, R.layout.report_option_item, options);

            optionsList.setAdapter(adapter);
            // With two or more options the list is given a fixed height of 260 pixels.
            if (options.size() >= 2){
                ViewGroup.LayoutParams params = optionsList.getLayoutParams();
                params.height = 260;
                optionsList.setLayoutParams(params);
                optionsList.requestLayout();
            }

        } else {
            adapter = null;
        }

        // Hide the bordered section layout when no options exist.
        RelativeLayout parentSectionLayout = (RelativeLayout)optionsList.getParent();

        // INVISIBLE rather than GONE keeps the bordered area's space in the layout. The parent
        // must be a RelativeLayout for the cast to work.
        if(options == null || options.size() == 0)  {
            parentSectionLayout.setVisibility(View.INVISIBLE);
        }
        else {
            parentSectionLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_section, menu);

        return true;
    }

    /**
     * Saves before any menu action, since most of them leave this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        save();

        switch (item.getItemId()) {
            case R.id.menu_chooseFromGallery: {

                Log.d("EditSectionActivity", "menu_chooseFromGallery");

                Intent photoPickerIntent;

                // On KitKat and later the document picker may return several images and grants a
                // uri permission that can be kept. Older versions use GET_CONTENT.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    photoPickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }
                else {
                    photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                }


                photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO_RESULT_ACTION_CODE);
                return true;
            }
            case R.id.menu_nextSection:
                moveToNextEditableSection();
                return true;
            case R.id.menu_prevSection:
                moveToPreviousEditableSection();
                return true;
            case R.id.menu_takePhoto:

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());


                Log.d("EditSectionActivity", "menu_takePhoto");

                // capture a timestamp when the photo is taken
                takePhotoTimestamp = System.currentTimeMillis();

                // The camera writes to this file. If the file cannot be created, only a toast is
                // shown.
                capturedPhotoUri = createImageFile();
                if(capturedPhotoUri != null) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
                    startActivityForResult(intent, CAPTURE_PHOTO_RESULT_ACTION_CODE);
                }
                else {
                    Toast.makeText(this, "Unable to create a file to save the photo to...", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the section at the given index in a new instance of this activity and finishes this
     * one. Passing -1 goes back, which saves and leaves.
     */
    private void move(int position) {
        if (position > -1) {
            Intent intent = new Intent(this, EditSectionActivity.class);
            intent.putExtra("reportIdToView", selectedReport.getId().longValue());
            intent.putExtra("position", position);
            intent.putExtra("sectionID", selectedReport.sections().get(position).sectionId);
            startActivity(intent);
            finish();
        } else {
            onBackPressed();
        }
    }

    private void moveToNextEditableSection() {
        final int position = getNextEditableSectionPosition();
        move(position);
    }

    private void moveToPreviousEditableSection() {
        final int position = getPreviousEditableSectionPosition();
        move(position);
    }

    /**
     * Scans forward from the current index and skips container sections. With sections 0 to 4,
     * current 1 and section 2 a container, it returns 3. At the end it returns -1.
     */
    private int getNextEditableSectionPosition() {
        int position = -1;
        int currentPos = positionOfCurrentSection;
        List<Section> sections = selectedReport.sections();

        while (++currentPos < sections.size()) {
            if (!sections.get(currentPos).container) {
                position = currentPos;
                break;
            }
        }

        return position;
    }

    /**
     * Mirrors the forward scan going backwards. From index 0 it returns -1.
     */
    private int getPreviousEditableSectionPosition() {
        int position = -1;
        int currentPos = positionOfCurrentSection;
        List<Section> sections = selectedReport.sections();

        while (--currentPos > -1) {
            if (!sections.get(currentPos).container) {
                position = currentPos;
                break;
            }
        }

        return position;
    }

    /**
     * Saves pending edits and keeps the camera target uri, so a recreated activity can still
     * handle the capture result.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save any data
        save();

        if(capturedPhotoUri != null) {
            outState.putString("capturedImageUri", capturedPhotoUri.toString());
        }
    }

    /**
     * Restores the camera target uri saved in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // get any saved data
        if(savedInstanceState.containsKey("capturedImageUri"))  {
            capturedPhotoUri = Uri.parse(savedInstanceState.getString("capturedImageUri"));
        }
    }

    /**
     * Only RESULT_OK is handled. Cancelled camera, picker or option screens change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            // The photo details intent is built for every result, but only the two photo branches
            // start it.
            Intent intent = new Intent(this, PhotoDetailsActivity.class);
            intent.putExtra("hasPhotos", currentSection.hasPhotos);
            intent.putExtra("sectionIdToEdit", currentSection.getId().longValue());

            switch(requestCode) {
                case CAPTURE_PHOTO_RESULT_ACTION_CODE:
                    intent.putExtra("storedPhotoUri", capturedPhotoUri.toString());
                    try {
                        // Without fine location it asks for fine and coarse location. With it, the
                        // last GPS fix is used only when no location has come from the listener or
                        // the client.
                        if (ActivityCompat.checkSelfPermission(this, mPermission)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{mPermission, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION);
                        } else {
                            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                            if (currentLocation == null && lastKnownLocation != null) {
                                currentLocation = lastKnownLocation;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // % 360 folds the reading into range, so 370.5 becomes 10.5.
                    float bearing = directionDegs % 360;
                    float correctedBearing = (bearing < 0) ? 360 - bearing : bearing;
                    intent.putExtra("locationPhotoTaken", currentLocation);
                    intent.putExtra("bearingPhotoTaken", correctedBearing);
                    startActivity(intent);
                    break;
                case SELECT_PHOTO_RESULT_ACTION_CODE:
                    // Several picked photos come back as clip data with no data uri; the first
                    // is taken.
                    Uri photoUri = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // keep persistable read/write permissions for the selected photo
                        getContentResolver().takePersistableUriPermission(photoUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // Passes the timestamp from the last camera launch along with the picked uri.
                    checkForPhotoRotationFix(takePhotoTimestamp, photoUri);

                    intent.putExtra("storedPhotoUri", photoUri.toString());

                    startActivity(intent);

                    break;
                // Records the option choice returned by MultipleOptionActivity. It reaches
                // preferences on the next save().
                case LANGUAGE_OPTION_RESULT_ACTION_CODE:
                    long optionId = data.getExtras().getLong("optionId");
                    boolean selected = data.getExtras().getBoolean("selected");
                    modifiedOptions.put(optionId, selected);
                    break;
            }
        }
    }

    /**
     * Only works for uris with an authority. It decodes the image, adds it to the media store, and
     * returns the new uri as a string. It returns null when there is no authority or the stream
     * cannot be opened.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {

        InputStream is = null;
        if (uri.getAuthority() != null) {


            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * insertImage adds the bitmap to the device's image store under the title "Title" and returns
     * that entry's uri string.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    // Creates an empty file in the public pictures directory for the camera to write the photo to.
    private Uri createImageFile() {
        // Files go in an edrpics folder under the public Pictures directory. The folder is created
        // on first use.
        String edrPicsLocalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/edrpics/";

        File file = new File(edrPicsLocalPath);
        if(!file.exists()) {
            file.mkdirs();
        }

        // The name is the current time in milliseconds plus ".jpg".
        file = new File(file, System.currentTimeMillis() + ".jpg");

        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }

        return Uri.fromFile(file);
    }


    /**
     * Updated by GPS updates and by the Play Services client, and read when a camera photo is
     * handled.
     */
    private Location currentLocation;

    @Override
    public void onConnected(Bundle bundle) {
        this.onConnected();
    }

    /**
     * Reads the client's last location only once the permission check reports that all four
     * permissions are granted. That check may first request any that are missing.
     */
    public void onConnected() {
        if (!checkAndRequestPermissions()) {
            checkAndRequestPermissions();
        }
        if (checkAndRequestPermissions()) {
            currentLocation = locationClient.getLastLocation();
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Every GPS update replaces the stored location, so the most recent fix is the one attached to
     * the next photo.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Permissions missing from the results stay at their granted default. Each result is written
     * in turn and the combined check runs after each one. A denial shows a settings toast unless
     * the system says a rationale should be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d("Enter", "onRequestPermissionsResult: ");
        if (requestCode == REQUEST_CODE_PERMISSION) {
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with all permissions as granted
            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // Fill with actual results from user
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                    // Check all permissions
                    if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permission Granted", "onRequestPermissionsResult: ");
                    } else {
                        Log.d("Some", "onRequestPermissionsResult: ");
                        // Permission Denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only OK asks again.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        checkAndRequestPermissions();
                                    }
                                }
                            };
                        } else {
                            // Permission was denied with Never Ask again.
                            Toast.makeText(this, "Go to Settings and enable Permissions", Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code it receives.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * mPermission is the fine-location permission checked before the last GPS fix is read for a
     * camera photo.
     */
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    String camPermission = Manifest.permission.CAMERA;
    String galleryPermission = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Each cell is built fresh and not recycled. It runs the rotation check on the photo, decodes
     * it at 512, and scales it to 512 pixels wide.
     */
    class ImageGalleryAdapter extends ArrayAdapter<TransientPhoto> {

        public ImageGalleryAdapter(Context context, int resource, List<TransientPhoto> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TransientPhoto gi = getItem(position);

            ImageView iv = new SquareImageView(EditSectionActivity.this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            try {
                long takePhotoTimestamp = System.currentTimeMillis();
                checkForPhotoRotationFix(takePhotoTimestamp, Uri.parse(gi.storedPhotoUri));

                Bitmap bmp = decodeFile(gi.storedPhotoUri, 512);

                if(bmp != null) {
                    // The height keeps the aspect ratio: a 1024 by 768 bitmap becomes 512 by 384.
                    int width = 512;
                    int height = 0;
                    double widthDouble = width;
                    height = (int)(bmp.getHeight() * (widthDouble/bmp.getWidth()));

                    bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                    iv.setImageBitmap(bmp);
                }
            } catch (IOException e) {
                Log.e(EditSectionActivity.class.getSimpleName() + ":photoSelectedFromGallery:", e.getMessage());
            }

            return iv;
        }
    }

    /**
     * Forces the height to the measured width, so every gallery cell is square.
     */
    class SquareImageView extends ImageView {

        public SquareImageView(Context context) {
            super(context);
        }

        public SquareImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    /**
     * Shows each option's keyword. A row view is inflated only when none is passed in for reuse.
     */
    class OptionsAdapter extends ArrayAdapter<Option> {

        public OptionsAdapter(Context context, int resource, List<Option> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Option option = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.report_option_item, null);

            }
            TextView keyword = (TextView) convertView.findViewById(R.id.keyword);
            keyword.setText(option.keyword);

            return convertView;
        }

    }
}
