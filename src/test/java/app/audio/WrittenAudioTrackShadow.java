/*
 * Replaces AudioTrack's native setup and its short write under Robolectric. Both calls record the
 * track in lastTrack and run their hook first. Setup then goes on to ShadowAudioTrack, while a
 * write either returns failWith or appends the samples to written. All state is static and either
 * volatile or synchronized, because the audio thread writes it while the test thread reads it, and
 * tests must reset it.
 */
package app.audio;

import android.media.AudioTrack;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * ShadowAudioTrack does not take short writes: this one keeps their samples and the last track
 * set up or written to, or fails them with failWith; onSetup and onWrite run inside those calls.
 */
@Implements(AudioTrack.class)
public class WrittenAudioTrackShadow extends ShadowAudioTrack {

    public static final List<Short> written = Collections.synchronizedList(new ArrayList<Short>());
    public static volatile int failWith = 0;
    public static volatile AudioTrack lastTrack;
    public static volatile Runnable onSetup, onWrite;

    @RealObject AudioTrack track;

    /**
     * Matches the native_setup signature of SDK levels 34 to 36 only; on other levels this
     * override is not used.
     */
    @Implementation(minSdk = 34, maxSdk = 36)
    protected int native_setup(Object player, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
            int audioFormat, int buffSizeInBytes, int mode, int[] sessionId, Parcel attributionSource, long nativeAudioTrack,
            boolean offload, int encapsulationMode, Object tunerConfiguration, String opPackageName) {
        lastTrack = track;
        if (onSetup != null) {
            onSetup.run();
        }
        // The hook runs before the real setup, so a stop that it makes lands while the track is
        // still being built.
        return super.native_setup(player, attributes, sampleRate, channelMask, channelIndexMask, audioFormat, buffSizeInBytes,
                mode, sessionId, attributionSource, nativeAudioTrack, offload, encapsulationMode, tunerConfiguration, opPackageName);
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        lastTrack = track;
        if (onWrite != null) {
            onWrite.run();
        }
        // A nonzero failWith is returned as the write's result, and no samples are kept.
        if (failWith != 0) {
            return failWith;
        }
        // Copies data[offset] through data[offset + size - 1]: offset 2 and size 3 add data[2],
        // data[3] and data[4]. Returning size reports them all as written.
        for (int i = offset; i < offset + size; i++) {
            written.add(data[i]);
        }
        return size;
    }
}
