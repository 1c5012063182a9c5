/*
 * Image button that edits a linked AddressText. A tap deletes one character before the cursor, and
 * a long press clears the whole field. setAddressWidget must be called before any click, since
 * both handlers use the field directly.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class EraseButton extends ImageView implements AddressAware, View.OnClickListener, View.OnLongClickListener {

	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		this.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (address.getText().length() > 0) {
			// Only the selection start is used, so with a range selected one character before it
			// is deleted. When there is no cursor (-1), deletion happens at the end of the text.
			int start = address.getSelectionStart();
			if(start == -1 )
				start = address.getEditableText().length();
			if (start > 0)
				address.getEditableText().delete(start - 1, start);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		address.getEditableText().clear();
		// Returning true consumes the long press, so onClick does not also run.
		return true;
	}

	@Override
	public void setAddressWidget(AddressText addressText) {
		this.address = addressText;
	}

}
