/*
 * An ImageView that flips between an on drawable and an off drawable, holding its state in an
 * AtomicBoolean. setOnClickListener installs a wrapper that flips the state and the image before
 * the caller's listener runs, while setState changes both without a click.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welrolor.fieldapp.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ToggleImageLabeledButton extends ImageView {
	private int		 imageOn;
	private int		 imageOff;
	private AtomicBoolean	on	= new AtomicBoolean(false);

	public ToggleImageLabeledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With no attributes both drawables stay 0 and no image is set until setState or a click.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.image_labeled_button, 0, 0);
			// Reads imageOn of image_labeled_button as the on image and imageOff of
			// toggle_image_labeled_button as the off image. A missing attribute gives 0. The
			// button starts off.
			imageOn = a.getResourceId(R.styleable.image_labeled_button_imageOn, 0);
			a = context.obtainStyledAttributes(attrs, R.styleable.toggle_image_labeled_button, 0, 0);
			imageOff = a.getResourceId(R.styleable.toggle_image_labeled_button_imageOff, 0);
			setImageResource(imageOff);
		}
	}

	private void handleNewState(boolean newState) {
		if (newState) {
			setImageResource(imageOn);
		} else {
			setImageResource(imageOff);
		}
	}

	@Override
	public void setOnClickListener(final android.view.View.OnClickListener l) {
		// The caller's listener must be non-null because the wrapper calls it after every toggle,
		// and clicks toggle only after setOnClickListener has been called.
		super.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean currentState = !on.get();
				on.set(currentState);
				handleNewState(currentState);
				l.onClick(v);
			}
		});
	}

	public void setState(boolean b) {
		on.set(b);
		handleNewState(b);
	}
}
