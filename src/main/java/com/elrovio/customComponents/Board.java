/*
 * Runs a line-matching puzzle board, with a grid of Piece views kept in step with the fields
 * matrix that holds each cell's skin index. A tap selects a filled piece, and a second tap on an
 * empty cell routes it through empty cells by a shortest-path search. movePiece animates the route
 * one cell at a time, and checkBoard then clears matching rows and columns, scores them, or drops
 * new pieces and tests for game over. The pieces list, the layout's child order and fields all use
 * the row-major index row*COLUMNS+column, and every swap or refresh keeps the three aligned.
 * Progress is saved to and restored from preferences as a delimited string, and a scripted
 * tutorial limits which pieces can be tapped.
 */
package com.elrovio.customComponents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.elrovio.Constants;
import com.elrovio.R;
import com.elrovio.UIApplication;
import com.elrovio.helpers.SkinsManager;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;
import com.elrovio.models.Skin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static com.elrovio.Constants.CELL_SIZE;

/**
 * Extends RelativeLayout so each Piece can be placed by absolute x/y inside it, and handles its
 * pieces' clicks itself.
 */
public class Board extends RelativeLayout implements View.OnClickListener {

    /**
     * Set from the Context in the constructor, so the hosting context must implement
     * IBoardStateChanged or the cast throws ClassCastException.
     */
    IBoardStateChanged boardStateChangedListener;
    BoardBackground mBoardBackground;
    /**
     * One Piece per cell, including empty ones, in row-major order; it is also the order in which
     * addGameElements adds the child views.
     */
    ArrayList<Piece> pieces;

    Piece selectedPiece;
    /**
     * Kept in step with pieces: the value at [r][c] always equals pieces.get(r*COLUMNS+c).index
     * after each update in this class.
     */
    int[][] fields = new int[Constants.ROWS][Constants.COLUMNS]; //skin index of each field, -1 for an empty field

    boolean isTutorial = false;
    boolean isBombHintShowed = false;
    /**
     * True while movePiece is stepping a piece along its path; onClick ignores taps until the last
     * step ends.
     */
    boolean moving = false;
    /**
     * Once set, checkBoard does nothing and onClick ignores taps, so onGameOver is reported only
     * once per game.
     */
    boolean alreadyGameOver = false;
    /**
     * Set while newly dropped pieces fade in, so taps cannot land before the appear animations
     * finish.
     */
    boolean lockedForPieceAppearAnimation = false;

    int boardWidth = 0; //board width
    int score = 0;
    /**
     * Half a cell of empty space above the first row; every piece's y is shifted down by it.
     */
    int topOffset = 0;

    /**
     * tutorialCount counts completed tutorial moves from 0 to 2; tutorialState records which cell
     * or step the tutorial expects next.
     */
    int tutorialState, tutorialCount = 0;

    Skin boardSkin;
    /**
     * Filled by checkRows and checkColumns with one coordinate list per matched run, then read by
     * removePieces and checkEmptyBoard; checkBoard clears it at the start of each check.
     */
    ArrayList<ArrayList<int[]>> piecesToRemove = new ArrayList<ArrayList<int[]>>();

    /**
     * On-screen location of the rightmost removed piece, where the points animation is placed.
     */
    float pointsPosition[] = new float[2];

    Random random = new Random();

    /**
     * Rebuilt on every isPointInsideBoard call from the current width and height.
     */
    Rect boardRect;

    // Area hit by the last bomb, drawn in test mode
    Rect bombDestroyableRect;

    /**
     * Sizes the board from the screen width and fixes the shared cell size the first time any
     * Board is built.
     */
    public Board(Context context) {
        super(context);
        boardStateChangedListener = (IBoardStateChanged) context;

        // 90% of the screen width, rounded; a 1080-pixel-wide screen gives 972.
        boardWidth = Math.round(0.9f * UtilityManager.getInstance(context).getScreenWidth());
        this.setMinimumWidth(boardWidth);

        // CELL_SIZE is static, so only the first board computes it; later boards reuse that value
        // with integer division, e.g. 972 / COLUMNS rounded down.
        if (CELL_SIZE == 0)
            CELL_SIZE = boardWidth / Constants.COLUMNS;

        topOffset = CELL_SIZE / 2;

        // The grid height plus the half-cell top offset.
        this.setMinimumHeight(CELL_SIZE * Constants.ROWS + topOffset);
        // A ViewGroup skips onDraw by default; test mode turns that off so onDraw can outline a
        // piece's hit region.
        if (UIApplication.IS_TEST_MODE)
            this.setWillNotDraw(false);

        isBombHintShowed = false;

    }

    public void setBoardBackground(BoardBackground boardBackground) {
        this.mBoardBackground = boardBackground;
    }

    /**
     * Starts a game either from a saved matrix or from an empty grid seeded with random pieces,
     * then rebuilds the child views.
     */
    public void setup(int[][] customFields) {
        alreadyGameOver = false;
        // The skin comes from the saved preference, defaulting to skin 1 when none is saved.
        boardSkin = new Skin(UtilityManager.getInstance(getContext()).
                getPref().getInt(Constants.CURRENT_SELECTED_SKIN, 1));
        // Pieces are created here without views attached; refreshBoard later runs setup on each
        // and adds it as a child.
        if (pieces == null)
            pieces = new ArrayList<Piece>();
        else
            pieces.clear();

        if (customFields != null) {
            tutorialCount = 0;

            // The passed array becomes the board's matrix by reference, so later moves write into
            // the caller's array.
            fields = customFields;
            for (int i = 0; i < Constants.ROWS; i++) {
                for (int j = 0; j < Constants.COLUMNS; j++) {
                    Piece piece = new Piece(getContext());
                    piece.skinIndex = boardSkin.index;
                    piece.position = new int[]{i, j};
                    piece.index = fields[i][j];
                    pieces.add(piece);
                }
            }
        } else {
            // Every cell starts empty before generateNewPieces(false) drops the first pieces
            // without fade-in animation.
            for (int i = 0; i < Constants.ROWS; i++) {
                for (int j = 0; j < Constants.COLUMNS; j++) {
                    Piece piece = new Piece(getContext());
                    piece.skinIndex = boardSkin.index;
                    piece.position = new int[]{i, j};
                    fields[i][j] = Constants.EMPTY_CELL;
                    piece.index = fields[i][j];
                    pieces.add(piece);
                }
            }
            generateNewPieces(false);
        }
        // pieces is non-empty here, so addGameElements takes its branch that lays out the existing
        // pieces.
        refreshBoard();
    }

