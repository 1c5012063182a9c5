/*
 * TextView that acts as a single-choice picker. setItems stores the array and shows its first
 * entry. A click calls showList, which builds a fresh ListView and PopupWindow each time, styled
 * from the text size, color and row count set beforehand. A pick writes selectedPosition, clears
 * defaultItemSelected, shows the text and closes the popup, so the getters reflect the last pick
 * or the default.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text field that shows the chosen item and opens its items in a drop-down list. After
 * setItems the first item is shown as the default; getDefaultItemSelected stays true until the
 * user picks an item from the list. Tapping the field opens the list again.
 */
public class SpinnerDropDownList extends TextView {

	private String[] items;
	/**
	 * These three stay 0 until their setters run, and showList reads them as they are at the
	 * moment the list opens.
	 */
	private float itemTextSize;
	private int itemBackgroundColor;
	private int visibleItemNo;
	/**
	 * Is -1 only before the first setItems; after that it is always an index into items.
	 */
	private int selectedPosition = -1;
	private boolean defaultItemSelected = true;
	/**
	 * Kept so that an open list can be closed before a new one is shown, and so that the item
	 * click can dismiss it.
	 */
	private PopupWindow popup;

	public SpinnerDropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to open before setItems.
				if (items != null)
					showList(v);
			}
		});
	}

	/**
	 * Replaces the items and resets the choice to the default, the first item.
	 */
	public void setItems(String[] items) {
		this.items = items;
		selectedPosition = 0;
		defaultItemSelected = true;
		// items must hold at least one entry, because reading items[0] throws on an empty array.
		setText(items[0]);
	}

	/**
	 * Text size of the list rows, in sp.
	 */
	public void setItemTextSize(float size) {
		itemTextSize = size;
	}

	public void setItemBackgroundColor(int color) {
		itemBackgroundColor = color;
	}

	/**
	 * The list is as tall as this many rows; longer lists scroll.
	 */
	public void setVisibleItemNo(int number) {
		visibleItemNo = number;
	}

	/**
	 * Opens the items in a drop-down under anchor, as wide as anchor. Picking an item shows it in
	 * this field and closes the list.
	 */
	public void showList(View anchor) {
		// Closes a list still open from an earlier tap, so that only one popup is showing at a
		// time.
		if (popup != null && popup.isShowing())
			popup.dismiss();

		ListView list = new ListView(getContext());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The one-argument setTextSize takes sp, matching what setItemTextSize expects.
				row.setTextSize(itemTextSize);
				row.setBackgroundColor(itemBackgroundColor);
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				defaultItemSelected = false;
				setText(items[position]);
				// Reads the field at click time, which is the window this list was shown in,
				// because each showList assigns a new one.
				popup.dismiss();
			}
		});

		// All rows share one layout, so the first row's height gives the list height.
		View row = adapter.getView(0, null, list);
		row.measure(MeasureSpec.makeMeasureSpec(anchor.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Example: rows 48 px high, 5 visible rows and a 2 px divider give 48*5 + 2*4 = 248 px.
		int height = row.getMeasuredHeight() * visibleItemNo
				+ list.getDividerHeight() * (visibleItemNo - 1);

		// The last argument makes the window focusable, so it takes key and touch input while it
		// is open.
		popup = new PopupWindow(list, anchor.getWidth(), height, true);
		// A background lets a touch outside the list close it.
		popup.setBackgroundDrawable(new ColorDrawable(itemBackgroundColor));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}

	public boolean getDefaultItemSelected() {
		return defaultItemSelected;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

}
