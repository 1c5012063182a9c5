/*
 * Builds the settings screen as one ListView whose rows are bare integer positions: countRows
 * gives each row field its index, the inner adapter turns a position into a header, separator,
 * subtitle, switch or action row, and onItemClick sends taps on action rows to the matching dialog
 * or task. Switches write to UserPreferences as they toggle, while dialogs commit only on OK and
 * then call notifyDataSetChanged so subtitles reread the stored values. Audio rows exist only when
 * showAudio is true and the tail rows only while debugging, so every test on those rows repeats
 * that condition.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.RingService;
import rs.vallerel.orionring2.database.DBAdapter;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.ui.AddressText;

/**
 * Acts as its own item-click listener, so row taps are compared against the row index fields that
 * countRows sets.
 */
public class PreferenceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Section header labels are read once, when the class is loaded, through the application
	 * context, so RingApplication must already hold a context by then; the fields are not re-read
	 * afterwards.
	 */
	private static String CALL = RingApplication.getAppContext().getString(R.string.call);
	private static String AUDIO = RingApplication.getAppContext().getString(R.string.pref_audio);
	private static String VIDEO = RingApplication.getAppContext().getString(R.string.pref_video);
	private static String NETWORK = RingApplication.getAppContext().getString(R.string.pref_network_title);
    private static String GSM_CALL_SMS = RingApplication.getAppContext().getString(R.string.pref_gsm_call_sms);
    private static String NOTIFICATION = RingApplication.getAppContext().getString(R.string.pref_notification);
    private static String SEARCH = RingApplication.getAppContext().getString(R.string.pref_search_title);
    private static String CHAT = RingApplication.getAppContext().getString(R.string.pref_chat);
    private static String PROVISIONING = RingApplication.getAppContext().getString(R.string.pref_provisioning);
    private static String CODECS = RingApplication.getAppContext().getString(R.string.pref_codecs);

	/**
	 * Total number of list rows; ListAdapter.getCount returns it, so it must equal the last index
	 * handed out by countRows plus one.
	 */
	private int rowCount;
	/**
	 * Each row field holds the list position of one row. Fields that countRows does not assign on
	 * this device keep the default 0, the same value as rowSeparator, which is why checks on audio
	 * and debug rows also test showAudio or getDebugging.
	 */
	private int rowCall, rowAudio, rowVideo, rowNetwork, rowCalibration;
	private int rowSeparator, rowSeparator0, rowSeparator1, rowSeparator2, rowSeparator3, rowSeparator4, rowSeparator5, rowSeparator6, rowSeparator7, rowSeparator8;
	private int rowVideoSize, rowTransport, rowProvisioning, rowCallEncry;
    private int rowChargeDialog, rowCalibrationCheck, rowCallForwarding;
    private int rowGSMSettings, rowGSMCall, rowGSMSMS;
    private int rowNotif, rowVibration, rowLed, rowSound, rowMessagePopUp, rowPhoneNumber, rowRingIcon, rowNotifMessage;
    private int rowSearch, rowEnableSearch, rowMatchSearch;
    private int rowChat, rowBackupChat, rowBackupImages, rowDbBackup;
    private int rowProvisioningSettings;
    private int rowCodecs, rowCodecsChoice;

    private ListView list;
	/**
	 * Kept as a field so that dialog handlers can call notifyDataSetChanged after saving a value.
	 */
	private ListAdapter adapter;
	/**
	 * Holds the video sizes of the open dialog, so its OK handler can map the checked position
	 * back to a size string.
	 */
	private List<CharSequence> entries;
    /**
     * Holds the transport labels of the open dialog, so its OK handler can map the checked
     * position back to a label.
     */
    private List<CharSequence> transportEntries;
    /**
     * Holds the encryption labels of the open dialog, in the order None, SRTP, ZRTP, with
     * unsupported ones left out.
     */
    private List<CharSequence> mencEntries;

    private Handler mHandler = new Handler();

    private LinkedHashMap<Integer, String> elements = new LinkedHashMap<Integer, String>();
    protected AlertDialog alert = null;
    /**
     * Progress dialog for echo calibration; calibration creates and shows it, and the listener
     * callback dismisses it when the core reports a result.
     */
    private ProgressDialog pd;
	/**
	 * Receives echo calibration results; it is handed to the core each time calibration runs.
	 */
	private LinphoneCoreListenerBase mListener;
    /**
     * Analytics tracker taken from the application in onCreate and used in onStart only for Play
     * Store builds.
     */
    private Tracker mTracker;
    /**
     * Serves both as the log tag and as the analytics screen name.
     */
    private String TAG = "Petar";
    /**
     * Set to this activity in onCreate; the backup task and the forwarding dialog use it to build
     * dialogs and views.
     */
    private Context mContext;
    Resources mResources;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise requestFeature throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

        RingApplication application = (RingApplication) getApplication();
        // The tracker must be set here because onStart, which runs after onCreate returns, sends
        // screen views through it.
        mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);
        setContentView(R.layout.preferences_layout);
        mResources = Ring.getApplicationContext().getResources();
        mContext = this;
        // Falls back to this activity's resources when the application context yields none.
        if (Ring.getApplicationContext().getResources() == null && mContext != null)
            mResources = mContext.getResources();

        ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
			bar.setIcon(R.drawable.preferences_settings_white);
		}
		bar.setTitle(R.string.pref_preferences);
		bar.show();
        // Row indexes must be assigned before the adapter is attached, because the list asks for
        // getCount and view types as soon as it has an adapter.
        countRows();

		list = (ListView) findViewById(R.id.list);
		adapter = new ListAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// The listener is built here but only registered when calibration passes it to
		// startEcCalibration; its callback closes the progress dialog, stores whether echo
		// cancellation should stay on, and shows the outcome in a long toast.
		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
                String ms = "";
				// DoneNoEcho turns echo cancellation off, while Done and Failed both leave it on.
				// For example a Done result with delay_ms 120 formats 120 into the ec_calibrated
				// text. Any other status leaves the preference untouched.
				if (status == LinphoneCore.EcCalibratorStatus.DoneNoEcho) {
                    UserPreferences.setEchoCancellation(false);
					ms = getResources().getString(R.string.no_echo);
                } else if (status == LinphoneCore.EcCalibratorStatus.Done) {
                    UserPreferences.setEchoCancellation(true);
					ms = String.format(getString(R.string.ec_calibrated), delay_ms);
                } else if (status == LinphoneCore.EcCalibratorStatus.Failed) {
                    UserPreferences.setEchoCancellation(true);
                    ms = getResources().getString(R.string.failed);
				}
				if (Ring.DEBUGGING) { Ring.debug("RingPreferenceActivity", "echocalibration", "status: " + ms); }
                RingService.instance().displayCustomToast(ms, Toast.LENGTH_LONG);
            }
		};
	}

	/**
	 * Hands out consecutive list positions in display order, starting at 0. With the audio section
	 * the common rows end with rowSeparator7 at 32, giving rowCount 33; without it the four audio
	 * rows rowSeparator0, rowAudio, rowCalibrationCheck and rowCalibration are skipped and
	 * rowCount is 29. Debugging appends ten more rows in either case, giving 43 or 39. Reordering
	 * lines here reorders the screen; the adapter and onItemClick follow because they compare
	 * against these fields.
	 */
	private void countRows() {
		if (showAudio()) {
			rowCount = 0;
			rowSeparator = rowCount++;
			rowCall = rowCount++;
            rowChargeDialog = rowCount++;
            rowCallForwarding = rowCount++;
            rowSeparator0 = rowCount++;
			rowAudio = rowCount++;
            rowCalibrationCheck = rowCount++;
			rowCalibration = rowCount++;
			rowSeparator1 = rowCount++;
			rowVideo = rowCount++;
			rowVideoSize = rowCount++;
			rowSeparator3 = rowCount++;
            rowGSMSettings = rowCount++;
            rowGSMCall = rowCount++;
            rowGSMSMS = rowCount++;
            rowSeparator4 = rowCount++;
            rowNotif = rowCount++;
            rowVibration = rowCount++;
            rowLed = rowCount++;
            rowSound = rowCount++;
            rowMessagePopUp = rowCount++;
            rowPhoneNumber = rowCount++;
            rowRingIcon = rowCount++;
            rowNotifMessage = rowCount++;
            rowSeparator5 = rowCount++;
            rowSearch = rowCount++;
            rowEnableSearch = rowCount++;
            rowMatchSearch = rowCount++;
            rowSeparator6 = rowCount++;
            rowChat = rowCount++;
            rowBackupChat = rowCount++;
            rowBackupImages = rowCount++;
            rowSeparator7 = rowCount++;
            // The debug rows come after rowSeparator7, so turning debugging on only appends rows
            // and leaves every earlier index unchanged. The flag is read here only when the
            // activity is created, so a change while the screen is open does not alter rowCount.
            if (UserPreferences.getDebugging()) {
                rowProvisioning = rowCount++;
                rowTransport = rowCount++;
                rowProvisioningSettings = rowCount++;
                rowDbBackup = rowCount++;
                rowSeparator2 = rowCount++;
                rowNetwork = rowCount++;
                rowCallEncry = rowCount++;
                rowSeparator8 = rowCount++;
                rowCodecs = rowCount++;
                rowCodecsChoice = rowCount++;
            }
		} else {
			rowCount = 0;
			rowSeparator = rowCount++;
			rowCall = rowCount++;
            rowChargeDialog = rowCount++;
            rowCallForwarding = rowCount++;
            rowSeparator1 = rowCount++;
			rowVideo = rowCount++;
			rowVideoSize = rowCount++;
			rowSeparator3 = rowCount++;
            rowGSMSettings = rowCount++;
            rowGSMCall = rowCount++;
            rowGSMSMS = rowCount++;
            rowSeparator4 = rowCount++;
            rowNotif = rowCount++;
            rowVibration = rowCount++;
            rowLed = rowCount++;
            rowSound = rowCount++;
            rowMessagePopUp = rowCount++;
            rowPhoneNumber = rowCount++;
            rowRingIcon = rowCount++;
            rowNotifMessage = rowCount++;
            rowSeparator5 = rowCount++;
            rowSearch = rowCount++;
            rowEnableSearch = rowCount++;
            rowMatchSearch = rowCount++;
            rowSeparator6 = rowCount++;
            rowChat = rowCount++;
            rowBackupChat = rowCount++;
            rowBackupImages = rowCount++;
            rowSeparator7 = rowCount++;
            if (UserPreferences.getDebugging()) {
                rowProvisioning = rowCount++;
                rowTransport = rowCount++;
                rowProvisioningSettings = rowCount++;
                rowDbBackup = rowCount++;
                rowSeparator2 = rowCount++;
                rowNetwork = rowCount++;
                rowCallEncry = rowCount++;
                rowSeparator8 = rowCount++;
                rowCodecs = rowCount++;
                rowCodecsChoice = rowCount++;
            }

		}
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only action rows are handled here; switch rows change through their own listener in getView,
	 * and headers and separators are disabled by ListAdapter.isEnabled. The first matching branch
	 * wins, so rows whose fields may still be 0 are tested together with the condition that
	 * assigns them, which keeps them from matching position 0.
	 */
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        String text = elements.get(position);
        if (Ring.DEBUGGING) { Ring.debug("PreferenceFragment", "onItemClick", "text = " + text); }

        if (position == rowVideoSize) {
            videoSizeDialog();
        } else if (UserPreferences.getDebugging() && position == rowCallEncry) {
            callEncryDialog();
        } else if (UserPreferences.getDebugging() && position == rowTransport) {
            transportDialog();
        } else if (UserPreferences.getDebugging() && position == rowProvisioningSettings) {
            startProvisioningSettings();
        } else if (position == rowBackupChat) {
            backupchat();
        } else if (showAudio() && position == rowCalibration) {
            calibration();
        } else if (UserPreferences.getDebugging() && position == rowDbBackup) {
            dbBackup();
        } else if (UserPreferences.getDebugging() && position == rowCodecsChoice) {
            codecsChoice();
        } else if (position == rowCallForwarding) {
            setCallForwarding();
        }

	}

    /**
     * Lists the core's audio codecs in a multi-choice dialog. codecs, entries and checkItems are
     * filled in the same loop, so index i in each refers to the same PayloadType; the OK handler
     * relies on that alignment to map list positions back to codecs.
     */
    private void codecsChoice() {
        final LinphoneCore lc = RingManager.getLcIfManagerNotDestroyedOrNull();
        final ArrayList<Object> codecs = new ArrayList<Object>();
        final CharSequence[] entries = new CharSequence[RingManager.getLc().getAudioCodecs().length];
        if (Ring.DEBUGGING) { Ring.debug(TAG, "codecsChoice", "codecs length: " + RingManager.getLc().getAudioCodecs().length); }
        boolean[] checkItems = new boolean[RingManager.getLc().getAudioCodecs().length];
        int i = 0;
        for (final PayloadType codec : RingManager.getLc().getAudioCodecs()) {
            codecs.add(codec);
            entries[i] = codec.getMime();
            // The initial check state mirrors whether the core currently has the codec enabled.
            if (lc.isPayloadTypeEnabled(codec)) {
                checkItems[i] = true;
            } else {
                checkItems[i] = false;
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        // Item taps only toggle the list's own check state; nothing reaches the core until OK.
        builder.setMultiChoiceItems(entries, checkItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });
        // Applies the whole list on OK: every checked codec is enabled and every unchecked one
        // disabled, so with three codecs where only positions 0 and 2 are checked, those two are
        // enabled and position 1 is disabled. A failure on one codec is printed and the loop goes
        // on with the next.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                SparseBooleanArray isChecked = listView.getCheckedItemPositions();
                for (int index = 0; index < entries.length; index++) {
                    if (isChecked.get(index)) {
                        String codec = entries[index].toString();
                        if (Ring.DEBUGGING) {
                            Ring.debug("RingPreferenceActivity", "codecsChoice", "selected: " + codec);
                        }
                        try {
                            RingManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(((PayloadType) codecs.get(index)), true);
                        } catch (LinphoneCoreException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            RingManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(((PayloadType) codecs.get(index)), false);
                        } catch (LinphoneCoreException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Cancel discards the toggles, since the core was not touched while the dialog was open.
        builder.setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies the chat database file to external storage under Ring+/, named from RingPlusDB, the
     * current date and time in the pattern below, and the .sqlite extension. Nothing happens when
     * external storage is not writable or the source file does not exist, and any exception is
     * swallowed and logged only when debugging, so the user sees a toast only on success.
     */
    private void dbBackup() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (Ring.DEBUGGING) {
                Ring.debug(TAG, "exportDatabase");
                Ring.debug(TAG, "exportDatabase " + data.toString());
            }

            if (sd.canWrite()) {

                // The leading underscore in the pattern separates the timestamp from the
                // RingPlusDB prefix in the file name.
                String currentDateTime = new SimpleDateFormat("_dd_MMM_yyyy_h_m_s").format(Calendar.getInstance().getTime());
                String backupDBPath = "Ring+/RingPlusDB" + currentDateTime + ".sqlite";
                // The source is the file named RingPlusDB inside Ring.path_db, while the copy goes
                // to the timestamped path relative to the external storage root.
                File backupDB = new File(Ring.path_db, "RingPlusDB");
                File newBackupDB = new File(sd, backupDBPath); // Environment.getExternalStorageDirectory()

                    if (backupDB.exists()) {
                        Ring.debug(TAG, "Database exists");

                        // The whole file is copied in one transferFrom call from position 0 for
                        // src.size() bytes. If the Ring+ directory does not exist on external
                        // storage, opening the output stream throws and the catch below takes
                        // over.
                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        FileChannel dst = new FileOutputStream(newBackupDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Toast.makeText(this, "database backed up: " + backupDBPath, Toast.LENGTH_LONG).show();
                    }

            }

        } catch (Exception e) {

            if (Ring.DEBUGGING) { Ring.debug(TAG, "e: " + e.getLocalizedMessage()); }

        }
    }

    /**
     * Starts echo canceller calibration with mListener as the receiver of the result, then shows
     * the progress dialog that the callback dismisses. If the core refuses to start, the exception
     * is printed and no dialog appears.
     */
    private void calibration() {
        try {
            RingManager.getInstance().startEcCalibration(mListener);
            pd = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
            pd.setMessage(getString(R.string.ec_calibrating));
            pd.show();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports all chat messages as a CSV, optionally zips chat images with it, and offers the zip
     * through the system share sheet. The progress dialog is shown on the UI thread, file work
     * runs on a background thread, and sharing happens back on the UI thread; path_to_backup and
     * time are written in the background and read in onPostExecute.
     */
    private void backupchat() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progress;
            // Stays null unless both the CSV write and the zip succeed; onPostExecute shares only
            // when it is set.
            String path_to_backup;
            SimpleDateFormat simpleDateFormatquick = new SimpleDateFormat("yyyyMMddHHmmss");
            String time;

            @Override
            protected void onPreExecute() {
                progress = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
                progress.setMessage(mContext.getResources().getString(R.string.loading));
                progress.show();
            }

            @Override
            protected Void doInBackground(Void... nothing) {
                // Get the Database
                DBAdapter db = new DBAdapter(Ring.getApplicationContext());
                // The database is opened, read fully into a list, and closed again before any file
                // work starts.
                db.openDatabase();
                ArrayList<MessageModel> messageModels = db.getMessages();
                db.close();

                // Collects the paths of image files referenced by messages; it is emptied later
                // when image backup is off, leaving only the CSV.
                ArrayList<String> filesToZip = new ArrayList<>();

                // Build a CSV
                String csvDatabase = "";
                // Each message becomes one line of id, content and time. A type 1 message with id
                // 7 and text hi produces 7,"hi", then the quoted time and a newline; a type 4
                // message produces 7,Location, and the time. Types not in the switch leave the
                // line as 7, so the check below adds no second comma and the time follows
                // directly.
                for(MessageModel model:messageModels)
                {
                    csvDatabase = CSV.separateValue(csvDatabase + model.getMessageId());
                    switch (model.getMessageType()) {
                        case 1:
                            csvDatabase = csvDatabase + CSV.makeSafe(model.getMessage());
                            break;
                        case 9:
                            csvDatabase = csvDatabase +  CSV.makeSafe(model.getMessage());
                            break;
                        case 2:
                            csvDatabase = csvDatabase + "Image";
                            // For type 2 the message text is treated as a file path, and the file
                            // is queued for the zip only if it still exists.
                            File imageFile = new File(model.getMessage());
                            if (imageFile.exists()) {
                                filesToZip.add(model.getMessage());
                            }
                            break;
                        case 4:
                            csvDatabase = csvDatabase + "Location";
                            break;
                    }
                    // Every case except the default leaves content after the comma, so this adds
                    // the separator before the time exactly once.
                    if(!csvDatabase.endsWith(",")) {
                        csvDatabase = CSV.separateValue(csvDatabase);
                    }
                    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // If the time value cannot be formatted with the pattern, the raw value is
                    // written quoted instead, so one odd record does not stop the export.
                    try {
                        csvDatabase = csvDatabase +  CSV.makeSafe(DATE_FORMAT.format(model.getTime()));
                    } catch (Exception e) {
                        csvDatabase = csvDatabase + CSV.makeSafe(model.getTime());
                    }
                    csvDatabase = CSV.addNewLine(csvDatabase);
                }
                //Save the CSV in a file
                String path = Environment.getExternalStorageDirectory() + "/Ring+/.backup";
                // time is also used for the share subject in onPostExecute, so the file name and
                // the subject carry the same timestamp.
                time = simpleDateFormatquick.format(Calendar.getInstance().getTime());
                String filename = "Ring+_" + UserPreferences.getUsername() + "-" + "chat_backup_" + time;
                // Everything after this depends on the CSV having been written; on failure
                // path_to_backup stays null and nothing is shared.
                if(RingUtils.writeToFile(path, filename, csvDatabase, "csv")) {
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
                    // Image inclusion is read from the default shared preferences under
                    // pref_chat_backup_image_key, defaulting to off.
                    if(!preference.getBoolean("pref_chat_backup_image_key", false)) {
                        filesToZip.clear();
                    }
                    //Get the Resources from Csv and Images
                    filesToZip.add(path + "/" + filename + ".csv");
                    //Compress both into a zip file
                    String pathToBackup = Environment.getExternalStorageDirectory() + "/Ring+/.backup/" + filename + ".zip";
                    // The CSV is added last, so the zip holds the queued images, if any, followed
                    // by the CSV.
                    String[] files = new String[filesToZip.size()];
                    files = filesToZip.toArray(files);
                    // A failing zip sets the path to null, which skips both the share and the CSV
                    // cleanup below.
                    try { Ring.zip1(files, pathToBackup); } catch (Exception e) { pathToBackup = null; }
                    if(pathToBackup != null) {
                        //Store the path in path_to_backup
                        path_to_backup = pathToBackup;
                        // After a successful zip the standalone CSV is deleted, leaving only the
                        // zip in the backup folder.
                        File csvFile = new File(path + "/" + filename + ".csv");
                        if(csvFile.exists()) {
                            csvFile.delete();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                //remove progress
                if(progress != null) {
                    progress.dismiss();
                }
                // Share the backup file
                if(path_to_backup != null) {
                    // The zip is shared as a file Uri with a wildcard MIME type, and the chooser
                    // lets the user pick the receiving app.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("*/*");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ring+ Chat Backup - " + UserPreferences.getUsername() + " - " + time);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path_to_backup)));
                    startActivity(Intent.createChooser(sendIntent, "Share Backup"));
                }
            }

        }.execute();
    }

    /**
     * Shows the core's supported video sizes as a single-choice list with the configured size
     * preselected. The current size comes from key size in config section video, defaulting to
     * qvga; if that value is not among the supported sizes, indexOf returns -1 and no item starts
     * checked.
     */
    private void videoSizeDialog() {
        entries = new ArrayList<>();
        for (String size : RingManager.getLc().getSupportedVideoSizes()) {
            entries.add(size);
        }
        CharSequence[] entriesChar = new CharSequence[entries.size()];
        entries.toArray(entriesChar);

        String size = RingManager.getLc().getConfig().getString("video", "size", "qvga");
        int index = entries.indexOf(size);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setSingleChoiceItems(entriesChar, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // On OK the first checked position is saved through UserPreferences.setVideoSize and the
        // list is refreshed, so the row subtitle shows the new size. If no item is checked,
        // nothing is saved.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                SparseBooleanArray isChecked = listView.getCheckedItemPositions();
                for (int index = 0; index < entries.size(); index++) {
                    if (isChecked.get(index)) {
                        String size = entries.get(index).toString();
                        if (Ring.DEBUGGING) { Ring.debug("RingPreferenceActivity", "videoSizeDialog", "selected: " + size); }
                        UserPreferences.setVideoSize(size);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers None plus each media encryption the core supports, in the order None, SRTP, ZRTP.
     * When the core is missing or supports neither, both flags stay false and no dialog is shown
     * at all.
     */
    private void callEncryDialog() {
        LinphoneCore lc = RingManager.getLc();
        mencEntries = new ArrayList<CharSequence>();
        mencEntries.add(getString(R.string.media_encryption_none));
        boolean srtp = false;
        boolean zrtp = false;
        if (lc != null) {
            zrtp = lc.mediaEncryptionSupported(LinphoneCore.MediaEncryption.ZRTP);
            srtp = lc.mediaEncryptionSupported(LinphoneCore.MediaEncryption.SRTP);

        }
        if (srtp || zrtp) {
            if (srtp) {
                mencEntries.add(getString(R.string.media_encryption_srtp));
            }
            if (zrtp) {
                mencEntries.add(getString(R.string.media_encryption_zrtp));
            }

            CharSequence[] entriesChar = new CharSequence[mencEntries.size()];
            mencEntries.toArray(entriesChar);

            // Reached only when srtp or zrtp is true, which needs a non-null core, so getLc is not
            // null here. The preselection works only if the encryption's string form equals one of
            // the displayed labels; otherwise index is -1 and nothing starts checked.
            String encKey = RingManager.getLc().getMediaEncryption()
                    .toString();
            int index = mencEntries.indexOf(encKey);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setSingleChoiceItems(entriesChar, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    SparseBooleanArray isChecked = listView.getCheckedItemPositions();
                    for (int index = 0; index < mencEntries.size(); index++) {
                        if (isChecked.get(index)) {
                            String encStr = mencEntries.get(index).toString();
                            // Only two values are stored: choosing the ZRTP label saves 1, while
                            // SRTP and None both save 0.
                            UserPreferences.setCallEncryption(encStr.equals(getString(R.string.media_encryption_zrtp)) ? "1" : "0");
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds the transport list as UDP, TCP and, unless the
     * disable_all_security_features_for_markets flag is set, TLS. The stored transport is looked
     * up among these labels for the preselection, with -1 leaving nothing checked.
     */
    private void transportDialog() {
        transportEntries = new ArrayList<CharSequence>();
        transportEntries.add(getString(R.string.pref_transport_udp));
        transportEntries.add(getString(R.string.pref_transport_tcp));

        if (!getResources().getBoolean(R.bool.disable_all_security_features_for_markets)) {
            transportEntries.add(getString(R.string.pref_transport_tls));
        }

        CharSequence[] entriesChar = new CharSequence[transportEntries.size()];
        transportEntries.toArray(entriesChar);

        String transport = UserPreferences.getTransport();
        int index = transportEntries.indexOf(transport);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setSingleChoiceItems(entriesChar, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                SparseBooleanArray isChecked = listView.getCheckedItemPositions();
                for (int index = 0; index < transportEntries.size(); index++) {
                    if (isChecked.get(index)) {
                        String selectedTransport = transportEntries.get(index).toString();
                        // The label text of the chosen entry is what gets stored; getView maps
                        // known key strings to labels and shows any other stored value as it is.
                        UserPreferences.setTransport(selectedTransport);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startProvisioningSettings() {
        startActivity(new Intent(this, ProvisioningActivity.class));
    }

    /**
     * True only when a core exists and supports ZRTP; getView disables the encryption switch row
     * when it is false.
     */
    private boolean callEncryEnabled() {
        LinphoneCore lc = RingManager.getLc();
        if (lc != null) {
            if (lc.mediaEncryptionSupported(LinphoneCore.MediaEncryption.ZRTP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the user set or clear call forwarding through a dialog. The offline toast is only a
     * warning: the dialog opens anyway and its buttons still act.
     */
    private void setCallForwarding() {
        if (!RingUtils.isNetworkOnline()) {
            RingService.instance().displayCustomToast(getString(R.string.error_network_unreachable), Toast.LENGTH_LONG);
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AppBaseTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.call_forwarding_dialog, null);
        builder.setView(v);
        final EditText editText = (EditText) v.findViewById(R.id.phoneNumber);
        // A stored number is shown for editing; the same check decides below whether a Disable
        // button is offered.
        if (!UserPreferences.getCallForwarding().isEmpty()) {
            editText.setText(UserPreferences.getCallForwarding());
        }

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Empty input is ignored, and so is the whole action when Ring.isLC is false, in which
            // case nothing is stored either.
            if (editText.getText().length() == 0)
                return;

            if (!Ring.isLC())
                return;

            // The number is stored before the code is sent. For input 5551234 the text passed to
            // enableCallForward is *72*5551234.
            UserPreferences.setCallForwarding(editText.getText().toString());
            AddressText trans = new AddressText(mContext, null);
            trans.setText("*72" + "*" + editText.getText().toString());
            RingManager.getInstance().enableCallForward(trans);
            adapter.notifyDataSetChanged();
            }
        });

        // The neutral button is added only when a number is stored, since otherwise there is
        // nothing to clear.
        if (!UserPreferences.getCallForwarding().isEmpty()) {
            builder.setNeutralButton(R.string.disabled, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!Ring.isLC())
                        return;

                    // Clearing the stored number makes the row subtitle read disabled after the
                    // refresh below.
                    UserPreferences.setCallForwarding("");
                    // *73 cancels the forwarding that *72 set
                    AddressText trans = new AddressText(mContext, null);
                    trans.setText("*73");
                    RingManager.getInstance().enableCallForward(trans);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        builder.setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Decides whether the audio section, with the echo cancellation and calibration rows, is
     * shown: false when Hacks reports a built-in echo canceller or when the device model or
     * manufacturer starts with one of the listed prefixes. countRows reads it once, while the
     * adapter and onItemClick call it again, so their guards agree with the row layout only while
     * the result stays the same.
     */
    private boolean showAudio() {
        return !Hacks.hasBuiltInEchoCanceller() && !Build.MODEL.startsWith("LG-D802")
                && !Build.MODEL.startsWith("LG-D855") && !Build.MODEL.startsWith("Nexus")
                && !Build.MANUFACTURER.startsWith("LGE") && !Build.MODEL.startsWith("GT-");
    }


    /**
     * Screen views are reported only when Ring.PLAY_STORE is set, using TAG as the screen name.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Ring.PLAY_STORE) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            mTracker.setScreenName(TAG);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * reportActivityStop runs on every build, without the PLAY_STORE check used in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * String helpers for building the chat backup CSV; each returns a new string rather than
     * changing its argument. For example separateValue("7") gives 7 followed by a comma, and
     * makeSafe("hi") gives hi wrapped in double quotes.
     */
    public static class CSV {

        public static String addNewLine(String string) {

            string = string + "\n";

            return string;
        }

        public static String separateValue(String string) {

            string = string + ",";

            return string;
        }

        /**
         * Quoting keeps commas inside a message from splitting the field when the CSV is read.
         */
        public static String makeSafe(String string) {

            string = "\"" + string + "\"";

            return string;
        }
    }

    /**
     * Reads the row index fields of the outer activity; it holds no row data of its own, and every
     * call works the row out from its position alone.
     */
    private class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Must equal the number of indexes countRows handed out, or the list would ask for rows
		 * that have no type.
		 */
		public int getCount() {
			return rowCount;
		}

		/**
		 * Rows carry no item objects; callers identify a row by its position only.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 6;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == rowCall || (showAudio() && position == rowAudio) || position == rowVideo ||
                    (UserPreferences.getDebugging() && position == rowNetwork) || position == rowGSMSettings ||
                    position == rowNotif || position == rowSearch || position == rowChat ||
                    (UserPreferences.getDebugging() && position == rowProvisioning) ||
                    (UserPreferences.getDebugging() && position == rowCodecs)) {
				return 0;
            } else if (position == rowSeparator0 ||
                    position == rowSeparator1 || (UserPreferences.getDebugging() && position == rowSeparator2) ||
                    position == rowSeparator3 || position == rowSeparator4 ||
                    position == rowSeparator5 || position == rowSeparator6 || position == rowSeparator7 ||
                    position == rowSeparator8) {
				return 1;
            } else if (position == rowVideoSize || (UserPreferences.getDebugging() && position == rowTransport) ||
                    position == rowCallForwarding) {
				return 2;
            } else if (position == rowChargeDialog || position == rowCalibrationCheck || position == rowGSMCall ||
                    position == rowGSMSMS || position == rowVibration || position == rowLed || position == rowSound ||
                    position == rowMessagePopUp || position == rowPhoneNumber || position == rowRingIcon ||
                    position == rowNotifMessage || position == rowEnableSearch || position == rowMatchSearch ||
                    position == rowBackupImages || (UserPreferences.getDebugging() && position == rowCallEncry)) {
                return 3;
            } else if ((UserPreferences.getDebugging() && position == rowProvisioningSettings) || position == rowBackupChat ||
                    position == rowCalibration || (UserPreferences.getDebugging() && position == rowDbBackup) ||
                    (UserPreferences.getDebugging() && position == rowCodecsChoice)) {
                return 5;
            }
			// Any position not listed above is drawn as a separator.
			return 1;
        }

		@Override
		public boolean hasStableIds() {
			// Item ids are plain positions, which move whenever audio or debug rows are added or
			// left out, so they are not declared stable.
			return false;
		}

		/**
		 * Switch rows count as enabled too; their taps reach onItemClick, which has no branch for
		 * them, while the switch itself stores the change.
		 */
		public boolean isEnabled(int position) {
            // the debug-only rows count only while debugging, as their indexes stay 0 otherwise
            if (position == rowCalibration || position == rowVideoSize || (UserPreferences.getDebugging() && position == rowCallEncry) ||
                    (UserPreferences.getDebugging() && position == rowTransport) || position == rowGSMCall || position == rowGSMSMS
                    || position == rowVibration || position == rowLed || position == rowSound
                    || position == rowMessagePopUp || position == rowPhoneNumber || position == rowRingIcon
                    || position == rowNotifMessage || position == rowEnableSearch || position == rowMatchSearch
                    || position == rowBackupChat || position == rowBackupImages || (UserPreferences.getDebugging() && position == rowProvisioningSettings)
                    || (UserPreferences.getDebugging() && position == rowDbBackup) || position == rowChargeDialog || (UserPreferences.getDebugging() && position == rowCodecsChoice) ||
                    position == rowCallForwarding) {
				return true;
			}
			return false;
		}

		/**
		 * Every call inflates a new layout for the row's type and fills it, so convertView is not
		 * reused and each view's listener captures the current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int viewType = getItemViewType(position);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Header text comes from the static labels, picked with the same guarded comparisons
			// as getItemViewType.
			if (viewType == 0) {
				v = inflater.inflate(R.layout.preferences_header_layout, null);
				TextView header = (TextView) v.findViewById(R.id.header);
				if (position == rowCall) {
					header.setText(CALL);
                } else if (showAudio() && position == rowAudio) {
                    header.setText(AUDIO);
                } else if (position == rowVideo) {
                    header.setText(VIDEO);
                } else if (UserPreferences.getDebugging() && position == rowNetwork) {
                    header.setText(NETWORK);
                } else if (position == rowGSMSettings) {
                    header.setText(GSM_CALL_SMS);
                } else if (position == rowNotif) {
                    header.setText(NOTIFICATION);
                } else if (position == rowSearch) {
                    header.setText(SEARCH);
                } else if (position == rowChat) {
                    header.setText(CHAT);
                } else if (UserPreferences.getDebugging() && position == rowProvisioning) {
                    header.setText(PROVISIONING);
                } else if (UserPreferences.getDebugging() && position == rowCodecs) {
                    header.setText(CODECS);
                }
			} else if (viewType == 1) {
				v = inflater.inflate(R.layout.preferences_row_separator_layout, null);
			} else if (viewType == 2) {
				// Subtitle rows show the setting's current value on the second line; dialogs
				// refresh them through notifyDataSetChanged after saving.
				v = inflater.inflate(R.layout.preferences_row_subtitle_layout, null);
				TextView secondLine = null;
				String key = "";
				TextView item = (TextView) v.findViewById(R.id.item);
				secondLine = (TextView) v.findViewById(R.id.contact_row_two);

				if (position == rowVideoSize) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_preferred_video_size));
					secondLine.setText(UserPreferences.getVideoSize());
                    if (Ring.DEBUGGING) { Ring.debug("RingPreferenceActivity", "getView", "video size: " + RingManager.getLc().getConfig().getString("video", "size", "qvga")); }
                } else if (UserPreferences.getDebugging() && position == rowTransport) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_transport));
					// The stored transport may be a key string; known keys are replaced by their
					// display labels, and any other value is shown unchanged.
					key = UserPreferences.getTransport();
                    if (key.equals(RingApplication.getAppContext().getString(R.string.pref_transport_udp_key))) {
                        key = RingApplication.getAppContext().getString(R.string.pref_transport_udp);
                    } else if (key.equals(RingApplication.getAppContext().getString(R.string.pref_transport_tcp_key))) {
                        key = RingApplication.getAppContext().getString(R.string.pref_transport_tcp);
                    } else if (key.equals(RingApplication.getAppContext().getString(R.string.pref_transport_tls_key))) {
                        key = RingApplication.getAppContext().getString(R.string.pref_transport_tls);
                    }
					secondLine.setText(key);
                } else if (position == rowCallForwarding) {
                    item.setText(RingApplication.getAppContext().getString(R.string.call_forwarding));
                    // An empty stored number shows disabled, any stored number shows enabled.
                    if (UserPreferences.getCallForwarding().isEmpty()) {
                        secondLine.setText(RingApplication.getAppContext().getString(R.string.disabled));
                    } else {
                        secondLine.setText(RingApplication.getAppContext().getString(R.string.enabled));
                    }
				}
			} else if (viewType == 3) {
				v = inflater.inflate(R.layout.preferences_switch_row, null);
				TextView secondLine = null;
				TextView item = (TextView) v.findViewById(R.id.item);
				secondLine = (TextView) v.findViewById(R.id.contact_row_two);
				SwitchCompat switchView = (SwitchCompat) v.findViewById(R.id.switch1);
				// The listener is attached before the switch is set below, so restoring a true
				// value fires it once and writes the same value back. position is captured from
				// this getView call, so each switch writes only the setting of its own row.
				switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (position == rowChargeDialog) {
                            UserPreferences.setCallChargeDialog(isChecked);
                        } else if (position == rowGSMCall) {
							UserPreferences.setGSMCall(isChecked);
                        } else if (position == rowGSMSMS) {
                            // The GSM SMS flag is kept directly in the default shared preferences
                            // under pref_gsm_sms_default, the same key the display code below
                            // reads.
                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref_gsm_sms_default", isChecked).commit();
                        } else if (position == rowVibration) {
							UserPreferences.setVibration(isChecked);
						} else if (position == rowLed) {
							UserPreferences.setLed(isChecked);
						} else if (position == rowSound) {
							UserPreferences.setSound(isChecked);
						} else if (position == rowMessagePopUp) {
							UserPreferences.setMessagePopUp(isChecked);
						} else if (position == rowPhoneNumber) {
							UserPreferences.setPhoneNumber(isChecked);
                            // After storing, a local broadcast with this action announces the
                            // change to any receiver registered for it within the app process.
                            Intent phoneNumber = new Intent("phone_number_notif");
                            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(phoneNumber);
						} else if (position == rowRingIcon) {
							UserPreferences.setRingIcon(isChecked);
                            Intent ringIcon = new Intent("ring_icon_notif");
                            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(ringIcon);
                        } else if (position == rowNotifMessage) {
                            UserPreferences.setShowMessageText(isChecked);
                        } else if (position == rowEnableSearch) {
                            UserPreferences.setEnabledSearch(isChecked);
                        } else if (position == rowMatchSearch) {
                            UserPreferences.setMatchNamesSearch(isChecked);
                        } else if (position == rowBackupImages) {
                            UserPreferences.setBackupImages(isChecked);
                        } else if (UserPreferences.getDebugging() && position == rowCallEncry) {
                            // The switch stores the same 1 or 0 values as the encryption dialog.
                            if (isChecked) {
                                UserPreferences.setCallEncryption("1");
                            } else {
                                UserPreferences.setCallEncryption("0");
                            }
                        }
                    }
                });

                if (position == rowChargeDialog) {
                    item.setText(RingApplication.getAppContext().getString(R.string.call_dialog_pref));
                    switchView.setChecked(UserPreferences.getCallChargeDialog());
                } else if (showAudio() && position == rowCalibrationCheck) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_echo_cancellation));
                    switchView.setChecked(UserPreferences.getEchoCancellation());
                } else if (position == rowGSMCall) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_gsm_call));
					secondLine.setText(RingApplication.getAppContext().getString(R.string.pref_gsm_call_summary));
					// Only the GSM rows show a summary line, so its visibility is switched on just
					// for them.
					secondLine.setVisibility(View.VISIBLE);
					switchView.setChecked(UserPreferences.getGSMCall());
				} else if (position == rowGSMSMS) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_gsm_sms));
					secondLine.setText(RingApplication.getAppContext().getString(R.string.pref_gsm_sms_summary));
					secondLine.setVisibility(View.VISIBLE);
					switchView.setChecked(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_gsm_sms_default", false));
				} else if (position == rowVibration) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_vibration_title));
					switchView.setChecked(UserPreferences.getVibration());
				} else if (position == rowLed) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_led_title));
					switchView.setChecked(UserPreferences.getLed());
				} else if (position == rowSound) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_sound_title));
					switchView.setChecked(UserPreferences.getSound());
				} else if (position == rowMessagePopUp) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_sms_overlay_title));
					switchView.setChecked(UserPreferences.getMessagePopUp());
				} else if (position == rowPhoneNumber) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_phone_number_title));
					switchView.setChecked(UserPreferences.getPhoneNumber());
				} else if (position == rowRingIcon) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_ring_icon_title));
					switchView.setChecked(UserPreferences.getRingIcon());
				} else if (position == rowNotifMessage) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_notif_message_title));
					switchView.setChecked(UserPreferences.getShowMessageText());
				} else if (position == rowEnableSearch) {
					item.setText(RingApplication.getAppContext().getString(R.string.pref_search_title));
					switchView.setChecked(UserPreferences.getEnabledSearch());
				} else if (position == rowMatchSearch) {
                    item.setText(RingApplication.getAppContext().getString(R.string.match_start_of_names));
                    switchView.setChecked(UserPreferences.getMatchNamesSearch());
                } else if (position == rowBackupImages) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_backup_chat_images));
                    switchView.setChecked(UserPreferences.getBackupImages());
                } else if (UserPreferences.getDebugging() && position == rowCallEncry) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_media_encryption));
                    // The switch reads as on unless the stored value contains the text of the None
                    // label; when the core lacks ZRTP support the whole row view is disabled.
                    String encKey = UserPreferences.getCallEncryption();
                    if (!encKey.contains(RingApplication.getAppContext().getString(R.string.media_encryption_none))) {
                        switchView.setChecked(true);
                    } else {
                        switchView.setChecked(false);
                    }
                    if (!callEncryEnabled()) {
                        v.setEnabled(false);
                    }
                }
			} else if (viewType == 5) {
				// Plain action rows show only a title; tapping them runs the matching action in
				// onItemClick.
				v = inflater.inflate(R.layout.preferences_simple_row, null);
				TextView item = (TextView) v.findViewById(R.id.item);
                if (UserPreferences.getDebugging() && position == rowProvisioningSettings) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_provisioning));
                } else if (position == rowBackupChat) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_backup_chat));
                }

                // Calibration, database dump and codec rows are labelled in a second chain; the
                // database dump label is fixed text rather than a string resource.
                if (showAudio() && position == rowCalibration) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_echo_canceller_calibration));
                } else if (UserPreferences.getDebugging() && position == rowDbBackup) {
                    item.setText("Chat DB dump");
                } else if (UserPreferences.getDebugging() && position == rowCodecsChoice) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_codecs_list));
                }
			}
			return v;
		}
	}
}
