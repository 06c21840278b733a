/*
 * Plays received audio through an Android AudioTrack, with run() as the thread body. run() first
 * builds and starts a track on the voice-call stream and falls back to the music stream. playLoop
 * then pulls 20 ms frames of 16-bit mono samples from the Media singleton and writes them on a 20
 * ms schedule. Whenever the playback head moves it tops the track up to five frames ahead, and it
 * waits an extra slot when more than seven frames are queued. stop() clears the running flag and
 * tears the track down, sharing m_bRunning and m_cAudioTrack with the play thread; track writes,
 * teardown and Media calls are made under CLock. At exit, run() tells the SpeakerListener whether
 * it ended in error and passes the last error text.
 */
package app.audio;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import logging.AppLogger;
import audiofocus.AudioFocusManager;
import crash.CrashLogger;

import solredor.VoipChief.R;

public class SpeakerThread implements Runnable
{
    /**
     * Replaced in run() with a tag carrying the thread id, so log lines from successive speaker
     * threads can be told apart.
     */
    private String m_sLogcatTag;
    /**
     * Starts true and is cleared by stop(), on its helper thread or directly, and by run() on
     * failure; initPlayer and playLoop poll it to end early.
     */
    private boolean m_bRunning;
    /**
     * Text of the most recent failure; it goes into the init statistics and is passed to the
     * listener when run() ends.
     */
    private String m_sLastError;

    private int m_iSampleFreq;
    /**
     * Set in initPlayer to rate / 50 (e.g. 160 at 8000 Hz) and zero until then; it sizes the frame
     * buffer and every write.
     */
    private int m_iSamplesPerFrame;

    /**
     * Null before init and after any release; initPlayer, run() and stop()'s helper may each
     * release it and set it to null.
     */
    private AudioTrack m_cAudioTrack;

    /**
     * May be null; run() then only logs at exit instead of reporting.
     */
    private SpeakerListener m_cListener;
    /**
     * Used only to look up the statistics category and key strings.
     */
    private Context m_cContext;

    /**
     * Does no audio work; the track is built only when run() calls initPlayer.
     */
    public SpeakerThread(int iSamplingRate, Context cContext, SpeakerListener cListener)
    {
        m_iSampleFreq = iSamplingRate;
        m_iSamplesPerFrame = 0;
        m_cContext = cContext;
        m_cListener = cListener;

        // Set here and not in run(), so a stop() that comes before run() begins is not undone.
        m_bRunning = true;
        m_sLogcatTag = "media_player";
        m_cAudioTrack = null;
        m_sLastError = "";
    }

