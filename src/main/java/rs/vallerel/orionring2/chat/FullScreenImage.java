/*
 * onCreate chooses the image source from the launching Intent. When there is no local file, it
 * starts DownloadService with a ResultReceiver, and that receiver's final progress report calls
 * the same show() used for local files. show() is the only code that fills the ImageView, and it
 * does so through Picasso. onResume and onPause bracket the visible period with RingApplication's
 * resumed and paused calls, and every resume also sends a last-seen update for friendId.
 */
package rs.vallerel.orionring2.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import rs.vallerel.orionring2.services.DownloadService;

/**
 * Shows one chat image over the whole screen: the file in "local_image_path", or else the image
 * at "image_url", downloaded first. "friendId" is the user the image came from; like the sticker
 * screen opened from a chat, this screen reports last-seen to that user while it is shown.
 */
public class FullScreenImage extends Activity {

	private ImageView image;
	private String friendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.full_screen_image);

		image = findViewById(R.id.iv_full_screen_image);

		String localImagePath = getIntent().getStringExtra("local_image_path");
		String imageUrl = getIntent().getStringExtra("image_url");
		friendId = getIntent().getStringExtra("friendId");

		// A local path wins even when image_url is also given; only when it is absent is anything
		// downloaded.
		if (localImagePath != null) {
			show(new File(localImagePath));
		} else {
			// not on the device yet: DownloadService saves it under its name, shown once complete
			final String name = Uri.parse(imageUrl).getLastPathSegment();
			// The placeholder stays until the download reports completion; if it never does,
			// nothing replaces it.
			image.setImageResource(R.drawable.photo_placeholder);
			Intent download = new Intent(this, DownloadService.class);
			download.putExtra("url", name);
			// no handler: the result comes on the download's thread, and the image is set on the main one
			download.putExtra("receiver", new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Intermediate progress reports and any other result code are ignored, so
					// show() runs once, at 100.
					if (resultCode == DownloadService.UPDATE_PROGRESS && resultData.getInt("progress") == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// This folder must match where DownloadService writes the file, or
								// Picasso shows photo_not_found instead.
								show(new File(Environment.getExternalStorageDirectory(), "Ring+/Ring+ Images/" + name));
							}
						});
					}
				}
			});
			startService(download);
		}
	}

	/**
	 * Picasso decodes off the main thread, scales the file to fit inside the view without
	 * cropping, and shows photo_not_found if the file cannot be read.
	 */
	private void show(File file) {
		Picasso.with(this).load(file)
				.error(R.drawable.photo_not_found)
				.placeholder(R.drawable.photo_placeholder)
				.fit()
				.centerInside()
				.into(image);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activityResumed here and activityPaused in onPause must stay paired.
		RingApplication.activityResumed();
		// Sent on every resume, not just the first, so coming back to the screen refreshes
		// last-seen; friendId is whatever the Intent carried.
		new AHttpRequest().setLastSeen(UserPreferences.getUsername(), friendId, "1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		RingApplication.activityPaused();
	}
}
