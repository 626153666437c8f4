/*
 * Tests that SoundManager's background music starts playing when loaded, and that it plays again
 * after a stop.
 */
package com.elrovio.helpers;

import android.media.MediaPlayer;

import com.elrovio.R;
import com.elrovio.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    final ArrayList<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // Every source reports a 60-second duration and no preparation delay, so the shadow
        // players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records players in creation order, so index 0 is the first one made after setUp.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void backgroundMusicStartsOnLoadAndPlaysAgainAfterStop() {
        SoundManager sounds = SoundManager.getInstance(RuntimeEnvironment.getApplication());
        sounds.loadBackgroundMusic(R.raw.the_end, true, 0.5f);
        MediaPlayer player = players.get(0);
        assertTrue(sounds.isBackgroundMusicLoaded(R.raw.the_end));
        assertTrue(player.isPlaying());

        // as on a device, a player refuses calls its state does not allow
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A stopped player has to be prepared again before start works. isPlaying being true
        // afterwards shows playBackgroundMusic got it back to a playing state.
        sounds.stopBackgroundMusic();
        sounds.playBackgroundMusic();
        assertTrue(player.isPlaying());
    }
}
