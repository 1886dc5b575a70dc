/*
 * Plays short audio clips through the voice-call stream with the speakerphone on. The constructor
 * saves the device's audio mode and speakerphone state and switches to communication mode, and
 * release puts them back, so each instance needs a release call at the end. playSound wraps play
 * in a Completable that finishes once playback has started or been skipped, while the optional
 * Runnable runs when the clip ends. The atomic playable flag lets only one clip start at a time:
 * play clears it, and preparation, restart, errors and caught exceptions set it again.
 */
package eu.wellevex.sdk.video.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {

    private static final String TAG = "eu.wellevex.sdk.video.g.a";

    private MediaPlayer mediaPlayer;

    private AudioManager audioManager;

    /**
     * Speakerphone state from before the constructor changed it; release turns the speaker off
     * again only if it was off here.
     */
    private boolean previousSpeakerphone;

    /**
     * Audio mode found at construction, which release restores.
     */
    private int previousMode;

    /**
     * When false, play skips playback, and setEnabled has muted the player.
     */
    private boolean enabled = true;

    /**
     * Starts true; play takes it with compareAndSet, so a second call while a clip is being
     * prepared completes without playing.
     */
    private AtomicBoolean playable = new AtomicBoolean(true);

    /**
     * Source last handed to the player. An equal source is replayed by seeking instead of
     * reloading; the empty value forces a reload.
     */
    private String currentSource = "";

    public AudioPlayer(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        this.previousMode = audioManager.getMode();
        this.previousSpeakerphone = audioManager.isSpeakerphoneOn();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!previousSpeakerphone) {
            audioManager.setSpeakerphoneOn(true);
        }

        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        // These default listeners are replaced by play once it loads a new source.
        this.mediaPlayer.setOnPreparedListener(this::onPrepared);
        this.mediaPlayer.setOnErrorListener(this::onError);
    }

    private static void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            default:
        }
        Log.d(TAG, "Audio focus change: " + focusChange);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener = AudioPlayer::onAudioFocusChange;

    /**
     * Reopens the playable gate before starting, so the next play call can go ahead.
     */
    private void onPrepared(MediaPlayer mp) {
        playable.set(true);
        mp.start();
    }

    /**
     * Completes the playSound Completable once streaming reports full buffering (100 percent);
     * other progress values are ignored.
     */
    private static void onBufferingUpdate(CompletableEmitter callback, MediaPlayer mp, int progress) {
        if(progress==100){
            callback.onComplete();
        }
    }

    private void onCompletion(Runnable onComplete, MediaPlayer mp) {
        // Audio focus is given back before onComplete, if any, runs.
        audioManager.abandonAudioFocus(focusListener);
        if (onComplete != null) {
            onComplete.run();
        }
    }
    private void play(String audioSrc, Runnable onComplete, CompletableEmitter callback)
            throws Exception {
        // Every branch ends in callback.onComplete(), either directly or from a player listener.
        if (audioSrc == null) {
            callback.onComplete();
        } else if (!enabled || !this.playable.compareAndSet(true, false)) {
            callback.onComplete();
        } else if (this.audioManager.requestAudioFocus
                (this.focusListener,AudioManager.STREAM_VOICE_CALL,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                !=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            callback.onComplete();
        } else {
            // Set on each call, so the latest onComplete is the one run at the end of playback.
            this.mediaPlayer.setOnCompletionListener
                    (mp -> onCompletion(onComplete, mp));

            try {
                // A new source needs reset, setDataSource and asynchronous preparation; the same
                // source is only rewound and restarted.
                if (!currentSource.equals(audioSrc)) {
                    this.mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioSrc);
                    this.mediaPlayer.setOnBufferingUpdateListener(
                            (mp, progress) -> onBufferingUpdate(callback, mp, progress)
                    );
                    this.mediaPlayer.setOnErrorListener(
                            (mp, what, extra) -> onPlayerError(callback, mp, what, extra)
                    );
                    // A local file gives no buffering progress, so being prepared also completes.
                    this.mediaPlayer.setOnPreparedListener(mp -> {
                        onPrepared(mp);
                        // Completable.create ignores signals after the first terminal one, so
                        // whichever of this call and full buffering comes first ends the
                        // Completable.
                        callback.onComplete();
                    });
                    // Playback begins in the prepared listener, not here.
                    this.mediaPlayer.prepareAsync();
                    // Recorded only after setDataSource and prepareAsync return, so a thrown
                    // exception keeps the old source and the next call loads again.
                    currentSource = audioSrc;
                }
                else{
                    // Replay of the loaded source: rewind to the start and play at once.
                    this.mediaPlayer.seekTo(0);
                    this.playable.set(true);
                    mediaPlayer.start();
                    callback.onComplete();
                }
            } catch (IOException | IllegalStateException e) {
                // Reopen the gate and return focus, because no listener will do so after a failed
                // load.
                this.playable.set(true);
                audioManager.abandonAudioFocus(focusListener);
                callback.onComplete();
            }
        }
    }

    private boolean onPlayerError(CompletableEmitter callback, MediaPlayer mediaPlayer, int what, int extra){
        onError(mediaPlayer, what, extra);
        // The player needs a reset after an error, so the same source is loaded again next time.
        currentSource = "";
        callback.onComplete();
        // Returning false makes MediaPlayer also call the completion listener, which gives up
        // focus and runs onComplete.
        return false;
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Audio player could not play file: " + what + ", " + extra);
        this.playable.set(true);
        return false;
    }

    /**
     * The work runs on each subscription, so nothing plays until something subscribes; the
     * Completable ends when playback starts or is skipped, not when the clip finishes.
     */
    public Completable playSound(String audioFile, Runnable onComplete) {
        return Completable.create(callback -> play(audioFile, onComplete, callback));
    }

    /**
     * Releases the player before restoring the audio mode and speakerphone state saved by the
     * constructor.
     */
    public void release() {
        mediaPlayer.release();
        audioManager.abandonAudioFocus(focusListener);
        if (!previousSpeakerphone) {
            audioManager.setSpeakerphoneOn(false);
        }

        audioManager.setMode(previousMode);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // A volume of 0 also silences a clip that is already playing.
        float volume = enabled ? 1.0f : 0.0f;
        mediaPlayer.setVolume(volume, volume);
    }

}
