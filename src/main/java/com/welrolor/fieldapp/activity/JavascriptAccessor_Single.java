package com.welrolor.fieldapp.activity;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The {@code JavascriptAccessor_Single} used for single choice.
 */
class JavascriptAccessor_Single {

    /**
     * The singleOptionActivity field. To get the SingleOptionActivity.
     */
    SingleOptionActivity singleOptionActivity;

    /**
     * The languageData field. To hold the language data.
     */
    String languageData;

    /**
     * The htmlFormat field. To specify the html format.
     */
    int htmlFormat = 0;

    public JavascriptAccessor_Single(SingleOptionActivity context) {
        this.singleOptionActivity = context;
    }

    @JavascriptInterface
    /**
     * Sets the languageData into the relative member.
     */
    public void setLanguageData(String data) {
        languageData = data;
        // Concatenating with "" writes a null value as the text "null" instead of throwing.
        Log.e("set language", "" + data);
    }

    @JavascriptInterface
    /**
     * Returns the languageData of the relative member.
     */
    public String getLanguageData() {
        Log.e("get language", "" + languageData);
        return languageData;
    }

    @JavascriptInterface
    /**
     * Returns Html Format.
     */
    public int getHtmlFormat() {
        Log.e("get html format", "" + htmlFormat);
        return htmlFormat;
    }

    @JavascriptInterface
    /**
     * Sets the HTML format.
     */
    public void setHtmlFormat(int htmlFormat) {
        this.htmlFormat = htmlFormat;
    }

    @JavascriptInterface
    /**
     * Sets the edited language data and saves it on the UI thread.
     */
    public void setEditedLanguageData(String editedData) {
        Log.e("Before Edited Data", "" + editedData);
        // Turns bracket markup into HTML. The brackets must be replaced before the colour tags,
        // because those patterns only match the converted text. For example, "[b]x[/b]" becomes
        // "<b>x</b>". editedData must not be null.
        editedData = editedData
                .replace("[", "<")
                .replace("]", ">")
                .replace("<color", "<font color")
                .replace("</color>", "</font>");
        languageData = editedData;
        Log.e("Edited Data", "" + languageData);

        // The page calls in on its bridge thread. The save runs on the UI thread, which reads
        // languageData when it runs rather than the value assigned above.
        singleOptionActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                singleOptionActivity.callSave(languageData);
            }
        });
    }

    @JavascriptInterface
    /**
     * Returns the Edit language title.
     */
    public String getEditLanguageTitle() {
        return "Edit Language";
    }
}
