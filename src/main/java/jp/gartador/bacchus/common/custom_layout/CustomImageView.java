package jp.gartador.bacchus.common.custom_layout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that can be pinched to zoom (1x to 4x around its centre) and dragged while zoomed,
 * when zoomEnabled is set or it is shown in the image dialog (dialogMode). A tap or long press
 * that neither zoomed nor dragged still reaches the click listeners.
 */
public class CustomImageView extends ImageView {
	public boolean zoomEnabled = false;
	public boolean dialogMode = false;
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private boolean moved;

	public CustomImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is clamped to 1–4 from the current X scale. Back at 1 the translation
				// is cleared, so the image returns to its place.
				float scale = Math.max(1f, Math.min(4f, getScaleX() * detector.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				if (scale == 1f) {
					setTranslationX(0);
					setTranslationY(0);
				}
				moved = true;
				return true;
			}
		});
	}

	public void resetZoom() {
		setScaleX(1f);
		setScaleY(1f);
		setTranslationX(0);
		setTranslationY(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomEnabled && !dialogMode) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// moved is reset on each new touch, so a later plain tap clicks again.
			moved = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getScaleX() > 1f
				&& !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
			// Raw screen coordinates are used because the translation moves the view, which would
			// shift view-relative coordinates with it.
			setTranslationX(getTranslationX() + event.getRawX() - lastX);
			setTranslationY(getTranslationY() + event.getRawY() - lastY);
			// A pager around the image must not take the drag as a page swipe.
			getParent().requestDisallowInterceptTouchEvent(true);
			moved = true;
		}
		// Stored on every event, including DOWN, so the first MOVE measures from the touch point.
		lastX = event.getRawX();
		lastY = event.getRawY();
		if (moved) {
			// Once zoomed or dragged, the super class gets a cancel so neither click nor long
			// click fires.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		} else {
			super.onTouchEvent(event);
		}
		return true;
	}
}
