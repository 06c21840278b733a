/*
 * Declares the callback a speaker thread uses to report that it stopped.
 */
package app.audio;

/**
 * Told when a SpeakerThread stops, with the error that stopped it.
 */
public interface SpeakerListener {
    void onSpeakerStopped(boolean hadError, String message);
}