    /**
     * Sizes, builds and starts a track for the given stream type, then sends an init statistics
     * record on success and failure alike; returns true only if play() succeeded. After a focus
     * request, a failed init releases the track and abandons focus, leaving a clean state for
     * run() to retry with another stream type.
     */
    private boolean initPlayer(int iStreamType)
    {
        // set the priority of the thread that plays the audio, to urgent audio
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        int iAudiotrackBufferSize;
        int iBufferSize;

        // ---- AUDIO OUTPUT SETTINGS -----------------------------------------------

        // Retrieve the minimum buffer size for the current options
        iAudiotrackBufferSize = android.media.AudioTrack.getMinBufferSize(m_iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // one frame holds 20 ms of samples
        m_iSamplesPerFrame = m_iSampleFreq / 50;

        boolean bAudioInitOK;
        bAudioInitOK = false;

        // The platform minimum is in bytes, and negative AudioTrack error codes fall below the 320
        // floor. Halving turns bytes into 16-bit samples, so iBufferSize counts samples from here
        // on and is doubled back to bytes for the track. Example at 8000 Hz with a 1024-byte
        // minimum: 512 samples, (512 + 160) / 160 * 160 = 640, below the 120 ms floor of 960, so
        // 960 samples and a 1920-byte track are used. Adding a whole frame before dividing means
        // an exact multiple still gains one frame.
        if (iAudiotrackBufferSize >= 320)
        {
            // half the platform minimum, rounded up to whole frames, but at least 120 ms
            iBufferSize = ((iAudiotrackBufferSize >> 1) + m_iSamplesPerFrame) / m_iSamplesPerFrame * m_iSamplesPerFrame;
            if (iBufferSize < (m_iSampleFreq * 120 / 1000))
            {
                iBufferSize = (m_iSampleFreq * 120 / 1000);
            }
            // The millisecond figure divides samples by the rate, e.g. 960 * 1000 / 8000 = 120.
            AppLogger.debug(m_sLogcatTag, "<<+++ Speakerbuffersize @" + m_iSampleFreq + " Hz = " + iBufferSize + " bytes " + (iBufferSize * 1000 / m_iSampleFreq) + " ms +++>>");
            bAudioInitOK = true;
        }
        else
        {
            if (iAudiotrackBufferSize == AudioTrack.ERROR_BAD_VALUE)
            {
                m_sLastError = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
            }
            else if (iAudiotrackBufferSize == AudioTrack.ERROR)
            {
                m_sLastError = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
            }
            else
            {
                m_sLastError = "[Player] ERROR: Buffer size too small, size: " + iAudiotrackBufferSize;
                AppLogger.warning(m_sLogcatTag, m_sLastError);
            }
            // On this path no focus is requested and no track is built; iBufferSize keeps the raw
            // value, which may be an error code, and the statistics still report it doubled.
            iBufferSize = iAudiotrackBufferSize;
            bAudioInitOK = false;
        }
        
        // The lock is held across focus, track creation, start and any release here, so stop()'s
        // teardown, which takes the same lock, cannot act on a half-built track.
        CLock.getInstance().myLock();

        if (bAudioInitOK)
        {
            //get the AudioFocus for the stream
            if (AudioFocusManager.getInstance().requestAudioFocus(iStreamType) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                m_sLastError = "[Player] ERROR: Request AudioFocus ["+iStreamType+"] NOT GRANTED!";
                AppLogger.severe(m_sLogcatTag, "[" + SpeakerThread.class.getName() + ".Speaker()] " + m_sLastError);
                bAudioInitOK = false;
            }

            if (bAudioInitOK && m_bRunning)
            {
                // AudioTrack takes its buffer size in bytes, two per 16-bit sample.
                int iTrackBufferSize = iBufferSize << 1;

                try
                {
                    m_cAudioTrack = new AudioTrack(iStreamType, m_iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iTrackBufferSize, AudioTrack.MODE_STREAM);
                    // The constructor can return without throwing yet leave the track
                    // uninitialized; that case is caught here, and the failure branch below
                    // releases the object.
                    if (m_cAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                    {
                        m_sLastError = "[Player] ERROR: Could not initialize the AudioTrack using: " + iStreamType + ", iSampleFreq = " + m_iSampleFreq + ", iBufferSize = " + iTrackBufferSize + " (iAndroidMinBufferSize: " + iAudiotrackBufferSize + ") , Reason: AudioTrack.STATE_UNINITIALIZED [" + m_cAudioTrack.getState() + "]";
                        bAudioInitOK = false;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    m_sLastError = "[Player] ERROR: Could not initialize the AudioTrack using: " + iStreamType + ", iSampleFreq = " + m_iSampleFreq + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAudiotrackBufferSize + ") , Reason: " + e.toString();
                    bAudioInitOK = false;
                }
            }
            else if (bAudioInitOK)
            {
                m_sLastError = "[Player] ERROR: AudioTrack already stopped before initialising, due to an error";
                bAudioInitOK = false;
            }

            if (bAudioInitOK)
            {
                AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);

                // setVolume exists from API level 21; older levels use setStereoVolume with the
                // same gain on both channels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> call setVolumeLvl21()");
                    setVolumeForApi21();
                }
                else
                {
                    AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> call setVolumeLvl3()");
                    setVolumeLegacy();
                }

                AudioFocusManager.getInstance().activateStream(iStreamType);
                // ---- END AUDIO OUTPUT SETTINGS -----------------------------------------------

                try
                {
                    m_cAudioTrack.play();
                }
                catch (IllegalStateException e)
                {
                    bAudioInitOK = false;
                    m_sLastError = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();

                    // play() failed on a built track, so it is released and focus abandoned here,
                    // because the failure branch below is not taken on this path.
                    m_cAudioTrack.release();
                    m_cAudioTrack = null;

                    AudioFocusManager.getInstance().abandonAudioFocus();
                }
            }
            else
            {
                // Releases a track that was built but failed its state check, and abandons focus
                // even when the focus request itself was refused.
                AppLogger.severe(m_sLogcatTag, "[" + SpeakerThread.class.getName() + ".InitPlayer()] " + m_sLastError);

                if (m_cAudioTrack != null)
                {
                    m_cAudioTrack.release();
                    m_cAudioTrack = null;
                }

                AudioFocusManager.getInstance().abandonAudioFocus();
            }
        }

        // The statistics record is built and sent under a separate hold of the lock, after the
        // audio work is done.
        CLock.getInstance().myUnlock();
        CLock.getInstance().myLock();

        KeyValueDataMessageBuilder cStatBuilder;
        cStatBuilder = KeyValueDataMessageBuilder.Create(m_cContext.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));

        cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
        cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_StreamType), iStreamType);
        cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), m_iSampleFreq);
        cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), m_iSamplesPerFrame);
        // Reported in bytes, twice the sample count.
        cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iBufferSize << 1);
        if (bAudioInitOK)
        {
            cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_Result), "[Player] Initialization successful");
        }
        else
        {
            cStatBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_Result), m_sLastError);
        }

        cStatBuilder.Send();
        cStatBuilder.Release();

        CLock.getInstance().myUnlock();
        
        return bAudioInitOK;
    }

    /**
     * Feeds the started track until the running flag clears, a write comes up short or an error
     * occurs. Each pass pulls one frame from Media, writes it, waits out the rest of a 20 ms slot,
     * then compares samples written against the playback head to top up or slow down. Returns true
     * only for a write error code or a failed head query.
     */
    private boolean playLoop()
    {
        AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");

        boolean bError;
        bError = false;
        
        int iNumWrote;
        short[] arrCaptureBuffer;

        int iPlaybackHeadPosition;
        int iLastPlaybackHeadPosition;

        System.gc();
        // One frame-sized buffer is reused for every pull and write; it is allocated after a GC
        // request, before the timed part starts.
        arrCaptureBuffer = new short[m_iSamplesPerFrame];

        // prebuffer to catch backlog
        for (int i = 0; i < 5; i++)
        {
            // These five frames are overwritten each time and never written to the track, so they
            // only drain up to 100 ms of backlog from Media before timing begins.
            if (m_bRunning)
            {
                CLock.getInstance().myLock();
                Media.getInstance().GetSamplesForPlayer(m_iSamplesPerFrame, arrCaptureBuffer);
                CLock.getInstance().myUnlock();
            }
        }

        // iTotalWrote and iTotalPlayed count samples since the loop began; their difference is how
        // far the track is ahead of its playback head.
        iNumWrote = 0;
        iLastPlaybackHeadPosition = 0;
        long iTotalWrote = 0;
        long iTotalPlayed = 0;

        long iLoopStart;
        long iLastLoopStart;

        // the loop runs at 50 Hz, 20 ms per iteration
        iLastLoopStart = 0;

        while (!bError && m_bRunning)
        {
            CLock.getInstance().myLock();
            Media.getInstance().GetSamplesForPlayer(m_iSamplesPerFrame, arrCaptureBuffer);
            CLock.getInstance().myUnlock();

            // Checked again because the flag may have been cleared while GetSamplesForPlayer ran.
            if (m_bRunning)
            {
                // stop()'s teardown releases and nulls the track under the same lock.
                CLock.getInstance().myLock();
                if (m_cAudioTrack == null || m_cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                {
                    iNumWrote = 0;
                    AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "]Not playing anymore -> stop");
                }
                else
                    iNumWrote = m_cAudioTrack.write(arrCaptureBuffer, 0, m_iSamplesPerFrame);
                CLock.getInstance().myUnlock();

                // Anything other than a full frame ends the loop. Only the three error codes set
                // bError, so a stopped or missing track, or a short write, makes playLoop return
                // false, and run() then releases the track only if the running flag was cleared.
                if (iNumWrote != m_iSamplesPerFrame)
                {
                    if (iNumWrote == AudioTrack.ERROR_INVALID_OPERATION)
                    {
                        m_sLastError = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                        bError = true;
                    }
                    else if (iNumWrote == AudioTrack.ERROR_BAD_VALUE)
                    {
                        m_sLastError = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                        bError = true;
                    }
                    else if (iNumWrote == AudioTrack.ERROR_DEAD_OBJECT)
                    {
                        m_sLastError = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                        bError = true;
                    }
                    else
                    {
                        // A zero from a missing or stopped track lands here too, without setting
                        // bError.
                        m_sLastError = "[Player] ERROR: No bytes are written?";
                    }

                    AppLogger.warning(m_sLogcatTag, "AudioTrack.write -> " + m_sLastError);

                    break;
                }

                if (iNumWrote > 0)
                {
                    iTotalWrote += iNumWrote;
                }
            }

            // iLoopStart is this pass's slot start and iLastLoopStart the previous one. On the
            // first pass iLastLoopStart is 0, so the sleep time is hugely negative and the first
            // frame goes out without waiting.
            iLoopStart = System.currentTimeMillis();
            long iSleepTime; //n milliseconds to sleep.

            iSleepTime = (20 - (iLoopStart - iLastLoopStart));

            //Sleep until it is time to write next block
            if (!bError && iSleepTime > 0)
            {
                try
                {
                    // An interrupt ends the sleep early and is ignored; the loop keeps running.
                    Thread.sleep(iSleepTime);
                }
                catch (InterruptedException e)
                {
                }

                long iSleptThisTime;
                iSleptThisTime = 0;

                //Fixing so it can't over/under sleep
                if (iSleptThisTime < iSleepTime)
                {
                    // With iSleptThisTime at 0 the whole sleep time is added, so iLoopStart
                    // becomes iLastLoopStart + 20, the planned slot rather than the wake-up time;
                    // e.g. previous 1000, now 1007, sleep 13, iLoopStart 1020. A late pass sleeps
                    // not at all and keeps the current clock, restarting the schedule from now.
                    iLoopStart += (iSleepTime - iSleptThisTime);
                }
                else
                {
                    iLoopStart -= (iSleptThisTime - iSleepTime);
                }
            }

            //speaker checks
            if (!bError)
            {
                // Under the lock, a set running flag means that stop()'s teardown has not released
                // the track yet.
                CLock.getInstance().myLock();
                if (m_bRunning)
                    try
                    {
                        iPlaybackHeadPosition = m_cAudioTrack.getPlaybackHeadPosition();
                    }
                    catch (IllegalStateException e)
                    {
                        // The last known position is kept, so the block below is skipped and the
                        // loop ends with bError set.
                        iPlaybackHeadPosition = iLastPlaybackHeadPosition;
                        m_sLastError = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
                        AppLogger.warning(m_sLogcatTag, m_sLastError);
                        bError = true;
                    }
                else
                    iPlaybackHeadPosition = iLastPlaybackHeadPosition;
                CLock.getInstance().myUnlock();

                // Buffering is reassessed only when the head has moved; a stalled head skips both
                // top-up and the slow-down wait.
                if (!bError && iPlaybackHeadPosition != iLastPlaybackHeadPosition)
                {
                    iTotalPlayed += iPlaybackHeadPosition - iLastPlaybackHeadPosition;

                    // samples written but not yet played
                    long iSamplesAhead = iTotalWrote - iTotalPlayed;

                    // Integer division counts whole frames: at 160 samples per frame, 500 ahead
                    // gives 3 frames, so 2 more are written. At 0 ahead the track has drained,
                    // which is reported to Media before 5 frames are written.
                    if (iSamplesAhead / m_iSamplesPerFrame < 5)
                    {
                        // fewer than 5 frames buffered, top up the speaker
                        int iSpeakerNeedsXMore;

                        iSpeakerNeedsXMore = 5 - (int) (iSamplesAhead / m_iSamplesPerFrame);
                        if (m_bRunning && iSamplesAhead == 0)
                        {
                            AppLogger.warning(m_sLogcatTag, "<* Speaker played empty detected *>" + ((float) iSamplesAhead) / m_iSamplesPerFrame + " frames ahead PlayPos =" + iPlaybackHeadPosition);
                            CLock.getInstance().myLock();
                            Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                            CLock.getInstance().myUnlock();
                        }

                        // Each top-up frame repeats the main write path. A short write here breaks
                        // only this for loop; the outer loop goes on unless an error code set
                        // bError, and its next main write then ends it.
                        for (int iShort = 0; iShort < iSpeakerNeedsXMore; iShort++)
                        {
                            if (m_bRunning)
                            {
                                CLock.getInstance().myLock();
                                Media.getInstance().GetSamplesForPlayer(m_iSamplesPerFrame, arrCaptureBuffer);
                                CLock.getInstance().myUnlock();
                            }

                            if (m_bRunning)
                            {
                                CLock.getInstance().myLock();
                                if (m_cAudioTrack == null || m_cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                                {
                                    iNumWrote = 0;
                                    AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "]Not playing anymore -> stop");
                                }
                                else
                                    iNumWrote = m_cAudioTrack.write(arrCaptureBuffer, 0, m_iSamplesPerFrame);
                                CLock.getInstance().myUnlock();

                                if (iNumWrote != m_iSamplesPerFrame)
                                {
                                    if (iNumWrote == AudioTrack.ERROR_INVALID_OPERATION)
                                    {
                                        m_sLastError = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                                        bError = true;
                                    }
                                    else if (iNumWrote == AudioTrack.ERROR_BAD_VALUE)
                                    {
                                        m_sLastError = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                                        bError = true;
                                    }
                                    else if (iNumWrote == AudioTrack.ERROR_DEAD_OBJECT)
                                    {
                                        m_sLastError = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                                        bError = true;
                                    }
                                    else
                                    {
                                        m_sLastError = "[Player] ERROR: No bytes are written?";
                                    }

                                    AppLogger.warning(m_sLogcatTag, "AudioTrack.write -> " + m_sLastError);

                                    break;
                                }

                                if (iNumWrote > 0)
                                {
                                    iTotalWrote += iNumWrote;
                                }
                            }
                        }
                    }

                    // more than 7 frames buffered: wait out the rest of this 20 ms slot
                    if (!bError && iSamplesAhead > m_iSamplesPerFrame * 7 && m_bRunning)
                    {
                        // iSamplesAhead was measured before the top-up; at 160 samples per frame
                        // this wait starts above 1120. It runs to 20 ms past iLoopStart and moves
                        // iLoopStart there, which becomes iLastLoopStart, so the next pass sleeps
                        // a further slot: about one frame per 40 ms until the backlog falls.
                        long iNow;
                        iNow = System.currentTimeMillis();

                        long iSleepForSomeTime;
                        iSleepForSomeTime = 20 - (iNow - iLoopStart);
                        if (iSleepForSomeTime > 0)
                        {
                            try
                            {
                                Thread.sleep(iSleepForSomeTime);
                            }
                            catch (InterruptedException e)
                            {
                            }

                            iNow += iSleepForSomeTime;
                        }

                        iLoopStart = iNow;
                    }

                    // Updated only when the head moved, so the next movement is counted in full.
                    iLastPlaybackHeadPosition = iPlaybackHeadPosition;
                }
            }

            iLastLoopStart = iLoopStart;
        }

        AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> not running anymore, stopped.");
        return bError;
    }

    /**
     * Sets full gain (1.0) on the track; a failure is only logged and does not fail init.
     */
    private void setVolumeForApi21()
    {
        float fVol = 1;

        AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(fVol));

        if (m_cAudioTrack != null)
        {
            int iSetVolumeRet = m_cAudioTrack.setVolume(fVol);
            if (iSetVolumeRet == AudioTrack.ERROR_INVALID_OPERATION)
            {
                AppLogger.error(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
            }
        }
    }

    /**
     * The same full gain for API levels below 21, set on both channels.
     */
    private void setVolumeLegacy()
    {
        float fVol = 1;

        AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > setVolumeLvl3() -> call setStereoVolume() to: " + Float.toString(fVol));
        if (m_cAudioTrack != null)
        {
            int iSetStereoVolumeRet = m_cAudioTrack.setStereoVolume(fVol, fVol);

            if (iSetStereoVolumeRet == AudioTrack.ERROR_INVALID_OPERATION)
            {
                AppLogger.error(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> setVolumeLvl3 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
            }
        }
    }

    /**
     * Returns at once. With a track present, the flag is cleared on a new thread, not before
     * stop() returns; that thread then waits for CLock, so it cannot release the track during a
     * locked write or head query, and playLoop sees the cleared flag or a null or stopped track at
     * its next check.
     */
    public void stop()
    {
        AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Stop() AudioTrack (SPEAKER) (" + m_cAudioTrack + ")");

        if (m_cAudioTrack != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_bRunning = false;
                    CLock.getInstance().myLock();
                    try
                    {
                        if (m_cAudioTrack != null)
                        {
                            AppLogger.debug(m_sLogcatTag, "[" + this.getClass().getName() + "] > Stop() - Flushing");
                            if (m_cAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                // Pause and flush discard queued audio, so stop() ends playback
                                // now instead of playing out the buffer; the loop then polls every
                                // 5 ms, still holding CLock, until the state leaves PLAYING.
                                m_cAudioTrack.pause();
                                m_cAudioTrack.flush();
                                m_cAudioTrack.stop();

                                //Make this wait until it has fully stopped.
                                AppLogger.debug(m_sLogcatTag, "[" + this.getClass().getName() + "] > Stop() - Waiting");
                                while (m_cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                {
                                    SystemClock.sleep(5);
                                }
                            }

                            AppLogger.debug(m_sLogcatTag, "[" + this.getClass().getName() + "] > Stop() - Releasing");
                            // Released even when the track never reached STATE_INITIALIZED.
                            m_cAudioTrack.release();
                            m_cAudioTrack = null;

                            AppLogger.debug(m_sLogcatTag, "[" + this.getClass().getName() + "] > Stop() - Stopped");
                        }
                    }
                    catch (Throwable e)
                    {
                        // On any failure during teardown the track is still released and set to
                        // null.
                        AppLogger.severe(m_sLogcatTag, "[" + this.getClass().getName() + "] > Exception while stopping player: " + e.toString());

                        CrashLogger.log(this.getClass().getName() + ".run() > Exception while stopping player: " + e.toString());

                        if (m_cAudioTrack != null)
                        {
                            m_cAudioTrack.release();
                            m_cAudioTrack = null;
                        }
                    }
                    CLock.getInstance().myUnlock();
                }
            }).start();
        }
        else
        {
            // With no track, only the flag is cleared. An initPlayer still in progress then sees
            // it at its running check and fails, or, past that check, leaves its track to run().
            m_bRunning = false;
            AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + m_cAudioTrack);
        }
    }

    @Override
    public void run()
    {
        // Sets the per-thread tag before any logging, including initPlayer's.
        m_sLogcatTag = "media_player [" + Thread.currentThread().getId() + "] ";

        // true when the AudioTrack has to be cleaned up afterwards
        boolean bDoCleanup;
        bDoCleanup = true;
        m_sLastError = "";

        AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > run() - Start the Speaker thread");

        try
        {
            //bDoCleanup = true if error detected
            if (initPlayer(AudioManager.STREAM_VOICE_CALL))
            {
                // playLoop returns true only when a write error or a failed head query ended it. A
                // normal stop leaves the track for stop(), or for the end of run(), to release.
                bDoCleanup = playLoop();
            }
            else if (initPlayer(AudioManager.STREAM_MUSIC))
            {
                bDoCleanup = playLoop();
            }
            else
            {
                //initPlayer already cleaned up the error.
                //leave bDoCleanup to true -> this will only reset the running flag as well.
                m_bRunning = false;
            }
        }
        catch (Throwable e)
        {
            // bDoCleanup is still true here, because the exception skipped its assignment, so the
            // track is released below.
            AppLogger.error(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > run() Exception occured in Speaker thread: " + e.toString());

            // getMessage may return null, which is then the error passed to the listener.
            if (m_sLastError.isEmpty())
                m_sLastError = e.getMessage();

            m_bRunning = false;
        }

        // Runs after both init attempts failed, after a playLoop error, or after an exception.
        if (bDoCleanup)
        {
            AppLogger.error(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > run() Error occured, cleanup AudioTrack, error: " + m_sLastError);
            if (m_cAudioTrack != null)
            {
                m_cAudioTrack.release();
                m_cAudioTrack = null;
            }
        }

        // The final release and the listener call run under CLock, so the listener is called while
        // the lock is held.
        CLock.getInstance().myLock();
        // A stop() that came while initPlayer was building the track found none to release.
        if (!m_bRunning && m_cAudioTrack != null)
        {
            m_cAudioTrack.release();
            m_cAudioTrack = null;
        }
        if (m_cListener != null)
        {
            AppLogger.debug(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > run(), SpeakerThread is STOPPED!!");
            // True means init failure, a playback error or an exception; false means the loop
            // ended without an error code.
            m_cListener.onSpeakerStopped(bDoCleanup, m_sLastError);
        }
        else
        {
            AppLogger.error(m_sLogcatTag, "[" + SpeakerThread.class.getName() + "] > run(), No interface speaker stopped!!");
        }

        CLock.getInstance().myUnlock();
    }
}
