/*
 * Shows one saved table from a report section and lets the user add, edit and delete its rows,
 * storing them through the db model classes. onCreate reads the intent extras to find the report,
 * section and table, then setupTableViews shows either a spreadsheet layout, an accordion of all
 * rows, or a horizontal layout that shows one row at a time with Previous and Next. Add and Edit
 * open a dialog whose input widgets write into labelValuesList as the user types or selects; Save
 * then persists through addTableRows or editTableRows. Each change records the table ID, merges it
 * into the "currentEdits" preference via save(), and rebuilds the views. Click handlers set
 * editRowId, editIsEnabled, fromHorizontalTable and horizontalRowIndex, which the dialogs and
 * persistence methods read later.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.DBDictionaryData;
import com.welrolor.fieldapp.model.db.DBSyncDetailTable;
import com.welrolor.fieldapp.model.db.DBSyncRowData;
import com.welrolor.fieldapp.model.db.DBSyncRowDataField;
import com.welrolor.fieldapp.model.db.DBSyncRowDataFieldHashMap;
import com.welrolor.fieldapp.model.db.Details;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.welrolor.fieldapp.model.db.TabelCell;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import roboguice.inject.InjectView;

/**
 * Implements the spinner listener interfaces, but the spinners built here get their own anonymous
 * listeners, so the activity-level callbacks at the end of the class only log or do nothing. View
 * clicks for every button created here go through onClick, which dispatches by view id.
 */
public class DetailsActivity extends EDRActivity implements View.OnClickListener, MultiSpinnerNew.OnMultipleItemsSelectedListener, MultiSpinnerNew.OnSingleItemsSelectedListener , MultiSpinnerNew.OnCheckBoxClick {


    /**
     * Created in setupAccordionView and shared by every accordion header, so a single listener
     * handles expanding and collapsing for all rows.
     */
    View.OnClickListener accordionOnClickListener;
    /**
     * Index into selectedReport.sections(), taken from the "position" intent extra, which defaults
     * to -1 when absent.
     */
    int positionOfCurrentSection;
    /**
     * Holds the rowId stored on the row, not its position in dbSyncRowDataList. It is set in
     * onClick before Edit or Delete and matched against rowId by editTableRows and
     * deleteTableRows.
     */
    int editRowId = 0;
    /**
     * Only "SPREADSHEET" and "HORIZONTAL" select a layout in setupTableViews; the comparison is
     * exact and case-sensitive.
     */
    String layoutStyle;
    /**
     * Zero-based position in dbSyncRowDataList of the row shown by the horizontal layout. The
     * pagination buttons move it, editTableRows moves it to the edited row, and add and delete
     * reset it to 0.
     */
    int horizontalRowIndex = 0;

    /**
     * Reloaded from the database by each display and persistence method, so its contents reflect
     * the most recent of those calls.
     */
    List<DBSyncRowData> dbSyncRowDataList = new ArrayList<DBSyncRowData>();
    /**
     * Column definitions for the selected table, in order. Position i here is matched with
     * position i of labelValuesList, editSyncRowDataHashMapList and the horizontal row's field
     * list.
     */
    List<TabelCell> tableCellsList = new ArrayList<TabelCell>();
    /**
     * One single-entry map per cell, from dataField to the current input value.
     * displayAddTableView rebuilds it each time the dialog opens, the input widgets update it, and
     * the persistence methods store the first entry of each map.
     */
    ArrayList<HashMap<String, String>> labelValuesList = new ArrayList<HashMap<String, String>>();
    /**
     * Root view of the row dialog. The Save handler clears its focus so the focused text field
     * commits its text first.
     */
    View convertView;
    /**
     * Kept so the Save and Cancel handlers in onClick can dismiss the dialog.
     */
    AlertDialog addTableDialog;
    /**
     * IDs of tables changed during this activity instance. Entries are added once each and never
     * removed here, so every save() merges the full set into the stored section edits.
     */
    List<Integer> modifiedTableIdsList = new ArrayList<Integer>();

    /**
     * Chooses the wording of the delete confirmation: the table message for horizontal rows, the
     * row message for spreadsheet rows.
     */
    boolean fromHorizontalTable = false;

    List<LinearLayout> linearLayoutList = new ArrayList<LinearLayout>();
    /**
     * Field values of the row being edited, in stored order. displayAddTableView reads it by cell
     * index, so the stored field order must follow tableCellsList.
     */
    List<DBSyncRowDataFieldHashMap> editSyncRowDataHashMapList = new ArrayList<DBSyncRowDataFieldHashMap>();
    /**
     * Single-entry maps from dataField to label, used to find the label for a stored field key in
     * the spreadsheet view.
     */
    List<HashMap<String, String>> cellLabelsList = new ArrayList<HashMap<String,String>>();

    List<Integer>cellSelectRowsList = new ArrayList<Integer>();
    /**
     * True while the dialog edits an existing row. The Save handler reads it to choose
     * editTableRows over addTableRows.
     */
    boolean editIsEnabled = false;
    /**
     * Report loaded by the "reportIdToView" extra in displayCurrentSection.
     */
    Report selectedReport;
    /**
     * Table in the current section whose tableId matches the "tableId" extra. It stays null when
     * none matches, and then no table views are built.
     */
    Details selectedTable;
    /**
     * Section at positionOfCurrentSection. Its id keys the pending-edit entry stored in
     * preferences.
     */
    Section currentSection;
    /**
     * Row currently shown by the horizontal layout, reassigned each time the pagination values are
     * computed.
     */
    DBSyncRowData currentSyncRowData;

    /**
     * Set to the most recently created spinner by setupSpinner and singleSpinner, so it only
     * refers to the last dictionary cell built.
     */
    MultiSpinnerNew newMultiSpinner;


    /**
     * Being static, this flag is shared by every instance of the activity and is not reset by
     * onCreate. Once any horizontal table has been set up, it stays true for the rest of the
     * process.
     */
    static boolean horizontalTableLoaded;

    /**
     * Filled by RoboGuice view injection from the layout that onCreate sets; these fields are used
     * only after setContentView has run.
     */
    @InjectView(R.id.ll_horizontalContainer) LinearLayout ll_HorizontalContainer;
    @InjectView(R.id.table_horizontal) TableLayout table_Horizontal;
    @InjectView(R.id.btn_horizontalAddTable) Button btn_HorizontalAddTable;
    @InjectView(R.id.btn_horizontalEditTable) Button btn_HorizontalEditTable;
    @InjectView(R.id.btn_horizontalDeleteTable) Button btn_HorizontalDeleteTable;
    @InjectView(R.id.btn_horizontalPrevious) Button btn_HorizontalPrevious;
    @InjectView(R.id.btn_horizontalNext) Button btn_HorizontalNext;
    @InjectView(R.id.ll_spreadsheetContainer) LinearLayout ll_SpreadsheetContainer;
    @InjectView(R.id.table_spreadsheet) TableLayout table_Spreadsheet;


    /**
     * Sets the layout, resolves the report, section and table from the intent, then builds the
     * table views only if a matching table was found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);

        useBackIconInActionBar();

        // Must run before the null check below, because this is where selectedTable is assigned.
        displayCurrentSection();

        //Call only if Saved Table is present in the currentSection
        if(selectedTable!= null) {
            // Opening the screen always starts the horizontal layout at the first row.
            horizontalRowIndex = 0;
            setupTableViews();
        }
    }

    /**
     * Reads the cell definitions and layout style from selectedTable, then shows one of the two
     * containers and fills it. addTableRows, editTableRows and deleteTableRows call this again to
     * rebuild the display from the database after each change.
     */
    private void setupTableViews() {
        // Replaces the cell list on every call, so a rebuild always uses the table's current cell
        // definitions.
        tableCellsList = selectedTable.tabelCells();
        layoutStyle = selectedTable.layoutStyle;

        String tableHeadingsString = selectedTable.tableHeader;
        if (tableHeadingsString != null && !tableHeadingsString.equals("")) {

        }

        for(TabelCell tabelCell :tableCellsList){
            cellSelectRowsList.add(tabelCell.selectRows);
        }

        // The spreadsheet shows all rows at once as accordion entries, each with its own edit and
        // delete buttons.
        if (layoutStyle.equals("SPREADSHEET")) {
            ll_HorizontalContainer.setVisibility(View.GONE);
            ll_SpreadsheetContainer.setVisibility(View.VISIBLE);
            // Rows are only edited and deleted here, so the layout's Add button stays hidden.
            findViewById(R.id.btn_spreadsheetAddTable).setVisibility(View.GONE);
            setupSpreadSheetTableContents();
        } else if (layoutStyle.equals("HORIZONTAL")) {
            ll_HorizontalContainer.setVisibility(View.VISIBLE);
            btn_HorizontalAddTable.setOnClickListener(this);
            btn_HorizontalEditTable.setOnClickListener(this);
            btn_HorizontalDeleteTable.setOnClickListener(this);
            btn_HorizontalPrevious.setOnClickListener(this);
            btn_HorizontalNext.setOnClickListener(this);

            setupHorizontalTableViews();
        } else {
            // Any other style value leaves both containers untouched and only logs the value.
            Log.e("we get new layout style", layoutStyle + "");
        }
    }

