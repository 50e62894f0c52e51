package com.welrolor.fieldapp.activity;

import android.webkit.JavascriptInterface;

/**
 * The {@code JavascriptAccessor_Multiple} class for multiple choice.
 */
class JavascriptAccessor_Multiple {

    /**
     * The multipleOptionActivity field. To get the Multiple Option Activity.
     */
    MultipleOptionActivity multipleOptionActivity;

    /**
     * The languageData field. To hold the language data.
     */
    String languageData;

    /**
     * The htmlFormat field. To specify the html format.
     */
    int htmlFormat = 0;

    public JavascriptAccessor_Multiple(MultipleOptionActivity context) {
        multipleOptionActivity = context;
    }

    @JavascriptInterface
    /**
     * Sets the languageData into the relative member.
     */
    public void setLanguageData(String data) {
        languageData = data;
    }

    @JavascriptInterface
    /**
     * Returns the languageData of the relative member.
     */
    public String getLanguageData() {
        return languageData;
    }

    @JavascriptInterface
    /**
     * Returns Html Format.
     */
    public int getHtmlFormat() {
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
        // Turns bracket markup into HTML. The brackets must be replaced before the colour tags,
        // because those patterns only match the converted text. For example,
        // "[color=red]Hi[/color]" becomes "<font color=red>Hi</font>". editedData must not be
        // null.
        editedData = editedData.replace("[", "<")
                .replace("]", ">")
                .replace("<color", "<font color")
                .replace("</color>", "</font>");
        languageData = editedData;
        // The page calls in on its bridge thread. The save runs on the UI thread, which reads the
        // field when it runs rather than the value assigned here.
        multipleOptionActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                multipleOptionActivity.callSave(languageData);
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
