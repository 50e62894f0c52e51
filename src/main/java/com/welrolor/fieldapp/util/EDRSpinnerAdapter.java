package com.welrolor.fieldapp.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner adapter whose list can grow: ensureHasSelection adds a value that is not there yet, so
 * the spinner can be set to it. With spinnerFromPhoto the last item is a placeholder ("Select")
 * left out of getCount(), so position getCount() selects it without it being offered in the list.
 */
public class EDRSpinnerAdapter<T> extends ArrayAdapter<T> {
    public boolean spinnerFromPhoto;

    public EDRSpinnerAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /** Like ArrayAdapter.createFromResource, but backed by a list that ensureHasSelection can extend. */
    public static EDRSpinnerAdapter<CharSequence> createFromResource(Context context, int textArrayResId,
            int textViewResId) {
        CharSequence[] items = context.getResources().getTextArray(textArrayResId);
        return new EDRSpinnerAdapter<CharSequence>(context, textViewResId,
                new ArrayList<CharSequence>(Arrays.asList(items)));
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return spinnerFromPhoto && count > 0 ? count - 1 : count;
    }

    /** Adds value at the end unless an item equal to it (as text) is already there. */
    @SuppressWarnings("unchecked")
    public void ensureHasSelection(String value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < super.getCount(); i++) {
            T item = getItem(i);
            if (item != null && value.equals(item.toString())) {
                return;
            }
        }
        add((T) value);
    }

    /** Finds an item by its text, so a String finds a CharSequence item too. */
    @Override
    public int getPosition(T item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < super.getCount(); i++) {
            T candidate = getItem(i);
            if (candidate != null && item.toString().equals(candidate.toString())) {
                return i;
            }
        }
        return -1;
    }
}
