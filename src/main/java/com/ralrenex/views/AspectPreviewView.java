/*
 * Draws a rectangle framing an image of the given size within a 20 px inset of the canvas, shades
 * everything outside it, outlines it and tags one corner with a label. A portrait image is framed
 * as if turned a quarter turn, so the rectangle comes out landscape-shaped, and its label is drawn
 * rotated to match. onDraw recomputes the rectangle every time, and getCurrentRect hands out that
 * latest result.
 */
package com.ralrenex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ralrenex.R;

public class AspectPreviewView extends View {

    /**
     * Reused on every draw; holds the framed area in view pixels after the latest onDraw and is
     * empty before the first one.
     */
    private Rect currentRect = new Rect();
    private Paint bgPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint labelPaint = new Paint();
    private int imageWidth;
    private int imageHeight;
    private String label;

    public AspectPreviewView(Context context, int imageWidth, int imageHeight, String label) {
        super(context);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.label = label;
        bgPaint.setColor(context.getResources().getColor(R.color.launch_turquoise_50));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);
        borderPaint.setColor(context.getResources().getColor(R.color.launch_turquoise));
        borderPaint.setStrokeWidth(1);
        borderPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setColor(context.getResources().getColor(R.color.launch_blue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fit area is the canvas less 20 px on each side; the +20 terms below shift the
        // rectangle back into it.
        int width = canvas.getWidth() - 40;
        int height = canvas.getHeight() - 40;
        float scale;

        // Portrait: width and height are swapped before fitting. For a 600x800 image on a 440x340
        // canvas, width is 400, height 300, and scale is max(600/300, 800/400) = 2, giving the
        // rect (20, 20, 420, 320).
        if (imageWidth < imageHeight) {
            //noinspection SuspiciousNameCombination
            scale = Math.max(imageWidth / (float) height, imageHeight / (float) width);
            currentRect.set((int) ((width - imageHeight / scale) / 2f) + 20,
                    (int) ((height - imageWidth / scale) / 2f) + 20,
                    (int) ((width - imageHeight / scale) / 2f) + (int) (imageHeight / scale) + 20,
                    (int) ((height - imageWidth / scale) / 2f) + (int) (imageWidth / scale) + 20);
        } else {
            // Scale is the larger shrink ratio, so the image fits both ways and is centred. An
            // 800x600 image on the same canvas gives the same rect (20, 20, 420, 320).
            scale = Math.max(imageWidth / (float) width, imageHeight / (float) height);
            currentRect.set((int) ((width - imageWidth / scale) / 2f) + 20,
                    (int) ((height - imageHeight / scale) / 2f) + 20,
                    (int) ((width - imageWidth / scale) / 2f) + (int) (imageWidth / scale) + 20,
                    (int) ((height - imageHeight / scale) / 2f) + (int) (imageHeight / scale) + 20);
        }

        // Top
        canvas.drawRect(0, 0, canvas.getWidth(), currentRect.top, bgPaint);

        // Left
        canvas.drawRect(0, currentRect.top, currentRect.left, currentRect.bottom, bgPaint);

        // Right
        canvas.drawRect(currentRect.right, currentRect.top, canvas.getWidth(), currentRect.bottom, bgPaint);

        // Bottom
        canvas.drawRect(0, currentRect.bottom, canvas.getWidth(), canvas.getHeight(), bgPaint);

        // Border
        canvas.drawRect(currentRect, borderPaint);

        // Undone by the restore at the end, after the label.
        canvas.save();
        if (imageWidth < imageHeight) {
            // After translating down by the view height and turning -90 degrees, a point (x, y) is
            // drawn at screen (y, height - x). Drawing at (top, left) therefore puts the label,
            // which is the text width plus 20 long and the text size plus 20 thick, at the
            // rectangle's lower-left corner, reading upward.
            canvas.translate(0, getHeight());
            canvas.rotate(-90);

            // Label background
            canvas.drawRect(currentRect.top, currentRect.left,
                    currentRect.top + textPaint.measureText(label) + 20,
                    currentRect.left + textPaint.getTextSize() + 20, labelPaint);

            // Label border
            canvas.drawRect(currentRect.top, currentRect.left,
                    currentRect.top + textPaint.measureText(label) + 20,
                    currentRect.left + textPaint.getTextSize() + 20, borderPaint);

            // Label text
            canvas.drawText(label, currentRect.top + 10,
                    currentRect.left + textPaint.getTextSize() + 10, textPaint);
        } else {
            // Label background
            canvas.drawRect(currentRect.left, currentRect.top, currentRect.left + textPaint.measureText(label) + 20,
                    currentRect.top + textPaint.getTextSize() + 20, labelPaint);

            // Label border
            canvas.drawRect(currentRect.left, currentRect.top, currentRect.left + textPaint.measureText(label) + 20,
                    currentRect.top + textPaint.getTextSize() + 20, borderPaint);

            // Label text
            canvas.drawText(label, currentRect.left + 10,
                    currentRect.top + textPaint.getTextSize() + 10, textPaint);
        }

        // Restoring the saved matrix keeps the rotation from affecting later drawing on this
        // canvas.
        canvas.restore();
    }

    public Rect getCurrentRect() {
        return currentRect;
    }
}
