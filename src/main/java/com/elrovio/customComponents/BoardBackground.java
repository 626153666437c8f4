/*
 * Lays out a grid of background tiles sized from the screen width and can flash any tile red. The
 * constructor sets the shared Constants.CELL_SIZE before adding tiles, since tile size and
 * placement depend on it.
 */
package com.elrovio.customComponents;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrovio.Constants;
import com.elrovio.R;
import com.elrovio.helpers.UtilityManager;

/**
 * Draws background for board.
 * 
 */
public class BoardBackground extends RelativeLayout {
	int boardWidth = 0;
	private int topOffset; // Additional space in top.

	public BoardBackground(Context context) {
		super(context);
		
		// Set board width.
		boardWidth = Math.round(UtilityManager.getInstance(context)
				.getScreenWidth() * 0.9f);
		setMinimumWidth(boardWidth);
		// Integer division; e.g. 972 px over 9 columns gives 108 px cells. Half a cell is left
		// above the grid.
		Constants.CELL_SIZE = boardWidth / Constants.COLUMNS;
		
		topOffset = Constants.CELL_SIZE / 2;
		setMinimumHeight(Constants.CELL_SIZE * Constants.ROWS
				+ topOffset);
		loadBackgroundTiles();
	}

	/**
	 * 
	 * Draw background board.
	 */
	public void loadBackgroundTiles() {
		RelativeLayout.LayoutParams rllpBgTile = new RelativeLayout.LayoutParams(
				Constants.CELL_SIZE, Constants.CELL_SIZE);

		// Tiles are added row by row, so a cell's child index is row * COLUMNS + column, which
		// blinkPieceRed uses.
		for (int i = 0; i < Constants.ROWS; i++) {
			for (int j = 0; j < Constants.COLUMNS; j++) {

				ImageView bgTile = new ImageView(getContext());
				bgTile.setBackgroundResource(R.drawable.tile_bg);
				bgTile.setImageResource(R.drawable.tile_bg_red);
				ObjectAnimator.ofInt(bgTile.getDrawable(), "alpha", 0)
						.setDuration(0).start();

				bgTile.setX(Constants.CELL_SIZE * j);
				bgTile.setY(Constants.CELL_SIZE * i + topOffset);

				addView(bgTile, rllpBgTile);
			}
		}
	}
	
	/**
	 * Blink background tile red.
	 * 
	 * @param indexOfPieceToBlink Index of tile to blink.
	 */
	void blinkPieceRed(int indexOfPieceToBlink) {
		ImageView piece = (ImageView) getChildAt(indexOfPieceToBlink);
		ObjectAnimator animPiece = ObjectAnimator
				.ofInt(piece.getDrawable(),
						"alpha",
						Math.round(.90f * 255),
						0);
		animPiece.setDuration(200);
		// Alpha runs from 230 to 0 three times (one run plus two repeats), 200 ms each, ending
		// hidden.
		animPiece.setRepeatCount(2);
		animPiece.start();
	}

}
