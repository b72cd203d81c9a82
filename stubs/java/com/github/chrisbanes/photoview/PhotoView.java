/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView library, served only from
 * JitPack). Only what ImageViewerActivity uses: an image view that shows the whole image centred
 * and can turn it to an absolute angle with setRotationTo. No zoom or pan.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float rotationDegrees;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Turns the image (not the view) to the given angle in degrees, fitted inside the view.
     */
    public void setRotationTo(float rotationDegree) {
        rotationDegrees = rotationDegree;
        updateImageMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationDegrees, image.centerX(), image.centerY());
        RectF turned = new RectF();
        matrix.mapRect(turned, image);
        Matrix fit = new Matrix();
        fit.setRectToRect(turned, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(fit);
        setImageMatrix(matrix);
    }
}
