/*
 * Wraps a native media player whose handle is created in the constructor and released in finalize.
 * Loading a source, seeking, pausing and resuming run on AsyncTask background threads, and their
 * results go to one listener on the UI thread; once stop() has set m_stop_time, those results and
 * time updates are dropped. Callbacks onUpdateTime and onFFNetworkEvents copy their arguments into
 * fields and post runnables to the activity's UI thread, and those runnables read the fields when
 * they run, so they report the latest values rather than the posted ones. A network event can
 * start a timer that keeps re-seeking to the current position until a time update or stop()
 * cancels it; while it runs, start() and pause() do nothing. Decoder settings and the playback
 * rate go through a numbered command channel that replies with strings.
 */
package kr.co.ixtevio.zoneplayer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Zoneplayer
{

    /**
     * No Java method here reads or writes this handle.
     */
    private long mNativePlayer;
    private final Activity activity;
	final long AV_TIME_BASE = 1000000;
	/**
	 * Every conversion divides by this double, so fractions survive until a later cast, e.g.
	 * 2,500,000 µs / 1,000,000.0 = 2.5.
	 */
	final double AV_TIME_BASE_DOUBLE = 1000000.0;

    
    /**
     * Sentinel stream indices for setDataSourceNative: SetDataSourceTask turns any null index into
     * UNKNOWN_STREAM, and the one-argument setDataSource passes NO_STREAM for subtitles.
     */
    public static final int UNKNOWN_STREAM = -1;
    public static final int NO_STREAM = -2;
    /**
     * Posted by onFFNetworkEvents; it reads the three event fields when it runs, so a newer event
     * stored before then replaces the one reported.
     */
    private Runnable FFNetworkEventsRunnable = new Runnable() {
        @Override
        public void run() {
        	try {
	            // Event 0/1800 starts the reconnect timer: first re-seek after 1 s, then every 15
	            // s until the next time update or stop() cancels it. It is installed before the
	            // listener is told, so a missing or failing listener does not stop it.
	            if(mEventsCommand == 0&& mEventsParam1 == 1800)
	            {
	            	InstallTCPErrorReconnectTimerTimer(1000, 15000);
	            }
        		mpegListener.onFFNetworkEvents(mEventsCommand, mEventsParam1, mEventsParam2);
        	} catch (Exception e) {
			}
        }
    };

    static {
        // Runs once at class initialisation, before the constructor's initNative call; the FFmpeg
        // library is loaded before the player library.
        NativeTester.loadFFmpegLibrary();
        NativeTester.loadZoneplayerLibrary();
    }

    
	/**
	 * Last network event, written by onFFNetworkEvents and updateTimeRunnable and read by
	 * FFNetworkEventsRunnable.
	 */
	private long mEventsCommand;
    private long mEventsParam1;
    private long mEventsParam2;
    /**
     * Reports position and duration in whole seconds, e.g. 65,400,000 µs becomes 65.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
        	try {
        		if( mpegListener == null )
        			return;
        		// Updates already queued on the UI thread when stop() ran are ignored here.
        		if( m_stop_time != 0 )
        			return;
        		mpegListener.onFFUpdateTime((int)(mCurrentTimeUs/AV_TIME_BASE_DOUBLE), (int)(mVideoDurationUs/AV_TIME_BASE_DOUBLE), mIsFinished);
				// The first time update during a reconnect ends it: the timer is cancelled and the
				// flag cleared before the listener gets event 0/2800, so IsNetworkError is already
				// false inside that callback.
				if(mbTCPErrorReconnect == true)
				{
					UnInstallTCPErrorReconnectTimerTimer();
					mEventsCommand = 0;
					mEventsParam1 = 2800;
					mEventsParam2 = 0;
					mpegListener.onFFNetworkEvents(mEventsCommand, mEventsParam1, mEventsParam2);
				}	
			} catch (Exception e) {
			}
        }
    };
 
	/**
	 * Wall-clock milliseconds when stop() ran; 0 means not stopped. No method here sets it back to
	 * 0, so once stopped, time updates and task results stay dropped.
	 */
	public long m_stop_time;
    /**
     * The activity is kept to post runnables to its UI thread. Construction either gets 0 from
     * initNative or throws with the error code.
     */
    public Zoneplayer(Activity activity) {

        this.activity = activity;	
        int error = initNative();
        if (error != 0)
            throw new RuntimeException(String.format("Could not initialize player: %d", error));
    }

    /**
     * The reconnect timer is cancelled first so no further scheduled seeks follow the native
     * release.
     */
    protected void finalize() throws Throwable {
    	UnInstallTCPErrorReconnectTimerTimer();
        deallocNative();
        super.finalize();
    }
    /**
     * True from InstallTCPErrorReconnectTimerTimer until the timer is uninstalled; start() and
     * pause() return early while it holds.
     */
    public boolean IsNetworkError()
    {
    		return mbTCPErrorReconnect;
    }
    /**
     * Replaces any running timer, sets the flag and schedules a seek after delay ms, then every
     * period ms. The uninstall call nulls the task, so the null check always builds a new one, and
     * a cancelled Timer cannot be rescheduled, hence a new Timer each time.
     */
    void InstallTCPErrorReconnectTimerTimer(int delay, int period)
    {
    	UnInstallTCPErrorReconnectTimerTimer();
    	mbTCPErrorReconnect = true;
    	if( mTCPErrorReconnectTimerTask == null)
    	{
    		 mTCPErrorReconnectTimerTask = new TimerTask()
    		 {					
				@Override
				public void run() {
					// Runs on the Timer's thread and reads the position at each run; microseconds
					// / 1000 gives the milliseconds seekTo takes, e.g. 42,000,000 → 42,000.
					seekTo(mCurrentTimeUs/1000);
				}
			};
    	}
    	mTCPErrorReconnectTimerTimer = new Timer();
    	mTCPErrorReconnectTimerTimer.schedule(mTCPErrorReconnectTimerTask, delay, period);
    	
    }
    /**
     * With no timer installed it only clears the task and the flag.
     */
    void UnInstallTCPErrorReconnectTimerTimer()
    {
    	if(mTCPErrorReconnectTimerTimer != null)
    	{
    		mTCPErrorReconnectTimerTimer.cancel();
    		mTCPErrorReconnectTimerTimer = null;
    	}
    	mTCPErrorReconnectTimerTask = null;
    	mbTCPErrorReconnect = false;
    }
    
    public void setDisplay(SurfaceHolder surfaceHolder) {
        render(surfaceHolder.getSurface());
    }

    /**
     * getStreamsInfo returns whatever this stored; SetDataSourceTask reads it right after a
     * successful setDataSourceNative.
     */
    private void setStreamsInfo(ZoneplayerStreamInfo[] streams) {
        mStreamsInfos = streams;
    }
    protected ZoneplayerStreamInfo[] getStreamsInfo() {
        return mStreamsInfos;
    }

    /**
     * The stop time is recorded first so queued updates and task results are dropped; then the
     * native stop runs on the calling thread and the listener is told directly.
     */
    public void stop() {
        m_stop_time = System.currentTimeMillis();
        // Time updates are dropped from here on, so a running reconnect timer would never be
        // cancelled by one and would keep seeking the stopped player.
        UnInstallTCPErrorReconnectTimerTimer();
    	stopNative();
    	try {
    		if(mpegListener != null)
    			mpegListener.onFFStop();
		} catch (Exception e) {
		}

    }



    public long getCurrentPosition() {
		// The cast binds before the multiply, so the result is whole seconds in milliseconds:
		// 2,500,000 µs → (long)2.5 = 2 → 2000.
		return (long) (mCurrentTimeUs/AV_TIME_BASE_DOUBLE)*1000;
    }

    /**
     * Same whole-second truncation as getCurrentPosition.
     */
    public long getDuration() {
		return (long) (mVideoDurationUs/AV_TIME_BASE_DOUBLE)*1000;
    }

    public boolean isPlaying() {
        int result = isPlayingNative();
        return result != 0;
    }

    public int width() {
        return widthNative();
    }

    public int height() {
        return heightNative();
    }

    /**
     * The native pause runs on a background thread and onFFPause receives null or the
     * NotPlayingException.
     */
    public void pause() {
    	if(IsNetworkError() == true)
    		return;
        PauseTask task = new PauseTask(this);
        task.execute();
    }

    /**
     * Takes milliseconds and passes microseconds: 1,500 → 1,500,000,000.0 → cast → /1000 =
     * 1,500,000. Unlike start() and pause(), it is not blocked by the reconnect flag, and the
     * reconnect timer calls it.
     */
    public void seekTo(long i) {
        SeekTask task = new SeekTask(this);
        task.execute((long) (i*AV_TIME_BASE_DOUBLE)/1000);
    }

    /**
     * Resumes through ResumeTask; onFFResume receives null or the NotPlayingException.
     */
    public void start() {
    	if(IsNetworkError() == true)
    		return;
        ResumeTask task = new ResumeTask(this);
        task.execute();
    }

    /**
     * Command 101 with ParamNo 0 reads the flag as text; an empty reply counts as off and any
     * nonzero integer as on. A non-numeric reply makes parseInt throw NumberFormatException.
     */
    protected boolean GetHWCodecUse()
    {
        String GetFlag = CommandNative(101,0,0,0,"","","");
        if(GetFlag.equals(""))
        	GetFlag = "0";
        int nResult = Integer.parseInt(GetFlag);
        if( nResult != 0)
        	return true;
        return false;
    }
    /**
     * ParamNo 1 writes the flag, sent as 1 or 0 in Param1.
     */
    protected void SetHWCodecUse(boolean bInUse)
    {
        CommandNative(101,1,(bInUse == true)? 1:0,0,"","","");
    }
    /**
     * Same read pattern as GetHWCodecUse, with command 118.
     */
    protected boolean GetOpenEGLUse()
    {
        String GetFlag = CommandNative(118,0,0,0,"","","");
        if(GetFlag.equals(""))
        	GetFlag = "0";
        int nResult = Integer.parseInt(GetFlag);
        if( nResult != 0)
        	return true;
        return false;
    }
    protected void SetOpenGLUse(boolean bInUse)
    {
        CommandNative(118,1,(bInUse == true)? 1:0,0,"","","");
    }

    /**
     * Same read pattern as GetHWCodecUse, with command 102.
     */
    protected boolean GetSWCodecFastMode()
    {
        String GetFlag = CommandNative(102,0,0,0,"","","");
        if(GetFlag.equals(""))
        	GetFlag = "0";
        int nResult = Integer.parseInt(GetFlag);
        if( nResult != 0)
        	return true;
        return false;
    }

    protected void SetSWCodecFastMode(boolean bFastMode)
    {
        CommandNative(102,1,(bFastMode == true)? 1:0,0,"","","");
    }
    /**
     * Command 100 replies with the rate as text; an empty reply is taken as 1.0, and non-numeric
     * text makes parseDouble throw.
     */
    public double  GetRate()
    {
        String strRate = CommandNative(100, 0, 0, 0, "", "", "");
        if(strRate.equals(""))
        	strRate = "1.0";
        return Double.parseDouble(strRate);

    }

    /**
     * The rate travels as its decimal string in the first string parameter, e.g. 1.5 → "1.5".
     */
    public void SetRate(double dRate)
    {
        CommandNative(100, 1, 0, 0, String.valueOf(dRate),"","");
    }

    /**
     * Forwards all seven arguments unchanged to CommandNative.
     */
    public String  Command(long lCmd, long lParam1, long lParam2, long lParam3, String strParam6, String strParam7, String strParam8)
    {
        return CommandNative(lCmd,lParam1,lParam2,lParam3, strParam6,strParam7, strParam8);
    }
    private RenderedFrame mRenderedFrame = new RenderedFrame();

    /**
     * Allocates a 32-bit ARGB bitmap and records its size in mRenderedFrame; the bitmap is
     * returned, not stored there.
     */
    private Bitmap prepareFrame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mRenderedFrame.height = height;
        mRenderedFrame.width = width;
        return frame;
    }
    /**
     * Microseconds, written by onUpdateTime; setDataSource resets the position to 0. Both are read
     * on the UI thread and the position also on the Timer thread.
     */
    private long mCurrentTimeUs;
    private long mVideoDurationUs;
    private ZoneplayerListener mpegListener = null;
    private ZoneplayerStreamInfo[] mStreamsInfos = null;
    private boolean mIsFinished = false;
    private TimerTask mTCPErrorReconnectTimerTask = null;
    private Timer mTCPErrorReconnectTimerTimer = null;
    public boolean mbTCPErrorReconnect = false;
    /**
     * The values are stored even after stop(), so getCurrentPosition keeps following them, but the
     * UI runnable is posted only while m_stop_time is 0.
     */
    private void onUpdateTime(long value, long value2, boolean isFinished) {
        mCurrentTimeUs = value;
        mVideoDurationUs = value2;
        mIsFinished = isFinished;
        if(m_stop_time != 0)
        	return;
        try {
        	activity.runOnUiThread(updateTimeRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Unlike onUpdateTime, it posts without checking m_stop_time.
     */
    private void onFFNetworkEvents(int nCommand, int nParam1, int nParam2) {
    	   mEventsCommand = nCommand;
    	   mEventsParam1 = nParam1;
    	   mEventsParam2 = nParam2;
    	   try {
    		   	activity.runOnUiThread(FFNetworkEventsRunnable);
		} catch (Exception e) {
		}
    }
    /**
     * Only logs the command number at verbose level.
     */
    private void onEvents(long cmd, long param1, long param2, long param3) {
        Log.v ("ZONEPLAYER", "onEvents : cmd=" + cmd );
    }

    /**
     * Channel counts of 1 to 6 and 8 get their own masks; any other count, including 0 and 7, uses
     * stereo. When even mono is rejected, the IllegalArgumentException reaches the caller.
     */
    private AudioTrack prepareAudioTrack(int sampleRate, int numChannels) {
        while (true) {
            int channelConfig;
            if (numChannels == 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            } else if (numChannels == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else if (numChannels == 3) {
                channelConfig = AudioFormat.CHANNEL_OUT_FRONT_LEFT |
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            } else if (numChannels == 4) {
                channelConfig = AudioFormat.CHANNEL_OUT_FRONT_LEFT |
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT |
                        AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            } else if (numChannels == 5) {
                channelConfig = AudioFormat.CHANNEL_OUT_FRONT_LEFT |
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT |
                        AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            } else if (numChannels == 6) {
                channelConfig = AudioFormat.CHANNEL_OUT_FRONT_LEFT |
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT |
                        AudioFormat.CHANNEL_OUT_BACK_RIGHT |
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
            } else if (numChannels == 8) {
                channelConfig = AudioFormat.CHANNEL_OUT_FRONT_LEFT |
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER |
                        AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT |
                        AudioFormat.CHANNEL_OUT_BACK_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER |
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }


            try {
                // For an unsupported configuration getMinBufferSize returns a negative error code,
                // and passing that size on makes the constructor throw IllegalArgumentException,
                // which leads to the fallback.
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException iae) {
                // fall back to fewer channels: multichannel -> stereo -> mono
                if (numChannels > 2) {
                    numChannels = 2;
                } else if (numChannels > 1) {
                    numChannels = 1;
                } else {
                    throw iae;
                }
            }
        }
    }

    /**
     * Same effect as setMpegListener.
     */
    private void setVideoListener(ZoneplayerListener mpegListener)
    {
    	setMpegListener(mpegListener);
    }

    /**
     * Holds either an error with null streams or the stream list with a null error.
     */
    private static class SetDataSourceTaskResult {
        ZoneplayerError error;
        ZoneplayerStreamInfo[] streams;
    }
    /**
     * Expects six params in order: path, headers map, video, audio and subtitle indices, then a
     * Context; a different order makes the casts throw ClassCastException.
     */
    private static class SetDataSourceTask extends AsyncTask<Object, Void, SetDataSourceTaskResult> {
        private final Zoneplayer player;

        public SetDataSourceTask(Zoneplayer player) {
            this.player = player;
        }

        @Override
        protected SetDataSourceTaskResult doInBackground(Object... params) {
            String path = (String) params[0];
            Map<String, String> headers = (Map<String, String>) params[1];
            Integer videoStream = (Integer) params[2];
            Integer audioStream = (Integer) params[3];
            Integer subtitleStream = (Integer) params[4];
            Context ctx = (Context)params[5];
            
            
            // Ints passed by setDataSource are boxed and never null there, so this default matters
            // only for direct callers passing null.
            int videoStreamInt = UNKNOWN_STREAM;
            if (videoStream != null) videoStreamInt = videoStream;
            int audioStreamInt = UNKNOWN_STREAM;
            if (audioStream != null) audioStreamInt = audioStream;
            int subtitleStreamInt = UNKNOWN_STREAM;
            if (subtitleStream != null) subtitleStreamInt = subtitleStream;

            int error = player.setDataSourceNative(path, headers, videoStreamInt, audioStreamInt, subtitleStreamInt);

            SetDataSourceTaskResult result = new SetDataSourceTaskResult();

            // Negative native results are errors; zero or positive means loaded.
            if (error < 0) {
                result.error = new ZoneplayerError(error);
                result.streams = null;
            } else {
                result.error = null;
                result.streams = player.getStreamsInfo();
            }

    		// Sent with command 120 whether or not loading succeeded; below API level 17 both stay
    		// "-1".
    		String sampleRate = "-1";
    		String framesPerBuffer = "-1";
    		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	    		sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	    		framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    		}
    		player.CommandNative(120, 0, 0,0,sampleRate,framesPerBuffer,"");

            return result;
        }

        @Override
        protected void onPostExecute(SetDataSourceTaskResult result) {
        	try {
        		if(player.mpegListener != null)
        		{
        			if( player.m_stop_time == 0 )
        				player.mpegListener.onFFDataSourceLoaded(result.error, result.streams);
        		}
			} catch (Exception e) {
			}
        }
    }



    /**
     * Returns the NotPlayingException instead of throwing it, so onPostExecute passes the listener
     * null on success or the exception.
     */
    private static class SeekTask extends AsyncTask<Long, Void, NotPlayingException>
    {
        private final Zoneplayer player;

        public SeekTask(Zoneplayer player) {
            this.player = player;
        }

        @Override
        protected NotPlayingException doInBackground(Long... params)
        {
        	long time = params[0];
        	try {
	            player.seekNative(time);
	            return null;
	        } catch (NotPlayingException ex) {
	            return ex;
	        }
        }

        @Override
        protected void onPostExecute(NotPlayingException result)
        {
        	try {
        		if(player.mpegListener != null)
        		{
        			if( player.m_stop_time == 0 )
        				player.mpegListener.onFFSeek(result);
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }


    /**
     * Same pattern as SeekTask, for resumeNative.
     */
    private static class ResumeTask extends AsyncTask<Void, Void, NotPlayingException> {
        private final Zoneplayer player;

        public ResumeTask(Zoneplayer player) {
            this.player = player;
        }

        @Override
        protected NotPlayingException doInBackground(Void... params) {
            try {
                player.resumeNative();
                return null;
            } catch (NotPlayingException ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(NotPlayingException result) {
        	try {
	        	if(player.mpegListener != null)
	        	{
	        		if( player.m_stop_time == 0)
	        			player.mpegListener.onFFResume(result);
	        	}
			} catch (Exception e) {
			}
        }
    }

    /**
     * Same pattern as SeekTask, for pauseNative.
     */
    private static class PauseTask extends AsyncTask<Void, Void, NotPlayingException> {
        private final Zoneplayer player;

        public PauseTask(Zoneplayer player) {
            this.player = player;
        }

        @Override
        protected NotPlayingException doInBackground(Void... params) {
            try {
                player.pauseNative();
                return null;
            } catch (NotPlayingException ex) {
                return ex;
            }
        }
        @Override
        protected void onPostExecute(NotPlayingException result) {
        	try {
        		if(player.mpegListener != null)
        		{
        			if( player.m_stop_time == 0)
        				player.mpegListener.onFFPause(result);
        		}
        	} catch (Exception e) {
			}
        }
    }

    /**
     * Unlike the other tasks, its onPostExecute does not check m_stop_time or catch listener
     * exceptions.
     */
    private static class StopTask extends AsyncTask<Void, Void, Void> {
        private final Zoneplayer player;

        public StopTask(Zoneplayer player) {
            this.player = player;
        }

        @Override
        protected Void doInBackground(Void... params) {
            player.stopNative();
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
	    	if(player.mpegListener != null)
    		{
	    		player.mpegListener.onFFStop();
    		}
        }
    }

    /**
     * The three methods that throw NotPlayingException are called only from the tasks, which turn
     * it into a listener argument.
     */
    private native int initNative();
    private native void deallocNative();
    private native int setDataSourceNative(String path, Map<String, String> headers, int videoStream, int audioStream, int subtitleStream);
    private native void render(Surface surface);
    native void renderFrameStart();
    public native void renderFrameStop();
    private native void seekNative(long time) throws NotPlayingException;
    private native void resumeNative() throws NotPlayingException;
    private native void pauseNative() throws NotPlayingException;
    private native void stopNative();
    private native int isPlayingNative();
    private native long getCurrentPositionNative();
    private native long getDurationNative();
    private native long getVideoDurationNative();
    private native int widthNative();
    private native int heightNative();
    public native String CommandNative(long nCommand, long ParamNo, long Param1, long Param2, String strParam6, String strParam7, String strParam8);


    public ZoneplayerListener getMpegListener() {
    	return mpegListener;
    }
    /**
     * The listener is read on the UI thread by the runnables and tasks; while it is null, their
     * callbacks are skipped.
     */
    public void setMpegListener(ZoneplayerListener mPegListener)
    {
    	this.mpegListener = mPegListener;
    }
    /**
     * Uses UNKNOWN_STREAM for video and audio, NO_STREAM for subtitles and no headers.
     */
    public void setDataSource(String url, Context ctx)
    {
    	 setDataSource(url, null, UNKNOWN_STREAM, UNKNOWN_STREAM, NO_STREAM, ctx);
    }
    /**
     * The position resets to 0 at once; the source opens on a background thread and
     * onFFDataSourceLoaded reports the result.
     */
    public void setDataSource(String url, Map<String, String> headers, int videoStream, int audioStream, int subtitleStream, Context ctx)
    {
    	mCurrentTimeUs = 0;
    	SetDataSourceTask task = new SetDataSourceTask(this);
    	task.execute(url, headers, videoStream, audioStream, subtitleStream, ctx);
    }

    /**
     * prepareFrame fills width and height; no method here assigns bitmap.
     */
    static class RenderedFrame {
        public Bitmap bitmap;
        public int width;
        public int height;
    }

    /**
     * Type 0 sets the HW codec flag without OpenGL, 1 clears both, 2 uses OpenGL without the HW
     * flag. Any other value recurses with NativeTester.GetAutoModeNumber() and true.
     */
    public void SetCodec(int nCodecType, boolean isCodecTypeChange)
    {
		// Device brand, lowercased CPU vendor, model and max CPU clock are sent only when the flag
		// is false, so the recursive call does not send them twice.
		if( isCodecTypeChange ==false )
		{
	    	String strHardware = NativeTester.GetCPUVender();
	    	String strMaxCPUClock = NativeTester.GetCPUMaxClock();
	    	strHardware = strHardware.toLowerCase();
	    	//MODEL INFO 업데이트
	    	
	    	CommandNative(300, 0, 0,0,android.os.Build.BRAND, strHardware,android.os.Build.MODEL );
	    	CommandNative(119, 0, 0,0,strMaxCPUClock,"","" );
		}
    	boolean bHWCodec = true;
    	boolean bOpenGL = true;
    	switch (nCodecType) {
		case 0:
	    	bHWCodec = true;
	    	bOpenGL = false;
			break;
		case 1:
	    	bHWCodec = false;
	    	bOpenGL = false;
			break;
		case 2:
			bHWCodec = false;
	    	bOpenGL = true;
			break;
		default:
			//자동
			SetCodec(NativeTester.GetAutoModeNumber(), true);
			return;
		}
    	
    	
		// Every type turns fast software mode off, and the three flags are written in this order:
		// fast mode, OpenGL, HW codec.
		SetSWCodecFastMode(false);
    	SetOpenGLUse(bOpenGL);
		SetHWCodecUse(bHWCodec);
    }
}
