/*
 * ListView that resizes a header ImageView through overscroll. setParallaxImageView names the
 * image. setViewsBounds then records its resting height and its maximum height once the image is
 * laid out. overScrollBy grows or shrinks the image's layout height during touch drags, and
 * onTouchEvent animates it back on release. All three steps read the two shared heights, and until
 * they are measured the image is never stretched.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A ListView whose header image stretches while the user drags past the top of the list, and
 * springs back to its resting height on release. Works like CustomScrollView, but for a list.
 */
public class ParallaxScollListView extends ListView {
	/**
	 * Zoom factor under which the maximum height equals the drawable's height scaled to the view
	 * width.
	 */
	public static final double NO_ZOOM = 1;

	private ImageView mImageView;
	/**
	 * Both heights are -1 until setViewsBounds measures them. While mDrawableMaxHeight is -1 no
	 * height passes the check in overScrollBy, so stretching is off.
	 */
	private int mDrawableMaxHeight = -1;
	/**
	 * Resting height, taken from the first successful setViewsBounds; it is the lower bound when
	 * shrinking and the target of the release animation.
	 */
	private int mImageViewHeight = -1;

	public ParallaxScollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The image must be part of a header of this list.
	 */
	public void setParallaxImageView(ImageView iv) {
		// CENTER_CROP keeps the image filling the view as its height changes.
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView = iv;
	}

	/**
	 * Must be called after the image is laid out and has its drawable. Measured only once; until
	 * the image has a drawable each call does nothing, so a later call can still measure it.
	 */
	public void setViewsBounds(double zoomRatio) {
		if (mImageViewHeight == -1 && mImageView != null && mImageView.getDrawable() != null) {
			// The current height becomes the resting height, so the image must be at rest, not
			// stretched, when this first succeeds.
			mImageViewHeight = mImageView.getHeight();
			// Scales the drawable's height to the view width: a drawable 1000x800 in a view 500 px
			// wide gives 400, and a zoom of 2 a maximum of 800. A zoom below 1 counts as 1.
			double drawableWidthToViewWidthRatio = mImageView.getDrawable().getIntrinsicWidth() / Double.valueOf(mImageView.getWidth());
			mDrawableMaxHeight = (int) ((mImageView.getDrawable().getIntrinsicHeight() / drawableWidthToViewWidthRatio) * ((zoomRatio > NO_ZOOM) ? zoomRatio : NO_ZOOM));
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
								   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only finger-driven overscroll resizes the image, and only while it is not above its
		// maximum height.
		if (mImageView != null && mImageView.getHeight() <= mDrawableMaxHeight && isTouchEvent) {
			// deltaY is negative while the finger pulls the list down past its top.
			if (deltaY < 0) {
				// Dragging down past the top: the image grows by half the drag distance, capped
				// at mDrawableMaxHeight.
				if (mImageView.getHeight() - (deltaY / 2) >= mImageViewHeight) {
					// Example: at height 400 a deltaY of -30 gives 415, which is set when the
					// maximum is 800; at 790 the same drag stops at 800.
					mImageView.getLayoutParams().height = (mImageView.getHeight() - (deltaY / 2) < mDrawableMaxHeight)
							? mImageView.getHeight() - (deltaY / 2) : mDrawableMaxHeight;
					mImageView.requestLayout();
				}
				// Returning without calling super keeps the list itself from overscrolling while
				// the image absorbs the pull.
				return false;
			} else if (mImageView.getHeight() > mImageViewHeight) {
				// Dragging back up: the image shrinks first, never below its resting height.
				mImageView.getLayoutParams().height = (mImageView.getHeight() - deltaY > mImageViewHeight)
						? mImageView.getHeight() - deltaY : mImageViewHeight;
				mImageView.requestLayout();
				// Example: with a resting height of 400, an image at 600 and a deltaY of 50
				// becomes 550, while one at 420 stops at 400; the list is not scrolled by super
				// until the image is back at rest.
				return true;
			}
		}
		// Fling overscroll, an image already at rest while dragging up, and the state before
		// setViewsBounds all scroll the list normally.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// On release a stretched image animates back to its resting height.
		if (ev.getAction() == MotionEvent.ACTION_UP && mImageView != null
				&& mImageViewHeight != -1 && mImageView.getHeight() > mImageViewHeight) {
			Animation animation = new SlideBackUpAnimimation(mImageView, mImageViewHeight, false);
			animation.setDuration(300);
			mImageView.startAnimation(animation);
		}
		// The release still reaches ListView afterwards, so normal scrolling and item clicks carry
		// on.
		return super.onTouchEvent(ev);
	}

}
