/*
 * An ImageView that shows a pannable, zoomable view of the editor's source bitmap by drawing it
 * into a view-sized bitmap of its own. Touch gestures edit imageMatrix: one finger pans and two
 * fingers pinch-zoom. constrainMatrix then clamps the scale and the edges. refresh and
 * commitMatrix map the view rectangle back through the inverse matrix and ask the activity to draw
 * that source region into the view-sized bitmap. In settings mode, drags are instead turned into
 * values passed to the activity's adjustValue. onSizeChanged allocates the bitmap and fits the
 * image, and loadImage needs the editor to already hold a bitmap.
 */
package com.evremex.PhotoFixer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ColorsActivityView extends ImageView implements
		Animation.AnimationListener {

	enum PageDirection {
		NEXT, PREV
	}

	public float scale;
	private int imageWidth, imageHeight;
	private float minScale;
	private float startScale;
	/**
	 * The upper zoom limit; fitToScreen caps minScale at 1, so the fitted view never enlarges a
	 * small image.
	 */
	private final float maxScale = 2;

	Matrix imageMatrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts; each move rebuilds imageMatrix from it, so offsets are
	 * measured from the gesture start rather than added up.
	 */
	Matrix savedMatrix = new Matrix();

	PageDirection direction;

	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float oldSpacing = 1f;

	long touchDownTime;

	private final ColorsActivity activity;

	Bitmap bitmap = null;
	int lastWidth = 0;
	int lastHeight = 0;

	/**
	 * 0 means idle, 1 a one-finger drag, 2 a pinch.
	 */
	int touchMode = 0;

	boolean settingsMode = false;

	public ColorsActivityView(Context context) {
		super(context);
		activity = (ColorsActivity) context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setScaleType(ScaleType.MATRIX);
		settingsMode = false;
	}

	public ColorsActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (ColorsActivity) context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setScaleType(ScaleType.MATRIX);
		settingsMode = false;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2,
				(event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * Below minScale the image is reset to the fitted, centred view; above maxScale it is scaled
	 * back around the pinch midpoint. Then any gap between an image edge and the view edge is
	 * closed.
	 */
	private void constrainMatrix() {
		if (scale < minScale) {
			scale = minScale;

			int desiredWidth = getWidth();
			int desiredHeight = getHeight();

			imageMatrix.reset();
			imageMatrix.postScale(scale, scale);

			float scaleHeight = scale * imageHeight;
			float scaleWidth = scale * imageWidth;

			float dx = (desiredWidth - scaleWidth) / 2;
			float dy = (desiredHeight - scaleHeight) / 2;

			imageMatrix.postTranslate(dx, dy);
			setImageMatrix(imageMatrix);

		} else if (scale > maxScale) {
			while (scale > maxScale) {

				float f = maxScale / scale;

				scale = maxScale;

				imageMatrix.postScale(f, f, midPoint.x, midPoint.y);
				setImageMatrix(imageMatrix);
			}
		}

		RectF rect = new RectF(0, 0, imageWidth, imageHeight);
		imageMatrix.mapRect(rect);

		float deltaX = 0, deltaY = 0;

		if (rect.left > 0) {
			deltaX = -rect.left;
		}
		if (rect.top > 0) {
			deltaY = -rect.top;
		}
		// Because the right and bottom checks run second, they win when both sides show a gap; the
		// centring below then overrides either one.
		if (rect.right < getWidth()) {
			deltaX = getWidth() - rect.right;
		}
		if (rect.bottom < getHeight()) {
			deltaY = getHeight() - rect.bottom;
		}

		if (deltaX != 0 || deltaY != 0) {
			// Center the image on an axis where it is smaller than the view
			if ((imageWidth * scale) <= getWidth()) {
				deltaX = (getWidth() - (imageWidth * scale)) / 2 - rect.left;
			}
			if ((imageHeight * scale) <= getHeight()) {
				deltaY = (getHeight() - (imageHeight * scale)) / 2 - rect.top;
			}

			imageMatrix.postTranslate(deltaX, deltaY);
			setImageMatrix(imageMatrix);
		}
	}

	Bitmap loadBitmap() {
		return PhotoEditor.getInstance().getBitmap(activity);
	}

	void allocBitmap(int w, int h) {
		if (w == 0 || h == 0)
			return;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	synchronized void drawContent(Canvas canvas) {
		// Paints the view-sized bitmap at the origin before super.draw; when there is no bitmap,
		// nothing is painted here.
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
		else {
			BitmapDrawable d = (BitmapDrawable) getDrawable();
			if (d != null) {
				Bitmap b = d.getBitmap();
				if (b != null && b.isRecycled()) {
					return;
				}
			}
		}
	}
	
	/**
	 * The inverse matrix turns the view rectangle into source-image coordinates. For example, at
	 * scale 0.5 with no offset, a 1000-wide view covers source x 0..2000. A matrix that cannot be
	 * inverted skips drawing. The bitmap must already exist.
	 */
	synchronized void commitMatrix(boolean process) {
		Matrix inv = new Matrix();
		if (!imageMatrix.invert(inv))
			return;
		RectF screenRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF sourceRect = new RectF(screenRect);
		inv.mapRect(sourceRect);
		activity.drawCropped(loadBitmap(), sourceRect, bitmap, screenRect, process);
	}

	void refresh(boolean recreate, boolean process) {
		commitMatrix(process);
		if (recreate) 
			invalidate();
	}

	public void fitToScreen() {

		int desiredWidth = getWidth();
		int desiredHeight = getHeight();

		float widthScale = (float) desiredWidth / imageWidth;
		float heightScale = (float) desiredHeight / imageHeight;
		
		float minScale;
		// Compares aspect ratios by cross-multiplying. For an image of 2000x1000 in a 1000x1000
		// view, 1000*1000 is not greater than 2000*1000, so widthScale 0.5 is chosen and the whole
		// image fits.
		if (imageHeight * desiredWidth > imageWidth * desiredHeight)
			minScale = heightScale;
		else
			minScale = widthScale;

		if (minScale > 1)
			minScale = 1;

		this.minScale = minScale;
		this.scale = minScale;

		imageMatrix.reset();
		imageMatrix.postScale(minScale, minScale);

		float scaleWidth = scale * imageWidth;
		float scaleHeight = scale * imageHeight;

		float dx = (desiredWidth - scaleWidth) / 2;
		float dy = (desiredHeight - scaleHeight) / 2;

		imageMatrix.postTranslate(dx, dy);
		refresh(false, true);
	}
	
	public void recycleBitmap() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}

	/**
	 * Reads the image size and allocates the bitmap if needed, but does not refit; the fitted
	 * scale comes from onSizeChanged.
	 */
	public void loadImage() {
		if (loadBitmap() != null) {
			imageWidth = loadBitmap().getWidth();
			imageHeight = loadBitmap().getHeight();
			if (bitmap == null)
				allocBitmap(this.getWidth(), this.getHeight());
		}
		if (bitmap != null && loadBitmap() != null)
			refresh(true, true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		drawContent(canvas);
		super.draw(canvas);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		setAnimation(null);
		switch (direction) {
		case PREV:
			break;
		case NEXT:
			break;
		}
		// Replays onSizeChanged at the current size so the image is fitted again after an
		// animation.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w > 0 && h > 0) {
			if(w != lastWidth || h != lastHeight || bitmap == null)
				allocBitmap(w, h);
			fitToScreen();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			startScale = scale;
			startPoint.set(event.getX(), event.getY());
			touchMode = 1;
			touchDownTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger renders with full processing. A touch counts as a click if it was
			// not a pinch and moved under 1.5 px on both axes, or if it lasted less than 300 ms.
			refresh(true, true);
			long touchTime = System.currentTimeMillis() - touchDownTime;
			if ((touchMode != 2
					&& (Math.abs(startPoint.x - event.getX()) < 1.5 && Math
							.abs(startPoint.y - event.getY()) < 1.5))
					|| touchTime < 300) {
				touchMode = 0;
				return super.performClick();
			}
			touchMode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldSpacing = spacing(event);
			// A pinch starts only when the fingers are more than 10 px apart, which keeps the
			// later ratio from dividing by a tiny spacing.
			if (oldSpacing > 10f) {
				savedMatrix.set(imageMatrix);
				midPoint(midPoint, event);
				touchMode = 2;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (settingsMode) {
				boolean isVertical = false;
				if (Math.abs(event.getX() - startPoint.x) < Math.abs(event
						.getY() - startPoint.y)) {
					isVertical = true;
				}
				// A drag is divided by three times the view size. For example, a 300 px horizontal
				// drag on a 1000-wide view gives 0.1, and dragging upward gives a positive
				// vertical value.
				int dW = getWidth() * 3;
				int dH = getHeight() * 3;
				float value;
				if (isVertical) {
					value = (startPoint.y - event.getY()) / dH;
				} else {
					value = (event.getX() - startPoint.x) / dW;
				}
				activity.adjustValue(isVertical, value);
			} else if (touchMode == 1) {
				imageMatrix.set(savedMatrix);
				// Panning works only when zoomed in past the fitted scale; at the fitted scale the
				// move is consumed without any refresh.
				if (scale > minScale) {
					float dX = event.getX() - startPoint.x;
					float dY = event.getY() - startPoint.y;
					imageMatrix.postTranslate(dX, dY);
				} else {
					return true;
				}
			} else if (touchMode == 2) {
				float newSpacing = spacing(event);
				if (newSpacing > 10f) {
					imageMatrix.set(savedMatrix);
					float ratio = newSpacing / oldSpacing;
					// Example: with startScale 0.5 and the fingers moving from 100 to 300 px
					// apart, the ratio is 3 and scale becomes 1.5.
					scale = startScale * ratio;
					imageMatrix.postScale(ratio, ratio, midPoint.x, midPoint.y);
				}
			}
			constrainMatrix();
			// Outside settings mode, moves render with process false; full processing waits until
			// a finger is lifted.
			if (settingsMode)
				refresh(true, true);
			else
				refresh(true, false);
			break;
		}
		return true;
	}

	public void setProcess(boolean process) {
		refresh(true, process);
	}

	public void setSettingsMode(boolean mode) {
		settingsMode = mode;
	}
}
