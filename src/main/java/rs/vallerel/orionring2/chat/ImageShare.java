/*
 * Shows the image whose URI string comes in the launching intent's "uri" extra and lets the user
 * send it or dismiss it. Sending reads the bitmap back from the image view on a background thread,
 * writes it to external storage through saveImage, and returns the saved path in the "filename"
 * extra of an OK result. Dismissing clears MainActivity.shareImage and closes the screen. The
 * lifecycle methods report screen views to analytics and pause or resume state to RingApplication.
 */
package rs.vallerel.orionring2.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;

import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;

public class ImageShare extends Activity implements View.OnClickListener{
	private ImageView image;
	private Uri share;
	private RelativeLayout wrapper,send, cancel;
	private Tracker mTracker;
	private String TAG = "ImageShare";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTracker = ((RingApplication)getApplication()).getTracker(RingApplication.RingTracker.APP_TRACKER);
		
		setContentView(R.layout.image_layout);
		
		Intent intent = getIntent();
		if(intent!=null){
			// The URI arrives as a string extra and is parsed here; the send step later reads the
			// picture back from the view, not from this URI.
			share = Uri.parse(intent.getStringExtra("uri"));
		}else{
			finish();
		}
		
		image = findViewById(R.id.image);
		image.setImageURI(share);
		
		send = findViewById(R.id.rl_share_image);
		cancel = findViewById(R.id.rl_cancel_share);
		wrapper = findViewById(R.id.rl_wrapper);
		
		send.setOnClickListener(this);
		cancel.setOnClickListener(this);
		wrapper.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MainActivity.shareImage = null;
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(Ring.PLAY_STORE){
			// Report the activity start and screen view to Analytics
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mTracker.setScreenName(TAG);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		RingApplication.activityPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RingApplication.activityResumed();
	}

	@Override
	public void onClick(View v) {
		
		// Three targets: send saves and returns a result, cancel closes directly, and the outer
		// wrapper behaves like the back key.
		switch(v.getId()){
			case R.id.rl_share_image:
				/** Save image to disk on a thread and send its name back as the result */
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = null;
						
						// Bitmap-backed drawables hand over their bitmap as is, with no redraw.
						if(image.getDrawable() instanceof BitmapDrawable){
							bitmap = ((BitmapDrawable)image.getDrawable()).getBitmap();
						}else{
							Drawable drawable = image.getDrawable();
							// Drawables that are not bitmaps are drawn into a new ARGB_8888 bitmap
							// at their intrinsic size. An image that did not load (no drawable, or
							// one without a size) leaves no bitmap.
							if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
								bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								drawable.draw(new Canvas(bitmap));
							}
						}
						
						// The result is sent even when no bitmap exists, so the caller then gets
						// RESULT_OK with no "filename" extra.
						Intent data = new Intent();
						
						if(bitmap==null){
							if(Ring.DEBUGGING)Ring.debug(TAG, "shareimage", "bitmap == null");
						}else{
							if(Ring.DEBUGGING)Ring.debug(TAG, "shareimage", "bitmap exists, saving");
							// "share.jpg" only supplies the extension; the real name is
							// timestamped, so this always writes a JPEG.
							String name = saveImage(bitmap, "share.jpg");
							data.putExtra("filename", name);
							if(Ring.DEBUGGING)Ring.debug(TAG, "shareimage", "bitmap exists, saving, sharename: "+name);
						}
						setResult(RESULT_OK, data);
						finish();
					}
				}).start();
				
				break;
			case R.id.rl_cancel_share:
				MainActivity.shareImage = null;
				finish();
				break;
			// Tapping the area around the image dismisses it the same way the back key does.
			case R.id.rl_wrapper:
				MainActivity.shareImage = null;
				onBackPressed();
				break;
		}
	}
	
    /**
     * Writes the bitmap into "Ring+/Ring+ Images" on external storage as Shared_<current
     * millis>.<extension of filename>, and returns that full path, or null for a null bitmap or a
     * failed write.
     */
    public String saveImage(Bitmap myBitmap, String filename) {
        if (myBitmap == null) {
            return null;
        }
        // mkdir makes one level only, so the parent "Ring+" is created before its "Ring+ Images"
        // child.
        File dir = new File(Environment.getExternalStorageDirectory() + "/Ring+");
        if (!dir.exists()) {
            dir.mkdir();
        }
        dir = new File(Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images");
        if (!dir.exists()) {
            dir.mkdir();
        }
        
        // The lookahead splits at the last dot only: "share.jpg" gives ["share", "jpg"], and
        // "a.b.png" gives ["a.b", "png"]; a name without a dot has no index 1.
        String extension = filename.split("\\.(?=[^\\.]+$)")[1];
        String file = Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images/Shared_" + System.currentTimeMillis() +"."+ extension;
        File f = new File(file);
        try {
            FileOutputStream fo = new FileOutputStream(f);
            // Only "png" (any case) selects PNG; every other extension is written as JPEG, both at
            // quality 100.
            if (extension.equalsIgnoreCase("png")) {
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
            } else {
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            }
            fo.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	
}
