package com.elrovio;

import android.app.Application;
import android.graphics.Bitmap;

public class UIApplication extends Application {

	public static Bitmap blurredBdgImage = null;
	public static int currentScore = 0; //holder for current score
	
	public static boolean IS_TEST_MODE = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
}
