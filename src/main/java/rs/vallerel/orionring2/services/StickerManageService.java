/*
 * Downloads sticker images into a local directory tree, with one subdirectory per group, and stops
 * the service when the pass ends. onStartCommand sets up the notification, loads the user's
 * details and calls manageStickers, which makes the base directory and starts one worker thread
 * unless an earlier one is still alive. The thread posts the user ID to the sticker endpoint,
 * hands any non-null reply to parseTheStickerResponse, and then posts stopSelf to the handler.
 * Parsing builds each file path from the reply's group and image fields, skips paths that resolve
 * outside the base directory, and fetches files through createFileFromUrl.
 */
package rs.vallerel.orionring2.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.internet.HttpRequest;
import rs.vallerel.orionring2.models.StickerModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;

public class StickerManageService extends Service {

    private final static int NOTIF_ID              =1;
    private final static int MESSAGE_NOTIF_ID      =2;
    private final static int INCALL_NOTIF_ID       =3;

    private final static int UPDATE_NOTIF_ID       =3;
    private final static int CUSTOM_NOTIF_ID       =5;
    public final static int RING_NOTIF_ID         =6;
    private Thread mThread;
    private Class<? extends Activity> incomingReceivedActivity = MainActivity.class;
    private static final String CHANNEL_DESCRIPTION = "DescriptionRing";
    private String CHANNEL_ID = "NotificationRing";
    private static final String CHANNEL_NAME = "ring_notifications";
    private static final String TAG = "StickerManageServices";
    private NotificationManager mNM;
    private String mNotificationTitle;
    private PendingIntent mNotifContentIntent;
    private Notification mNotif;
    private UserDetail myDetail;
    private NotificationChannel notificationChannel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    mNM.cancel(UPDATE_NOTIF_ID);
	
