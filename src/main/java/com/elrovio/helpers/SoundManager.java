/*
 * Plays short effects through one SoundPool and background music through MediaPlayer, behind a
 * process-wide singleton. initSoundPool must run before loadSounds, since it creates both the pool
 * and the list of Sound records that every play, pause, resume and stop call looks up by raw
 * resource ID. Music is loaded into mCurrentPlayer, can be chained to a second player for gapless
 * looping, and is started or paused according to the isBackgroundMusicOn flag. Activities call
 * onPauseActivity and onResumeActivity so that music pauses when the app leaves the screen but
 * keeps playing when one of its activities replaces another.
 */
package com.elrovio.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;

import java.io.IOException;
import java.util.ArrayList;

public class SoundManager {

    public final static String TAG = SoundManager.class.getSimpleName();
    private static final int MAX_VOLUME = 100;
    private static SoundManager soundManager;
    private Context context;
    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    private float curVolume, maxVolume;
    private float leftVolume, rightVolume;
    private ArrayList<Sound> listOfSounds;
    /**
     * Counts completed loops in chained-player mode; it is used only in the log line.
     */
    private int loopCounter = 1;
    private MediaPlayer mCurrentPlayer = null, mNextPlayer = null;
    /**
     * Kept so each newly created chained player gets the same volume as the first one.
     */
    private float backgroundMusicVolume = -1;
    private boolean isSoundOn = true, isBackgroundMusicOn = true, isBackgroundMusicLoaded = false;
    /**
     * Set by onResumeActivity and cleared by onPauseActivity; while it is true,
     * pauseBackgroundMusic does nothing.
     */
    private boolean isResumedCalled = false;
    int backgroundMelodyResourceID = 0;

    private SoundManager(Context context) {
        this.context = context;
    }

    public static SoundManager getInstance(Context context) {
        if (soundManager == null)
            soundManager = new SoundManager(context);
        return soundManager;
    }

