/*
 * Animation that changes a view's layout height from its height at construction to a target
 * height.
 */
package rs.vallerel.orionring2.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideBackUpAnimimation extends Animation {

	View view;
	int targetHeight;
	int originalHeight;
	int extraHeight;
	boolean down;

	/**
	 * The starting height is read here, so the view should already be laid out; extraHeight can be
	 * negative for a shrink.
	 */
	protected SlideBackUpAnimimation(View view, int targetHeight, boolean down) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.down = down;
		originalHeight=view.getHeight();
		extraHeight=this.targetHeight - originalHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At t=0 the height is the original and at t=1 it is the target. For example, original 100
		// and target 300 give extra 200, so t=0.5 yields 300-100=200.
		int newHeight = (int) (targetHeight - extraHeight * (1.0F - interpolatedTime));
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}
}