    /**
     * Loads the stored rows, builds the field list for horizontalRowIndex, and either draws that
     * row or clears the table. Both branches draw the same way; when horizontalTableLoaded is
     * already true, the empty case also disables and greys out Previous and Next.
     */
    private void setupHorizontalTableViews() {

        // A null result means no rows have been saved for this table yet; dbSyncRowDataList is
        // then not reassigned here.
        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
        if(dbSyncDetailTable!= null){
            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
        }
        // Returns an empty list when there are no rows or the index is out of range, which sends
        // control to the clearing branch.
        List<DBSyncRowDataFieldHashMap> dbSyncRowDataHashMapList = getPaginationValuesForHorizontalTable();
        if(horizontalTableLoaded){

            //if there are rows in the table refresh table view
            if(dbSyncRowDataHashMapList != null && dbSyncRowDataHashMapList.size() > 0){
                displayHorizontalTableView(dbSyncRowDataHashMapList, false);
            }else{
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);

                // if there are no rows remove table view from the screen
                if (table_Horizontal != null) {
                    table_Horizontal.removeAllViews();
                }
                table_Horizontal.setVisibility(View.GONE);

            }

        }else{


            //if there are rows in the table refresh table view
            if(dbSyncRowDataHashMapList != null && dbSyncRowDataHashMapList.size() > 0){
                displayHorizontalTableView(dbSyncRowDataHashMapList, false);
            }else {
                // if there are no rows remove table view from the screen
                if (table_Horizontal != null) {
                    table_Horizontal.removeAllViews();
                }
                table_Horizontal.setVisibility(View.GONE);
            }


        }
        // Marks the horizontal layout as built. addTableRows, editTableRows and deleteTableRows
        // check this before setting pagination button state.
        horizontalTableLoaded = true;
    }

    /**
     * Redraws the horizontal table for the row at horizontalRowIndex. isPagination false means
     * this call decides the Previous and Next state; true means horizontalPaginationButtonClicked
     * has already set it, so it is left alone.
     */
    @SuppressWarnings("ConstantConditions")
    private void displayHorizontalTableView(List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList,boolean isPagination){

        // removing all views first before adding new rows
        if (table_Horizontal != null) {
            table_Horizontal.removeAllViews();
        }

        if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){
            table_Horizontal.setVisibility(View.VISIBLE); // displaying table row
            // With isPagination false, both buttons are first disabled, then re-enabled as needed
            // below.
            if(!isPagination){
            /*
            When no table rows or only one row to display
            disable pagination buttons
            */


                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                if(dbSyncRowDataList!= null && dbSyncRowDataList.size() ==1){
                    btn_HorizontalNext.setEnabled(false);
                    btn_HorizontalPrevious.setEnabled(false);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                }else{
                    /*
                    When there are rows in tables, decide which buttons to enable,
                    when Horizontal Table View  first displayed
                    */

                    if(horizontalRowIndex == 0){
                        btn_HorizontalNext.setEnabled(true);
                        btn_HorizontalPrevious.setEnabled(false);
                        btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                        btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);

                    }else if(horizontalRowIndex == dbSyncRowDataList.size()-1){
                        btn_HorizontalNext.setEnabled(false);
                        btn_HorizontalPrevious.setEnabled(true);
                        btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);
                        btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    }else if(horizontalRowIndex >= 1){
                        btn_HorizontalNext.setEnabled(true);
                        btn_HorizontalPrevious.setEnabled(true);
                        btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);
                        btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                    }

                }

            }


            // Edit and Delete are available whenever at least one row exists.
            btn_HorizontalEditTable.setEnabled(true);
            btn_HorizontalDeleteTable.setEnabled(true);
            btn_HorizontalEditTable.setBackgroundResource(R.drawable.addrow_button_bg);
            btn_HorizontalDeleteTable.setBackgroundResource(R.drawable.addrow_button_bg);

            // The tags let the Edit and Delete handlers in onClick recover the displayed row. The
            // size check keeps get from throwing when the index is past the end.
            if(dbSyncRowDataList.size() > horizontalRowIndex){
                currentSyncRowData = dbSyncRowDataList.get(horizontalRowIndex);

                btn_HorizontalEditTable.setTag(currentSyncRowData);
                btn_HorizontalDeleteTable.setTag(currentSyncRowData);
            }


            displayHorizontalTableRows(dbRowDataHashMapList);
        }else{
            //  displaying table row when there are not tables rows disable edit and delete buttons
           // and remove table layout form display
            table_Horizontal.setVisibility(View.GONE);
            btn_HorizontalEditTable.setEnabled(false);
            btn_HorizontalDeleteTable.setEnabled(false);
            btn_HorizontalEditTable.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            btn_HorizontalDeleteTable.setBackgroundResource(R.drawable.addrow_disable_button_bg);

            // On a pagination call the Previous and Next buttons keep the state
            // horizontalPaginationButtonClicked already gave them.
            if(!isPagination) {
                //   disable pagination buttons
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }


        }



    }

    /**
     * Adds one label/value TableRow per cell. The label comes from tableCellsList[i] and the value
     * from the same position in the given list; a shorter value list leaves the remaining values
     * blank.
     */
    private void displayHorizontalTableRows(List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList){

    /*
    Display table label and field values for current row
    */


        for (int i = 0; i < tableCellsList.size(); i++) {
            TableRow tableRow = new TableRow(this);
            // The orange row background, shown through the 1px padding and right margin around
            // white cells, forms the grid lines.
            tableRow.setBackgroundColor(Color.parseColor("#ffa500"));
            tableRow.setPadding(1, 1, 1, 1);
            // Width 0 with weight 1 splits the row evenly between label and value.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.setMargins(0, 0, 1, 0);// l,t,r,b

            LinearLayout llLabel = new LinearLayout(this);
            llLabel.setBackgroundColor(Color.WHITE);
            llLabel.setLayoutParams(params);

            LinearLayout llValue = new LinearLayout(this);
            llValue.setBackgroundColor(Color.WHITE);
            llValue.setLayoutParams(params);

            // Labels come from the table definition, not from the stored field keys, so values are
            // matched to labels by position only.
            String title = tableCellsList.get(i).label;
            TextView tvTitle = new TextView(this);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvTitle.setText(title);
            tvTitle.setPadding(5, 10, 5, 5);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tvTitle.setTextColor(Color.BLACK);

            TextView tvValues = new TextView(this);
            tvValues.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            if(dbRowDataHashMapList!= null && dbRowDataHashMapList.size() > i){
                // Multi-select values are stored joined by "|"; for display "Red|Blue" becomes
                // "Red, Blue".
                tvValues.setText(dbRowDataHashMapList.get(i).rowDataFieldValue.replaceAll("\\|", ", "));
            }
            tvValues.setPadding(5, 10, 5, 5);
            tvValues.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            llLabel.addView(tvTitle);
            llValue.addView(tvValues);

            tableRow.addView(llLabel);
            tableRow.addView(llValue);

            table_Horizontal.addView(tableRow);

        }

    }

    /**
     * Rebuilds the spreadsheet: clears the old rows, maps each dataField to its label, reloads the
     * stored rows, and builds the accordion when any exist.
     */
    @SuppressWarnings("ConstantConditions")
    private void setupSpreadSheetTableContents() {
        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
        // Clearing first stops repeated rebuilds after add, edit or delete from stacking duplicate
        // rows.
        table_Spreadsheet.removeAllViews();

        // Each cell gives one map holding dataField to label, so a stored field key can be looked
        // up against all cells.
        cellLabelsList = new ArrayList<HashMap<String, String>>();

        if(tableCellsList!= null && tableCellsList.size() > 0) {
            for (TabelCell tabelCell : tableCellsList) {
                HashMap<String, String> cellLabelMap = new HashMap<String, String>();
                cellLabelMap.put(tabelCell.dataField, tabelCell.label);
                cellLabelsList.add(cellLabelMap);
            }
        }


        // With no detail table stored, no rows have been saved and the spreadsheet stays empty.
        if(dbSyncDetailTable != null) {

            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();

            if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {
                setupAccordionView();
            }

        }


    }

    /**
     * For each row that has fields, adds two children to table_Spreadsheet: a header with the row
     * number and edit and delete buttons, then a TableLayout of label/value rows. The click
     * listener depends on this pairing, with headers at even child indices and their details
     * directly after. Rows without fields add nothing.
     */
    void setupAccordionView() {

            // The header's tag holds "true" or "false" as a String to record whether its details
            // are expanded.
            accordionOnClickListener = new View.OnClickListener() {

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onClick(View v) {

                    LinearLayout ll_accordion = (LinearLayout)v;

                    System.out.println(v.getId());
                    // The parent is table_Spreadsheet, whose children alternate header, details,
                    // header, details.
                    LinearLayout container = (LinearLayout)v.getParent();

                    // parseBoolean maps anything other than "true" (ignoring case), including
                    // null, to false, so an untagged header is treated as collapsed.
                    boolean isExpand = Boolean.parseBoolean((String) ll_accordion.getTag());

                    if(container != null) {
                        int clickedPosition = container.indexOfChild(ll_accordion);
                        // hide all accordion details if clicked header view is expanded
                        if(isExpand) {

                            // The details TableLayout is a LinearLayout subclass, so this cast
                            // holds.
                            LinearLayout ll_accordionDetails = (LinearLayout)container.getChildAt(clickedPosition+1);
                            if(ll_accordionDetails!= null) {
                                ll_accordionDetails.setVisibility(View.GONE);
                                ll_accordion.setTag(String.valueOf(false));

                            }

                        }
                        // expand selected accordion details hiding previous expanded accordion
                        else{

                            // Stepping by 2 visits only headers. Example with 3 rows, children 0
                            // to 5: clicking child 2 shows child 3 and hides children 1 and 5.
                            for (int i = 0; i < container.getChildCount(); i+=2) {

                                LinearLayout ll_ac = (LinearLayout)container.getChildAt(i);
                                if(i != clickedPosition){

                                    LinearLayout ll_accordionDetails = (LinearLayout)container.getChildAt(i+1);

                                    if(ll_accordionDetails!= null) {
                                        ll_accordionDetails.setVisibility(View.GONE);
                                        ll_ac.setTag(String.valueOf(false));

                                    }


                                }else{
                                    LinearLayout ll_accordionDetails = (LinearLayout)container.getChildAt(i+1);

                                    if(ll_accordionDetails!= null) {
                                        ll_accordionDetails.setVisibility(View.VISIBLE);
                                        ll_ac.setTag(String.valueOf(true));
                                    }
                                }
                            }
                        }

                    }else{
                        Log.e("Accordion container", "null");
                    }
                }
            };

        LinearLayout llRowsContainer;

        // Rows are drawn in stored order, so the accordion order matches dbSyncRowDataList.
        for (final DBSyncRowData dbRowData : dbSyncRowDataList) {

            List<DBSyncRowDataField> tableRowFieldsList = dbRowData.syncRowDatas();


            // A row with no stored fields gets neither header nor details.
            if (tableRowFieldsList != null && tableRowFieldsList.size() > 0) {

                // The sizes in these layout params and paddings are raw pixels.
                LinearLayout.LayoutParams mainContainerLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110);

                // main accordion container layout
                llRowsContainer = new LinearLayout(this);
                llRowsContainer.setOrientation(LinearLayout.HORIZONTAL);
                llRowsContainer.setLayoutParams(mainContainerLayoutParam);

                TextView tvRowNumber, tvFieldLabel, tvFieldValue;

                // Gives the header a rounded grey box with an orange 2px border.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke(2, Color.parseColor("#FFBB33"));
                gradientDrawable.setCornerRadius(6.0f);
                gradientDrawable.setColor(Color.parseColor("#E8E7E7"));
                llRowsContainer.setBackgroundDrawable(gradientDrawable);

                TableLayout tableDetailsContainer = new TableLayout(this);

                // set row number in spread sheet accordion view
                int rowNumber = dbSyncRowDataList.indexOf(dbRowData);
                LinearLayout.LayoutParams rowNumberLayoutParams = new LinearLayout.LayoutParams(0, 120, 1f);
                rowNumberLayoutParams.setMargins(5, 0, 0, 0);
                tvRowNumber = new TextView(this);
                tvRowNumber.setText("Row " + (rowNumber + 1));
                tvRowNumber.setTextSize(18);
                tvRowNumber.setLayoutParams(rowNumberLayoutParams);
                tvRowNumber.setGravity(Gravity.CENTER_VERTICAL);

                // The edit and delete buttons are a fixed 60 by 100 pixels with 10px side margins.
                LinearLayout.LayoutParams editButtonLayoutParams = new LinearLayout.LayoutParams(60, 100);
                editButtonLayoutParams.setMargins(10, 0, 10, 0);
                // edit accordion button
                final Button btnEdit = new Button(this);
                Drawable editDrawable = getResources().getDrawable(R.drawable.ic_menu_edit);
                editDrawable.setColorFilter(0xff696969, PorterDuff.Mode.SRC_ATOP);
                // View.setBackground was added in API 16 (JELLY_BEAN); older versions need the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    // noinspection deprecation
                    btnEdit.setBackgroundDrawable(editDrawable);
                else
                    btnEdit.setBackground(editDrawable);
                // onClick reads the row from this tag and uses the id to choose the edit branch.
                btnEdit.setTag(dbRowData);
                btnEdit.setId(R.id.btn_editAccordionSpreadSheet);
                btnEdit.setLayoutParams(editButtonLayoutParams);

                // delete Accordion button
                LinearLayout.LayoutParams deleteButtonLayoutParams = new LinearLayout.LayoutParams(60, 100);
                deleteButtonLayoutParams.setMargins(10, 0, 10, 0);
                Button btnDelete = new Button(this);
                Drawable deleteDrawable = getResources().getDrawable(R.drawable.ic_menu_close_clear_cancel);
                deleteDrawable.setColorFilter(0xff696969, PorterDuff.Mode.SRC_ATOP);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    // noinspection deprecation
                    btnDelete.setBackgroundDrawable(deleteDrawable);
                else
                    btnDelete.setBackground(deleteDrawable);
                btnDelete.setTag(dbRowData);
                btnDelete.setId(R.id.btn_deleteAccordionSpreadSheet);
                btnDelete.setLayoutParams(deleteButtonLayoutParams);


                // Both buttons report to the activity's onClick, which tells them apart by the ids
                // set above.
                btnEdit.setOnClickListener(this);
                btnDelete.setOnClickListener(this);

                // This tag is replaced below by the expanded-state string that the accordion
                // listener reads; the row itself stays reachable through the buttons' tags.
                llRowsContainer.setTag(dbRowData);
                llRowsContainer.addView(tvRowNumber);
                llRowsContainer.addView(btnEdit);
                llRowsContainer.addView(btnDelete);


                // build a table row for each row field
                for (DBSyncRowDataField dbRowField : tableRowFieldsList) {

                    // Row container

                    TableRow tableRow = new TableRow(this);
                    tableRow.setBackgroundColor(Color.parseColor("#ffa500"));
                    tableRow.setPadding(1, 1, 1, 1);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    params.setMargins(0, 0, 1, 0);

                    LinearLayout llLabel = new LinearLayout(this);
                    llLabel.setBackgroundColor(Color.WHITE);
                    llLabel.setLayoutParams(params);

                    LinearLayout llValue = new LinearLayout(this);
                    llValue.setBackgroundColor(Color.WHITE);
                    llValue.setLayoutParams(params);

                    // row label
                    tvFieldLabel = new TextView(this);
                    tvFieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tvFieldLabel.setPadding(5, 10, 5, 5);
                    tvFieldLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    tvFieldLabel.setTextColor(Color.BLACK);

                    // add row column label
                    DBSyncRowDataFieldHashMap dbSyncRowDataFieldHashMap = DBSyncRowDataField.syncRowDataHashMap(dbRowField);
                    String rowLabel = null;
                    // Linear search through cellLabelsList for the first map containing the stored
                    // key. With no match, the label stays empty but the value is still shown.
                    if(cellLabelsList!= null && cellLabelsList.size() > 0) {


                        if(dbSyncRowDataFieldHashMap!= null) {
                        for (HashMap<String, String> cellLabelMap : cellLabelsList) {

                                if (cellLabelMap.containsKey(dbSyncRowDataFieldHashMap.rowDataFieldKey)) {
                                    rowLabel = cellLabelMap.get(dbSyncRowDataFieldHashMap.rowDataFieldKey);

                                    break;
                                }
                            }
                        }
                    }
                    if(rowLabel != null) {
                        tvFieldLabel.setText(rowLabel);
                    }
                    // add row values
                    tvFieldValue = new TextView(this);
                    tvFieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // A null record leaves the value blank instead of failing.
                    if(dbSyncRowDataFieldHashMap!= null)
                        tvFieldValue.setText(dbSyncRowDataFieldHashMap.rowDataFieldValue.replaceAll("\\|", ", "));
                    tvFieldValue.setPadding(5, 10, 5, 5);
                    tvFieldValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                    llLabel.addView(tvFieldLabel);
                    llValue.addView(tvFieldValue);

                    tableRow.addView(llLabel);
                    tableRow.addView(llValue);

                    tableDetailsContainer.addView(tableRow);

                }

                // mark accordion header as collapsed
                llRowsContainer.setTag(String.valueOf(false));
                llRowsContainer.setOnClickListener(accordionOnClickListener);
                // Header first, then details: the accordion listener and makeFirstAccordionOpen
                // both rely on this order.
                table_Spreadsheet.addView(llRowsContainer);
                table_Spreadsheet.addView(tableDetailsContainer);

            }

        }

    }

    /**
     * Given a container whose children alternate header and details, shows the first details
     * block, hides all others, and sets each header's tag to match.
     */
    private void makeFirstAccordionOpen(LinearLayout llRowsContainer){
        if(llRowsContainer != null) {
            for (int i = 0; i < llRowsContainer.getChildCount(); i+=2) {

                LinearLayout ll_accordion =(LinearLayout) llRowsContainer.getChildAt(i);
                if(i != 0){
                    LinearLayout ll_accordionDetails = (LinearLayout)llRowsContainer.getChildAt(i+1);

                    if(ll_accordionDetails!= null) {
                        ll_accordionDetails.setVisibility(View.GONE);
                        ll_accordion.setTag(String.valueOf(false));

                    }


                }else{
                    LinearLayout ll_accordionDetails = (LinearLayout)llRowsContainer.getChildAt(i+1);

                    if(ll_accordionDetails!= null) {
                        ll_accordionDetails.setVisibility(View.VISIBLE);
                        ll_accordion.setTag(String.valueOf(true));
                    }
                }
            }
        }
    }



    /**
     * Builds and shows the add/edit dialog. It resets labelValuesList to one entry per cell,
     * filled with the edited row's values (by index) or empty strings, then adds one input per
     * cell: a multi- or single-select spinner for dictionary cells, otherwise a text field. The id
     * of the clicked view only picks the title; any other id gives an empty title.
     */
    private void displayAddTableView(boolean isEdit,View view) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        // inflate add table row layout from xml
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with no parent and kept in convertView so the Save handler can clear focus
        // inside it.
        convertView = inflater.inflate(R.layout.add_table_row, null);

        dialogBuilder.setView(convertView);

        String title = "";
        switch (view.getId()) {
            case R.id.btn_editAccordionSpreadSheet:
                title = "Edit Row";
                break;
            case R.id.btn_horizontalEditTable:
                title = "Edit Table";
                break;
            case R.id.btn_horizontalAddTable:
                title = "Add Table";
                break;

            default:
                break;
        }

        dialogBuilder.setTitle(title);


        TableLayout tableRow = (TableLayout) convertView.findViewById(R.id.table_addTableRow);
        Button btnSaveTableRow = (Button) convertView.findViewById(R.id.btn_saveTableRow);
        Button btnCancelTableRow = (Button) convertView.findViewById(R.id.btn_cancelTableRow);
        // Save and Cancel are handled by the activity's onClick, using their layout ids.
        btnSaveTableRow.setOnClickListener(this);
        btnCancelTableRow.setOnClickListener(this);

        //populate labelValuesList with labels and editValues if edit enabled

        labelValuesList = new ArrayList<HashMap<String, String>>();

        String dataFieldName;
        String dataFieldValue;
        // In edit mode this indexes editSyncRowDataHashMapList by cell position without a size
        // check, so the edited row must have at least as many stored fields as the table has
        // cells.
        for (int i = 0; i < tableCellsList.size(); i++) {
            dataFieldName = tableCellsList.get(i).dataField;
            dataFieldValue = isEdit ? editSyncRowDataHashMapList.get(i).rowDataFieldValue : "";
            HashMap<String, String> fieldHashMap = new HashMap<String, String>();
            fieldHashMap.put(dataFieldName, dataFieldValue);
            labelValuesList.add(fieldHashMap);
        }
        for (int i = 0; i < tableCellsList.size(); i++) {
            TableRow tableRowNew = new TableRow(this);
            tableRowNew.setBackgroundColor(Color.parseColor("#ffa500"));
            tableRowNew.setPadding(1, 1, 1, 1);
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.setMargins(0, 0, 1, 0);// l,t,r,b

            LinearLayout llLabel = new LinearLayout(this);
            llLabel.setBackgroundColor(Color.WHITE);
            llLabel.setLayoutParams(params);

            LinearLayout llValue = new LinearLayout(this);
            llValue.setBackgroundColor(Color.WHITE);
            llValue.setLayoutParams(params);
            llValue.setBaselineAligned(false);
            llValue.setGravity(Gravity.FILL);
            llValue.canScrollVertically(1);

            TabelCell cellAtSelectedIndex = tableCellsList.get(i);

            title = cellAtSelectedIndex.label;
            TextView tvTitle = new TextView(this);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvTitle.setText(title);
            tvTitle.setPadding(5, 10, 5, 5);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tvTitle.setTextColor(Color.BLACK);

            llLabel.addView(tvTitle);

            // A spinner is used only when the table has hasDictionary set and this cell has
            // dictionary entries; otherwise the cell gets a text field.
            List<DBDictionaryData> dictionaryDataList = cellAtSelectedIndex.dictionaryData();
            if (selectedTable.hasDictionary && dictionaryDataList != null && dictionaryDataList.size() > 0) {

                List<String> dictDataStrings = new ArrayList<>();
                // Entries with empty text are not offered as choices.
                for (DBDictionaryData dbDictionaryData : dictionaryDataList) {
                    String dictionaryText = dbDictionaryData.text;
                    if(dictionaryText.isEmpty()){
                        dictionaryDataList.indexOf(dbDictionaryData);
                    }else
                        dictDataStrings.add(dictionaryText);
                }

                // If every entry is empty, the cell gets no input widget at all, but its
                // labelValuesList entry keeps its prefilled value.
                if (dictDataStrings.size() > 0) {
                    // selectRows above 1 makes a multi-select spinner; 1 or less makes a
                    // single-select one.
                    if (cellAtSelectedIndex.selectRows > 1) {
                        // setup multi-select spinner view
                        newMultiSpinner = setupSpinner(cellAtSelectedIndex, dictDataStrings);
                        // set value if edit is true

                        if (isEdit) {
                            if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {

                                String editValue = editSyncRowDataHashMapList.get(i).rowDataFieldValue;

                                if (!editValue.equals("")) {

                                   // The stored multi-select value is split on the escaped "|":
                                   // "A|B" becomes ["A", "B"].
                                   List<String> itemValues = Arrays.asList(editValue.split("\\|"));

                                    if(itemValues.size() >= 0){

                                        newMultiSpinner.setSelection(itemValues);


                                        Log.d("DeatilsActivity", "setSelection");
                                    }
                                }
                            }
                        }
                        // multi-select view added to table cell view
                        llValue.addView(newMultiSpinner);
                    } else if (cellAtSelectedIndex.selectRows <= 1) {
                        // setup single-select spinner view

                        MultiSpinnerNew newMultiSpinner = singleSpinner(cellAtSelectedIndex, dictDataStrings);
                        // set value if edit is true

                        if (isEdit) {
                            if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {
                                String editValue = editSyncRowDataHashMapList.get(i).rowDataFieldValue;
                                if(!editValue.equals("")){
                                    int indexOfEditValue =  dictDataStrings.indexOf(editValue);

                                        // The stored string is passed as is, so it must match one
                                        // of the offered dictionary texts for a choice to appear
                                        // selected.
                                        newMultiSpinner.setSingleSelection(editValue);
                                }
                            }
                        }


                        // single-select view added to table cell view
                        llValue.addView(newMultiSpinner);

                    }
                }

            }else {

                // textboxRows above 1 gives a multi-line field; exactly 1 gives the single-line
                // branch below. Other values leave the cell without an input widget, though its
                // labelValuesList entry still exists.
                if (cellAtSelectedIndex.textboxRows > 1) {

                    EditText editText = setupEditText(cellAtSelectedIndex);
                    editText.setSingleLine(false);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // set value if edit is true
                    if (isEdit) {
                        if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {

                            String editValue = editSyncRowDataHashMapList.get(i).rowDataFieldValue;

                            // add value to edit index object in list from loaded edit values
                            if (labelValuesList != null && labelValuesList.size() > 0) {
                                // Finds this cell's entry by dataField and writes the edit value
                                // there, the same value the first loop already put in.
                                int indexOfHashMap = -1;
                                for (HashMap<String, String> labelValHashMap : labelValuesList) {

                                    if (labelValHashMap.containsKey(cellAtSelectedIndex.dataField)) {
                                        indexOfHashMap = labelValuesList.indexOf(labelValHashMap);
                                        break;
                                    }

                                }
                                if (indexOfHashMap > -1) {
                                    HashMap<String, String> editHashMap = labelValuesList.get(indexOfHashMap);
                                    editHashMap.put(cellAtSelectedIndex.dataField, editValue);
                                    labelValuesList.set(indexOfHashMap, editHashMap);
                                }
                            }
                            // add edit value to the edit text view field
                            editText.setText(editValue);
                        }
                    }
                    editText.setSingleLine(false);
                    // multi-line text edit view
                    llValue.addView(editText);
                } else if (cellAtSelectedIndex.textboxRows == 1) {
                    // Same prefill as the multi-line branch. Here setSingleLine(false) is applied
                    // only when editing.
                    EditText editText = setupEditText(cellAtSelectedIndex);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // set value if edit is true
                    if (isEdit) {
                        if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {

                            String editValue = editSyncRowDataHashMapList.get(i).rowDataFieldValue;
                            // add value to edit index object in list from loaded edit values
                            if (labelValuesList != null && labelValuesList.size() > 0) {
                                int indexOfHashMap = -1;
                                for (HashMap<String, String> labelValHashMap : labelValuesList) {

                                    if (labelValHashMap.containsKey(cellAtSelectedIndex.dataField)) {
                                        indexOfHashMap = labelValuesList.indexOf(labelValHashMap);
                                        break;
                                    }

                                }
                                if (indexOfHashMap > -1) {
                                    HashMap<String, String> editHashMap = labelValuesList.get(indexOfHashMap);
                                    editHashMap.put(cellAtSelectedIndex.dataField, editValue);
                                    labelValuesList.set(indexOfHashMap, editHashMap);
                                }
                            }
                            // add edit value to the edit text view field
                            editText.setSingleLine(false);
                            editText.setText(editValue);
                        }
                    }
                    // single line text view
                    llValue.addView(editText);
                }
            }
            tableRowNew.addView(llLabel);
            tableRowNew.addView(llValue);

            tableRow.addView(tableRowNew);
        }

        // Kept in addTableDialog so the Save and Cancel handlers can dismiss it.
        addTableDialog = dialogBuilder.create();
        addTableDialog.show();
    }

    /**
     * Creates a full-width text field tagged with its cell. Whenever its focus changes, either
     * gained or lost, it copies the current text into the matching labelValuesList entry. Text is
     * committed only on a focus change, which is why the Save handler clears focus before
     * persisting.
     */
    @SuppressWarnings("ConstantConditions")
    private EditText setupEditText(final TabelCell tableCell) {
        EditText editText = new EditText(this);

        // The listener gets the cell back from this tag to know which dataField to update.
        editText.setTag(tableCell);

        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                String editValue = editText.getText().toString();
                TabelCell tableCell1 = (TabelCell) editText.getTag();

                // add label values to the Hash map list index object at index position
                if(tableCell1 != null && labelValuesList != null && labelValuesList.size() > 0){
                    // Linear search for the single-entry map whose key is this cell's dataField;
                    // with no match, the text is dropped.
                    int indexOfHashMap = -1;
                    for(HashMap<String, String> labelValHashMap : labelValuesList){

                        if(labelValHashMap.containsKey(tableCell1.dataField)){
                            indexOfHashMap = labelValuesList.indexOf(labelValHashMap);
                            break;
                        }

                    }



                    if(indexOfHashMap > -1) {

                        HashMap<String, String> indexHashMap = labelValuesList.get(indexOfHashMap);
                        indexHashMap.put(tableCell1.dataField, editValue);
                        labelValuesList.set(indexOfHashMap, indexHashMap);
                    }

                }
            }
        });
        return editText;
    }

    /**
     * Builds a multi-select spinner (false flag) for one cell, stores it in newMultiSpinner and
     * returns it. Its listener joins the selected strings with "|" and writes the result into the
     * cell's labelValuesList entry.
     */
    private MultiSpinnerNew setupSpinner(final TabelCell tableCell,List<String> spinnerDataList) {
        newMultiSpinner = new MultiSpinnerNew(this,false);
        newMultiSpinner.setTag(tableCell);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        newMultiSpinner.setLayoutParams(layoutParams);
        newMultiSpinner.setItems(spinnerDataList);
        // Returning false lets the spinner still handle the touch after the keyboard is hidden.
        newMultiSpinner.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                dismissKeyboard(v);
                return false;
            }
        });
        newMultiSpinner.setListener(new MultiSpinnerNew.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedStrings(List<String> strings) {

                if(tableCell != null) {
                    // The delimiter starts empty and becomes "|" after the first item: ["A", "B"]
                    // gives "A|B", and one item gives just that item.
                    StringBuilder sb = new StringBuilder();
                    String delimiter = "";
                    for (String i : strings) {
                        sb.append(delimiter).append(i);
                        delimiter = "|";
                    }

                    String filteredValue = sb.toString();
                    // A selection that is exactly "Select" is stored as an empty value.
                    if(filteredValue.equals("Select")) filteredValue = "";
                    // add label values to the Hash map list index object at index position
                    if (labelValuesList != null && labelValuesList.size() > 0) {
                        int indexOfHashMap = -1;
                        for (HashMap<String, String> labelValHashMap : labelValuesList) {

                            if (labelValHashMap.containsKey(tableCell.dataField)) {
                                indexOfHashMap = labelValuesList.indexOf(labelValHashMap);
                                break;
                            }

                        }


                        if (indexOfHashMap > -1) {

                            HashMap<String, String> indexHashMap = labelValuesList.get(indexOfHashMap);
                            indexHashMap.put(tableCell.dataField, filteredValue);
                            labelValuesList.set(indexOfHashMap, indexHashMap);
                        }

                    }
                }
            }

            // Index selections are ignored; only the strings are stored.
            @Override
            public void selectedIndices(List<Integer> indices) {

            }
        });
        // Add Listener for check box clicks
        newMultiSpinner.setListenerCheckBoxClick(new MultiSpinnerNew.OnCheckBoxClick() {
            @Override
            public void checkBoxClicked(View checkBox,Boolean isSelected) {
                    hideKeyboard(checkBox);
            }

        });
        return newMultiSpinner;
    }

    /**
     * Hides the soft keyboard for the window of the given view, the same as dismissKeyboard.
     */
    private void hideKeyboard(View checkBox) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(checkBox.getWindowToken(), 0);
    }

    /**
     * Single-select version of setupSpinner (true flag). Its listener writes the chosen item, or
     * an empty string for "Select", into the cell's labelValuesList entry.
     */
    private MultiSpinnerNew singleSpinner(final TabelCell tableCell,List<String> spinnerDataArray) {


        newMultiSpinner = new MultiSpinnerNew(this,true);
        newMultiSpinner.setTag(tableCell);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        newMultiSpinner.setLayoutParams(layoutParams);
        newMultiSpinner.setItems(spinnerDataArray);
        newMultiSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                dismissKeyboard(view);
                return false;
            }
        });

        // Single selections arrive through setListenerSingle rather than the multi-select
        // listener.
        newMultiSpinner.setListenerSingle(new MultiSpinnerNew.OnSingleItemsSelectedListener() {
            @Override
            public void selectedString(String item) {
                if(tableCell != null) {

                    if(item.equals("Select")){
                        item = "";
                    }
                    // add label values to the Hash map list index object at index position
                    if (labelValuesList != null && labelValuesList.size() > 0) {
                        int indexOfHashMap = -1;
                        for (HashMap<String, String> labelValHashMap : labelValuesList) {

                            if (labelValHashMap.containsKey(tableCell.dataField)) {
                                indexOfHashMap = labelValuesList.indexOf(labelValHashMap);
                                break;
                            }
                        }
                        if (indexOfHashMap > -1) {
                            HashMap<String, String> indexHashMap = labelValuesList.get(indexOfHashMap);
                            indexHashMap.put(tableCell.dataField, item);
                            labelValuesList.set(indexOfHashMap, indexHashMap);
                        }
                    }
                }
            }
        });

        // Add Listener for check box clicks
        newMultiSpinner.setListenerCheckBoxClick(new MultiSpinnerNew.OnCheckBoxClick() {
            @Override
            public void checkBoxClicked(View checkBox,Boolean isSelected) {
                    hideKeyboard(checkBox);

            }

        });
        return newMultiSpinner;
    }

    /**
     * Dispatches every button in this screen by view id. Delete buttons set editRowId and ask for
     * confirmation. Edit and Add set editIsEnabled and open the dialog after a short delay.
     * Pagination moves horizontalRowIndex. Save persists the dialog values, and Cancel dismisses
     * the dialog.
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            //delete accordion layout
            case R.id.btn_deleteAccordionSpreadSheet:
                // Spreadsheet deletions use the row-removal confirmation message.
                fromHorizontalTable = false;
                    DBSyncRowData dbSyncRowData = (DBSyncRowData)((Button)v).getTag();
                    if(dbSyncRowData != null){
                        // The stored rowId, not the list position, identifies the row that
                        // deleteTableRows removes.
                        editRowId = dbSyncRowData.rowId;
                        showRowDeletionConfirmationDialog();
                    }

                break;
            case R.id.btn_editAccordionSpreadSheet:

                DBSyncRowData dbSyncRow = (DBSyncRowData)((Button)v).getTag();
                if(dbSyncRow != null){
                    editRowId = dbSyncRow.rowId;
                }else{
                    break;
                }
                    // Field records are converted in stored order; displayAddTableView reads them
                    // by cell index.
                    editSyncRowDataHashMapList = new ArrayList<DBSyncRowDataFieldHashMap>();
                    List<DBSyncRowDataField> dbSyncRowDataFieldList = dbSyncRow.syncRowDatas();
                    if(dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0) {
                        for (DBSyncRowDataField dbSyncRowDataField : dbSyncRowDataFieldList) {
                            DBSyncRowDataFieldHashMap dbSyncRowDataFieldHashMap = DBSyncRowDataField.syncRowDataHashMap(dbSyncRowDataField);
                            editSyncRowDataHashMapList.add(dbSyncRowDataFieldHashMap);
                        }
                    }
                    // Stays true until the next Add click, so Save routes to editTableRows.
                    editIsEnabled = true;
                    Toast.makeText(this, "Loading", Toast.LENGTH_SHORT).show();
                    // new Handler() binds to the looper of the creating thread, here the main
                    // thread. The worker thread only posts, so the dialog is built on the main
                    // thread about 80 ms later, after the Loading toast has been queued.
                    Handler uiHandler = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    displayAddTableView(editIsEnabled,v);
                                    Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
                                }
                            }, 80);
                        }
                    }).start();

                break;
            case R.id.btn_horizontalAddTable:
                // Add opens an empty dialog; Save will route to addTableRows.
                editIsEnabled = false;
                fromHorizontalTable = true;
                Toast.makeText(this, "Loading", Toast.LENGTH_SHORT).show();
                Handler uiHandler2 = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        uiHandler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                displayAddTableView(editIsEnabled, v);
                                Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
                            }
                        }, 80);
                    }
                }).start();
                break;
            case R.id.btn_horizontalDeleteTable:
                Button button =(Button)v;
                fromHorizontalTable = true;
                // The tag was set to the displayed row by displayHorizontalTableView; a null tag
                // means no row has been shown, and nothing happens.
                DBSyncRowData dbSyncRowData1 = (DBSyncRowData)button.getTag();
                if(dbSyncRowData1 != null){
                    editRowId = dbSyncRowData1.rowId;
                    showRowDeletionConfirmationDialog();

                }
                break;
            case R.id.btn_horizontalEditTable:
                DBSyncRowData dbSyncRow1 = (DBSyncRowData)((Button)v).getTag();
                if(dbSyncRow1 != null){
                    editRowId = dbSyncRow1.rowId;
                }else{
                    break;
                }
                editSyncRowDataHashMapList = new ArrayList<DBSyncRowDataFieldHashMap>();
                List<DBSyncRowDataField> dbSyncRowDataFieldList1 = dbSyncRow1.syncRowDatas();
                if(dbSyncRowDataFieldList1 != null && dbSyncRowDataFieldList1.size() > 0) {
                    for (DBSyncRowDataField dbSyncRowDataField : dbSyncRowDataFieldList1) {
                        DBSyncRowDataFieldHashMap dbSyncRowDataFieldHashMap = DBSyncRowDataField.syncRowDataHashMap(dbSyncRowDataField);
                        editSyncRowDataHashMapList.add(dbSyncRowDataFieldHashMap);
                    }
                }
                editIsEnabled = true;
                fromHorizontalTable = true;
                Toast.makeText(this, "Loading", Toast.LENGTH_SHORT).show();
                Handler uiHandler1 = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        uiHandler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                displayAddTableView(editIsEnabled,v);
                                Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
                            }
                        }, 80);
                    }
                }).start();
                break;
            case R.id.btn_horizontalPrevious:
                fromHorizontalTable = true;
                // Both pagination buttons share one handler, which compares the button against the
                // injected fields.
                horizontalPaginationButtonClicked((Button)v);
                break;
            case R.id.btn_horizontalNext:
                fromHorizontalTable = true;
                horizontalPaginationButtonClicked((Button)v);
                break;

            case R.id.btn_saveTableRow:

                // This compares counts only: one map per cell passes even when values are empty.
                // Because the dialog always creates one entry per cell, the error dialog appears
                // only if the counts differ.
                if(labelValuesList != null && tableCellsList != null){

                    // check that there is a value entry for every table cell
                    if (labelValuesList.size() != tableCellsList.size()) {
                        showRowInCompleteErrorDialog();
                    } else {
                        // Clearing focus fires the focused text field's focus listener, committing
                        // its last text into labelValuesList before the dialog closes and the
                        // values are stored.
                        convertView.clearFocus();
                        if (addTableDialog != null)
                            addTableDialog.dismiss();
                        // check if we are editing an existing table row or adding a new table row
                        if (editIsEnabled) {
                            editTableRows();
                        } else {
                            addTableRows();
                        }
                    }


                }

                break;

            // Cancel stores nothing; labelValuesList is rebuilt the next time the dialog opens.
            case R.id.btn_cancelTableRow:

                if(addTableDialog != null)
                    addTableDialog.dismiss();

                break;
        }
    }

    /**
     * Moves horizontalRowIndex one step, sets the button states, and redraws in pagination mode.
     * Example with 3 rows: Next from index 1 gives 2, which is at least size minus 1, so Next is
     * disabled; Previous from 1 gives 0, so Previous is disabled.
     */
    private void horizontalPaginationButtonClicked(Button buttonClicked){

        // equals on these views compares identity, so this matches only the injected Next button.
        if(buttonClicked.equals(btn_HorizontalNext)){
            btn_HorizontalPrevious.setEnabled(true);
            btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);
            // The index can grow to at most the list size; getPaginationValuesForHorizontalTable
            // returns an empty list for that value.
            if( horizontalRowIndex < dbSyncRowDataList.size()) {
                ++horizontalRowIndex;
            }
            if(horizontalRowIndex >= dbSyncRowDataList.size() - 1){
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
            // With a single row, Next changes the buttons but does not redraw.
            if(dbSyncRowDataList.size() > 1) {
                displayHorizontalTableView(getPaginationValuesForHorizontalTable(), true);
            }
        }
        if(buttonClicked.equals(btn_HorizontalPrevious)){
            btn_HorizontalNext.setEnabled(true);
            btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
            if(horizontalRowIndex > 0) {
                --horizontalRowIndex;
            }
            if(horizontalRowIndex == 0){
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
            displayHorizontalTableView(getPaginationValuesForHorizontalTable(), true);
        }
    }

    /**
     * Returns the key/value records of the row at horizontalRowIndex in stored order and sets
     * currentSyncRowData to that row. It returns an empty list when there are no rows or the index
     * is out of range.
     */
    private List<DBSyncRowDataFieldHashMap> getPaginationValuesForHorizontalTable(){
        List<DBSyncRowDataFieldHashMap>dbRowHashMapList = new ArrayList<DBSyncRowDataFieldHashMap>();


        if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){

            if( horizontalRowIndex >= 0 && horizontalRowIndex < dbSyncRowDataList.size()) {
                currentSyncRowData = dbSyncRowDataList.get(horizontalRowIndex);
            }else{
                return dbRowHashMapList;
            }
            List<DBSyncRowDataField>dbRowDataFieldList=currentSyncRowData.syncRowDatas();
            if(dbRowDataFieldList != null && dbRowDataFieldList.size() > 0){

                for(DBSyncRowDataField dbRowDataField:dbRowDataFieldList){
                    DBSyncRowDataFieldHashMap dbRowDataFieldHashMap=DBSyncRowDataField.syncRowDataHashMap(dbRowDataField);
                    dbRowHashMapList.add(dbRowDataFieldHashMap);
                }
            }

        }

        return dbRowHashMapList;
    }

    /**
     * Asks before deleting. OK calls deleteTableRows, which removes the row whose rowId was stored
     * in editRowId just before this dialog opened.
     */
    private void showRowDeletionConfirmationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(fromHorizontalTable?getString(R.string.STR_REMOVE_TABLE):getString(R.string.STR_REMOVE_ROW_FROM_TABLE))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteTableRows();

                       dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both buttons only close this message; the row dialog, already dismissed or not, is not
     * reopened.
     */
    private void showRowInCompleteErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.STR_ERROR_ALL_FIELDS_NOT_EMPTY))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the dialog values as a new row. Its rowId is the last stored row's rowId plus 1: rows
     * with ids 1, 2 and 5 give 6, so ids stay unique after deletions. Each labelValuesList entry
     * becomes one field record and one key/value record. The table ID is then recorded,
     * preferences updated, horizontal paging reset to the first row, and the views rebuilt.
     */
    public void addTableRows() {

        int addedRowId = 0;
        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);

        if(dbSyncDetailTable!= null){
            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){
                // This size is used as the base only if the last list entry is null; otherwise the
                // last row's rowId replaces it.
                addedRowId = dbSyncRowDataList.size();
                int index = addedRowId - 1;
                DBSyncRowData dbRD = dbSyncRowDataList.get(index);
                if(dbRD != null){
                    addedRowId = dbRD.rowId;
                }
            }



            DBSyncRowData dbSyncRowData = new DBSyncRowData();
            dbSyncRowData.dbSyncDetails = dbSyncDetailTable;
            // Example: a last rowId of 5 gives the new row id 6.
            dbSyncRowData.rowId = addedRowId + 1;// increment row Id
            dbSyncRowData.save();


            if(labelValuesList != null && labelValuesList.size() > 0){
                for(HashMap<String, String> labelValuesHashMap : labelValuesList){
                    DBSyncRowDataField dbSyncRowDataField = new DBSyncRowDataField();
                    dbSyncRowDataField.dbSyncRowData = dbSyncRowData;
                    dbSyncRowDataField.save();

                    DBSyncRowDataFieldHashMap dbSyncRowDataFieldHashMap = new DBSyncRowDataFieldHashMap();
                    dbSyncRowDataFieldHashMap.dbSyncRowDataField = dbSyncRowDataField;
                    // Each map holds exactly one entry, dataField to value, so the first entry is
                    // the whole record.
                    Entry<String, String> labelValEntry = labelValuesHashMap.entrySet().iterator().next();

                    dbSyncRowDataFieldHashMap.rowDataFieldKey = labelValEntry.getKey();
                    dbSyncRowDataFieldHashMap.rowDataFieldValue = labelValEntry.getValue();
                    dbSyncRowDataFieldHashMap.save();
                }
            }

        }else{



            // With no detail table yet, one is created and linked to selectedTable and its
            // tableId, and the first row gets rowId 1.
            dbSyncDetailTable = new DBSyncDetailTable();
            dbSyncDetailTable.tableId = selectedTable.tableId;
            dbSyncDetailTable.details = selectedTable;
            dbSyncDetailTable.save();

            DBSyncRowData dbSyncRowData = new DBSyncRowData();
            dbSyncRowData.dbSyncDetails = dbSyncDetailTable;
            dbSyncRowData.rowId = 1;
            dbSyncRowData.save();


            if(labelValuesList != null && labelValuesList.size() > 0){
                for(HashMap<String, String> labelValuesHashMap : labelValuesList){
                    DBSyncRowDataField dbSyncRowDataField = new DBSyncRowDataField();
                    dbSyncRowDataField.dbSyncRowData = dbSyncRowData;
                    dbSyncRowDataField.save();

                    DBSyncRowDataFieldHashMap dbSyncRowDataFieldHashMap = new DBSyncRowDataFieldHashMap();
                    dbSyncRowDataFieldHashMap.dbSyncRowDataField = dbSyncRowDataField;
                    Entry<String, String> labelValEntry = labelValuesHashMap.entrySet().iterator().next();

                    dbSyncRowDataFieldHashMap.rowDataFieldKey = labelValEntry.getKey();
                    dbSyncRowDataFieldHashMap.rowDataFieldValue = labelValEntry.getValue();
                    dbSyncRowDataFieldHashMap.save();
                }
            }
        }

        // Adds the table ID only if absent. When the list is empty, the else branch adds it
        // directly.
        if(modifiedTableIdsList != null && modifiedTableIdsList.size() > 0){
            Integer tableIdInt = selectedTable.tableId;
            if(!modifiedTableIdsList.contains(tableIdInt)){
                modifiedTableIdsList.add(tableIdInt);
            }
        }else{
             modifiedTableIdsList.add(selectedTable.tableId);
        }


        // Merges modifiedTableIdsList into the section's stored pending edits.
        save();
        // Only relevant once the horizontal layout has been built; as that flag is static, it may
        // already be true from an earlier screen.
        if(dbSyncDetailTable!= null && horizontalTableLoaded) {
            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            int rowSize = 0;
            if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){
                rowSize = dbSyncRowDataList.size();
            }
             // After an add the horizontal view goes back to the first row, not to the new one.
             horizontalRowIndex = 0;
            if(rowSize > 1){
                btn_HorizontalNext.setEnabled(true);
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }else{
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
        }

        // Rebuilds whichever layout the table uses from the updated database.
        setupTableViews();
    }

    /**
     * Finds the row whose rowId equals editRowId, deletes its field records, and recreates them
     * from labelValuesList in cell order. horizontalRowIndex moves to the edited row so the
     * horizontal view stays on it. If no row matches, nothing is stored and the views are not
     * rebuilt.
     */
    public void editTableRows() {

        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
        dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
        DBSyncRowData dbSyncRowDataToEdit = null;

        if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){
            for(DBSyncRowData dbSyncRowData : dbSyncRowDataList){
                // Matching is by stored rowId; the list position found is kept for the horizontal
                // view.
                if(dbSyncRowData.rowId == editRowId){
                    dbSyncRowDataToEdit = dbSyncRowData;
                    horizontalRowIndex = dbSyncRowDataList.indexOf(dbSyncRowData);
                    break;
                }

            }
       }


        if(dbSyncRowDataToEdit != null){

            // Existing field records are deleted rather than updated, so the row ends with exactly
            // one field per labelValuesList entry.
            List<DBSyncRowDataField> dbSyncRowDataFieldList = dbSyncRowDataToEdit.syncRowDatas();
            if(dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0){
                for(DBSyncRowDataField dbSyncRowDataField : dbSyncRowDataFieldList){
                    dbSyncRowDataField.delete();
                }

            }


            // Same record creation as addTableRows, but attached to the existing row.
            if(labelValuesList != null && labelValuesList.size() > 0){
                for(HashMap<String, String> labelValuesHashMap : labelValuesList){
                    DBSyncRowDataField dbSyncRowDataField = new DBSyncRowDataField();
                    dbSyncRowDataField.dbSyncRowData = dbSyncRowDataToEdit;
                    dbSyncRowDataField.save();

                    DBSyncRowDataFieldHashMap dbSyncRowDataFieldHashMap = new DBSyncRowDataFieldHashMap();
                    dbSyncRowDataFieldHashMap.dbSyncRowDataField = dbSyncRowDataField;
                    Entry<String, String> labelValEntry = labelValuesHashMap.entrySet().iterator().next();

                    dbSyncRowDataFieldHashMap.rowDataFieldKey = labelValEntry.getKey();
                    dbSyncRowDataFieldHashMap.rowDataFieldValue = labelValEntry.getValue();
                    dbSyncRowDataFieldHashMap.save();
                }
            }


            if(modifiedTableIdsList != null && modifiedTableIdsList.size() > 0){
                Integer tableIdInt = selectedTable.tableId;
                if(!modifiedTableIdsList.contains(tableIdInt)){
                    modifiedTableIdsList.add(tableIdInt);
                }
            }else{
                modifiedTableIdsList.add(selectedTable.tableId);
            }
            // Records the change in the section's pending edits before refreshing the display.
            save();

            if(dbSyncDetailTable!= null && horizontalTableLoaded) {
                dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
                int rowSize = 0;
                if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {
                    rowSize = dbSyncRowDataList.size();
                }

                // Example with 4 rows: index 0 disables only Previous, index 3 disables only Next,
                // and indexes 1 and 2 leave both enabled.
                if (rowSize > 1) {
                    btn_HorizontalNext.setEnabled(true);
                    btn_HorizontalPrevious.setEnabled(true);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);

                    if (horizontalRowIndex == 0) {
                        btn_HorizontalPrevious.setEnabled(false);
                        btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    } else if (horizontalRowIndex == rowSize - 1) {
                        btn_HorizontalNext.setEnabled(false);
                        btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    }

                } else {

                    btn_HorizontalPrevious.setEnabled(false);
                    btn_HorizontalNext.setEnabled(false);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                }
            }

            // Rebuilding inside the match branch means an unmatched editRowId leaves the screen
            // unchanged.
            setupTableViews();
        }


    }

    /**
     * Deletes every stored row whose rowId equals editRowId. Remaining rows keep their rowId
     * values. The method then records the table ID, updates preferences, resets horizontal paging
     * to the first row, and rebuilds the views.
     */
    public void deleteTableRows() {

        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
        dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
        if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){
            for(DBSyncRowData dbSyncRowData : dbSyncRowDataList){
                // Any row with a matching rowId is deleted, not just the first; with no match,
                // nothing is removed but the table is still recorded as modified.
                if(dbSyncRowData.rowId == editRowId){
                    dbSyncRowData.delete();
                }

            }
        }


        if(modifiedTableIdsList != null && modifiedTableIdsList.size() > 0){
            Integer tableIdInt = selectedTable.tableId;
            if(!modifiedTableIdsList.contains(tableIdInt)){
                modifiedTableIdsList.add(tableIdInt);
            }
        }else{
            modifiedTableIdsList.add(selectedTable.tableId);
        }
        save();

        if(dbSyncDetailTable!= null && horizontalTableLoaded) {
          dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            int rowSize = 0;
            if(dbSyncRowDataList != null && dbSyncRowDataList.size() > 0){
                rowSize = dbSyncRowDataList.size();
            }
            // After a delete the horizontal view returns to the first row.
            horizontalRowIndex = 0;
            if(rowSize > 1){
                btn_HorizontalNext.setEnabled(true);
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }else{
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
        }

        // Rebuilds the display without the deleted row; the spreadsheet numbering shifts for later
        // rows.
        setupTableViews();
    }

    /**
     * Hides the soft keyboard for the window holding the given view; the spinners call it on
     * touch.
     */
    @Override
    protected void dismissKeyboard(View spinner) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(spinner.getWindowToken(), 0);
    }


    /**
     * Activity-level spinner callbacks; they only log, since selections are handled by each
     * spinner's own listener.
     */
    @Override
    public void selectedIndices(List<Integer> indices) {
        Log.i("info", "selectedIndices");
        Log.d("debug  ", "selectedIndices");
    }

    @Override
    public void selectedStrings(List<String> strings) {
        Log.i("info", "selectedStrings");
        Log.d("debug  ", "selectedStrings");
    }


    /**
     * Single and check-box callbacks at activity level do nothing.
     */
    @Override
    public void selectedString(String strings) {

    }

    @Override
    public void checkBoxClicked(View checkBox,Boolean isSelected) {

    }

    /**
     * Parses the "currentEdits" preference, a JSON list defaulting to "[]", and returns the entry
     * equal to a fresh TransientSection made with the current section's id. It returns null when
     * there is no such entry or the parse gives null.
     */
    private TransientSection getTransientSection() {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String savedEditsString = prefs.getString("currentEdits", "[]");

        // The TypeToken subclass carries the generic list type, so Gson builds TransientSection
        // objects rather than generic maps.
        List<TransientSection> savedEdits = gson.fromJson(savedEditsString, new TypeToken<List<TransientSection>>(){}.getType());
        TransientSection currentEditForSection = new TransientSection(currentSection.getId());
        int indexOfThis = -1;
        if(savedEdits != null) {
            // indexOf relies on TransientSection.equals to match the fresh object against the
            // stored one.
            indexOfThis = savedEdits.indexOf(currentEditForSection);
            if (indexOfThis > -1)
                return savedEdits.get(indexOfThis);
        }
        // Null tells save() that this section has no stored entry yet.
        return null;
    }

    /**
     * Keeps this section's pending edits in the "currentEdits" preference, a JSON list of
     * TransientSection. When tables were modified, the section's entry is replaced (matched by
     * equals) with one that adds their IDs to those it held. When none were, an existing entry
     * with no photos and no photo deletions is dropped. Otherwise nothing is written.
     */
    private void save() {
        // The list and the entry come from two separate parses, so remove below finds the entry by
        // equals rather than by identity.
        List<TransientSection> savedEdits = getTransientEdits();
        TransientSection currentEditForSection = getTransientSection();

        if (modifiedTableIdsList != null && modifiedTableIdsList.size() > 0) {
            if (currentEditForSection == null) {
                currentEditForSection = new TransientSection(currentSection.getId());
            } else {
                // Removing the old entry before re-adding keeps only one entry per section in the
                // list.
                savedEdits.remove(currentEditForSection);
            }
            // add the table Ids changed here to those stored earlier for the section
            if (currentEditForSection.tableIdsList == null) {
                currentEditForSection.tableIdsList = new ArrayList<Integer>();
            }
            for (Integer tableId : modifiedTableIdsList) {
                if (!currentEditForSection.tableIdsList.contains(tableId)) {
                    currentEditForSection.tableIdsList.add(tableId);
                }
            }
            // The updated entry goes to the end of the list.
            savedEdits.add(currentEditForSection);
            saveTransients(savedEdits);
        } else if (currentEditForSection != null && (currentEditForSection.savedPhotosToDelete == null || currentEditForSection.savedPhotosToDelete.isEmpty()) && (currentEditForSection.photos == null || currentEditForSection.photos.isEmpty())) {
            savedEdits.remove(currentEditForSection);
            saveTransients(savedEdits);
        }

    }

    /**
     * Parses the same "currentEdits" preference and never returns null: a null parse becomes an
     * empty list.
     */
    private List<TransientSection> getTransientEdits() {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String savedEditsString = prefs.getString("currentEdits", "[]");

        List<TransientSection> savedEdits = gson.fromJson(savedEditsString, new TypeToken<List<TransientSection>>(){}.getType());
        if (savedEdits == null) savedEdits = new ArrayList<TransientSection>();
        return savedEdits;
    }

    /**
     * Serialises the list to JSON and writes it under both "currentEdits" and "TotalEdits".
     */
    private void saveTransients(List<TransientSection> savedEdits) {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentEdits", gson.toJson(savedEdits));
        editor.putString("TotalEdits", gson.toJson(savedEdits));
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // not checked here.
        editor.commit();
    }

    /**
     * Resolves the screen's data from the launching intent: "reportIdToView" loads the report,
     * "position" picks the section, and "tableId" picks the table. The intent must carry extras
     * and a valid position; a missing position gives -1, which is not a valid list index.
     */
    private void displayCurrentSection() {
        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when the extra is absent, so then only a table whose tableId is 0 would
        // match.
        int tableId = bundle.getInt("tableId");
        // get the selected saved report to view using the report id
        selectedReport = Report.load(Report.class, bundle.getLong("reportIdToView"));

        positionOfCurrentSection = getIntent().getIntExtra("position", -1);
        currentSection = selectedReport.sections().get(positionOfCurrentSection);

        List<Details> tableList = currentSection.details();
        if(tableList != null&& tableList.size() >0){
            for(Details details : tableList){
                // The first table with a matching tableId wins; if none matches, selectedTable
                // stays null.
                if(details.tableId == tableId){
                    selectedTable = details;
                    break;

                }
            }
        }
    }
}
