/*
 * Preference row that shows an LED image in its widget area. setLed stores the drawable and calls
 * notifyChanged, which makes the list rebind the row; onBindView then applies the stored drawable.
 */
package rs.vallerel.orionring2.ui;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

import rs.vallerel.orionring2.R;

public class LedPreference extends Preference {
	private int ledDrawable=R.drawable.led_disconnected;
	public LedPreference(Context context) {
		super(context);
		setWidgetLayoutResource(R.layout.preference_led);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final ImageView led = (ImageView) view.findViewById(R.id.led);
		// The null check skips the image when the bound layout has no view with this id.
		if (led != null)
			led.setImageResource (ledDrawable);
	}
	public void setLed(int drawableRes) {
		ledDrawable=drawableRes;
		notifyChanged();
	}

}
