/*
 * Loads three Open Sans typefaces from the app's assets once, in the constructor, and applies them
 * to views by role: semibold for section titles, bold for form labels and buttons, regular for
 * form values. Every method returns the same instance, so calls chain, as in
 * fonts.sectionTitle(title).formRow(label, value, true).
 */
package com.welrolor.fieldapp.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Html;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class Fonts {

    private final Typeface boldFont;
    private final Typeface semiboldFont;
    private final Typeface regularFont;

    public Fonts(AssetManager assets) {
        boldFont = Typeface.createFromAsset(assets, "OpenSans-Bold.ttf");
        semiboldFont = Typeface.createFromAsset(assets, "OpenSans-Semibold.ttf");
        regularFont = Typeface.createFromAsset(assets, "OpenSans-Regular.ttf");
    }

    public Fonts makeBold(TextView textView) {
        textView.setTypeface(boldFont);
        return this;
    }

    public Fonts makeSemibold(TextView textView) {
        textView.setTypeface(semiboldFont);
        return this;
    }

    public Fonts makeRegular(TextView textView) {
        textView.setTypeface(regularFont);
        return this;
    }

    public Fonts sectionTitle(TextView textView) {
        makeSemibold(textView);
        return this;
    }

    public Fonts formLabel(TextView textView, boolean required) {
        // Required fields get a red asterisk appended to the label
        if (required) {
            // The label text is turned into a plain string and parsed as HTML, so any existing
            // styling is lost and characters such as < or & in it are read as markup; calling this
            // twice on one view appends a second asterisk.
            textView.setText(Html.fromHtml(textView.getText() + " <font color='red'>*</font>"), TextView.BufferType.SPANNABLE);
        }
        makeBold(textView);
        return this;
    }

    public Fonts formValue(TextView textView) {
        makeRegular(textView);
        return this;
    }

    public Fonts formRow(TextView labelText, TextView valueText, boolean required) {
        formLabel(labelText, required);
        formValue(valueText);
        return this;
    }

    public Fonts button(Button button) {
        makeBold(button);
        return this;
    }

    public Fonts formValue(Spinner spinner) {
        return this;
    }

}
