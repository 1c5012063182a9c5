/*
 * Each onScale step from the platform detector is passed to a CompatibilityScaleGestureListener,
 * which receives this wrapper; the begin and end callbacks keep SimpleOnScaleGestureListener's
 * defaults.
 */
package rs.vallerel.orionring2.compatibility;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Wraps android.view.ScaleGestureDetector and reports each scale step to a
 * CompatibilityScaleGestureListener, passing this wrapper instead of the platform detector.
 */
public class CompatibilityScaleGestureDetector {

	private ScaleGestureDetector detector;
	/**
	 * Null until setOnScaleListener is called, and onScale dereferences it, so it must be set
	 * before the first scale step.
	 */
	private CompatibilityScaleGestureListener listener;

	public CompatibilityScaleGestureDetector(Context context) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The listener's answer tells the platform detector whether the step was used.
				return listener.onScale(CompatibilityScaleGestureDetector.this);
			}
		});
	}

	public void setOnScaleListener(CompatibilityScaleGestureListener newListener) {
		listener = newListener;
	}

}
