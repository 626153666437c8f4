/*
 * Stand-in for the game center's leaderboard entry (com.ellavia), whose server cannot be had.
 * Rank "-2" marks the gap between the top entries and the player's own.
 */
package com.ellavia.models;

public class WBGCUser {
    public static final String GAP_RANK = "-2";

    private final String name, rank, score;
    private final boolean localUser;

    public WBGCUser(String name, String rank, String score, boolean localUser) {
        this.name = name;
        this.rank = rank;
        this.score = score;
        this.localUser = localUser;
    }

    public String getName() {
        return name;
    }

    public String getRank() {
        return rank;
    }

    public String getScore() {
        return score;
    }

    public boolean isLocalUser() {
        return localUser;
    }
}