	    Intent notificationIntent = new Intent(this, incomingReceivedActivity);
        notificationIntent.putExtra("Notification", true);
        // FLAG_UPDATE_CURRENT makes a repeat start reuse the existing PendingIntent while taking
        // this intent's extras.
        mNotifContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O a notification needs a channel, so the channel is created first and the
        // service is moved to the foreground with it; on older versions the notification is only
        // built and stored in mNotif, and startForeground is not called.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNM.createNotificationChannel(notificationChannel);
            startForeground(NOTIF_ID, mNotif= new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.status_level)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(mNotificationTitle)
                    .setContentIntent(mNotifContentIntent)
                    .setOngoing(true).setContentText("").build());
        }else {
            mNotif = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.status_level)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(mNotificationTitle)
                    .setContentIntent(mNotifContentIntent)
                    .setOngoing(true).setContentText("").build();
        }

        
        // The details must be loaded before manageStickers, because the worker thread reads the
        // user ID from myDetail.
        UserPrefrence userPref = new UserPrefrence(getApplicationContext());
        myDetail = userPref.getDetail();

	    manageStickers();
	    return START_STICKY;
    }
    
	
	/**
	 * Handles no messages itself; it is created while the service is constructed, so runnables
	 * posted from the worker thread run on that construction thread.
	 */
	private Handler handler = new Handler() {  
	    public void handleMessage(Message msg) {  
	    }  
	};  

	private final static String BASE_PATH = Ring.path_assets_stickers;

	private void manageStickers() {

		createStickerDir();

		// A second start while a download thread is still alive only recreates the directory; no
		// second request is sent.
		if(mThread==null || !mThread.isAlive())
		{
            if(Ring.DEBUGGING) Ring.debug("StickerManageService", "manageStickers", "started");
			requestForStickers();

		}
	}

	private void requestForStickers()
	{
		mThread=new Thread(new Runnable() {

            @Override
            public void run() {
                List <NameValuePair> nameValuepairs = new ArrayList<NameValuePair>();
                // The user ID is sent as the phone_number form field, turned into a string by
                // concatenation.
                nameValuepairs.add(new BasicNameValuePair("phone_number", ""+myDetail.getUserId()));

                try{
					Log.i("GAJA_API", "https://app.example/chat/stickers.php POST" +"\n"+nameValuepairs.toString());

					String result = new HttpRequest().postData("https://app.example/chat/stickers.php", nameValuepairs);

					Log.i("GAJA_API", "https://app.example/chat/stickers.php GET" +"\n"+result);

					// A null reply skips parsing, but the service is still stopped through the
					// handler below.
					if(result!=null)
					{
						parseTheStickerResponse(result);
					}

				} catch(Exception e)
				{
                    // A failure in the request is only logged, and only when Ring.DEBUGGING is
                    // set; the stop is still posted afterwards.
                    if(Ring.DEBUGGING) Ring.debug("StickerManageService", "requestForStickers", "error: "+e.getLocalizedMessage());
				}

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if(Ring.DEBUGGING) Ring.debug("StickerManageService", "requestForStickers", "stop self");
                        StickerManageService.this.stopSelf();
                    }
                });

            }
        });

		mThread.start();
	}

	private void parseTheStickerResponse(String result) {

		try
		{
			JSONObject jObj=new JSONObject(result);

			// Only a status of "success", in any letter case, is processed; any other value skips
			// all downloads and leaves the first-time flag unchanged.
			if(jObj.getString("status").equalsIgnoreCase("success"))
			{
				JSONArray stickers=jObj.getJSONArray("details");


	    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
		    	// The flag stays true until one successful pass has finished, so the first pass
		    	// re-downloads files that already exist, while later passes fetch only missing
		    	// ones.
		    	boolean firstTime         = pref.getBoolean("sticker_first_time", true);

		    	String url=jObj.getString("url");

				for(int i=0;i<stickers.length();i++)
				{
					StickerModel stm=new StickerModel();
					JSONObject stick = stickers.getJSONObject(i);

					// The reply gives image names without an extension, so ".png" is appended;
					// image "cat" in group "animals" maps to BASE_PATH/animals/cat.png.
					stm.setImage(stick.getString("image")+".png");
					stm.setGroup(stick.getString("group"));

                    if(Ring.DEBUGGING) Ring.debug("StickerManageService", "parseTheStickerResponse", "group: "+stm.getGroup()+", image: "+stm.getImage());

					File filePath=new File(BASE_PATH+"/"+stm.getGroup()+"/"+stm.getImage());

					// Entries whose group or image would lead out of the base directory, for
					// example through "../", are skipped. An IOException while resolving a path
					// ends the whole loop through the outer catch, before the flag is cleared.
					if(!isInsideBase(filePath))
					{
						continue;
					}

					if(!filePath.exists())
					{
						// No separator is added after the reply's url, so it must end with one;
						// for example url + "xhdpi/animals/cat.png".
						createFileFromUrl(url+getDensityName()+"/"+stm.getGroup()+"/"+stm.getImage(), stm);
					}
					else 
					{
						if(firstTime)
						{
							// on the first run, replace any existing sticker file
							deleteRecursive(filePath);
							// The old file is deleted first because createFileFromUrl writes
							// nothing when its target already exists.
							createFileFromUrl(url+getDensityName()+"/"+stm.getGroup()+"/"+stm.getImage(), stm);
						}
					}
				}

    	    	SharedPreferences.Editor edt = pref.edit();
    	    	// The flag is cleared once the loop ends, even if single downloads failed, since
    	    	// createFileFromUrl catches its own errors.
    	    	edt.putBoolean("sticker_first_time",false);
    	    	edt.commit();

			} else
			{
                if(Ring.DEBUGGING) Ring.debug("StickerManageService", "parseTheStickerResponse", "status failed");
			}

		}catch(Exception e)
		{
            if(Ring.DEBUGGING) Ring.debug("StickerManageService", "parseTheStickerResponse", "error: "+e.toString());
		}

		// This stops the service from the worker thread as soon as parsing ends; the stopSelf
		// posted to the handler runs afterwards.
		stopSelf();
	}

	private void createStickerDir()
	{
		File f=new File(BASE_PATH);
		if(!f.exists())
		{
			// mkdir creates only the last path element, so the parent of BASE_PATH must already
			// exist; group subdirectories are created later, in createFileFromUrl.
			f.mkdir();
		}
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links. A separator is appended to the base so
	 * that a sibling such as /x/stickers2 does not pass as inside /x/stickers, and the base
	 * directory itself also fails the check.
	 */
	private static boolean isInsideBase(File file) throws IOException
	{
		String base = new File(BASE_PATH).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/** delete all dir and files */
	void deleteRecursive(File fileOrDirectory) 
	{
		// Children are removed before their directory because File.delete fails on a directory
		// that is not empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	private void createFileFromUrl(String url, StickerModel sm)
	{
		try
		{
            if(Ring.DEBUGGING) Ring.debug("StickerManageService", "createFileFromUrl", "started");

			File groupDir = new File(new File(BASE_PATH), sm.getGroup());
			// Containment is checked again for both the group directory and the target file; if
			// either resolves outside the base, nothing is downloaded.
			if(!isInsideBase(groupDir) || !isInsideBase(new File(groupDir, sm.getImage())))
			{
				return;
			}

			URL mUrl=new URL(url);
			URLConnection con = mUrl.openConnection();
            // This connection is used only to log the reported content length; the bytes are read
            // through a second stream opened by openStream.
            con.connect();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + con.getContentLength());

            // download the file
            InputStream input = new BufferedInputStream(mUrl.openStream());

			File dir=new File(BASE_PATH);
			
			File f=new File(dir, sm.getGroup());
			if(!f.exists())
			{
				f.mkdirs();
			}
			
			f = new File(f, sm.getImage());

			// An existing file is left untouched, and the opened input stream is then not read.
			if(!f.exists())
			{
				f.getParentFile().mkdirs();
				
				OutputStream output = new FileOutputStream(f);
	            byte data[] = new byte[1024];
	            int count;
	            try {
	                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
	                // stream.
	                while ((count = input.read(data)) != -1) {
	                    output.write(data, 0, count);
	                }
	            } catch (IOException e) {
	                // a cut-off download leaves no partial file, so that a later run fetches it again
	                output.close();
	                f.delete();
	                throw e;
	            }

	            // flushing output
	            output.flush();

	            // closing streams
	            output.close();
	            input.close();
			}
		}catch(Exception e)
		{
            // Errors such as a malformed URL, a failed connection or the rethrown read error end
            // only this file's download, so the caller goes on to the next sticker.
            if(Ring.DEBUGGING) Ring.debug("StickerManageService", "createFileFromUrl", "error: "+e.toString());
		}
	}

	/**
	 * Picks a resource folder name by density threshold; for example 2.625 gives "xhdpi", 3.5
	 * gives "xxhdpi" and 0.75 gives "ldpi".
	 */
	private static String getDensityName() 
	{
		  final Context context=Ring.getApplicationContext();
		  float density = context.getResources().getDisplayMetrics().density;
		  if(density >= 3.0){
		    return "xxhdpi";
		  }
		  if (density >= 2.0) {
		    return "xhdpi";
		  }
		  if (density >= 1.5){
		    return "hdpi";
		  }
		  if(density >= 1.0){
		    return "mdpi";
		  }
		  return "ldpi";
		}
	
}
