/*
 * Board ball view: index picks which ball image to show from the skin selected by skinIndex, and
 * Constants.EMPTY_CELL marks a cell with no ball. Images are looked up by drawable name through
 * SkinsManager when setup or changeSkin runs. Animations cover appearing, disappearing and a
 * looping bounce while selected; cancelAnimations stops the bounce, the appear animation and the
 * jump sound, and animateSelected calls it first.
 */
package com.elrovio.customComponents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.elrovio.Constants;
import com.elrovio.R;
import com.elrovio.helpers.SkinsManager;
import com.elrovio.helpers.SoundManager;
import com.elrovio.models.Skin;

/**
 * Custom ImageView which represents ball.
 * 
 *
 */
public class Piece extends ImageView {
	int index = Constants.EMPTY_CELL; // Index of piece.
	int skinIndex; // Index of skin.
	boolean selected = false; // Piece is selected on not.
	Drawable skin; // Image to show on piece.
	int[] position = new int[2]; // Matrix position of piece.
	
	private AnimatorSet appearAnimation,  disappearAnimation; // Animations of piece appearing and disappearing.
	private ObjectAnimator bouncingAnimation; // Animation used on piece when is selected.

	public Piece(Context context) {
		super(context);
	}

	public void setup() {
		// Loads the image only once per fill: a cached skin is reused, and an empty cell leaves
		// skin null so the background is cleared.
		if(skin == null && index != Constants.EMPTY_CELL) {
			skin = getContext()
					.getResources()
					.getDrawable(
							getContext()
									.getResources()
									.getIdentifier(
											SkinsManager
													.getInstance(getContext())
													.getSkinImages(skinIndex).get(index),
											"drawable",
											getContext().getPackageName()));
		}
		
		setBackgroundDrawable(skin);
	}
	
	/**
	 * Clear drawable skin ball image.
	 */
	public void resetSkin() {
		skin = null;
		setBackgroundDrawable(skin);
	}
	
	/**
	 * Change skin image to piece.
	 * 
	 * @param newSkin New skin.
	 */
	public void changeSkin(Skin newSkin) {
		// The skin index is stored even for empty cells, so a later setup on that cell uses the
		// new skin.
		skinIndex = newSkin.index;
		
		if(index != Constants.EMPTY_CELL) {
			skin = getContext()
					.getResources()
					.getDrawable(
							getContext()
									.getResources()
									.getIdentifier(
											SkinsManager
													.getInstance(getContext())
													.getSkinImages(skinIndex).get(index),
											"drawable",
											getContext().getPackageName()));
			
			setBackgroundDrawable(skin);
		}
	}
	
	/**
	 * Add pice to board with animation.
	 * 
	 * @param longDelay Delay of animation.
	 * 
	 */
	public void appear(long longDelay) {
		appearAnimation = new AnimatorSet();
		// Grows from 10% to full size in 200 ms; the zero-length alpha step restores visibility
		// after disappearAnimation left alpha at 0.
		appearAnimation.playTogether(ObjectAnimator
				.ofFloat(this, "scaleX", 0.1f, 1).setDuration(200),
				ObjectAnimator.ofFloat(this, "scaleY", 0.1f, 1)
						.setDuration(200), ObjectAnimator.ofFloat(this,
				"alpha", 0, 1).setDuration(0));
		appearAnimation.setStartDelay(longDelay);
		appearAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Sounds
				SoundManager.getInstance(getContext()).playSounds(R.raw.bubble);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		
		appearAnimation.start();
	}
	
	/**
	 * Animation that represents piece disappearing from board.
	 * 
	 * @param longDelay Delay of animation.
	 */
	public void disappearAnimation(long longDelay) {
		disappearAnimation = new AnimatorSet();
		disappearAnimation.playTogether(ObjectAnimator
				.ofFloat(this, "scaleX", 1, 1.3f).setDuration(150),
				ObjectAnimator.ofFloat(this, "scaleY", 1, 1.3f)
						.setDuration(150));

		// The fade runs from 100 to 200 ms after the start delay.
		final ObjectAnimator fadeOut = ObjectAnimator
				.ofFloat(this, View.ALPHA, 1f, 0f).setDuration(100);
		fadeOut.setStartDelay(100);

		// The shake swings 5 px each way around the current offset: five 50 ms passes (one plus
		// four reversed repeats) end on the +5 side, about 250 ms in all.
		final ObjectAnimator shake = ObjectAnimator
				.ofFloat(this, View.TRANSLATION_X,
						getTranslationX() - 5, getTranslationX() + 5);
		shake.setDuration(50);
		shake.setRepeatMode(ObjectAnimator.REVERSE);
		shake.setRepeatCount(4);

		// Fade-out and shake wait for the delay too, and the set ends after them
		disappearAnimation.playTogether(fadeOut, shake);
		disappearAnimation.setStartDelay(longDelay);
		// Offset taken before the shake so the end and cancel handlers can put it back.
		final float translationX = getTranslationX();
		
		disappearAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Sounds
				SoundManager.getInstance(getContext()).playSounds(R.raw.poof);
				// Returns the view to its resting state after the effect: original offset,
				// invisible, no image and normal scale; index is left unchanged.
				setTranslationX(translationX);
				setAlpha(0f);
				resetSkin();
				ObjectAnimator.ofFloat(Piece.this, "scaleX", 1.3f, 1f).setDuration(0).start();
				ObjectAnimator.ofFloat(Piece.this, "scaleY", 1.3f, 1f).setDuration(0).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				setTranslationX(translationX);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		
		disappearAnimation.start();
	}
	
	/**
	 * Start bouncing animation for selected piece.
	 */
	public void animateSelected() {
		// cancelAnimations also nulls bouncingAnimation, so the check below is always true and the
		// bounce is rebuilt from the current translationY on each selection.
		cancelAnimations();

		// Sounds
		SoundManager.getInstance(getContext()).playSoundsWithLoop(R.raw.jump);

		if (bouncingAnimation == null) {
			// Bounces up by a quarter cell, e.g. 27 px for 108 px cells, 200 ms each way, until
			// cancelled.
			bouncingAnimation = ObjectAnimator
					.ofFloat(
							this,
							"translationY",
							getTranslationY(),
							getTranslationY() - Constants.CELL_SIZE
									/ 4);
			bouncingAnimation.setDuration(200);
			bouncingAnimation.setRepeatMode(ObjectAnimator.REVERSE);
			bouncingAnimation.setRepeatCount(ObjectAnimator.INFINITE);
			final float translationY = getTranslationY();
			
			bouncingAnimation.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					// Restores the resting height captured when the bounce was built.
					setTranslationY(translationY);
				}
			});
		}
		
		bouncingAnimation.start();
	}
	
	/**
	 * Stop all animations.
	 */
	public void cancelAnimations() {
		// Sounds
		SoundManager.getInstance(getContext()).stopSounds(R.raw.jump);
		
		// Cancelling triggers the bounce's cancel handler, which resets translationY.
		// disappearAnimation is not stopped here.
		if (bouncingAnimation != null) {
			bouncingAnimation.cancel();
		}
		bouncingAnimation = null;

		if (appearAnimation != null) {
			appearAnimation.cancel();
		}
		// Nulled so the next animateSelected builds a fresh bounce.
		appearAnimation = null;
	}

}
