/*
 * Shows one photo of a section's gallery with its caption and location, and lets the user edit or
 * remove it. onResume rebuilds the gallery each time from two sources: pending edits kept as a
 * JSON list of TransientSection in the default shared preferences, and the section's saved Photo
 * rows. It then picks the photo at the current position. Swipes replace this screen with
 * ViewImageActivity at the neighbouring position. Edit starts AddPhotoDetailstActivity for a
 * result, and the position it returns is used on the next resume. Removal either drops a pending
 * photo from its TransientSection or records a saved photo's id as to be deleted, writes the list
 * back and closes the screen.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class EditorDeleteSectionActivity extends EDRActivity implements View.OnClickListener {
	/**
	 * Request code that onActivityResult matches to recognise the return from the photo edit
	 * screen.
	 */
	public static final int ADD_PHOTO_REQUEST_CODE = 1234;
	private long sectionId;

	@InjectView(R.id.delImage)
	ImageButton delImage;
	@InjectView(R.id.edtImage)
	ImageButton edtImage;
	@InjectView(R.id.imageCaption1)
	TextView imageCaption1;
	@InjectView(R.id.photoContent)
	ImageView iv;
	@InjectView(R.id.loctionCaption)
	TextView loctionCaption;

	/**
	 * Index into galleryItems of the shown photo; set in onResume and moved by swipes.
	 */
	private int startPosition;
	/**
	 * Set once an edit result arrives, so that onResume takes newStartPosition instead of the
	 * intent's "position" extra.
	 */
	public boolean updatePhoto = false;
	public int newStartPosition = 0;
	/**
	 * Read from the "hasPhotos" extra and passed on to every screen this one opens; it also
	 * decides whether saved photos carry their includeInSection value.
	 */
	public boolean hasPhotosFlag = false;
	private List<TransientPhoto> galleryItems;
	private TransientPhoto currentPhoto;
	private String storedPhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editordelete_section);
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		storedPhotoUri = getIntent().getStringExtra("storedPhotoUri");
		this.hasPhotosFlag = getIntent().getBooleanExtra("hasPhotos",false);
		iv.setOnTouchListener(new OnSwipeTouchListener(EditorDeleteSectionActivity.this) {
	        public void onSwipeLeft() {
				// A left swipe advances only while a next photo exists; at the last photo nothing
				// happens.
				if(startPosition+1 < galleryItems.size()){
					moveTo(++startPosition);
				}
	        }

	        public void onSwipeRight() {
				// A right swipe goes back only while the index stays at 0 or above.
				if(startPosition-1 > -1){
					moveTo(--startPosition);
				}
	        }

	    });
		edtImage.setOnClickListener(this);
		delImage.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// The next action only closes the screen, because each removal is written to preferences
		// when it is made.
		if(id == R.id.action_next){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edtImage:
				// The edit screen gets the current photo and its index; its result is handled in
				// onActivityResult.
				Intent intent = new Intent(this,AddPhotoDetailstActivity.class);			
				intent.putExtra("hasPhotos", hasPhotosFlag);			
				intent.putExtra("sectionIdToEdit", this.sectionId);		
				intent.putExtra("transientPhoto", this.currentPhoto);
				intent.putExtra("storedPhotoUri", this.storedPhotoUri);
				intent.putExtra("startPosition", startPosition);
				intent.putExtra("editPhoto", true);
				startActivityForResult(intent, ADD_PHOTO_REQUEST_CODE);
				break;
			case R.id.delImage:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete Photo")
				.setMessage("Do you want to delete the photo from the report")
				.setCancelable(true)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						// A savedPhotoId of 0 marks a photo that exists only in the pending edits,
						// so it is removed from them. Any other id belongs to a stored Photo,
						// which is only added to the delete set here.
						public void onClick(DialogInterface dialog, int id) {
							// user accepted dialog, remove the photo
							dialog.dismiss();
							//remove the current photo from gallery
							//if it is a saved section photo, add it to the delete list,
							if (currentPhoto.savedPhotoId==0)
								deleteTransientPhoto();
							else
								addSavedPhotoToDeletes();

							Toast.makeText(getApplicationContext(), "Photo removed successfully from section.", Toast.LENGTH_SHORT).show();

							// The screen closes rather than redisplaying, because the photo it was
							// showing has been removed.
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// user cancelled dialog, do nothing
							dialog.dismiss();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				break;
		}

	}

	/**
	 * overriding the activity result for Photo taker
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for this request code, whatever its resultCode, switches onResume to the
		// returned position; without data the position falls back to 0.
		if (requestCode == ADD_PHOTO_REQUEST_CODE) {
			updatePhoto = true;
			if(data != null)
				newStartPosition = data.getIntExtra("startPosition",0);
		}
	}

	@Override
	protected void onResume() {
		this.sectionId = getIntent().getLongExtra("sectionId", 0);
		// onActivityResult runs before onResume, so the flag it sets is already visible here.
		if(!updatePhoto)
			this.startPosition = getIntent().getIntExtra("position",0);
		else
			this.startPosition = newStartPosition;
		galleryItems = getGalleryItems();
		// The position must lie within the rebuilt gallery, since get throws otherwise.
		this.currentPhoto = galleryItems.get(this.startPosition);


		displayImage();
		super.onResume();
	}

	/**
	 * Pending photos come first in their stored order. Then each saved Photo of the section is
	 * converted to a TransientPhoto and appended, unless it is marked for deletion or a matching
	 * pending photo exists. Example: with deletes {8}, a saved Photo with id 8 is left out, and so
	 * is a pending photo with savedPhotoId 8, so the photo shows from neither source.
	 */
	private List<TransientPhoto> getGalleryItems() {
		/*
		1.load tramsient
		2. if saved, add those too
		3. remove any to be deleted - (in adde saved, check contains
		*/
		List<TransientPhoto> galleryPhotos = new LinkedList<TransientPhoto>();
		TransientSection edits = getTransientSection();
		//just make a list
		if (edits != null && edits.photos != null && edits.photos.size()>0){
			for (TransientPhoto transientPhoto: edits.photos){
				if (edits.savedPhotosToDelete == null || !edits.savedPhotosToDelete.contains(transientPhoto.savedPhotoId))//don't add the ones marked for deletion
					galleryPhotos.add(transientPhoto);
			}
		}
		//add the saved photos
		Section section = Section.load(Section.class, this.sectionId);
		// The loaded Section is used without a null check, so sectionId must name an existing row.
		List<Photo> savedPhotos = section.photos();
		if(savedPhotos==null||savedPhotos.isEmpty())
			return galleryPhotos;
		for(Photo p:savedPhotos){
			TransientPhoto tp = new TransientPhoto();
			tp.savedPhotoId = p.getId();
			tp.caption = p.caption;
			tp.latitude = p.latitude;
			tp.longitude = p.longitude;
			tp.bearing = p.bearing;
			if (p.photoCategory!=null)
				tp.categoryId = p.photoCategory.categoryId;
			// includeInSection is copied only when the screen came in with "hasPhotos" set;
			// otherwise the TransientPhoto keeps its own default.
			if(this.hasPhotosFlag)
				tp.includeInSection = p.includeInSection;
			tp.storedPhotoUri = p.photoUri;
			//don't add the ones marked for deletion, and those part of transient system
			if (edits == null || edits.savedPhotosToDelete == null || !edits.savedPhotosToDelete.contains(tp.savedPhotoId)){
				TransientPhoto compare = new TransientPhoto();
				compare.storedPhotoUri = tp.storedPhotoUri;
				int index;
				// The probe carries only the URI, so the match depends on TransientPhoto equality;
				// an empty list short-circuits to -1.
				if(galleryPhotos.size() > 0)
					index = galleryPhotos.indexOf(compare);
				else
					index = -1;
				if (index==-1)
					galleryPhotos.add(tp);
			}

		}
		return galleryPhotos;
	}

	/**
	 * Starts a fresh ViewImageActivity at index i and finishes this one, so swiping replaces the
	 * screen instead of changing the shown photo in place.
	 */
	private void moveTo(int i) {
		Intent intent = new Intent(this,ViewImageActivity.class);			
		intent.putExtra("sectionId", this.sectionId);
		intent.putExtra("position",i);	
		intent.putExtra("hasPhotos", hasPhotosFlag);
		startActivity(intent);
		this.finish();
	}

	private void displayImage() {
		imageCaption1.setText(currentPhoto.caption);

		// Five decimals and an optional integer digit: 12.3456789 prints as 12.34568 and 0.5 as
		// .50000.
		DecimalFormat df = new DecimalFormat("#.00000");

		loctionCaption.setText("Lat:"+df.format(currentPhoto.latitude)+" Long:"+df.format(currentPhoto.longitude)+" Bearing:"+currentPhoto.bearing);
		try {
			// On IOException the error is logged and the image view keeps whatever it showed
			// before.
			Bitmap bitmap = decodeFile(currentPhoto.storedPhotoUri, 512);
			iv.setImageBitmap(bitmap);
		} catch (IOException e) {
			Log.e(EditSectionActivity.class.getSimpleName() + ":photoSelectedGallery:", e.getMessage());
		}
	}

	/**
	 * Creates the pending section and its delete set when they are missing, then adds the shown
	 * photo's id. Because it is a set, a repeated delete adds nothing. The result is persisted
	 * through updateTransientSection.
	 */
	private void addSavedPhotoToDeletes(){
		TransientSection edits = getTransientSection();
		if(edits==null){
			edits = new TransientSection(sectionId);
			edits.savedPhotosToDelete = new HashSet<Long>();
		}else if (edits.savedPhotosToDelete==null)
			edits.savedPhotosToDelete = new HashSet<Long>();
		edits.savedPhotosToDelete.add(this.currentPhoto.savedPhotoId);
		List<TransientSection> editList = getTransientEdits();
		if(editList == null)
			editList = new ArrayList<TransientSection>();
		updateTransientSection(edits);
	}

	/**
	 * A photo matches only when both savedPhotoId and storedPhotoUri agree, and only the first
	 * match is removed; with no pending photos nothing is written.
	 */
	private void deleteTransientPhoto() {
		TransientSection edits = getTransientSection();
		if(edits==null||edits.photos==null||edits.photos.size()==0)
			return; //how can you delete something if it isn't there???
		for (TransientPhoto tp:edits.photos){
			if (tp.savedPhotoId==this.currentPhoto.savedPhotoId && tp.storedPhotoUri.equals(this.currentPhoto.storedPhotoUri)){
				int idx = edits.photos.indexOf(tp);
				edits.photos.remove(idx);
				updateTransientSection(edits);
				// Leaving the loop right after the removal avoids continuing a for-each over a
				// list that was just modified, which would throw ConcurrentModificationException.
				break;
			}
		}
	}

	/**
	 * Removing the equal entry and then appending ts replaces a section's stored state even when
	 * ts is a new object, and leaves it at the end of the list. getTransientSection finds entries
	 * by equality with a probe built from the section id alone.
	 */
	private void updateTransientSection(final TransientSection ts){
		List<TransientSection> editList = getTransientEdits();
		editList.remove(ts); // weird way of updating in case the contents changed. (new section object)
		editList.add(ts);
		final SharedPreferences.Editor editor;
		final Gson gson = new Gson();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mPrefs.edit();
		// The same JSON goes under two keys; only "currentEdits" is read back in this class.
		editor.putString("currentEdits", gson.toJson(editList));
		editor.putString("TotalEdits", gson.toJson(editList));
		// commit writes synchronously, so the read in the next onResume sees the change.
		editor.commit();
	}

	private List<TransientSection> getTransientEdits(){
		final Gson gson = new Gson();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key yields "[]", which Gson turns into an empty list, so a first run has no
		// pending edits.
		String objString = mPrefs.getString("currentEdits", "[]");
		Type type = new TypeToken<List<TransientSection>>() {
		}.getType();
		List<TransientSection> edits = gson.fromJson(objString, type);
		return 	edits;
	}

	/**
	 * Returns the stored entry equal to a probe for sectionId, or null when there is none; callers
	 * treat null as having no pending edits.
	 */
	private TransientSection getTransientSection(){
		List<TransientSection> editList = getTransientEdits();
		TransientSection t = new TransientSection(sectionId);
		if(editList==null)
			return null;
		int index = editList.indexOf(t);
		if(index>-1)
			return editList.get(index);
		else return null;

	}

}
