package com.ralrenex.util;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;

public class VideoBackground {
	public static void attachPlayer(TextureView view, MediaPlayer player) {
		view.setSurfaceTextureListener(new VideoSurfaceListener(player, view));
	}

	/**
	 * Centre-crops the video to fill the view while keeping its aspect ratio. videoWidth must be
	 * non-zero.
	 */
	static void fitVideo(TextureView view, int videoWidth, int videoHeight) {
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		double aspectRatio = (double) videoHeight / videoWidth;

		int newWidth, newHeight;
		// Example: a 1080x1920 view with 1920x1080 video gives aspectRatio 0.5625. Since 1920 >
		// 607, newWidth is 3413 and xoff is -1166.
		if (viewHeight > (int) (viewWidth * aspectRatio)) {
			// view is taller than the video; fill the height, crop the width
			newWidth = (int) (viewHeight / aspectRatio);
			newHeight = viewHeight;
		} else {
			// view is wider than the video; fill the width, crop the height
			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		}
		int xoff = (viewWidth - newWidth) / 2;
		int yoff = (viewHeight - newHeight) / 2;

		Matrix txform = new Matrix();
		view.getTransform(txform);
		// setScale replaces whatever getTransform returned, so repeated calls do not accumulate.
		txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
		txform.postTranslate(xoff, yoff);
		view.setTransform(txform);
	}
}
