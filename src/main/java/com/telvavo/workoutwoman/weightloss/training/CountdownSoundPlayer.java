/*
 * Loads four raw countdown and finish sounds into a SoundPool at construction, keyed by codes 1 to
 * 4, and plays them at one shared volume until release() is called.
 */
package com.telvavo.workoutwoman.weightloss.training;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.telvavo.workoutwoman.weightloss.R;

import java.util.HashMap;

public class CountdownSoundPlayer {
    private SoundPool soundPool;
    private float volume;
    private HashMap<Integer, Integer> soundIds;

    public CountdownSoundPlayer(Context context) {
        this.soundIds = new HashMap<>();
        this.volume = 1.0f;
        // SoundPool.Builder exists from Lollipop, so older devices use the constructor on the
        // music stream; both allow four sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 1);
        }
        // SoundPool.load returns a sound id right away, and that id, not the resource, is what
        // play() needs, so each id is stored under its code.
        soundIds.put(1, soundPool.load(context, R.raw.music_count_down, 1));
        soundIds.put(2, soundPool.load(context, R.raw.music_count_down_finish, 1));
        soundIds.put(3, soundPool.load(context, R.raw.music_tick, 1));
        soundIds.put(4, soundPool.load(context, R.raw.music_finish, 1));
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            soundIds = null;
        }
    }

    /**
     * Only codes 1 to 4 and calls before release() are valid; otherwise the id lookup or the pool
     * is null, and unboxing or the call throws NullPointerException.
     */
    public void play(int soundCode) {
        soundPool.play(soundIds.get(soundCode), volume, volume, 1, 0, 1f);
    }
}
