/*
 * Copies the native echo canceller's speaker and microphone trace into echo_spkmic.pcm, a
 * two-channel interleaved 16-bit little-endian PCM file in the app's external files directory. A
 * lazily created singleton holds an enabled flag and a frame limit. applyTraceBufferSize passes
 * that limit to the native Media layer, and dumpTrace drains the recorded frames into the file.
 * Both public methods return early when disabled or when external storage is not mounted writable,
 * and they hold the CLock global lock around their native calls.
 */
package app.support;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shared.MobileVoip.MobileApplication;

//Support class for recording the echo canceller trace (call the methods in this class to start trace, dump trace, control buffer size, etc)
public class EchoTraceRecorder {

    private static EchoTraceRecorder instance;

    //Record flag for enabling or disabling echo trace recording (disabled by default)
    private boolean enabled = false;

    //Maximum buffer size of echo trace buffer (maximum amount of frames to remember, 60 frames by default)
    private int maxBufferSize = 60;

    //Dumps echo trace to 'echo_spkmic.pcm' file (interleaved 16-bit PCM audio format)
    private void dumpEchoTrace() {

        //Save echo trace (spk and mic signals) in test file 'echo_spkmic.pcm' (interleaved 16-bit PCM audio format)
        File file = new File(MobileApplication.instance.getBaseContext().getExternalFilesDir(null), "echo_spkmic.pcm");
        // A new FileOutputStream replaces any earlier dump, and try-with-resources closes the file
        // even when a write fails.
        try (FileOutputStream stream = new FileOutputStream(file)) {

            //Read echo trace (spk and mic signals) from C++ and store it to file
            int samplesPerFrame = Media.getInstance().GetEchoCancellerSamplesPerFrame();
            // The buffers are sized from the native frame length; frame holds two bytes for each
            // speaker and microphone sample, e.g. 160 samples per frame gives 640 bytes.
            short[] spk = new short[samplesPerFrame];
            short[] mic = new short[samplesPerFrame];
            byte[] frame = new byte[spk.length * 2 + mic.length * 2];
            // Each call refills spk and mic in place, and the loop ends the first time the native
            // side returns false.
            while (Media.getInstance().GetEchoCancellerTraceFrame(spk, mic)) {

                //Convert to PCM format
                int idx = 0;
                for (int i = 0; i < spk.length; i++) {
                    // Each sample is written low byte first and then high byte, speaker before
                    // microphone, e.g. spk 0x1234 and mic 0x00FF give 34 12 FF 00.
                    frame[idx++] = (byte) (spk[i]);
                    frame[idx++] = (byte) ((spk[i] & 0xFF00) >> 8);
                    frame[idx++] = (byte) (mic[i]);
                    frame[idx++] = (byte) ((mic[i] & 0xFF00) >> 8);
                }

                //Write this chunk to PCM file
                stream.write(frame);
            }
        } catch (IOException e) {
            // Only IOException is caught, and whatever frames were already written stay in the
            // file.
            System.out.println("Error storing EC output:" + e.getMessage());
        }
    }

    //Returns as singleton the only instance of echo trace recorder
    public static EchoTraceRecorder getInstance() {
        // The instance is created on the first call, and later calls return that same object.
        if (instance == null) //No echo recorder instance exists.
            instance = new EchoTraceRecorder(); //Create echo trace recorder instance

        return instance;
    }

    //Passes the echo trace buffer size to the native C++ layer
    public void applyTraceBufferSize() {

        //Apply setting only if enabled
        if (!enabled) return;

        //Check that storage is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            //Acquire global lock, set echo trace max buffer size, release global lock
            CLock.getInstance().myLock();
            // The native setter runs while the global lock is held, so no other code that takes
            // CLock reaches Media in between.
            Media.getInstance().SetEchoCancellerTraceMaxBufferSize(maxBufferSize);
            CLock.getInstance().myUnlock();
        }
    }

    //Polls echo trace from native C++ layer
    public void dumpTrace() {

        //Dump trace only if enabled
        if (!enabled) return;

        //Check that external storage is available and is not read-only
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            //Acquire global lock, read echo trace from C++ and dump it to a PCM file
            CLock.getInstance().myLock();
            // The whole file write runs under the global lock, so other CLock users wait until the
            // trace is fully drained.
            dumpEchoTrace();
            CLock.getInstance().myUnlock();
        }
    }
}
