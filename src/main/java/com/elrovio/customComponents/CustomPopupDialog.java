/*
 * Full-screen Android dialog that plays the same popup sound through the shared SoundManager each
 * time it is shown or dismissed.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.app.Dialog;

import com.elrovio.R;
import com.elrovio.helpers.SoundManager;

/**
 * Custom dialog with common features.
 * 
 *
 */
public class CustomPopupDialog extends Dialog {
	public CustomPopupDialog(Activity context) {
		super(context, R.style.full_screen_dialog);
	}

	@Override
	public void show() {
		// The sound plays only after the base class has shown the dialog.
		super.show();

		// Sounds
		SoundManager.getInstance(getContext()).playSounds(R.raw.popup);
	}

	@Override
	public void dismiss() {
		// Closing uses the same popup clip as opening.
		super.dismiss();

		// Sounds
		SoundManager.getInstance(getContext()).playSounds(R.raw.popup);
	}
}
