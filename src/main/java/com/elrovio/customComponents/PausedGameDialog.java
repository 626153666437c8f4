/*
 * Full-screen pause dialog over a board snapshot, offering resume, restart, a sound toggle and a
 * pager of native ads. The hosting activity must implement IOnPauseDialogButtonClicked, and resume
 * and restart clicks are forwarded to it before the dialog closes. The dialog takes ownership of
 * the snapshot bitmap: dismiss stops the ad pager and recycles the bitmap, so the caller must not
 * draw it afterwards.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.models.CMSAd;
import com.elrovio.Constants;
import com.elrovio.R;
import com.elrovio.helpers.UtilityManager;

import java.util.ArrayList;

/**
 * In game pause dialog.
 * 
 *
 */
public class PausedGameDialog extends CustomPopupDialog implements View.OnClickListener {
	RelativeLayout rlNativeAdsHolder; // Includes whol content
	ImageView btnRestart, btnResume, btnSound;
	Activity activity; // Game activity
	Bitmap backgroundBitmap; // Board image
	ArrayList<CMSAd> nativeAds; // Native ads list
	NativeAdsPager nativeAdsPager; // Holder for native ads
	
	IOnPauseDialogButtonClicked pauseDialogButtonClickedListener; // Interface from game board.
	
	public PausedGameDialog(Activity context, Bitmap backgroundBitmap, ArrayList<CMSAd> nativeAds) {
		super(context);
		activity = context;
		
		if(backgroundBitmap!= null) {
			this.backgroundBitmap = backgroundBitmap;
		}
		
		// The cast throws ClassCastException if the activity does not implement the interface.
		pauseDialogButtonClickedListener = (IOnPauseDialogButtonClicked) context;	
		this.nativeAds = nativeAds;
	}
	
	/**
	 * Returns null until onCreate has inflated the layout.
	 */
	public NativeAdsPager getNativeAdsPager() {
		return nativeAdsPager;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paused_game_dialog_layout);
		getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		if(backgroundBitmap!=null && ! backgroundBitmap.isRecycled()) {
			findViewById(R.id.rlDialogRoot).setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
		}		
		
		rlNativeAdsHolder = (RelativeLayout) findViewById(R.id.rlNativeAdsHolder);
		
		// Button handlers
		btnRestart = (ImageView) findViewById(R.id.btnRestart);
		btnRestart.setOnClickListener(this);
		
		btnResume = (ImageView) findViewById(R.id.btnResume);
		btnResume.setOnClickListener(this);
		
		btnSound = (ImageView) findViewById(R.id.btnSound);
		btnSound.setOnClickListener(this);
		
		// Sound defaults to on when the preference has never been written.
		btnSound.setImageResource((UtilityManager.getInstance(getContext())
				.getPref().getBoolean(
						Constants.GAME_SOUND,
						true) ? R.drawable.sound_on : R.drawable.sound_off));
		
		nativeAdsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);
		// Ad pager height is 29.75% of the screen and its width is 4:3 of that; e.g. 1920 px gives
		// 571 px high and (571 * 4) / 3 = 761 px wide, the integer division happening before
		// Math.round.
		int parentViewHeight = Math.round(UtilityManager.getInstance(getContext()).getScreenHeight() * 
				0.2975f);
		int parentViewWidth = Math.round((parentViewHeight * 4) / 3);
		
		RelativeLayout.LayoutParams rllpNativeAdsPager = new RelativeLayout.LayoutParams(parentViewWidth, parentViewHeight);
		rllpNativeAdsPager.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		nativeAdsPager.setLayoutParams(rllpNativeAdsPager);
		
		nativeAdsPager.setup(NativeAdsPager.NativeAdsLinkType.HORIZONTAL, NativeAdsPager.ScrollDirection.HORIZONTAL, 0);
		
		// With no ads the pager is set up but left empty.
		if(nativeAds!=null && nativeAds.size() > 0) {
			nativeAdsPager.refreshNativeAds(activity, nativeAds);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		if(nativeAdsPager!=null) {
			nativeAdsPager.stop();
		}
		
		// A second dismiss finds the bitmap already null and skips recycling.
		if(backgroundBitmap != null ) {
			if(! backgroundBitmap.isRecycled()) {
				backgroundBitmap.recycle();
			}
			
			backgroundBitmap = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnResume:
				if(pauseDialogButtonClickedListener!=null) {
					// The listener runs before dismiss(), so the snapshot bitmap is still alive
					// during the callback.
					pauseDialogButtonClickedListener.onResumeClicked();
				}
				dismiss();	
				break;
				
			case R.id.btnRestart:				
				if(pauseDialogButtonClickedListener!=null) {
					pauseDialogButtonClickedListener.onRestartClicked();
				}
				dismiss();	
				break;
				
			case R.id.btnSound:
				// Does not dismiss; the dialog stays open while sound is toggled.
				UtilityManager.handleSoundsState(getContext(), btnSound);
				break;
		}
		
	}
	
	/**
	 * Interface for button click.
	 * 
	 *
	 */
	public interface IOnPauseDialogButtonClicked {
		public void onRestartClicked();
		public void onResumeClicked();
	}
}
