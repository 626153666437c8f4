/*
 * Before any screen runs, copies each entry of the bundled settings.properties asset into the
 * Settings singleton; static fields hold state that screens share for the process's lifetime.
 */
package com.elrovio;

import android.app.Application;
import android.graphics.Bitmap;

import com.elrovio.helpers.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UIApplication extends Application {

	public static Bitmap blurredBdgImage = null;
	public static int currentScore = 0; //holder for current score
	
	public static boolean IS_TEST_MODE = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The screens' colours ship in assets/settings.properties
		Properties properties = new Properties();
		try (InputStream in = getAssets().open("settings.properties")) {
			properties.load(in);
		} catch (IOException e) {
			// A missing or unreadable asset is only logged, so the loop below copies whatever
			// loaded, possibly nothing.
			e.printStackTrace();
		}
		for (String key : properties.stringPropertyNames())
			Settings.getInstance().putValue(key, properties.getProperty(key));
	}
	
	
}
