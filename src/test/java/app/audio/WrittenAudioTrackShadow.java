package app.audio;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * ShadowAudioTrack does not take short writes: this one keeps their samples and the last track
 * written to, or fails them with failWith.
 */
@Implements(AudioTrack.class)
public class WrittenAudioTrackShadow extends ShadowAudioTrack {

    public static final List<Short> written = Collections.synchronizedList(new ArrayList<Short>());
    public static volatile int failWith = 0;
    public static volatile AudioTrack lastTrack;

    @RealObject AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        lastTrack = track;
        if (failWith != 0) {
            return failWith;
        }
        for (int i = offset; i < offset + size; i++) {
            written.add(data[i]);
        }
        return size;
    }
}
