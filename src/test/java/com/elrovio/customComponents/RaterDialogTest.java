/*
 * Tests RaterDialog against Robolectric's shadow alert dialogs and the activity's started intents.
 * The constructor takes a days count, a calls count, a rating threshold and a feedback address.
 * The tests move FIRST_CALL_TIME back in the preferences to stand for days passing, and count
 * show() calls to check when the prompt opens. A rating at the threshold opens a store page and a
 * lower one opens a mail to the address.
 */
package com.elrovio.customComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RatingBar;

import com.elrovio.BuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaterDialogTest {
    Activity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("rater", Context.MODE_PRIVATE);
    }

    /**
     * Setting the rating alone triggers the dialog's response, with no button clicked. The
     * dialog's view is expected to be a RatingBar.
     */
    AlertDialog rate(int stars) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) shadowOf(dialog).getView()).setRating(stars);
        return dialog;
    }

    @Test
    public void opensOnlyOnceCallsAndDaysHavePassed() {
        // With 0 days and 3 calls, the first two shows open nothing and the third opens the
        // dialog.
        RaterDialog rater = new RaterDialog(activity, prefs, 0, 3, 4, "feedback@example.com");
        rater.show();
        rater.show();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rater.show();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // reset clears the latest-dialog record so the null check below is not met by the first
        // dialog. The second preferences file starts its own count and time.
        ShadowAlertDialog.reset();
        SharedPreferences other = activity.getSharedPreferences("rater2", Context.MODE_PRIVATE);
        new RaterDialog(activity, other, 2, 1, 4, "feedback@example.com").show();
        assertNull("a day count not reached yet", ShadowAlertDialog.getLatestAlertDialog());
        // Three days back satisfies the 2-day requirement.
        other.edit().putLong(RaterDialog.FIRST_CALL_TIME, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).apply();
        new RaterDialog(activity, other, 2, 1, 4, "feedback@example.com").show();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    void cancel() {
        // Clicks on dialog buttons are handled through a posted message, so the looper is idled
        // before anything is asserted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void cancelledPromptOpensAgainOnlyOnceCallsAndDaysHavePassedAgain() {
        RaterDialog rater = new RaterDialog(activity, prefs, 1, 3, 4, "feedback@example.com");
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        prefs.edit().putLong(RaterDialog.FIRST_CALL_TIME, twoDaysAgo).apply();
        for (int i = 0; i < 3; i++) rater.show();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        cancel();
        assertFalse(first.isShowing());

        // After the cancel, the first-call time is moved back again so only the call count holds
        // the prompt back. Two shows open nothing new and the third does.
        prefs.edit().putLong(RaterDialog.FIRST_CALL_TIME, twoDaysAgo).apply();
        rater.show();
        rater.show();
        assertSame("the calls start again", first, ShadowAlertDialog.getLatestAlertDialog());
        rater.show();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second.isShowing());
        cancel();

        // This time the first-call time is not moved back, so three calls alone open nothing: a
        // cancel also restarts the day count.
        for (int i = 0; i < 3; i++) rater.show();
        assertSame("the days start again", second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void highRatingOpensStorePageThenStaysClosed() {
        RaterDialog rater = new RaterDialog(activity, prefs, 0, 1, 4, "feedback@example.com");
        rater.show();
        AlertDialog dialog = rate(4);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent's data must end with the application id as its id parameter.
        assertTrue(store.getDataString().endsWith("?id=" + BuildConfig.APPLICATION_ID));
        assertFalse(dialog.isShowing());

        rater.show();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lowRatingOpensMailToFeedback() {
        new RaterDialog(activity, prefs, 0, 1, 4, "feedback@example.com").show();
        rate(3);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // With a threshold of 4, a rating of 3 sends a mailto to the address given to the
        // constructor.
        assertEquals("mailto:feedback@example.com", mail.getDataString());
    }
}
