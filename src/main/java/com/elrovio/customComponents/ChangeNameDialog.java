/*
 * Pop-up dialog where the player enters or edits a user name and reports the result to the hosting
 * activity, which must implement IOnUserNameChanged. onCreate wires the views and pre-fills any
 * stored name; show sizes the dialog and moves it above the soft keyboard while that is open.
 * Saving cleans the text with checkUsername and passes it on only if at least five characters
 * remain; cancelling reports only when no name has been stored yet.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrovio.Constants;
import com.elrovio.R;
import com.elrovio.UIApplication;
import com.elrovio.helpers.Settings;
import com.elrovio.helpers.SoftKeyboardStateWatcher;
import com.elrovio.helpers.UtilityManager;

/**
 * User name change dialog.
 * 
 *
 */
public class ChangeNameDialog extends CustomPopupDialog implements
		View.OnClickListener {
	
	public Bitmap backgroundBitmap; // Background image.
	RelativeLayout rlChangeNameDialog, rlChangeNameHolder, rlChangeNameDialogRoot; // Inlude whole content
	ImageView btnCancel, btnSave;
	EditText editTextChangeName;
	RelativeLayout.LayoutParams rllpChangeName; // Change username dialog layoyut.
	IOnUserNameChanged onUserNameChangedListener; // Used in case dialog for changing username/

	public ChangeNameDialog(Activity context) {
		super(context);
		// The cast throws ClassCastException if the activity does not implement
		// IOnUserNameChanged.
		onUserNameChangedListener = (IOnUserNameChanged) context;
	}

	public ChangeNameDialog(Activity context, Bitmap backgroundBitmap) {
		super(context);
		onUserNameChangedListener = (IOnUserNameChanged) context;
		this.backgroundBitmap = backgroundBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name_dialog_layout);
		// The keyboard starts hidden and the window resizes around it once it appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		rlChangeNameDialog = (RelativeLayout) findViewById(R.id.rlChangeNameDialog);
		rlChangeNameHolder = (RelativeLayout) findViewById(R.id.rlChangeNameHolder);
		rlChangeNameDialogRoot = (RelativeLayout) findViewById(R.id.rlChangeNameDialogRoot);

		btnCancel = (ImageView) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnSave = (ImageView) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		editTextChangeName = (EditText) findViewById(R.id.editTextChangeName);
		editTextChangeName.requestFocus();
		editTextChangeName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				25) });
		if (UtilityManager.getInstance(getContext()).getPref()
				.getString(Constants.REGISTERED_USER, null) != null) {
			editTextChangeName
					.setText(UtilityManager.getInstance(getContext())
							.getPref()
							.getString(
									Constants.REGISTERED_USER,
									null));
		}
		// Puts the cursor after the pre-filled name.
		editTextChangeName.setSelection(editTextChangeName.length() > 0 ? editTextChangeName
				.length() : 0);

		// The setting holds a hex color without the leading '#'.
		editTextChangeName.setTextColor(Color.parseColor("#"
				+ Settings.getInstance().getValue("changeNameLabelColor")));
		editTextChangeName
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});

		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			rlChangeNameDialogRoot.setBackgroundDrawable(new BitmapDrawable(
					backgroundBitmap));
		}

		setCanceledOnTouchOutside(false);
		// Back-press cancel; dismiss() from the buttons does not reach this listener, so the
		// cancel button repeats this check itself. A cancel is reported only while no name is
		// stored, so a first-time player without a name is told.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (onUserNameChangedListener != null) {
					if (UtilityManager
							.getInstance(getContext())
							.getPref()
							.getString(
									Constants.REGISTERED_USER,
									null) == null) {
						onUserNameChangedListener.onUserNameChangeCancelled();
					}
				}
			}
		});
	}

	@Override
	public void show() {
		super.show();

		// Built after super.show(), which runs onCreate on the first show, so the views exist
		// here. Height is 36% of the screen, e.g. 691 px on a 1920 px screen.
		rllpChangeName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.
				round(UtilityManager.getInstance(getContext()).getScreenHeight() * 
				0.36f));
		rllpChangeName.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rlChangeNameDialog.setLayoutParams(rllpChangeName);

		SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(
				findViewById(R.id.rlChangeNameHolder));
		softKeyboardStateWatcher
				.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {

					@Override
					public void onSoftKeyboardOpened(int keyboardHeightInPx) {
						int[] location = new int[2];
						// Screen position of the dialog's top, used to find how much room lies
						// below it; e.g. a 691 px dialog centered on 1920 px ends at 1305, leaving
						// 615 px, so an 800 px keyboard triggers the move.
						rlChangeNameDialog.getLocationOnScreen(location);

						if (UIApplication.IS_TEST_MODE) {
							Toast.makeText(getContext(), "Opened...",
									Toast.LENGTH_SHORT).show();
						}

						// Check if keyboard covers the dialog.
						if (keyboardHeightInPx > (findViewById(
								R.id.rlChangeNameDialogRoot).getRootView()
								.getHeight() - (location[1] + rlChangeNameDialog
								.getHeight()))) {

							// A rule value of -1 (RelativeLayout.TRUE) turns a rule on and 0 turns
							// it off, so centering is swapped for top alignment.
							rllpChangeName.addRule(RelativeLayout.CENTER_IN_PARENT,
									0);
							rllpChangeName.addRule(RelativeLayout.ALIGN_PARENT_TOP,
									-1);
							rllpChangeName.addRule(RelativeLayout.CENTER_HORIZONTAL,
									-1);

							// The margin puts the holder's bottom on the keyboard's top edge, e.g.
							// 1920 - 800 - holder height.
							rllpChangeName.topMargin = UtilityManager
									.getInstance(getContext())
									.getScreenHeight()
									- keyboardHeightInPx
									- rlChangeNameHolder.getHeight();

							rlChangeNameDialog
									.setLayoutParams(rllpChangeName);
						}

					}

					@Override
					public void onSoftKeyboardClosed() {
						if (UIApplication.IS_TEST_MODE) {
							Toast.makeText(getContext(), "Closed...",
									Toast.LENGTH_SHORT).show();
						}

						// Undoes the keyboard layout: back to centered with no top margin.
						rllpChangeName.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								0);
						rllpChangeName.addRule(RelativeLayout.CENTER_IN_PARENT,
								-1);
						rllpChangeName.topMargin = 0;

						rlChangeNameDialog.setLayoutParams(rllpChangeName);
					}
				});

	}

	/**
	 * Collapses every whitespace run to one space and drops one leading and one trailing space,
	 * e.g. '  Ana   Maria ' becomes 'Ana Maria'. Empty, all-space or null input makes charAt or
	 * replaceAll throw; the catch then returns whatever trimming had reached, which is an empty
	 * string in these cases.
	 */
	private String checkUsername(String s) {
		String temp = "";
		try {
			temp = s.replaceAll("\\s+", " ");
			if (temp.charAt(0) == ' ') {
				temp = temp.substring(1);
			}
			if (temp.charAt(temp.length() - 1) == ' ') {
				temp = temp.substring(0, temp.length() - 1);
			}
		} catch (Exception e) {

		}
		return temp;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			// The raw check and the cleaned check both need five or more characters, e.g. 'a   b'
			// passes the first (5) but cleans to 'a b' (3) and gets the validation toast.
			if (editTextChangeName != null && editTextChangeName.length() > 4) {
				String text = checkUsername(editTextChangeName.getText()
						.toString());
				if (text.length() > 4) {
					dismiss();

					// Call interface.
					if (onUserNameChangedListener != null) {
						onUserNameChangedListener.onUserNameChanged(text);
					}
				} else {
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.changeNameDialogValidationError),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(),
						getContext().getString(R.string.changeNameDialogError),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btnCancel:
			dismiss();
			if (onUserNameChangedListener != null) {
				if (UtilityManager
						.getInstance(getContext())
						.getPref()
						.getString(
								Constants.REGISTERED_USER,
								null) == null) {
					onUserNameChangedListener.onUserNameChangeCancelled();
				}
			}
			break;
		}
	}
}