    public Piece getSelectedPiece() {
        return selectedPiece;
    }

    public void setSelectedPiece(Piece selectedPiece) {
        this.selectedPiece = selectedPiece;
    }

    public void increaseTutorialCount() {
        tutorialCount++;
    }

    public void resetTutorialCount() {
        tutorialCount = 0;
    }

    public boolean isTutorial() {
        return isTutorial;
    }

    public void setIsTutorial(boolean isTutorial) {
        this.isTutorial = isTutorial;
    }

    public ArrayList<Piece> getPieces() {
        return pieces;
    }

    /**
     * Re-skins every existing piece in place and redraws, without rebuilding the children.
     */
    public void setBoardSkin(Skin boardSkin) {
        this.boardSkin = boardSkin;

        for (int i = 0; i < pieces.size(); i++) {
            pieces.get(i).changeSkin(boardSkin);
        }

        this.invalidate();
    }

    public void setBombHintShowed(boolean isBombHintShowed) {
        this.isBombHintShowed = isBombHintShowed;
    }

    /**
     * Fills one random empty cell with a random skin and returns that cell's Piece. At least one
     * empty cell is required, because Random.nextInt(0) throws IllegalArgumentException.
     */
    Piece generatePiece() {
        ArrayList<int[]> emptyFileds = getListOfEmptyFields();
        int randomFieldIndex = random.nextInt(emptyFileds.size());
        int[] randomField = emptyFileds.get(randomFieldIndex);
        // The skin value is drawn from 0 up to, but not including, the number of images of skin
        // set 1, whatever skin is currently shown.
        int randomSkin = random.nextInt(SkinsManager.getInstance(getContext()).getSkinImages(1).size());
        fields[randomField[0]][randomField[1]] = randomSkin;
        // The same row-major index that fields uses locates the matching Piece.
        Piece piece = pieces.get(randomField[0] * Constants.COLUMNS + randomField[1]);
        piece.index = randomSkin;
        return piece;
    }

