/*
 * ImageView that measures normally and then copies the resulting width into its height.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that is always as tall as it is wide, so grid cells stay square.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first so the width reflects both the layout's width spec and the drawable.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width wins; the height requested by the layout is ignored.
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

}
