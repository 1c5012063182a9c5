/*
 * Shrinks an image message, rewrites the file in place, uploads it as base64 and then sends the
 * message under the uploaded name. Each start command queues one MessageModel as a
 * MyImageUplodingThread. thread holds the single running upload, and when it finishes, manageQueue
 * starts the next queued one or stops the service, so uploads run one at a time in arrival order.
 * A message whose upload fails twice is stored with status 10, and a message_update broadcast
 * names its friend.
 */
package rs.vallerel.orionring2.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.http.message.BasicNameValuePair;

import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.proprietary.BitmapOperations;
import rs.vallerel.orionring2.proprietary.Ring;

public class ImageUploadService extends Service {
	private static final String TAG = "ImageUploadService";

	/**
	 * The upload now running, or null when none is; a new start launches a thread only when this
	 * is null.
	 */
	private MyImageUplodingThread thread;

	private Queue<MyImageUplodingThread> myQueue;

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) return START_NOT_STICKY;

		// The data extra must be a MessageModel whose message field holds the local image path.
		if (intent.getParcelableExtra("data") == null) return START_NOT_STICKY;

		MessageModel model = intent.getParcelableExtra("data");

		if (myQueue == null) {
			myQueue = new LinkedList<>();
		}

		MyImageUplodingThread obj = new MyImageUplodingThread(model);
		myQueue.add(obj);

		if (thread == null) {
			thread = myQueue.poll();
			thread.start();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	class MyImageUplodingThread extends Thread {

		private MessageModel model;

		public MyImageUplodingThread(MessageModel model) {
			this.model = model;
		}

		@Override
		public void run() {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // obtain the size of the image,
			// without loading it in memory
			BitmapFactory.decodeFile(model.getMessage(), options);

			int currentWidth = options.outWidth;
			int currentHeight = options.outHeight;

			if (Ring.DEBUGGING) Ring.debug("ImageUploadingServices", "scaling", "old width: " + currentWidth + ", old height: " + currentHeight);

			// derive the target dimensions from the aspect ratio, bounded by 1200
			float imageArspectRatio = (float) currentWidth / currentHeight;
			int desiredWidth = 1200;
			int desiredHeight;

			// Width stays 1200 and height follows the ratio: 4000x3000 gives ratio 1.33 and
			// 1200x900, and 3000x4000 gives ratio 0.75 and 1200x1600. Only a ratio that is not
			// positive takes the other branch.
			if (imageArspectRatio > 0) {

				desiredHeight = (int) (1200 / imageArspectRatio);

			} else {

				desiredWidth = (int) (1200 * imageArspectRatio);
				desiredHeight = 1200;

			}

			if (Ring.DEBUGGING) Ring.debug("ImageUploadingServices", "scaling", "new width: " + desiredWidth + ", new height: " + desiredHeight);

			Bitmap bitmap = BitmapOperations.decodeFile(model.getMessage(), desiredWidth, desiredHeight, BitmapOperations.ScalingLogic.FIT);

			Bitmap scaled = BitmapOperations.createScaledBitmap(
					bitmap, desiredWidth, desiredHeight,
					BitmapOperations.ScalingLogic.FIT);

			// The scaled bitmap overwrites the original file, so the local copy keeps the reduced
			// size.
			File imageTemp = new File(model.getMessage());

			// The split happens at the last dot only, so photo.v2.png gives png, and the path must
			// contain a dot or index 1 does not exist. Only png is kept as PNG; every other
			// extension is written as JPEG.
			String extension = model.getMessage().split("\\.(?=[^\\.]+$)")[1];
			try {
				FileOutputStream fileoutputstream = new FileOutputStream(imageTemp);
				if (extension.equalsIgnoreCase("png")) {
					scaled.compress(Bitmap.CompressFormat.PNG, 100, fileoutputstream);
				} else {
					scaled.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
				}

				fileoutputstream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent = new Intent("message_update");
			// Announces the rewritten file with cache_bust before the upload begins.
			intent.putExtra("cache_bust", true);
			LocalBroadcastManager.getInstance(
					getApplicationContext()).sendBroadcast(intent);

			AHttpRequest obj = new AHttpRequest();
			obj.updateStatusAction(model.getUserID(), model.getFriendId(), "0", "");

			String encodedImage = Utils.encodeToBase64(scaled);

			// The server name is the user ID, an underscore, the message ID and the original
			// extension, e.g. 12_345.jpg; after success it replaces the local path as the message
			// body and the type becomes 2.
			String imageName = model.getUserID() + "_" + model.getId() + "." + extension;

			HttpRequest request = new HttpRequest();
			List nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("content", encodedImage));
			nameValuePairs.add(new BasicNameValuePair("name", imageName));

			// When offline, nothing is sent and the message is not marked failed; the queue still
			// moves on.
			if (Utils.isOnline(getApplicationContext())) {
				String response = null;
				// one retry if the first upload attempt fails
				try {
					Log.i("GAJA_API", "https://uploads.example/upload_image.php POST");
					response = request.postData("https://uploads.example/upload_image.php", nameValuePairs);
					Log.i("GAJA_API", "https://uploads.example/upload_image.php GET\n" + response);
				} catch (Exception e) {
					try {
						Log.i("GAJA_API", "https://uploads.example/upload_image.php POST");
						response = request.postData("https://uploads.example/upload_image.php", nameValuePairs);
						Log.i("GAJA_API", "https://uploads.example/upload_image.php GET\n" + response);
					} catch (Exception ex) {
					}
				}

				if (response != null) {

					model.setMessage(imageName);
					model.setMessageType(2);

					if (Ring.DEBUGGING) Ring.debug("ImageUploadingServices", "image name", model.getMessage());

					obj.sendMessage(model);
				} else {
					// Both attempts failed: the message is marked failed (10), which its conversation shows.
					DBAdapter adapter = new DBAdapter(getApplicationContext());
					adapter.openDatabase();
					MessageModel failed = adapter.getMessage(model.getId() + "");
					failed.setMessageStatus(10);
					failed.setId(failed.getMessageId());
					failed.setMessageId(0);
					adapter.insertOrUpdateMessage(failed);
					adapter.close();
					Intent update = new Intent("message_update");
					update.putExtra("control_update", model.getFriendId());
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(update);
				}

			}

			// Runs after every outcome of the upload, online or not.
			manageQueue();

		}
	}

	/**
	 * Runs on the finished upload thread. Setting thread to the next upload before starting it
	 * keeps onStartCommand from launching a second one at the same time; once the queue is empty,
	 * thread becomes null and the service stops itself.
	 */
	private void manageQueue() {
		thread = myQueue.poll();
		if (thread != null) {
			thread.start();
		} else {
			stopSelf();
		}
	}
}
