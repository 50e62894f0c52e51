/*
 * Shows the detail tables of one section of a stored report and lets the user add, edit and delete
 * their rows. onCreateView loads the report and section from the fragment arguments.
 * setupTableViewContents either draws the only table directly or fills a spinner of table names.
 * setupTableViews then draws either a spreadsheet grid, with one row per stored record, or a
 * horizontal label/value view paged one record at a time. Add and edit open a dialog whose inputs
 * write into labelValuesList; Save turns that list into stored row, field and key/value records,
 * records the table id in the "currentEdits" preference JSON, and redraws. Most methods share the
 * selected table, its cells, the loaded rows, the shown row index and the edit flags held in
 * fields, so the order in which those fields are set matters.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import java.util.Map;

/**
 * The fragment is the click listener for every button it finds or creates, and onClick dispatches
 * on the view id. The MultiSpinnerNew callbacks it implements near the end only log or do nothing;
 * each spinner built for the add dialog is given its own anonymous listeners instead.
 */
public class DetailsFragment extends Fragment implements
        View.OnClickListener, MultiSpinnerNew.OnMultipleItemsSelectedListener, MultiSpinnerNew.OnSingleItemsSelectedListener,
MultiSpinnerNew.OnCheckBoxClick {
    /**
     * Root view inflated in onCreateView. Every later lookup of table widgets goes through it, and
     * the drawing methods do nothing when it is null.
     */
    View inflatedDetailView;
    LinearLayout tableSelectionLayout;

    LinearLayout spreadsheetContainerLayout;
    LinearLayout horizontalContainerLayout;
    LinearLayout ll_NoDetailTable;
    LinearLayout sectionTitleLayout;
    TextView tv_SectionTitle;

    TextView tv_SelectTable;

    private ProgressDialog mProgressDialog;

    Report selectedReport;
    Section currentSection;
    /**
     * Index into selectedReport.sections(), read from the "position" argument; it keeps its
     * default of 0 when the arguments are missing.
     */
    int positionOfCurrentSection;

    /**
     * Tables of the current section, in the same order as the spinner entries, so a spinner
     * position is also an index into this list.
     */
    ArrayList<Details> detailTablesList = new ArrayList<>();
    Details selectedTable;
    /**
     * "SPREADSHEET" or "HORIZONTAL" selects the drawing method in setupTableViews; any other value
     * is only logged and nothing is drawn.
     */
    String layoutStyle;
    /**
     * Column definitions of the selected table. Their order fixes the order of the spreadsheet
     * header columns, the horizontal label rows, the dialog inputs and the labelValuesList
     * entries, and stored field values are matched to cells by position.
     */
    List<TabelCell> tableCellsList = new ArrayList<>();

    ArrayList<String> detailTableNamesList = new ArrayList<>();
    String selectedTableName;
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Spinner entries, built from detailTablesList in the same order.
     */
    String[] tableNamesArray;
    Spinner spinner_SelectTable ;
    LinearLayout spinner_selectTable_select , tv_selectTable_select;
    Button getChoice;
    LinearLayout spreadSheetHeaderLL;
    TextView tv_SpreadSheetTableName;
    TableLayout spreadSheetTable;
    Button btn_SpreadSheetAdd;

    ScrollView scroll_AddTableRow;
    LinearLayout ll_AddTableContainer;
    /**
     * Table inside the add/edit dialog, with one label/input row per cell.
     */
    TableLayout addTable;
    /**
     * Dialog that is currently open; Save and Cancel dismiss it through this field.
     */
    AlertDialog addTableDialog;

    LinearLayout horizontalHeaderLL;
    TableLayout horizontalTable;
    TextView tv_HorizontalTableName;
    Button btn_HorizontalAdd;
    Button btn_HorizontalEdit;
    Button btn_HorizontalDelete;
    Button btn_HorizontalPrevious;
    Button btn_HorizontalNext;
    AlertDialog.Builder addSpreadsheetTableBuilder;
    /**
     * Root of the add/edit dialog layout. Save clears focus on it so that the focused EditText
     * loses focus and copies its text into labelValuesList before the values are written.
     */
    View convertView;
    /**
     * One single-entry map per cell, dataField to value, in tableCellsList order. It is rebuilt
     * each time the dialog opens and is updated by the dialog's text boxes and spinners.
     * addTableRows and editTableRows read the single entry of each map.
     */
    ArrayList<HashMap<String, String>> labelValuesList = new ArrayList<>();
    /**
     * Ids of tables changed through this fragment instance, each listed once. save() adds them to
     * the section's stored list.
     */
    List<Integer> modifiedTableIdsList = new ArrayList<>();
    /**
     * Header column layouts from getSpreadsheetHeaderView, with the Actions column at index 0.
     * Data rows reuse their layout params so that their columns line up with the header.
     */
    List<LinearLayout> linearLayoutList = new ArrayList<>();
    List<Integer> cellSelectRowsList=new ArrayList<>();

    /**
     * Key/value records of the row being edited, in the row's field order. The dialog reads entry
     * i for cell i, so editing relies on the stored field order matching the cell order.
     */
    List<DBSyncRowDataFieldHashMap> editSyncRowDataHashMapList = new ArrayList<>();
    /**
     * rowId of the row chosen for edit or delete. editTableRows and deleteTableRows find the
     * stored row by comparing against this value.
     */
    int editRowId=0;
    /**
     * True when the dialog was opened from an edit button. Save then calls editTableRows instead
     * of addTableRows. The delayed dialog build reads this value when it runs, not when the button
     * is clicked.
     */
    boolean editIsEnabled=false;

    /**
     * Row currently shown in the horizontal view, set by pagination and by
     * displayHorizontalTableView.
     */
    DBSyncRowData currentSyncRowData;
    /**
     * Stored rows of the selected table. It is reset to an empty list when a table is picked.
     * setupTableViews reloads it for a horizontal table, and add, edit and delete reload it from
     * the DBSyncDetailTable.
     */
    List<DBSyncRowData> dbSyncRowDataList = new ArrayList<>();
    /**
     * Zero-based index into dbSyncRowDataList of the record shown in the horizontal view. With 3
     * rows it runs 0 to 2.
     */
    int horizontalRowIndex = 0;
    /**
     * Selects the deletion prompt text. Horizontal add, edit and delete set it to true; the
     * spreadsheet buttons and the pagination buttons set it to false.
     */
    boolean fromHorizontalTable = false;
    /**
     * Set after a horizontal table is drawn in this fragment and cleared when another table is
     * picked in the spinner.
     */
    boolean horizontalTableLoaded;
    private ProgressBar progress;
    AlertDialog tableNameSelectionDialog;
    MultiSpinnerSearch multiSpinnerSearch;
    int selectedRows;
    TabelCell newMultiCell;
    AdapterView.OnItemSelectedListener itemSelectedListener;
    Boolean       isFastTrack = false;

    ProgressBarHandler mProgressBarHandler;
    ProgressDialog dialog;
    ListView myList;

    TabelCell multiSpinnerTableCell;

    View multiSelect;
    MultiSpinnerNew newMultiSpinner;
    /**
     * The order here matters: displayCurrentSection must run before currentSection.details() is
     * read, and the layouts must be found before setupTableViewContents toggles their visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.details, container, false);
        this.inflatedDetailView = view;

        displayCurrentSection();
        // The cast requires details() to hand back an ArrayList.
        detailTablesList = (ArrayList<Details>) currentSection.details();

        tableSelectionLayout = (LinearLayout) view.findViewById(R.id.ll_tableSelection);
        spreadsheetContainerLayout = (LinearLayout) view.findViewById(R.id.ll_spreadsheetContainer);
        horizontalContainerLayout = (LinearLayout) view.findViewById(R.id.ll_horizontalContainer);
        ll_NoDetailTable = (LinearLayout) view.findViewById(R.id.ll_noDetailTable);
        sectionTitleLayout = (LinearLayout) view.findViewById(R.id.ll_sectionTitle);
        tv_SectionTitle = (TextView) view.findViewById(R.id.tv_sectionTitle);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle("Processing...");
        mProgressDialog.setMessage("Please wait.");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        setupTableViewContents();
        return view;
    }

    /**
     * Reads the report id and the section position from the arguments. Both keys must be present;
     * otherwise reportId stays 0 and the position keeps its previous value, and those values are
     * then used for the load and the section lookup.
     */
    private void displayCurrentSection() {
        long reportId = 0;

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("reportIdToView") && bundle.containsKey("position")) {
            reportId = bundle.getLong("reportIdToView");
            positionOfCurrentSection = bundle.getInt("position");
        }
        selectedReport = Report.load(Report.class, reportId);
        // Picks the section by position, so the position must be within the range of the report's
        // section list.
        currentSection = selectedReport.sections().get(positionOfCurrentSection);
    }


    /**
     * Chooses among three cases. With no tables it shows the no-table message and hides everything
     * else. With exactly one table it shows that table's header as fixed text, hides the spinner
     * and draws the table at once. With two or more it fills the spinner, and drawing then happens
     * only from the spinner's selection callback.
     */
    private void setupTableViewContents() {

        if (detailTablesList != null && detailTablesList.size() > 0) {

            ll_NoDetailTable.setVisibility(View.GONE);
            sectionTitleLayout.setVisibility(View.VISIBLE);
            tv_SectionTitle.setText(currentSection.sectionName);

            // On each pick, the horizontal paging state is reset so that the new table starts at
            // its first record before it is drawn.
            itemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    selectedTableName = spinnerArrayAdapter.getItem(position);

                    // The spinner lists the tables in order, so the position picks the table.
                    selectedTable = detailTablesList.get(position);

                    // This flag is set again only if setupTableViews draws a horizontal table. For
                    // a spreadsheet table it stays false, so add, edit and delete skip their
                    // pagination-button updates.
                    horizontalTableLoaded = false;
                    horizontalRowIndex = 0;
                    dbSyncRowDataList = new ArrayList<>();
                    setupTableViews();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            };

            // Only one table: no spinner is needed, and the same reset-and-draw steps as the
            // selection callback run here directly.
            if (detailTablesList.size() == 1) {
                tableSelectionLayout.setVisibility(View.VISIBLE);
                selectedTable = detailTablesList.get(0);
                if (inflatedDetailView != null) {
                    spinner_SelectTable = (Spinner) inflatedDetailView
                            .findViewById(R.id.spinner_selectTable);

                    spinner_selectTable_select = (LinearLayout)inflatedDetailView.findViewById(R.id.spinner_selectTable_select);
                    spinner_selectTable_select.setVisibility(View.GONE);

                    tv_SelectTable = (TextView) inflatedDetailView
                            .findViewById(R.id.tv_selectTable);
                    tv_SelectTable.setVisibility(View.VISIBLE);

                    tv_selectTable_select = (LinearLayout)inflatedDetailView.findViewById(R.id.tv_selectTable_select);
                    tv_selectTable_select.setVisibility(View.VISIBLE);

                    selectedTable = detailTablesList.get(0);
                    String headerName = selectedTable.tableHeader;

                    // A null or empty header is shown as "Table". The spinner list below replaces
                    // only null, so an empty header appears there as a blank entry.
                    if (headerName == null || headerName.equals("")) {
                        headerName = "Table";
                    }
                    tv_SelectTable.setText(headerName);

                    horizontalRowIndex = 0;
                    dbSyncRowDataList = new ArrayList<>();
                    setupTableViews();
                }
            } else {

                // Built fresh so that the names match detailTablesList one to one, which the
                // selection callback relies on.
                detailTableNamesList = new ArrayList<>();
                for (Details details : detailTablesList) {
                    String tableHeader = details.tableHeader;
                    if (tableHeader == null) {
                        tableHeader = "Table";
                    }
                    detailTableNamesList.add(tableHeader);
                }

                // Copies the names into a correctly sized array for the ArrayAdapter.
                if (detailTableNamesList != null && detailTableNamesList.size() > 0) {
                    tableNamesArray = new String[detailTableNamesList.size()];
                    tableNamesArray = detailTableNamesList.toArray(tableNamesArray);
                }
                tableSelectionLayout.setVisibility(View.VISIBLE);
                if (inflatedDetailView != null) {

                    spinner_SelectTable = (Spinner) inflatedDetailView
                            .findViewById(R.id.spinner_selectTable);

                    spinner_selectTable_select = (LinearLayout)inflatedDetailView.findViewById(R.id.spinner_selectTable_select);
                    spinner_selectTable_select.setVisibility(View.VISIBLE);



                    tv_SelectTable = (TextView) inflatedDetailView
                            .findViewById(R.id.tv_selectTable);

                    tv_selectTable_select = (LinearLayout)inflatedDetailView.findViewById(R.id.tv_selectTable_select);
                    tv_selectTable_select.setVisibility(View.GONE);

                    spinner_SelectTable.setPrompt(getString(R.string.STR_SELECT_TABLE_PROMPT));

                    spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, tableNamesArray);
                    spinner_SelectTable.setAdapter(spinnerArrayAdapter);

                    // The listener is attached after the adapter is set, so its position argument
                    // indexes the adapter just built.
                    spinner_SelectTable.setOnItemSelectedListener(itemSelectedListener);

                }

            }

        } else {

            // No tables: both table containers and the selector are hidden, leaving only the
            // no-table message.
            ll_NoDetailTable.setVisibility(View.VISIBLE);
            sectionTitleLayout.setVisibility(View.GONE);
            tableSelectionLayout.setVisibility(View.GONE);
            spreadsheetContainerLayout.setVisibility(View.GONE);
            horizontalContainerLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Reloads the cells of selectedTable and redraws in its layout style. Add, edit and delete all
     * call this afterwards to refresh the screen.
     */
    private void setupTableViews() {

        tableCellsList = selectedTable.tabelCells();

        for(TabelCell tabelCell:tableCellsList)
        {
            cellSelectRowsList.add(tabelCell.selectRows);
        }
        // layoutStyle is compared with equals, so it must not be null.
        layoutStyle = selectedTable.layoutStyle;
        if (layoutStyle.equals("SPREADSHEET")) {
            // Setup SPREADSHEET layout view
            setupSpreadSheetTableContents();
        } else if (layoutStyle.equals("HORIZONTAL")) {
            // Setup HORIZONTAL layout view

            DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
            // If no DBSyncDetailTable exists yet, dbSyncRowDataList keeps its current value, which
            // is an empty list right after a table is picked.
            if (dbSyncDetailTable != null) {
                dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            }

            // Field values of the record at horizontalRowIndex, gathered before the view is drawn.
            List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList = getPaginationValuesForHorizontalTable();
            setupHorizontalTableContents(dbRowDataHashMapList);
        } else {
            Log.e("we get new layout style",""+layoutStyle);
        }

    }

    /**
     * Clears the spreadsheet table and redraws it. When stored rows exist, it adds the header row
     * and then one TableRow per stored record: first an actions column with edit and delete
     * buttons tagged with the record, then one column per field showing its value. With no stored
     * rows only the title and the Add button remain, and no header is drawn.
     */
    private void setupSpreadSheetTableContents() {

        if (inflatedDetailView != null) {
            horizontalContainerLayout.setVisibility(View.GONE);
            spreadsheetContainerLayout.setVisibility(View.VISIBLE);

            spreadSheetHeaderLL = (LinearLayout) inflatedDetailView.findViewById(R.id.ll_spreadsheetHeader);

            tv_SpreadSheetTableName = (TextView) inflatedDetailView.findViewById(R.id.tv_spreadsheetTableName);
            String name = selectedTable.tableHeader;
            if (name == null) {
                name = "Table";
            }
            tv_SpreadSheetTableName.setText(name);

            btn_SpreadSheetAdd = (Button)inflatedDetailView.findViewById(R.id.btn_spreadsheetAddTable);
            btn_SpreadSheetAdd.setOnClickListener(this);

            spreadSheetTable = (TableLayout)inflatedDetailView.findViewById(R.id.table_spreadsheet);
            // Removes the previous drawing so that a redraw after add, edit or delete does not
            // stack rows.
            spreadSheetTable.removeAllViews();

            DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
            if (dbSyncDetailTable != null) {

                // This local list shadows the field, so drawing a spreadsheet leaves the
                // dbSyncRowDataList field untouched.
                List<DBSyncRowData> dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();

                if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {

                    // The header is built first because it refills linearLayoutList, which the
                    // data rows below borrow their layout params from.
                    TableRow rowHeader = getSpreadsheetHeaderView();
                    if (rowHeader != null) {
                        spreadSheetTable.addView(rowHeader);
                    }

                    TableRow row;
                    LinearLayout llColumn;
                    LinearLayout llcolumnActions;

                    Button btn_Edit;
                    Button btn_Delete;

                    LayoutParams columnParams;
                    TableRow.LayoutParams rl;

                    // One TableRow per stored record, in the order syncRowDataList returns them.
                    for (DBSyncRowData dbRowData : dbSyncRowDataList) {

                        row = new TableRow(getActivity());
                        // The orange row background shows through the 1 px row padding and the 1
                        // px right margin of each white column, which draws the grid lines.
                        row.setBackgroundColor(Color.parseColor("#ffa500"));
                        row.setPadding(1, 1, 1, 1);
                        row.setTag(dbRowData);


                        List<DBSyncRowDataField> dbSyncRowDataFieldList = dbRowData.syncRowDatas();
                        if (dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0) {

                            // create column params
                            rl = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                            rl.setMargins(0, 0, 1, 0);

                            // create column for delete and edit action
                            llcolumnActions = new LinearLayout(getActivity());
                            llcolumnActions.setBackgroundColor(Color.WHITE);

                            // The actions column reuses the layout params of the header's Actions
                            // column so that both have the same width. The header's params object
                            // itself is changed by setMargins here.
                            if (linearLayoutList != null && linearLayoutList.size() > 0) {
                                columnParams =  (TableRow.LayoutParams) linearLayoutList.get(0).getLayoutParams();
                                ((TableRow.LayoutParams) columnParams).setMargins(0, 0, 1, 0);
                                llcolumnActions.setLayoutParams(columnParams);
                            }
                            else
                            {
                                // Fallback when no header columns exist: weight 1 with a 1 px
                                // right margin, the same values the header uses.
                                rl.setMargins(0, 0, 1, 0);
                                llcolumnActions.setLayoutParams(rl);
                            }


                            btn_Edit = new Button(getActivity());
                            btn_Edit.setId(R.id.btn_editSpreadSheet);
                            // The tag carries the record, so onClick can read its rowId without
                            // looking it up again.
                            btn_Edit.setTag(dbRowData);
                            Drawable editImg=getResources().getDrawable(R.drawable.ic_menu_edit);
                            editImg.setColorFilter(0xff0099cc, PorterDuff.Mode.SRC_ATOP);
                            btn_Edit.setBackground(editImg);


                            // Both action buttons are 50 by 50 raw pixels with fixed margins. The
                            // delete button has a smaller right margin.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50, 50);
                            lp.setMargins(10, 5, 10, 5);
                            btn_Edit.setLayoutParams(lp);
                            btn_Edit.setOnClickListener(this);


                            btn_Delete = new Button(getActivity());
                            btn_Delete.setId(R.id.btn_deleteSpreadSheet);
                            btn_Delete.setTag(dbRowData);
                            Drawable deleteImg=getResources().getDrawable(R.drawable.ic_menu_close_clear_cancel);
                            deleteImg.setColorFilter(0xff0099cc, PorterDuff.Mode.SRC_ATOP);
                            btn_Delete.setBackground(deleteImg);

                            lp = new LinearLayout.LayoutParams(50, 50);
                            lp.setMargins(10, 5, 5, 5);
                            btn_Delete.setLayoutParams(lp);
                            btn_Delete.setOnClickListener(this);

                            llcolumnActions.addView(btn_Edit);
                            llcolumnActions.addView(btn_Delete);

                            row.addView(llcolumnActions);

                            // One column per stored field, in the order syncRowDatas returns them.
                            for (DBSyncRowDataField dynamicFieldKeyValue : dbSyncRowDataFieldList) {

                                DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMapObj =
                                        DBSyncRowDataField.syncRowDataHashMap(dynamicFieldKeyValue);

                                // create column for each dynamic row value
                                llColumn = new LinearLayout(getActivity());
                                llColumn.setBackgroundColor(Color.WHITE);

                                if (linearLayoutList != null && linearLayoutList.size() > 0) {
                                    // The field at position k borrows the params of header column
                                    // k. Every header column is built with weight 1 and the same
                                    // margin, so the widths come out equal. There must be at least
                                    // as many header columns as fields.
                                    int index = dbSyncRowDataFieldList.indexOf(dynamicFieldKeyValue);
                                    columnParams = (TableRow.LayoutParams) linearLayoutList.get(index).getLayoutParams();
                                    llColumn.setLayoutParams(columnParams);
                                } else {
                                    llColumn.setLayoutParams(rl);
                                }
                                llColumn.setWeightSum(1f);

                                // create value cell
                                TextView dataValueTextView = new TextView(getActivity());

                                dataValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                                // if there is more than one value,
                                // separate them with comma(,)
                                // and set the result as value in Cell
                                if (dynamicFieldKeyValueHashMapObj != null) {
                                    // Multi-select values are stored joined by "|" and shown
                                    // separated by commas; for example "A|B" is displayed as "A,
                                    // B". If the key/value record is null, the cell stays blank.
                                    dataValueTextView.setText(dynamicFieldKeyValueHashMapObj.rowDataFieldValue.replaceAll("\\|", ", "));

                                }
                                dataValueTextView.setTextColor(Color.BLACK);
                                // add cell to column
                                llColumn.addView(dataValueTextView);

                                // add columns to row
                                row.addView(llColumn);

                            }

                        }

                        // add rows to a table
                        spreadSheetTable.addView(row);
                    }

                }

            }

        }

    }

    /**
     * Builds a header row with one column more than there are cells: "Actions" first, then each
     * cell label. For example, 3 cells give columns 0 to 3. It replaces linearLayoutList with the
     * new columns. With no cells it returns an empty orange row and leaves linearLayoutList as it
     * was.
     */
    private TableRow getSpreadsheetHeaderView() {

        TableRow.LayoutParams rl;
        TableRow rowHeaders = new TableRow(getActivity());
        rowHeaders.setBackgroundColor(Color.parseColor("#ffa500"));
        rowHeaders.setPadding(1, 1, 1, 1);

        LinearLayout linearLayout;
        TextView column_Label;

        String columnLabel;

        if (tableCellsList != null && tableCellsList.size() > 0) {

            linearLayoutList = new ArrayList<>();


            // first column holds the actions, the rest the cell labels
            for (int i = 0; i <= tableCellsList.size(); i++) {
                // create column params
                rl = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                rl.setMargins(0, 0, 1, 0);

                // create column for each header
                linearLayout = new LinearLayout(getActivity());
                linearLayout.setBackgroundColor(Color.parseColor("#fafff4"));

                linearLayout.setLayoutParams(rl);
                // create value cell

                columnLabel = (i == 0) ? "Actions" : this.tableCellsList.get(i - 1).label;

                column_Label = new TextView(getActivity());
                column_Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);

                column_Label.setText(columnLabel);
                column_Label.setTextColor(Color.BLACK);

                // add cell to column
                linearLayout.addView(column_Label);
                // Kept so that the data rows can reuse this column's layout params.
                linearLayoutList.add(linearLayout);

                // add columns to row
                rowHeaders.addView(linearLayout);
            }

        }
        // Never null; the caller's null check does not change the result.
        return rowHeaders;
    }

    /**
     * Finds the horizontal widgets, routes their clicks to onClick and shows the table name. With
     * a null or empty row list, every button except Add is disabled and the table is hidden.
     * Otherwise the record at horizontalRowIndex is drawn, and the loaded flag is set for the add,
     * edit and delete paths.
     */
    private void setupHorizontalTableContents(List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList) {

        if (inflatedDetailView != null) {
            spreadsheetContainerLayout.setVisibility(View.GONE);
            horizontalContainerLayout.setVisibility(View.VISIBLE);

            horizontalHeaderLL = (LinearLayout) inflatedDetailView.findViewById(R.id.ll_horizontalHeader);
            horizontalTable = (TableLayout) inflatedDetailView.findViewById(R.id.table_horizontal);

            tv_HorizontalTableName = (TextView) inflatedDetailView.findViewById(R.id.tv_horizontalTableName);
            btn_HorizontalAdd = (Button) inflatedDetailView.findViewById(R.id.btn_horizontalAddTable);
            btn_HorizontalEdit = (Button) inflatedDetailView.findViewById(R.id.btn_horizontalEditTable);
            btn_HorizontalDelete = (Button) inflatedDetailView.findViewById(R.id.btn_horizontalDeleteTable);
            btn_HorizontalPrevious = (Button) inflatedDetailView.findViewById(R.id.btn_horizontalPrevious);
            btn_HorizontalNext = (Button) inflatedDetailView.findViewById(R.id.btn_horizontalNext);

            btn_HorizontalAdd.setOnClickListener(this);
            btn_HorizontalEdit.setOnClickListener(this);
            btn_HorizontalDelete.setOnClickListener(this);
            btn_HorizontalPrevious.setOnClickListener(this);
            btn_HorizontalNext.setOnClickListener(this);

            String name = selectedTable.tableHeader;
            if (name == null) {
                name = "Table";
            }
            tv_HorizontalTableName.setText(name);

            horizontalTable.setVisibility(View.VISIBLE);

            // Null and empty lists give the same visible result; only the order of the button
            // updates differs.
            if (dbSyncRowDataList == null) {


                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);

                btn_HorizontalEdit.setEnabled(false);
                btn_HorizontalEdit.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalDelete.setEnabled(false);
                btn_HorizontalDelete.setBackgroundResource(R.drawable.addrow_disable_button_bg);

                if (horizontalTable != null)
                    horizontalTable.removeAllViews();
                horizontalTable.setVisibility(View.GONE);
            } else if (dbSyncRowDataList.size() > 0) {
                // fromPagination is false, so displayHorizontalTableView recomputes Next and
                // Previous from horizontalRowIndex.
                displayHorizontalTableView(dbRowDataHashMapList, false);
            } else {
                if (horizontalTable != null)
                    horizontalTable.removeAllViews();
                horizontalTable.setVisibility(View.GONE);

                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalEdit.setEnabled(false);
                btn_HorizontalDelete.setEnabled(false);

                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalEdit.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalDelete.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
            // Set whenever the containing view exists, even if the table was left empty.
            horizontalTableLoaded = true;

        }

    }

    /**
     * Redraws the horizontal table for one record and enables Edit and Delete. When fromPagination
     * is false, it also sets Next and Previous from the index. For example, with 3 rows, index 0
     * enables only Next, index 2 enables only Previous, and index 1 enables both. When
     * fromPagination is true, horizontalPaginationButtonClicked has already set them.
     */
    private void displayHorizontalTableView(List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList, boolean fromPagination) {

        // Clears the earlier record's rows before drawing the next one.
        if (horizontalTable != null)
            horizontalTable.removeAllViews();

        if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {

            btn_HorizontalEdit.setEnabled(true);
            btn_HorizontalDelete.setEnabled(true);

            btn_HorizontalEdit.setBackgroundResource(R.drawable.addrow_button_bg);
            btn_HorizontalDelete.setBackgroundResource(R.drawable.addrow_button_bg);

            if (!fromPagination) {

                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);

                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                // enable next / previous depending on the current row
                if(dbSyncRowDataList.size()==1){
                    // A single record has nowhere to page, so both buttons stay disabled.
                    btn_HorizontalNext.setEnabled(false);
                    btn_HorizontalPrevious.setEnabled(false);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                }
                else if (horizontalRowIndex == 0)
                {
                    btn_HorizontalNext.setEnabled(true);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                    btn_HorizontalPrevious.setEnabled(false);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                }
                else if(horizontalRowIndex==dbSyncRowDataList.size()-1)
                {
                    btn_HorizontalNext.setEnabled(false);
                    btn_HorizontalPrevious.setEnabled(true);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                }
                else if(horizontalRowIndex>=1){
                    btn_HorizontalNext.setEnabled(true);
                    btn_HorizontalPrevious.setEnabled(true);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);
                }
            }



            // The Edit and Delete buttons are tagged with the record being shown, and onClick
            // reads its rowId from the tag. If the index is out of range, the tags keep the
            // previous record.
            if (dbSyncRowDataList.size() > horizontalRowIndex) {
                currentSyncRowData = dbSyncRowDataList.get(horizontalRowIndex);
                btn_HorizontalEdit.setTag(currentSyncRowData);
                btn_HorizontalDelete.setTag(currentSyncRowData);
            }

            // Drawn even when the value list is empty; the labels still appear with blank values.
            displayHorizontalTableRows(dbRowDataHashMapList);

        } else {

            // No records: the table is hidden and Edit and Delete are disabled. Only Add stays
            // usable.
            horizontalTable.setVisibility(View.GONE);

            btn_HorizontalEdit.setEnabled(false);
            btn_HorizontalDelete.setEnabled(false);

            btn_HorizontalEdit.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            btn_HorizontalDelete.setBackgroundResource(R.drawable.addrow_disable_button_bg);

            if (!fromPagination) {
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);

                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }

        }

    }

    /**
     * Draws one label/value row per cell. The label comes from the cell, and the value comes from
     * the field at the same position. When fewer values than cells are given, the remaining values
     * stay blank.
     */
    private void displayHorizontalTableRows(List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList) {

        TableRow tableRow;
        String columnLabel;
        TableRow.LayoutParams rl;


        for (int i = 0; i < tableCellsList.size(); i++) {
            tableRow = new TableRow(getActivity());
            tableRow.setBackgroundColor(Color.parseColor("#ffa500"));
            tableRow.setPadding(1, 1, 1, 1);

            // Both columns share this one params object with weight 1, so they split the row width
            // evenly.
            rl = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            rl.setMargins(0, 0, 1, 0);

            // create column for the key
            LinearLayout leftColumnLinearLayout = new LinearLayout(getActivity());
            leftColumnLinearLayout.setBackgroundColor(Color.WHITE);

            leftColumnLinearLayout.setLayoutParams(rl);

            // create column for the value
            LinearLayout rightColumnLinearLayout = new LinearLayout(getActivity());
            rightColumnLinearLayout.setBackgroundColor(Color.WHITE);

            rightColumnLinearLayout.setLayoutParams(rl);

            // create key cell
            columnLabel = tableCellsList.get(i).label;
            TextView keyTextView = new TextView(getActivity());
            keyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            keyTextView.setText(columnLabel);
            keyTextView.setGravity(Gravity.LEFT);
            keyTextView.setPadding(15, 15, 5, 15);
            keyTextView.setTextColor(Color.BLACK);


            // create value cell
            TextView valueTextView = new TextView(getActivity());
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            valueTextView.setPadding(15, 15, 5, 15);
            // The value is shown with "|" replaced by ", ", the same as in the spreadsheet cells.
            if (dbRowDataHashMapList != null && dbRowDataHashMapList.size() > i) {
                valueTextView.setText(dbRowDataHashMapList.get(i).rowDataFieldValue.replaceAll("\\|", ", "));
            }
            // add cell to column
            leftColumnLinearLayout.addView(keyTextView);
            rightColumnLinearLayout.addView(valueTextView);

            // add columns to row
            tableRow.addView(leftColumnLinearLayout);
            tableRow.addView(rightColumnLinearLayout);

            // add rows to a table
            horizontalTable.addView(tableRow);


        }

    }

    /**
     * Hides the soft keyboard for the view's window. It uses the Activity, while hideKeyboard uses
     * getContext; the effect is the same.
     */
    protected void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Builds and shows a new add/edit dialog. Each cell gets a label and an input: a
     * dictionary-backed multi or single spinner, or an EditText chosen by textboxRows.
     * labelValuesList is seeded with one entry per cell, holding an empty string when adding or
     * the stored value when editing. In edit mode, editSyncRowDataHashMapList must hold an entry
     * for every cell, because the seeding step reads entry i without a size check.
     */
    private void displayAddTableView(final boolean editEnabled, View v) {
        String title = "";
        addSpreadsheetTableBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = getActivity().getLayoutInflater();
        convertView = li.inflate(R.layout.add_table_row, null);
        addSpreadsheetTableBuilder.setView(convertView);

        // The title follows the id of the clicked button. Ids not listed here, such as the
        // spreadsheet add and edit buttons, leave the title empty.
        switch (v.getId()) {

            case R.id.btn_horizontalAddTable:
                title = "Add Table";
                break;

            case R.id.btn_editAccordionSpreadSheet:
                title = "Edit Row";
                break;

            case R.id.btn_horizontalEditTable:
                title = "Edit Table ";
                break;

        }
        addSpreadsheetTableBuilder.setTitle(title);

        scroll_AddTableRow = (ScrollView) convertView.findViewById(R.id.scroll_addTableRow);

        ll_AddTableContainer = (LinearLayout) convertView.findViewById(R.id.ll_addTableContainer);
        // Touching the blank area of the form hides the keyboard. Returning false lets the touch
        // continue to the views underneath.
        ll_AddTableContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                dismissKeyboard(v);
                return false;
            }

        });

        addTable = (TableLayout) convertView.findViewById(R.id.table_addTableRow);

        Button btn_Save = (Button) convertView.findViewById(R.id.btn_saveTableRow);
        Button btn_Cancel = (Button) convertView.findViewById(R.id.btn_cancelTableRow);

        // Save and Cancel are routed to the fragment's onClick, which reads editIsEnabled and
        // labelValuesList.
        btn_Save.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);

        // A fresh list per dialog, so values from an earlier dialog cannot leak into this one.
        labelValuesList = new ArrayList<>();

        for (int i = 0; i < tableCellsList.size(); i++) {

            String dataField = tableCellsList.get(i).dataField;

            String dataValue = "";

            if (editEnabled) {
                dataValue = editSyncRowDataHashMapList.get(i).rowDataFieldValue;
            }

            // A cell with no matching input below still gets an entry, so Save's count check
            // passes and its seeded value is written.
            HashMap<String, String> keyValuePair = new HashMap<>();
            keyValuePair.put(dataField, dataValue);
            labelValuesList.add(keyValuePair);

            TableRow tableRow = new TableRow(getActivity());
            tableRow.setBackgroundColor(Color.parseColor("#ffa500"));
            tableRow.setPadding(1, 1, 1, 1);

            // create column params
            TableRow.LayoutParams rl = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            rl.setMargins(0, 0, 1, 0);

            // create column for the label
            LinearLayout leftColumnLinearLayout = new LinearLayout(getActivity());
            leftColumnLinearLayout.setBackgroundColor(Color.WHITE);

            leftColumnLinearLayout.setLayoutParams(rl);

            // create column for the input
            LinearLayout rightColumnLinearLayout = new LinearLayout(getActivity());
            rightColumnLinearLayout.setBackgroundColor(Color.WHITE);

            rightColumnLinearLayout.setLayoutParams(rl);

            // create key cell
            TabelCell tableCellObj = tableCellsList.get(i);
            String columnLabel = tableCellObj.label;
            TextView column_Label = new TextView(getActivity());
            column_Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            column_Label.setText(columnLabel);
            column_Label.setPadding(5, 10, 5, 5);
            column_Label.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            column_Label.setTextColor(Color.BLACK);

            leftColumnLinearLayout.addView(column_Label);

            List<DBDictionaryData> dictionaryDataList = tableCellObj.dictionaryData();

            // A dictionary input is used only when the table has a dictionary and the cell has
            // entries. Otherwise the cell falls through to the text-box choices.
            if (selectedTable.hasDictionary && dictionaryDataList != null && dictionaryDataList.size() > 0) {

                List<String> spinnerData = new ArrayList<>();
                for (DBDictionaryData dbDictionaryData : dictionaryDataList) {
                    String cellValue = dbDictionaryData.text;
                    // Entries with empty text are left out of the choices. If all of them are
                    // empty, no input is added for the cell, and its entry keeps the seeded value.
                    if (cellValue.isEmpty()) {
                        dictionaryDataList.indexOf(dbDictionaryData);
                        continue;

                    }

                    spinnerData.add(cellValue);
                }
                if (spinnerData.size() > 0) {
                    // more than one selectable row means a multi-select spinner
                    if (tableCellObj.selectRows > 1) {
                        // selectRows above 1 gives a multi-select spinner; 1 or less gives a
                        // single-choice spinner.
                        MultiSpinnerNew valueTextView = setupSpinner(tableCellObj, spinnerData);
                        if (editEnabled ) {
                            if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {
                                String valToSet = editSyncRowDataHashMapList.get(i).rowDataFieldValue;

                                if (!valToSet.equals("")) {
                                    // Stored multi values are split on the "|" joiner; for example
                                    // "A|B" gives [A, B], which are then pre-selected.
                                    List<String> itemValues = Arrays.asList(valToSet.split("\\|"));

                                    if (itemValues.size() >= 0) {
                                        valueTextView.setSelection(itemValues);
                                        Log.d("DeatilsFragment","setSelection");

                                    }

                                }
                            }

                        }

                        rightColumnLinearLayout.addView(valueTextView);
                    } else if (tableCellObj.selectRows<= 1) {
                        // The single-choice spinner is pre-selected by the stored text, and an
                        // empty stored value leaves it at its default.
                        MultiSpinnerNew valueTextView = singleSpinner(tableCellObj, spinnerData);
                        if (editEnabled) {
                            if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {
                                String valToSet = editSyncRowDataHashMapList.get(i).rowDataFieldValue;

                                if (!valToSet.equals("")) {
                                    valueTextView.setSingleSelection(valToSet);
                                }
                            }
                        }
                        rightColumnLinearLayout.addView(valueTextView);
                    }
                }

            } else if(tableCellObj.textboxRows > 1) {
                // textboxRows above 1 gives a multi-line text box. Exactly 1 gives the same kind
                // of box. Zero or a negative value gives no input.
                EditText valueTextView = setupEditText(tableCellObj);
                valueTextView.setSingleLine(false);
                valueTextView.setInputType(InputType.TYPE_CLASS_TEXT);

                if (editEnabled ) {
                    if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {
                        String valToSet = editSyncRowDataHashMapList.get(i).rowDataFieldValue;

                        // Updates the first map that holds this cell's dataField. If two cells
                        // share a dataField, the later cell writes into the earlier cell's entry.
                        if (labelValuesList != null && labelValuesList.size() > 0) {
                            int index = -1;
                            for (HashMap<String, String> hashMap : labelValuesList) {
                                if (hashMap.containsKey(tableCellObj.dataField)) {
                                    index = labelValuesList.indexOf(hashMap);
                                    break;
                                }
                            }
                            if (index > -1) {
                                HashMap<String, String> keyValToUpdate = labelValuesList.get(index);
                                keyValToUpdate.put(tableCellObj.dataField, valToSet);
                                labelValuesList.set(index, keyValToUpdate);
                            }
                        }
                        valueTextView.setSingleLine(false);

                        // Pre-filled text reaches labelValuesList through the update above. Later
                        // edits reach it only when the box loses focus.
                        valueTextView.setText(valToSet);
                    }
                }
                rightColumnLinearLayout.addView(valueTextView);
            } else if(tableCellObj.textboxRows==1) {
                EditText valueTextView = setupEditText(tableCellObj);
                valueTextView.setSingleLine(false);
                valueTextView.setInputType(InputType.TYPE_CLASS_TEXT);

                if (editEnabled ) {
                    if (editSyncRowDataHashMapList != null && editSyncRowDataHashMapList.size() > i) {
                        String valToSet = editSyncRowDataHashMapList.get(i).rowDataFieldValue;

                        if (labelValuesList != null && labelValuesList.size() > 0) {
                            int index = -1;
                            for (HashMap<String, String> hashMap : labelValuesList) {
                                if (hashMap.containsKey(tableCellObj.dataField)) {
                                    index = labelValuesList.indexOf(hashMap);
                                    break;
                                }
                            }
                            if (index > -1) {
                                HashMap<String, String> keyValToUpdate = labelValuesList.get(index);
                                keyValToUpdate.put(tableCellObj.dataField, valToSet);
                                labelValuesList.set(index, keyValToUpdate);
                            }
                        }
                        valueTextView.setSingleLine(false);

                        valueTextView.setText(valToSet);
                    }
                }
                rightColumnLinearLayout.addView(valueTextView);
            }
            // The label goes in the left column and the input, if any, in the right column.
            tableRow.addView(leftColumnLinearLayout);
            tableRow.addView(rightColumnLinearLayout);

            // add rows to a table
            addTable.addView(tableRow);
        }
        // A new dialog is built on every call; Save and Cancel dismiss it.
        addTableDialog = addSpreadsheetTableBuilder.create();

        addTableDialog.show();
    }


    /**
     * Creates an EditText tagged with its cell. When it loses focus, the text is written into the
     * labelValuesList entry for the cell's dataField. Typing alone does not update the list, which
     * is why Save clears focus before reading it.
     */
    private EditText setupEditText(TabelCell tabelCellObj) {

        EditText editText = new EditText(getActivity());
        editText.setTag(tabelCellObj);

        TableRow.LayoutParams rk = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        editText.setLayoutParams(rk);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                EditText editText = (EditText) v;

                // Only the change to unfocused writes a value; gaining focus does nothing.
                if (!hasFocus) {
                    String valueToSave = editText.getText().toString();

                    TabelCell dynamicField = (TabelCell) editText.getTag();

                    if (dynamicField != null) {

                        if (labelValuesList != null && labelValuesList.size() > 0) {
                            int index = -1;
                            for (HashMap<String, String> hashMap : labelValuesList) {
                                if (hashMap.containsKey(dynamicField.dataField)) {
                                    index = labelValuesList.indexOf(hashMap);
                                    break;
                                }
                            }
                            // If no entry holds this dataField, the text is dropped.
                            if (index > -1) {
                                HashMap<String, String> keyValToUpdate = labelValuesList.get(index);
                                keyValToUpdate.put(dynamicField.dataField, valueToSave);
                                labelValuesList.set(index, keyValToUpdate);
                            }
                        }

                    }

                }

            }
        });


        return editText;

    }

    /**
     * Builds a single-choice MultiSpinnerNew, created with the boolean flag set to true, unlike
     * setupSpinner, which passes false. Its selection is written into labelValuesList under the
     * cell's dataField. The newMultiSpinner field is overwritten each time and holds the last
     * spinner built.
     */
    private MultiSpinnerNew singleSpinner(final TabelCell dynamicField, List<String> spinnerDataArray) {
        newMultiSpinner = new MultiSpinnerNew(getActivity(),true);
        newMultiSpinner.setTag(dynamicField);
        LinearLayout.LayoutParams ch = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        newMultiSpinner.setLayoutParams(ch);
        newMultiSpinner.setItems(spinnerDataArray);
        newMultiSpinner.setListenerSingle(new MultiSpinnerNew.OnSingleItemsSelectedListener() {

            @Override
            public void selectedString(String valueToSave) {

                if (dynamicField != null) {
                    // The "Select" entry stands for no choice and is stored as an empty string.
                    if (valueToSave.equals("Select")) {

                        valueToSave = "";
                    }

                    if (labelValuesList != null && labelValuesList.size() > 0) {
                        int index = -1;
                        for (HashMap<String, String> hashMap : labelValuesList) {
                            if (hashMap.containsKey(dynamicField.dataField)) {
                                index = labelValuesList.indexOf(hashMap);
                                break;
                            }
                        }
                        if (index > -1) {
                            HashMap<String, String> keyValToUpdate = labelValuesList.get(index);
                            keyValToUpdate.put(dynamicField.dataField, valueToSave);
                            labelValuesList.set(index, keyValToUpdate);
                        }
                    }


                }
            }
        });
        // Tapping a checkbox in the spinner hides the keyboard.
        newMultiSpinner.setListenerCheckBoxClick(new MultiSpinnerNew.OnCheckBoxClick() {

            @Override
            public void checkBoxClicked(View view, Boolean check) {
            hideKeyboard(view);
            }
        });
        return newMultiSpinner;
    }

    /**
     * Builds a multi-select MultiSpinnerNew for a cell. Touching it hides the keyboard. Each
     * selection change joins the chosen strings with "|" and writes the result into
     * labelValuesList under the cell's dataField.
     */
    private MultiSpinnerNew setupSpinner(final TabelCell dynamicField, List<String> spinnerDataList) {
        newMultiSpinner = new MultiSpinnerNew(getActivity(),false );
        newMultiSpinner.setTag(dynamicField);

        TableRow.LayoutParams rp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        newMultiSpinner.setLayoutParams(rp);
        newMultiSpinner.setItems(spinnerDataList);

        newMultiSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                dismissKeyboard(v);
                return false;
            }

        });

        newMultiSpinner.setListener(new MultiSpinnerNew.OnMultipleItemsSelectedListener() {

            @Override
            public void selectedStrings(List<String> strings) {

                if (dynamicField != null) {
                    // join the selected values with "|"
                    StringBuilder stringBuilder = new StringBuilder();
                    // The separator starts empty, so no leading bar is written: ["A", "B"] gives
                    // "A|B", a single choice gives just that value, and no choice gives "".
                    String sep = "";
                    for (String s : strings) {
                        stringBuilder.append(sep).append(s);
                        sep = "|";
                    }
                    String valueToSave = stringBuilder.toString();
                    // Only a lone "Select" is mapped to empty. If "Select" is chosen together with
                    // other values, it stays part of the joined string.
                    if (valueToSave.equals("Select")) {
                        valueToSave = "";
                    }

                    if (labelValuesList != null && labelValuesList.size() > 0) {
                        int index = -1;
                        for (HashMap<String, String> hashMap : labelValuesList) {
                            if (hashMap.containsKey(dynamicField.dataField)) {
                                index = labelValuesList.indexOf(hashMap);
                                break;
                            }
                        }
                        if (index > -1) {
                            HashMap<String, String> keyValToUpdate = labelValuesList.get(index);
                            keyValToUpdate.put(dynamicField.dataField, valueToSave);
                            labelValuesList.set(index, keyValToUpdate);
                        }
                    }

                }

            }

            // Index callbacks are ignored; only the joined strings are stored.
            @Override
            public void selectedIndices(List<Integer> indices) {
            }
        });
        newMultiSpinner.setListenerCheckBoxClick(new MultiSpinnerNew.OnCheckBoxClick() {

            @Override
            public void checkBoxClicked(View view, Boolean check) {
                hideKeyboard(view);
            }
        });


        return newMultiSpinner;

    }

    /**
     * Hides the soft keyboard for the window holding the view, used by the spinner checkbox
     * callbacks.
     */
    private void hideKeyboard(View view) {
        // remove keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Routes every button this fragment wires to itself. The add and edit cases first set
     * editIsEnabled and fromHorizontalTable, show a "Loading" toast, and open the dialog 80 ms
     * later on the main thread. The delete cases record editRowId and ask for confirmation. Save
     * validates the values and writes them.
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            case R.id.btn_spreadsheetAddTable: {
                // Adding starts with an empty form; fromHorizontalTable false selects the row
                // deletion prompt for any later delete.
                editIsEnabled = false;
                fromHorizontalTable = false;

                final Context context = getActivity();
                CharSequence text = "Loading";
                int duration = Toast.LENGTH_SHORT;


                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                // The Handler is created on the thread running onClick, the main thread, so the
                // posted Runnable builds the dialog on that thread. The worker thread only posts
                // it.
                final Handler hand = new Handler();
                Thread logicThread = new Thread(new Runnable() {
                    public void run() {
                        hand.postDelayed(new Runnable() {
                            public void run() {
                                // The button view is passed on so that displayAddTableView can
                                // choose the title from its id.
                                displayAddTableView(editIsEnabled, v);
                                Context context = getActivity();
                                CharSequence text = "Done";
                                int duration = Toast.LENGTH_SHORT;


                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();


                            }
                        }, 80);
                    }
                });

                logicThread.start();
                break;
            }

            case R.id.btn_horizontalAddTable: {
                editIsEnabled = false;
                // Marks the action as coming from the horizontal view. The same delayed dialog
                // path as the spreadsheet add follows.
                fromHorizontalTable = true;

                    Context context = getActivity();
                    CharSequence text = "Loading";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context,text,duration );
                    toast.show();
                    final Handler hand = new Handler();
                    Thread logicThread = new Thread(new Runnable() {
                        public void run() {
                            hand.postDelayed(new Runnable() {
                                public void run() {
                                    displayAddTableView(editIsEnabled,v);
                                    Context context = getActivity();
                                    CharSequence text = "Done";
                                    int duration = Toast.LENGTH_SHORT;


                                    Toast toast = Toast.makeText(context,text,duration );

                                    toast.show();
                                }
                            }, 80);
                        }
                    });

                    logicThread.start();



                break;
            }

            case R.id.btn_deleteSpreadSheet: {
                fromHorizontalTable = false;
                // The tag holds the record the button was drawn for. A null tag does nothing.
                DBSyncRowData spreadSheetSelectedRow = (DBSyncRowData) v.getTag();
                if (spreadSheetSelectedRow != null) {
                    editRowId = spreadSheetSelectedRow.rowId;
                    showRowDeletionConfirmationDialog();
                }
                break;
            }

            case R.id.btn_editSpreadSheet: {
                DBSyncRowData spreadSheetSelectedRowToEdit = (DBSyncRowData) v.getTag();

                if (spreadSheetSelectedRowToEdit != null) {

                    editRowId = spreadSheetSelectedRowToEdit.rowId;

                    // Collects the record's key/value records in field order, for the dialog to
                    // pre-fill entry i into cell i.
                    editSyncRowDataHashMapList = new ArrayList<>();

                    List<DBSyncRowDataField> dbSyncRowDataFieldList = spreadSheetSelectedRowToEdit.syncRowDatas();
                    if (dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0) {
                        DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMapObj;
                        for (DBSyncRowDataField dynamicFieldKeyValue : dbSyncRowDataFieldList) {
                            dynamicFieldKeyValueHashMapObj = DBSyncRowDataField.syncRowDataHashMap(dynamicFieldKeyValue);
                            editSyncRowDataHashMapList.add(dynamicFieldKeyValueHashMapObj);
                        }
                    }

                    // Set before the delayed dialog reads it, so the dialog opens in edit mode.
                    editIsEnabled = true;
                    fromHorizontalTable = false;

                    Context context = getActivity();
                    CharSequence text = "Loading";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context,text,duration );
                    toast.show();

                    final Handler hand = new Handler();
                    Thread logicThread = new Thread(new Runnable() {
                        public void run() {
                            hand.postDelayed(new Runnable() {
                                public void run() {
                                    displayAddTableView(editIsEnabled,v);
                                    Context context = getActivity();
                                    CharSequence text = "Done";
                                    int duration = Toast.LENGTH_SHORT;

                                    Toast toast = Toast.makeText(context,text,duration );

                                    toast.show();
                                }
                            }, 80);
                        }
                    });

                    logicThread.start();

                }
                break;
            }

            case R.id.btn_horizontalEditTable: {
                // The tag is the record set by displayHorizontalTableView for the row on screen.
                DBSyncRowData dbSyncRowHorizontalTable = (DBSyncRowData) v.getTag();

                if (dbSyncRowHorizontalTable != null) {
                    editRowId = dbSyncRowHorizontalTable.rowId;
                    editSyncRowDataHashMapList = new ArrayList<>();
                    List<DBSyncRowDataField> dbSyncRowDataFieldList = dbSyncRowHorizontalTable.syncRowDatas();
                    if (dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0) {
                        DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMapObj;
                        for (DBSyncRowDataField dynamicFieldKeyValue : dbSyncRowDataFieldList) {
                            dynamicFieldKeyValueHashMapObj = DBSyncRowDataField.syncRowDataHashMap(dynamicFieldKeyValue);
                            editSyncRowDataHashMapList.add(dynamicFieldKeyValueHashMapObj);
                        }
                    }

                    editIsEnabled = true;
                    fromHorizontalTable = true;

                    Context context = getActivity();
                    CharSequence text = "Loading";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context,text,duration );
                    toast.show();

                    final Handler hand = new Handler();
                    Thread logicThread = new Thread(new Runnable() {
                        public void run() {
                            hand.postDelayed(new Runnable() {
                                public void run() {
                                    displayAddTableView(editIsEnabled,v);
                                    Context context = getActivity();
                                    CharSequence text = "Done";
                                    int duration = Toast.LENGTH_SHORT;

                                    Toast toast = Toast.makeText(context,text,duration );

                                    toast.show();
                                }
                            }, 80);
                        }
                    });

                    logicThread.start();

                }
                break;
            }

            case R.id.btn_horizontalDeleteTable: {
                DBSyncRowData dbSyncRowDataSelectedRow = (DBSyncRowData) v.getTag();
                // The horizontal prompt is used; the row to delete is identified by editRowId.
                fromHorizontalTable = true;
                if (dbSyncRowDataSelectedRow != null) {
                    editRowId = dbSyncRowDataSelectedRow.rowId;
                    showRowDeletionConfirmationDialog();
                }
                break;
            }

            case R.id.btn_horizontalNext:
                // Paging clears the flag, so the spreadsheet row prompt text would be used until a
                // horizontal action sets it again.
                fromHorizontalTable = false;
                horizontalPaginationButtonClicked((Button) v);
                break;

            case R.id.btn_horizontalPrevious:
                fromHorizontalTable = false;
                horizontalPaginationButtonClicked((Button) v);
                break;

            // Proceeds only when there is one value entry per cell; otherwise it shows the
            // incomplete-row message. Empty values pass this check.
            case R.id.btn_saveTableRow:
                if (labelValuesList != null && tableCellsList != null) {
                    if (labelValuesList.size() == tableCellsList.size()) {
                        // Clearing focus runs the focused EditText's focus listener, so its latest
                        // text is in labelValuesList before the write.
                        convertView.clearFocus();
                        if (addTableDialog != null) {
                            addTableDialog.dismiss();
                        }

                        // editIsEnabled, set when the dialog was opened, selects between replacing
                        // the fields of editRowId's row and creating a new row.
                        if (editIsEnabled) {
                            editTableRows();
                        } else {
                            addTableRows();
                        }
                    } else {
                        showRowInCompleteErrorDialog();
                    }
                }
                break;

            case R.id.btn_cancelTableRow:
                if (addTableDialog != null) {
                    addTableDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Moves the horizontal view one record. Next enables Previous, advances the index while it is
     * below the size, and disables itself at the last index. For example, with 3 rows, index 1
     * goes to 2 and 2 >= 2 disables Next. Previous enables Next, steps back while the index is
     * above 0, and disables itself at 0. The chosen record is then redrawn with fromPagination
     * true, so these button states are kept.
     */
    private void horizontalPaginationButtonClicked(Button buttonClicked) {

        if (buttonClicked.equals(btn_HorizontalNext)) {

            btn_HorizontalPrevious.setEnabled(true);
            btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_button_bg);

            if (horizontalRowIndex < dbSyncRowDataList.size())
                horizontalRowIndex++;

            if (horizontalRowIndex >= dbSyncRowDataList.size() - 1) {
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
            // Next redraws only when there is more than one record; Previous always redraws.
            if(dbSyncRowDataList.size()>1){

                List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList = getPaginationValuesForHorizontalTable();
                displayHorizontalTableView(dbRowDataHashMapList, true);
            }
        }

        if (buttonClicked.equals(btn_HorizontalPrevious)) {
            btn_HorizontalNext.setEnabled(true);
            btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);

            if (horizontalRowIndex > 0)
                horizontalRowIndex--;

            if (horizontalRowIndex == 0) {
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }
            List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList = getPaginationValuesForHorizontalTable();
            displayHorizontalTableView(dbRowDataHashMapList, true);
        }

    }




    /**
     * Collects the key/value records of the record at horizontalRowIndex, in field order, and
     * makes that record currentSyncRowData. With no rows or an index out of range it returns an
     * empty list and leaves currentSyncRowData unchanged.
     */
    private List<DBSyncRowDataFieldHashMap> getPaginationValuesForHorizontalTable() {

        List<DBSyncRowDataFieldHashMap> dbRowDataHashMapList = new ArrayList<>();

        if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {

            if (horizontalRowIndex >= 0 && horizontalRowIndex < dbSyncRowDataList.size()) {

                currentSyncRowData = dbSyncRowDataList.get(horizontalRowIndex);

                List<DBSyncRowDataField> dbSyncRowDataFieldList = currentSyncRowData.syncRowDatas();

                if (dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0) {

                    DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMapObj;

                    for (DBSyncRowDataField dynamicFieldKeyValue : dbSyncRowDataFieldList) {

                        dynamicFieldKeyValueHashMapObj = DBSyncRowDataField.syncRowDataHashMap(dynamicFieldKeyValue);
                        dbRowDataHashMapList.add(dynamicFieldKeyValueHashMapObj);

                    }

                }

            }

        }

        return dbRowDataHashMapList;

    }


    /**
     * Shows the table or row removal prompt, chosen by fromHorizontalTable. OK runs
     * deleteTableRows for editRowId, so editRowId must be set before this call.
     */
    private void showRowDeletionConfirmationDialog() {

        String message = fromHorizontalTable ? getString(R.string.STR_REMOVE_TABLE) : getString(R.string.STR_REMOVE_ROW_FROM_TABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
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
     * Shown when Save finds fewer or more value entries than cells. Both buttons only close this
     * prompt; the add dialog stays open underneath.
     */
    private void showRowInCompleteErrorDialog() {

        String message = getString(R.string.STR_ERROR_ALL_FIELDS_NOT_EMPTY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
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
     * Writes labelValuesList as a new record of the selected table. It creates the
     * DBSyncDetailTable with rowId 1 when none exists, and otherwise numbers the record after the
     * last stored one. It then records the table id, saves it to preferences, resets horizontal
     * paging to the first record when a horizontal table is loaded, and redraws.
     */
    public void addTableRows() {

        DBSyncRowData newSyncRowData;

        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);

        if (dbSyncDetailTable != null) {
            // Reloaded from storage so that the rowId below is based on the stored rows, not on
            // what is on screen.
            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            int dbRowDataListSize = 0;
            if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {
                dbRowDataListSize = dbSyncRowDataList.size();
            }

            newSyncRowData = new DBSyncRowData();
            newSyncRowData.dbSyncDetails = dbSyncDetailTable;
            // A new row is numbered one past the last stored row, so ids stay distinct after a
            // delete; an empty or null list gives 1. Edit and delete later find rows by this rowId.
            newSyncRowData.rowId = dbRowDataListSize > 0 ? dbSyncRowDataList.get(dbRowDataListSize - 1).rowId + 1 : 1;
            // The row is saved before its fields, and each field before its key/value holder, so
            // each record can point to one already saved.
            newSyncRowData.save();

            if (labelValuesList != null && labelValuesList.size() > 0) {

                DBSyncRowDataField dynamicFieldKeyValue;

                for (HashMap<String, String> hashMap : labelValuesList) {

                    dynamicFieldKeyValue = new DBSyncRowDataField();
                    dynamicFieldKeyValue.dbSyncRowData = newSyncRowData;
                    dynamicFieldKeyValue.save();

                    DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMap = new DBSyncRowDataFieldHashMap();
                    dynamicFieldKeyValueHashMap.dbSyncRowDataField = (dynamicFieldKeyValue);

                    // Each map holds exactly one entry, the cell's dataField and its value, so the
                    // first entry is the whole pair.
                    Map.Entry<String, String> entry = hashMap.entrySet().iterator().next();
                    dynamicFieldKeyValueHashMap.rowDataFieldKey = entry.getKey();
                    dynamicFieldKeyValueHashMap.rowDataFieldValue = entry.getValue();
                    dynamicFieldKeyValueHashMap.save();

                }

            }

        } else {

            // First record for this table: the sync table is created, linked to the table and its
            // tableId, and saved before the row that points to it.
            dbSyncDetailTable = new DBSyncDetailTable();
            dbSyncDetailTable.tableId = selectedTable.tableId;
            dbSyncDetailTable.details = selectedTable;
            dbSyncDetailTable.save();

            newSyncRowData = new DBSyncRowData();
            newSyncRowData.dbSyncDetails = dbSyncDetailTable;
            newSyncRowData.rowId = 1;
            newSyncRowData.save();

            if (labelValuesList != null && labelValuesList.size() > 0) {

                DBSyncRowDataField dynamicFieldKeyValue;

                for (HashMap<String, String> hashMap : labelValuesList) {

                    dynamicFieldKeyValue = new DBSyncRowDataField();
                    dynamicFieldKeyValue.dbSyncRowData = newSyncRowData;
                    dynamicFieldKeyValue.save();

                    DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMap = new DBSyncRowDataFieldHashMap();
                    dynamicFieldKeyValueHashMap.dbSyncRowDataField = (dynamicFieldKeyValue);

                    Map.Entry<String, String> entry = hashMap.entrySet().iterator().next();
                    dynamicFieldKeyValueHashMap.rowDataFieldKey = entry.getKey();
                    dynamicFieldKeyValueHashMap.rowDataFieldValue = entry.getValue();
                    dynamicFieldKeyValueHashMap.save();

                }

            }

        }

        // The id is added only if it is not already listed, so the list holds each table once. An
        // empty list always takes it.
        if (modifiedTableIdsList != null && modifiedTableIdsList.size() > 0) {

            Integer currentTableId = selectedTable.tableId;
            if (!modifiedTableIdsList.contains(currentTableId))
                modifiedTableIdsList.add(currentTableId);
        } else {
            modifiedTableIdsList.add(selectedTable.tableId);
        }

        // Writes the listed ids into the section's entry in the preference JSON.
        save();

        if(dbSyncDetailTable !=null && horizontalTableLoaded){
            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            int dbRowDataListSize = 0;
            if(dbSyncRowDataList!=null && dbSyncRowDataList.size()>0) {
                dbRowDataListSize = dbSyncRowDataList.size();
            }
            // The horizontal view returns to the first record rather than the one just added.
            horizontalRowIndex = 0;
            if(dbRowDataListSize>1){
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
        // Redraws the current layout. For a horizontal table, setupTableViews reloads the rows and
        // recomputes Next and Previous from horizontalRowIndex.
        setupTableViews();
    }


    /**
     * Replaces the fields of the stored record whose rowId equals editRowId with the values in
     * labelValuesList. The record itself and its rowId are kept. The matching index becomes
     * horizontalRowIndex, so the horizontal view stays on the edited record. If no record matches,
     * nothing is written, saved or redrawn.
     */
    public void editTableRows() {

        DBSyncRowData dbSyncRowDataSelectedRowEdit = null;
        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);

        if (dbSyncDetailTable != null) {

            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();

        }

        // If no sync table exists, the list already in memory is searched instead.
        if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {


            for (DBSyncRowData dbSyncRowDataItem : dbSyncRowDataList) {

                // Stops at the first record with the rowId; addTableRows' numbering normally makes
                // it the only one.
                if (dbSyncRowDataItem.rowId == editRowId) {
                    dbSyncRowDataSelectedRowEdit = dbSyncRowDataItem;
                    horizontalRowIndex = dbSyncRowDataList.indexOf(dbSyncRowDataItem);
                    break;
                }

            }
        }

        if (dbSyncRowDataSelectedRowEdit != null) {

            List<DBSyncRowDataField> dbSyncRowDataFieldList = dbSyncRowDataSelectedRowEdit.syncRowDatas();
            if (dbSyncRowDataFieldList != null && dbSyncRowDataFieldList.size() > 0) {
                for (DBSyncRowDataField dbSyncRowDataField : dbSyncRowDataFieldList) {
                    // The old fields are deleted before the new ones are written, so the record
                    // ends with exactly one field per labelValuesList entry.
                    dbSyncRowDataField.delete();
                }
            }

            if (labelValuesList != null && labelValuesList.size() > 0) {

                DBSyncRowDataField dynamicFieldKeyValue;

                for (HashMap<String, String> hashMap : labelValuesList) {

                    dynamicFieldKeyValue = new DBSyncRowDataField();
                    dynamicFieldKeyValue.dbSyncRowData = dbSyncRowDataSelectedRowEdit;
                    dynamicFieldKeyValue.save();

                    DBSyncRowDataFieldHashMap dynamicFieldKeyValueHashMap = new DBSyncRowDataFieldHashMap();
                    dynamicFieldKeyValueHashMap.dbSyncRowDataField = (dynamicFieldKeyValue);

                    Map.Entry<String, String> entry = hashMap.entrySet().iterator().next();
                    dynamicFieldKeyValueHashMap.rowDataFieldKey = entry.getKey();
                    dynamicFieldKeyValueHashMap.rowDataFieldValue = entry.getValue();
                    dynamicFieldKeyValueHashMap.save();

                }

            }

            // Same once-only rule for table ids as in addTableRows.
            if (modifiedTableIdsList != null && modifiedTableIdsList.size() > 0) {

                Integer currentTableId = selectedTable.tableId;

                if (!modifiedTableIdsList.contains(currentTableId))
                    modifiedTableIdsList.add(currentTableId);
            } else {

                modifiedTableIdsList.add(selectedTable.tableId);

           }

            save();

            if (dbSyncDetailTable != null && horizontalTableLoaded) {

                dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();

                int dbRowDataListSize = 0;
                if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {
                    dbRowDataListSize = dbSyncRowDataList.size();
                }

                // With more than one record, the buttons are enabled and then disabled at
                // whichever end the index sits. setupTableViews below recomputes them from
                // horizontalRowIndex when it redraws a horizontal table.
                if (dbRowDataListSize > 1) {

                    btn_HorizontalNext.setEnabled(true);
                    btn_HorizontalPrevious.setEnabled(true);

                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);

                    if (horizontalRowIndex == 0) {
                        btn_HorizontalPrevious.setEnabled(false);
                        btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    } else if (horizontalRowIndex == dbRowDataListSize - 1) {
                        btn_HorizontalNext.setEnabled(false);
                        btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    }

                } else {
                    btn_HorizontalPrevious.setEnabled(false);
                    btn_HorizontalNext.setEnabled(false);
                    btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                    btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                }

            }

            // Redraws with the edited values. The horizontal view stays on the edited record
            // because its index was kept.
            setupTableViews();

        }

    }

    /**
     * Deletes every stored record of the selected table whose rowId equals editRowId. It records
     * the table id even when nothing matched, saves to preferences, resets horizontal paging to
     * the first record when a horizontal table is loaded, and redraws.
     */
    public void deleteTableRows() {
        DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(selectedTable);
        if (dbSyncDetailTable != null) {
            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();
            if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {
                for (DBSyncRowData dbSyncRowDataItem : dbSyncRowDataList) {
                    // Records are compared by rowId, not by position, so a delete is unaffected by
                    // which record was on screen.
                    if (dbSyncRowDataItem.rowId == editRowId) {
                        dbSyncRowDataItem.delete();
                    }
                }
            }

        }

        if (modifiedTableIdsList != null && modifiedTableIdsList.size() > 0) {

            Integer currentTableId = selectedTable.tableId;

            if (!modifiedTableIdsList.contains(currentTableId))
                modifiedTableIdsList.add(currentTableId);
        } else {

            modifiedTableIdsList.add(selectedTable.tableId);

        }

        // The table id is written to preferences even if no record was deleted.
        save();

        if (dbSyncDetailTable != null && horizontalTableLoaded) {

            dbSyncRowDataList = dbSyncDetailTable.syncRowDataList();

            int dbRowDataListSize = 0;
            if (dbSyncRowDataList != null && dbSyncRowDataList.size() > 0) {
                dbRowDataListSize = dbSyncRowDataList.size();
            }


            // After a delete, the view goes back to the first remaining record. With one or no
            // records left, both paging buttons stay disabled.
            horizontalRowIndex = 0;
            if (dbRowDataListSize > 1) {

                btn_HorizontalNext.setEnabled(true);
                btn_HorizontalPrevious.setEnabled(false);

                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_button_bg);

            } else {
                btn_HorizontalPrevious.setEnabled(false);
                btn_HorizontalNext.setEnabled(false);
                btn_HorizontalPrevious.setBackgroundResource(R.drawable.addrow_disable_button_bg);
                btn_HorizontalNext.setBackgroundResource(R.drawable.addrow_disable_button_bg);
            }

        }

        setupTableViews();


    }

    /**
     * Parses the "currentEdits" preference JSON, using "[]" when the key is absent. It returns the
     * entry matching this section, found through indexOf with a probe built from the section id,
     * so the match goes through TransientSection's equals. It returns null when there is no such
     * entry or the JSON parses to null.
     */
    private TransientSection getTransientSection() {
        String json = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("currentEdits", "[]");
        List<TransientSection> editsList = new Gson().fromJson(json, new TypeToken<List<TransientSection>>() {
        }.getType());

        // Probe object used only for the indexOf comparison.
        TransientSection transientSect = new TransientSection(currentSection.getId());
        if (editsList != null) {
            int index = editsList.indexOf(transientSect);
            if (index > -1) {
                return editsList.get(index);
            }
        }
        return null;
    }

    /**
     * Adds this section's modified table ids to its entry in the transient edits list in
     * preferences, replacing the existing entry or appending a new one. With no modified ids nothing is
     * written.
     */
    private void save() {

        // Parsed separately from getTransientSection's copy, so the entry found there is not an
        // element of this list.
        List<TransientSection> transientSectionList = getTransientEdits();

        int indexPosition;
        TransientSection sectionToSave = getTransientSection();

        // Only the case with modified ids writes anything back to preferences.
        if (modifiedTableIdsList != null && modifiedTableIdsList.size() > 0) {
            indexPosition = -1;

            // With no stored entry for the section, a new one is created, and indexPosition stays
            // -1, so it is appended.
            if (sectionToSave == null) {

                sectionToSave = new TransientSection(currentSection.getId());
            } else {
                // The position is found by equality in this second parsed list, since the two
                // lists hold different objects.
                indexPosition = transientSectionList.indexOf(sectionToSave);
            }
            // The ids changed in this fragment instance are added to those stored earlier for the
            // section.
            if (sectionToSave.tableIdsList == null) {
                // A stored entry may lack the id list; an empty one is created before ids are
                // added.
                sectionToSave.tableIdsList = new ArrayList<>();
            }
            // Keeps each id once. For example, a stored [4] combined with modified [4, 7] gives
            // [4, 7].
            for (Integer tableId : modifiedTableIdsList) {
                if (!sectionToSave.tableIdsList.contains(tableId)) {
                    sectionToSave.tableIdsList.add(tableId);
                }
            }

            // An existing entry is replaced in place; a new one goes at the end.
            if (indexPosition > -1)
                transientSectionList.set(indexPosition, sectionToSave);
            else
                transientSectionList.add(sectionToSave);

            saveTransients(transientSectionList);

        } else if (sectionToSave != null
                && (sectionToSave.photos == null || sectionToSave.photos.isEmpty())
                && sectionToSave.savedPhotosToDelete != null) {
            sectionToSave.savedPhotosToDelete.isEmpty();
        }

    }

    /**
     * Returns every stored transient section from "currentEdits", using "[]" when the key is
     * absent and an empty list when the JSON parses to null, so callers can add to it without a
     * null check.
     */
    private List<TransientSection> getTransientEdits() {

        String json = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("currentEdits", "[]");
        List<TransientSection> transientSectionList = new Gson().fromJson(json, new TypeToken<List<TransientSection>>() {
        }.getType());

        if (transientSectionList == null) {
            transientSectionList = new ArrayList<>();
        }

        return transientSectionList;

    }

    /**
     * Writes the same JSON under both "currentEdits" and "TotalEdits". commit writes
     * synchronously, and its result is not checked.
     */
    private void saveTransients(List<TransientSection> transients) {
        Gson gson = new Gson();
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        prefEditor.putString("currentEdits", gson.toJson(transients));
        prefEditor.putString("TotalEdits", gson.toJson(transients));
        prefEditor.commit();
    }

    /**
     * Logs each selected index; the dialog's spinners use their own listeners, not this one.
     */
    @Override
    public void selectedIndices(List<Integer> indices) {
        Log.i("info", "selectedIndices");
        Log.d("debug  ", "selectedIndices");

        for (int i = 0; i < indices.size(); i++){

            Log.d("value is",indices.get(i).toString());
        }
    }

    @Override
    public void selectedStrings(List<String> strings) {

    }

    @Override
    public void selectedString(String string) {

    }

    @Override
    public void checkBoxClicked(View view, Boolean check) {

    }

    /**
     * AsyncTask whose background step only returns "Executed". onPreExecute shows a spinner-style
     * progress dialog on the main thread, and onPostExecute dismisses it. progress must therefore
     * have been set in onPreExecute before onPostExecute runs.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        ProgressDialog progress = null;

        @Override
        protected String doInBackground(String... params) {
            return "Executed";
        }


        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();

        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage("Loading..");
            progress.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
