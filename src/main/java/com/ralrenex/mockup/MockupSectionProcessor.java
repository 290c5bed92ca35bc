/*
 * Crops each loaded bitmap to a horizontal band before handing it to the image view. "header"
 * keeps the top topRatio of the height, "footer" keeps the bottom bottomRatio, and "slider" keeps
 * the band between them. Any other section keeps the whole image. The cropped size is reported to
 * the parent MockupView first.
 */
package com.ralrenex.mockup;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ralrenex.views.MockupView;

public class MockupSectionProcessor extends BitmapAjaxCallback {
	public float topRatio, bottomRatio;
	public String section;

	public MockupSectionProcessor(float topRatio, float bottomRatio, String section) {
		this.topRatio = topRatio;
		this.bottomRatio = bottomRatio;
		this.section = section;
	}

	@Override
	protected void callback(String imageUri, ImageView imageView, Bitmap loadedImage, AjaxStatus status) {
		int startY = 0;
		int endY = loadedImage.getHeight();
		switch (section) {
			case "header":
				endY = (int) (topRatio * loadedImage.getHeight());
				break;
			case "slider":
				startY = (int) (topRatio * loadedImage.getHeight());
				endY = (int) ((1f - bottomRatio) * loadedImage.getHeight());
				break;
			case "footer":
				startY = (int) ((1f - bottomRatio) * loadedImage.getHeight());
				break;
		}

		// The crop keeps the full width. For example, with a height of 1000, topRatio 0.1 and
		// bottomRatio 0.2, a slider keeps rows 100 to 800, which is 700 pixels high.
		Bitmap cropImg = Bitmap.createBitmap(loadedImage, 0, startY, loadedImage.getWidth(), endY - startY);
		((MockupView) imageView.getParent()).setMockupSize(cropImg.getWidth(), cropImg.getHeight());
		super.callback(imageUri, imageView, cropImg, status);
	}
}
