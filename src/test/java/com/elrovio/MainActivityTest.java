/*
 * Plays MainActivity's board of 8 rows by 7 columns through its views. A board is written as an
 * int matrix in which -1 marks an empty cell and any other value is a ball kind; play() installs
 * it and tap() clicks cells by their index row*7+column. fields() reads the current matrix back,
 * and balls() counts the cells that have a background. drop() imitates a bomb drag with drag
 * events sent to the root layout. After each move the tests idle the main looper so that
 * animations, scoring and new balls have settled before the assertions run.
 */
package com.elrovio;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrovio.customComponents.PausedGameDialog;
import com.elrovio.customComponents.ShopDialog;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MainActivityTest {
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        prefs = UtilityManager.getInstance(RuntimeEnvironment.getApplication()).getPref();
        // Marking the tutorial as passed makes start() open a normal game; the tests that need the
        // tutorial clear the preferences first.
        prefs.edit().putBoolean(Constants.TUTORIAL_PAST, true).apply();
    }

    static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    /**
     * Builds a matrix indexed [row][column] with every cell set to -1, so the whole board is
     * empty.
     */
    public static int[][] emptyBoard() {
        int[][] fields = new int[8][7];
        for (int[] row : fields) Arrays.fill(row, -1);
        return fields;
    }

    /**
     * board.setup replaces every piece from the matrix, and the 100 ms idle lets the views take
     * their new state.
     */
    static void play(MainActivity activity, int[][] fields) {
        activity.board.setup(fields);
        idle(100);
    }

    /**
     * getPieces is in row-major order, so for example row 4, column 3 is piece 4*7+3 = 31.
     */
    static void tap(MainActivity activity, int row, int column) {
        activity.board.getPieces().get(row * 7 + column).performClick();
    }

    /**
     * savePieces runs first so that the matrix read back by loadFieldsMatrix is the board as it
     * stands now.
     */
    static int[][] fields(MainActivity activity) {
        activity.board.savePieces();
        return activity.board.loadFieldsMatrix();
    }

    /**
     * An empty cell has no background, so only cells holding a ball are counted.
     */
    static int balls(MainActivity activity) {
        int balls = 0;
        for (int i = 0; i < activity.board.getChildCount(); i++)
            if (activity.board.getChildAt(i).getBackground() != null) balls++;
        return balls;
    }

    static String text(MainActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The target's centre is converted into rlMainRoot's own coordinates because the drop is
     * dispatched to that view. For example, a target at screen (100, 300) of size 50×50 under a
     * root at (0, 50) drops at (125, 275). DRAG_STARTED is sent before DROP so that the root
     * accepts the drop, and the one-second idle lets the explosion finish.
     */
    static void drop(MainActivity activity, View target) {
        int[] root = new int[2], cell = new int[2];
        activity.rlMainRoot.getLocationOnScreen(root);
        target.getLocationOnScreen(cell);
        float x = cell[0] - root[0] + target.getWidth() / 2f, y = cell[1] - root[1] + target.getHeight() / 2f;
        activity.rlMainRoot.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
        activity.rlMainRoot.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, x, y, 0, 0, 0, null, null, null, null, null, false));
        idle(1000);
    }

    /**
     * Returns whether the bomb icon handles a touch-down, which is what starts a drag. It returns
     * false when there are no bombs left or while the tutorial is on a step that does not allow
     * the bomb.
     */
    static boolean bombDrags(MainActivity activity) {
        return activity.imgBomb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void newGameShowsBoardWithThreeBallsNoScoreAndTenBombs() {
        MainActivity activity = start();
        // 56 = 8 × 7 cells.
        assertEquals(56, activity.board.getChildCount());
        assertEquals(3, balls(activity));
        assertEquals("0", text(activity, R.id.txtScore));
        assertEquals("10", text(activity, R.id.txtBombs));
        assertFalse(activity.board.isTutorial());
    }

    @Test
    public void firstStartRunsTutorialWithHandOnFirstBall() {
        prefs.edit().clear().apply();
        MainActivity activity = start();
        assertTrue(activity.board.isTutorial());
        // The tutorial loads TUTORIAL_BOARD, and the hand's top-left corner sits half a cell into
        // the first ball, which is at the ball's centre.
        assertArrayEquals(MainActivity.TUTORIAL_BOARD, fields(activity));
        View first = activity.board.getPieces().get(Constants.FIRST_PIECE_SELECT);
        int[] hand = new int[2], ball = new int[2];
        activity.imgTutorialHand.getLocationOnScreen(hand);
        first.getLocationOnScreen(ball);
        assertEquals(View.VISIBLE, activity.imgTutorialHand.getVisibility());
        assertEquals(ball[0] + Constants.CELL_SIZE / 2, hand[0]);
        assertEquals(ball[1] + Constants.CELL_SIZE / 2, hand[1]);
    }

    @Test
    public void ballTravelsToFreeCellAndThreeBallsAppear() {
        MainActivity activity = start();
        int[][] board = emptyBoard();
        // Row 1 blocks columns 0 to 2, so the ball at (0,0) reaches (2,0) only by going around
        // through column 3. After the move three new balls appear, giving 4 + 3 balls.
        board[0][0] = 0;
        board[1][0] = 1;
        board[1][1] = 2;
        board[1][2] = 3;
        play(activity, board);

        tap(activity, 0, 0);
        tap(activity, 2, 0);
        idle(2000);

        assertEquals(0, fields(activity)[2][0]);
        assertEquals(4 + 3, balls(activity));
    }

    @Test
    public void tapsWhileBallTravelsAreIgnored() {
        MainActivity activity = start();
        int[][] board = emptyBoard();
        board[0][0] = 0;
        // The first two taps select the ball and send it to (0,3). The taps on (7,6) and (7,0)
        // arrive while it is still moving and are ignored, so (7,6) keeps its ball and only one
        // move's three new balls are added: 2 + 3.
        board[7][6] = 1;
        play(activity, board);

        tap(activity, 0, 0);
        tap(activity, 0, 3);
        tap(activity, 7, 6);
        tap(activity, 7, 0);
        idle(2000);

        assertEquals(0, fields(activity)[0][3]);
        assertEquals(1, fields(activity)[7][6]);
        assertEquals(2 + 3, balls(activity));
    }

    @Test
    public void cellWithoutFreePathBlinksRedAndKeepsBall() {
        MainActivity activity = start();
        int[][] board = emptyBoard();
        board[0][0] = 0;
        // The ball at (7,6) closes off the corner cell (7,5)'s neighbour pair: (6,6) and (7,5)
        // wall in (7,6), so it cannot be reached. Its background cell, 7*7+6 = 55, blinks with a
        // visible drawable, the selected ball stays at (0,0) and no new balls appear.
        board[6][6] = 1;
        board[7][5] = 2;
        play(activity, board);

        tap(activity, 0, 0);
        tap(activity, 7, 6);

        ViewGroup background = (ViewGroup) ((ViewGroup) activity.board.getParent()).getChildAt(0);
        assertTrue(((ImageView) background.getChildAt(55)).getDrawable().getAlpha() > 0);
        idle(1000);
        assertEquals(0, fields(activity)[0][0]);
        assertEquals(3, balls(activity));
    }

    @Test
    public void lineOfFourVanishesAndPaysTen() {
        MainActivity activity = start();
        int[][] board = emptyBoard();
        // Moving the kind-5 ball from (4,3) to (3,3) completes a row of four, which scores 10. The
        // ball at (7,6) keeps the board from being cleared, and a scoring move brings no new
        // balls, so one ball is left.
        board[3][0] = board[3][1] = board[3][2] = board[4][3] = 5;
        board[7][6] = 1;
        play(activity, board);

        tap(activity, 4, 3);
        tap(activity, 3, 3);
        idle(2000);

        assertEquals("10", text(activity, R.id.txtScore));
        assertEquals(1, balls(activity));
        assertEquals(-1, fields(activity)[3][0]);

        board = emptyBoard();
        // Moving the ball at (0,6) to (4,3) completes a row of four in row 4 and a column of four
        // in column 3 at the same time. The score goes from 10 to 30, so this move pays 20.
        board[4][0] = board[4][1] = board[4][2] = board[5][3] = board[6][3] = board[7][3] = board[0][6] = 2;
        board[7][6] = 1;
        play(activity, board);
        tap(activity, 0, 6);
        tap(activity, 4, 3);
        idle(2000);

        assertEquals("a row and a column at once pay both", "30", text(activity, R.id.txtScore));
        assertEquals(1, balls(activity));
    }

    @Test
    public void clearedBoardPaysBonusAndBombsAndBringsNewBalls() {
        MainActivity activity = start();
        int[][] board = emptyBoard();
        // Here the line of four is the only thing on the board, so the board is cleared. The score
        // becomes 2010, which is 10 for the line and 2000 for clearing, the bombs go from 10 to
        // 20, and three new balls appear.
        board[3][0] = board[3][1] = board[3][2] = board[4][3] = 5;
        play(activity, board);

        tap(activity, 4, 3);
        tap(activity, 3, 3);
        idle(3000);

        assertEquals("2010", text(activity, R.id.txtScore));
        assertEquals("20", text(activity, R.id.txtBombs));
        assertEquals(3, balls(activity));
    }

    @Test
    public void bombBlowsUpBallsAroundDropInsideBoardOnly() {
        MainActivity activity = start();
        int[][] board = emptyBoard();
        // Fills a 3×3 block at rows 3 to 5 and columns 2 to 4 with alternating kinds, and adds one
        // ball at (0,0), for 10 balls in all.
        for (int i = 3; i <= 5; i++)
            for (int j = 2; j <= 4; j++)
                board[i][j] = (i + j) % 2 == 0 ? 1 : 2;
        board[0][0] = 3;
        play(activity, board);

        // A drop on the shop button lands outside the board, so it blows up nothing and uses no
        // bomb.
        drop(activity, activity.findViewById(R.id.btnShop));
        assertEquals(10, balls(activity));
        assertEquals("10", text(activity, R.id.txtBombs));

        // Dropping on the block's centre, piece 4*7+3 = 31, removes all nine balls around it and
        // leaves only (0,0). The count of 9 bombs is both shown and saved under BOMS_COUNT.
        drop(activity, activity.board.getPieces().get(4 * 7 + 3));
        assertEquals(1, balls(activity));
        assertEquals(3, fields(activity)[0][0]);
        assertEquals("9", text(activity, R.id.txtBombs));
        assertEquals(9, prefs.getInt(Constants.BOMS_COUNT, 0));

        assertTrue(bombDrags(activity));
        activity.imgBomb.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        assertTrue("an icon that wraps its picture drags too", bombDrags(activity));
        // With no bombs left the icon no longer takes the touch, so it cannot be dragged.
        prefs.edit().putInt(Constants.BOMS_COUNT, 0).apply();
        assertFalse(bombDrags(activity));
    }

    @Test
    public void tutorialGuidesMovesAndBombToTheEnd() {
        prefs.edit().clear().apply();
        MainActivity activity = start();

        // Follows the tutorial's fixed steps: move (1,5) to (2,4), then (7,2) to (5,4), which
        // reaches the BOMB step with the hand shown, while a bomb drag before that step is
        // refused. The bomb is dropped on DROP_BOMB_PIECE, and the final move from (6,5) to (7,5)
        // ends the tutorial. TUTORIAL_PAST is then stored, the hand is gone, one ball is left and
        // the cells can be clicked again.
        tap(activity, 1, 5);
        tap(activity, 2, 4);
        idle(1000);
        assertFalse("bomb waits for its step", bombDrags(activity));
        tap(activity, 7, 2);
        tap(activity, 5, 4);
        idle(1500);
        assertEquals(Constants.BOMB, activity.board.getTutorialCurrentState());
        assertEquals(View.VISIBLE, activity.imgTutorialHand.getVisibility());

        drop(activity, activity.board.getPieces().get(Constants.DROP_BOMB_PIECE));
        assertEquals(Constants.THIRD_PIECE_SELECT, activity.board.getTutorialCurrentState());
        tap(activity, 6, 5);
        tap(activity, 7, 5);
        idle(1500);

        assertTrue(prefs.getBoolean(Constants.TUTORIAL_PAST, false));
        assertFalse(activity.board.isTutorial());
        assertEquals(View.GONE, activity.imgTutorialHand.getVisibility());
        assertEquals(1, balls(activity));
        assertTrue(activity.board.getPieces().get(0).isClickable());
    }

    @Test
    public void fullBoardEndsGameThenNewGameOrFinish() {
        MainActivity activity = start();
        // Fills every cell with (i*3+j) % 8 and then empties three cells, so row 0 starts 0, 1, 2
        // and so on. Moving the ball at (0,1) into (0,0) makes no line, which leaves exactly three
        // free cells. The three new balls fill them, the board is full, and GameCompletedActivity
        // is started for a result.
        int[][] board = new int[8][7];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 7; j++)
                board[i][j] = (i * 3 + j) % 8;
        board[0][0] = board[3][3] = board[6][5] = -1;
        play(activity, board);
        // The score is set directly so that the GAME_SCORE extra can be checked against a known
        // value.
        UIApplication.currentScore = 70;

        tap(activity, 0, 1);
        tap(activity, 0, 0);
        idle(2000);

        ShadowActivity.IntentForResult gameOver = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameCompletedActivity.class.getName(), gameOver.intent.getComponent().getClassName());
        assertEquals(Constants.GAME_COMPLETED_REQUEST_CODE, gameOver.requestCode);
        assertEquals(70, gameOver.intent.getIntExtra(Constants.GAME_SCORE, 0));

        // NEW_GAME_RESULT_CODE resets the score and deals a new board of three balls;
        // FINISH_RESULT_CODE finishes MainActivity.
        shadowOf(activity).receiveResult(gameOver.intent, Constants.NEW_GAME_RESULT_CODE, null);
        assertEquals("0", text(activity, R.id.txtScore));
        assertEquals(3, balls(activity));
        shadowOf(activity).receiveResult(gameOver.intent, Constants.FINISH_RESULT_CODE, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumesRestartsAndTurnsSoundOff() {
        MainActivity activity = start();
        int[][] before = fields(activity);
        activity.findViewById(R.id.btnPause).performClick();
        PausedGameDialog pause = (PausedGameDialog) ShadowDialog.getLatestDialog();
        pause.findViewById(R.id.btnSound).performClick();
        // Turning sound off is saved under GAME_SOUND and also applied to SoundManager. Resuming
        // then closes the dialog and leaves the board exactly as it was before the pause.
        assertFalse(prefs.getBoolean(Constants.GAME_SOUND, true));
        assertFalse(SoundManager.getInstance(activity).isSoundOn());
        pause.findViewById(R.id.btnResume).performClick();
        assertFalse(pause.isShowing());
        assertArrayEquals(before, fields(activity));

        UIApplication.currentScore = 50;
        activity.findViewById(R.id.btnPause).performClick();
        // Restart from the pause dialog sets the score back from 50 to 0 and deals three fresh
        // balls.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRestart).performClick();
        assertEquals("0", text(activity, R.id.txtScore));
        assertEquals(3, balls(activity));
    }

    @Test
    public void shopSkinReskinsBallsAndVideoIsUnavailable() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnShop).performClick();
        ShopDialog shop = (ShopDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = shop.findViewById(R.id.rvContent);
        // The shop list is laid out at 720×3000 so that the view holders at positions 0 and 3
        // exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 3000);

        // Position 0 holds the video offer, and under Robolectric tapping it only shows the
        // video-error toast.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlShopVideoHolder).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.shopDialogWatchVideoError)));

        // Tapping the skin at position 3 saves 3 as the selected skin and closes the shop after a
        // 600 ms idle. Every ball on the board must then have the colour of one of that skin's
        // drawables.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rlShopSkinHolder).performClick();
        idle(600);
        assertEquals(3, prefs.getInt(Constants.CURRENT_SELECTED_SKIN, 0));
        assertFalse(shop.isShowing());
        for (int i = 0; i < 56; i++) {
            GradientDrawable ball = (GradientDrawable) activity.board.getChildAt(i).getBackground();
            if (ball != null) assertTrue(isBallOfSkin3(activity, ball.getColor().getDefaultColor()));
        }
    }

    /**
     * Looks up the drawables ball_1_skin_3 to ball_8_skin_3 by name and compares their solid
     * colours. If a name is absent, getIdentifier returns 0 and getDrawable throws.
     */
    static boolean isBallOfSkin3(MainActivity activity, int color) {
        for (int ball = 1; ball <= 8; ball++) {
            int id = activity.getResources().getIdentifier("ball_" + ball + "_skin_3", "drawable", activity.getPackageName());
            if (((GradientDrawable) activity.getResources().getDrawable(id)).getColor().getDefaultColor() == color) return true;
        }
        return false;
    }

    @Test
    public void leftGameComesBackWithSameBallsAndScore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        int[][] before = fields(controller.get());
        UIApplication.currentScore = 30;
        // Running the first activity through pause, stop and destroy lets it save the game. The
        // static score is then set to 0 so that a "30" on the new activity can only come from the
        // saved state.
        controller.pause().stop().destroy();
        UIApplication.currentScore = 0;

        MainActivity again = start();
        assertArrayEquals(before, fields(again));
        assertEquals("30", text(again, R.id.txtScore));
        // This guards against the two boards matching only because both are empty.
        assertNotEquals(0, balls(again));
    }
}
