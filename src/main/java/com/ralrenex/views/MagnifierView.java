/*
 * Draws a circular magnifier. It paints a bitmap given to setZoomedBitmap through a shader, inside
 * a coloured ring. The shader's matrix is rebuilt on every draw from the latest touch point.
 * Nothing is drawn until a bitmap has been set.
 */
package com.ralrenex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.view.View;

import com.ralrenex.R;

public class MagnifierView extends View {

    private Point touchPoint = new Point();
    private Matrix shaderMatrix = new Matrix();
    private Paint bitmapPaint;
    private Paint backgroundPaint = new Paint();

    public MagnifierView(Context context) {
        super(context);
        backgroundPaint.setColor(context.getResources().getColor(R.color.launch_blue_50));
    }

    public void setZoomedBitmap(Bitmap zoomedBitmap){
        BitmapShader shader = new BitmapShader(zoomedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint = new Paint();
        bitmapPaint.setShader(shader);
        invalidate();
    }

    public void setTouchPoint(int x, int y){
        this.touchPoint.set(x, y);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bitmapPaint != null){
            // The matrix is reset before each draw, so scaling and translation are not stacked
            // onto the previous frame's values.
            shaderMatrix.reset();
            shaderMatrix.postScale(2.2f, 2.2f, touchPoint.x * 1.8333333f, touchPoint.y * 1.8333333f);
            shaderMatrix.postTranslate(getWidth() / 2.0f, getHeight() / 2.0f);
            bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, backgroundPaint);
            // The image circle is 20 px smaller than the background circle, leaving a ring; width
            // 200 gives radii 100 and 80.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2) - 20, bitmapPaint);
        }
    }
}
