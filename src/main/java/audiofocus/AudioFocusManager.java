/*
 * Requests and releases transient audio focus for calls and switches the audio mode to suit the
 * stream a call uses. It works through the system AudioManager, looked up from the application on
 * each call. The same listener object is used for request and abandon, which AudioManager needs to
 * pair the two; focus changes are only logged.
 */
package audiofocus;

import android.content.Context;
import android.media.AudioManager;

import logging.AppLogger;
import shared.MobileVoip.MobileApplication;

/**
 * The call's hold on audio output: focus for the stream a call plays on, and the audio mode that
 * stream needs.
 */
public class AudioFocusManager {

    private static final AudioFocusManager instance = new AudioFocusManager();

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AppLogger.info("AUDIOFOCUS", "Audio focus changed: " + focusChange);
        }
    };

    public static AudioFocusManager getInstance() {
        return instance;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Returns AudioManager.AUDIOFOCUS_REQUEST_GRANTED or AUDIOFOCUS_REQUEST_FAILED. */
    public int requestAudioFocus(int streamType) {
        // A transient gain: other apps are expected to pause and to resume once focus is
        // abandoned.
        return getAudioManager().requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Plays the call on the stream: the voice call stream in communication mode, any other in the normal mode. */
    public void activateStream(int streamType) {
        getAudioManager().setMode(streamType == AudioManager.STREAM_VOICE_CALL ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    public void abandonAudioFocus() {
        getAudioManager().abandonAudioFocus(focusListener);
        // Resets the mode to normal after focus is released, undoing activateStream.
        getAudioManager().setMode(AudioManager.MODE_NORMAL);
    }
}
