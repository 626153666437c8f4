/*
 * Checks LeaderBoardActivity with Robolectric. Scores are either seeded through an EllaVia client
 * before start() or handed straight to onGetScoreFinish as built lists. row() forces the
 * RecyclerView through a layout at a fixed size so that its row views exist and their text,
 * colours, visibility and heights can be read. Other tests cover the name dialog that an
 * unregistered player gets first, cancelling the loading dialog, and the close and change-name
 * buttons.
 */
package com.elrovio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elrovio.customComponents.ChangeNameDialog;
import com.elrovio.helpers.Settings;
import com.elrovio.helpers.UtilityManager;
import com.ellavia.EllaVia;
import com.ellavia.models.WBGCUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderBoardActivityTest {
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        prefs = UtilityManager.getInstance(RuntimeEnvironment.getApplication()).getPref();
    }

    static LeaderBoardActivity start() {
        // The one-second idle after setup() lets the first leaderboard load and any dialog it
        // opens finish before the test looks.
        LeaderBoardActivity activity = Robolectric.buildActivity(LeaderBoardActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Under Robolectric the list gets no real layout pass on its own, so it is measured exactly at
     * 480×2000 and laid out to create view holders. findViewHolderForAdapterPosition returns null
     * for a position that was not laid out, and .itemView then throws NullPointerException.
     */
    static View row(LeaderBoardActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvContent);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The Settings value holds hex digits without a leading '#', so one is added; Color.parseColor
     * throws IllegalArgumentException if the value is not a valid colour.
     */
    static int color(String key) {
        return Color.parseColor("#" + Settings.getInstance().getValue(key));
    }

    @Test
    public void listsScoresWithPlayersRowOnGreenTab() {
        // A separate EllaVia client on a bare activity registers a guest, names it and submits a
        // score of 500, which puts one entry on the leaderboard. The name is also stored under
        // REGISTERED_USER so the activity treats the player as registered and shows no name
        // dialog.
        EllaVia center = new EllaVia(Robolectric.buildActivity(Activity.class).setup().get());
        center.registerGuest("id");
        center.changeUserName("Rudolph");
        center.submitScoreWithRank("1", "500", false, "id");
        prefs.edit().putString(Constants.REGISTERED_USER, "Rudolph").apply();

        LeaderBoardActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlLeaderBoardHolder).getVisibility());
        // The count is three: the one entry plus a null padding row at each end, the same padding
        // that listTakesOutLeadingPlayerEntryPadsAndDrawsGap checks.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvContent)).getAdapter().getItemCount());
        View own = row(activity, 1);
        assertEquals("1", text(own, R.id.txtUserPosition));
        assertEquals("Rudolph", text(own, R.id.txtUserName));
        assertEquals("500", text(own, R.id.txtScore));
        // The player's own row gets the green tab background and the three current-user text
        // colours taken from Settings.
        assertEquals(activity.getResources().getColor(R.drawable.leaderboard_tab_green), ((ColorDrawable) own.getBackground()).getColor());
        assertEquals(color("leaderboardCurrentUserNameColor"), ((TextView) own.findViewById(R.id.txtUserName)).getCurrentTextColor());
        assertEquals(color("leaderboardCurrentUserPlaceColor"), ((TextView) own.findViewById(R.id.txtUserPosition)).getCurrentTextColor());
        assertEquals(color("leaderboardCurrentUserScoreColor"), ((TextView) own.findViewById(R.id.txtScore)).getCurrentTextColor());
    }

    @Test
    public void unregisteredPlayerIsAskedForNameFirst() {
        start();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChangeNameDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadingCancelledBeforeRegistrationAsksForNoName() {
        // Only create() is run, so the loading dialog exists before any registration. Cancelling
        // it through its listener and idling finishes the activity without opening a
        // ChangeNameDialog.
        LeaderBoardActivity activity = Robolectric.buildActivity(LeaderBoardActivity.class).create().get();
        shadowOf(activity.loading).getOnCancelListener().onCancel(activity.loading);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChangeNameDialog);
    }

    @Test
    public void nameDialogOverBackgroundTellsOfCancel() {
        LeaderBoardActivity activity = start();
        // The dialog is built directly with a 4×4 bitmap as its background. Pressing its cancel
        // button finishes the leaderboard activity that owns it.
        ChangeNameDialog dialog = new ChangeNameDialog(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        dialog.show();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeNameButtonOpensDialogAndCloseFinishes() {
        prefs.edit().putString(Constants.REGISTERED_USER, "Rudolph").apply();
        LeaderBoardActivity activity = start();
        activity.findViewById(R.id.btnChangeName).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChangeNameDialog);

        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listTakesOutLeadingPlayerEntryPadsAndDrawsGap() {
        prefs.edit().putString(Constants.REGISTERED_USER, "Rudolph").apply();
        LeaderBoardActivity activity = start();
        // The entry built with "-2" as its second argument is the one that draws as the dots gap
        // row.
        WBGCUser own = new WBGCUser("Rudolph", "12", "40", true), best = new WBGCUser("Santa", "1", "900", false), gapRow = new WBGCUser("", "-2", "", false);
        // The list is own, best, gap, own. The leading own entry is removed and a null is padded
        // at each end, giving [null, best, gap, own, null]. The null row 0 is invisible and half a
        // normal row high, and the gap row is twice a normal row high, with the dots shown and the
        // name hidden.
        activity.onGetScoreFinish(true, new ArrayList<>(Arrays.asList(own, best, gapRow, own)));

        assertEquals(Arrays.asList(null, best, gapRow, own, null), activity.localArrayList);
        assertEquals("Santa", text(row(activity, 1), R.id.txtUserName));
        View gap = row(activity, 2);
        assertEquals(View.VISIBLE, gap.findViewById(R.id.imgLeaderBoardDots).getVisibility());
        assertEquals(View.INVISIBLE, gap.findViewById(R.id.txtUserName).getVisibility());
        assertEquals(2 * row(activity, 1).getLayoutParams().height, gap.getLayoutParams().height);
        assertEquals(View.INVISIBLE, row(activity, 0).getVisibility());
        assertEquals(row(activity, 1).getLayoutParams().height / 2, row(activity, 0).getLayoutParams().height);

        // A single leading entry that belongs to another player is kept, so the result is only
        // padded: [null, best, null].
        activity.onGetScoreFinish(true, new ArrayList<>(Arrays.asList(best)));
        assertEquals("a leading entry of another player stays", Arrays.asList(null, best, null), activity.localArrayList);
    }

    @Test
    public void emptyAnswerShowsErrorAndCloses() {
        prefs.edit().putString(Constants.REGISTERED_USER, "Rudolph").apply();
        LeaderBoardActivity activity = start();
        // An empty answer shows the loading-error toast and finishes the activity.
        activity.onGetScoreFinish(true, new ArrayList<WBGCUser>());
        assertEquals(activity.getString(R.string.loadingLeaderboardError), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
