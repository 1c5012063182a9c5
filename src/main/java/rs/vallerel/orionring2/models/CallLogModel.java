/*
 * Builds one list type for call history from two sources: the SIP core's call logs, reached
 * through RingManager, and the Android system call log, read through the content resolver. Each
 * entry is a CallLogModel that implements LinphoneCallLog but keeps its addresses as plain
 * strings, so readers must use getFromString and getToString. getCallLogs collects the core
 * entries, sorts them newest first and stores the result in the static callLog field. Deletion
 * goes back to the source that owns the entry: the core for RING_CALL entries and the content
 * provider for PHONE_CALL entries, which is why the type and id fields are kept.
 */
package rs.vallerel.orionring2.models;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import rs.vallerel.orionring2.MainActivity;
import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;
import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

public class CallLogModel implements LinphoneCallLog {
	public static final int PHONE_CALL = 0;
	public static final int RING_CALL = 1;


	/**
	 * Last list produced by getCallLogs; it is null until that method has run once.
	 */
	public static List<CallLogModel> callLog = null;

	private CallDirection direction;
	private String callType;
	private CallStatus status;
	private String from;
	private String to;
	private String originalNumber;
	/**
	 * Human-readable start time: the core's own string for core entries, or the getDateTime format
	 * for system call-log rows.
	 */
	private String startDate;
	private long timestamp;
	private int duration;
	private int type;
	/**
	 * Source-specific key: the core timestamp in getRingCallLogs, the row index in
	 * getRingCallLogs1, and the system call-log _ID for phone rows.
	 */
	private long id;
	private String name;
	private String image;
	private int callDirectionImage;

	/**
	 * getPhoneCallLogs1 reads this pair and leaves out any row whose sender equals phoneRemoveFrom
	 * or whose date equals phoneRemoveTimestamp.
	 */
	public static String phoneRemoveFrom = "";
	public static long phoneRemoveTimestamp = 0;
	public static String ringRemoveFrom = "";
	public static long ringRemoveTimestamp = 0;
	/**
	 * Constructor
	 * @param from caller address or number
	 * @param to callee address or number
	 * @param type PHONE_CALL or RING_CALL
	 */
	public CallLogModel(String from,String to,String originalNumber,CallDirection direction,CallStatus status,String startDate, String name, long timestamp, int duration, int type, long id) {
		// The label in callType starts as the incoming text and is replaced only when type equals
		// one of the system call-log type constants checked below, so the last matching check
		// decides the label.
		this.name=name;
		this.from = from;
		this.to = to;
		this.originalNumber=originalNumber;
		this.direction = direction;
		this.status = status;
		this.startDate = startDate;
		this.timestamp = timestamp;
		this.duration = duration;

		this.type = type;
		this.id = id;
		setType(RingApplication.getAppContext().getString(R.string.call_state_incoming));
		if (type == android.provider.CallLog.Calls.OUTGOING_TYPE) {
			setType(RingApplication.getAppContext().getString(R.string.call_state_outgoing));
		}
		if (type == android.provider.CallLog.Calls.MISSED_TYPE) {
			setType(RingApplication.getAppContext().getString(R.string.call_state_missed));
		}
		if (type == android.provider.CallLog.Calls.VOICEMAIL_TYPE) {
			setType(RingApplication.getAppContext().getString(R.string.call_state_voicemail));
		}
		if (type == android.provider.CallLog.Calls.REJECTED_TYPE) {
			setType(RingApplication.getAppContext().getString(R.string.call_state_declined));
		}

		if (type == android.provider.CallLog.Calls.BLOCKED_TYPE) {
			setType(RingApplication.getAppContext().getString(R.string.call_state_black_list));
		}

	}


	/**
	 * Only sets the display label; the numeric type passed to the constructor is kept separately
	 * and is what getType returns.
	 */
	public void setType(String type) {
		this.callType=type;
	}



