/*
 * A ScrollView that stretches a header ImageView while the user pulls down past the top, then
 * starts a slide-back animation on release. setImageViewToSlide registers two internal listeners.
 * One receives upward overscrolls and grows the image up to a height derived from the drawable's
 * aspect ratio and zoomRatio. The other reacts to ACTION_UP. The base and maximum heights are read
 * once, in a runnable posted from init, and stay -1 until then.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;

import rs.vallerel.orionring2.R;

public class CustomScrollView extends ScrollView {
    /**
     * A ratio of 1 means the drawable is scaled to the view width with no extra zoom;
     * setViewsBounds raises any smaller ratio to this.
     */
    public static final double NO_ZOOM = 1;

    private ArrayList<OnOverScrollByListener> mOnOverScrollByList = new ArrayList<>();
    private ArrayList<OnTouchEventListener> mOnTouchEventList = new ArrayList<>();

    private ImageView mImageView;
    /**
     * Both heights stay -1 until setViewsBounds measures them.
     */
    private int mDrawableMaxHeight = -1;
    private int mImageViewHeight = -1;


    private OnOverScrollByListener onScroll = new OnOverScrollByListener() {

        @Override
        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                    int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

            // Resizes only for touch-driven overscroll and only while the image is not taller than
            // its maximum.
            if (mImageView.getHeight() <= mDrawableMaxHeight
                && isTouchEvent) {

                // Scroll up, resize (enlarge) the ImageView
                if (deltaY < 0) {

                    // The image grows by half the pull. From a height of 300 with deltaY -40, the
                    // target is 320; with a maximum of 310, the height is capped at 310.
                    if (mImageView.getHeight() - (deltaY / 2) >= mImageViewHeight) {
                        mImageView.getLayoutParams().height = (mImageView.getHeight() - (deltaY / 2) < mDrawableMaxHeight)
                                ? mImageView.getHeight() - (deltaY / 2) : mDrawableMaxHeight;
                        mImageView.requestLayout();
                    }
                    // Returning false lets the ScrollView still apply its own overscroll handling.
                    return false;
                }
                // Scroll down, resize (narrow) the ImageView
                else if (mImageView.getHeight() > mImageViewHeight) {
                    // Shrinks by the full delta but never below the base height.
                    mImageView.getLayoutParams().height = (mImageView.getHeight() - deltaY > mImageViewHeight) ? mImageView.getHeight() - deltaY : mImageViewHeight;
                    mImageView.requestLayout();
                    return true;
                }

            }
            return false;
        }
    };

    private OnTouchEventListener onTouched = new OnTouchEventListener() {

        @Override
        public void onTouchEvent(MotionEvent event) {
            // mImageViewHeight - 1 < height holds whenever the image is at or above its base
            // height, so every release in that state starts the 300 ms animation with the base
            // height.
            if (event.getAction() == MotionEvent.ACTION_UP &&
                    mImageViewHeight - 1 < mImageView.getHeight()) {
                Animation animation = new SlideBackUpAnimimation(mImageView, mImageViewHeight, false);
                animation.setDuration(300);
                mImageView.startAnimation(animation);
            }


        }

    };

    public interface OnOverScrollByListener {
        boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                             int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
    }


    public interface OnTouchEventListener {
        void onTouchEvent(MotionEvent event);
    }

    public CustomScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private double mZoomRatio = NO_ZOOM;
    private void init(Context context, AttributeSet attr) {
        if (attr != null) {
            // Views built in code, with no attributes, keep NO_ZOOM.
            TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attr, R.styleable.CustomScrollView, 0, 0);
            // Zoom defaults to NO_ZOOM.
            mZoomRatio = styledAttrs.getFloat(R.styleable.CustomScrollView_zoomRatio, (float) NO_ZOOM);
        }
        // Must be called after initial view measurement and after setting Bitmap on ImageView
        post(new Runnable() {
            @Override
            public void run() {
                // Uses the ratio read in init.
                setViewsBounds(mZoomRatio);
            }
        });
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean rtn = false;
        for (int i = 0; i < mOnOverScrollByList.size(); i++) {
            // Only upward overscroll (negative deltaY) is passed on. The result is true if any
            // listener returned true; otherwise the view scrolls as a ScrollView does.
            if (deltaY < 0)
                rtn = (mOnOverScrollByList.get(i).overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent))
                        ? true : rtn;
        }
        return rtn || super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every listener sees each event before the ScrollView's own handling, whose result is
        // always returned.
        for (int i = 0; i < mOnTouchEventList.size(); i++)
            mOnTouchEventList.get(i).onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }




    public void setImageViewToSlide(ImageView iv) {
        // CENTER_CROP keeps the drawable filling the image as its height changes, cropping the
        // sides.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView = iv;

        // Each call adds the two listeners again; nothing removes them.
        addOnScrolledListener(onScroll);
        addOnTouchListener(onTouched);
    }

    private void addOnScrolledListener(OnOverScrollByListener subscriber) {
        mOnOverScrollByList.add(subscriber);
    }

    private void addOnTouchListener(OnTouchEventListener subscriber) {
        mOnTouchEventList.add(subscriber);
    }

    public void setViewsBounds(double zoomRatio) {

        // Measures only once, and only if an image is already set; after mImageViewHeight is set,
        // later calls do nothing.
        if (mImageViewHeight == -1 && mImageView != null) {
            try {
                mImageViewHeight = mImageView.getHeight();
                // For a drawable 1000 wide in a 500 wide view, the ratio is 2. A drawable height
                // of 800 gives 400, and zoom 1.5 gives a maximum of 600. If the drawable is
                // missing, the base height is already set but the maximum stays -1, so the stretch
                // check never passes.
                double drawableWidthToViewWidthRatio = mImageView.getDrawable().getIntrinsicWidth() / Double.valueOf(mImageView.getWidth());
                mDrawableMaxHeight = (int) ((mImageView.getDrawable().getIntrinsicHeight() / drawableWidthToViewWidthRatio) * ((zoomRatio > NO_ZOOM) ? zoomRatio : NO_ZOOM));
            } catch (Exception e) {
            }
        }
    }

}
