/*
 * Copies the bundled video from assets into the cache directory on every launch, points a
 * VideoView at that file and starts it. If the copy fails, the activity closes.
 */
package com.ralrenex.activities;

import android.os.Bundle;
import android.widget.VideoView;

import com.ralrenex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays the app's video (the login_movie.mov asset). The progress bar shows until the video is
 * prepared (VideoPreparedListener).
 */
public class VideoActivity extends BaseAnalyticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		VideoView videoView = (VideoView) findViewById(R.id.video);
		videoView.setOnPreparedListener(new VideoPreparedListener(this));
		try {
			// The copy finishes before setVideoPath, so the player never reads a partial file;
			// each launch overwrites the previous copy.
			videoView.setVideoPath(copyVideo().getPath());
		} catch (IOException e) {
			e.printStackTrace();
			finish();
			return;
		}
		// Calling start before preparation is allowed: VideoView remembers the request and starts
		// once the video is prepared.
		videoView.start();
	}

	/** VideoView plays files and URIs, not assets, so the asset is copied to the cache. */
	private File copyVideo() throws IOException {
		File video = new File(getCacheDir(), "login_movie.mov");
		InputStream in = getAssets().open("login_movie.mov");
		OutputStream out = new FileOutputStream(video);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 only at the end of the stream; writing just the bytes read also
			// handles a short last buffer.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		return video;
	}
}
