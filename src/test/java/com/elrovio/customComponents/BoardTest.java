/*
 * Tests Board on a real MainActivity layout. Each test writes a fields matrix of 8 rows by 7
 * columns, hands it to setup, and checks path finding, line scoring, game over and the save round
 * trip against worked layouts.
 */
package com.elrovio.customComponents;

import android.view.ViewGroup;

import com.elrovio.Constants;
import com.elrovio.MainActivity;
import com.elrovio.MainActivityTest;
import com.elrovio.R;
import com.elrovio.TestState;
import com.elrovio.UIApplication;
import com.elrovio.helpers.UtilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elrovio.MainActivityTest.emptyBoard;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class BoardTest {
    Board board;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // TestState.reset ran just before, so this UtilityManager is a fresh instance. The
        // tutorial-past flag is stored before the activity is built.
        UtilityManager.getInstance(RuntimeEnvironment.getApplication()).getPref().edit().putBoolean(Constants.TUTORIAL_PAST, true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The board is taken as child 1 of rlBoardHolder, so the cast depends on the order of that
        // layout's children.
        board = (Board) ((ViewGroup) activity.findViewById(R.id.rlBoardHolder)).getChildAt(1);
    }

    @Test
    public void shortestPathGoesAroundBallsOrIsNone() {
        int[][] fields = emptyBoard();
        fields[0][0] = 0;
        fields[1][0] = fields[1][1] = fields[1][2] = 1;
        fields[6][6] = fields[7][5] = 2;
        board.setup(fields);

        // The balls on row 1, columns 0 to 2, block the direct route. The path goes
        // {2,0},{2,1},{2,2},{2,3},{1,3},{0,3},{0,2},{0,1}, which is 8 cells listed from the
        // target's end. It leaves out the target {0,0} and ends at the start.
        ArrayList<int[]> path = board.getShortestPath(new int[]{2, 0}, new int[]{0, 0});
        assertEquals(8, path.size());
        assertArrayEquals(new int[]{0, 1}, path.get(0));
        assertArrayEquals(new int[]{2, 0}, path.get(7));
        // Each step moves exactly one cell across or down, and each cell after the first is empty
        // (-1).
        for (int i = 1; i < path.size(); i++) {
            assertEquals(1, Math.abs(path.get(i)[0] - path.get(i - 1)[0]) + Math.abs(path.get(i)[1] - path.get(i - 1)[1]));
            assertEquals(-1, fields[path.get(i)[0]][path.get(i)[1]]);
        }
        assertEquals(1, board.getShortestPath(new int[]{0, 1}, new int[]{0, 0}).size());
        // Cell {7,6} is a corner whose two neighbours, {6,6} and {7,5}, hold balls. When there is
        // no route, the list returned contains a null.
        assertTrue("walled in", board.getShortestPath(new int[]{7, 6}, new int[]{0, 0}).contains(null));
    }

    int pointsFor(int[][] fields) {
        fields[0][6] = 7; // keeps the board from being cleared
        board.setup(fields);
        // The score is zeroed here so the value returned counts only this one checkBoard call.
        UIApplication.currentScore = 0;
        board.checkBoard(false);
        return UIApplication.currentScore;
    }

    @Test
    public void linesPayByLengthAndBreakOnOtherColours() {
        int[][] fields = emptyBoard();
        fields[4] = new int[]{-1, 1, 1, 1, 1, -1, -1};
        // Lines of four, five, six and seven balls pay 10, 20, 50 and 100 points in the cases
        // below.
        assertEquals(10, pointsFor(fields));
        // 4 * 7 + 1 picks row 4, column 1 from pieces listed row by row, seven to a row. Its x is
        // one CELL_SIZE.
        assertEquals("the last ball of the line shakes in its turn", Constants.CELL_SIZE, board.getPieces().get(4 * 7 + 1).getX(), 0.01f);
        assertArrayEquals("the line vanishes", new int[]{-1, -1, -1, -1, -1, -1, -1}, fields[4]);

        fields = emptyBoard();
        fields[4] = new int[]{-1, -1, 2, 2, 2, 2, 2};
        assertEquals(20, pointsFor(fields));

        fields = emptyBoard();
        for (int i = 2; i < 8; i++) fields[i][0] = 3;
        assertEquals(50, pointsFor(fields));

        fields = emptyBoard();
        fields[7] = new int[]{4, 4, 4, 4, 4, 4, 4};
        assertEquals(100, pointsFor(fields));

        fields = emptyBoard();
        // Row 5 and column 0 meet at cell {5,0}, which holds colour 5. Colour 6 splits each of
        // them into runs of two and three, so no run reaches four, nothing scores, and {5,0} keeps
        // its ball.
        fields[5] = new int[]{5, 5, 6, 5, 5, 5, -1};
        int[] column = {5, 5, 6, 5, 5, 5, 6, -1};
        for (int i = 0; i < 8; i++) fields[i][0] = column[i];
        assertEquals(0, pointsFor(fields));
        assertEquals(5, fields[5][0]);
    }

    @Test
    public void savedBoardReadsBackAndFullBoardEndsGame() {
        int[][] fields = emptyBoard();
        // Row 0 holds colours 0 to 6 and one more ball sits at {7,3}. The board has empty cells,
        // so the game is not over and the saved matrix reads back unchanged.
        fields[0] = new int[]{0, 1, 2, 3, 4, 5, 6};
        fields[7][3] = 7;
        board.setup(fields);
        assertFalse(board.isGameOver());
        board.savePieces();
        assertArrayEquals(fields, board.loadFieldsMatrix());

        // Every cell now holds a ball. isGameOver is true, and after saving, loadFieldsMatrix
        // returns null.
        for (int[] row : fields) for (int j = 0; j < 7; j++) row[j] = j;
        board.setup(fields);
        assertTrue(board.isGameOver());
        board.savePieces();
        assertNull("a finished game is not kept", board.loadFieldsMatrix());
    }
}
