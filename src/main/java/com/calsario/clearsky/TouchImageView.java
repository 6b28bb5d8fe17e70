package com.calsario.clearsky;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its bitmap fitted to the view, zooms with a pinch up to the max zoom and pans with a drag.
 * A tap on the image returns the tapped point in the bitmap's own pixels to the activity, as the
 * string extras "xcoords" and "ycoords" under the result code returncode, and finishes it.
 */
public class TouchImageView extends ImageView {
	Activity activity;
	int whichmap;
	int returncode;

	private final Matrix matrix = new Matrix();
	private float maxZoom = 1f;
	private float fitScale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = currentScale();
				float factor = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), fitScale * maxZoom / scale));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				returnPoint(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	// Fits the bitmap to the view, centred; called again once the view has its size.
	public void reinit() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
		fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		keepInView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reinit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		return true;
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	// Centres the image along a side where it is smaller than the view, else keeps the view covered.
	private void keepInView() {
		Drawable drawable = getDrawable();
		float[] values = new float[9];
		matrix.getValues(values);
		float dx = limit(values[Matrix.MTRANS_X], drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X], getWidth());
		float dy = limit(values[Matrix.MTRANS_Y], drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y], getHeight());
		matrix.postTranslate(dx - values[Matrix.MTRANS_X], dy - values[Matrix.MTRANS_Y]);
		setImageMatrix(matrix);
	}

	private static float limit(float trans, float content, float view) {
		if (content <= view) return (view - content) / 2;
		return Math.max(view - content, Math.min(0, trans));
	}

	private void returnPoint(float x, float y) {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] point = {x, y};
		inverse.mapPoints(point);
		Drawable drawable = getDrawable();
		if (point[0] < 0 || point[1] < 0 || point[0] >= drawable.getIntrinsicWidth() || point[1] >= drawable.getIntrinsicHeight()) return;
		Intent intent = new Intent();
		intent.putExtra("xcoords", String.valueOf((int) point[0]));
		intent.putExtra("ycoords", String.valueOf((int) point[1]));
		activity.setResult(returncode, intent);
		activity.finish();
	}
}
