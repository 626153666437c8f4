package com.elrovio;

/**
 * This class contain different estatic variables
 * which are used throughout the application
 */
public class Constants {
    // The User Shared preferences paramaters
    public static final String USER_HIGH_SCORE = "userhoghscore"; // The highest score of the user.
    public static final String REGISTERED_USER = "registeruser"; // The Game center user name of the user.
    public static final String TUTORIAL_PAST = "tutorialpast"; // This saves the information if the tutorial have been passed or not
    public static final String NUM_OF_BOMBS = "numofbombs"; // Number of available bombs for the user.
    public static final String BOMS_COUNT = "bombscount";
    public static final String CURRENT_SCORE = "gamescore";
    public static final String GAME_SCORE = "gamescore";
    public static final String SAVED_FIELDS = "savedfields"; // A board created from the user progress.
    public static final String CURRENT_SELECTED_SKIN = "currentselectedskin";
    public static final String GAME_SOUND = "sound"; // Preference key for game sounds Settings
    //Board dimensions
    public static final int ROWS = 8;
    public static final int COLUMNS = 7;
    public static int CELL_SIZE; // This is how big a cell is
    // ID's for View on board
    public static final  int EMPTY_CELL = -1;
    public static final  int ENDED = -1;
    public static final  int BOMB = 158;
    public static final  int HINT = 1;
    //How many pieces to add after every move
    public static final int NUM_OF_PIECES_TO_ADD = 3;
    // How many same pieces in a row need to be in order for animation to happen and score to be added
    public static final int MATCH_SIZE = 4;
    //How much bonus points you gain if you manage to clear entire table
    public static final int EMPTY_TABLE_BONUS_POINTS = 2000;
    //Tutorial points
    public static final int FIRST_PIECE_SELECT = 12;
    public static final int SECOND_PIECE_SELECT = 51;
    public static final int THIRD_PIECE_SELECT = 47;
    public static final int FIRST_PIECE_POSITION = 18;
    public static final int DROP_BOMB_PIECE =36;
    public static final int SECOND_PIECE_POSITION =39;
    public static final int THIRD_PIECE_POSITION =54;
    // Start with how many bombs
    public static final int INITIAL_BOMBS_COUNT = 10;
    public static final int REWARD_VIDEO_BOMBS = 1;
    // The codes that GameCompleted activity send after it finishes
    public static final int GAME_COMPLETED_REQUEST_CODE = 234323;
    public static final int NEW_GAME_RESULT_CODE = 12121;
    public static final int FINISH_RESULT_CODE = 125421;
    // These are used in the shop for action
    public static final int SHOP_ITEM_WATCH_VIDEO = 0;
    public static final int SHOP_ITEM_SKIN = 1;
}