    public void initSoundPool(int maxStreams) {
        buildSoundPool(maxStreams);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool buildSoundPool(int maxStreams) {
        // The pool is built only once, so a second call keeps the existing pool with its original
        // maxStreams and leaves listOfSounds intact.
        if (mSoundPool == null) {
            listOfSounds = new ArrayList<>();
            // From Lollipop on, effects play at full sample volume; older versions scale by the
            // current music stream volume, so 7 of 15 gives about 0.47.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mSoundPool = new SoundPool.Builder()
                        .setMaxStreams(maxStreams)
                        .setAudioAttributes(audioAttributes)
                        .build();
                rightVolume = leftVolume = 1f;
            } else {

                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                rightVolume = leftVolume = curVolume / maxVolume;
                mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
            }

            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                }
            });
        }
        return mSoundPool;
    }

    //BACKGROUND MUSIC DEALING

    private void setBackgroundMusicVolume(MediaPlayer player, float backgroundMusicVolume) {
        if (player != null) {
            // Maps a 0..1 setting onto a logarithmic curve. For 0.5 it rounds to 50, giving 1 −
            // log(50)/log(100), about 0.15. For 1.0 it is capped at 99, so the log argument is 1
            // and the volume is 1. For 0 it gives log(100)/log(100), so the volume is 0. The cap
            // keeps the log argument from reaching zero.
            float volume = (float) (1 - (Math.log(MAX_VOLUME - Math.min(MAX_VOLUME - 1, Math.round(backgroundMusicVolume * 100))) / Math.log(MAX_VOLUME)));
            player.setVolume(volume, volume);
        }
    }

    public void loadBackgroundMusic(final int resID, final boolean startImmediatelyAfterLoad, float backgroundMusicVolume) {
        // Resets the loop count and remembers the resource and volume, which createNextMediaPlayer
        // reuses for every chained player.
        this.loopCounter = 1;
        backgroundMelodyResourceID = resID;
        this.backgroundMusicVolume = backgroundMusicVolume;
        mCurrentPlayer = MediaPlayer.create(context, resID);
        mCurrentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mCurrentPlayer.setLooping(true);
        setBackgroundMusicVolume(mCurrentPlayer, backgroundMusicVolume);
        // create() answers a prepared player
        isBackgroundMusicLoaded = true;
        // With music switched off nothing starts, but the prepared player stays, so
        // setBackgroundMusicState(true) or resumeBackgroundMusic can start it later.
        if (startImmediatelyAfterLoad && isBackgroundMusicOn){
            setBackgroundMusicState(isBackgroundMusicOn); //to handle if they turn off/on sound from some activies then all previus loaded pouses on old value
            mCurrentPlayer.start();
        }
    }

    public void loadBackgroundMusicUsingBackUpPlayer(final int resID, final boolean startImmediatelyAfterLoad, float backgroundMusicVolume) {
        loadBackgroundMusic(resID, startImmediatelyAfterLoad, backgroundMusicVolume);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Looping is turned off because setNextMediaPlayer hands over only when the current
            // player completes; below Jelly Bean the single player keeps looping by itself.
            mCurrentPlayer.setLooping(false);
            createNextMediaPlayer();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createNextMediaPlayer() {
        // Each chained player is a fresh create() of the same resource, so it is already prepared
        // to take over.
        mNextPlayer = MediaPlayer.create(context, backgroundMelodyResourceID);
        setBackgroundMusicVolume(mNextPlayer, backgroundMusicVolume);
        mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
        mCurrentPlayer.setOnCompletionListener(onCompletionListener);
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The finished player is released, and the waiting one, already started by the
            // framework, becomes current. A new next player is then chained onto it with this same
            // listener, so the chain keeps going.
            mediaPlayer.release();
            mCurrentPlayer = mNextPlayer;
            createNextMediaPlayer();
            Log.d(TAG, String.format("Loop #%d", loopCounter++));// calling start() on mCurrentPlayer is not necessary
        }
    };

    public void loadSounds(int... resID) {
        for (int i = 0; i < resID.length; i++)
            if (!isSoundLoaded(resID[i]))
                listOfSounds.add(new Sound(resID[i], mSoundPool.load(context, resID[i], 1)));
    }

    /**
     * Turning music off pauses rather than stops, so turning it back on continues from the same
     * position.
     */
    public void setBackgroundMusicState(boolean isBackgroundMusicOn) {
        this.isBackgroundMusicOn = isBackgroundMusicOn;
        if (this.isBackgroundMusicOn) {
            if (mCurrentPlayer != null)
                if (!mCurrentPlayer.isPlaying())
                    mCurrentPlayer.start();
        } else if (mCurrentPlayer != null)
            if (mCurrentPlayer.isPlaying())
                mCurrentPlayer.pause();
    }

    public void setSoundState(boolean isSoundOn) {
        this.isSoundOn = isSoundOn;
    }

    public boolean isSoundOn() {
        return isSoundOn;
    }

    public boolean isBackgroundMusicOn() {
        return isBackgroundMusicOn;
    }

    public boolean isBackgroundMusicLoaded(int resID) {
        // True once any background music has been loaded and mCurrentPlayer is not null.
        return mCurrentPlayer != null && isBackgroundMusicLoaded;
    }

    public boolean isSoundLoaded(int resID) {
        Sound sound = getSoundByResID(resID);
        // A record with a non-negative sample ID counts as loaded, even while the pool may still
        // be decoding the sample.
        return sound != null && sound.soundID > -1;
    }

    private void showMessage(CharSequence messageText) {
        if (!CMSHelperFunctions.checkFromGooglePlay(context))
            Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
    }

    /**
     * The result is always false, so a play, pause, resume or stop call naming any unloaded ID
     * returns false. The toast appears only when CMSHelperFunctions.checkFromGooglePlay returns
     * false.
     */
    private boolean soundNotLoaded(int resID) {
        if (!CMSHelperFunctions.checkFromGooglePlay(context)) {
            TypedValue value = new TypedValue();
            // With resolve set to true, references are followed, so value.string holds the
            // resource's path string shown in the toast.
            context.getResources().getValue(resID, value, true);
            Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>") + value.string.toString() + Html.fromHtml("****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public void playBackgroundMusic() {
        try {
            if (mCurrentPlayer != null)
                if (!mCurrentPlayer.isPlaying())
                    mCurrentPlayer.start();
        } catch (IllegalStateException illegalState) {
            showMessage(Html.fromHtml("<big>Greska:<br/>****") + illegalState.getMessage() + Html.fromHtml("****<br></big>"));
        }
    }

    public boolean playSounds(int... resID) {
        boolean soundsStatus = true;
        // With sounds switched off, nothing plays and the result is true. Each new stream ID is
        // kept on its Sound so that stop, pause and resume can reach every stream started from it.
        if (isSoundOn)
            for (int i = 0; i < resID.length; i++)
                if (isSoundLoaded(resID[i])) {
                    Sound sound = getSoundByResID(resID[i]);
                    sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, 0, 1f));
                } else soundsStatus = soundNotLoaded(resID[i]);
        return soundsStatus;
    }

    public boolean playSoundsWithLoop(int... resID) {
        boolean soundsStatus = true;
        if (isSoundOn)
            for (int i = 0; i < resID.length; i++)
                if (isSoundLoaded(resID[i])) {
                    Sound sound = getSoundByResID(resID[i]);
                    // A loop count of -1 repeats the stream until it is stopped or paused.
                    sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, -1, 1f));
                } else soundsStatus = soundNotLoaded(resID[i]);
        return soundsStatus;
    }

    public void stopBackgroundMusic() {
        try {
            if (mCurrentPlayer != null)
                if (mCurrentPlayer.isPlaying()) {
                    mCurrentPlayer.stop();
                    // a stopped player plays again only once prepared
                    mCurrentPlayer.prepare();
                }
        } catch (IllegalStateException | IOException illegalState) {
            showMessage(Html.fromHtml("<big>Greska:<br/>****") + illegalState.getMessage() + Html.fromHtml("****<br></big>"));
        }
    }

    public boolean stopSounds(int... resID) {
        boolean soundsStatus = true;
        // Stopping ignores isSoundOn, so streams started before sound was switched off can still
        // be stopped. The stream list is cleared here, unlike in pauseSounds, which keeps it for
        // resumeSounds.
        for (int i = 0; i < resID.length; i++)
            if (isSoundLoaded(resID[i])) {
                Sound sound = getSoundByResID(resID[i]);
                for (int j = 0; j < sound.streamID.size(); j++)
                    mSoundPool.stop(sound.streamID.get(j));
                sound.streamID.clear();
            } else soundsStatus = soundNotLoaded(resID[i]);
        return soundsStatus;
    }

    private Sound getSoundByResID(int resID) {
        if (listOfSounds != null && listOfSounds.size() > 0)
            for (int i = 0; i < listOfSounds.size(); i++)
                if (listOfSounds.get(i).resID == resID)
                    return listOfSounds.get(i);
        return null;
    }

    public void pauseBackgroundMusic() {
        // If onResumeActivity ran during the one-second delay set by onPauseActivity, the pause is
        // skipped, so music keeps playing when one activity replaces another.
        if (!isResumedCalled)
            try {
                if (mCurrentPlayer != null)
                    if (mCurrentPlayer.isPlaying())
                        mCurrentPlayer.pause();
            } catch (IllegalStateException illegalState) {
                showMessage(Html.fromHtml("<big>Greska:<br/>****") + illegalState.getMessage() + Html.fromHtml("****<br></big>"));
            }
    }

    public boolean pauseSounds(int... resID) {
        boolean soundsStatus = true;
        for (int i = 0; i < resID.length; i++)
            if (isSoundLoaded(resID[i])) {
                Sound sound = getSoundByResID(resID[i]);
                for (int j = 0; j < sound.streamID.size(); j++)
                    mSoundPool.pause(sound.streamID.get(j));
            } else soundsStatus = soundNotLoaded(resID[i]);
        return soundsStatus;
    }

    //  playing background music if player is not playing
    public void resumeBackgroundMusic() {
        isResumedCalled = true;
        try {
            if (mCurrentPlayer != null)
                if (!mCurrentPlayer.isPlaying() && isBackgroundMusicOn && isBackgroundMusicLoaded)
                    //onResume Background Music will start again
                    mCurrentPlayer.start();
        } catch (IllegalStateException illegalState) {
            showMessage(Html.fromHtml("<big>Greska:<br/>****") + illegalState.getMessage() + Html.fromHtml("****<br></big>"));
        }
    }

    public boolean resumeSounds(int... resID) {
        boolean soundsStatus = true;
        if (isSoundOn)
            for (int i = 0; i < resID.length; i++)
                if (isSoundLoaded(resID[i])) {
                    Sound sound = getSoundByResID(resID[i]);
                    for (int j = 0; j < sound.streamID.size(); j++)
                        mSoundPool.resume(sound.streamID.get(j));
                } else soundsStatus = soundNotLoaded(resID[i]);
        return soundsStatus;
    }

    // GLOBALS

    public void releaseSoundManager() {
        // Players are stopped only while playing, then released; the fields are nulled so later
        // calls such as playBackgroundMusic find no player.
        if (mCurrentPlayer != null) {
            if (mCurrentPlayer.isPlaying()) mCurrentPlayer.stop();
            mCurrentPlayer.release();
        } //then set to null
        mCurrentPlayer = null;
        if (mNextPlayer != null) {
            if (mNextPlayer.isPlaying()) mNextPlayer.stop();
            mNextPlayer.release();
        } //then set to null
        mNextPlayer = null;

        // Samples are unloaded and the pool and list dropped, so initSoundPool must run again
        // before loadSounds.
        if (listOfSounds != null && listOfSounds.size() > 0)
            for (int i = 0; i < listOfSounds.size(); i++)
                mSoundPool.unload(listOfSounds.get(i).soundID);
        if (mSoundPool != null) mSoundPool.release();
        mSoundPool = null;
        if (listOfSounds != null) listOfSounds.clear();
        listOfSounds = null;
    }

    public void onResumeActivity() {
        resumeBackgroundMusic();
    }

    public void onPauseActivity() {
        isResumedCalled = false;
        // The pause is deferred by one second, with no work per tick, which gives the next
        // activity's onResumeActivity time to set isResumedCalled.
        new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                pauseBackgroundMusic();
            }
        }.start();
    }

    /**
     * One loaded sample: its raw resource ID, its pool sample ID, and the IDs of streams started
     * from it and not yet stopped.
     */
    class Sound {
        int resID;
        ArrayList<Integer> streamID;
        int soundID = -1;

        public Sound(int resID, int soundID) {
            this.resID = resID;
            this.soundID = soundID;
            streamID = new ArrayList<>();
        }
    }
}
