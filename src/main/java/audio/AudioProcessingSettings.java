/*
 * Holds one process-wide set of audio processing settings: the echo canceller mode, which starts
 * at 1, and whether proximity readings are inverted.
 */
package audio;

import android.hardware.SensorEvent;

/**
 * Audio processing settings of the process: the echo canceller mode and the proximity sensor's
 * polarity.
 */
public class AudioProcessingSettings {

    private static final AudioProcessingSettings instance = new AudioProcessingSettings();

    private int echoCancellerMode = 1;
    private boolean proximityInverted = false;

    public static AudioProcessingSettings getInstance() {
        return instance;
    }

    public boolean isProximityInverted(SensorEvent event) {
        return proximityInverted;
    }

    /**
     * Synchronized together with the getter, so a mode set on one thread is seen by the others.
     */
    public synchronized void setEchoCancellerMode(int mode) {
        echoCancellerMode = mode;
    }

    public synchronized int getEchoCancellerMode() {
        return echoCancellerMode;
    }
}
