/*
 * Decides whether a start interstitial should fire, using a per-package launch counter kept in
 * SharedPreferences. onActivityCreate must run first, since it sets the static prefs that
 * checkForFireStartInterstitial reads.
 */
package com.elrovio.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.Toast;

public class FireInterstitalOnStartHelper {
    private static SharedPreferences prefs;
    private static FireInterstitalOnStartHelper shareInstance = new FireInterstitalOnStartHelper();

    public static FireInterstitalOnStartHelper getInstance() {
        return shareInstance;
    }

    /**
     * Returns false only on first launch (counter at most 1) with a non-empty flag other than
     * "yes" in any case; a null or empty flag shows a long toast and returns true.
     */
    public boolean checkForFireStartInterstitial(Context context, String showStartInterstitialOnFirstLunch) {
        boolean fireStartInterstitial = true;
        if (showStartInterstitialOnFirstLunch != null && !showStartInterstitialOnFirstLunch.equalsIgnoreCase("")) {
            if (!showStartInterstitialOnFirstLunch.equalsIgnoreCase("yes") && prefs.getInt(context.getPackageName() + "_onCreateCounter", 0) <= 1)
                fireStartInterstitial = false;
        } else Toast.makeText(context, Html.fromHtml("<big><b>Za dev -> neispravna vrednost  <b>showStartInterstitialOnFirstLunch</b> stringa, sredi to</b></big>"), Toast.LENGTH_LONG).show();
        return fireStartInterstitial;
    }

    public void onActivityCreate(Context context, SharedPreferences prefsObj) {
        if (prefsObj == null)
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        else prefs = prefsObj;

        // The counter stops at 2: the first create moves it 0 to 1 (check with "no" gives false),
        // the second 1 to 2 (true), and later ones leave it.
        if(prefs.getInt(context.getPackageName() + "_onCreateCounter", 0) <= 1)
            prefs.edit().putInt(context.getPackageName() + "_onCreateCounter", prefs.getInt(context.getPackageName() + "_onCreateCounter", 0) + 1).apply();
    }
}