	/**
	 * Converts every core call log into a RING_CALL model, using the core timestamp as the id so
	 * that deleteRingCallLog can find the same entry again.
	 */
	public static List<CallLogModel> getRingCallLogs(){
        List<CallLogModel> lst = new ArrayList<CallLogModel>();

        // When no live core is available, the method returns an empty list rather than null.
        if (RingManager.getLcIfManagerNotDestroyedOrNull() != null) {
            LinphoneCallLog[] calls = RingManager.getLc().getCallLogs();

            for (int i = 0; i < calls.length; i++) {
                LinphoneCallLog callLog = calls[i];
                long timeStamp = callLog.getTimestamp();

                String from = callLog.getFrom().toString();
                String to = callLog.getTo().toString();
                CallDirection direction = callLog.getDirection();
                CallStatus status = callLog.getStatus();
                String startDate = callLog.getStartDate();
                long timestamp = callLog.getTimestamp();
                int callDuration = callLog.getCallDuration();
                String name;

                // The contact name comes from the remote side: the caller for incoming calls and
                // the callee otherwise. The username is taken from the SIP address and turned into
                // international form before the contact lookup.
                if (callLog.getDirection() == CallDirection.Incoming) {
                    String number = RingUtils.getUsernameFromAddress(from);
                    number = RingUtils.getNumberInternational(number);
                    name = ContactsUtils.getDisplayNameByNumber(number);
                } else {
                    String number = RingUtils.getUsernameFromAddress(to);
                    number = RingUtils.getNumberInternational(number);
                    name = ContactsUtils.getDisplayNameByNumber(number);
                }

                if (from != null) {
                    CallLogModel tempRingLog = new CallLogModel(from, to, "", direction, status, startDate, name, timestamp, callDuration, CallLogModel.RING_CALL, timeStamp);
                    lst.add(tempRingLog);
                } else {
                    // An entry with no sender string is deleted from the core instead of being
                    // listed.
                    RingManager.getLc().removeCallLog(callLog);
                }
            }
        }
		
		return lst;
	}

	/**
	 * Reads every column of the system call log, newest row first, and maps each row onto the same
	 * from/to/direction/status model used for core calls, with the local SIP URI standing in for
	 * this device.
	 */
	public static List<CallLogModel> getPhoneCallLogs() {
		List<CallLogModel> lst = new ArrayList<CallLogModel>();
		Cursor managedCursor = RingApplication.getAppContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, //Uri for the content provider
				null, //projection - list of columns
				null, //selection - Which rows to return 
				null, //selection args - selection may include ?s in it, and this param lists what they should be replaced with
				CallLog.Calls.DATE + " DESC"); //String specifying sortOrder
		
