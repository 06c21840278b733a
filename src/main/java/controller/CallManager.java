/*
 * Tracks the calls in progress in a list and starts and stops each call's audio threads. placeCall
 * creates a Call, which builds a speaker and a microphone runnable with their threads. It adds the
 * call to the list, starts both threads and broadcasts ACTIVE_CALL_COUNT. endCall removes the
 * call, stops both runnables, releases audio focus, dumps the echo trace and stores the call's
 * length before broadcasting again. The list is guarded by its own lock, so other threads can read
 * the count and the last call.
 */
package controller;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

import app.audio.MicCallback;
import app.audio.MicrophoneRecorder;
import app.audio.SpeakerListener;
import app.audio.SpeakerThread;
import app.support.EchoTraceRecorder;
import audiofocus.AudioFocusManager;
import logging.AppLogger;
import shared.MobileVoip.MobileApplication;

/**
 * The calls in progress, each with its speaker and microphone thread. Each change of their number
 * is announced with ACTIVE_CALL_COUNT.
 */
public class CallManager {

    public static final String ACTIVE_CALL_COUNT = "finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT";

    /** The call's audio: 20 ms frames of 16 kHz mono, 320 samples each. */
    static final int SAMPLE_RATE = 16000;

    public static class Call implements MicCallback, SpeakerListener {
        public final int callType;
        public final String number;
        public final String name;
        /**
         * Uses the elapsed-real-time clock, which keeps counting in deep sleep and ignores
         * wall-clock changes; endCall measures the duration from it.
         */
        public final long startTime = SystemClock.elapsedRealtime();
        final SpeakerThread speaker;
        final MicrophoneRecorder microphone;
        public final Thread speakerThread;
        public final Thread microphoneThread;

        Call(int callType, String number, String name) {
            this.callType = callType;
            this.number = number;
            this.name = name;
            speaker = new SpeakerThread(SAMPLE_RATE, MobileApplication.instance, this);
            microphone = new MicrophoneRecorder(SAMPLE_RATE, MobileApplication.instance, this);
            // The threads are named after the number so that each call's threads can be told
            // apart.
            speakerThread = new Thread(speaker, "Speaker " + number);
            microphoneThread = new Thread(microphone, "Microphone " + number);
        }

        @Override
        public void onMicThreadStopped(boolean hadError, String message) {
            AppLogger.info("CALL", "Microphone of the call to " + number + " stopped" + (hadError ? ", error: " + message : ""));
        }

        @Override
        public void onSpeakerStopped(boolean hadError, String message) {
            AppLogger.info("CALL", "Speaker of the call to " + number + " stopped" + (hadError ? ", error: " + message : ""));
        }
    }

    private static final CallManager instance = new CallManager();

    private final ArrayList<Call> calls = new ArrayList<Call>();

    public static CallManager getInstance() {
        return instance;
    }

    public Call placeCall(String tag, int callType, String number, String name, Activity activity) {
        Call call = new Call(callType, number, name);
        synchronized (calls) {
            calls.add(call);
        }
        EchoTraceRecorder.getInstance().applyTraceBufferSize();
        call.speakerThread.start();
        call.microphoneThread.start();
        // The intent carries no extras, so receivers must read the count with getActiveCallCount.
        announceCount();
        return call;
    }

    /** Stops the call's audio, dumps the echo trace and records the call's duration. */
    public void endCall(Call call) {
        synchronized (calls) {
            // Removed first, so the count broadcast at the end no longer includes this call.
            calls.remove(call);
        }
        call.speaker.stop();
        call.microphone.stop();
        // Releases focus and resets the audio mode whatever calls remain in the list.
        AudioFocusManager.getInstance().abandonAudioFocus();
        EchoTraceRecorder.getInstance().dumpTrace();
        // Whole seconds by integer division: 65,400 ms gives 65.
        MobileApplication.instance.setLastCallDuration((SystemClock.elapsedRealtime() - call.startTime) / 1000);
        announceCount();
    }

    /** The call placed last of those in progress, or null. */
    public Call getLastCall() {
        synchronized (calls) {
            // Calls are appended, so the last element is the one placed most recently.
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    public int getActiveCallCount() {
        synchronized (calls) {
            return calls.size();
        }
    }

    private void announceCount() {
        MobileApplication.instance.sendBroadcast(new Intent(ACTIVE_CALL_COUNT));
    }
}
