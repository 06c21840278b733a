package app.audio;

import static org.junit.Assert.*;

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
import org.robolectric.shadows.ShadowLog;

import audio.AudioProcessingSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrittenAudioTrackShadow.class)
public class AudioThreadsTest {

    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        WrittenAudioTrackShadow.failWith = 0;
        WrittenAudioTrackShadow.written.clear();
    }

    @Test
    public void recorderThatCannotInitialiseFallsBackToMicThenReportsTheError() throws Exception {
        // 2 Hz is below what AudioRecord takes: getMinBufferSize answers ERROR_BAD_VALUE.
        Thread thread = new Thread(new MicrophoneRecorder(2, RuntimeEnvironment.getApplication(), (hadError, message) -> told.add(hadError + " " + message)));
        thread.start();
        thread.join(5000);

        String error = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
        assertEquals(Collections.singletonList("true " + error), told);
        List<String> statistics = new ArrayList<String>();
        ShadowLog.getLogsForTag("Statistics").forEach(l -> statistics.add(l.msg));
        assertEquals(2, statistics.size());
        assertTrue(statistics.get(0).contains(" MicSource=7;") && statistics.get(0).contains(" EchoCancellerMode=1; Result=" + error));
        assertTrue(statistics.get(1).contains(" MicSource=1;") && statistics.get(1).contains(" EchoCancellerMode=0; Result=" + error));
        assertEquals(1, AudioProcessingSettings.getInstance().getEchoCancellerMode());
    }

    @Test
    public void failedTrackWriteEndsThePlayLoopWithTheError() throws Exception {
        WrittenAudioTrackShadow.failWith = AudioTrack.ERROR_DEAD_OBJECT;
        Thread thread = new Thread(new SpeakerThread(16000, RuntimeEnvironment.getApplication(), (hadError, message) -> told.add(hadError + " " + message)));
        thread.start();
        thread.join(5000);

        assertFalse(thread.isAlive());
        assertEquals(Collections.singletonList("true [Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT"), told);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, WrittenAudioTrackShadow.lastTrack.getState());
    }
}
