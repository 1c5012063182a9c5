/*
 * EditText for the dialed address that also implements RingManager.AddressType, storing a display
 * name next to its text for RingManager to read.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import rs.vallerel.orionring2.RingManager;

/**
 * The dialer's address field. Besides the typed text it keeps the name shown for the number,
 * which goes with the call as the remote display name.
 */
public class AddressText extends AppCompatEditText implements RingManager.AddressType {

	/**
	 * Null until set. Only setDisplayedName changes it, so editing the text leaves the name as it
	 * was.
	 */
	private String displayedName;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	@Override
	public String getDisplayedName() {
		return displayedName;
	}
}
