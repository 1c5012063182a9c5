/*
 * ListView whose height can be switched from the parent's measure spec to the total height of all
 * its rows. setExpanded only stores the flag, so the switch takes effect on the next measure pass.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures to the full height of all its rows instead of
 * scrolling them, so it can sit inside another scrolling view (for example a list header).
 */
public class ExpandableHeightListView extends ListView {

	private boolean expanded = false;

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does not request a new layout itself; call it before the view is laid out, or call
	 * requestLayout afterwards.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest size a measure spec can hold (the top two bits are the mode). With
			// AT_MOST, ListView adds up the heights of all rows and reports that total.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			// When collapsed it measures exactly like a plain ListView.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
