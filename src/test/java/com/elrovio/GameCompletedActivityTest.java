/*
 * Drives GameCompletedActivity under Robolectric to check the game-over screen. Each test resets
 * shared state, starts the activity through start() with a score extra, lets the main looper run,
 * and then reads views, shared preferences, toasts and dialogs. Values written to prefs before
 * start() are read back afterwards, so the tests rely on these being the preferences the activity
 * itself uses. Tests that need the leaderboard rank or the name dialog call networkUp() first.
 */
package com.elrovio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elrovio.customComponents.ChangeNameDialog;
import com.elrovio.helpers.UtilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameCompletedActivityTest {
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = UtilityManager.getInstance(context).getPref();
    }

    /**
     * setup() takes the activity through create, start and resume, and the one-second idle then
     * runs whatever the activity posted or delayed during startup; without it that work would
     * still be pending when the assertions run.
     */
    GameCompletedActivity start(int score) {
        GameCompletedActivity activity = Robolectric.buildActivity(GameCompletedActivity.class,
                new Intent().putExtra(Constants.GAME_SCORE, score)).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Casts to TextView, so an id that belongs to another kind of view throws ClassCastException,
     * and an id that is absent from root throws NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends the connectivity-change broadcast and then idles three seconds. In
     * registeredPlayerSeesRankWhenNetworkComesUp the loading bar is visible before this call and
     * gone after it, so this broadcast is what gets the rank loaded in these tests.
     */
    static void networkUp(GameCompletedActivity activity) {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void gameOverShowsNewHighScoreForGuestAndAsksForRating() {
        // The stored best of 100 is below the game's 150, so the game has to replace it and light
        // the high-score badge.
        prefs.edit().putInt(Constants.USER_HIGH_SCORE, 100).apply();
        GameCompletedActivity activity = start(150);
        View root = activity.getWindow().getDecorView();

        assertEquals("150", text(root, R.id.txtScore));
        assertEquals(150, prefs.getInt(Constants.USER_HIGH_SCORE, 0));
        // An alpha of 1 means the badge is shown; highScoreOnlyWhenAbove expects 0 when the score
        // is not higher.
        assertEquals(1f, root.findViewById(R.id.imgHighScore).getAlpha(), 0.01f);
        assertEquals(activity.getString(R.string.guest), text(root, R.id.txtUserName));
        // A guest with no rank loaded yet sees this placeholder as their place.
        assertEquals("????", text(root, R.id.txtPlace));
        // The key is RaterDialog.CALLS_COUNT. RaterDialog.show() adds one on each call and sets it
        // back to 0 when the dialog opens, so 1 means show() ran once for this game and has not
        // prompted yet.
        assertEquals("the rate prompt counts this game", 1, prefs.getInt("ratercallscount", 0));

        root.findViewById(R.id.btnNewGame).performClick();
        // MainActivityTest.fullBoardEndsGameThenNewGameOrFinish shows that this result code
        // restarts the board.
        assertEquals(Constants.NEW_GAME_RESULT_CODE, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingRightAfterInterstitialBringsNoRatePrompt() {
        prefs.edit().putInt(Constants.USER_HIGH_SCORE, 100).apply();
        GameCompletedActivity activity = start(150);
        // Closes the full-screen ad for the finish action and then goes back. The two-second idle
        // gives any delayed call time to run, and a count still at 1 shows that RaterDialog.show()
        // was not called a second time.
        activity.fullScreenADclosedForActionID(activity.getString(R.string.cms_finish));
        activity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, prefs.getInt("ratercallscount", 0));
    }

    @Test
    public void backAnswersFinish() {
        GameCompletedActivity activity = start(10);
        activity.onBackPressed();
        assertEquals(Constants.FINISH_RESULT_CODE, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void highScoreOnlyWhenAbove() {
        prefs.edit().putInt(Constants.USER_HIGH_SCORE, 300).apply();
        // 120 is lower than the stored 300 and 300 is equal to it. Both leave the stored best
        // unchanged and the badge hidden, so only a strictly higher score counts.
        for (int score : new int[]{120, 300}) {
            GameCompletedActivity activity = start(score);
            assertEquals(300, prefs.getInt(Constants.USER_HIGH_SCORE, 0));
            assertEquals(0f, activity.findViewById(R.id.imgHighScore).getAlpha(), 0.01f);
        }
    }

    @Test
    public void registeredPlayerSeesRankWhenNetworkComesUp() {
        prefs.edit().putString(Constants.REGISTERED_USER, "Rudolph").putInt(Constants.USER_HIGH_SCORE, 300).apply();
        GameCompletedActivity activity = start(120);
        // The loading bar stays up until a connectivity broadcast arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLodingLeaderboard).getVisibility());

        networkUp(activity);

        assertEquals(View.GONE, activity.findViewById(R.id.pbLodingLeaderboard).getVisibility());
        assertEquals("Rudolph", text(activity.getWindow().getDecorView(), R.id.txtUserName));
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.txtPlace));
    }

    @Test
    public void guestRegistersNameAndSeesRank() {
        GameCompletedActivity activity = start(80);
        networkUp(activity);
        activity.findViewById(R.id.imgUserNameRankBgd).performClick();
        ChangeNameDialog dialog = (ChangeNameDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editTextChangeName);

        // This three-letter name is refused with the general error toast and the dialog stays
        // open. This differs from nameOfSpacesIsRefused, which gets the validation toast instead.
        name.setText("Abc");
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.changeNameDialogError)));
        assertTrue(dialog.isShowing());

        // The padded input with doubled spaces is saved trimmed, with its inner run of spaces cut
        // to one. The three-second idle lets the registration and the rank reload finish.
        name.setText("  Santa   Claus ");
        dialog.findViewById(R.id.btnSave).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(dialog.isShowing());
        assertEquals("Santa Claus", prefs.getString(Constants.REGISTERED_USER, null));
        assertEquals("Santa Claus", text(activity.getWindow().getDecorView(), R.id.txtUserName));
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.txtPlace));
    }

    @Test
    public void nameOfSpacesIsRefused() {
        GameCompletedActivity activity = start(80);
        networkUp(activity);
        activity.findViewById(R.id.imgUserNameRankBgd).performClick();
        ChangeNameDialog dialog = (ChangeNameDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextChangeName)).setText("      ");
        dialog.findViewById(R.id.btnSave).performClick();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.changeNameDialogValidationError)));
        assertTrue(dialog.isShowing());
        assertNull(prefs.getString(Constants.REGISTERED_USER, null));
    }

    @Test
    public void withoutNetworkNoNameDialog() {
        // Clearing the active network before start means the name tap only shows the no-internet
        // toast, and getLatestDialog returning null shows that no dialog was ever created.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GameCompletedActivity activity = start(80);
        activity.findViewById(R.id.imgUserNameRankBgd).performClick();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.loadingLeaderboardNoInternet)));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
