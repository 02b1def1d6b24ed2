/*
 * Plays the voice announcements for one exercise. prepare() loads the opening, name, count and
 * countdown clips plus the timed cues (guide, tip, keep going, do more, success) into a fresh
 * SoundPool, measures clip lengths with a shared MediaMetadataRetriever, and works out which cues
 * fit in the movement and at what millisecond offset each starts. isEnabled, getStartTime and
 * getDuration expose that schedule by sound key, and play() sounds a key. All four maps are
 * rebuilt on every prepare(), so they describe only the latest movement. release() frees the pool
 * and retriever, and prepare() can rebuild both afterwards.
 */
package com.telvavo.workoutwoman.weightloss.training;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.support.MediaFileUtils;
import com.telvavo.workoutwoman.weightloss.common.SoundResources;
import com.telvavo.workoutwoman.weightloss.repository.bean.Movement;

import java.util.HashMap;
import java.util.Map;

class TrainingSoundPlayer {
    private Context context;
    /**
     * Clip length in milliseconds per sound key; a key without an entry reads as 0 through
     * getDuration.
     */
    private Map<Integer, Long> durations;
    /**
     * Holds only false entries; a key absent from the map counts as enabled in isEnabled.
     */
    private Map<Integer, Boolean> enabled;
    /**
     * Start offset in milliseconds per key, filled by computeStartTimes; keys 3 to 6, 12 and 13
     * never get one and read as 0.
     */
    private Map<Integer, Long> startTimes;
    // Sound keys: 0 first/last exercise, 1 movement name, 2 duration/repeat count, 3-6 "3, 2, 1, go",
    // 7 guide, 8 tip, 9 keep going, 10 do more, 11 success, 12 near-end cue, 13 rest
    private Map<Integer, Integer> soundIds;
    private Movement movement;
    private SoundPool soundPool;
    /**
     * One retriever serves every duration lookup, and each setDataSource replaces the previous
     * source; release() nulls it and prepare() makes a new one.
     */
    private MediaMetadataRetriever retriever;
    /**
     * Applied to both channels on each play() call; setVolume only changes the value used by later
     * calls.
     */
    private float volume;

    TrainingSoundPlayer(Context context) {
        this.soundIds = new HashMap<>();
        this.durations = new HashMap<>();
        this.enabled = new HashMap<>();
        this.startTimes = new HashMap<>();
        this.volume = 1.0f;
        this.context = context;
        this.retriever = new MediaMetadataRetriever();
    }

