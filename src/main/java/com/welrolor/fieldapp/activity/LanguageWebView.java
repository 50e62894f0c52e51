/*
 * A WebView subclass that keeps the Context it was built with unless in layout preview, flips a
 * flag on every loadUrl, and always reports itself as a text editor.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.EditText;

public class LanguageWebView extends WebView {

    /*
     * Context assigned to this webview.
     */
    public Context mContext;

    public EditText mFocusDistraction;

    /**
     * Flips on each loadUrl: true after the first load, false after the second, true again after
     * the third.
     */
    public boolean loadedOnce = false;

    public LanguageWebView(Context context) {
        super(context);

        init(context);
    }

    public LanguageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public LanguageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public void init(Context context) {
        // In the layout editor preview the context is not stored, so mContext stays null.
        if (isInEditMode())
            return; // preview mode

        mContext = context;
    }


    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);

        loadedOnce = !loadedOnce;
    }

    // Always report this view as a text editor
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
