/*
 * Runs the game screen: it loads sounds, may show a start interstitial, stacks the board over its
 * background, and either runs the tutorial or restores or starts a game. It wires the pause and
 * shop buttons and lets the player drag a bomb from its icon onto the board. As the board's
 * listener it keeps the score text, the bomb count and the floating points label in step, and
 * moves the tutorial hand. The score lives in UIApplication.currentScore and is saved with the
 * pieces on pause. The bomb count lives only in the preferences. Game over opens
 * GameCompletedActivity, whose result starts a new game or closes this screen.
 */
package com.elrovio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.elrovio.customComponents.Board;
import com.elrovio.customComponents.BoardBackground;
import com.elrovio.customComponents.ImageDragShadowBuilder;
import com.elrovio.customComponents.PausedGameDialog;
import com.elrovio.customComponents.Piece;
import com.elrovio.customComponents.ShopDialog;
import com.elrovio.helpers.FireInterstitalOnStartHelper;
import com.elrovio.helpers.LoadingHelper;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;

/**
 * The game's start: sets up the board and joins the game's parts.
 */
public class MainActivity extends CMSActivity implements Board.IBoardStateChanged, PausedGameDialog.IOnPauseDialogButtonClicked {

    // The tutorial's fixed board: each guided move completes a line of four
    static final int[][] TUTORIAL_BOARD = {
            {-1, -1, -1, -1, -1, -1, 3},
            {-1, -1, -1, -1, -1, 0, -1},
            {-1, 0, 0, 0, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1},
            {3, 4, -1, -1, -1, -1, -1},
            {4, 3, 1, 1, -1, 1, -1},
            {3, 4, -1, -1, -1, 2, -1},
            {-1, -1, 1, 2, 2, -1, 2}};

    /**
     * Holds the bomb count, the saved score and the tutorial-done flag; it is set first in
     * onCreate because later steps read it.
     */
    SharedPreferences prefs;
    RelativeLayout rlMainRoot;
    ImageView imgBomb, imgTutorialHand;
    TextView txtScore, txtBombs, txtPoints;
    Board board;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = UtilityManager.getInstance(this).getPref();
        // Sounds
        SoundManager.getInstance(this).setSoundState(UtilityManager.areSoundsEnabled(this));
        SoundManager.getInstance(this).initSoundPool(5);
        SoundManager.getInstance(this).loadSounds(R.raw.boom, R.raw.bubble, R.raw.clear, R.raw.fail, R.raw.jump, R.raw.move,
                R.raw.poof, R.raw.popup, R.raw.tap, R.raw.the_end, R.raw.the_end_highscore);
        // Start interstitial
        FireInterstitalOnStartHelper.getInstance().onActivityCreate(this, prefs);
        if (FireInterstitalOnStartHelper.getInstance().checkForFireStartInterstitial(this, getString(R.string.showStartInterstitialOnFirstLunch))) {
            CMSMain.showInterstitialForActionID(this, getString(R.string.cms_start));
        }
        new LoadingHelper((RelativeLayout) findViewById(R.id.rlLoading), (ProgressBar) findViewById(R.id.pbLoading));

