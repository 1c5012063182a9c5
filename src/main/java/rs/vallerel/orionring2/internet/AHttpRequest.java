/*
 * Wraps the app's server calls for registration, profile, chat messages, groups, provisioning and
 * public chat, each method building one POST and handing its outcome back. Two transports are
 * mixed: some methods call HttpRequest.postData on a fresh Thread, others queue a Volley
 * StringRequest on the shared static mRequestQueue, whose body comes from getParams when the
 * request is sent and whose listeners run on the main thread. Results leave by one of three
 * routes: the RequestCallback given at construction, which gets an AHttpResponse; the
 * StringRequestCallback, which gets raw text or an error string; or a LocalBroadcastManager intent
 * whose action names the operation. Message sends also rewrite rows through DBAdapter and
 * broadcast message_update.
 */
package rs.vallerel.orionring2.internet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.DialerFragment;
import rs.vallerel.orionring2.InCallActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.chat.MessageStatusListener;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.helper.Utils;
import rs.vallerel.orionring2.models.GCMMessageModel;
import rs.vallerel.orionring2.models.GCMMessageModel.ControlValues;
import rs.vallerel.orionring2.models.GCMMessageModel.StatusValues;
import rs.vallerel.orionring2.models.GCMMessageModel.Values;
import rs.vallerel.orionring2.models.JsonModel;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.PublicChatMessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Instances hold one caller's Activity and callbacks, while the request queue and the sound
 * counters are static and shared by every instance, so requests from different instances
 * interleave in one queue and share one volume state.
 */
public class AHttpRequest {
	
	private static final String TAG = "AHttpRequest";
	/**
	 * Used for online checks, the no-internet message and runOnUiThread; most delivery paths test
	 * it for null before calling back, so an instance built with the no-argument constructor gets
	 * no callback on those paths.
	 */
	private Activity context;
	/**
	 * Receives AHttpResponse results from the Thread-based methods; depending on the method it
	 * runs on the UI thread, on the UI thread through Ring.laInstance and a Handler, or straight
	 * on the worker thread.
	 */
	private RequestCallback callback;
	/**
	 * Receives raw response text from the Volley-based group, upload, provisioning and public chat
	 * methods, on the main thread where Volley delivers; on failure it gets either "ERROR" or a
	 * small JSON object, depending on the method.
	 */
	private StringRequestCallback stringCallback;

	/**
	 * Latest result of userRegister or requestFailed; the Runnables posted to the UI thread read
	 * this field when they run, not a copy taken when they were posted.
	 */
	private AHttpResponse response;

	/** The sent-message sounds playing now, and the media volume from before the first of them. */
	private static int soundsPlaying;
	/**
	 * Both counters are read and written only inside synchronized (AHttpRequest.class) blocks,
	 * because the sound threads and the MediaPlayer completion listeners touch them from different
	 * threads.
	 */
	private static int volumeBeforeSounds;

	/**
	 * Built once when the class loads, from the application context, so it does not depend on any
	 * Activity; because every instance adds to this one queue, tags such as "callPrice" or
	 * "create_prov" cancel matching requests from all instances.
	 */
	public static RequestQueue mRequestQueue = Volley
			.newRequestQueue(Ring.getApplicationContext());

	/**
	 * Leaves context and both callbacks null, so none of the delivery paths that test them will
	 * fire.
	 */
	public AHttpRequest() {
	}

	public AHttpRequest(Activity a, boolean initRequest) {
		this(a);
	}

	public AHttpRequest(Activity context) {
		this.context = context;
	}

	public AHttpRequest(Activity a, RequestCallback callback) {
		this(a);
		this.callback = callback;
	}

	public AHttpRequest(Activity a, StringRequestCallback callback) {
		this(a);
		this.stringCallback = callback;
	}

	public AHttpRequest(Activity activity,
			RequestCallback notifStatusChangeCallback,
			MessageStatusListener messageStatusListener) {
		this(activity);
		this.callback = notifStatusChangeCallback;
	}

	/**
	 * A request that failed hands the callback, on the screen's thread, a response that is no success.
	 */
	private void requestFailed() {
		// A null body with success false is the failure signal; it is delivered only when both
		// callback and context exist, because runOnUiThread needs the Activity.
		response = new AHttpResponse(null, false);
		if (callback != null && context != null)
			context.runOnUiThread(new Runnable() {
				public void run() {
					callback.onReqestComplete(response);
				}
			});
	}

