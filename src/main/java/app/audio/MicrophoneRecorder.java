/*
 * Captures mono 16-bit microphone audio on its own thread and hands it frame by frame to the media
 * engine. run() first tries the voice-communication source and falls back to the plain microphone
 * source. It then loops reading frames until running is cleared or an error occurs, and finally
 * reports the outcome to the MicCallback. stop() may be called from another thread: it clears
 * running and releases the recorder on a worker thread. Recorder creation, reads, media hand-off,
 * release and callbacks all take the shared CLock, and the running flag tells each thread when to
 * stop.
 */
package app.audio;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.os.SystemClock;

import logging.AppLogger;

import solredor.VoipChief.R;

import audio.AudioProcessingSettings;

import crash.CrashLogger;

public class MicrophoneRecorder implements Runnable {
	String errorMessage; //variable for the error message
	String logTag;
	int sampleRate;
	/**
	 * Cleared by stop(), by a media error code, or by a failed start in run(). initRecorder and
	 * every loop pass check it.
	 */
	boolean running;
	AudioRecord recorder;
	/**
	 * Set in initRecorder to a 20 ms frame, for example 16000 Hz / 50 = 320 samples. It also sizes
	 * the read buffer.
	 */
	int samplesPerFrame;
	Context context;
	MicCallback listener;

	public MicrophoneRecorder(int sampleRate, Context context, MicCallback listenerArg) {
		this.listener = listenerArg;
		this.sampleRate = sampleRate;
		this.samplesPerFrame = 0;
		this.context = context;
		// Set here and not in run(), so a stop() that comes before run() begins is not undone.
		this.running = true;
		this.logTag = "media_recorder";
		this.errorMessage = "";
	}



/**
 * Creates and starts the AudioRecord for the given microphone source and
 * sends the initialization result as statistics data.
 */
	private boolean initRecorder(final int iMicSource) {
		boolean initialized = true;
		// The plain microphone source gets echo canceller mode 0, and any other source gets mode
		// 1. The chosen mode is also reported in the statistics below.
		if (iMicSource == AudioSource.MIC) {
			AudioProcessingSettings.getInstance().setEchoCancellerMode(0);
		}
		else {
			AudioProcessingSettings.getInstance().setEchoCancellerMode(1);
		}

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		this.samplesPerFrame = sampleRate / 50;
		// Returns a size in bytes, or a negative error code that the branches below turn into a
		// failure.
		int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		int iBufferSize = iAndroidMinBufferSize;

		// For example, a minimum of 3840 bytes becomes 6144, while a minimum of 8192 is kept as it
		// is.
		if ((iAndroidMinBufferSize > 0) && (iAndroidMinBufferSize <= 4096)) {
			// small minimum buffers are replaced by a fixed buffer size
			iBufferSize = 6144;
		} else if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
			initialized = false;
		} else if (iAndroidMinBufferSize == AudioRecord.ERROR) {
			errorMessage = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
			initialized = false;
		}

		// Holding the lock while the recorder is created and started keeps stop()'s worker from
		// releasing it halfway.
		CLock.getInstance().myLock();
		if (initialized) {
			// running is false here only if stop() cleared it, before or after run() began, and in
			// that case no recorder is created.
			if (running) {
				try {
					// Twice iBufferSize is passed as the byte size, so a 6144 buffer gives 12288
					// bytes.
					recorder = new AudioRecord(iMicSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize * 2 //The total size (in bytes) of the internal buffer, where audio data is read from for recording
					);
					// A constructed AudioRecord can be uninitialized without throwing, so its
					// state is checked as well.
					if (recorder.getState() != (AudioRecord.STATE_INITIALIZED)) {
						errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + iBufferSize * 2 + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + recorder.getState() + "]";

						initialized = false;
					}
				}
				catch (IllegalArgumentException e) {
					errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + 2 * iBufferSize + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: " + e.toString();
					CrashLogger.log(MicrophoneRecorder.class.getName() + ".Mic() ->" + errorMessage);
					initialized = false;
				}
			}
			else {
				errorMessage = "[Recorder] ERROR: AudioRecorder already stopped before initialising, due to an error";
				initialized = false;
			}

			if (initialized) {
				try {
					recorder.startRecording();
				}
				catch (IllegalStateException e) {
					errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
					CrashLogger.log(MicrophoneRecorder.class.getName() + ".Mic() ->" + errorMessage);

					// Releasing and nulling here lets run() retry with the microphone source
					// without leaving the failed recorder behind.
					recorder.release();
					recorder = null;
					initialized = false;
				}
			}
			else {
				AppLogger.warning(logTag, "[" + MicrophoneRecorder.class.getName() + ".InitRecorder()] " + errorMessage);
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
			}
		}
		CLock.getInstance().myUnlock();

