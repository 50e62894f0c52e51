/*
 * Shows one photo of a report section full screen. The photo list merges the section's unsaved
 * edits, kept as a JSON list in the default shared preferences, with the photos stored in the
 * database. onResume rebuilds that list from the intent extras, picks the photo at the given
 * position and displays it. A swipe restarts this activity at the neighbouring position rather
 * than changing the view in place. Deleting either drops an unsaved photo from the section's edits
 * or adds a saved photo's id to the section's delete set, then rewrites the edits JSON and closes
 * the screen.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.gestures.OnSwipeTouchListener;
import com.welrolor.fieldapp.model.TransientPhoto;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Photo;
import com.welrolor.fieldapp.model.db.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class ViewImageActivity extends EDRActivity {

	// holds photos
	private List<TransientPhoto> galleryItems;
	/**
	 * The entry of galleryItems at startPosition; it is read by the caption, the image, the
	 * edit-details intent and both delete paths.
	 */
	private TransientPhoto currentPhoto;
@InjectView(R.id.imageView) ImageView iv;
	 @InjectView(R.id.caption)TextView imageCaption;
	 private long sectionId;
	 /**
	  * Zero-based index into galleryItems, taken from the "position" extra on every resume.
	  */
	 private int startPosition;
	 /**
	  * Passed on to each restarted or edit activity; it also decides whether includeInSection is
	  * copied from stored photos.
	  */
	 private boolean hasPhotosFlag = false;
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 useBackIconInActionBar();
		 setContentView(R.layout.view_image);
		 overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		 // A right swipe steps back and a left swipe steps forward. Each one relaunches the
		 // activity through moveTo instead of swapping the bitmap.
		 iv.setOnTouchListener(new OnSwipeTouchListener(ViewImageActivity.this) {
			 @Override
			 public void onSwipeRight() {
				if(startPosition-1 > -1){
				 moveTo(--startPosition);
				}
			 }
			 
			 @Override
			 public void onSwipeLeft() {
				// With 3 items at position 2, 2+1 < 3 is false, so a left swipe on the last photo
				// does nothing; the check on the right swipe stops at index 0 the same way.
				if(startPosition+1 < galleryItems.size()){
					 moveTo(++startPosition);
				}
			 }
			 
			});
		 }
	 
	 @Override 
	 protected void onResume(){
		 // Reads the extras on each resume, so the list and position always match the intent that
		 // started this instance. The position must fall inside the rebuilt list for the get call
		 // to succeed.
		 sectionId = getIntent().getLongExtra("sectionId", 0);
	     startPosition = getIntent().getIntExtra("position", 0);
	     hasPhotosFlag   = getIntent().getBooleanExtra("hasPhotos",false);
	     galleryItems = getGalleryItems();
	     currentPhoto = galleryItems.get(startPosition);
	     displayImage();
	     super.onResume();		 
	 }
	 
	/**
	 * Unsaved photos from the section's edits come first, then stored photos converted to
	 * TransientPhoto. Any photo whose saved id is in savedPhotosToDelete is left out. For example,
	 * 2 unsaved photos plus 3 stored ones, one of them marked for deletion, give at most 4 items.
	 */
	private List<TransientPhoto> getGalleryItems() {
		
		List<TransientPhoto> photos = new LinkedList<TransientPhoto>();
		
		TransientSection ts = getTransientSection();
		
		if(ts != null && ts.photos != null && ts.photos.size() > 0){
			for (TransientPhoto transientPhoto : ts.photos) {
				// With no delete set, every unsaved photo is kept.
				if(ts.savedPhotosToDelete != null){
					if (!ts.savedPhotosToDelete.contains(transientPhoto.savedPhotoId))
					{
						photos.add(transientPhoto);
					}
				} else {
					photos.add(transientPhoto);
				}
			}
		}
		
		Section selectedSection = Section.load(Section.class, sectionId);
		List<Photo> savedPhotos = selectedSection.photos();
		if((savedPhotos != null) && !savedPhotos.isEmpty()) {
			
			for (Photo photo : savedPhotos) {
				TransientPhoto tp = new TransientPhoto();
				tp.savedPhotoId = photo.getId();
				tp.caption = photo.caption;
				tp.latitude = photo.latitude;
				tp.longitude = photo.longitude;
				tp.bearing = photo.bearing;
				if(photo.photoCategory != null){
					tp.categoryId = photo.photoCategory.categoryId;
				}
				// Without the flag, includeInSection keeps TransientPhoto's default value.
				if(hasPhotosFlag){
				  tp.includeInSection = photo.includeInSection;
				}
				tp.storedPhotoUri = photo.photoUri;
				if(ts != null && ts.savedPhotosToDelete != null){
					if(ts.savedPhotosToDelete.contains(tp.savedPhotoId)){
					 continue;     //doesn't add already deleted photos
				    }
				}
				
				// A probe holding only the stored URI is looked up with indexOf. Whether a stored
				// photo is skipped as already listed therefore depends on TransientPhoto's equals.
				TransientPhoto tempPhoto = new TransientPhoto();
				tempPhoto.storedPhotoUri = tp.storedPhotoUri;
				
				int index = -1;
				if(photos.size() > 0){
					index = photos.indexOf(tempPhoto);
				}
				if(index == -1){
					photos.add(tp);
				}	
			}
		}
	  return photos;
	}
	
	/**
	 * Passes the same section and flag with the new position, then finishes this instance so
	 * swipes do not stack activities.
	 */
	private void moveTo(int startPosition) {
		 Intent viewImage = new Intent(this, ViewImageActivity.class);
		 viewImage.putExtra("sectionId", sectionId);
		 viewImage.putExtra("position",startPosition);
		 viewImage.putExtra("hasPhotos", hasPhotosFlag);
	     startActivity(viewImage);
	     this.finish();
		
	}
	
	private void displayImage(){
	imageCaption.setText(currentPhoto.caption);
		// The title is one-based: position 0 of 5 photos shows "1  Out of  5".
		int i = startPosition+1;
		if(!galleryItems.isEmpty()){
			if(isTablet(this))
			setTitle("View Photo                                   "+i+"  Out of  "+galleryItems.size());
			else
			setTitle("View Photo  "+i+"  Out of  "+galleryItems.size());
		}
		// If decoding throws IOException, the error is logged and the image view keeps its
		// previous content.
		try {
		     Bitmap bitmap = decodeFile(currentPhoto.storedPhotoUri,512);
		     iv.setImageBitmap(bitmap);
		} catch (IOException ioe) {
		    Log.e(EditSectionActivity.class.getSimpleName()+":photoSelectedFromGallery:", ioe.getMessage());
		}
	}
	
	public static boolean isTablet(Context context) {
	    return true;
	}
	
	@Override
	public int getScreenOrientation(){
	    Display display = getWindowManager().getDefaultDisplay();
	    int orientation = 0;

	    // A display of 800 by 1280 gives portrait, 1280 by 800 gives landscape, and equal sides
	    // give square.
	    if(display.getWidth()==display.getHeight()){
	        orientation = Configuration.ORIENTATION_SQUARE;
	    } else { 
	        if(display.getWidth() < display.getHeight()){
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        } else {
	            orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_editPhotoDetails) {
			
			Intent i = new Intent(this, PhotoDetailsActivity.class);
			i.putExtra("hasPhotos", hasPhotosFlag);
			i.putExtra("sectionIdToEdit", sectionId);
			i.putExtra("transientPhoto", currentPhoto);
			i.putExtra("from_action_edit", true);
			startActivity(i);
			return true;
		} else if(id == R.id.action_deletePhoto) {
			 
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	           
	         builder.setTitle("Delete Photo")
	         .setMessage("Do you want to delete the photo from the report")
	         .setCancelable(true)
	         .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int id) {
	                 dialog.dismiss();
	                 // An id of 0 marks a photo that exists only in the edits, so it is removed
	                 // from there. A stored photo is instead recorded in the delete set, which
	                 // getGalleryItems then filters out.
	                 if(currentPhoto.savedPhotoId == 0){
	    				//delete transient photo from transient section
	    				deleteTransientPhoto();
	    			} else {
	    			   addSavedPhotoToDeletes();
	    			} 
	                 Toast.makeText(getApplicationContext(), "Photo removed successfully from section.", Toast.LENGTH_SHORT).show();
	                 // Closes the viewer; the next screen to open rebuilds its list from the
	                 // rewritten preferences.
	                 finish();
	             }
	         })
	         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int id) {
	                 dialog.dismiss();
	             }
	         });
	         final AlertDialog alert = builder.create();
	         alert.show();
	        
			return true;
		}
		return super.onOptionsItemSelected(item);
		
	}
	private void addSavedPhotoToDeletes() {
		
		// When the section has no edits yet, a new one keyed by sectionId is created so the
		// deletion can be stored.
		TransientSection ts = getTransientSection();
		if(ts == null){
			ts = new TransientSection(sectionId);
			ts.savedPhotosToDelete = new HashSet<Long>();
		} else {
			if(ts.savedPhotosToDelete == null){
			 ts.savedPhotosToDelete = new HashSet<Long>();
			}
		}
		ts.savedPhotosToDelete.add(currentPhoto.savedPhotoId);
		List<TransientSection> allEdits = getTransientEdits();
		if(allEdits == null){
			allEdits = new ArrayList<TransientSection>();
		}
		updateTransientSection(ts);
	}
	
	private void deleteTransientPhoto(){
		
		TransientSection ts = getTransientSection();
		// The loop breaks right after removing the match. Continuing a for-each over a list
		// changed this way would throw ConcurrentModificationException.
		if(ts != null && ts.photos != null){
			for (TransientPhoto photo : ts.photos) {
				if(photo.savedPhotoId == currentPhoto.savedPhotoId &&
						photo.storedPhotoUri.equals(currentPhoto.storedPhotoUri)){
					int index = ts.photos.indexOf(photo);
					ts.photos.remove(index);
					updateTransientSection(ts);
					break;
				}
			}

		}
		
	}
	
	private void updateTransientSection(TransientSection ts){
		
		List<TransientSection> transientSections = getTransientEdits();
		// Removing before adding replaces any entry equal to ts, so each section appears once,
		// moved to the end of the list.
		transientSections.remove(ts);
		transientSections.add(ts);
		
		Gson gson = new Gson();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		String editsJson = gson.toJson(transientSections);

		// The same JSON goes under both keys. commit writes it synchronously, so a following
		// getTransientEdits sees the change.
		edit.putString("currentEdits", editsJson);
		edit.putString("TotalEdits", editsJson);
		edit.commit();
	}
	
	
	private List<TransientSection> getTransientEdits(){
	
		Gson gson = new Gson();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored edits, "[]" parses to an empty list.
		String editsJson = pref.getString("currentEdits", "[]");
		java.lang.reflect.Type type = new TypeToken<List<TransientSection>>(){}.getType();
		List<TransientSection> transientSections = gson.fromJson(editsJson, type);
		return transientSections;
	}
	
	private TransientSection getTransientSection() {
		
		List<TransientSection> originalEdits = getTransientEdits();
		// A probe built from sectionId alone finds the stored section through indexOf. Null means
		// this section has no pending edits.
		TransientSection currentTransientSection = new TransientSection(sectionId);
		
		if(originalEdits != null){
			int indexOfTS = originalEdits.indexOf(currentTransientSection);
			if(indexOfTS > -1){
				currentTransientSection = originalEdits.get(indexOfTS);
				return currentTransientSection;
			} 
		}
		return null;
	}

}