    /**
     * Drops NUM_OF_PIECES_TO_ADD pieces, or only as many as there are empty cells. With
     * withRefresh the pieces start invisible and fade in one after another while taps are locked.
     */
    void generateNewPieces(boolean withRefresh) {
        ArrayList<Piece> newPieces = new ArrayList<Piece>();
        // When too few cells are free, every remaining empty cell is filled; with no empty cell
        // both loops run zero times and nothing is added.
        if (getListOfEmptyFields().size() >= Constants.NUM_OF_PIECES_TO_ADD) {
            for (int i = 0; i < Constants.NUM_OF_PIECES_TO_ADD; i++) {
                Piece piece = generatePiece();
                if (withRefresh)
                    piece.setAlpha(0.0f);
                newPieces.add(piece);
            }
        } else {
            ArrayList<int[]> emptyFields = getListOfEmptyFields();
            for (int i = 0; i < emptyFields.size(); i++) {
                Piece piece = generatePiece();
                if (withRefresh)
                    piece.setAlpha(0.0f);
                newPieces.add(piece);
            }
        }

        if (withRefresh) {
            // Rebuilding the children before the appear animations start keeps each piece at its
            // laid-out position.
            refreshBoard();
            lockedForPieceAppearAnimation = true;
            long delay = 0;
            // Each new piece starts its fade-in 150 ms after the previous one; three pieces start
            // at 0, 150 and 300 ms.
            for (Piece piece : newPieces) {
                piece.appear(delay);
                delay += 150;
            }
            // The lock lasts for the summed delay, e.g. 450 ms for three pieces, and is released
            // only in onFinish.
            new CountDownTimer(delay, 50) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    lockedForPieceAppearAnimation = false;
                }
            }
                    .start();
        }
    }

    /**
     * Removes and re-adds every piece view in pieces order, which restores the child-index equals
     * list-index alignment.
     */
    public void refreshBoard() {
        // A View can have only one parent, so all children are detached before addGameElements
        // adds them again.
        removeAllViews();
        addGameElements();
    }

    /**
     * Clears the saved board so a restart cannot restore the old position, then seeds a fresh
     * grid.
     */
    public void restartGame() {
        isBombHintShowed = false;
        UtilityManager.getInstance(getContext()).getPref().edit().putString(Constants.SAVED_FIELDS, null).apply();
        removeAllViews();
        setup(null);
    }

    public void setTutorialState(int state) {
        tutorialState = state;
    }

    public int getTutorialCurrentState() {
        return tutorialState;
    }

    public boolean isLockedForPieceAppearAnimation() {
        return lockedForPieceAppearAnimation;
    }

    /**
     * The board is over only when no cell is empty; test mode ends the game early, below 20 empty
     * cells.
     */
    public boolean isGameOver() {
        if (UIApplication.IS_TEST_MODE)
            return getListOfEmptyFields().size() < 20;
        else
            return getListOfEmptyFields().size() == 0;
    }

    /**
     * The bomb hint is due once fewer than 20 cells are empty.
     */
    boolean isTimeForBombHint() {
        return getListOfEmptyFields() != null && getListOfEmptyFields().size() < 20;
    }

    /**
     * Acts only when every cell is empty. A board emptied by matching (dropBomb false) earns 10
     * bombs and the empty-table bonus points; either way new pieces are dropped afterwards.
     */
    void checkEmptyBoard(boolean dropBomb) {
        if (getListOfEmptyFields().size() == Constants.ROWS * Constants.COLUMNS) {
            if (!dropBomb) {
                // Adds to the stored bomb count, starting from INITIAL_BOMBS_COUNT when none is
                // stored yet.
                int numOFBombs = UtilityManager.getInstance(this.getContext()).getPref().getInt(Constants.BOMS_COUNT, Constants.INITIAL_BOMBS_COUNT);
                numOFBombs += 10;
                UtilityManager.getInstance(this.getContext()).getPref().edit().putInt(Constants.BOMS_COUNT, numOFBombs).apply();
                if (boardStateChangedListener != null) {
                    boardStateChangedListener.onRefreshScore();
                    boardStateChangedListener.onRefreshBombs();
                    // The bonus points animation waits 300 ms, after the score and bomb displays
                    // have refreshed.
                    new CountDownTimer(300, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            boardStateChangedListener.onAnimatePoints(new float[]{getWidth() / 2, getHeight() / 2}, Constants.EMPTY_TABLE_BONUS_POINTS);
                        }
                    }.start();
                }
            }
            // New balls come once the cleared ones have vanished, or a new ball
            // could land on a cell whose vanishing would then hide it
            int removedCount = 0;
            for (ArrayList<int[]> listOfPieces : piecesToRemove)
                removedCount += listOfPieces.size();
            // Each removed piece adds 100 ms to the wait: a cleared row of 5 gives 5*100+300 = 800
            // ms. From the dropBomb path nothing was just removed, so the wait is 300 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateNewPieces(true);
                }
            }, removedCount * 100 + 300);
        }
    }

    /**
     * Takes a point in the board's own coordinates, not screen coordinates, and tests it against
     * the board's current bounds.
     */
    public boolean isPointInsideBoard(int[] bombPosition) {
        boolean inside = true;
        // Rect.contains includes the left and top edges but excludes the right and bottom edges,
        // so x == getWidth() counts as outside.
        boardRect = new Rect(0, 0, getWidth(), getHeight());
        if (boardRect.contains(bombPosition[0], bombPosition[1])) {
            if (UIApplication.IS_TEST_MODE)
                Toast.makeText(getContext(), "Unutra", Toast.LENGTH_SHORT).show();
        } else {
            if (UIApplication.IS_TEST_MODE)
                Toast.makeText(getContext(), "Vani", Toast.LENGTH_SHORT).show();
            inside = false;
        }
        return inside;
    }

    /**
     * Maps the length of one matched run to points: 4 gives 10, 5 gives 20, 6 gives 50, and 7 or 8
     * give 100. Any other length scores 0.
     */
    private int addPoints(int removePiecesCount) {
        int currentPoints = 0;
        switch (removePiecesCount) {
            case 4:
                currentPoints = 10;
                break;
            case 5:
                currentPoints = 20;
                break;
            case 6:
                currentPoints = 50;
                break;
            case 7:
            case 8:
                currentPoints = 100;
                break;
        }
        return currentPoints;
    }

    /**
     * Clears every filled piece whose centre lies inside the bomb rectangle and animates it away.
     * Matches are not checked afterwards, and the rectangle is kept for test-mode drawing.
     */
    public void blowUpPieces(Rect bombDestroyableRect) {
        SoundManager.getInstance(this.getContext()).playSounds(R.raw.boom);
        //Show Bomb Destroyable rectangle if Test Mode is turned ON


        this.bombDestroyableRect = bombDestroyableRect;

        for (int i = 0; i < pieces.size(); i++) {
            final Piece piece = pieces.get(i);
            //Check whether the piece center lies inside the bomb area
            if (bombDestroyableRect.contains((int) piece.getX() + piece.getWidth() / 2, (int) piece.getY() + piece.getHeight() / 2) && piece.index != Constants.EMPTY_CELL) {
                // If the bomb hits the selected piece, its jump sound and animation stop and the
                // selection is dropped, so a later tap cannot move an emptied cell.
                if (piece == selectedPiece) {
                    SoundManager.getInstance(this.getContext()).stopSounds(R.raw.jump);
                    selectedPiece.cancelAnimations();
                    selectedPiece = null;
                }

                // The model is emptied at once; only the visual fade is delayed.
                piece.index = Constants.EMPTY_CELL;
                fields[piece.position[0]][piece.position[1]] = Constants.EMPTY_CELL;

                // Scale and alpha fall together over 200 ms.
                AnimatorSet destroyByBomb = new AnimatorSet();
                destroyByBomb.playTogether(
                        ObjectAnimator.ofFloat(piece, "scaleX", 1.0f, 0.2f).setDuration(200),
                        ObjectAnimator.ofFloat(piece, "scaleY", 1.0f, 0.2f).setDuration(200),
                        ObjectAnimator.ofFloat(piece, "alpha", 1.0f, 0.0f).setDuration(200)
                );
                destroyByBomb.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Scale is snapped back instantly so the emptied cell's view is full size
                        // again when refreshBoard lays it out.
                        ObjectAnimator.ofFloat(piece, "scaleX", 0.2f, 1.0f).setDuration(0).start();
                        ObjectAnimator.ofFloat(piece, "scaleY", 0.2f, 1.0f).setDuration(0).start();
                        piece.resetSkin();
                        // Runs once for each destroyed piece, so a bomb that clears n pieces
                        // rebuilds the children n times.
                        refreshBoard();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                destroyByBomb.start();
            }
        }
    }

    /**
     * Empties every cell in the given runs, starts their staggered disappear animations, and sums
     * their points. Returns false without changing anything when there are no runs, which tells
     * checkBoard no match was made.
     */
    private boolean removePieces(ArrayList<ArrayList<int[]>> piecesToRemove) {
        if (piecesToRemove != null && piecesToRemove.size() > 0) {
            // The score is per call; the total game score is not kept here, and only these points
            // are passed to onAnimatePoints.
            score = 0;
            pointsPosition = new float[]{0, 0};
            int[] pieceLocationOnScreen = new int[2];
            // Starting at -100 makes the first piece disappear with 0 delay; each later piece
            // waits 100 ms more, across all runs in turn.
            long delay = -100;

            // Orders cells by falling column. A column run has one column throughout, and
            // Collections.sort is stable, so that run stays top to bottom.
            Comparator<int[]> rightToLeftComparator = new Comparator<int[]>() {
                public int compare(int[] a, int[] b) {
                    return (b[1] - a[1]);
                }
            };
            for (ArrayList<int[]> listOfPieces : piecesToRemove) {
                //Sort array list of coordinates as to be removed from right to left
                Collections.sort(listOfPieces, rightToLeftComparator);
                // Each run scores on its own, so a row of 5 and a column of 4 crossing at one cell
                // score 20 + 10 = 30, and the shared cell is emptied twice.
                score += addPoints(listOfPieces.size());
                for (int i = 0; i < listOfPieces.size(); i++) {
                    int[] position = listOfPieces.get(i);
                    final Piece piece = pieces.get(position[0] * Constants.COLUMNS + position[1]);
                    piece.index = Constants.EMPTY_CELL;
                    fields[piece.position[0]][piece.position[1]] = Constants.EMPTY_CELL;
                    piece.getLocationOnScreen(pieceLocationOnScreen);
                    // Only a location further right replaces the stored one, so the points appear
                    // at the rightmost removed piece.
                    if (pieceLocationOnScreen[0] > pointsPosition[0]) {
                        pointsPosition[0] = pieceLocationOnScreen[0];
                        pointsPosition[1] = pieceLocationOnScreen[1];
                    }
                    delay += 100;
                    piece.disappearAnimation(delay);
                }
            }
            // Tutorial clears are not scored visibly.
            if (boardStateChangedListener != null && !isTutorial) {
                boardStateChangedListener.onAnimatePoints(pointsPosition, score);
            }
            return true;
        } else
            return false;
    }

    /**
     * Called after each finished move with fillWithNewPieces true outside the tutorial. If nothing
     * matches, new pieces are dropped and the board is checked again once without refilling, then
     * game over or the bomb hint is handled. If something matched, the cleared-board bonus is
     * checked instead.
     */
    public void checkBoard(boolean fillWithNewPieces) {
        if (!alreadyGameOver) {
            // Runs from earlier checks are dropped so only the current board's runs are removed.
            if (piecesToRemove != null)
                piecesToRemove.clear();
            checkRows();
            checkColumns();
            if (!removePieces(piecesToRemove)) {
                if (fillWithNewPieces) {
                    generateNewPieces(true);
                    // New pieces can complete lines themselves, so they are checked at once;
                    // passing false stops this from dropping yet more pieces.
                    checkBoard(false);
                    if (!isGameOver()) {
                        // An interstitial is requested through CMSMain for the move action after
                        // each move that leaves the game running.
                        CMSMain.showInterstitialForActionID(getContext(), getContext().getString(R.string.cms_move));
                        //Check if bomb hint is reached its limit (empty fields < 20)
                        if (!isBombHintShowed && isTimeForBombHint()) {
                            isBombHintShowed = true;
                            // The hint is marked shown before the bomb count is checked, so a
                            // player with no bombs does not get it later in the same game.
                            if (UtilityManager.getInstance(getContext()).getPref().getInt(Constants.BOMS_COUNT, Constants.INITIAL_BOMBS_COUNT) > 0 && boardStateChangedListener != null)
                                boardStateChangedListener.onShowTutorialHand(new int[]{-1}, true);
                        }
                    } else {
                        // The inner checkBoard call does not set the flag, so this re-check still
                        // guards against reporting game over twice.
                        if (!alreadyGameOver) {
                            alreadyGameOver = true;
                            if (boardStateChangedListener != null)
                                boardStateChangedListener.onGameOver(UIApplication.currentScore);
                        }
                    }
                } else
                    checkEmptyBoard(true);
            } else {
                SoundManager.getInstance(getContext()).playSounds(R.raw.clear);
                // A match never drops new pieces, except when it emptied the whole board and
                // checkEmptyBoard schedules them.
                checkEmptyBoard(false);
            }
        }
    }

    /**
     * Finds, per row, the run of equal skins that passes through column 3. The run is grown
     * outward from that cell, so runs not covering column 3 are not measured. For the row
     * A,A,B,B,B,B,C, the cell at column 3 is B and the run spans columns 2 to 5, four cells.
     */
    private void checkRows() {

        for (int i = 0; i < Constants.ROWS; i++) {
            ArrayList<int[]> listOfEqualPieces = new ArrayList<int[]>();
            int middleIndex = 3;
            int middleElementSkinIndex = fields[i][middleIndex];
            if (middleElementSkinIndex != Constants.EMPTY_CELL) {
                listOfEqualPieces.add(new int[]{i, middleIndex});
                for (int j = middleIndex - 1; j >= 0; j--) {
                    if (fields[i][j] == middleElementSkinIndex) {
                        listOfEqualPieces.add(new int[]{i, j});
                    } else
                        break;
                }
                for (int j = middleIndex + 1; j < Constants.COLUMNS; j++) {
                    if (fields[i][j] == middleElementSkinIndex) {
                        listOfEqualPieces.add(new int[]{i, j});
                    } else
                        break;
                }

                // A row yields at most one run.
                if (listOfEqualPieces.size() >= Constants.MATCH_SIZE)
                    piecesToRemove.add(listOfEqualPieces);
            }
        }
    }

    /**
     * Scans each column top to bottom and records every run of at least MATCH_SIZE equal,
     * non-empty cells; one column can yield several runs.
     */
    private void checkColumns() {
        for (int i = 0; i < Constants.COLUMNS; i++) {
            ArrayList<int[]> listOfEqualPieces = new ArrayList<int[]>();
            // -2 is a start value no cell holds, so the first cell of a column always opens a new
            // run.
            int currentIndex = -2;
            for (int j = 0; j < Constants.ROWS; j++) {
                if (fields[j][i] == currentIndex && currentIndex != Constants.EMPTY_CELL) {
                    listOfEqualPieces.add(new int[]{j, i});
                } else {
                    // A copy is stored because the list is cleared and reused for the next run.
                    if (listOfEqualPieces != null && listOfEqualPieces.size() >= Constants.MATCH_SIZE)
                        piecesToRemove.add((ArrayList<int[]>) listOfEqualPieces.clone());

                    listOfEqualPieces.clear();
                    currentIndex = fields[j][i];
                    if (currentIndex != Constants.EMPTY_CELL)
                        listOfEqualPieces.add(new int[]{j, i});
                }
            }
            // A run reaching the bottom row never hits the else branch, so it is added here; the
            // list is not reused afterwards, so no copy is needed.
            if (listOfEqualPieces != null && listOfEqualPieces.size() >= Constants.MATCH_SIZE)
                piecesToRemove.add(listOfEqualPieces);

        }
    }

    /**
     * Adds every piece as a child, sized to one cell and placed by absolute x/y. Children are
     * always added in row-major order, so child index r*COLUMNS+c holds the piece for cell (r, c).
     */
    private void addGameElements() {
        // An empty list means no pieces exist yet, so they are built here from fields.
        if (pieces.size() == 0) {
            for (int i = 0; i < Constants.ROWS; i++) {
                for (int j = 0; j < Constants.COLUMNS; j++) {
                    Piece piece = new Piece(getContext());
                    piece.skinIndex = boardSkin.index;
                    piece.position = new int[]{i, j};
                    piece.index = fields[i][j];
                    piece.setup();
                    pieces.add(piece);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CELL_SIZE, CELL_SIZE);
                    piece.setLayoutParams(params);
                    piece.setX(CELL_SIZE * j);
                    piece.setY(CELL_SIZE * i + topOffset);
                    piece.setOnClickListener(this);
                    this.addView(piece);
                }
            }
        } else {
            // Existing pieces are reused; their current order in the list decides which cell each
            // one is drawn in.
            for (int i = 0; i < Constants.ROWS; i++) {
                for (int j = 0; j < Constants.COLUMNS; j++) {
                    Piece piece = pieces.get(i * Constants.COLUMNS + j);
                    piece.setup();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CELL_SIZE, CELL_SIZE);
                    piece.setLayoutParams(params);
                    // With CELL_SIZE 100, cell (2, 3) is placed at x 300 and y 2*100+50 = 250.
                    piece.setX(CELL_SIZE * j);
                    piece.setY(CELL_SIZE * i + topOffset);
                    piece.setOnClickListener(this);
                    this.addView(piece);
                }
            }
        }
    }

    /**
     * Saves the grid while the game is running and clears the saved grid once it is over, so a
     * finished board is never restored.
     */
    public void savePieces() {
        if (!isGameOver()) {
            StringBuilder valueToSave = new StringBuilder();
            for (int i = 0; i < Constants.ROWS; i++) {
                for (int j = 0; j < Constants.COLUMNS; j++) {
                    // Each value is followed by '+' and each row ends with '|'; a two-cell row
                    // holding 4 and 1 would be written as 4+1+|.
                    valueToSave.append(fields[i][j] + "+");
                }
                valueToSave.append("|");
            }
            UtilityManager.getInstance(getContext()).getPref().edit().putString(Constants.SAVED_FIELDS, valueToSave.toString()).apply();
        } else {
            UtilityManager.getInstance(getContext()).getPref().edit().putString(Constants.SAVED_FIELDS, null).apply();
        }
    }

    /**
     * Parses the format written by savePieces back into a matrix, or returns null when nothing is
     * saved. setup treats null as a request for a fresh board.
     */
    public int[][] loadFieldsMatrix() {
        String readString = UtilityManager.getInstance(getContext()).getPref().getString(Constants.SAVED_FIELDS, null);
        int[][] savedFields = new int[Constants.ROWS][Constants.COLUMNS];
        if (readString != null) {
            // String.split drops trailing empty strings, so the final '|' and each row's final '+'
            // add no extra entries.
            String[] arrayOfRows = readString.split("\\|");

            for (int i = 0; i < arrayOfRows.length; i++) {
                String[] rowIndexes = arrayOfRows[i].split("\\+");
                for (int j = 0; j < rowIndexes.length; j++) {
                    savedFields[i][j] = Integer.parseInt(rowIndexes[j]);
                }
            }
        } else
            savedFields = null;
        return savedFields;
    }

    public void resumeAnimations() {
        if (selectedPiece != null)
            selectedPiece.animateSelected();
    }

    public void stopAnimations() {
        if (selectedPiece != null)
            selectedPiece.cancelAnimations();
    }

    /**
     * Searches from the tapped empty cell back to the selected piece. The reversed result lists
     * the cells to enter in order, ending at the target. With no route the search returns a list
     * holding null, which is sent to cantMove.
     */
    void move(Piece fromPiece, Piece toPiece) {
        ArrayList<int[]> path = getShortestPath(toPiece.position, fromPiece.position);
        if (path != null && path.size() > 0 && !path.contains(null)) {
            moving = true;
            movePiece(fromPiece, path);

        } else
            cantMove(toPiece);
    }

    /**
     * Moves the piece one cell per call, 100 ms each, and calls itself from the animation's end
     * until the path is used up. It then releases the move lock and checks the board.
     */
    private void movePiece(final Piece fromPiece, ArrayList<int[]> path) {
        // The copy shrinks by one cell per step, while the caller's path list stays unchanged.
        ArrayList<int[]> pathCopy = (ArrayList<int[]>) path.clone();

        if (path.size() > 0) {
            SoundManager.getInstance(getContext()).playSounds(R.raw.move);
            // y is the row step and x the column step, each -1, 0 or 1 for neighbouring cells;
            // moving from (0,0) to (0,1) gives y 0 and x 1.
            final int[] toPosition = pathCopy.remove(0);
            final int y = toPosition[0] - fromPiece.position[0];
            final int x = toPosition[1] - fromPiece.position[1];

            // Only the view moves during the animation; the model and child order are updated when
            // it ends.
            fromPiece.animate().xBy(CELL_SIZE * x).yBy(CELL_SIZE * y).setDuration(100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    SoundManager.getInstance(getContext()).stopSounds(R.raw.jump);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Swaps the two child views first so the child index of each cell still
                    // matches its pieces index after the swap below.
                    exchangeSubviewAtIndex(fromPiece.position[0] * Constants.COLUMNS + fromPiece.position[1], toPosition[0] * Constants.COLUMNS + toPosition[1]);
                    final Piece empty = pieces.get(toPosition[0] * Constants.COLUMNS + toPosition[1]);
                    // The empty cell's view is jumped back by the opposite offset into the cell
                    // just vacated, with zero duration.
                    empty.animate().xBy(-x * Constants.CELL_SIZE).yBy(-y * Constants.CELL_SIZE).setDuration(0).start();
                    empty.position = fromPiece.position;
                    // The order matters: fromPiece.position is still the old cell here and is only
                    // updated after fields has been written.
                    swap(pieces, toPosition[0] * Constants.COLUMNS + toPosition[1], fromPiece.position[0] * Constants.COLUMNS + fromPiece.position[1]);
                    fields[fromPiece.position[0]][fromPiece.position[1]] = Constants.EMPTY_CELL;
                    fields[toPosition[0]][toPosition[1]] = fromPiece.index;
                    fromPiece.position = toPosition;

                    // pathCopy is passed so the next step starts from the cell just reached.
                    movePiece(fromPiece, pathCopy);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).
                    start();
        } else {
            moving = false;
            // The tutorial moves never drop new pieces.
            checkBoard(!isTutorial);
        }


    }

    /**
     * Plays the fail sound and asks the background to flash the tapped cell. The index passed is
     * the tapped cell's position in pieces, found by comparing coordinates.
     */
    private void cantMove(Piece toPiece) {
        SoundManager.getInstance(getContext()).stopSounds(R.raw.jump);
        SoundManager.getInstance(getContext()).playSounds(R.raw.fail);

        if (null != mBoardBackground) {
            int indexOfPiece = -1;
            for (int i = 0; i < pieces.size(); i++) {
                if (toPiece.position[0] == pieces.get(i).position[0] && toPiece.position[1] == pieces.get(i).position[1]) {
                    indexOfPiece = i;
                    break;
                }
            }
            if (indexOfPiece >= 0) {
                mBoardBackground.blinkPieceRed(indexOfPiece);
            }
        }

    }


    /**
     * Thin wrapper over Collections.swap for the pieces list.
     */
    public static final <T> void swap(List<T> l, int i, int j) {
        Collections.swap(l, i, j);
    }

    /**
     * Swaps two children by rebuilding the full child order. Both indexes must be in range,
     * because getChildAt returns null outside it.
     */
    void exchangeSubviewAtIndex(int indexOfFirstView, int indexOfSecondView) {
        View firstView = getChildAt(indexOfFirstView);
        View secondView = getChildAt(indexOfSecondView);
        // Clears the step listener still attached to each view's animator, so the zero-length
        // shift that follows, or any later animation, does not run an earlier step's callback
        // again.
        firstView.animate().setListener(null);
        secondView.animate().setListener(null);
        ArrayList<View> listOfAllViews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            listOfAllViews.add(getChildAt(i));
        }

        listOfAllViews.set(indexOfFirstView, secondView);
        listOfAllViews.set(indexOfSecondView, firstView);
        // All children are detached and re-added in the new order, because a view cannot be added
        // while it still has a parent.
        removeAllViews();
        for (int i = 0; i < listOfAllViews.size(); i++) {
            addView(listOfAllViews.get(i));
        }
    }

    /**
     * Leaves only the piece at clickingPiece's coordinates clickable; passing null disables every
     * piece.
     */
    public void disableClickExcept(Piece clickingPiece) {

        if (clickingPiece != null) {
            for (int i = 0; i < pieces.size(); i++) {
                if (clickingPiece.position[0] == pieces.get(i).position[0] && clickingPiece.position[1] == pieces.get(i).position[1]) {
                    pieces.get(i).setClickable(true);
                } else
                    pieces.get(i).setClickable(false);
            }
        } else {
            for (int i = 0; i < pieces.size(); i++) {
                pieces.get(i).setClickable(false);
            }
        }

    }

    public void enableClicks() {
        for (int i = 0; i < pieces.size(); i++) {
            pieces.get(i).setClickable(true);
        }
    }

    /**
     * Turns a tap into select, reselect, deselect or move. In the tutorial, only the scripted
     * piece for the current tutorialCount may be selected, and each scripted move advances the
     * script.
     */
    void pieceTapped(final Piece piece) {
        if (selectedPiece == null) {
            if (piece.index != Constants.EMPTY_CELL) {
                selectedPiece = piece;
                selectedPiece.animateSelected();
                if (isTutorial) {
                    Piece nextPiece = null;
                    // The tutorial compares the tapped view with fixed indexes in pieces, so the
                    // scripted cells depend on pieces staying in row-major order.
                    if (tutorialCount == 0 && piece == pieces.get(Constants.FIRST_PIECE_SELECT)) {
                        nextPiece = pieces.get(Constants.FIRST_PIECE_POSITION);
                        tutorialState = Constants.FIRST_PIECE_POSITION;
                        disableClickExcept(nextPiece);

                    } else if (tutorialCount == 1 && piece == pieces.get(Constants.SECOND_PIECE_SELECT)) {
                        nextPiece = pieces.get(Constants.SECOND_PIECE_POSITION);
                        tutorialState = Constants.SECOND_PIECE_POSITION;
                        disableClickExcept(nextPiece);

                    } else if (tutorialCount == 2 && piece == pieces.get(Constants.THIRD_PIECE_SELECT)) {
                        nextPiece = pieces.get(Constants.THIRD_PIECE_POSITION);
                        tutorialState = Constants.THIRD_PIECE_POSITION;
                        disableClickExcept(nextPiece);
                    }
                    // A tap on a piece the script does not expect is undone at once, leaving
                    // nothing selected.
                    if (nextPiece != null) {
                        int[] handPosition = new int[2];
                        nextPiece.getLocationOnScreen(handPosition);
                        boardStateChangedListener.onShowTutorialHand(handPosition, false);
                    } else {
                        selectedPiece.cancelAnimations();
                        selectedPiece = null;
                    }

                }

            }
        } else {
            // Tapping an empty cell while a piece is selected starts the move; the move's
            // animation and board check continue asynchronously.
            if (piece.index == Constants.EMPTY_CELL) {
                selectedPiece.cancelAnimations();
                // move returns before any step finishes, so the pieces list still holds the tapped
                // empty piece at its index when the tutorial checks below run.
                move(selectedPiece, piece);
                selectedPiece = null;
                if (isTutorial) {

                    // The first scripted move advances the count here, and then points the hand at
                    // the next piece to select.
                    if (tutorialCount == 0 && piece == pieces.get(Constants.FIRST_PIECE_POSITION)) {
                        tutorialState = Constants.SECOND_PIECE_SELECT;
                        increaseTutorialCount();
                        Piece nextPiece = pieces.get(Constants.SECOND_PIECE_SELECT);
                        int[] handPosition = new int[2];
                        nextPiece.getLocationOnScreen(handPosition);
                        if (boardStateChangedListener != null)
                            boardStateChangedListener.onShowTutorialHand(handPosition, false);
                        disableClickExcept(nextPiece);
                    } else if (tutorialCount == 1 && piece == pieces.get(Constants.SECOND_PIECE_POSITION)) {
                        // After the second scripted move all taps are disabled, and the bomb hint
                        // is shown after one second. tutorialCount is not increased in this
                        // branch.
                        disableClickExcept(null);
                        tutorialState = Constants.BOMB;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (UIApplication.IS_TEST_MODE)
                                    Toast.makeText(getContext(), "Sad", Toast.LENGTH_SHORT).show();
                                if (boardStateChangedListener != null)
                                    boardStateChangedListener.onShowTutorialHand(new int[]{-1}, true);
                            }
                        }, 1000);

                    } else if (tutorialCount == 2 && piece == pieces.get(Constants.THIRD_PIECE_POSITION)) {
                        // The third scripted move stores that the tutorial is done and ends it; a
                        // null hand position is passed.
                        UtilityManager.getInstance(getContext()).getPref().edit().putBoolean(Constants.TUTORIAL_PAST, true).apply();
                        isTutorial = false;
                        tutorialState = Constants.ENDED;
                        if (boardStateChangedListener != null) {
                            boardStateChangedListener.onShowTutorialHand(null, false);
                        }
                    }
                }
            } else if (selectedPiece != piece) {
                // Selecting another filled piece moves the jump animation to it.
                SoundManager.getInstance(this.getContext()).stopSounds(R.raw.jump);
                selectedPiece.cancelAnimations();
                selectedPiece = piece;
                selectedPiece.animateSelected();
            } else if (selectedPiece == piece) {
                // Tapping the selected piece again deselects it.
                selectedPiece.cancelAnimations();
                selectedPiece = null;
            }
        }
    }

    /**
     * Taps are ignored while pieces fade in, after game over, and during a move.
     */
    @Override
    public void onClick(View view) {
        if (!lockedForPieceAppearAnimation && !alreadyGameOver && !moving)
            pieceTapped((Piece) view);
    }

    /**
     * Callbacks the board sends to its host: points and bombs display, game over, and placement of
     * the tutorial hand.
     */
    public interface IBoardStateChanged {
        void onAnimatePoints(float[] position, int points);

        void onRefreshBombs();

        void onRefreshScore();

        void onGameOver(int finalScore);

        void onShowTutorialHand(int[] handPosition, boolean delay);
    }

    /**
     * One search entry: the cell reached, its step count, and the cells visited before it, in
     * path, from the start onward.
     */
    class Path {
        int[] destination;
        double distance = 0.0;
        ArrayList<int[]> previous = new ArrayList<int[]>();
        ArrayList<int[]> path = new ArrayList<int[]>();
    }

    /**
     * Runs shortestPath over the current empty cells, then reverses the result so it begins next
     * to fromPosition.
     */
    ArrayList<int[]> getShortestPath(int[] toPosition, int[] fromPosition) {
        ArrayList<int[]> emptyFields = getListOfEmptyFields();
        ArrayList<int[]> path = shortestPath(toPosition, fromPosition, emptyFields);
        Collections.reverse(path);
        return path;
    }

    /**
     * Lists empty cells in row-major order; generatePiece picks from this order by index.
     */
    ArrayList<int[]> getListOfEmptyFields() {
        ArrayList<int[]> listOfEmptyFields = new ArrayList<int[]>();
        for (int i = 0; i < Constants.ROWS; i++) {
            for (int j = 0; j < Constants.COLUMNS; j++) {
                if (fields[i][j] == Constants.EMPTY_CELL)
                    listOfEmptyFields.add(new int[]{i, j});
            }
        }
        return listOfEmptyFields;
    }

    /**
     * Returns the entries of listOfFields that share an edge with field; diagonal cells are not
     * included.
     */
    ArrayList<int[]> nextFields(int[] field, ArrayList<int[]> listOfFields) {

        ArrayList<int[]> nextFields = new ArrayList<int[]>();

        for (int i = 0; i < listOfFields.size(); i++) {
            if ((field[0] + 1 == listOfFields.get(i)[0] && field[1] == listOfFields.get(i)[1])
                    || field[0] - 1 == listOfFields.get(i)[0] && field[1] == listOfFields.get(i)[1]
                    || (field[0] == listOfFields.get(i)[0] && field[1] + 1 == listOfFields.get(i)[1])
                    || (field[0] == listOfFields.get(i)[0] && field[1] - 1 == listOfFields.get(i)[1])) {
                nextFields.add(listOfFields.get(i));
            }
        }
        return nextFields;
    }

    /**
     * True when the two cells share an edge, meaning one step up, down, left or right.
     */
    boolean checkLocation(int[] field, int[] toField) {
        return (
                field[0] + 1 == toField[0] && field[1] == toField[1]
                        || field[0] - 1 == toField[0] && field[1] == toField[1]
                        || field[0] == toField[0] && field[1] + 1 == toField[1]
                        || field[0] == toField[0] && field[1] - 1 == toField[1]);
    }

    /**
     * Removes from fromFields, in place, every cell whose coordinates appear in listOfFields, and
     * returns the same list. Matches are found in a copy, and each removal index is shifted left
     * by the number already removed.
     */
    ArrayList<int[]> removeFields(ArrayList<int[]> listOfFields, ArrayList<int[]> fromFields) {
        ArrayList<int[]> fromFieldsCopy = (ArrayList<int[]>) fromFields.clone();
        int deleted = 0;
        if (deleted < fromFieldsCopy.size()) {
            for (int i = 0; i < fromFieldsCopy.size(); i++) {
                for (int[] field : listOfFields) {
                    if (field[0] == fromFieldsCopy.get(i)[0] && field[1] == fromFieldsCopy.get(i)[1]) {
                        // For fromFields [a, b, c] with a and c to remove: a is removed at index
                        // 0, then c at index 2-1 = 1.
                        int index = i - deleted;
                        try {
                            fromFields.remove(index);
                        } catch (IndexOutOfBoundsException e) {
                            UtilityManager.getInstance(getContext()).showCustomToastMessage("Greska u removeFields: " + (e.getMessage() != null ? e.getMessage() : ""));
                        }

                        deleted += 1;
                    }
                }
            }
        }
        return fromFields;
    }

    /**
     * Unit-step search from start across the cells in list, which must not contain end. Each step
     * expands the frontier entry with the fewest steps and then removes its newly reached
     * neighbours from list. The shortest explored entry ending next to end becomes the route.
     */
    private ArrayList<int[]> shortestPath(int[] start, int[] end, ArrayList<int[]> list) {
        if (start == null)
            return null;
        ArrayList<Path> frontier = new ArrayList<Path>();
        ArrayList<Path> finalPaths = new ArrayList<Path>();
        ArrayList<int[]> nextFields = nextFields(start, list);

        // A target next to the moving piece needs no search; the route is just the target cell.
        if (checkLocation(start, end)) {
            return new ArrayList<int[]>(Arrays.asList(start));
        }

        // Neighbours of start are taken out of list after seeding, so nothing adds them to the
        // frontier twice.
        for (int[] field : nextFields) {
            Path newPath = new Path();
            newPath.destination = field.clone();
            newPath.distance = 1;
            newPath.path = (ArrayList<int[]>) newPath.previous.clone();
            newPath.path.add(start);
            frontier.add(newPath);
        }
        list = removeFields(nextFields, list);

        // Every reachable cell is explored; the loop does not stop on first reaching end.
        while (frontier.size() > 0) {
            Path bestPath = new Path();
            //Get the shortest path in unexplored paths
            int pathIndex = 0;
            for (int i = 0; i < frontier.size(); i++) {
                Path itemPath = frontier.get(i);
                // A fresh Path has distance 0 and every frontier entry has at least 1, so the
                // first entry is always taken. With the strict less-than, the earliest of equal
                // entries wins.
                if (bestPath.distance == 0 || itemPath.distance < bestPath.distance) {
                    bestPath = itemPath;
                    pathIndex = i;
                }
            }

            ArrayList<int[]> neighbors = nextFields(bestPath.destination, list);
            for (int[] field : neighbors) {
                Path newPath = new Path();
                newPath.destination = field.clone();
                newPath.distance = bestPath.distance + 1;
                // Each new entry carries its own copy of the route so far, so branches do not
                // share lists.
                newPath.previous = (ArrayList<int[]>) bestPath.path.clone();
                newPath.path = (ArrayList<int[]>) newPath.previous.clone();
                newPath.path.add(bestPath.destination.clone());
                frontier.add(newPath);
            }

            list = removeFields(neighbors, list);

            finalPaths.add(bestPath);
            frontier.remove(pathIndex);
        }

        // For to (0,2), from (0,0) and empty (0,1) and (0,2), the entry ending at (0,1) with route
        // [(0,2)] wins. The result is [(0,2), (0,1)], which getShortestPath turns into [(0,1),
        // (0,2)].
        Path shortestPath = new Path();
        for (Path path : finalPaths) {
            if (checkLocation(path.destination, end)) {
                if (shortestPath.distance == 0 || (path.distance < shortestPath.distance)) {
                    shortestPath = path;
                }
            }
        }

        // When no entry ends next to end, the blank Path is returned with a null destination
        // appended, which move rejects.
        shortestPath.path.add(shortestPath.destination);

        return shortestPath.path;
    }

    /**
     * In test mode, outlines in red the hit rectangle of the piece at index 31.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Piece piece = pieces.get(31);
        //Draw Piece clickable region if Test Mode is turned ON

        if (UIApplication.IS_TEST_MODE)
            if (piece != null) {
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStrokeWidth(5);
                paint.setStyle(Paint.Style.STROKE);
                Rect pieceRect = new Rect();
                UtilityManager.getInstance(getContext()).getHitRect(piece, pieceRect);
                canvas.drawRect(pieceRect, paint);
            }
    }

    /**
     * super.draw draws the children first, so the test-mode bomb rectangle is drawn on top of the
     * pieces.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (UIApplication.IS_TEST_MODE) {
            if (bombDestroyableRect != null) {
                //Draw Bomb Destroyable region if Test Mode is turned ON
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(5);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(bombDestroyableRect, paint);

            }
        }
    }

}
