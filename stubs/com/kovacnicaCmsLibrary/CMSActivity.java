/*
 * Stand-in for the ad service's activity (com.kovacnicaCmsLibrary), which cannot be had.
 * No ad is ever ready, so none of these callbacks is called.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity {
    public void bannerAvaiableForActionID(String actionID) {
    }

    public void bannerUnavaibleForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void fullScreenADdisplayedForActionID(String actionID) {
    }

    public void fullScreenADclosedForActionID(String actionID) {
    }
}
