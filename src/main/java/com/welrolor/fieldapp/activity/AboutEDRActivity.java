/*
 * Shows the same about screen in one of two ways. When SplashScreenActivity.deviceType is true it
 * is a 500 by 500 popup window with a done button that closes it; otherwise it is a normal screen
 * with a back icon in the action bar. In both cases read-more opens the read_more_url link and
 * then finishes.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welrolor.fieldapp.R;

import roboguice.inject.InjectView;

public class AboutEDRActivity extends EDRActivity {
    @InjectView(R.id.read_more_button)
    Button readMore;

    AboutEDRActivity aboutEDRActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before the content view is inflated to apply.
        if (SplashScreenActivity.deviceType) {
            this.setTheme(R.style.PopupTheme);
        }
        setContentView(R.layout.about_edr);
        if (SplashScreenActivity.deviceType) {
            // Window.setLayout takes pixels, so the popup keeps the same size whatever the screen
            // density. The done button is wired only in this branch.
            getWindow().setLayout(500, 500);
            Button doneButton = (Button) findViewById(R.id.done_button);

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });
        } else {
            useBackIconInActionBar();
        }


        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.read_more_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                finish();
            }
        });
    }

}
