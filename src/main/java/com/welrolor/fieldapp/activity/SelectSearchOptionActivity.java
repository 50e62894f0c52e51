/*
 * Lists every stored search option, ordered by OptionId, and returns the tapped option's optionId
 * to the caller as the activity result, then closes. The adapter shows a check image on the row
 * whose index equals the static selectedPosition. Because that field is static, the row chosen
 * last time stays marked the next time this screen opens in the same process. The mark follows the
 * list index, not the option id.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.db.DBSearchOption;

import java.util.List;

import roboguice.inject.InjectView;

public class SelectSearchOptionActivity extends EDRListActivity {
    private List<DBSearchOption> options;
    private ArrayAdapter<DBSearchOption> adapter;

    @InjectView(R.id.searchOptionTitle)
    TextView title;
    /**
     * Static, so it outlives finish(). It starts at 0, so the first row is marked before any
     * choice is made.
     */
    private static int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBackIconInActionBar();
        setContentView(R.layout.select_search_option);
        options = getSearchOptions();
        adapter = new SearchOptionsAdapter(this, R.layout.search_option_item, options);
        setListAdapter(adapter);

        getFonts().sectionTitle(title);
    }

            private List<DBSearchOption> getSearchOptions() {
        // The fixed OptionId order keeps row indexes stable between launches, and the remembered
        // selectedPosition depends on that.
        return new Select().from(DBSearchOption.class).orderBy("OptionId").execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DBSearchOption selectedOption = adapter.getItem(position);
        Intent intent = new Intent();
        // The caller reads the choice from the "optionId" extra of the result intent.
        intent.putExtra("optionId", selectedOption.optionId);
        setResult(RESULT_OK, intent);
        // This is set before finish() so the next launch marks this row.
        selectedPosition = position;
        finish();
    }

    class SearchOptionsAdapter extends ArrayAdapter<DBSearchOption> {
        public SearchOptionsAdapter(Context context, int resource, List<DBSearchOption> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DBSearchOption item = getItem(position);
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_option_item, null);
            }
            TextView optionNameView = (TextView) convertView.findViewById(R.id.optionName);
            optionNameView.setText(item.optionName);
             ImageView selectedImageView=(ImageView) convertView.findViewById(R.id.selectedImageView);

            // Both branches set visibility because a recycled row keeps the state of the row it
            // last showed.
            if(position==selectedPosition){
                selectedImageView.setVisibility(View.VISIBLE);
            }else{
                selectedImageView.setVisibility(View.INVISIBLE);
            }
            getFonts().makeBold(optionNameView);
            return convertView;
        }
    }
}