		// If the query returns no cursor, the list is simply empty.
		if (managedCursor != null) {

			if (Ring.DEBUGGING)
				Ring.debug("CallLogModel", "getPhoneCallLogs", "callLogCursor: " + managedCursor.getCount());

			while (managedCursor.moveToNext()) {
				int id =  managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls._ID));
                String cachedName = managedCursor.getString( managedCursor.getColumnIndex( CallLog.Calls.CACHED_NAME ) );
				String origNumber =  managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));

				// A row with no number is skipped and left in the system log.
				if (origNumber != null) {
					String from=null;
					String to=null;
					// The number is put in international form so that the contact lookup matches
					// what getRingCallLogs uses.
					String number = RingUtils.getNumberInternational(origNumber);

					// Get display name from contact
					String callerName = ContactsUtils.getDisplayNameByNumber(number);


					long date =  managedCursor.getLong( managedCursor.getColumnIndex(CallLog.Calls.DATE));
					long durationSeconds =  managedCursor.getLong( managedCursor.getColumnIndex( CallLog.Calls.DURATION ) );
					int callType = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));

					//In milliseconds
					long msDuration = 1000*durationSeconds;
					String timeString = getDuration(msDuration);

					// The same DURATION column read again as an int; this value, in seconds, is
					// what the model stores.
					int duration =  managedCursor.getInt(managedCursor.getColumnIndex( CallLog.Calls.DURATION)); 
					String dateString = getDateTime(date);
					CallStatus status= null;
					CallDirection direction = null;
					// The local party as a SIP URI, for example username u and domain d give
					// "sip:u@d".
					String pattern = "sip:" + UserPreferences.getUsername()+ "@" + UserPreferences.getDomain();
					// Outgoing rows put the local URI in from; every other listed type is treated
					// as incoming with the local URI in to. Missed and voicemail map to Missed,
					// rejected and blocked map to Declined. Any other type value leaves from and
					// to null.
					switch (callType) {
						case CallLog.Calls.OUTGOING_TYPE:
							direction = CallDirection.Outgoing;
							status = CallStatus.Success;
							to=origNumber;
							from=pattern;
							break;
						case CallLog.Calls.INCOMING_TYPE:
							direction = CallDirection.Incoming;
							status = CallStatus.Success;
							to=pattern;
							from=origNumber;

							break;
						case CallLog.Calls.MISSED_TYPE:
							direction = CallDirection.Incoming;
							status = CallStatus.Missed;
							to=pattern;
							from=origNumber;
							break;

						case CallLog.Calls.REJECTED_TYPE:
							direction = CallDirection.Incoming;
							status = CallStatus.Declined;
							to=pattern;
							from=origNumber;
							break;
						case CallLog.Calls.BLOCKED_TYPE:
							direction = CallDirection.Incoming;
							status = CallStatus.Declined;
							to=pattern;
							from=origNumber;
							break;
						case CallLog.Calls.VOICEMAIL_TYPE:
							direction = CallDirection.Incoming;
							status = CallStatus.Missed;
							to=pattern;
							from=origNumber;
							break;
					}

					if (from != null && to != null) {

						CallLogModel tempRingLog = new CallLogModel(from, to, origNumber, direction, status, dateString, callerName, date, duration, CallLogModel.PHONE_CALL, id);
						lst.add(tempRingLog);
					} else {
						// A row whose type matched no case is deleted from the system call log by
						// its _ID.
						long xid = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls._ID));
						ContactsUtils.cr.delete(
								CallLog.Calls.CONTENT_URI,
								"_ID = " + xid,
								null);
					}
				}
			}
			managedCursor.close();
		}
		return  lst;
	}





	/**
	 * Same source as getRingCallLogs, but the name comes from getContactName on the raw username,
	 * and the id is the array index rather than the timestamp.
	 */
	public static List<CallLogModel> getRingCallLogs1(){
        List<CallLogModel> lst = new ArrayList<CallLogModel>();

        if(Ring.isLC()) {
            LinphoneCallLog[] calls = RingManager.getLc().getCallLogs();
            for(int i=0; i<calls.length;i++) {
                LinphoneCallLog callLog = calls[i];

                String from = callLog.getFrom().toString();
                String to = callLog.getTo().toString();
                CallDirection direction = callLog.getDirection();
                CallStatus status = callLog.getStatus();
                String startDate = callLog.getStartDate();
                long timestamp = callLog.getTimestamp();
                int callDuration = callLog.getCallDuration();
                String name;
                if (callLog.getDirection() == CallDirection.Incoming) {
                    name = RingUtils.getUsernameFromAddress(from);
                    name = ContactsUtils.getContactName(Ring.getApplicationContext(), name);
                } else {
                    name = RingUtils.getUsernameFromAddress(to);
                    name = ContactsUtils.getContactName(Ring.getApplicationContext(), name);
                }
                CallLogModel callLogModel = new CallLogModel(from, to, "", direction, status, startDate, name, timestamp, callDuration, CallLogModel.RING_CALL, i);
                lst.add(callLogModel);
            }

        }
		
		return lst;
	}


	/**
	 * Removal runs on a new thread, so the caller returns before the entry is gone. The first core
	 * log whose timestamp equals the model's id is removed and the search stops.
	 */
	public static void deleteRingCallLog(final CallLogModel ringlog){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if(RingManager.getLc() != null) {
                    LinphoneCallLog calls[] = RingManager.getLc().getCallLogs();
                    for (LinphoneCallLog linphoneCallLog : calls) {
                        if(linphoneCallLog.getTimestamp() == ringlog.getId()) {

                            RingManager.getLc().removeCallLog(linphoneCallLog);
                            return;
                        }
                    }

                }
            }
        });
        t.start();



		
	}

    	/**
    	 * Deletes every Missed entry in the given list from the source it came from. A null list
    	 * does nothing.
    	 */
    	public static void removeMissedCalls(List<CallLogModel> clt){

    		if (clt != null) {
    			for (CallLogModel l : clt) {
    				if (l.getStatus() == CallStatus.Missed){
    					if (l.getType() == PHONE_CALL) {
    						// The long id is narrowed to int because the system row deletion takes
    						// an int _id.
    						deletePhoneLog((int)l.getId());
    					}

    					if (l.getType() == RING_CALL){
							deleteRingCallLog(l);
    					}
    				}


    			}

    		}

    	}



	/**
	 * System call-log reader that, unlike getPhoneCallLogs, starts from the cached name column,
	 * puts placeholder text in place of special numbers, and hides the row described by
	 * phoneRemoveFrom and phoneRemoveTimestamp.
	 */
	public static List<CallLogModel> getPhoneCallLogs1() {



		List<CallLogModel> lst = new ArrayList<CallLogModel>();
		Cursor managedCursor = MainActivity.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, //Uri for the content provider
				null, //projection - list of columns
				null, //selection - Which rows to return
				null, //selection args - selection may include ?s in it, and this param lists what they should be replaced with
				CallLog.Calls.DATE + " DESC"); //String specifying sortOrder

		if (managedCursor != null) {

			while (managedCursor.moveToNext()) {
				int id =  managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls._ID));
				String name =  managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME)); 
				String origNumber =  managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
				// As in getPhoneCallLogs, a row with no number is skipped and left in place.
				if (origNumber == null)
					continue;
				long date =  managedCursor.getLong( managedCursor.getColumnIndex(CallLog.Calls.DATE));
				long durationSeconds =  managedCursor.getLong( managedCursor.getColumnIndex( CallLog.Calls.DURATION ) );
				int callType = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));

				//In milliseconds
				long msDuration = 1000*durationSeconds;
				String timeString = getDuration(msDuration);

				int duration =  managedCursor.getInt(managedCursor.getColumnIndex( CallLog.Calls.DURATION)); 
				String dateString = getDateTime(date);
				CallStatus status= null;
				CallDirection direction = null;
				String from = null;
				String to = null;
				String pattern = "sip:" + UserPreferences.getUsername()+ "@" + UserPreferences.getDomain();
				switch (callType) {
					case CallLog.Calls.OUTGOING_TYPE:
						direction = CallDirection.Outgoing;
						status = CallStatus.Success;
						// Only the outgoing, incoming and missed cases replace the cached name
						// with a contact lookup; rejected, blocked and voicemail rows keep the
						// cached name.
						name = ContactsUtils.getContactName(Ring.getApplicationContext(), origNumber);
						to=origNumber;
						from=pattern;
						break;
					case CallLog.Calls.INCOMING_TYPE:
						direction = CallDirection.Incoming;
						status = CallStatus.Success;
						name = ContactsUtils.getContactName(Ring.getApplicationContext(), origNumber);
						to=pattern;
						from=origNumber;

						break;
					case CallLog.Calls.MISSED_TYPE:
						direction = CallDirection.Incoming;
						status = CallStatus.Missed;
						name = ContactsUtils.getContactName(Ring.getApplicationContext(), origNumber);
						to=pattern;
						from=origNumber;
						break;

					case CallLog.Calls.REJECTED_TYPE:
						direction = CallDirection.Incoming;
						status = CallStatus.Declined;
						to=pattern;
						from=origNumber;
						break;
					case CallLog.Calls.BLOCKED_TYPE:
						direction = CallDirection.Incoming;
						status = CallStatus.Declined;
						to=pattern;
						from=origNumber;
						break;
					case CallLog.Calls.VOICEMAIL_TYPE:
						direction = CallDirection.Incoming;
						status = CallStatus.Missed;
						to=pattern;
						from=origNumber;
						break;

				}

				// A missing name, from the cache or from the lookup, falls back to the
				// unknown-name text.
				if (name==null)
					name = RingApplication.getAppContext().getString(R.string.unknown_name);

				// The numbers "-1" and "-2" are replaced by the hidden-number and private-number
				// texts, and the name is forced to unknown; the model's originalNumber then holds
				// that text instead of the raw value.
				if(origNumber.equals("-1")) {
					name = RingApplication.getAppContext().getString(R.string.unknown_name);
					origNumber = RingApplication.getAppContext().getString(R.string.hidden_number);
				} else if(origNumber.equals("-2")) {
					name = RingApplication.getAppContext().getString(R.string.unknown_name);
					origNumber = RingApplication.getAppContext().getString(R.string.private_number);
				}

				if (from != null && to != null) {
					// A row is added only when both its sender and its date differ from the stored
					// removal pair, so a match on either field hides it.
					if (!from.equals(phoneRemoveFrom) && date != phoneRemoveTimestamp)
					lst.add(new CallLogModel(from,to, origNumber, direction, status, dateString, name, date, duration, CallLogModel.PHONE_CALL, id));
				} else {
					// As in getPhoneCallLogs, a row of an unhandled type is deleted from the
					// system log.
					long xid = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls._ID));
					ContactsUtils.cr.delete(
							CallLog.Calls.CONTENT_URI,
							"_ID = " + xid,
							null);
				}

			}
			managedCursor.close();
		}

		return  lst;
	}


	/**
	 * Formats a length as mm:ss, or hh:mm:ss once it reaches an hour, with each part zero-padded.
	 * For example 125000 ms gives "02:05" and 3725000 ms gives 1 h, 2 min, 5 s, which is
	 * "01:02:05". Hours are taken modulo 24.
	 */
	private static String getDuration(long milliseconds)
	{
		int seconds = (int) (milliseconds / 1000) % 60;
		int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
		int hours   = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
		String hoursStr = (hours < 10 ? "0" : "") + hours;
		String minutesStr = (minutes < 10 ? "0" : "") + minutes;
		String secondsStr = seconds < 10? "0" + seconds : "" + seconds;
		if (hours<1)
			return minutesStr + ":" + secondsStr;
		return hoursStr + ":" + minutesStr + ":" + secondsStr;
	}

	/**
	 * Formats epoch milliseconds as year-month-day followed by hours, minutes and seconds, in
	 * local time.
	 */
	private static String getDateTime(long milliseconds)
	{
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(milliseconds)).toString();
	}



	/**
	 * The interface's address and call-id getters return fixed values (here "0", null for getFrom
	 * and getTo). The real data is in the string getters.
	 */
	@Override
	public String getCallId() {
		// not implemented
		return "0";
	}



	@Override
	public LinphoneAddress getFrom() {
		// not implemented
		return null;
	}

	/**
	 * Either a SIP address string from the core or, for phone rows, a raw number or the local SIP
	 * URI.
	 */
	public String getFromString() {
		return from;
	}

	@Override
	public LinphoneAddress getTo() {

		return null;
	}


	public String getToString() {
		return to;
	}

	/**
	 * Empty for core entries; for phone rows it is the number from the system log, possibly
	 * replaced by the hidden or private text.
	 */
	public String getOriginalNumber() {
		return  originalNumber;
	}


	/*
	 * Incoming call or outgoing call.
	 */
	@Override
	public CallDirection getDirection() {

		return direction;
	}

	/*
	 * Final status of the call.
	 */
	@Override
	public CallStatus getStatus() {

		return status;
	}

	/**
	 * For core entries this also equals the id; for phone rows it is the system log DATE in
	 * milliseconds.
	 */
	@Override
	public long getTimestamp() {

		return timestamp;
	}

	/*
	 * Get human readable start date of call.
	 */
	@Override
	public String getStartDate() {

		return startDate;
	}

	/*
	 * Call duration.
	 */
	@Override
	public int getCallDuration() {

		// For phone rows this is the DURATION column in seconds.
		return duration;
	}


	/*
	 * Indicating whether the call was part of a conference.
	 */
	@Override
	public boolean wasConference() {
		// not implemented
		return false;
	}

	public int getType() {

		return type;
	}
	/**
	 * Meaning depends on getType: a system _ID for PHONE_CALL, otherwise the value chosen by the
	 * ring reader that built the model.
	 */
	public long getId(){
		return id;
	}

	public String getName() {

		return name;
	}

	public int callDirectionImage() {

		return callDirectionImage;
	}

	public String getImage() {
		return image;
	}
	
	
	/**
	 * Clear log
	 */
	public static void clearPhoneLogs() {
		// Deletes every row of the system call log, with no selection.
		Uri callUri = Uri.parse("content://call_log/calls");
		ContactsUtils.cr.delete(callUri, null, null);
	}


	/**
	 * For each row in the log a delete is issued for all rows whose NUMBER equals the given value,
	 * bound as an argument; the quoted NUMBER string is built only for the debug message.
	 */
	public static void deletePhoneLog(String number) {
		Uri callUri = Uri.parse("content://call_log/calls");
		Cursor cur = Ring.getApplicationContext().getContentResolver().query(callUri, null,null,null,null);
		while (cur.moveToNext()) {
		        String NUMBER = "NUMBER='"+number+"'";
		        if(Ring.DEBUGGING)
		        	Ring.debug("RingCallLog","deletePhoneLog","Number = " + NUMBER);
		        ContactsUtils.cr.delete(callUri, "NUMBER = ?", new String[]{String.valueOf(number)});
		}
		cur.close();
	}
	
	
	/**
	 * Deletes the single system call-log row with this _id, passed as a bound argument.
	 */
	public static void deletePhoneLog(int id) {
		
		if (Ring.DEBUGGING) {
			Ring.debug("RingCallLog", "deletePhoneLog", "id = " + id);
		}
		
		ContactsUtils.cr.delete(
				CallLog.Calls.CONTENT_URI, 
				"_id = ?",  
				new String[]{String.valueOf(id)}); 
	}

	/**
	 * The dump string is built in every case but written only when debugging is on.
	 */
	public static void dumpCall(CallLogModel cl) {
        String dmp="";
        dmp+="from:" + cl.from + " ";
        dmp+="to:" + cl.to + " ";
        dmp+="originalNumber:" + cl.originalNumber + " ";
        dmp+="direction:" + cl.direction + " ";
        dmp+="status:" + cl.status + " ";
        dmp+="startDate:" + cl.startDate + " ";
        dmp+="timestamp:" + cl.timestamp + " ";
        dmp+="duration:" + cl.duration;
        if (Ring.DEBUGGING) {
            Ring.debug("RingCallLogs", "dumpCall", dmp);
        }

    }

    /**
     * Goes through getCallLogs, so dumping also replaces the static callLog list.
     */
    public static void dumpCallLogs() {
        List<CallLogModel> l = getCallLogs();
        for (CallLogModel cl : l ) {
            dumpCall(cl);
        }
    }
    /**
     * Dumps a fresh read of the system log; it does not touch callLog.
     */
    public static void dumpPhoneCallLogs() {
        List<CallLogModel> l = getPhoneCallLogs();
        for (CallLogModel cl : l ) {
            String dmp="";
            dmp+=cl.from + " ";
            dmp+=cl.to + " ";
            dmp+=cl.originalNumber + " ";
            dmp+=cl.direction + " ";
            dmp+=cl.status + " ";
            dmp+=cl.startDate + " ";
            dmp+=cl.timestamp + " ";
            dmp+=cl.duration;
            if (Ring.DEBUGGING) {
                Ring.debug("RingCallLogs", "dumpPhoneCallLogs", dmp);
            }
        }
    }


    /**
     * Dumps a fresh read of the core logs without sorting them.
     */
    public static void dumpRingCallLogs() {
        List<CallLogModel> l = getRingCallLogs();
        for (CallLogModel cl : l ) {
            String dmp="";
            dmp+=cl.from + " ";
            dmp+=cl.to + " ";
            dmp+=cl.originalNumber + " ";
            dmp+=cl.direction + " ";
            dmp+=cl.status + " ";
            dmp+=cl.startDate + " ";
            dmp+=cl.timestamp + " ";
            dmp+=cl.duration;
            if (Ring.DEBUGGING) {
                Ring.debug("RingCallLogs", "dumpRingCallLogs", dmp);
            }
        }
    }




	/**
	 * Only core entries are collected here; the system call-log readers are not merged in.
	 */
	public static List<CallLogModel> getCallLogs() {
		List<CallLogModel> lst = new ArrayList<CallLogModel>();
        
        List<CallLogModel> ringLst = getRingCallLogs();
        if (ringLst!=null) {
        	for (CallLogModel l: ringLst) {
        
        		lst.add(l);
        	}
        }
        
        try {
            // The comparator puts the larger timestamp first and answers -1 for equal timestamps,
            // so the newest calls come first. Any exception thrown during sorting is caught and
            // ignored, and the list is still stored and returned.
            Collections.sort(lst, new Comparator<CallLogModel>() {
          	  
                public int compare(CallLogModel object1, CallLogModel object2)
                {
              	
              	  if (object1.getTimestamp() >= object2.getTimestamp()) {
              	    return -1;
              	  }
              	  return 1;
                 
                }
          
              });
           } catch(Exception e) {
           }

		// The static cache is replaced by a new list on every call, so lists handed out earlier
		// are not updated.
		callLog = lst;

		return  lst;
	}

}
