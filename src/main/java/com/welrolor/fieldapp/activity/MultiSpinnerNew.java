/*
 * Turns a Spinner into a dropdown whose tap opens a dialog: a multi-choice checkbox list or a
 * single-choice radio list. The spinner's own adapter holds just one row, either a comma-joined
 * label of the current choices or "Select". Selection lives in a boolean array parallel to the
 * item array, and a second array plus a saved label let Cancel roll back. An item named exactly
 * "Other" adds a text field whose text replaces that item in labels and results. setItems must run
 * before the selection setters or performClick, and Submit reports back through the listener
 * interfaces.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.welrolor.fieldapp.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own multi-choice click listener, so checkbox taps in the dialog arrive in
 * onClick(DialogInterface, int, boolean).
 */
public class MultiSpinnerNew extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    private OnMultipleItemsSelectedListener listener;
    private OnSingleItemsSelectedListener listenerSingle;

    private OnCheckBoxClick listenerCheckBoxClick;


    /**
     * _items and mSelection are parallel: mSelection[i] says whether _items[i] is chosen, and
     * setItems sizes both.
     */
    String[] _items = null;
    boolean[] mSelection = null;
    /**
     * Copy of mSelection taken whenever a selection is committed; multi-select Cancel copies it
     * back.
     */
    boolean[] mSelectionAtStart = null;

    /**
     * Label the spinner showed before the dialog opened, put back into the adapter on Cancel.
     */
    String _itemsAtStart = null;

    /**
     * Text field for the Other entry, created anew in performClick only when hasOther is true, and
     * later read by onClick, getSelectedStrings and setSingleSelection(int).
     */
    EditText input;

    /**
     * Free text for the Other entry, shown in labels in place of the word Other and used to
     * pre-fill the field on the next opening.
     */
    String otherValue = null;

    Boolean singleSelect = false;

    /**
     * Index the single-choice dialog applies on Submit.
     */
    int singleGlobalIndexValue = 0;


    /**
     * Holds only one entry, the label the closed spinner displays; every update clears it before
     * adding.
     */
    ArrayAdapter<String> simple_adapter;
    AlertDialog.Builder builder;

    /**
     * Inflation constructor; it leaves singleSelect false, so instances declared in XML are
     * multi-select.
     */
    public MultiSpinnerNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        simple_adapter = new ArrayAdapter<String>(context, R.layout.ustom_spinner, R.id.multiline_spinner_text_view);
        super.setAdapter(simple_adapter);
    }

    public MultiSpinnerNew(Context context, Boolean singleSelect) {
        super(context);
        this.singleSelect = singleSelect;
        simple_adapter = new ArrayAdapter<String>(context, R.layout.ustom_spinner, R.id.multiline_spinner_text_view);
        super.setAdapter(simple_adapter);
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public void setListenerSingle(OnSingleItemsSelectedListener listener) {
        this.listenerSingle = listener;
    }

    public void setListenerCheckBoxClick(OnCheckBoxClick listenerCheckBoxClick) {
        this.listenerCheckBoxClick = listenerCheckBoxClick;
    }

    /**
     * Runs on each checkbox tap while the dialog is open, so the closed spinner's label follows
     * the ticks live; nothing is committed until Submit copies mSelection into mSelectionAtStart.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (mSelection != null && which < mSelection.length) {
            mSelection[which] = isChecked;
            simple_adapter.clear();
            String option = null;
            option = buildSelectedItemString();
            // Reads the Other field on every tap so the label uses its current text; input exists
            // here because performClick created it whenever hasOther is true.
            if(hasOther()){
                otherValue = input.getText().toString();
                if(option.contains("Other")){
                    option = option.replace("Other", input.getText());
                }
            }
            simple_adapter.add(option);
        } else {
            // Reached when which is past the flag array, or when setItems has not run and
            // mSelection is null.
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }

    }

    @Override
    public boolean performClick() {
        builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Please select");


        if (singleSelect) {
            // Pre-checks the first set flag, or item 0 when none is set; for example, flags
            // [false, true, true] give index 1.
            int selectedIndex = 0;
            for (int i = 0; i < mSelection.length; i++) {
                if (mSelection[i]) {
                    selectedIndex = i;
                    break;
                }
            }
            // Submit applies this index unless an item is tapped.
            singleGlobalIndexValue = selectedIndex;

            // Set up the single-choice dialog items with the determined selected index
            builder.setSingleChoiceItems(_items, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    singleGlobalIndexValue = which;
                }
            });
        } else {
            // Set up the multi-choice dialog items
            builder.setMultiChoiceItems(_items, mSelection, this);
        }




        // Check if items have "Other" and configure the input field
        if (this.hasOther()) {
            input = new EditText(getContext());
            input.setHeight(200); // Set height in pixels

            input.setWidth(50); // Set width in pixels
            input.setGravity(Gravity.LEFT); // Align text to the left


            // Set hint or pre-fill with otherValue
            if(this.otherValue != null && !this.otherValue.isEmpty()){
                input.setText(this.otherValue);
            }else{
                input.setHint("Enter other value");
            }

            // Set background drawable for the EditText
            input.setBackgroundResource(R.drawable.edit_text_top_border);

            builder.setView(input);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }


        // Set up buttons based on the selection mode
        if (!singleSelect) {
            // Label snapshot taken before any tap changes it, so Cancel can restore it.
            _itemsAtStart = buildSelectedItemString();
            builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Save the current selections
                    System.arraycopy(mSelection, 0, mSelectionAtStart, 0, mSelection.length);

                    // Notify listeners
                    listener.selectedIndices(getSelectedIndices());
                    listener.selectedStrings(getSelectedStrings());

                    // Update the adapter
                    simple_adapter.clear();
                    String selectedItems = buildSelectedItemString();
                    // An empty label means nothing is ticked, so the placeholder returns.
                    if (selectedItems.isEmpty()) {
                        simple_adapter.add("Select");
                    } else {
                        simple_adapter.add(selectedItems);
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restore previous selection state
                    simple_adapter.clear();
                    if (_itemsAtStart.isEmpty()) {
                        simple_adapter.add("Select");
                    } else {
                        simple_adapter.add(_itemsAtStart);
                    }
                    // Treats the last item as the Other entry: if it was not ticked when the
                    // dialog opened, any text typed this time is dropped.
                    if (hasOther() && !mSelectionAtStart[mSelectionAtStart.length - 1]) {
                        otherValue = null;
                    }
                    // Copies the snapshot back so the next opening shows the earlier ticks.
                    System.arraycopy(mSelectionAtStart, 0, mSelection, 0, mSelectionAtStart.length);
                }
            });
        } else {
            // The label shown before the dialog opens, which Cancel puts back.
            _itemsAtStart = simple_adapter.getItem(0);
            builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Update the adapter
                    simple_adapter.clear();
                    // Apply the chosen index as the single selection
                    MultiSpinnerNew.this.setSingleSelection(singleGlobalIndexValue);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Single mode changes mSelection only on Submit, so Cancel only has to restore
                    // the label.
                    simple_adapter.clear();
                    simple_adapter.add(_itemsAtStart);
                }
            });
        }
        // Show the dialog
        builder.show();
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
    }


    /**
     * The selection setters and performClick read the arrays allocated here, so this must be
     * called first; it clears any earlier selection and shows Select. It expects at least one
     * item, since it writes mSelection[0].
     */
    public void setItems(List<String> items) {
        _items = items.toArray(new String[items.size()]);

        mSelection = new boolean[_items.length];
        mSelectionAtStart = new boolean[_items.length];

        simple_adapter.clear();
        simple_adapter.add("Select");

        Arrays.fill(mSelection, false);
        mSelection[0] = false;

    }


    /**
     * Marks each value found among the items. When an Other entry exists, a value that is not
     * found ticks Other and becomes otherValue, so the last such value wins. For example, items
     * [A, B, Other] with selection [B, foo] give flags [false, true, true] and the label "B, foo".
     * The start snapshot is marked too, so a later Cancel returns here, and no listener is
     * notified.
     */
    public void setSelection(List<String> selection) {
        // Initialize all selections to false
        for (int i = 0; i < mSelection.length; i++) {
            mSelection[i] = false;
            mSelectionAtStart[i] = false;
        }

        List<String> itemsList = Arrays.asList(_items);
        Set<String> itemsSet = new HashSet<>(itemsList);

        int index = -1;
        for (int i = 0; i < selection.size(); i++) {
            if (itemsSet.contains(selection.get(i))) {
                index = itemsList.indexOf(selection.get(i));
            } else if (this.hasOther()) {
                index = itemsList.indexOf("Other");
                otherValue = selection.get(i);
            }
            if (index != -1) {
                mSelection[index] = true;
                mSelectionAtStart[index] = true;
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());

    }

    /**
     * An item whose name contains Other is reported as the field's text, which is also saved in
     * otherValue. The field must exist, so with such an item the dialog must have been opened
     * first.
     */
    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                if (_items[i].contains("Other") && input.getText() != null) {
                    selection.add(input.getText().toString());
                    otherValue = input.getText().toString();
                } else {
                    selection.add(_items[i]);
                }
            }
        }
        return selection;
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * Joins the chosen items with ", " in item order. When an Other entry exists it appears as
     * otherValue, or as nothing while otherValue is empty. For example, items [A, B, Other] with
     * flags [true, false, true] and otherValue "X" give "A, X". With no flags set the result is
     * "", which multi-select Submit and Cancel replace with Select.
     */
    private String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean foundOne = false;

        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                if (foundOne) {
                    sb.append(", ");
                }
                foundOne = true;

                if (this.hasOther()) {
                    if (!_items[i].equals("Other")) {
                        sb.append(_items[i]);
                    } else if (otherValue != null && !otherValue.isEmpty()) {
                        sb.append(otherValue);
                    }
                } else {
                    sb.append(_items[i]);
                }
            }
        }
        return sb.toString();
    }


    /**
     * Exact, case-sensitive match on the whole item name, checked again on each call by scanning
     * the array.
     */
    public boolean hasOther() {
        return Arrays.asList(_items).contains("Other");
    }

    /**
     * Same lookup as setSelection but for a single value; it also marks the start snapshot and
     * notifies no listener.
     */
    public void setSingleSelection(String selection) {

        // Initialize all selections to false
        for (int i = 0; i < mSelection.length; i++) {
            mSelection[i] = false;
            mSelectionAtStart[i] = false;
        }


        List<String> itemsList = Arrays.asList(_items);
        Set<String> itemsSet = new HashSet<>(itemsList);

        int index = -1;
        if (itemsSet.contains(selection)) {
            index = itemsList.indexOf(selection);
        } else if (this.hasOther()) {
            index = itemsList.indexOf("Other");
            otherValue = selection;
        }
        if (index != -1) {
            mSelection[index] = true;
            mSelectionAtStart[index] = true;
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());

    }

    /**
     * Called by the single-choice Submit. All flags are cleared before the bounds check, so an
     * index outside the items throws with nothing selected. listenerSingle must be set, since it
     * is notified at the end.
     */
    public void setSingleSelection(int selectionIndex) {
        Log.d("setSelection", "index is " + selectionIndex);
        // Initialize all selections to false
        for (int i = 0; i < mSelection.length; i++) {
            mSelection[i] = false;
            mSelectionAtStart[i] = false;
        }

        // Check if selectionIndex is within bounds
        if (selectionIndex >= 0 && selectionIndex < mSelection.length) {
            mSelection[selectionIndex] = true;
            mSelectionAtStart[selectionIndex] = true;
        } else {
            throw new IllegalArgumentException("Index " + selectionIndex + " is out of bounds.");
        }
        // Update the adapter with the selected item string
        String str = "";
        // Reads the Other field, so with an Other entry this must run after performClick has
        // created input; a label containing Other is replaced wholly by the typed text.
        if(this.hasOther()){

            otherValue = input.getText().toString();
            str = buildSelectedItemString();
            if(str.contains("Other")){
                str = input.getText().toString();
            }
        }else{
            str = buildSelectedItemString();
        }

        simple_adapter.clear();
        simple_adapter.add(str);
        listenerSingle.selectedString(str);
    }

    /**
     * Multi-select Submit calls selectedIndices and then selectedStrings, both built from the
     * committed flags.
     */
    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);
        void selectedStrings(List<String> strings);
    }

    /**
     * Receives the label that setSingleSelection(int) has just put in the adapter.
     */
    public interface OnSingleItemsSelectedListener {
        void selectedString(String strings);
    }

    public interface OnCheckBoxClick {
        void checkBoxClicked(View view, Boolean isChecked);
    }


}
