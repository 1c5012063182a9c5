package rs.vallerel.orionring2.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Shows one chat image over the whole screen: the file in "local_image_path", or else the image
 * at "image_url". "friendId" is the user the image came from; like the sticker screen opened from
 * a chat, this screen reports last-seen to that user while it is shown.
 */
public class FullScreenImage extends Activity {

	private ImageView image;
	private String friendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.full_screen_image);

		image = (ImageView) findViewById(R.id.iv_full_screen_image);

		String localImagePath = getIntent().getStringExtra("local_image_path");
		String imageUrl = getIntent().getStringExtra("image_url");
		friendId = getIntent().getStringExtra("friendId");

		if (localImagePath != null) {
			Picasso.with(this).load(new File(localImagePath))
					.error(R.drawable.photo_not_found)
					.placeholder(R.drawable.photo_placeholder)
					.fit()
					.centerInside()
					.into(image);
		} else {
			Picasso.with(this).load(imageUrl)
					.error(R.drawable.photo_not_found)
					.placeholder(R.drawable.photo_placeholder)
					.fit()
					.centerInside()
					.into(image);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		RingApplication.activityResumed();
		new AHttpRequest().setLastSeen(UserPreferences.getUsername(), friendId, "1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		RingApplication.activityPaused();
	}
}