	/**
	 * Registers the push regid against the ring number on a background thread. An offline device
	 * gets the no-internet message and no callback at all. On a reply the encryption key is
	 * derived and stored before the callback is posted, so the callback can already read it; any
	 * exception before that point ends in requestFailed instead.
	 */
	public void userRegister(final String ringnumber, final String regid) {
		if (!Utils.isOnline(context)) {
			Utils.showNoInternetMessage(context);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phone_number", ringnumber));
				params.add(new BasicNameValuePair("regid", regid));

				// Taken from the application context on the worker thread, so it does not depend
				// on the Activity still being alive.
				TelephonyManager tm = (TelephonyManager) Ring
						.getApplicationContext().getSystemService(
								Context.TELEPHONY_SERVICE);

				// From Android P on, the "imei" value is Utils.generateIMEI applied to the line
				// number; before P it is TelephonyManager.getDeviceId. disableOldAccount makes the
				// same choice, so the two should be changed together.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					params.add(new BasicNameValuePair("imei", Utils
							.generateIMEI(tm.getLine1Number())));
				} else {
					params.add(new BasicNameValuePair("imei", tm.getDeviceId()));
				}

				// device_type is always "0" here and in the five-argument userRegister.
				params.add(new BasicNameValuePair("device_type", "0"));
				HttpRequest req = new HttpRequest();
				String postUrl = "https://api.example/ring/chat/register_alpha.php";
				try {
					Log.i("APP_API", postUrl + " POST");
					// Blocks this worker thread until the server answers; any exception thrown
					// from here until the callback is posted, including one from the key step,
					// lands in the catch and becomes requestFailed.
					String response = req.postData(postUrl, params);
					Log.i("APP_API", postUrl + " GET\n" + response);
					// Wrapped as AHttpResponse(response, true) whatever the body says, while
					// requestFailed uses (null, false); interpreting the body is left to
					// AHttpResponse and the callback.
					AHttpRequest.this.response = new AHttpResponse(
							response, true);
					if (Ring.DEBUGGING)
						Ring.debug(TAG, "userRegister", "phone_number: "
								+ ringnumber);
					if (Ring.DEBUGGING)
						Ring.debug(TAG, "userRegister", "regid: " + regid);
					if (Ring.DEBUGGING)
						Ring.debug(TAG, "userRegister", "response: " + response);
					// The key is the MD5 of regid followed by ringnumber, in that order; swapping
					// them gives a different key. The reply is not inspected first, so the key is
					// stored whatever the server answered.
					UserPreferences.setEncryptKey(RingUtils.md5(regid
							+ ringnumber));

					// Posted to the UI thread because the callback is run from an Activity; the
					// Runnable reads the response field at run time.
					if (callback != null && context != null)
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								callback.onReqestComplete(AHttpRequest.this.response);
							}
						});
				} catch (Exception e) {
					requestFailed();
				}
			}
		}).start();
	}

	/**
	 * Registers by code, mobile, email and time zone on a worker thread. Unlike the two-argument
	 * form it stores no encryption key; offline handling and failure reporting through
	 * requestFailed are the same.
	 */
	public void userRegister(final String code, final String mobile,
			final String email, final String regid, final String time_zone) {
		if (!Utils.isOnline(context)) {
			Utils.showNoInternetMessage(context);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("code", code));
				params.add(new BasicNameValuePair("mobile", mobile));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("regid", regid));
				params.add(new BasicNameValuePair("time_zone", time_zone));
				params.add(new BasicNameValuePair("device_type", "0"));
				HttpRequest req = new HttpRequest();
				String postUrl = "https://api.example/ring/chat/userregister.php";
				try {
					Log.i("APP_API", postUrl + " POST\n" + params.toString());
					String response = req.postData(postUrl, params);
					Log.i("APP_API", postUrl + " GET\n" + response);
					// Same wrapping as the other userRegister: the reply is passed on as a success
					// whatever it contains.
					AHttpRequest.this.response = new AHttpResponse(
							response, true);
					if (callback != null && context != null)
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								callback.onReqestComplete(AHttpRequest.this.response);
							}
						});
				} catch (Exception e) {
					requestFailed();
				}
			}
		}).start();

	}

	/**
	 * Checks a promo code for the email and stores the returned user detail when the server
	 * reports success. The callback runs directly on this worker thread, not the UI thread, so a
	 * caller must switch threads itself before touching views; a null reply or any exception
	 * produces no callback.
	 */
	public void verifyUser(final String email, final String promo_code,
			final String regid) {
		if (Utils.isOnline(this.context)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", email));
					params.add(new BasicNameValuePair("promo_code", promo_code));
					params.add(new BasicNameValuePair("regid", regid));
					HttpRequest req = new HttpRequest();
					String postUrl = "https://api.example/ring/chat/veryfiedcode.php";
					try {
						Log.i("APP_API",
								postUrl + " POST\n" + params.toString());
						String response = req
								.postData(postUrl, params);
						Log.i("APP_API", postUrl + " GET\n" + response);
						// A null reply or a missing Activity ends the thread with no callback,
						// because UserPrefrence needs the Activity.
						if (AHttpRequest.this.context != null
								&& response != null) {
							final AHttpResponse r = new AHttpResponse(
									response, true);
							// Only a successful response overwrites the saved user detail; a
							// failed one still reaches the callback so the caller can show the
							// outcome.
							if (r.isSuccess)
								new UserPrefrence(AHttpRequest.this.context)
										.saveDetail(r.verifyDetail());
							if (callback != null) {
								callback.onReqestComplete(r);
							}
						}
					} catch (Exception e) {
					}
				}
			}).start();
		} else if (context != null)
			Utils.showNoInternetMessage(context);
	}

	/**
	 * Sends only the profile fields that are not null, so a caller changing just the status passes
	 * null for the rest and the server receives only id and status. The reply's user detail is
	 * saved locally before the callback is scheduled.
	 */
	public void editProfile(final String id, final String name,
			final String status, final String image, final String code,
			final String mobile) {
		if (Utils.isOnline(context)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", id));
					// Each optional field is added only when given; an empty string counts as
					// given and is sent.
					if (name != null)
						params.add(new BasicNameValuePair("name", name));
					if (status != null)
						params.add(new BasicNameValuePair("status", status));
					if (image != null)
						params.add(new BasicNameValuePair("image", image));
					if (code != null)
						params.add(new BasicNameValuePair("code", code));
					if (mobile != null)
						params.add(new BasicNameValuePair("mobile", mobile));
					HttpRequest req = new HttpRequest();
					final String postUrl = "https://api.example/ring/chat/edit_profile.php";
					try {
						Log.i("APP_API",
								postUrl + " POST\n" + params.toString());
						String response = req
								.postData(postUrl, params);
						Log.i("APP_API", postUrl + " GET\n" + response);
						final AHttpResponse r = new AHttpResponse(
								response, true);
						// The parsed profile is saved even when no callback is set, so the stored
						// user detail follows the server whether or not anyone listens.
						UserDetail loggedInUser = r.editProfile();

						UserPrefrence prefrence = new UserPrefrence(
								AHttpRequest.this.context);
						prefrence.saveDetail(loggedInUser);
						// Delivered through Ring.laInstance rather than context, then posted once
						// more through a Handler created on the main thread, so the callback runs
						// on a later turn of the main loop, after the UI work in progress.
						if (AHttpRequest.this.context != null && callback != null)
							Ring.laInstance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new Handler().post(new Runnable() {
										@Override
										public void run() {
											callback.onReqestComplete(r);
										}
									});
								}
							});
					} catch (Exception e) {
					}
				}
			}).start();
		} else
			Utils.showNoInternetMessage(context);
	}

	/**
	 * Resends every message the database lists as pending, in one batch request. The database is
	 * closed before the request is queued, and the MessageModel list is passed along so the error
	 * path can mark each one failed.
	 */
	public void pushAllPendingMessages() {
		Log.e("devlog", "Push all pending messages");
		DBAdapter db = new DBAdapter(Ring.getApplicationContext());
		db.openDatabase();
		ArrayList<MessageModel> pendingMessages = db.getPendingMessages();
		db.close();
		List<GCMMessageModel.Values> messages = new ArrayList<GCMMessageModel.Values>();
		for (MessageModel m : pendingMessages) {
			// IDs become strings by concatenation with an empty string; only the isGroup flag
			// stays an int in MessageValues.
			String userId = m.getUserID() + "";
			String friendId = m.getFriendId() + "";
			String messageType = m.getMessageType() + "";
			int isGroup = m.getWho();
			String message;
			// location messages are sent without their first field
			if (m.getMessageType() == 2) {
				try {
					// Only the second comma field is kept: "a,b" is sent as "b" and "a,b,c" also
					// as "b"; a message with no comma makes parsedMessage[1] throw, and the catch
					// sends it whole.
					String[] parsedMessage = m.getMessage().split(",");
					message = parsedMessage[1];
				} catch (Exception ex) {
					message = m.getMessage();
				}
			} else {
				message = m.getMessage();
			}
			String messageId = m.getId() + "";
			if (Ring.DEBUGGING)
				Ring.debug(TAG, "pushAllPendingMessages", "message: " + message
						+ ", id: " + messageId);
			GCMMessageModel.Values value = new GCMMessageModel.MessageValues(
					userId, friendId, message, messageType, messageId,
					isGroup);
			messages.add(value);
		}

		// An empty pending list sends nothing, so no request, sound or broadcast follows.
		if (!pendingMessages.isEmpty())
			sendMessages(messages, pendingMessages);
	}

	/**
	 * Asks the server for pending messages of the saved username; the reply is only logged, and
	 * nothing is parsed, stored or passed to a callback.
	 */
	public void pullAllPendingMessages() {
		Log.e("devlog", "Pull all pending messages");

		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/pull_alpha.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API",
								"https://api.example/ring/chat/pull_alpha.php"
										+ " GET\n" + response);
						if (Ring.DEBUGGING)
							Ring.debug("response", "response pull pending",
									response.trim());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (Ring.DEBUGGING)
							Ring.debug("response", "error pull pending",
									error.getLocalizedMessage());
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("phone_number", UserPreferences.getUsername());
				Log.i("APP_API",
						"https://api.example/ring/chat/pull_alpha.php"
								+ " POST\n" + returnValue.toString());

				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Posts a batch of message values as one JSON body and brings the local rows in line with the
	 * server's per-message answer. messages and original must describe the same messages: the
	 * success path looks rows up by the message_id the server returns, while the error path marks
	 * every entry of original as failed.
	 */
	public void sendMessages(List<Values> messages, final List<MessageModel> original) {
		GCMMessageModel model = new GCMMessageModel(
				messages);
		// Starts as an empty object, so if modelToJson throws the body sent is "{}".
		JSONObject json = new JSONObject();
		try {
			json = model.modelToJson(JsonModel.MESSAGE_TYPE, JsonModel.CLASS_MESSAGE);
			if(Ring.DEBUGGING)
			{
				Ring.debug("jsonmessage", "jsonmessage send message", json.toString());
			}
		} catch (JSONException e1) {
		}
        // Captured as a final String so getParams sends exactly this text, however many times
        // Volley builds the body.
        final String jsonmessage = json.toString();
        if(Ring.DEBUGGING)
			Ring.debug(TAG, "message payload: ", jsonmessage);
		StringRequest stringRequest = new StringRequest(
				Method.POST,
				"https://api.example/ring/chat/message_group_2_alpha_dev.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API",
								"https://api.example/ring/chat/message_group_2_alpha_dev.php"
										+ " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug("response", "response send message", response.trim());
						// status stays -1 when the body is not JSON or has no integer status; then
						// neither branch runs and every row keeps its current state.
						JSONObject json = null;
						int status = -1;
						try {
							json = new JSONObject(response);
							status = json.getInt("status");
						} catch (JSONException e) {
						}
						if (status == 0) {
							// message send failed
							if(Ring.DEBUGGING)
								Ring.debug("response", "send message failed, status = " + status);
						} else if (status == 1) {
							// A status of 1 without a message array returns here, before any row
							// changes or sound plays.
							JSONArray resArray = null;
							try {
								resArray = json.getJSONArray("message");
							} catch (JSONException e) {
								return;
							}

							for (int i = 0; i < resArray.length(); i++) {

								// Both start at -1 so a failed parse of one entry leaves a marker;
								// the entry is processed when at least one of the two fields was
								// read.
								int state = -1;
								int id = -1;
								try {
									JSONObject singleObject = resArray
											.getJSONObject(i);
									state = singleObject.getInt("type");
									id = singleObject.getInt("message_id");
								} catch (JSONException e) {
								}

								if (state != -1 || id != -1) {
									DBAdapter adapter = new DBAdapter(
											Ring.getApplicationContext());
									adapter.openDatabase();
									// Reads the stored row for the returned id; the database is
									// closed between this read and the write below, each step
									// opening it again.
									final MessageModel msg = adapter
											.getMessage(id + "");
									adapter.close();
									// not sent (0) or send failed (6) becomes sent (7)
									if (msg.getMessageStatus() == 0
											|| msg.getMessageStatus() == 6)
										msg.setMessageStatus(7);
									if (state == 0) {
										msg.setMessageType(9);
									}
									// The row's message id is moved into id and message id is set
									// to 0 before insertOrUpdateMessage; the error path makes the
									// same move, so both write the row the same way.
									msg.setId(msg.getMessageId());
									msg.setMessageId(0);
									adapter.openDatabase();
									final int newMessageId = adapter
											.insertOrUpdateMessage(msg);
									adapter.close();

									if (Ring.DEBUGGING)
										Ring.debug("httprequest",
												"stringrequest", "message id:"
														+ msg.getId()
														+ " , new msg id: "
														+ newMessageId);

									// The sound plays only when the notification-sound preference
									// is on; a missing preference counts as on.
									if (PreferenceManager
											.getDefaultSharedPreferences(
													Ring.getApplicationContext())
											.getBoolean("pref_notif_sound_key",
													true)) {

										// One thread per acknowledged entry, so audio setup does
										// not hold up Volley's delivery thread; a batch of three
										// acknowledged messages starts three threads and three
										// overlapping sounds, which is why the volume is tracked
										// with a shared counter.
										new Thread(
												new Runnable() {
													public void run() {

														final AudioManager mAudioManager = (AudioManager) Ring
																.getApplicationContext()
																.getSystemService(
																		Context.AUDIO_SERVICE);

														int currentMode = mAudioManager
																.getRingerMode();

														// Silent and vibrate modes skip the sound and leave
														// the volume untouched, so the counter is not
														// touched either.
														if (currentMode == AudioManager.RINGER_MODE_NORMAL) {

															// Get the current
															// volume
															final int origVolume = mAudioManager
																	.getStreamVolume(AudioManager.STREAM_MUSIC);
															// Sounds that play at once raise the volume in turn: the
															// first keeps the volume to restore at the last one's end
															synchronized (AHttpRequest.class) {
																// Example: two sounds overlap with the music volume
																// at 5 and a maximum of 15. The first moves the
																// count from 0 to 1 and saves 5; the second reads
																// 15, moves it from 1 to 2 and saves nothing. Their
																// ends move it to 1, then to 0, and only that last
																// end restores 5.
																if (soundsPlaying++ == 0)
																	volumeBeforeSounds = origVolume;
															}

															// Set the volume
															// to maximum, so we
															// can play the ring
															// at a nice volume,
															// even if the
															// current setting
															// is much lower, or
															// zero
															int maxVolume = mAudioManager
																	.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

															// Flags 0 changes the volume without showing the
															// system volume panel or playing a feedback tone.
															mAudioManager.setStreamVolume(
																	AudioManager.STREAM_MUSIC,
																	maxVolume,
																	0 /* flags */);

															// Create the
															// MediaPlayer
															MediaPlayer player = MediaPlayer
																	.create(Ring.getApplicationContext(),
																			R.raw.woosh);
															player.setAudioStreamType(AudioManager.STREAM_MUSIC);

															player.start();
															player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

																public void onCompletion(
																		MediaPlayer mp) {
																	synchronized (AHttpRequest.class) {
																		if (--soundsPlaying == 0)
																			mAudioManager
																					.setStreamVolume(
																							AudioManager.STREAM_MUSIC,
																							volumeBeforeSounds,
																							0 /* flags */);
																	}
																	// Released in the completion listener, after the
																	// count and the volume have been handled, so the
																	// native player is freed once the sound ends.
																	mp.release();
																}

															});
														}
													}
												}).start();
									}
									// One broadcast per processed entry, carrying the friend id in
									// control_update so a receiver can tell which conversation
									// changed.
									Intent intent = new Intent(
											"message_update");
									intent.putExtra("control_update",
											msg.getFriendId());
									LocalBroadcastManager
											.getInstance(
													Ring.getApplicationContext())
											.sendBroadcast(intent);
								}
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
						Ring.debug("response", "error send message", error.getLocalizedMessage());
						// Any network failure or timeout marks every message in original as failed
						// with status 6, whether or not the server received them, and sends one
						// message_update broadcast per message.
						for (MessageModel m : original) {
							DBAdapter adapter = new DBAdapter(
									Ring.getApplicationContext());
							adapter.openDatabase();
							// Rows are read again from the database by id instead of using the
							// passed models, so any change stored since the send is kept.
							final MessageModel msg = adapter.getMessage(m.getId() + "");
							adapter.close();
							// mark as send failed
							msg.setMessageStatus(6);
							msg.setId(msg.getMessageId());
							msg.setMessageId(0);
							adapter.openDatabase();
							adapter.insertOrUpdateMessage(msg);
							adapter.close();
							Intent intent = new Intent("message_update");
							intent.putExtra("control_update",
									msg.getFriendId());
							LocalBroadcastManager
									.getInstance(
											Ring.getApplicationContext())
									.sendBroadcast(intent);
						}
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				// The whole batch travels as one form field named json, not as a JSON request
				// body.
				returnValue.put("json", jsonmessage);
				Log.i("APP_API",
						"https://api.example/ring/chat/message_group_2_alpha_dev.php"
								+ " POST\n" + returnValue.toString());
				return returnValue;
			}

		};

		// A 10 second timeout with 0 retries and backoff 1.0 means one attempt only, so a slow
		// server goes straight to the error listener, which marks the batch failed.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Sends one message through the batch path, with the MessageModel itself as the original
	 * entry, so a failure marks it as failed in the database. Unlike pushAllPendingMessages, the
	 * text is sent as stored, with no comma splitting for location messages.
	 */
	public void sendMessage(MessageModel m) {
		String userId = m.getUserID() + "";
		String friendId = m.getFriendId() + "";
		String messageType = m.getMessageType() + "";
		String message = m.getMessage();
		int isGroup = m.getWho();
		String messageId = m.getId() + "";
		Values singleValue = new GCMMessageModel.MessageValues(
				userId, friendId, message, messageType, messageId,
				isGroup);
		List<Values> values = new ArrayList<Values>();
		values.add(singleValue);
		
		List<MessageModel> models = new ArrayList<MessageModel>();
		models.add(m);
		sendMessages(values, models);
	}

	/**
	 * Posts a status change for a poll and control as a JSON form field; the reply is only logged
	 * and errors are ignored, so the caller learns nothing of the outcome.
	 */
	public void updateStatusAction(final String myUserId,
			final String controlId, final String pollId,
			final String requestedStatus) {
		StatusValues values = new GCMMessageModel.StatusValues(myUserId, pollId, requestedStatus, controlId);
		
		GCMMessageModel msg = new GCMMessageModel(values);
		JSONObject json = null;
		try {
			json = msg.modelToJson(JsonModel.MESSAGE_TYPE, JsonModel.CLASS_STATUS);
		} catch (JSONException e1) {

		}
		// The JSON text is fixed here, before the request is built, so every body Volley builds
		// carries the same string.
		final String message = json.toString();
		if(Ring.DEBUGGING)
		{
			Ring.debug("jsonmessage", "jsonmessage control update", message);
		}
		StringRequest stringRequest = new StringRequest(
				Method.POST,
				"https://api.example/ring/chat/send_action.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API",
								"https://api.example/ring/chat/send_action.php"
										+ " GET\n" + response);
						if(Ring.DEBUGGING)
						Ring.debug("response", "response status action",
								response.trim());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", message);
				Log.i("APP_API",
						"https://api.example/ring/chat/send_action.php"
								+ " POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Posts a control update to the url the caller gives, so the same body format can go to
	 * different endpoints. The reply is only logged and errors are ignored.
	 */
	public void updateControlStatus(final MessageModel m, int controlType,
			String controlId, String pollId, final String url) {
		String messageId;
		// A message id of -1 is sent as an empty string, not as "-1"; any other value is sent as
		// its decimal text.
		if(m.getMessageId() == -1)
			messageId = "";
		else
			messageId = "" + m.getMessageId();
		// The group flag comes from m.getWho(), the same field the message sends use for isGroup.
		ControlValues controlValues = new GCMMessageModel.ControlValues(messageId, "" + controlType, controlId, pollId, m.getWho());
		GCMMessageModel msg = new GCMMessageModel(controlValues);
		
		JSONObject json = new JSONObject();
		try {
			json = msg.modelToJson(JsonModel.MESSAGE_TYPE, JsonModel.CLASS_CONTROL);
			if(Ring.DEBUGGING)
			{
				Ring.debug("jsonmessage", "jsonmessage send message", json.toString());
			}
		} catch (JSONException e1) {
		}
		final String message = json.toString();
		
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", url + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug("response", "response control status",
								response.trim());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", message);
				Log.i("APP_API", url + " POST\n" + returnValue.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Looks up when id was last seen, on behalf of myid. The online check runs inside the worker
	 * thread, so an offline device returns silently with no message and no callback; on a reply
	 * the callback runs on the worker thread, not the UI thread.
	 */
	public void getLastSeen(final String id, final String myid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(Ring.DEBUGGING)
					Ring.debug(TAG, "getLastSeen", "started");
				if (Utils.isOnline(AHttpRequest.this.context)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", id));
					params.add(new BasicNameValuePair("user_id", myid));
					HttpRequest req = new HttpRequest();
					String postUrl = "https://api.example/ring/chat/last_seen_get1.php";
					try {
						Log.i("APP_API", postUrl + " POST\n" + params.toString());
						String response = req.postData(postUrl, params);
						Log.i("APP_API", postUrl + " GET\n" + response);
						// response.trim() runs before the wrap, so a null reply in a debug build
						// throws into the empty catch and produces no callback.
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "getLastSeen",
								"response: " + response.trim());
						AHttpResponse r = new AHttpResponse(response, true);
						if (AHttpRequest.this.context != null && callback != null) {
							callback.onReqestComplete(r);
						}

					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Removes userId from the group through the join/unjoin endpoint. A non-null reply reaches the
	 * callback on the main thread through Ring.laInstance and a Handler; a null reply or an
	 * exception instead calls the callback with null, directly on the worker thread.
	 */
	public void removeAndExitGroup(final String userId, final String groupId) {
		new Thread(new Runnable() {
			public void run() {

				HttpRequest req = new HttpRequest();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", groupId));
				params.add(new BasicNameValuePair("membe_ids", userId));
				final String postUrl = "https://api.example/ring/chat/join_unjoin_group_2.php";
				try {
					Log.i("APP_API", postUrl + " POST\n" + params.toString());
					String response = req.postData(postUrl, params);
					Log.i("APP_API", postUrl + " GET\n" + response);
					if (response != null) {
						final AHttpResponse r = new AHttpResponse(response, true);
						Ring.laInstance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										callback.onReqestComplete(r);
									}
								});
							}
						});
						// Returning here keeps the fallback below from calling the callback a
						// second time after the reply was posted.
						return;
					}
				} catch (Exception e) {

				}
				// Reached on a null reply or an exception; the callback gets null rather than an
				// AHttpResponse, so callers must test for null.
				if (callback != null)
					callback.onReqestComplete(null);
			}
		}).start();
	}

	/**
	 * Reports this user's status on a worker thread; the reply is only logged and failures are
	 * swallowed.
	 */
	public void setLastSeen(final String id, final String ustatus) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequest req = new HttpRequest();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", id));
				params.add(new BasicNameValuePair("status", ustatus));
				final String postUrl = "https://api.example/ring/chat/last_seen_set.php";
				try {
					Log.i("APP_API", postUrl + " POST\n" + params.toString());
					String response = req.postData(postUrl, params);
					Log.i("APP_API", postUrl + " GET\n" + response);
				} catch (Exception e) {

				}
			}
		}).start();
	}
	
	/**
	 * Like the two-argument setLastSeen but addressed to one recipient through "to", and sent to a
	 * separate endpoint.
	 */
	public void setLastSeen(final String myid, final String sendTo, final String ustatus) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequest req = new HttpRequest();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", myid));
				params.add(new BasicNameValuePair("to", sendTo));
				params.add(new BasicNameValuePair("status", ustatus));
				final String postUrl = "https://api.example/ring/chat/last_seen_set_1.php";
				try {
					Log.i("APP_API", postUrl + " POST\n" + params.toString());
					String response = req.postData(postUrl, params);
					Log.i("APP_API", postUrl + " GET\n" + response);
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Fetches the user's groups and inserts or updates each in the local database, on a worker
	 * thread. Nothing is reported back, and a reply that is not a success changes nothing.
	 */
	public void updateAllGroupsDetail(final String phone_number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("id", phone_number));
				HttpRequest req = new HttpRequest();
				final String postUrl = "https://api.example/ring/chat/grouplist.php";
				try {
					Log.i("APP_API",
							postUrl + " POST\n" + postParams.toString());
					String response = req.postData(postUrl, postParams);
					Log.i("APP_API", postUrl + " GET\n" + response);
					AHttpResponse r = new AHttpResponse(response, true);
					if (r.isSuccess) {
						List<UserDetail> groups = r.getGroupsDetail();
						// Uses the Activity as the database context, while the message paths use
						// the application context.
						DBAdapter db = new DBAdapter(AHttpRequest.this.context);
						db.openDatabase();
						for (int i = 0; i < groups.size(); i++) {
							db.insertOrUpdateGroup(groups.get(i));
						}
						db.close();
					}
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Posts the user and group ids to the group time info endpoint; the reply is only logged.
	 */
	public void getGroupInfo(final String user_id, final String group_id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("user_id", user_id));
				postParams.add(new BasicNameValuePair("id", group_id));
				HttpRequest req = new HttpRequest();
				final String postUrl = "https://api.example/ring/chat/group_time_info.php";
				try {
					Log.i("APP_API",
							postUrl + " POST\n" + postParams.toString());
					String response = req.postData(postUrl, postParams);
					Log.i("APP_API", postUrl + " GET\n" + response);

				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Posts user, group and a who value to the member delete endpoint; the reply is only logged,
	 * and nothing changes locally.
	 */
	public void deleteChat(final String user_id, final String group_id,
			final String who) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("user_id", user_id));
				postParams.add(new BasicNameValuePair("id", group_id));
				postParams.add(new BasicNameValuePair("who", who));

				HttpRequest req = new HttpRequest();
				final String postUrl = "https://api.example/ring/chat/group_member_delete.php";
				try {
					Log.i("APP_API",
							postUrl + " POST\n" + postParams.toString());
					String response = req.postData(postUrl, postParams);
					Log.i("APP_API", postUrl + " GET\n" + response);
					Log.i("response", "deleted" + response);
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Queries the call price for number and pushes the answer into a screen chosen by from: 0
	 * updates DialerFragment, any other value updates InCallActivity. A failure passes an empty
	 * string to the same screen, so that screen always hears back.
	 */
	public void sendRequest(final String url, final String number,
			final int from) {
		StringRequest postRequest = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", url + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug("sendRequest",
								"Response cena poziva " + response);
						if (from == 0)
							DialerFragment.updatePrice(response);
						else
							InCallActivity.updatePrice(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (from == 0)
							DialerFragment.updatePrice("");
						else
							InCallActivity.updatePrice("");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				if(Ring.DEBUGGING)
					Ring.debug("sendRequest", "getParams number " + number);
				params.put("phone_no", number);
				params.put("user_no", UserPreferences.getUsername());

				return params;
			}
		};
		postRequest.setShouldCache(false);
		// Tagged "callPrice" so pending price queries can be cancelled together with
		// mRequestQueue.cancelAll("callPrice").
		postRequest.setTag("callPrice");
		mRequestQueue.add(postRequest);
	}

	/**
	 * Asks the server to invite calledgsm on behalf of callergsm and broadcasts the outcome as
	 * invite_contact. The response extra holds the server's response field, or "ERROR" when the
	 * body is not JSON, lacks that field, or the request fails, so receivers get one string in
	 * every case.
	 */
	public void sendInvite(final String number, final String callergsm,
			final String calledgsm) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.INVITE_URL, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.INVITE_URL + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "sendInvite", "response = " + response);
						String status = "ERROR";
						try {
							JSONObject json = new JSONObject(response);
							status = json.getString("response");
						} catch (JSONException e) {
						}
						Intent intent = new Intent("invite_contact");
						intent.putExtra("response", status);
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Intent intent = new Intent("invite_contact");
						intent.putExtra("response", "ERROR");
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
						error.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The two numbers go into one JSON object sent as the single form field json; the
				// server receives form-encoded text, not a JSON body.
				JSONObject json = new JSONObject();
				try {
					json.put("ring", callergsm);
					json.put("gsm", calledgsm);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", json.toString());
				Log.i("APP_API", Urls.INVITE_URL + " POST\n" + returnValue.toString());
				return returnValue;
			}
		};
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Fetches the country code list with no body parameters and broadcasts the raw reply as
	 * country_codes. A failure broadcasts nothing, so a receiver waiting for it gets no answer.
	 */
	public void getCountryCodes() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_COUNTRY_CODES, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_COUNTRY_CODES + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "getCountryCodes", "response = "
								+ response);
						Intent intent = new Intent("country_codes");
						intent.putExtra("country_code", response);
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Returns Volley's default, which is null, so the POST carries no form body.
				return super.getParams();
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Requests a verification SMS for the number, sending contact, device id, number and hash_id
	 * in one JSON field. The outcome goes out as a send_sms broadcast whose sms extra is the
	 * server's sms field, or "ERROR" when that field is missing or the request fails.
	 */
	public void sendSMS(final String contactId,
			final String phoneDeviceId,
			final String phoneNumber, final String hashCode) {
		
		Log.e("devlog","reqeust to send sms for verification");
		
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_SEND_SMS, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_SEND_SMS + " GET\n" + response);
						Log.e("devlog",Urls.PROV_SEND_SMS + " GET\n" + response );
						if(Ring.DEBUGGING)
						{
							Ring.debug(TAG, "sendSMS", "response = " + response);
							Log.i("devlog", "Send sms response : " + response);
						}
						String status = "ERROR";
						try {
							JSONObject json = new JSONObject(response);
							status = json.getString("sms");
						} catch (JSONException e) {
						}
						Log.e("devlog","SMS receiver 1");
						Intent intent = new Intent(
								"send_sms");
						intent.putExtra(
								"sms",
								status);
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("devlog","Error on response");
						Intent intent = new Intent(
								"send_sms");
						intent.putExtra(
								"sms",
								"ERROR");
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("gmail",
							contactId);
					json.put("imei",
							phoneDeviceId);
					json.put("phone_number",
							phoneNumber);
					json.put("hash_id", hashCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json",
						json.toString());
				Log.i("APP_API", Urls.PROV_SEND_SMS + " POST");
				Log.e("devlog",Urls.PROV_SEND_SMS + " POST");
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		// Tagged so a pending SMS request can be cancelled by "send_sms".
		stringRequest.setTag("send_sms");
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Sends the number and broadcasts the raw reply as network_choice, or the literal "ERROR" on
	 * failure, so receivers must tell reply text from that literal.
	 */
	public void networkChoice(final String number) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_NETWORK_CHOICE, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_NETWORK_CHOICE + " GET\n" + response);
						Intent intent = new Intent("network_choice");
						intent.putExtra("network_choice", response);
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Intent intent = new Intent("network_choice");
						intent.putExtra("network_choice", "ERROR");
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("number", number);
				} catch (JSONException e) {
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", json.toString());
				Log.i("APP_API", Urls.PROV_NETWORK_CHOICE + " POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Provisions an account from contact, device id, number, n_gsmn, n_code and the app version
	 * code. The result goes out as a create_prov broadcast holding the server's status field, or
	 * "ERROR" when that field is missing or the request fails.
	 */
	public void create(final String contactId, final String phoneDeviceId,
					   final String phoneNumber, final String n_gsmn, final String n_code, final String app_version_code) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_CREATE, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_CREATE + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "create", "number = " + response);
						String status = "ERROR";
						try {
							JSONObject json = new JSONObject(response);
							status = json.getString("status");
						} catch (JSONException e) {
						}
						Intent intent = new Intent(
								"create_prov");
						intent.putExtra("create_prov",
								status);
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "create", "error = "
								+ error.getLocalizedMessage());
						// Cancels every queued request tagged create_prov, so a second create
						// still in flight cannot broadcast a result after this error.
						mRequestQueue.cancelAll("create_prov");
						Intent intent = new Intent(
								"create_prov");
						intent.putExtra("create_prov",
								"ERROR");
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("gmail",
							contactId);
					json.put("imei",
							phoneDeviceId);
					json.put("gsmn",
							phoneNumber);
					json.put("ng", n_gsmn);
					json.put("nc", n_code);
					json.put("app_version_code",
						app_version_code);
				} catch (JSONException e) {
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json",
						json.toString());
				Log.i("APP_API", Urls.PROV_CREATE + " POST");
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		// 25 seconds with no retries gives provisioning one long attempt; only isAllowedToCall
		// waits longer, at 30 seconds.
		int timeOut = 25000;
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOut, 0, 1.0f));
		stringRequest.setTag("create_prov");
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Same flow as create, with username, password, device id, number and gmail; the result is
	 * broadcast as create_prov_orion holding the status field, or "ERROR" when that field is
	 * missing or the request fails.
	 */
	public void createorionfix(final String username,
							   final String password, final String phoneDeviceId,
							   final String phoneNumber, final String gmail) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_CREATE_ORION, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_CREATE_ORION + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "create", "number = " + response);
						String status = "ERROR";
						try {
							JSONObject json = new JSONObject(response);
							status = json.getString("status");
						} catch (JSONException e) {
						}
						Intent intent = new Intent(
								"create_prov_orion");
						intent.putExtra("create_prov_orion",
								status);
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "create", "error = "
								+ error.getLocalizedMessage());
						mRequestQueue.cancelAll("create_prov");
						Intent intent = new Intent(
								"create_prov_orion");
						intent.putExtra("create_prov_orion",
								"ERROR");
						LocalBroadcastManager.getInstance(
								Ring.getApplicationContext())
								.sendBroadcast(intent);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("username",
							username);
					json.put("password",
							password);
					json.put("imei",
							phoneDeviceId);
					json.put("gsmn",
							phoneNumber);
					json.put("gmail", gmail);
				} catch (JSONException e) {
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json",
						json.toString());
				// the payload holds the password, so it is not logged
				Log.i("APP_API", Urls.PROV_CREATE_ORION + " POST");
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		// One 10 second attempt, the same limit as sendMessages.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		stringRequest.setTag("create_prov_orion");
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Posts choice to Urls.RING_EULA; the reply is only logged and errors are ignored.
	 */
	public void ringeula(final String choice) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.RING_EULA, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.RING_EULA + " GET\n" + response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("choice", choice);
				} catch (JSONException e) {
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", json.toString());
				Log.i("APP_API", Urls.RING_EULA + " POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mRequestQueue.add(stringRequest);
	}

	// Group

	public void createGroup(final UserDetail detail,
			final ArrayList<String> members) {
		// Creates a group from the detail's name and image plus one number object per member.
		// Success hands the raw reply to stringCallback; failure calls nothing, so a caller
		// waiting on the callback does not hear back.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/create_group2_alpha.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/create_group2_alpha.php GET\n" + response);
                        if (AHttpRequest.this.context != null
                                && stringCallback != null)
                            stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("group_name", detail.getName());
					json.put("group_image", detail.getImage());
					JSONArray array = new JSONArray();
					// Each member string passes through RingUtils.getNumberForMessage; two members
					// give an array of two {"number": ...} objects in the same order.
					for (String s : members) {
						JSONObject singleObject = new JSONObject();
						singleObject.put("number", RingUtils.getNumberForMessage(s));
						array.put(singleObject);
					}
					// numbers is always sent here, even as an empty array; updateGroupInfo leaves
					// it out when there are no members.
					json.put("numbers", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", json.toString());
				Log.i("APP_API", "https://api.example/ring/chat/create_group2_alpha.php POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Asks for the user's groups by saved username and hands the raw reply to stringCallback;
	 * errors are only logged in debug builds and no callback fires.
	 */
	public void pullGroups() {
		if(Ring.DEBUGGING)
			Ring.debug(TAG, "pullGroups");
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/pullGroups.php", new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("APP_API", "https://api.example/ring/chat/pullGroups.php GET\n" + response);
				if(Ring.DEBUGGING)
					Ring.debug(TAG, "pullGroups response");
				if (AHttpRequest.this.context != null
						&& stringCallback != null)
					stringCallback.onReqestComplete(response);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(Ring.DEBUGGING)
					Ring.debug(TAG, "pullGroups error");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("user_id", UserPreferences.getUsername());
				Log.i("APP_API", "https://api.example/ring/chat/pullGroups.php POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}
	
	/**
	 * Updates the name and image of the group whose id is groupInfo.getUserId(), optionally with a
	 * new member list. The raw reply, or "ERROR" on failure, goes to stringCallback.
	 */
	public void updateGroupInfo(final UserDetail groupInfo, final ArrayList<String> members) {

		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/update_group_alpha.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/update_group_alpha.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete("ERROR");
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "getgroupinfo", "error:volley");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				try {
					json.put("group_id", groupInfo.getUserId());

					json.put("group_name", groupInfo.getName());
					json.put("group_image", groupInfo.getImage());

					JSONArray array = new JSONArray();
					for (String s : members) {
						JSONObject singleObject = new JSONObject();
						singleObject.put("number", RingUtils.getNumberForMessage(s));
						array.put(singleObject);
					}
					// An empty members list leaves the numbers key out entirely, so only id, name
					// and image are sent.
					if (members.size() > 0)
						json.put("numbers", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", json.toString());
				Log.i("APP_API", "https://api.example/ring/chat/update_group_alpha.php POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Fetches a group's member numbers and stores each as a group member row with empty name,
	 * code, phone, image and status. Nothing is reported to a callback; a status other than 1 or
	 * an unparsable body leaves the database unchanged.
	 */
	public void getGroupInfo(final String group_id) {

		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/group_members_alpha.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/group_members_alpha.php GET\n" + response);
						try {

							if(Ring.DEBUGGING)
								Ring.debug(TAG, "getgroupinfo", "response = "
									+ response);

							JSONObject json = new JSONObject(response);
							int status = json.getInt("status");
							// Only status 1 is read as success; any other integer is logged in
							// debug builds and ignored.
							if (status == 1) {
								JSONArray numbers = json
										.getJSONArray("numbers");

								DBAdapter adapter = new DBAdapter(
										Ring.getApplicationContext());
								adapter.openDatabase();

								for (int index = 0; index < numbers.length(); index++) {
									JSONObject singleObject = numbers
											.getJSONObject(index);
									String number = singleObject
											.getString("number");
									// The user's own number, compared ignoring case, is left out,
									// so the member rows hold only the other members.
									if (!number
											.equalsIgnoreCase(UserPreferences
													.getUsername())) {
										UserDetail member = new UserDetail();
										member.setUserId(number);
										member.setGroupId(group_id);
										member.setName("");
										member.setPhoneCode("");
										member.setPhoneNo("");
										member.setImage("");
										member.setStatus("");
										// Members are inserted or updated one by one; a parse
										// error partway through keeps the rows written before it.
										adapter.insertUpdateGroupMember(member);
									}
								}
								adapter.close();
							} else {
								if(Ring.DEBUGGING)
									Ring.debug(TAG, "getgroupinfo",
										"status is 0");
							}
						} catch (JSONException e) {
							if(Ring.DEBUGGING)
								Ring.debug(TAG, "getgroupinfo", "error: "
									+ e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "getgroupinfo", "error:volley");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("group_id", group_id);
				Log.i("APP_API", "https://api.example/ring/chat/group_members_alpha.php POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Removes the saved user from group_id; the reply is only logged and no callback or local
	 * change follows.
	 */
	public void leaveGroup(final String group_id) {

		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/leave_group_alpha.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/leave_group_alpha.php GET\n" + response);

					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "leaveGroup", "error:volley");

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("user_id", UserPreferences.getUsername());
				returnValue.put("group_id", group_id);
				Log.i("APP_API", "https://api.example/ring/chat/leave_group_alpha.php POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Uploads an image already encoded as base64 text under imageName for groupId, as plain form
	 * fields. The raw reply, or "ERROR", goes to stringCallback; the whole parameter map, base64
	 * text included, is also written to the log.
	 */
	public void uploadGroupImage(final String base64image, final String imageName,
			final String groupId) {
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/group_photos/upload_group_photo.php",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/group_photos/upload_group_photo.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete("ERROR");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("content", base64image);
				returnValue.put("name", imageName);
				returnValue.put("group_id", groupId);
				Log.i("APP_API", "https://api.example/ring/group_photos/upload_group_photo.php POST\n" + returnValue.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Asks the server to disable the account tied to this device id; the raw reply, or "ERROR",
	 * goes to stringCallback.
	 */
	public void disableOldAccount() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_DISABLE_OLD_ACCOUNT, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_DISABLE_OLD_ACCOUNT + " GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete("ERROR");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The device id is computed inside getParams, so at send time, with the same
				// Android P split as userRegister.
				TelephonyManager tm = (TelephonyManager) RingApplication
						.getAppContext().getSystemService(
								Context.TELEPHONY_SERVICE);
				String imei;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					imei = Utils.generateIMEI(tm.getLine1Number());
				} else {
					imei = tm.getDeviceId();
				}

				JSONObject json = new JSONObject();
				try {
					json.put("imei", imei);
				} catch (JSONException e) {
				}
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("json", json.toString());
				Log.i("APP_API", Urls.PROV_DISABLE_OLD_ACCOUNT + " POST");
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	/*
	 * Public Chat API
	 */

	public void fetchPublicChats() {
		// Gets the public chat list with no body. Failure hands stringCallback {"type":"ERROR"},
		// keyed by type, while most later public chat methods use a status key, so each caller
		// must check the key its own method uses.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/get_public_chat_list_alpha.php",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/get_public_chat_list_alpha.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("type", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}

					}
				});
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}
	
	public void publicChatSubscribe(final int chat_id) {
		// Subscribes the saved user to chat_id through the plain form fields ringnumber and
		// id_chat, not a json field; failure yields {"type":"ERROR"}.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_subscribe_alpha.php",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_subscribe_alpha.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("type", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("ringnumber", UserPreferences.getUsername());
				returnValue.put("id_chat", String.valueOf(chat_id));
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void publicChatUnsubscribe(final int chat_id) {
		// Takes the same fields as publicChatSubscribe, but the reply is only logged and no
		// callback fires either way.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_unsubscribe_alpha.php",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_unsubscribe_alpha.php GET\n" + response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				returnValue.put("ringnumber", UserPreferences.getUsername());
				returnValue.put("id_chat", String.valueOf(chat_id));
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void sendPublicMessage(final PublicChatMessageModel mm) {
		// Sends mm.toJson() as the message form field; if toJson throws, the body is empty. The
		// raw reply, or plain "ERROR", goes to stringCallback.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_message.php",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_message.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete("ERROR");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					if(Ring.DEBUGGING)
						Ring.debug(TAG, mm.toJson().toString());
					returnValue.put("message", mm.toJson().toString());
				} catch (JSONException e) {
				}
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void uploadNickname(final String nickname) {
		// Sends the saved username and the new nickname as one JSON field; failure yields
		// {"status":"ERROR"}.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/prov/nickname_alpha.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/prov/nickname_alpha.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("ring", UserPreferences.getUsername());
					json.put("nickname", nickname);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				returnValue.put("json", json.toString());
				Log.i("APP_API", "https://api.example/ring/prov/nickname_alpha.php POST\n" + returnValue.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void publicChatProvisioning() {
		// Sends the saved username and saved nickname, both read in getParams at send time, so
		// whatever nickname UserPreferences holds when the request goes out is the one used.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_provisioning.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_provisioning.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("ring", UserPreferences.getUsername());
					json.put("nick", UserPreferences.getNickname());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				returnValue.put("json", json.toString());
				return returnValue;
			}

		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void publicChatDrawer(final int publicChatId) {
		// Sends publicChatId under the key id_sobe; the raw reply, or {"status":"ERROR"}, goes to
		// stringCallback.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_drawer.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_drawer.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("id_sobe", publicChatId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				returnValue.put("json", json.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void publicChatPoll(final int pollId) {
		// Sends pollId under the key id_poll; the raw reply, or {"status":"ERROR"}, goes to
		// stringCallback.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_poll.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_poll.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("id_poll", pollId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				returnValue.put("json", json.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}

	public void publicChatPollGlasanje(final int pollId, final int pollItemId) {
		// Posts a choice of pollItemId in poll pollId; failure yields {"status":"ERROR"}.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_poll_glasanje.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_poll_glasanje.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("poll_id", pollId);
					// The voter is identified by UserPreferences.getPublicChatId(), not by the
					// username the other public chat calls send.
					json.put("user_id", UserPreferences.getPublicChatId());
					json.put("id_poll_field", pollItemId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				returnValue.put("json", json.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}
	
	public void publicChatVip(final int vipId) {
		// Sends vipId under the key id_osobe; the raw reply, or {"status":"ERROR"}, goes to
		// stringCallback.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/chat/public_chat_vip_profile.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/chat/public_chat_vip_profile.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("id_osobe", vipId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				returnValue.put("json", json.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}
	
	public void connectedToOrionNetwork() {
		// Queries the network check endpoint; failure yields {"status":"ERROR"} to stringCallback.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/prov/isOrionNetwork.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/prov/isOrionNetwork.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Returning null makes Volley send no form body.
				return null;
			}
		};
		stringRequest.setShouldCache(false);
		mRequestQueue.add(stringRequest);
	}
	
	public void isAllowedToCall(final RingManager.AddressType type) {
		// Checks whether the number in the address field may be called, with a 30 second single
		// attempt; failure yields {"status":"ERROR"}.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.example/ring/prov/is_call_allowed.php", new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", "https://api.example/ring/prov/is_call_allowed.php GET\n" + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "isAllowedToCall", "error: "
						+ error.toString());
						if (AHttpRequest.this.context != null
								&& stringCallback != null) {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "ERROR");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stringCallback.onReqestComplete(obj.toString());
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Read and converted inside getParams, so the number sent is the text in the field
				// when the request goes out, not when isAllowedToCall was called.
				String number = RingUtils.getNumberInternational(type.getText().toString());
				JSONObject json = new JSONObject();
				Map<String, String> returnValue = new HashMap<String, String>();
				try {
					json.put("phone", number);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Ring.DEBUGGING)
					Ring.debug(TAG, "isAllowedToCall", "calling : " + number);
				returnValue.put("json", json.toString());
				Log.i("APP_API", "https://api.example/ring/prov/is_call_allowed.php POST\n" + returnValue.toString());
				return returnValue;
			}
		};
		stringRequest.setShouldCache(false);
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
		mRequestQueue.add(stringRequest);
	}

	public void smsReceivers() {
	    // Fetches SMS receiver data with no body, in one 10 second attempt; the raw reply, or
	    // "ERROR", goes to stringCallback.
	    Log.e("devlog", " sms receivers");
		StringRequest stringRequest = new StringRequest(Method.POST,
				Urls.PROV_SMS_RECEIVER, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("APP_API", Urls.PROV_SMS_RECEIVER + " GET\n" + response);
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "smsReceivers", "response: " + response);
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(Ring.DEBUGGING)
							Ring.debug(TAG, "smsReceivers", "onErrorResponse: "
								+ error.getLocalizedMessage());
						if (AHttpRequest.this.context != null
								&& stringCallback != null)
							stringCallback.onReqestComplete("ERROR");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return super.getParams();
			}
		};
		stringRequest.setShouldCache(false);
		stringRequest
				.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mRequestQueue.add(stringRequest);
	}
}
