/*
 * Touch listener that feeds events to a GestureDetector and turns each fling into a left, right,
 * up or down swipe callback, chosen by the dominant axis. The callbacks do nothing by default, so
 * subclasses override only the directions they need.
 */
package eu.wellevex.sdk.video.ui.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private GestureDetector detector;

	/**
	 * Recover the information about the gesture performed to launch actions.
	 *
	 * @param context The context used by the gesture detector.
	 */
	protected SwipeTouchListener(Context context) {
		detector = new GestureDetector(context, new SwipeGestureListener());
	}

	public void onSwipeLeft() {}

	public void onSwipeRight() {}

	public void onSwipeUp() {}

	public void onSwipeDown() {}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int MIN_SWIPE_DISTANCE = 100;
		private static final int MIN_SWIPE_VELOCITY = 100;

		/**
		 * Claiming the down event lets the detector keep receiving the gesture, so that onFling
		 * can be reported.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// A fling counts only when it moves more than 100 px along its larger axis at more
				// than 100 px/s on that axis. Example: dx 150, dy -40 at velocityX 500 gives a
				// right swipe, while dx 80 gives nothing.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > MIN_SWIPE_DISTANCE
							&& Math.abs(velocityX) > MIN_SWIPE_VELOCITY) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > MIN_SWIPE_DISTANCE
							&& Math.abs(velocityY) > MIN_SWIPE_VELOCITY) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
	}
}
