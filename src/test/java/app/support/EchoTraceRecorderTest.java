/*
 * Checks that, with EchoTraceRecorder enabled, an ended call leaves echo_spkmic.pcm in the app's
 * external files directory, holding speaker and microphone samples side by side. The microphone is
 * fed a constant sample through ShadowAudioRecord, and WrittenAudioTrackShadow collects what the
 * call writes to the speaker. The test waits for five looped frames, ends the call and joins both
 * threads before reading the file. tearDown resets the flag, the audio source and the static
 * written list so later tests start clean.
 */
package app.support;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import app.audio.WrittenAudioTrackShadow;
import controller.CallManager;
import controller.CallManagerTest;
import solredor.VoipChief.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrittenAudioTrackShadow.class)
public class EchoTraceRecorderTest {

    @After
    public void tearDown() throws Exception {
        setEnabled(false);
        ShadowAudioRecord.clearSource();
        WrittenAudioTrackShadow.written.clear();
    }

    private static void setEnabled(boolean enabled) throws Exception {
        // enabled is a private field of the singleton, so it is set by reflection on
        // getInstance().
        Field field = EchoTraceRecorder.class.getDeclaredField("enabled");
        field.setAccessible(true);
        field.set(EchoTraceRecorder.getInstance(), enabled);
    }

    @Test
    public void endedCallDumpsInterleavedLittleEndianSpeakerAndMicrophoneSamples() throws Exception {
        setEnabled(true);
        // External storage must report mounted for the recorder to get a files directory to write
        // into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + size, (short) 0x1234);
                return size;
            }
        });
        CallManager.Call call = CallManager.getInstance().placeCall("Call", R.id.fab_voip_type, "5", null, null);
        // Five frames of the microphone looped back to the speaker.
        CallManagerTest.await(() -> { synchronized (WrittenAudioTrackShadow.written) { return Collections.frequency(WrittenAudioTrackShadow.written, (short) 0x1234) >= 5 * 320; } });
        CallManager.getInstance().endCall(call);
        // Both threads are joined, waiting up to 5000 ms each, so the dump is complete before the
        // file is read.
        call.speakerThread.join(5000);
        call.microphoneThread.join(5000);

        byte[] pcm = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "echo_spkmic.pcm").toPath());
        // One frame is 320 sample pairs of 2 + 2 bytes, so the length must be a non-zero multiple
        // of 1280.
        assertTrue(pcm.length > 0 && pcm.length % (320 * 4) == 0);
        boolean speakerEchoed = false;
        for (int i = 0; i < pcm.length; i += 4) {
            // Bytes 2 and 3 of each group are the microphone sample, 0x1234 little-endian. The
            // speaker bytes 0 and 1 may hold other values before the loopback starts, so only one
            // group needs to match.
            assertEquals(0x34, pcm[i + 2]);
            assertEquals(0x12, pcm[i + 3]);
            speakerEchoed |= pcm[i] == 0x34 && pcm[i + 1] == 0x12;
        }
        assertTrue(speakerEchoed);
    }
}
