/*
 * Shows every photo category stored in the local ActiveAndroid table as a list and returns the
 * tapped category's id to the calling screen. onCreate loads the rows, installs the inner adapter
 * and reads the "selectedCategoryName" extra. The adapter reads that name each time it binds a
 * row, to show the selection indicator on the matching category. onListItemClick puts
 * "photoCategoryId" into a RESULT_OK intent and finishes.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.db.DBPhotoCategory;

import java.util.List;

/**
 * Photo category selection list
 */
public class PhotoCategorySelectionActivity extends EDRListActivity{

	private List<DBPhotoCategory> categories;
	private ArrayAdapter<DBPhotoCategory> adapter;
	/**
	 * Assigned after setListAdapter, but rows are bound only when the list is laid out after
	 * onCreate returns, so getView already sees this value.
	 */
	private String selectedCategoryName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useBackIconInActionBar();
		setContentView(R.layout.photo_category_selection);
		//show list of categories
        categories = new Select().from(DBPhotoCategory.class).execute();
        adapter = new PhotoCategorySelectionAdapter(this, R.layout.photo_category_item, categories);
		setListAdapter(adapter);
		//get currently selected category name
		selectedCategoryName = getIntent().getStringExtra("selectedCategoryName");
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
 	   //return selected category id
 	   DBPhotoCategory category = adapter.getItem(position);
 	   Intent returnIntent = new Intent();
	   // The caller reads the choice back from the "photoCategoryId" extra.
	   returnIntent.putExtra("photoCategoryId", category.categoryId);
	   setResult(RESULT_OK,returnIntent);
	   finish();
    }
	
	class PhotoCategorySelectionAdapter extends ArrayAdapter<DBPhotoCategory>{

		public PhotoCategorySelectionAdapter(Context context, int textViewResourceId,
				List<DBPhotoCategory> objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 View v = convertView;
	         DBPhotoCategory item = getItem(position);
	         // Recycled rows are reused, and a new row is inflated only when the list has none to
	         // hand over.
	         if (v == null) {
	             LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = li.inflate(R.layout.photo_category_item, null);
	         }
 
	         TextView categoryName = (TextView)v.findViewById(R.id.categoryName);
	         ImageView selectedIndicator = (ImageView)v.findViewById(R.id.selectedIndicator);
 
	         categoryName.setText(item.categoryName);
	         
	         // Every branch sets the visibility explicitly because a recycled row may still carry
	         // VISIBLE from an earlier category. A missing or empty name hides the indicator on
	         // all rows. The match ignores case, so "Roof" marks the row named "ROOF".
	         if (TextUtils.isEmpty(selectedCategoryName)){
		         selectedIndicator.setVisibility(View.INVISIBLE);
	         }else {
	        	 if (selectedCategoryName.equalsIgnoreCase(item.categoryName)){
			         selectedIndicator.setVisibility(View.VISIBLE);
	        	 }else {
			         selectedIndicator.setVisibility(View.INVISIBLE);
	        	 }
	         }
	         
	         getFonts().makeSemibold(categoryName);
	         
	         return v;
		}
		
	}

}