        rlMainRoot = (RelativeLayout) findViewById(R.id.rlMainRoot);
        txtScore = (TextView) findViewById(R.id.txtScore);
        txtBombs = (TextView) findViewById(R.id.txtBombs);
        txtPoints = (TextView) findViewById(R.id.txtPoints);
        imgTutorialHand = (ImageView) findViewById(R.id.imgTutorialHand);
        imgBomb = (ImageView) findViewById(R.id.imgBomb);
        findViewById(R.id.btnPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PausedGameDialog(MainActivity.this, blurredScreen(), null).show();
            }
        });
        findViewById(R.id.btnShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShopDialog(MainActivity.this, board, blurredScreen()).show();
            }
        });

        // The background goes first: it sets the cell size the board uses
        BoardBackground boardBackground = new BoardBackground(this);
        board = new Board(this);
        board.setBoardBackground(boardBackground);
        RelativeLayout rlBoardHolder = (RelativeLayout) findViewById(R.id.rlBoardHolder);
        rlBoardHolder.addView(boardBackground);
        rlBoardHolder.addView(board);

        // Bombs are dragged from their icon and dropped on the board
        imgBomb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag starts only on the first touch, with a bomb left, while pieces are not
                // still appearing, and in the tutorial only at its bomb step. Returning false
                // leaves every other touch alone.
                if (event.getAction() != MotionEvent.ACTION_DOWN || bombsCount() <= 0 || board.isLockedForPieceAppearAnimation()
                        || (board.isTutorial() && board.getTutorialCurrentState() != Constants.BOMB)) {
                    return false;
                }
                // No clip data is passed; the drop is handled by the root's drag listener, not by
                // the board.
                v.startDrag(null, new ImageDragShadowBuilder(v), null, 0);
                return true;
            }
        });
        // The listener is on the root, so drop coordinates come in the root's frame. Returning
        // true for every event, including ACTION_DRAG_STARTED, keeps the drag events coming until
        // the drop.
        rlMainRoot.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                    if (board.isTutorial()) {
                        showHandAt(board.getPieces().get(Constants.DROP_BOMB_PIECE));
                    } else {
                        imgTutorialHand.setVisibility(View.GONE);
                    }
                } else if (event.getAction() == DragEvent.ACTION_DROP) {
                    dropBomb(Math.round(event.getX()), Math.round(event.getY()));
                }
                return true;
            }
        });

        // The tutorial check comes first, so until TUTORIAL_PAST is set the tutorial runs even
        // when a saved board exists.
        int[][] savedFields = board.loadFieldsMatrix();
        if (!prefs.getBoolean(Constants.TUTORIAL_PAST, false)) {
            startTutorial();
        } else if (savedFields != null) {
            board.setup(savedFields);
            // The saved score is read only along with a saved board; a fresh board starts from
            // zero.
            UIApplication.currentScore = prefs.getInt(Constants.GAME_SCORE, 0);
        } else {
            UIApplication.currentScore = 0;
            board.setup(null);
        }
        onRefreshScore();
        onRefreshBombs();
    }

    @Override
    public void onResume() {
        super.onResume();
        board.resumeAnimations();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here is what lets onCreate find the board through loadFieldsMatrix and the score
        // under GAME_SCORE next time.
        board.savePieces();
        prefs.edit().putInt(Constants.GAME_SCORE, UIApplication.currentScore).apply();
        board.stopAnimations();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the results screen, leaves the board as it is.
        if (requestCode == Constants.GAME_COMPLETED_REQUEST_CODE) {
            if (resultCode == Constants.NEW_GAME_RESULT_CODE) {
                newGame();
            } else if (resultCode == Constants.FINISH_RESULT_CODE) {
                finish();
            }
        }
    }

    void startTutorial() {
        // Each row is copied so that whatever setup does with the array leaves TUTORIAL_BOARD
        // unchanged for a later run.
        int[][] fields = new int[Constants.ROWS][];
        for (int i = 0; i < Constants.ROWS; i++) {
            fields[i] = TUTORIAL_BOARD[i].clone();
        }
        UIApplication.currentScore = 0;
        board.setIsTutorial(true);
        board.setup(fields);
        board.setTutorialState(Constants.FIRST_PIECE_SELECT);
        final Piece firstPiece = board.getPieces().get(Constants.FIRST_PIECE_SELECT);
        // Only the piece the hand points at can be tapped until the tutorial moves on.
        board.disableClickExcept(firstPiece);
        // Posted so the hand is placed after layout, when getLocationOnScreen returns the piece's
        // real position.
        board.post(new Runnable() {
            @Override
            public void run() {
                showHandAt(firstPiece);
            }
        });
    }

    void newGame() {
        UIApplication.currentScore = 0;
        board.restartGame();
        onRefreshScore();
        onRefreshBombs();
    }

    int bombsCount() {
        // With no stored value, as on a first launch, the player has INITIAL_BOMBS_COUNT bombs.
        return prefs.getInt(Constants.BOMS_COUNT, Constants.INITIAL_BOMBS_COUNT);
    }

    /**
     * Blows up the balls around a bomb dropped inside the board.
     *
     * @param x, y - the drop point in the root layout
     */
    void dropBomb(int x, int y) {
        int[] rootPosition = new int[2], boardPosition = new int[2];
        rlMainRoot.getLocationOnScreen(rootPosition);
        board.getLocationOnScreen(boardPosition);
        // Moves the point from root coordinates to board coordinates through both screen offsets:
        // with the root at (0, 100), the board at (20, 300) and a drop at (50, 250), the point is
        // (30, 50).
        int[] dropPoint = {x + rootPosition[0] - boardPosition[0], y + rootPosition[1] - boardPosition[1]};
        if (!board.isPointInsideBoard(dropPoint)) {
            return;
        }
        // The cells next to the one hit go too
        int reach = Constants.CELL_SIZE * 3 / 2;
        board.blowUpPieces(new Rect(dropPoint[0] - reach, dropPoint[1] - reach, dropPoint[0] + reach, dropPoint[1] + reach));
        // No lower bound is applied here; the touch listener only starts a drag while bombsCount()
        // is above zero.
        prefs.edit().putInt(Constants.BOMS_COUNT, bombsCount() - 1).apply();
        onRefreshBombs();
        board.checkBoard(false);
        if (board.isTutorial() && board.getTutorialCurrentState() == Constants.BOMB) {
            // Once the blast has redrawn the board, the tutorial goes on to the third piece
            board.postDelayed(new Runnable() {
                @Override
                public void run() {
                    board.increaseTutorialCount();
                    board.setTutorialState(Constants.THIRD_PIECE_SELECT);
                    Piece thirdPiece = board.getPieces().get(Constants.THIRD_PIECE_SELECT);
                    board.disableClickExcept(thirdPiece);
                    showHandAt(thirdPiece);
                }
            }, 500);
        }
    }

    void showHandAt(View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        // Points at the view's top-left corner on screen, shown at once.
        onShowTutorialHand(position, false);
    }

    Bitmap blurredScreen() {
        // createBitmap rejects a zero size, which the root has before its first layout, so each
        // side is at least one pixel.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, rlMainRoot.getWidth()), Math.max(1, rlMainRoot.getHeight()), Bitmap.Config.ARGB_8888);
        rlMainRoot.draw(new Canvas(screen));
        // Scaling down and up again blurs the picture
        Bitmap small = Bitmap.createScaledBitmap(screen, Math.max(1, screen.getWidth() / 8), Math.max(1, screen.getHeight() / 8), true);
        return Bitmap.createScaledBitmap(small, screen.getWidth(), screen.getHeight(), true);
    }

    @Override
    public void onAnimatePoints(float[] position, int points) {
        UIApplication.currentScore += points;
        onRefreshScore();
        int[] rootPosition = new int[2];
        rlMainRoot.getLocationOnScreen(rootPosition);
        txtPoints.setText("+" + points);
        // The board reports the position on screen; the root's screen offset is taken off because
        // the label is placed in root coordinates.
        txtPoints.setX(position[0] - rootPosition[0]);
        txtPoints.setY(position[1] - rootPosition[1]);
        txtPoints.setAlpha(1f);
        txtPoints.setVisibility(View.VISIBLE);
        // The label rises one cell while fading out; it stays VISIBLE but transparent until the
        // next points.
        txtPoints.animate().translationYBy(-Constants.CELL_SIZE).alpha(0f).setDuration(800).start();
    }

    @Override
    public void onRefreshBombs() {
        txtBombs.setText(String.valueOf(bombsCount()));
    }

    @Override
    public void onRefreshScore() {
        txtScore.setText(String.valueOf(UIApplication.currentScore));
    }

    @Override
    public void onGameOver(int finalScore) {
        // The blurred picture is taken before the next screen covers this one and is kept in
        // UIApplication.
        UIApplication.blurredBdgImage = blurredScreen();
        // The request code is what onActivityResult checks to tell this result apart.
        startActivityForResult(new Intent(this, GameCompletedActivity.class).putExtra(Constants.GAME_SCORE, finalScore), Constants.GAME_COMPLETED_REQUEST_CODE);
        UtilityManager.startActivityAnimation(this);
    }

    /**
     * @param handPosition - where on screen the hand points, {-1} for the bomb icon, null to hide it
     * @param delay        - show the hand a little later
     */
    @Override
    public void onShowTutorialHand(int[] handPosition, boolean delay) {
        if (handPosition == null) {
            // The tutorial is over: every ball can be tapped again
            imgTutorialHand.setVisibility(View.GONE);
            board.enableClicks();
            return;
        }
        // The {-1} marker is swapped for the bomb icon's screen position.
        if (handPosition[0] == -1) {
            handPosition = new int[2];
            imgBomb.getLocationOnScreen(handPosition);
        }
        int[] rootPosition = new int[2];
        rlMainRoot.getLocationOnScreen(rootPosition);
        // Shifted by half a cell in each direction so the hand lands inside the target cell rather
        // than on its corner.
        imgTutorialHand.setX(handPosition[0] - rootPosition[0] + Constants.CELL_SIZE / 2);
        imgTutorialHand.setY(handPosition[1] - rootPosition[1] + Constants.CELL_SIZE / 2);
        // Starts transparent and fades in; a delayed call waits 500 ms before fading.
        imgTutorialHand.setAlpha(0f);
        imgTutorialHand.setVisibility(View.VISIBLE);
        imgTutorialHand.animate().alpha(1f).setStartDelay(delay ? 500 : 0).start();
    }

    @Override
    public void onRestartClicked() {
        // Restarting from the pause dialog is the same as a new game after game over.
        newGame();
    }

    @Override
    public void onResumeClicked() {
        // The dialog closes itself and the game goes on
    }
}
