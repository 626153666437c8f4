/*
 * Clears the static singleton fields and static game state through reflection, so every test
 * rebuilds them on its own application Context.
 */
package com.elrovio;

import com.elrovio.helpers.SkinsManager;
import com.elrovio.helpers.SoundManager;
import com.elrovio.helpers.UtilityManager;

import java.lang.reflect.Field;

/** The game's singletons keep their first Context: each test starts them anew. */
public final class TestState {
    public static void reset() throws Exception {
        clear(UtilityManager.class, "instance");
        clear(SoundManager.class, "soundManager");
        clear(SkinsManager.class, "skinsManager");
        LeaderBoardActivity.onUserNameChangedListener = null;
        UIApplication.currentScore = 0;
    }

    /**
     * getDeclaredField looks only at fields declared on that class and throws if the name is not
     * found. Passing null as the target works only because these fields are static.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
