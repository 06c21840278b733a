/*
 * Runs MicrophoneRecorder and SpeakerThread on their own threads under Robolectric.
 * WrittenAudioTrackShadow replaces AudioTrack, and ShadowAudioRecord's source supplies the
 * recorded samples. Each thread reports through tell. The tests check those reports, the
 * Statistics log and the state of the track or record across five cases: a failed setup, a failed
 * write, a stop before start, a stop during setup, and a stop during a read or write.
 */
package app.audio;

import static org.junit.Assert.*;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import audio.AudioProcessingSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrittenAudioTrackShadow.class)
public class AudioThreadsTest {

    /**
     * Synchronized because the audio threads add to it while the test thread reads it.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        WrittenAudioTrackShadow.failWith = 0;
        WrittenAudioTrackShadow.written.clear();
        WrittenAudioTrackShadow.onSetup = WrittenAudioTrackShadow.onWrite = null;
        ShadowAudioRecord.clearSource();
    }

    private void tell(boolean hadError, String message) {
        // Stores each report as hadError, a space, then the message; for example, "false " is a
        // report with no error and an empty message.
        told.add(hadError + " " + message);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed, so the timing that the test
            // relies on is never cut short without notice.
            throw new AssertionError(e);
        }
    }

    private Thread start(Runnable audio) {
        Thread thread = new Thread(audio);
        thread.start();
        return thread;
    }

    @Test
    public void recorderThatCannotInitialiseFallsBackToMicThenReportsTheError() throws Exception {
        // 2 Hz is below what AudioRecord takes: getMinBufferSize answers ERROR_BAD_VALUE.
        Thread thread = new Thread(new MicrophoneRecorder(2, RuntimeEnvironment.getApplication(), this::tell));
        thread.start();
        // join waits at most 5 s, so a thread that never ends fails the assertions instead of
        // hanging the run.
        thread.join(5000);

        String error = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
        // Only one report comes, after both attempts have failed; the first failure is only
        // logged.
        assertEquals(Collections.singletonList("true " + error), told);
        List<String> statistics = new ArrayList<String>();
        ShadowLog.getLogsForTag("Statistics").forEach(l -> statistics.add(l.msg));
        // There is one Statistics line per attempt: the first with source 7 and echo canceller
        // mode 1, then the fallback with source 1 and mode 0, each ending with the same error.
        assertEquals(2, statistics.size());
        assertTrue(statistics.get(0).contains(" MicSource=7;") && statistics.get(0).contains(" EchoCancellerMode=1; Result=" + error));
        assertTrue(statistics.get(1).contains(" MicSource=1;") && statistics.get(1).contains(" EchoCancellerMode=0; Result=" + error));
        // The fallback's mode 0 is not kept: the echo canceller setting still reads 1 afterwards.
        assertEquals(1, AudioProcessingSettings.getInstance().getEchoCancellerMode());
    }

    @Test
    public void failedTrackWriteEndsThePlayLoopWithTheError() throws Exception {
        // Every short write now returns this error code instead of taking the samples.
        WrittenAudioTrackShadow.failWith = AudioTrack.ERROR_DEAD_OBJECT;
        Thread thread = new Thread(new SpeakerThread(16000, RuntimeEnvironment.getApplication(), this::tell));
        thread.start();
        thread.join(5000);

        // The error ends the play loop, so the thread must have finished.
        assertFalse(thread.isAlive());
        assertEquals(Collections.singletonList("true [Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT"), told);
        // The failed track is released, so its state is STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, WrittenAudioTrackShadow.lastTrack.getState());
    }

    @Test
    public void stopBeforeRunStartsNoAudio() throws Exception {
        MicrophoneRecorder microphone = new MicrophoneRecorder(16000, RuntimeEnvironment.getApplication(), this::tell);
        SpeakerThread speaker = new SpeakerThread(16000, RuntimeEnvironment.getApplication(), this::tell);
        // stop comes before either run starts, so each thread finds itself stopped before it
        // builds its AudioRecord or AudioTrack.
        microphone.stop();
        speaker.stop();
        Thread microphoneThread = start(microphone), speakerThread = start(speaker);
        microphoneThread.join(5000);
        speakerThread.join(5000);

        assertFalse(microphoneThread.isAlive() || speakerThread.isAlive());
        // Checked with contains rather than by order, because the two threads report concurrently.
        assertTrue(told.contains("true [Recorder] ERROR: AudioRecorder already stopped before initialising, due to an error"));
        assertTrue(told.contains("true [Player] ERROR: AudioTrack already stopped before initialising, due to an error"));
    }

    @Test
    public void stopWhileTheTrackIsBuiltReleasesIt() throws Exception {
        SpeakerThread speaker = new SpeakerThread(16000, RuntimeEnvironment.getApplication(), this::tell);
        // The stop hook runs inside native_setup, while the SpeakerThread is still building its
        // AudioTrack.
        WrittenAudioTrackShadow.onSetup = speaker::stop;
        start(speaker).join(5000);

        // A stop during setup is not an error: there is one report, with hadError false and an
        // empty message.
        assertEquals(Collections.singletonList("false "), told);
        // The track that was being built when stop came is still released.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, WrittenAudioTrackShadow.lastTrack.getState());
    }

    @Test
    public void stopWaitsForTheReadOrWriteInProgress() throws Exception {
        // the microphone's and the speaker's state, each read 200 ms after its stop() came
        int[] states = {-1, -1};
        MicrophoneRecorder microphone = new MicrophoneRecorder(16000, RuntimeEnvironment.getApplication(), this::tell);
        SpeakerThread speaker = new SpeakerThread(16000, RuntimeEnvironment.getApplication(), this::tell);
        // The first read stops the microphone from inside the read, waits 200 ms, then samples the
        // record's state; the -1 check keeps later reads from doing this again.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (states[0] == -1) {
                    microphone.stop();
                    sleep(200);
                    states[0] = record.getState();
                }
                // Reports every requested sample as read.
                return size;
            }
        });
        WrittenAudioTrackShadow.onWrite = () -> {
            // Clearing the hook first makes it run on the first write only.
            WrittenAudioTrackShadow.onWrite = null;
            speaker.stop();
            sleep(200);
            states[1] = WrittenAudioTrackShadow.lastTrack.getState();
        };
        // one at a time, as the read or write of each holds the lock that the other's stop waits for
        start(microphone).join(5000);
        start(speaker).join(5000);

        // Both are still initialized 200 ms after stop, so stop had not released them while the
        // read or write was running.
        assertArrayEquals(new int[] {AudioRecord.STATE_INITIALIZED, AudioTrack.STATE_INITIALIZED}, states);
        // No report may be an error; the list's text serves as the failure message.
        assertFalse(told.toString(), told.toString().contains("true"));
    }
}
