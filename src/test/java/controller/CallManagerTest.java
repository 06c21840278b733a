/*
 * Drives calls through CallManager. The first test places a call from MainActivity through a tel:
 * intent and its confirmation dialog. It checks that microphone samples loop to the speaker, that
 * the action-bar count shows the call, and that ending the call stops the threads, releases the
 * audio objects, records the duration and clears the count. The second test checks the
 * initialisation statistics each audio thread logs. await is a polling helper that other test
 * classes also use. tearDown logs off and clears the static shadow state.
 */
package controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.audio.WrittenAudioTrackShadow;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipChief.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WrittenAudioTrackShadow.class)
public class CallManagerTest {

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), then asserts once more, so a timeout fails
     * as an assertion and not silently.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void tearDown() {
        UserAccount.getInstance().LogOff();
        ShadowAudioRecord.clearSource();
        WrittenAudioTrackShadow.written.clear();
    }

    @Test
    public void callFromMainActivityLoopsMicrophoneToSpeakerUntilEnded() throws Exception {
        final List<Short> voice = new ArrayList<Short>();
        // One frame of distinct values 1..320, so indexOfSubList only matches if a whole frame
        // arrives at the speaker intact and in order.
        for (short i = 1; i <= 320; i++) {
            voice.add(i);
        }
        final AudioRecord[] recorder = new AudioRecord[1];
        // The provider keeps the AudioRecord so its state can be checked after the call ends. Each
        // read restarts at voice[0] because i starts at 0, so a 320-sample read gives exactly one
        // frame.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder[0] = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        buffer[offset + i] = voice.get(i % 320);
                    }
                    return size;
                }
            };
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        UserAccount.getInstance().LogOn("u", "p");
        activity.getApp().userControl.announceUserState();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")));
        // The main looper must run for the dialog to appear; the second idle runs the work queued
        // by the positive click.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CallManager.Call call = CallManager.getInstance().getLastCall();
        assertEquals("123", call.number);
        // The speaker thread appends to written, so the check locks the same list.
        await(() -> { synchronized (WrittenAudioTrackShadow.written) { return Collections.indexOfSubList(WrittenAudioTrackShadow.written, voice) >= 0; } });
        TextView count = activity.findViewById(R.id.actionbar_notifcation_textview);
        assertEquals("1", count.getText().toString());

        // The clock is moved 3 s before ending the call, which is why the recorded duration below
        // is exactly 3.
        ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS);
        activity.findViewById(R.id.active_call_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        call.speakerThread.join(5000);
        call.microphoneThread.join(5000);
        assertFalse(call.speakerThread.isAlive() || call.microphoneThread.isAlive());
        // Both the recorder and the last track must reach STATE_UNINITIALIZED, showing they were
        // released.
        await(() -> recorder[0].getState() == AudioRecord.STATE_UNINITIALIZED
                && WrittenAudioTrackShadow.lastTrack.getState() == AudioTrack.STATE_UNINITIALIZED);
        assertTrue(ShadowLog.getLogsForTag("CALL").stream().anyMatch(l -> l.msg.equals("Microphone of the call to 123 stopped")));
        assertTrue(ShadowLog.getLogsForTag("CALL").stream().anyMatch(l -> l.msg.equals("Speaker of the call to 123 stopped")));
        assertEquals(3, activity.getApp().getLastCallDuration());
        assertEquals(0, CallManager.getInstance().getActiveCallCount());
        // The action-bar badge is removed by work posted to the main looper, so it is idled once
        // more before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.actionbar_notifcation_textview));
    }

    @Test
    public void placedCallSendsEachThreadsInitialisationStatistics() throws Exception {
        CallManager.Call call = CallManager.getInstance().placeCall("Call", R.id.fab_local_access_type, "5", "", null);
        // Each of the two audio threads logs one Statistics line, so the test waits for both
        // before ending the call.
        await(() -> ShadowLog.getLogsForTag("Statistics").size() == 2);
        CallManager.getInstance().endCall(call);
        call.speakerThread.join(5000);
        call.microphoneThread.join(5000);
        List<String> statistics = new ArrayList<String>();
        ShadowLog.getLogsForTag("Statistics").forEach(l -> statistics.add(l.msg));
        // The messages are compared whole, so any change in field order, spacing or the trailing
        // semicolons fails this test.
        assertTrue(statistics.contains("AudioInit AudioInterfaceType=AudioTrack; StreamType=0; SampleRateHz=16000; SamplesPerFrame=320;"
                + " BufferSize=3840; Result=[Player] Initialization successful;"));
        assertTrue(statistics.contains("AudioInit AudioInterfaceType=AudioRecord; MicSource=7; SampleRateHz=16000; SamplesPerFrame=320;"
                + " BufferSize=16000; EchoCancellerMode=1; Result=[Recorder] Initialization successful;"));
    }
}
