/*
 * Shows the about screen from the about_edr layout. The done button closes it, and the read-more
 * button opens the URL held in the read_more_url string with an ACTION_VIEW intent, then closes
 * this screen as well.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welrolor.fieldapp.R;

import roboguice.inject.InjectView;

public class AboutEDR extends EDRActivity {
	@InjectView(R.id.read_more_button)
	Button readMore;
	
	AboutEDR aboutEDRActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_edr);
        
        Button doneButton = (Button)findViewById(R.id.done_button);
        
        doneButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		finish();
        	}
        });

        // readMore comes from read_more_button through view injection rather than findViewById,
        // and it is only used after setContentView has inflated the layout that holds it.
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
