package com.elrovio.customComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

import com.elrovio.BuildConfig;
import com.elrovio.R;

/**
 * Asks the player to rate the game once enough days and calls of show() have passed.
 * A rating of at least minStarsForStore opens the game's store page, a lower one
 * an e-mail to the feedback address; once rated it does not open again.
 * Each time it opens, its counts of days and calls start again.
 */
public class RaterDialog {
    static final String FIRST_CALL_TIME = "raterfirstcalltime";
    static final String CALLS_COUNT = "ratercallscount";
    static final String RATED = "raterrated";
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    Activity activity;
    SharedPreferences prefs;
    int daysUntilPrompt, callsUntilPrompt, minStarsForStore;
    String feedbackMail;

    public RaterDialog(Activity activity, SharedPreferences prefs, int daysUntilPrompt, int callsUntilPrompt, int minStarsForStore, String feedbackMail) {
        this.activity = activity;
        this.prefs = prefs;
        this.daysUntilPrompt = daysUntilPrompt;
        this.callsUntilPrompt = callsUntilPrompt;
        this.minStarsForStore = minStarsForStore;
        this.feedbackMail = feedbackMail;
    }

    public void show() {
        if (prefs.getBoolean(RATED, false))
            return;
        long now = System.currentTimeMillis();
        long firstCallTime = prefs.getLong(FIRST_CALL_TIME, now);
        int calls = prefs.getInt(CALLS_COUNT, 0) + 1;
        prefs.edit().putLong(FIRST_CALL_TIME, firstCallTime).putInt(CALLS_COUNT, calls).apply();
        if (calls < callsUntilPrompt || now - firstCallTime < daysUntilPrompt * DAY_IN_MILLIS)
            return;
        prefs.edit().putLong(FIRST_CALL_TIME, now).putInt(CALLS_COUNT, 0).apply();

        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rateDialogTitle)
                .setView(ratingBar)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                prefs.edit().putBoolean(RATED, true).apply();
                dialog.dismiss();
                if (rating >= minStarsForStore)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
                else
                    activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail)));
            }
        });
        dialog.show();
    }
}
