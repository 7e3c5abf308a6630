/*
 * Plays short game sounds by mapping the SOUND_* constants to raw resources in initSounds and
 * creating a new MediaPlayer for each playSound call. Only one player is held at a time: a new
 * call stops and releases the previous one, and the completion listener releases a finished
 * player. Failures while playing are caught and passed to Debug.ex, so a sound that cannot play
 * never stops the caller.
 */
package com.raltarex;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.selnerix.Debug;
import com.raltarex.library.game.R;

import java.util.HashMap;

public class Sounds {
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;
    private HashMap<Integer, Integer> soundPoolMap;
    private HashMap<Integer, Integer> soundIdMap;
	private final Context context;

    /**
     * These values are keys into soundIdMap, not resource ids; playSound needs a key that
     * initSounds has mapped.
     */
    public static final int SOUND_YOU_WIN = 4;
    public static final int SOUND_GOOD_CHAR = 1;
    public static final int SOUND_WRONG_CHAR = 2;
    public static final int SOUND_YOU_LOSE = 3;
    public static final int SOUND_EXPLOSION = 5;
    public static final int SOUND_CHIME = 6;
    public static final int SOUND_PAGE_TURN = 7;
	

    public Sounds(Context context){this.context = context; initSounds();}
    
    /**
     * An unmapped sound gives a null from soundIdMap, and unboxing it throws a
     * NullPointerException that the catch below logs. A null from MediaPlayer.create fails the
     * same way at setOnCompletionListener.
     */
    public void playSound(int sound){
        try{
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            // The player created here is released when it completes, or on the next call.
            mediaPlayer = MediaPlayer.create(this.context, soundIdMap.get(sound));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The identity check clears the field only if it still points to the finished
                    // player, so a newer player started later is kept.
                    if (mediaPlayer == mp) mediaPlayer = null;
                    mp.release();
                }
            });
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }catch (Exception e){Debug.ex("Sound: " + sound, e);}
    }

    @SuppressWarnings("unused")
    public void playSound_old(int sound){
        AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
    }

    /**
     * Must run before playSound; the constructor calls it so that the map is always filled.
     */
    private void initSounds() {
        soundIdMap = new HashMap<>();
        soundIdMap.put(SOUND_YOU_WIN, R.raw.sound_victory);
        soundIdMap.put(SOUND_YOU_LOSE, R.raw.sound_game_lost);
        soundIdMap.put(SOUND_GOOD_CHAR, R.raw.sound_correct_answer);
        soundIdMap.put(SOUND_WRONG_CHAR, R.raw.sound_incorrect_answer);
        soundIdMap.put(SOUND_EXPLOSION, R.raw.sound_explosion);
        soundIdMap.put(SOUND_CHIME, R.raw.sound_chime);
        soundIdMap.put(SOUND_PAGE_TURN, R.raw.sound_page_turn);
    }


    @SuppressWarnings("unused")
	private void initSounds_old(){
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        soundPoolMap = new HashMap<>();
        soundPoolMap.put(SOUND_YOU_WIN, soundPool.load(this.context, R.raw.sound_victory, 1));
        soundPoolMap.put(SOUND_YOU_LOSE, soundPool.load(this.context, R.raw.sound_game_lost, 1));
        soundPoolMap.put(SOUND_GOOD_CHAR, soundPool.load(this.context, R.raw.sound_correct_answer, 1));
        soundPoolMap.put(SOUND_WRONG_CHAR, soundPool.load(this.context, R.raw.sound_incorrect_answer, 1));
        soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(this.context, R.raw.sound_explosion, 1));
        soundPoolMap.put(SOUND_CHIME, soundPool.load(this.context, R.raw.sound_chime, 1));
        soundPoolMap.put(SOUND_PAGE_TURN, soundPool.load(this.context, R.raw.sound_page_turn, 1));
    }
}
