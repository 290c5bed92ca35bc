/*
 * Plays a muted, looping background video once the TextureView's surface exists. It binds the
 * player to the new surface, loads login_movie.mov from the app assets and prepares it
 * synchronously. It then scales the view through VideoBackground.fitVideo and starts playback. Any
 * failure is only printed, which leaves the background without video.
 */
package com.ralrenex.util;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
	final MediaPlayer player;
	final TextureView view;

	VideoSurfaceListener(MediaPlayer player, TextureView view) {
		this.player = player;
		this.view = view;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		player.setSurface(new Surface(surfaceTexture));
		try {
			AssetFileDescriptor afd = view.getContext().getAssets().openFd("login_movie.mov");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			afd.close();
			player.setLooping(true);
			player.setVolume(0f, 0f);
			player.prepare();
			// The video size is known only after prepare, so fitting must come after it and before
			// start.
			VideoBackground.fitVideo(view, player.getVideoWidth(), player.getVideoHeight());
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}
}
