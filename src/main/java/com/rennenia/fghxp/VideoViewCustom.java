package com.rennenia.fghxp;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * VideoView that plays a raw resource and lets a key press jump ahead to the next marker, or to
 * the end when no marker is ahead.
 */
public class VideoViewCustom extends VideoView {
	//-----------------------------------------------------------------------
	// Members
	//-----------------------------------------------------------------------
	/**
	 * Variable - Video that is playing.
	 */
	private Video _playingVideo = null;
	/**
	 * Variable - True if the video is skippable. False if it isn't.
	 */
	private boolean _allowSkip;
	/**
	 * Variable - Last seek made before resuming.
	 */
	private int _lastSeek = 0;
	/**
	 * Variable - Skip listener.
	 */
	private SkipListener _skipListener;
	/**
	 * Constant - Longest wait, in milliseconds, for a seek to reach its marker. A seek may land on
	 * a keyframe just before it, or playback may stop meanwhile.
	 */
	private static final int SEEK_WAIT_MS = 1000;
	
	//-----------------------------------------------------------------------
	// Functions
	//-----------------------------------------------------------------------
	/**
	 * Constructor
	 * @param context - Application context.
	 */
	public VideoViewCustom(Context context) {
		super(context);
	}
	/**
	 * Sets the skip listener.
	 * @param listener - Skip Listener.
	 */
	public void SetSkipListener(SkipListener listener)
	{
		_skipListener = listener;
	}
	/**
	 * Plays a video.
	 * @param video - Video to play.
	 * @param skippable - Is this video skippable.
	 */
	public void PlayVideo(Video video, boolean skippable)	{
		_playingVideo = video;
		_allowSkip = skippable;
		// The file is resolved as a raw resource in AndroidPluginActivity.curActivity's package,
		// so that activity must be set before playing.
		setVideoURI(Uri.parse("android.resource://" + AndroidPluginActivity.curActivity.getPackageName() + "/raw/" + _playingVideo.GetFile()));
		setFocusable(true);
		setVisibility(View.VISIBLE);
		requestFocus();
		start();
	}
	/**
	 * Returns the last seek done when skipping.
	 * @return Last Seek.
	 */
	public int GetLastSeek()
	{
		return _lastSeek;
	}
	/**
	 * Any key other than the volume keys skips to the next marker when skipping is allowed.
	 * RETURN - False for volume keys, true for all other keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The return value is true for every key except the volume keys, so other keys never reach
		// the activity, even when skipping is off.
		boolean consumed = true;
		
		// Volume buttons shouldn't be caught. Make them do nothing.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return false;
		
		if (_playingVideo == null)
			return consumed;
		
		if (_allowSkip && isPlaying()) {
			int current = getCurrentPosition();
			boolean skipped = false;
			// If there is a marker ahead skip to it.
			if (current > _lastSeek) {
				for (int curMarker = 0; curMarker < _playingVideo.GetMarkers().size(); curMarker++) {
					int markerPos = _playingVideo.GetMarkers().get(curMarker);
					// See if this marker is ahead of us.
					if (markerPos > current) {
						PauseSeekResume(markerPos);
						skipped = true;
						// Trigger listener for a skip to next marker.
						if (_skipListener != null)
							_skipListener.SkippedToNextMarker();
						break;
					}
				}
				// If no markers were found. Just stop the movie since its at its end.	
				if (!skipped) {
					// Clearing _playingVideo makes any later key press return at once, without
					// skipping.
					stopPlayback();
					_playingVideo = null;
					// Trigger listener for reaching end of movie.
					if (_skipListener != null)
						_skipListener.SkippedToEndOfMovie();
				}
			}
		}
		return consumed;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Consuming every key release keeps the default key handling from acting on keys taken in
		// onKeyDown.
		boolean consumed = true;

		return consumed;
	}
	/**
	 * Method - Given a new position, it seeks to that position and resumes video
	 * 			playback upon completion of the seek operation. Called from onKeyDown().
	 * @param newPosition - New location of movie.
	 */
	private void PauseSeekResume(int newPosition) {
		// Seek to next postion.
		seekTo(newPosition);
		// Pause the video, as we will resume once the seek operation is complete.
		pause();
		// Set before the resumer starts, because the resumer polls this value to decide when the
		// seek has landed.
		_lastSeek = newPosition;
		// Create a new resume listener.
		VideoResumer videoResume = new VideoResumer(this);
		// A background thread is used so the key handler does not block while the seek finishes.
		videoResume.start();
	}
	/**
	 * Class - Thread class to resume the video upon the completion of a seek operation.
	 */
	private class VideoResumer
	extends Thread
	{
		//------------------------------------------------------------------
		// Members
		//------------------------------------------------------------------
		/**
		 * Variable - VideoView to track and resume video playack on.
		 */
		VideoViewCustom _view;
		
		//------------------------------------------------------------------
		// Functions
		//------------------------------------------------------------------
		/**
		 * Constructor
		 * @param view - VideoView to listen to the video playback of.
		 */
		public VideoResumer(VideoViewCustom view) {
			_view = view;
		}
		/**
		 * Overridden run method. Called when the thread is started.
		 */
		@Override
		public void run() {
			// While current position is less than our last seek, keep waiting
			// for the seek to complete, at most SEEK_WAIT_MS.
			int waited = 0;
			while (_view.getCurrentPosition() < _view.GetLastSeek() && waited < SEEK_WAIT_MS) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				waited += 10;
			}
			// The seek is complete, or the wait is over: resume the playback on the UI thread.
			_view.post(new Runnable() {
				@Override
				public void run() {
					_view.start();
				}
			});
		}
	}
	
	//-----------------------------------------------------------------------
	// Interface
	//-----------------------------------------------------------------------
	/**
	 * Interface - Interface for when the playing video is skipping.
	 */
	public interface SkipListener
	{
		//-------------------------------------------------------------------
		// Functions
		//-------------------------------------------------------------------
		/**
		 * Method - Occurs when the video skips to next marker.
		 */
		public void SkippedToNextMarker();
		/**
		 * Method - Occurs when the video skips to reach end of movie.
		 */
		public void SkippedToEndOfMovie();
	}
}