		{
			// Statistics are sent whether or not initialization succeeded. The result key carries
			// either the success text or errorMessage.
			CLock.getInstance().myLock();
			//send statistic data on the audio initialization
			String categories = context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit);
			KeyValueDataMessageBuilder statisticsbuilder = KeyValueDataMessageBuilder.Create(categories);
			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), iMicSource);
			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iBufferSize * 2);
			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), AudioProcessingSettings.getInstance().getEchoCancellerMode());

			statisticsbuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), initialized ? "[Recorder] Initialization successful" : errorMessage);

			statisticsbuilder.Send();
			statisticsbuilder.Release();
			CLock.getInstance().myUnlock();
		}

		return initialized;
	}

	/**
	 * Returns true when the loop ended on an error, and false when it ended because running was
	 * cleared.
	 */
	private boolean readAudioLoop() {
		boolean hadError = false;

		errorMessage = "";
		//inside the loop is running unless the bool is set to false somewhere else
		int readSamples;
		short[] array = new short[this.samplesPerFrame];


		long previousTimestamp = System.currentTimeMillis();

		// One pass per 20 ms frame period, which matches samplesPerFrame.
		long waitTimeMs = 1000 / 50;
		try {
			Thread.sleep(waitTimeMs);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		for (; (hadError == false) && running; ) {

			// Get Timestamp
			long currentTimestamp = System.currentTimeMillis();
			// If the previous pass ended at 1000 ms and now is 1005, it sleeps 15 ms. If 25 ms
			// have already passed, it does not sleep.
			long sleepTimeMs = waitTimeMs - (currentTimestamp - previousTimestamp);
			if (sleepTimeMs > 0) {
				try {
					Thread.sleep(sleepTimeMs);
				}
				catch (InterruptedException e) {
				}
				// Update variable using sleepTime
				currentTimestamp = currentTimestamp + sleepTimeMs - 2;
			}
			previousTimestamp = currentTimestamp;

			// stop()'s worker releases the recorder under the same lock, after clearing running.
			CLock.getInstance().myLock();
			// When not recording, readSamples is 0. The loop then only logs and ends on its next
			// check of running.
			if (running && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				readSamples = recorder.read(array, 0, samplesPerFrame);
			else
				readSamples = 0;
			CLock.getInstance().myUnlock();

			if (running && readSamples > 0) {

				CLock.getInstance().myLock();
				//if more then zero samples were read, hand them to the media engine
				int e = Media.getInstance().MicrophoneData(array, readSamples);
				CLock.getInstance().myUnlock();

				switch (e) {
				case 1002: // callControlWrongState
					errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState (" + e + ")";

					hadError = true;
					AppLogger.error(logTag, errorMessage);
					running = false; // we have to stop here
					break;
				case 1999: // callControlUnknownError
					errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError (" + e + ")";
					hadError = true;
					AppLogger.error(logTag, errorMessage);
					running = false; // we have to stop here
					break;
				}
				// A positive count cannot match the read error codes below, so they are skipped.
				continue;
			}
			// Read error codes end the loop with hadError set. run() then performs its error
			// cleanup and reports the error.
			if (readSamples == AudioRecord.ERROR_INVALID_OPERATION) {
				hadError = true;
				errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
				AppLogger.error(logTag, "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION");
				recorder.release();
				break;
			}
			if (readSamples == AudioRecord.ERROR_BAD_VALUE) {

				hadError = true;
				errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
				AppLogger.error(logTag, "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE");
				recorder.release();
				break;
			}

			// we reach this point when nothing was read
			AppLogger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > StartRecorder() -> READING 0 bytes???.");
		}

		AppLogger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > StartRecorder() -> not running anymore, stopped.");

		return hadError;
	}

	/**
	 * Returns at once. The stop and release run on a new thread that waits for CLock, so the
	 * caller is not blocked by a read in progress.
	 */
	public void stop() {
		AppLogger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > Stop() AudioRecord (MICROPHONE) (" + recorder + ")");

		if (recorder != null) {

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Cleared before taking the lock, so once the read loop gets the lock again it
					// skips reading and leaves.
					running = false;
					CLock.getInstance().myLock();
					try {
						if (recorder != null) {
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								recorder.stop();
								AppLogger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Waiting");
								// Polls every 5 ms until the recorder leaves the recording state,
								// and only then releases it.
								while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
									SystemClock.sleep(5);
								}
							}

							AppLogger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Releasing");

							recorder.release();
							recorder = null;

							// Reports a stop without error. run() makes its own report when its
							// loop ends.
							if (null != listener) {
								AppLogger.debug(logTag, "[" + getClass().getName() + "] > Stop()- Call IMicThread_Stopped");
								listener.onMicThreadStopped(false, "");
							}
							AppLogger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Stopped");
						}
					}
					catch (Throwable e) {
						AppLogger.warning(logTag, "Exception while stopping player: " + e.toString());
					}
					CLock.getInstance().myUnlock();
				}
			});
			t.start();
		}
		else {
			// With no recorder yet, clearing running makes a later initRecorder, in this run or in
			// one that has not begun yet, skip creating one; one being created is released at the
			// end of run().
			running = false;
			AppLogger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: " + recorder);
		}
	}

	@Override
	public void run() {
		// Each capture thread logs under a tag that includes its own thread id.
		logTag = "media_recorder [" + Thread.currentThread().getId() + "] ";
		errorMessage = "";

		boolean hadError = false;

		try {
			// A failed voice-communication attempt falls back to the plain microphone source. If
			// the first source starts and its loop later fails, there is no fallback.
			if (initRecorder(AudioSource.VOICE_COMMUNICATION)) {
				hadError = readAudioLoop();
			}
			else if (initRecorder(AudioSource.MIC)) {
				hadError = readAudioLoop();
			}
			else {
				running = false;
				hadError = true;
			}
		}
		catch (Throwable t) {
			AppLogger.error(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run() Exception occured in Microphone thread: " + t.toString());
			if (errorMessage.isEmpty()) {
				errorMessage = t.getMessage();
			}
			running = false;
			hadError = true;
		}

		if (hadError) {
			AppLogger.error(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run() Error occured, cleanup AudioRecord, error: " + errorMessage);

			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			// After an error, the echo canceller mode goes back to 1 whichever source was tried.
			AudioProcessingSettings.getInstance().setEchoCancellerMode(1);
		}

		CLock.getInstance().myLock();
		// A stop() that came while initRecorder was creating the recorder found none to release.
		if (!running && recorder != null) {
			recorder.release();
			recorder = null;
		}
		// The listener gets the final result of this run under the lock, so the call cannot
		// overlap stop()'s worker.
		if (listener != null) {
			AppLogger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run(), MicThread is STOPPED!!");
			listener.onMicThreadStopped(hadError, errorMessage);
		}
		else {
			AppLogger.error(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run(), No interface mic stopped!!");
		}
		CLock.getInstance().myUnlock();
	}
}
