/*
 * Shows one section of a stored report as an editable notes screen: a comment box, a single-choice
 * list of the report's assessments, and a checklist of its recommendations plus an "Others" entry
 * with free text. The first choices come from the saved instance state, else from a pending edit
 * kept as JSON under "currentEdits" in the default shared preferences, else from the section
 * itself. Each check change and each focus loss on the text boxes calls save(). save() rewrites
 * that pending-edit list whenever hasChanges() finds a difference from the section.
 * displayCurrentSection() must run first, because every later step reads currentSection and
 * selectedReport.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Assessment;
import com.welrolor.fieldapp.model.db.DBSelectedRecommendations;
import com.welrolor.fieldapp.model.db.Recommendation;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends EDRFragment{
	
	/**
	 * Texts of the checked recommendations. A free-text entry that is not an offered
	 * recommendation is swapped for the literal "Others" while the checklist is built. save()
	 * stores this same list object in the pending edit.
	 */
	ArrayList<String> selectedRecommendationsList = new ArrayList<String>();
	String selectedAssessmentString, othersString;
	EditText commentText, others;
	LinearLayout recommendation, assessment, assessmentLayout, recommendationLayout;
	RelativeLayout otherlayout;
	TextView titleText;
	RadioButton radioButton;
	CheckBox checkBox;
	private int positionOfCurrentSection;
	String result1, savedDetails;
	/**
	 * Set when a selected text matches none of the report's recommendations. It lets the first
	 * matching checked box reveal the Others field, and is then cleared.
	 */
	boolean othersSelectedInDB = false;

	private Section currentSection;

	private Report selectedReport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notes, container, false);
		commentText = (EditText) view.findViewById(R.id.commentsL);
		titleText = (TextView) view.findViewById(R.id.title);
		getFonts().formValue(commentText);
		recommendation = (LinearLayout) view.findViewById(R.id.recommendation);
		assessment = (LinearLayout) view.findViewById(R.id.assesment);
		assessmentLayout = (LinearLayout) view.findViewById(R.id.assessmentLayout);
		recommendationLayout = (LinearLayout) view.findViewById(R.id.recommendationLayout);
		otherlayout = (RelativeLayout) view.findViewById(R.id.otherfield);
		others = (EditText) view.findViewById(R.id.otherRecommendation);
		selectedRecommendationsList = new ArrayList<String>();
		// This call must come before the branches below, since it loads selectedReport and
		// currentSection from the arguments and fills the comment box.
		displayCurrentSection();

		if (savedInstanceState != null) {
			selectedAssessmentString = savedInstanceState.getString("SelectedAssessment");
			selectedRecommendationsList = savedInstanceState.getStringArrayList("SelectedRecommendations");
			othersString = savedInstanceState.getString("OthersString");
			
		} else {
			//We need to check if there is any data in the transient edits
			TransientSection transientSection = getTransientSection();
			// Another tab's entry holds no notes (recommendations null), so the saved ones are shown.
			if (transientSection != null && transientSection.selectedRecommendations != null) {
				//We have changes
				selectedAssessmentString = transientSection.selectedAssessment;
				selectedRecommendationsList = (ArrayList<String>) transientSection.selectedRecommendations;
				othersString =transientSection.othersText;
				
			} else {
				//No changes so default to the items in the currentSection
				selectedAssessmentString = currentSection.selectedAssessment;
			
				// Saved selections are copied, and the first one not found among the report's
				// recommendation texts becomes the Others text. For example, saved ["Repair roof",
				// "Check gutters"] with only "Repair roof" offered gives othersString "Check
				// gutters".
				List<DBSelectedRecommendations> recommendations = currentSection.selectedRecommendationsList();
				
				if (recommendations != null && recommendations.size() > 0) {
					for(DBSelectedRecommendations selectedRecommendations: recommendations) {
						String selectedRecommendations_text = selectedRecommendations.text;
						selectedRecommendationsList.add(selectedRecommendations_text);
					}
					List<Recommendation> recommendedlist = selectedReport.recommendations();
					List<String>recommendationTexts = new ArrayList<String>();
					if (recommendedlist!=null && recommendedlist.size()>0) {
						for (Recommendation rec : recommendedlist) {
							recommendationTexts.add(rec.text);
						}
						if (selectedRecommendationsList!=null && selectedRecommendationsList.size()>0) {
							for (String s: selectedRecommendationsList) {
								if (!recommendationTexts.contains(s)) {
									othersString = s;
									break;
								}
							}
							
						}
					}
				}
			}
		}
		
		// An "Others" entry is appended to this recommendations list further down when none
		// exists.
		final List<Recommendation> recommendations = selectedReport.recommendations();
		final List<Assessment> assessments = selectedReport.assessments();

		if (currentSection.hasAssessments) {
			if (assessments != null && assessments.size() > 0) {
				assessmentLayout.setVisibility(View.VISIBLE);
				// One group holds every assessment button, so only one can stay checked.
				final RadioGroup rg = new RadioGroup(getActivity());
				
				for (int i = 0; i < assessments.size(); i++) {
					final String assessment_text = assessments.get(i).text;
					radioButton = new RadioButton(getActivity());
					
					// Ids of 1000 + i give each button its own id inside the group; for example,
					// the third assessment gets 1002.
					radioButton.setId(1000 + i);
					radioButton.setText(assessment_text);
					radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
							
							if (isChecked) {
								rg.clearCheck();
							}
							
							// The text is stored and saved only when it differs from the current
							// choice or when no choice was set. Re-checking the current choice
							// therefore saves nothing.
							if (selectedAssessmentString != null
									&& !selectedAssessmentString.equals(buttonView.getText().toString())) {
								selectedAssessmentString = buttonView.getText().toString();
								save();
							}
							if (selectedAssessmentString == null) {
								selectedAssessmentString = buttonView.getText().toString();
								save();
							}
						}
					});
					
					// Checking the saved choice here fires the listener set above, which does not
					// save because the text already matches.
					if (selectedAssessmentString != null && assessment_text.equals(selectedAssessmentString)) {
						radioButton.setChecked(true);
					}
					
					rg.addView(radioButton);
				}
				assessment.addView(rg);
			}
		}

		if (currentSection.hasRecommendations) {
			
			List<String>recommendationTexts = new ArrayList<String>();
			
			// index marks the first selected text that is not an offered recommendation. It is
			// replaced by "Others" so the Others box can match it, while othersString keeps the
			// free text.
			int index = -1;
			if (recommendations != null && recommendations.size() > 0) {
				for (Recommendation rec : recommendations) {
					recommendationTexts.add(rec.text);
				}
				
				if (selectedRecommendationsList!=null && selectedRecommendationsList.size()>0) {
					for (String s: selectedRecommendationsList) {
						if (!recommendationTexts.contains(s)) {
							index=selectedRecommendationsList.indexOf(s);
							othersSelectedInDB=true;
							break;
						}
					}
				}
				if (index>-1) {
					selectedRecommendationsList.set(index, "Others");
				}
				
			}
			
			if (recommendations != null && recommendations.size() > 0) {
				
				Recommendation othersRecommendation = new Recommendation();
				othersRecommendation.text = "Others";
				othersRecommendation.value = "Others";
				// isExist ends true only if some recommendation is already named "Others", so the
				// extra entry is appended only when none is present.
				boolean isExist = false;
				for (Recommendation rec: recommendations) {
					if (rec.text.equals("Others")){
						isExist = true;
						break;
					}else {
						isExist = false;
					}
				}
				if (!isExist) {
					recommendations.add(othersRecommendation);
				}
				recommendation.setVisibility(View.VISIBLE);
				for (int i = 0; i < recommendations.size(); i++) {
					String recommendations_text = recommendations.get(i).text;
					checkBox = new CheckBox(getActivity());
					checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					checkBox.setTextColor(Color.BLACK);
					checkBox.setText(recommendations_text);
					// A box is checked when its text appears in the selection. Checking "Others"
					// also shows the free-text field filled with othersString. When
					// othersSelectedInDB is set, the first other checked box shows that field as
					// well.
					if (selectedRecommendationsList != null && selectedRecommendationsList.size() > 0) {
						for (String s : selectedRecommendationsList) {
							if (recommendations_text.equals(s)) {
								if (recommendations_text.equals(s)) {
									if (recommendations_text.equals("Others")) {
										checkBox.setChecked(true);
										otherlayout.setVisibility(View.VISIBLE);
										others.setVisibility(View.VISIBLE);
										others.setText(othersString);
										break;
									}
									else{
									checkBox.setChecked(true);
									if (othersSelectedInDB) {
										otherlayout.setVisibility(View.VISIBLE);
										others.setVisibility(View.VISIBLE);
										others.setText(othersString);
										othersSelectedInDB = false;
									}
									}
								}
							}
						}
					}
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Checking adds the text to the selection, creating the list if
							// restored state left it null; unchecking removes one occurrence.
							// Unchecking "Others" also hides the field and drops its text. In
							// every case save() runs.
							if (isChecked) {
								String s = buttonView.getText().toString();
								
									if (s.equals("Others")){
										others.setVisibility(View.VISIBLE);
										otherlayout.setVisibility(View.VISIBLE);
										others.setText(othersString);
									}
								
								if (selectedRecommendationsList == null) {
									selectedRecommendationsList = new ArrayList<String>();
								}
								selectedRecommendationsList.add(s);
							} else {
								String s = buttonView.getText().toString();
								if (selectedRecommendationsList != null && selectedRecommendationsList.size() > 0) {
									if (selectedRecommendationsList.contains(s)) {
										selectedRecommendationsList.remove(s);
									}
								}
								if (s.equals("Others")){
									others.setVisibility(View.GONE);
									otherlayout.setVisibility(View.GONE);
									othersString=null;
									save();
								}
							}
							save();
							
						}
					});
					recommendationLayout.addView(checkBox);
				}
			}
		}
		
		// Touching the comment box requests focus, so leaving it later triggers the focus
		// listener. Returning false lets the default touch handling go on.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
			
		};
		commentText.setOnTouchListener(touchListener);
		// Losing focus saves the comment. The keyboard is hidden on both focus gain and focus
		// loss.
		commentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					save();
				}
				dismissKeyboard(v);
			}
		});
		// The Others text is read and saved only when the field loses focus.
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

		return view;
	}
	
	@Override
	protected void dismissKeyboard(final View v) {
		// Hides the soft keyboard attached to the window of the given view.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	

	/**
	 * Writes the screen state into this section's pending edit. It reuses the entry found for the
	 * section and replaces it at its index, or creates a new one and appends it, then writes the
	 * whole list back. The comment is always copied, but the assessment and Others text are copied
	 * only when non-null, so an earlier value survives a null.
	 */
	private void save() {
		int positionOfTransient = -1;
		
		List<TransientSection> transientEdits = getTransientEdits();
		// Both reads parse the same preference. The entry's position in the list is found with
		// indexOf, using TransientSection equality in the same way getTransientSection does.
		TransientSection transientSection = getTransientSection();
		
		if (hasChanges()) {
			//We should save if we make it here, either we have a transient edit
			//waiting to be saved or we need a new one created for the current section
			if (transientSection == null) {
				transientSection = new TransientSection(currentSection.getId().longValue());				
			} else {
				//Else we found the one we are updating
				positionOfTransient = transientEdits.indexOf(transientSection);
			}
			
			transientSection.comments = commentText.getText().toString().trim();

			if (selectedAssessmentString != null) {
				transientSection.selectedAssessment = selectedAssessmentString;
			}

			transientSection.selectedRecommendations = selectedRecommendationsList;
			
			if(othersString != null){
				transientSection.othersText = othersString;
			}
			
			if (positionOfTransient > -1) {
				//Replace the value at this position
				transientEdits.set(positionOfTransient, transientSection);
			} else {
				//Otherwise we added a new one, so add it to the list
				transientEdits.add(transientSection);
			}
			saveTransients(transientEdits);
		} else if(transientSection!=null){
			if (transientSection.photos == null || transientSection.photos.isEmpty()) {
				if (transientSection.savedPhotosToDelete == null || transientSection.savedPhotosToDelete.isEmpty())
					positionOfTransient = transientEdits.indexOf(transientSection);
			} 
		}
	}
	
	private TransientSection getTransientSection(){
		Gson gson = new Gson();
		
		List<TransientSection> transientSections = gson.fromJson(
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("currentEdits", "[]"),
				new TypeToken<List<TransientSection>>() {
				}.getType());
		
		// The probe carries only the current section's id. It is matched against the parsed
		// entries through indexOf, and the result is the stored entry at that position, or null
		// when none matches.
		TransientSection searchSection = new TransientSection(currentSection.getId().longValue());
		if (transientSections != null) {
			int position = transientSections.indexOf(searchSection);
			if (position > -1) {
				return transientSections.get(position);
			} else {
				return null;
			}	
		}else{
			return null;
		}
	}
	
	private List<TransientSection> getTransientEdits() {
		Gson gson = new Gson();
		
		// This is the same parse as getTransientSection, but it returns the whole list and never
		// returns null, so save() can add to it.
		List<TransientSection> transientSections = gson.fromJson(
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("currentEdits", "[]"),
				new TypeToken<List<TransientSection>>() {
				}.getType());
		
		if (transientSections == null) {
			transientSections = new ArrayList<TransientSection>();
		}
		
		return transientSections;
	}
	
	private void saveTransients(List<TransientSection> transientEdits) {
		Gson gson = new Gson();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		// The same JSON is written under two keys, and commit() writes synchronously before
		// returning.
		editor.putString("currentEdits", gson.toJson(transientEdits));
		editor.putString("TotalEdits", gson.toJson(transientEdits));
		editor.commit();
	}
	

	/**
	 * A stored transient comment takes precedence over the section's saved comments.
	 */
	private void displayComments(){
		commentText.setText(currentSection.comments);
		TransientSection section = getTransientSection();
		// A pending entry with a null comment leaves the saved text in place.
		if (section != null && section.comments != null) {
			commentText.setText(section.comments);
		}
	}
	
	/**
	 * Empty and null count as equal for comments and assessment. For example, a saved null comment
	 * with an empty text box is no change. Any non-empty recommendation list counts as a change,
	 * even if it matches what was saved, and so does an empty one while some are saved or pending.
	 */
	private boolean hasChanges() {
		boolean hasChanges = false;
		
		String commentToAdd = commentText.getText().toString().trim();
		
		// Each of the three cases counts as a change. For example, saved "Leak" against typed
		// "Leaks" hits the first, an empty saved comment against typed text hits the second, and
		// saved text against an empty box hits the third.
		if ((!TextUtils.isEmpty(currentSection.comments) && !currentSection.comments.equals(commentToAdd))
				|| (TextUtils.isEmpty(currentSection.comments) && !TextUtils.isEmpty(commentToAdd))
				|| (TextUtils.isEmpty(commentToAdd) && !TextUtils.isEmpty(currentSection.comments))) {
			hasChanges = true;
		} 
		
		if ((!TextUtils.isEmpty(currentSection.selectedAssessment) && !currentSection.selectedAssessment.equals(selectedAssessmentString))
				|| (TextUtils.isEmpty(currentSection.selectedAssessment) && !TextUtils.isEmpty(selectedAssessmentString))
				|| (TextUtils.isEmpty(selectedAssessmentString) && !TextUtils.isEmpty(currentSection.selectedAssessment))) {
			hasChanges = true;
		}
		
		// A null list, as restored state lacking the key would give, never counts as a change
		// here.
		if (selectedRecommendationsList != null && (selectedRecommendationsList.size() > 0
				|| !currentSection.selectedRecommendationsList().isEmpty() || getTransientSection() != null)) {
			hasChanges = true;
		}
		
		return hasChanges;
	}
	private void displayCurrentSection() {
		
		// The report id and section position are read only when both argument keys exist.
		// Otherwise the id stays 0 and the position keeps its prior value, which is 0 on a new
		// fragment.
		long reportIdToView = 0;	
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("reportIdToView")) {
				if (bundle.containsKey("position")){
					reportIdToView = bundle.getLong("reportIdToView");
					positionOfCurrentSection = bundle.getInt("position");
				}
			}
		}	
		selectedReport = Report.load(Report.class, reportIdToView);
		// The section is picked by its index in the report's sections list, so a position past its
		// end throws IndexOutOfBoundsException.
		currentSection = selectedReport.sections().get(positionOfCurrentSection);
		titleText.setText(currentSection.sectionName);
		displayComments();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle onSavedInstance) {
		super.onSaveInstanceState(onSavedInstance);
		// Only the selections and the Others text are kept. The comment box is refilled by
		// displayComments() when the view is recreated.
		onSavedInstance.putString("SelectedAssessment", selectedAssessmentString);
		onSavedInstance.putStringArrayList("SelectedRecommendations", selectedRecommendationsList);
		onSavedInstance.putString("OthersString", othersString);
	}

}
