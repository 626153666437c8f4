package com.elrovio.customComponents;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Drag shadow used in drag and drop feature.
 * 
 *
 */
public class ImageDragShadowBuilder extends View.DragShadowBuilder {
	private Drawable shadow; // Original image
	/**
	 * This is static, so changing it affects every drag shadow.
	 */
	public static float shadowScaleFactor = 2; // scale of shadow image from drawn source image
	int viewHeight, viewWidth; // width and height of dragged object

	public ImageDragShadowBuilder(View v) {
		super(v);
		// v must be an ImageView with a drawable. That drawable is the view's own, so these bounds
		// and the alpha set later also apply to the view's image.
		shadow = ((ImageView) v).getDrawable();
		viewWidth = v.getWidth();
		viewHeight = v.getHeight();
		
		shadow.setBounds(0, 0, viewWidth, viewHeight);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		// Makes the shadow fully opaque even if the piece's drawable was faded.
		shadow.setAlpha(255);
		canvas.scale(shadowScaleFactor, shadowScaleFactor);
		shadow.draw(canvas);
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {
		int width = Math.round(viewWidth * shadowScaleFactor);
		int height = Math.round(viewHeight * shadowScaleFactor);
		size.set(width, height);
		// The touch point is the bottom center of the shadow. For example, a 100x80 view gives a
		// 200x160 shadow touched at (100, 160).
		touch.set(width / 2, height);
	}

}
