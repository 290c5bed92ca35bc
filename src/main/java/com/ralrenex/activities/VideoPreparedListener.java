package com.ralrenex.activities;

import android.media.MediaPlayer;
import android.view.View;

import com.ralrenex.R;

/**
 * Needs the activity's layout to hold a progress_bar view; otherwise findViewById returns null and
 * this throws.
 */
class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoActivity videoActivity;

	VideoPreparedListener(VideoActivity activity) {
		this.videoActivity = activity;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set the progress bar to gone when we're ready to show the video
		videoActivity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}
}
