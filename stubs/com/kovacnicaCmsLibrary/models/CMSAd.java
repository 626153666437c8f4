/*
 * Stand-in for the ad service's native ad (com.kovacnicaCmsLibrary), which cannot be had.
 * The stand-in serves no ads, so an ad has no links, texts or views.
 */
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class CMSAd {
    public String iconLink() {
        return null;
    }

    public String splashVericalLink() {
        return null;
    }

    public String splashHorizontalLink() {
        return null;
    }

    public String gifLink() {
        return null;
    }

    public String customCreative1link() {
        return null;
    }

    public String customCreative2link() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public void registerViewForInteraction(Activity activity, View view) {
    }

    public View mustIncludeView(Context context) {
        return null;
    }
}
