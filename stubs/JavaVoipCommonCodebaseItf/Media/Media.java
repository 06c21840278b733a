package JavaVoipCommonCodebaseItf.Media;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the VoIP engine's media interface: it loops the microphone frames it is given back
 * to the player (silence when it has none) and keeps the last speaker/microphone frame pairs for
 * the echo canceller trace. Callers hold CLock around every call.
 */
public class Media {

    private static final Media instance = new Media();

    /** Frames queued for the player: one second at 20 ms a frame. */
    private static final int MAX_QUEUED_FRAMES = 50;

    private final ArrayDeque<short[]> playerFrames = new ArrayDeque<short[]>();
    private int playerPosition = 0;
    private short[] lastSpeakerFrame = new short[0];

    private final ArrayDeque<short[][]> traceFrames = new ArrayDeque<short[][]>();
    private int traceMaxBufferSize = 0;
    private int traceSamplesPerFrame = 0;

    public static Media getInstance() {
        return instance;
    }

    /** Takes a microphone frame; returns 0, the engine's no-error code. */
    public int MicrophoneData(short[] samples, int count) {
        short[] frame = Arrays.copyOf(samples, count);
        playerFrames.add(frame);
        if (playerFrames.size() > MAX_QUEUED_FRAMES) {
            playerFrames.poll();
            playerPosition = 0;
        }
        if (traceMaxBufferSize > 0) {
            traceSamplesPerFrame = count;
            traceFrames.add(new short[][] { Arrays.copyOf(lastSpeakerFrame, count), frame });
            while (traceFrames.size() > traceMaxBufferSize) {
                traceFrames.poll();
            }
        }
        return 0;
    }

    /** Fills count samples of the buffer with queued microphone samples, then silence. */
    public void GetSamplesForPlayer(int count, short[] buffer) {
        for (int i = 0; i < count; i++) {
            short[] frame = playerFrames.peek();
            if (frame == null) {
                buffer[i] = 0;
                continue;
            }
            buffer[i] = frame[playerPosition++];
            if (playerPosition == frame.length) {
                playerFrames.poll();
                playerPosition = 0;
            }
        }
        lastSpeakerFrame = Arrays.copyOf(buffer, count);
    }

    public void SpeakerBufferPlayedEmptyDetected() {
        Log.w("Media", "Speaker buffer played empty, " + playerFrames.size() + " frames queued");
    }

    public int GetEchoCancellerSamplesPerFrame() {
        return traceSamplesPerFrame;
    }

    /** Hands out the oldest kept speaker/microphone frame pair; false when none is left. */
    public boolean GetEchoCancellerTraceFrame(short[] spk, short[] mic) {
        short[][] pair = traceFrames.poll();
        if (pair == null) {
            return false;
        }
        System.arraycopy(pair[0], 0, spk, 0, Math.min(spk.length, pair[0].length));
        System.arraycopy(pair[1], 0, mic, 0, Math.min(mic.length, pair[1].length));
        return true;
    }

    public void SetEchoCancellerTraceMaxBufferSize(int frames) {
        traceMaxBufferSize = frames;
        while (traceFrames.size() > traceMaxBufferSize) {
            traceFrames.poll();
        }
    }
}
