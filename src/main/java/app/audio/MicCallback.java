/*
 * Declares the callback a microphone recorder uses to report that it stopped.
 */
package app.audio;

/**
 * Told when a MicrophoneRecorder stops, with the error that stopped it.
 */
public interface MicCallback {
	void onMicThreadStopped(boolean hadError, String message);
}
