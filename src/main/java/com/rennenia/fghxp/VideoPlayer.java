/*
 * Plays a raw-resource video in a fullscreen activity without animations. The launching intent
 * names the video and supplies its marker positions and a skippable flag. A VideoViewCustom does
 * the playback and reports skips back here. The activity closes without a transition either when
 * playback completes or when a skip passes the last marker.
 */
package com.rennenia.fghxp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, VideoViewCustom.SkipListener {
	private VideoViewCustom videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoViewCustom(this);
		videoView.SetSkipListener(this);
		videoView.setOnCompletionListener(this);
		// Set the activity animation style to 'NONE'.
		this.getWindow().setWindowAnimations(0);
		// Do not display title and make the activity fullscreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Get what video to play.
		Intent lastIntent = getIntent();
		String videoName = lastIntent.getStringExtra("videoName");
		// The intent must carry a "markers" array, even an empty one, because the loop below reads
		// its length without a null check.
		int[] markers = lastIntent.getIntArrayExtra("markers");
		boolean skippable = lastIntent.getBooleanExtra("skippable", false);
		// Trigger the video to play.
		Video video = new Video(videoName);
		for (int curMarker = 0; curMarker < markers.length; curMarker++) {
			video.AddMarker(markers[curMarker]);
		}
		videoView.PlayVideo(video, skippable);
		setContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		CloseActivity();
	}

	@Override
	public void SkippedToNextMarker() {
	}

	@Override
	public void SkippedToEndOfMovie() {
		CloseActivity();
	}
	
	private void CloseActivity() {
		this.finish();
        // Called right after finish() so that the closing animation is suppressed as well.
        overridePendingTransition(0, 0);
        this.setVisible(false);
	}
}
