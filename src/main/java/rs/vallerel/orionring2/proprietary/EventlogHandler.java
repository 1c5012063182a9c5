/*
 * On each broadcast, a background thread rotates the live event log into a timestamped zip and
 * then uploads each entry of the log directory to a provisioning endpoint, newest first. Files
 * whose server reply contains OK are copied into a .copy folder under external storage and
 * deleted, so files that fail to upload stay for a later broadcast. Nothing is rotated or sent
 * while isConnected reports no active connected network.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EventlogHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Ring.DEBUGGING)
			Ring.debug("EventLogHandler", "onReceive");

		// start the handler in a new thread
		new Thread(new Runnable() {

			@Override
			public void run() {

				String path_logs = Ring.path_logs;
				String logBaseName = "eventlog";
				File original = new File(path_logs + "eventlog");
				
				if (Ring.DEBUGGING)
					Ring.debug("EventLogHandler", logBaseName, original.toString());
				
				if (Ring.DEBUGGING)
					Ring.debug("EventLogHandler", logBaseName, "isConnected "+isConnected(RingApplication.getAppContext()));

				if (isConnected(RingApplication.getAppContext())) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					// The yyyyMMddHHmmss pattern yields 14 digits at one-second resolution, so two
					// rotations within the same second produce the same file names.
					String timeStamp = sdf.format(new Date());
					
					if (Ring.DEBUGGING)
						Ring.debug("EventLogHandler", logBaseName, "Timestamp = "+timeStamp);
					
					String newFileName = logBaseName+"."+timeStamp;
					
					// The live log is rotated in four steps: copy to a stamped file, delete the
					// original, zip the copy to eventlog.<stamp>.zip, then delete the copy. The
					// next log therefore starts empty. A failed copy ends the run before the original
					// is deleted.
					if (original.exists()) {
						// This rebuilds the same path as original, so it still points at the
						// identical file.
						original = new File(path_logs + logBaseName);
						File logFileCopy = new File(path_logs + newFileName);
						try {
							Ring.copy(original, logFileCopy);
							if (Ring.DEBUGGING)
								Ring.debug("EventLogHandler", logBaseName, "Copy has been made");
						} catch (IOException e1) {
							// the live log stays for a later broadcast
							return;
						}

						original.delete();
						if (Ring.DEBUGGING)
							Ring.debug("EventLogHandler", logBaseName, "Original file deleted");
						
						// The zip is written to the same directory, so the upload loop below picks
						// it up together with any older zips.
						Ring.zip(new String[] { path_logs+newFileName }, path_logs+"eventlog."+timeStamp+".zip");
						
						logFileCopy.delete();
						if (Ring.DEBUGGING)
							Ring.debug("EventLogHandler", logBaseName, "Copy file deleted");
					}
					File mediaStorageDir = new File(path_logs);
					// list the log files
					File[] directoryListing = mediaStorageDir.listFiles();
					
					// sort by newest file first
					if (directoryListing != null) {
						// Sorts newest first by lastModified; for example, files modified at 300
						// and 100 compare to -1, which puts the one at 300 first.
						Arrays.sort(directoryListing, new Comparator<File>() {
							public int compare(File f1, File f2) {
								if (f1.lastModified() > f2.lastModified())
									return -1;
								else if (f1.lastModified() < f2.lastModified())
									return 1;
								else
									return 0;
							}
						});
					}
					if (directoryListing != null) {
						for (File el : directoryListing) {
							if (el != null) {
								if (Ring.DEBUGGING)
									Ring.debug("EventLogHandler", "order: " + el.getName());

								try {
									// Each file gets its own client and its own POST, with the
									// file sent as the multipart part named log.
									HttpClient httpClient = new DefaultHttpClient();
									HttpPost httpPost = new HttpPost("https://provisioning.example/rs.vallerel.orionring2/prov/eventlog_1.php");
									MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
									
									entity.addPart("log",new FileBody(el));
									Log.i("NET_API","https://provisioning.example/rs.vallerel.orionring2/prov/eventlog_1.php POST\n" +  entity.toString() );
									httpPost.setEntity(entity);
									

									HttpResponse response = null;
									try {
										// If execute throws, response stays null and getEntity
										// throws; the outer catch swallows that, so the file stays
										// in place.
										response = httpClient.execute(httpPost);
									} catch (IOException e) {
									}
									HttpEntity resEntity = response.getEntity();

									String responseString = null;
									if (resEntity != null) {
										try {
											responseString = EntityUtils.toString(resEntity).trim();
											Log.i("NET_API","https://provisioning.example/rs.vallerel.orionring2/prov/eventlog_1.php GET\n" + responseString);
										} catch (ParseException e) {
										} catch (IOException e) {
										}
										
										// A parse or read failure leaves responseString null, and
										// contains then throws into the outer catch, so the file
										// is kept.
										if (responseString.contains("OK")) {
											if (Ring.DEBUGGING)
												Ring.debug("EventLogHandler", logBaseName, "Result returned: "+ responseString);
												
											// mkdir returns false without error when the folder
											// already exists, so it can run before every archive
											// copy.
											new File(Environment.getExternalStorageDirectory() + "/"+ Ring.path_ring + ".copy/").mkdir();

											File copy = new File(Environment .getExternalStorageDirectory() + "/" + Ring.path_ring+ ".copy/"+ el.getName());
											try {
												Ring.copy(el, copy);
											} catch (IOException e1) {
											}

										    // The file is deleted even when the archive copy
										    // failed, because that exception is ignored.
										    el.delete();
										} else {
											if (Ring.DEBUGGING)
												Ring.debug("EventLogHandler", logBaseName, "Unable to send, error returned");
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
				} else {
					if (Ring.DEBUGGING)
						Ring.debug("EventLogHandler", logBaseName,"Unable to send, no connectivity");
				}
			}
		}).start();
	}
	
	/**
	 * getActiveNetworkInfo can return null when no network is active, which is why isConnected
	 * checks for null.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Check if there is any connectivity
	 * 
	 * @return is <code>true</code> if we have connection
	 */
	public static boolean isConnected(Context context) {
		NetworkInfo info = EventlogHandler.getNetworkInfo(context);
		return (info != null && info.isConnected());
	}

}
