/*
 * Stand-in for the ad service (com.kovacnicaCmsLibrary), which cannot be had:
 * no ad is ever ready, so there is nothing to show.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;

public class CMSMain {
    public static boolean isADreadyForActionID(Context context, String actionID) {
        return false;
    }

    public static void showInterstitialForActionID(Context context, String actionID) {
    }

    public static void showVideoRewardlForActionID(Activity activity, String actionID) {
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return null;
    }

    public static ArrayList<CMSAd> getNativeAdsForActionID(Activity activity, String actionID) {
        return new ArrayList<>();
    }
}
