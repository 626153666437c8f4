/*
 * Stand-in for the game center client (com.ellavia), whose leaderboard server cannot be had.
 * A small replacement that keeps the players and their best scores on the device, and answers
 * its listener later on the main thread, as a network reply would come.
 */
package com.ellavia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ellavia.models.WBGCUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class EllaVia {
    // How many of the best players a leaderboard lists before the gap and the player's own row
    static final int TOP_ENTRIES = 10;
    private static final String PLAYER = "player", NAMES = "names", SCORES = "scores_";

    private final SharedPreferences store;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private EllaViaInterface listener;

    public interface EllaViaInterface {
        void onRegisterFinish(boolean registerSuccess);

        void onGetScoreFinish(boolean getScoreSuccessfull, ArrayList<WBGCUser> scores);

        void onSubmitScoreFinish(boolean submitScoreSuccessfull, String rank);

        void onChangeUsernameFinish(boolean changeNameSuccessfull);
    }

    public EllaVia(Activity activity) {
        store = activity.getSharedPreferences("ellavia", Context.MODE_PRIVATE);
    }

    public void setListener(EllaViaInterface listener) {
        this.listener = listener;
    }

    // The player's name, "" until a guest is registered
    public String getUserName() {
        return read(NAMES).optString(store.getString(PLAYER, ""), "");
    }

    public void registerGuest(String identityId) {
        if (getUserName().isEmpty()) {
            JSONObject names = read(NAMES);
            String id = String.valueOf(names.length() + 1);
            put(names, id, "guest" + id);
            store.edit().putString(NAMES, names.toString()).putString(PLAYER, id).apply();
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRegisterFinish(true);
            }
        });
    }

    public void changeUserName(String name) {
        final boolean registered = !getUserName().isEmpty();
        if (registered) {
            JSONObject names = read(NAMES);
            put(names, store.getString(PLAYER, ""), name);
            store.edit().putString(NAMES, names.toString()).apply();
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onChangeUsernameFinish(registered);
            }
        });
    }

    // Keeps the player's best score and answers the player's rank; the flag is not used here
    public void submitScoreWithRank(String disciplineId, String score, boolean unusedFlag, String identityId) {
        String rank = null;
        if (!getUserName().isEmpty()) {
            String id = store.getString(PLAYER, "");
            JSONObject best = read(SCORES + disciplineId);
            put(best, id, Math.max(best.optInt(id), Integer.parseInt(score)));
            store.edit().putString(SCORES + disciplineId, best.toString()).apply();
            rank = String.valueOf(rankOf(best, best.optInt(id)));
        }
        final String answer = rank;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSubmitScoreFinish(answer != null, answer);
            }
        });
    }

    /*
     * Answers the player's own entry first (with includeLocalUser), then the best players,
     * then, when the player is not among them, a gap row and the player's row.
     * Only all-time scores are kept.
     */
    public void getScore(String disciplineId, String timeFrame, String identityId, boolean includeLocalUser) {
        final ArrayList<WBGCUser> scores = new ArrayList<>();
        if (!getUserName().isEmpty()) {
            final JSONObject names = read(NAMES), best = read(SCORES + disciplineId);
            String playerId = store.getString(PLAYER, "");
            ArrayList<String> ids = new ArrayList<>();
            for (Iterator<String> keys = names.keys(); keys.hasNext(); ) ids.add(keys.next());
            Collections.sort(ids, (a, b) -> best.optInt(b) - best.optInt(a));
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                WBGCUser user = new WBGCUser(names.optString(id), String.valueOf(rankOf(best, best.optInt(id))), String.valueOf(best.optInt(id)), id.equals(playerId));
                if (user.isLocalUser() && includeLocalUser) scores.add(0, user);
                if (i < TOP_ENTRIES) {
                    scores.add(user);
                } else if (user.isLocalUser()) {
                    scores.add(new WBGCUser("", WBGCUser.GAP_RANK, "", false));
                    scores.add(user);
                }
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetScoreFinish(!scores.isEmpty(), scores);
            }
        });
    }

    private int rankOf(JSONObject best, int score) {
        int rank = 1;
        for (Iterator<String> keys = best.keys(); keys.hasNext(); )
            if (best.optInt(keys.next()) > score) rank++;
        return rank;
    }

    private JSONObject read(String key) {
        try {
            return new JSONObject(store.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