    /**
     * Replaces soundPool without releasing the previous one, which is why prepare() runs
     * releaseSounds first.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 1);
        }
    }

    void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Errors from releasing the retriever are swallowed so the pool is still released. soundIds is
     * nulled with the pool, so play() does nothing until prepare() runs again.
     */
    void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            retriever = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            soundIds = null;
        }
    }

    long getDuration(int soundCode) {
        if (durations != null) {
            if (durations.containsKey(soundCode)) {
                return durations.get(soundCode);
            }
        }
        return 0;
    }

    /**
     * Defaults to true because updateEnabled and disable() only store false, so any key never
     * switched off counts as enabled.
     */
    boolean isEnabled(int soundCode) {
        if (enabled != null) {
            if (enabled.containsKey(soundCode)) {
                return enabled.get(soundCode);
            }
        }
        return true;
    }

    /**
     * Skips codes not loaded for this movement, such as 0 when sessionType is 2 or a cue switched
     * off, and ids of 0, so it is harmless before prepare() or after release().
     */
    void play(int soundCode) {
        if (soundPool != null && soundIds != null && soundIds.containsKey(soundCode) && soundIds.get(soundCode) != 0) {
            soundPool.play(soundIds.get(soundCode), volume, volume, 1, 0, 1f);
        }
    }

    long getStartTime(int soundCode) {
        if (startTimes != null) {
            if (startTimes.containsKey(soundCode)) {
                return startTimes.get(soundCode);
            }
        }
        return 0;
    }

    /**
     * autoResume and autoPause act on every stream of the pool; both need a pool, so they must be
     * called between prepare() and release().
     */
    void resume() {
        soundPool.autoResume();
    }

    void pause() {
        soundPool.autoPause();
    }

    /**
     * A cue switched off here stays off only until the next prepare(), whose updateEnabled clears
     * the map.
     */
    void disable(int soundCode) {
        if (enabled == null) {
            return;
        }
        enabled.put(soundCode, false);
    }

    // 0: first exercise, 1: last exercise, 2: no opening announcement
    private int sessionType;

    /**
     * Order matters: the old pool is released before a new one is built, sounds load into the new
     * pool, and lengths are measured before updateEnabled compares them with the movement length.
     * loadCueSounds and computeStartTimes then read the flags updateEnabled has just written.
     * previewTime only enters the guide fit check.
     */
    void prepare(Movement movement, int sessionType, long movementDuration, long previewTime) {
        this.movement = movement;
        this.sessionType = sessionType;
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
        }
        releaseSounds();
        initSoundPool();
        loadSounds();
        computeDurations();
        updateEnabled(movementDuration, previewTime);
        loadCueSounds();
        computeStartTimes();
    }

    /**
     * pause() here still sees the old pool; releasing it drops all its loaded sounds, so the old
     * ids are cleared to match.
     */
    private void releaseSounds() {
        if (soundPool != null) {
            pause();
            soundPool.release();
        }
        // soundIds is null if release() was called earlier, so it is recreated here.
        if (soundIds == null) {
            soundIds = new HashMap<>();
        }
        soundIds.clear();
    }

    /**
     * Key 0 is loaded only for session types 0 and 1. The name clip comes from the movement's
     * cached audio file, the count clip from selectCountSound, and keys 3 to 6 are the fixed
     * countdown clips.
     */
    private void loadSounds() {
        if (sessionType == 0) {
            soundIds.put(0, soundPool.load(context, SoundResources.soundResources.get("sound_first_exe"), 1));
        } else if (sessionType == 1) {
            soundIds.put(0, soundPool.load(context, SoundResources.soundResources.get("sound_last_exe"), 1));
        }
        soundIds.put(1, soundPool.load(MediaFileUtils.cacheFileFor(movement.getAudioUrl().getName()).getPath(), 1));
        soundIds.put(2, soundPool.load(context, selectCountSound(), 1));
        soundIds.put(3, soundPool.load(context, SoundResources.soundResources.get("sound_3"), 1));
        soundIds.put(4, soundPool.load(context, SoundResources.soundResources.get("sound_2"), 1));
        soundIds.put(5, soundPool.load(context, SoundResources.soundResources.get("sound_1"), 1));
        soundIds.put(6, soundPool.load(context, SoundResources.soundResources.get("sound_go"), 1));
    }

    /**
     * Picks the announcement for the movement's length in seconds or its repeat count. Values
     * without their own clip fall to the default branch: a 60 s duration plays sound_50s and 18
     * repeats play sound_45r.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private int selectCountSound() {
        String soundName;
        if (isDurationCategory()) {
            //noinspection SpellCheckingInspection
            switch (movement.getDuration()) {
                case 20:
                    soundName = "sound_20s";
                    break;
                case 25:
                    soundName = "sound_25s";
                    break;
                case 30:
                    soundName = "sound_30s";
                    break;
                case 35:
                    soundName = "sound_35s";
                    break;
                case 36:
                    soundName = "sound_36s";
                    break;
                case 40:
                    soundName = "sound_40s";
                    break;
                case 45:
                    soundName = "sound_45s";
                    break;
                case 46:
                    soundName = "sound_46s";
                    break;
                default:
                    soundName = "sound_50s";
                    break;
            }
        } else {
            switch (movement.getRepeat()) {
                case 8:
                    soundName = "sound_8r";
                    break;
                case 10:
                    soundName = "sound_10r";
                    break;
                case 12:
                    soundName = "sound_12r";
                    break;
                case 14:
                    soundName = "sound_14r";
                    break;
                case 16:
                    soundName = "sound_16r";
                    break;
                case 20:
                    soundName = "sound_20r";
                    break;
                case 24:
                    soundName = "sound_24r";
                    break;
                case 25:
                    soundName = "sound_25r";
                    break;
                case 40:
                    soundName = "sound_40r";
                    break;
                default:
                    soundName = "sound_45r";
                    break;
            }
        }
        return SoundResources.soundResources.get(soundName);
    }

    /**
     * Opening and name lengths get 300 ms of padding, which computeStartTimes uses as the gap
     * before the next clip. Tip length is stored only when a tip exists, and keys 2 to 6, 12 and
     * 13 get no length.
     */
    private void computeDurations() {
        durations.clear();
        if (sessionType == 0) {
            durations.put(0, getResourceDuration(SoundResources.soundResources.get("sound_first_exe")) + 300L);
        } else if (sessionType == 1) {
            durations.put(0, getResourceDuration(SoundResources.soundResources.get("sound_last_exe")) + 300L);
        }
        durations.put(1, getFileDuration(movement.getAudioUrl().getName()) + 300L);
        durations.put(7, getFileDuration(movement.getAudioUrl().getGuide()));
        String tip = movement.getAudioUrl().getTip();
        if (!TextUtils.isEmpty(tip)) {
            durations.put(8, getFileDuration(tip));
        }
        durations.put(9, getResourceDuration(SoundResources.soundResources.get("sound_keep_go")));
        durations.put(10, getResourceDuration(SoundResources.soundResources.get("sound_do_more")));
        durations.put(11, getResourceDuration(SoundResources.soundResources.get("sound_success")));
    }

    /**
     * Reads the raw resource through an android.resource URI built from the package name and
     * resource id. Missing metadata gives 1 ms, and exceptions from setDataSource are not caught
     * here.
     */
    private long getResourceDuration(int sourceId) {
        //noinspection HardCodedStringLiteral
        retriever.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + sourceId));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (TextUtils.isEmpty(duration)) {
            return 1;
        }
        return Long.parseLong(duration);
    }

    /**
     * Reads the cached copy of a clip; a file that cannot be opened or has no duration metadata
     * gives 1 ms instead of stopping prepare().
     */
    private long getFileDuration(String path) {
        try {
            retriever.setDataSource(context, Uri.fromFile(MediaFileUtils.cacheFileFor(path)));
        } catch (Exception e) {
            return 1;
        }
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (TextUtils.isEmpty(duration)) {
            return 1;
        }
        return Long.parseLong(duration);
    }

    /**
     * Disables every cue whose scheduled end lies after the end of the movement, so a short
     * movement does not cut a cue off; all later cues are switched off with the first one that
     * does not fit.
     */
    private void updateEnabled(long movementDuration, long previewTime) {
        // Clearing also drops any disable() calls made for the previous movement.
        enabled.clear();
        // Example: a 4000 ms guide with preview time 0 gives guideTime 7000; a 2000 ms tip gives
        // tipTime 10500, then keepTime 15500 plus the keep-going length.
        long guideTime = getDuration(7) + 3000L + previewTime;
        long tipTime;
        // Without a tip, tipTime equals guideTime, so the keep-going check follows the guide
        // directly with its 5000 ms gap.
        if (TextUtils.isEmpty(movement.getAudioUrl().getTip())) {
            tipTime = guideTime;
            enabled.put(8, false);
        } else {
            tipTime = guideTime + 1500L + getDuration(8);
        }
        // The 5000 and 10000 ms gaps match the ones computeStartTimes places before keep going, do
        // more and success.
        long keepTime = tipTime + 5000 + getDuration(9);
        long moreTime = keepTime + 10000 + getDuration(10);
        long successTime = moreTime + 10000 + getDuration(11);
        // Each threshold switches off its own cue and every later one. With the figures above and
        // a 12000 ms movement, 12000 passes tipTime but is below keepTime, so keys 9, 10 and 11
        // are disabled and the guide and tip stay on.
        if (movementDuration < guideTime) {
            enabled.put(7, false);
            enabled.put(8, false);
            enabled.put(9, false);
            enabled.put(10, false);
            enabled.put(11, false);
            return;
        }
        if (movementDuration < tipTime) {
            enabled.put(8, false);
            enabled.put(9, false);
            enabled.put(10, false);
            enabled.put(11, false);
            return;
        }
        if (movementDuration < keepTime) {
            enabled.put(9, false);
            enabled.put(10, false);
            enabled.put(11, false);
            return;
        }
        if (movementDuration < moreTime) {
            enabled.put(10, false);
            enabled.put(11, false);
            return;
        }
        if (movementDuration < successTime) {
            enabled.put(11, false);
        }
    }

    /**
     * Offsets are in milliseconds. Without an opening (type 2) the name starts at 200 and the
     * count right after it; otherwise the opening starts at 200. Example: a 1500 ms opening padded
     * to 1800 puts the name at 2000, and a 1000 ms name padded to 1300 puts the count at 3300.
     */
    private void computeStartTimes() {
        startTimes.clear();
        if (sessionType == 2) {
            startTimes.put(1, 200L);
            startTimes.put(2, 200L + getDuration(1));
        } else {
            startTimes.put(0, 200L);
            startTimes.put(1, 200L + getDuration(0));
            startTimes.put(2, getStartTime(1) + getDuration(1));
        }
        // The guide starts at 3000 ms. The tip follows 1500 ms after the guide ends, and keep
        // going comes 5000 ms after the tip, or after the guide when there is no tip. Do more and
        // success each come 10000 ms after the previous clip ends. The nesting matches
        // updateEnabled, which never leaves a later cue on once the guide, keep going or do more
        // is off.
        if (isEnabled(7)) {
            startTimes.put(7, 3000L);
            if (isEnabled(8)) {
                startTimes.put(8, startTimes.get(7) + getDuration(7) + 1500L);
            }
            if (isEnabled(9)) {
                if (isEnabled(8)) {
                    startTimes.put(9, startTimes.get(8) + getDuration(8) + 5000);
                } else {
                    startTimes.put(9, startTimes.get(7) + getDuration(7) + 5000);
                }
                if (isEnabled(10)) {
                    startTimes.put(10, startTimes.get(9) + getDuration(9) + 10000);
                    if (isEnabled(11)) {
                        startTimes.put(11, startTimes.get(10) + getDuration(10) + 10000);
                    }
                }
            }
        }
    }

    /**
     * Loads only the cue clips updateEnabled left on, in the same nesting, so the tip file is
     * never looked up when the tip is empty. The near-end cue (key 12) depends on the category,
     * and the rest cue (key 13) is always loaded.
     */
    private void loadCueSounds() {
        if (isEnabled(7)) {
            soundIds.put(7, soundPool.load(MediaFileUtils.cacheFileFor(movement.getAudioUrl().getGuide()).getPath(), 1));
            if (isEnabled(8)) {
                soundIds.put(8, soundPool.load(MediaFileUtils.cacheFileFor(movement.getAudioUrl().getTip()).getPath(), 1));
            }
            if (isEnabled(9)) {
                soundIds.put(9, soundPool.load(context, SoundResources.soundResources.get("sound_keep_go"), 1));
                if (isEnabled(10)) {
                    soundIds.put(10, soundPool.load(context, SoundResources.soundResources.get("sound_do_more"), 1));
                    if (isEnabled(11)) {
                        soundIds.put(11, soundPool.load(context, SoundResources.soundResources.get("sound_success"), 1));
                    }
                }
            }
        }
        if (isDurationCategory()) {
            soundIds.put(12, soundPool.load(context, SoundResources.soundResources.get("sound_five_more_s"), 1));
        } else {
            soundIds.put(12, soundPool.load(context, SoundResources.soundResources.get("sound_three_left"), 1));
        }
        soundIds.put(13, soundPool.load(context, SoundResources.soundResources.get("sound_rest"), 1));
    }

    /**
     * TextUtils.equals treats a null category as unequal, so such a movement counts as
     * repeat-based.
     */
    private boolean isDurationCategory() {
        return TextUtils.equals(movement.getCategory(), "duration");
    }
}
