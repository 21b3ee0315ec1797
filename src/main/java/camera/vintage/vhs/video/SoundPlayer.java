/*
 * Plays short sound clips through a SoundPool on the music stream and holds ids for up to three
 * clips: one from loadSound and two from loadSounds. Loading is asynchronous, so playback is gated
 * by a flag that the pool's load-complete callback sets.
 */
package camera.vintage.vhs.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {

    private int firstSoundId;
    private boolean loaded;
    private Context context;
    private int secondSoundId;
    private int thirdSoundId;
    private SoundPool soundPool;
    /**
     * Maximum volume index of the music stream, passed as both left and right volume.
     */
    float volume;

    public SoundPlayer(Context context) {
        this.context = context;
        initSoundPool();
    }

    private void initSoundPool() {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Up to 10 streams can play at once; the last argument is the sample-rate converter
        // quality.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Set on the first completion of any sample, whatever its status, so later play
                // calls are not held back for clips still loading.
                loaded = true;
            }
        });

    }

    public void loadSound(int sound) {

        // A second call replaces the first id; the earlier sample stays in the pool.
        firstSoundId = soundPool.load(context, sound, 1);
    }

    public void loadSounds(int sound1, int sound2) {

        secondSoundId = soundPool.load(context, sound1, 1);
        thirdSoundId = soundPool.load(context, sound2, 1);
    }

    public void playFirst() {
        if (loaded) {
            // Priority 1, no loop, normal rate.
            soundPool.play(firstSoundId, volume, volume, 1, 0, 1f);
        }
    }

    public void playSecond() {
        if (loaded) {
            soundPool.play(secondSoundId, volume, volume, 1, 0, 1f);
        }
    }

    public void playThird() {
        if (loaded) {
            soundPool.play(thirdSoundId, volume, volume, 1, 0, 1f);
        }
    }
}
