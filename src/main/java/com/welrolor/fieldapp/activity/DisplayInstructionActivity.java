/*
 * Shows an instruction screen whose title and body come from the intent's title and text extras,
 * both rendered as HTML and styled with the shared fonts.
 */
package com.welrolor.fieldapp.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.welrolor.fieldapp.R;

import roboguice.inject.InjectView;

public class DisplayInstructionActivity extends EDRActivity {

  @InjectView(R.id.displayText) TextView displayText;
  @InjectView(R.id.title) TextView title;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    useBackIconInActionBar();
    setContentView(R.layout.display_instruction);
    String text = getIntent().getStringExtra("text");
    displayText.setText(Html.fromHtml(text));
    String titlestr = getIntent().getStringExtra("title");
    title.setText(Html.fromHtml(titlestr));
    getFonts().sectionTitle(title);
    getFonts().makeRegular(displayText);
  }
}
