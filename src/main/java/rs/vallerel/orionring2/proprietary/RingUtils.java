/*
 * Static helpers for a SIP calling app: they turn SIP addresses into phone numbers and back,
 * normalise numbers to international form, and handle files, network state, dialogs and a
 * home-radius location check. Number handling runs as a chain. getUsernameFromAddress takes the
 * user part of a SIP address, getNumberInternational rewrites it using Ring's national and area
 * codes and the UserPreferences prefix list, and the sipTo/numberToSip methods wrap the result
 * back into a SIP address with the UserPreferences domain. REGION_CODE and NATIONAL_CODE are
 * shared mutable statics: getNationalCode overwrites them and formatInternational reads
 * REGION_CODE, so calling the former changes the latter's results. Many methods swallow exceptions
 * and quietly return the input, false, null or nothing.
 */
package rs.vallerel.orionring2.proprietary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.linphone.mediastream.Version;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.contacts.ContactsUtils;

public final class RingUtils {

    /**
     * Log tag passed as the first argument to Ring.debug by most methods here.
     */
    private static final String TAG = "RingUtils";
    /**
     * Default region given to libphonenumber when a number has no leading "+"; public and mutable,
     * and getNationalCode replaces it with the last region that validated a number.
     */
    public static String REGION_CODE = "RS";
    /**
     * Country calling code as digits without "+"; getNationalCode overwrites it. The
     * number-conversion methods here read Ring.NATIONAL_CODE instead.
     */
    public static String NATIONAL_CODE = "381";
    public static String AREA_CODE = "11";
    /**
     * Character buffer size for the BufferedReader that reads logcat output in getLogCat.
     */
    static final int BUFFER_SIZE = 1024;


    public static String resolveUri(String uri){
        if(uri != null){
            if(uri.contains("http")){
                return uri;
            }else if(uri.contains("/storage/")){
                uri = "file://" + uri;
                return uri;
            } else if(uri.contains("content://")) {
                return uri;
            } else {
                uri = "file:///" + uri;
                return uri;
            }
        }
        else
            return null;

    }
    /**
     * Converts sip:number@domain to number
     * @param s
     * @return number
     */
  public static String sipToNumber(String s)
  {
      String phone = "";
      int start, end;

      if(s==null) return null;
      if (s.equals("")) return "";

      // The number is the text between the end of "sip:" and the first "@". For "sip:123@host",
      // start is 0 and end is 7, so substring(4, 7) gives "123".
      start = s.indexOf("sip:");
      if(start != -1){
        end = s.indexOf("@");
        phone = s.substring(start + 4, end);

          if(Ring.DEBUGGING) Ring.debug(TAG,"sipToNumber","return: " + phone);
        return phone;

      }
      else
      {
        // Input without "sip:" is treated as a bare number and returned unchanged.
        phone = s;

          if(Ring.DEBUGGING) Ring.debug(TAG,"sipToNumber","return: " + phone);
        return phone;
      }
  }

    /**
     * Deletes the application cache
     * @param c
     */
  public static void deleteCache(Context c) {
      // Any failure, including a null context, is swallowed, so callers get no sign of whether the
      // cache was cleared.
      try {
          File dir = c.getCacheDir();
          if(Ring.DEBUGGING) Ring.debug(TAG,"deleteCache","cache dir: " + dir.getAbsolutePath());
          if (dir!= null && dir.isDirectory()) {
              deleteDir(dir);
          }
      } catch (Exception e) {}
  }

    /**
     * Deletes cache directory
     * @param dir
     * @return true if removed
     */
  public static boolean deleteDir(File dir) {
      if (dir!= null && dir.isDirectory()) {
          String[] children = dir.list();
          for (int i = 0; i < children.length; i++) {
        	if(Ring.DEBUGGING) Ring.debug(TAG,"deleteCache","cache file deleting: " + children[i]);
              boolean success = deleteDir(new File(dir, children[i]));
              if (!success) {
                  return false;
              }
          }
      }
      return dir.delete();
  }

    /**
     * Example: "sip:0641234567@host" gives the user part "0641234567", which
     * getNumberInternational turns into the national code plus "641234567" behind a "+".
     */
    public static String sipToInternationalNumber(String sip){
        String number = getUsernameFromAddress(sip);
        String intNum = getNumberInternational(number);
        if(Ring.DEBUGGING) Ring.debug(TAG,"sipToInternationalNumber","return: " + intNum);
        return intNum; // vraca broj u intl.formatu
    }

    /**
     * Rebuilds a SIP URI whose user part is in international form, on the configured domain. A
     * null input gives an empty string, not null.
     */
    public static String sipToInternationalSip(String sip){
        String num = "";
        if(sip != null){
            num = "sip:" + getNumberInternational(getUsernameFromAddress(sip)) + "@" + UserPreferences.getDomain();
        }

        if(Ring.DEBUGGING) Ring.debug(TAG,"sipToInternationalSip","return: " + num);

        return num;
    }

    /**
     * Same as sipToInternationalSip, but the user part comes from getNumberForMessage, so it has
     * no leading "+".
     */
    public static String sipToMessageInternational(String sip){
        String num = "";
        if(sip != null){
            num = "sip:" + getNumberForMessage(getUsernameFromAddress(sip)) + "@" + UserPreferences.getDomain();
        }

        if(Ring.DEBUGGING) Ring.debug(TAG,"sipToInternationalSip","return: " + num);

        return num;
    }

    public static String displayInternationalPhoneNumber(String number){
        String intlNumber = getNumberInternational(number);

        try{


        // The split positions are fixed: three characters of country code, then a two-digit group,
        // then the rest. "+381641234567" becomes "+381 64 1234567". Anything that doesn't start
        // with "+" and the national code, and any exception, returns the unformatted international
        // number.
        if (intlNumber.startsWith("+" + Ring.NATIONAL_CODE)){
            String phoneNumber = "+" + intlNumber.substring(1, 4) + " " + intlNumber.substring(4, 6) + " " + intlNumber.substring(6);
            if(Ring.DEBUGGING) Ring.debug("RingCall","getNumberFormatted","number=" + number + " return:" + phoneNumber);
            return phoneNumber;
        }
        else{
            if(Ring.DEBUGGING) Ring.debug("RingCall","getNumberFormatted","number=" + number + " return:" + intlNumber);

            return intlNumber;
        }

        }catch(Exception e){}
        return intlNumber;

        }
       public static boolean isRingNomadicNumber(){
           if(UserPreferences.getUsername().startsWith("38176"))
               return true;
           else
               return false;
       }

    /**
     * Takes the user part of a SIP address: the text after "sip:" (if present) up to the first
     * "@". "sip:alice@host" and "alice@host" both give "alice", and "1234" gives "1234".
     */
    public static String getUsernameFromAddress(String sipUri)
    {
        if ( sipUri == null && sipUri != "") return null;
        int tagStart = sipUri.indexOf("sip:");
        try
        {
            String userAtHost;

            if (tagStart != -1) {
                userAtHost = sipUri.substring(tagStart+4);
                if (userAtHost == "") {
                    return null;
                }
            } else {
                userAtHost = sipUri;
            }

            int index = userAtHost.indexOf("@");
            if (index != -1) return userAtHost.substring(0,index);
            return userAtHost;
        }
        catch (IndexOutOfBoundsException e) {
        	if(Ring.DEBUGGING) Ring.debug(TAG,"getUsernameFromAddress","String: " + sipUri + " Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * True only for "+" followed by at least one digit and nothing else. "+" alone fails because
     * the empty remainder doesn't match "[0-9]+", and "+381 11" fails because of the space.
     */
    public static boolean isNumberNumericInternational(String number) {
        return number.startsWith("+") && number.substring(1).matches("[0-9]+");
    }

    public static String normalizeNumber(String s) {
        if (isNumberNumericInternational(s)) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"normalizeNumber","number=" + s + " return:" + s);
            return s;
        }
        // Every non-digit is dropped, including a "+" in a number that failed the check above:
        // "(011) 123-45" becomes "01112345" and "+381 11" becomes "38111". The replace of spaces
        // is already covered by the regex.
        String normalized = s.replace(" ","").replaceAll("[^0-9]","");
        if(Ring.DEBUGGING) Ring.debug(TAG,"normalizeNumber","number=" + s + " return:" + normalized);
        return normalized;
    }

    public static boolean isUSSD(String s) {
        // Matches "*", one or more digits, then "#", so "*100#" is USSD but "*#06#" and "*100*1#"
        // are not.
        if (s.matches("\\*[0-9]+#")) {
            return true;
        }
        return false;
    }

    /**
     * Exactly four digits counts as short; "1234" passes, while "123" and "12345" do not.
     */
    public static boolean isShortNumber(String s) {
        if (s.length() == 4 && s.matches("[0-9]+")) {
            return true;
        }
        return false;
    }

    /**
     * True if any character is a Latin letter, not only when all of them are; "0800ABC" and "abc"
     * both pass, and "+38111" does not.
     */
    public static boolean isAlpha( String name ) {
        name = name.toUpperCase();
        for (int i=0; i < name.length(); i++){
            char ch = name.charAt(i);
            if (ch >= 'A' && ch <= 'Z')
                return true;
        }
        return false;
    }

    public static String getNumberWithoutPrefix(String number) {
        // UserPreferences.getPrefix is split on commas, and only the first listed prefix the
        // number starts with is removed, once. With prefixes "99,77", "99123" becomes "123", while
        // "7799123" becomes "99123".
        for (String prefix:UserPreferences.getPrefix().split(",")) {
            if (number.startsWith(prefix)) {
                number = number.substring(prefix.length());
                break;
            }
        }
        return number;
    }

    /**
     * Order matters: the prefix is stripped and whitespace removed first, then USSD codes, numbers
     * containing letters and numbers of four or fewer characters come back unchanged. With a
     * national code "381" and area code "11": "381641234567" gives "+381641234567", "+44..." is
     * kept, "0038612345" gives "+38612345", "0641234567" gives "+381641234567", "1234567" gives
     * "+381111234567", and a longer number like "123456789" just gets "+".
     */
    public static String getNumberInternational(String number) {
        String international;
        number = getNumberWithoutPrefix(number);
        number = number.trim();
        if (number.contains(" ")) {
            number = number.replaceAll("\\s+", "");
        }
        if (isUSSD(number)) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
            return number;
        }
        
        if (isAlpha(number)) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
            return number;
        }

        if (number.length() <= 4) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
            return number;
        }

        // Requiring more than seven characters keeps a short local number that happens to begin
        // with the code's digits on the area-code path below.
        if (number.startsWith(Ring.NATIONAL_CODE) && number.length()>7) {
            international = "+" + number;
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + international);
            return international;
        }

    	if (number.startsWith("+")) {
    		if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
    		return number;
    	}
    	
        if(number.startsWith("00")) { //00381
        	if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + number.substring(2));
        	return "+"+number.substring(2);
        } 
        
        // A length of at least five is guaranteed by the earlier exit, so charAt(1) is in range
        // here; a leading "00" was already handled above.
        if (number.startsWith("0") && number.charAt(1) !='0') { //012345678
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + Ring.NATIONAL_CODE+number.substring(1));
            return "+"+Ring.NATIONAL_CODE+number.substring(1);
        }
 
        if (number.length() <= 7){
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + Ring.NATIONAL_CODE + Ring.AREA_CODE + number);
            return "+"+Ring.NATIONAL_CODE + Ring.AREA_CODE + number;
        } 
    	
        if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + number);
        return "+"+number;

    }

    /**
     * Same rules as getNumberInternational, with two differences: no dialling prefix is stripped
     * and there is no early exit for four or fewer characters. So "1234" gets the national and
     * area codes instead of staying short, which is why the single-zero branch checks the length
     * before charAt(1).
     */
    public static String getNumberForSearch(String number) {
        String international;
        number = number.trim();
        if (number.contains(" ")) {
            number = number.replaceAll("\\s+", "");
        }
        if (isUSSD(number)) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
            return number;
        }

        if (isAlpha(number)) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
            return number;
        }

        if (number.startsWith(Ring.NATIONAL_CODE) && number.length()>7) {
            international = "+" + number;
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + international);
            return international;
        }

        if (number.startsWith("+")) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:" + number);
            return number;
        }

        if(number.startsWith("00")) { //00381
        	if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + number.substring(2));
        	return "+"+number.substring(2);
        }

        if (number.startsWith("0") && number.length()>=2 && number.charAt(1) !='0') { //012345678
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + Ring.NATIONAL_CODE+number.substring(1));
            return "+"+Ring.NATIONAL_CODE+number.substring(1);
        }

        if (number.length() <= 7){
            if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + Ring.NATIONAL_CODE + Ring.AREA_CODE + number);
            return "+"+Ring.NATIONAL_CODE + Ring.AREA_CODE + number;
        }

    	
        if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberInternational","number=" + number + " return:+" + number);
        return "+"+number;

    }

    /**
     * The international form without its leading "+": "0641234567" becomes "381641234567" when the
     * national code is "381". USSD and alphanumeric input come back unchanged.
     */
    public static String getNumberForMessage(String number) {
        String international = getNumberInternational(number);
        if (international.startsWith("+"))
            international = international.substring(1);
        if(Ring.DEBUGGING) Ring.debug(TAG,"getNumberForMessage","number=" + number + " return:" + international);
        return international;
    }

    public static String displayName(String number){
        // A contact name that is null or empty both fall back to the localised "unknown" string
        // resource.
        String name = ContactsUtils.getNameByNumber(number); //get contact name or null
        if (name == null || name.equals("")) {
            return RingApplication.getAppContext().getString(R.string.unknown_name);
        } else {
            return name;
        }
    }

    /**
     * Produces "Name (+381 64 1234567)", or the unknown-name string followed by the formatted
     * number.
     */
    public static String displayNameWithNumber(String number){
        String nameWithNumber = displayName(number);
        String formattedNumber = displayInternationalPhoneNumber(number);
        nameWithNumber = nameWithNumber + " (" + formattedNumber + ")";
        if(Ring.DEBUGGING) Ring.debug("RingCall","displayNameWithNumber","return:" + nameWithNumber);
        
        return nameWithNumber;
    }



    /**
     * Returns "number@domain" with no scheme; numberToSipUri below adds "sip:".
     */
    public static String numberToSip(String number){
        String sip = number+ "@" + UserPreferences.getDomain();
        if(Ring.DEBUGGING) Ring.debug(TAG,"numberToSip","number="+number+ " sip="+sip);
        return sip;
    }

    public static String numberToSipUri(String number){
        String sip = "sip:" + number + "@" + UserPreferences.getDomain();
        if(Ring.DEBUGGING) Ring.debug(TAG,"numberToSipUri","number="+number+ " sip="+sip);

        return sip;
    }

    public static void alert(String title, String message) {
        // A dialog needs a screen's window: it shows over the main screen, and not while none is open.
        if (!Ring.isLA()) return;
        // The empty click listener means the neutral button only closes the dialog, since
        // AlertDialog dismisses itself when a button is pressed.
        new AlertDialog.Builder(Ring.laInstance)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(RingApplication.getAppContext().getString(R.string.alert_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    public static void makeGSMCall(String number) {
        Intent myIntent = new Intent(Intent.ACTION_CALL);
        // The dialled URI uses the number as given, while the event log records its international
        // form. The event is logged even when no activity is available to start the call.
        myIntent.setData(Uri.parse("tel:" + number));
        Ring.eventlog(Ring.EVENT_CALL_OUTGOING_GSM,getNumberInternational(number));
        if(Ring.isLA()) Ring.laInstance.startActivity(myIntent);
    }

    public static void pause(int miliseconds) {
        if(Ring.DEBUGGING) Ring.debug(TAG,"pause",miliseconds + " miliseconds");
        // Blocks the calling thread. An interrupt ends the wait early and is swallowed, which also
        // clears the thread's interrupt flag.
        try {Thread.sleep(miliseconds);} catch (InterruptedException e) {}
    }

    /**
     * in and out are directory paths joined to fileName by plain concatenation, so each needs a
     * trailing separator: "/a/" + "b.txt". The target directory is created if missing, and any
     * failure is swallowed, possibly leaving a partial copy.
     */
    public static void copyFile(String in, String fileName, String out) {
        try {
            File file = new File(out);
            if(!file.exists()) {
                file.mkdirs();
            }
            InputStream fis = new FileInputStream(in + fileName);
            OutputStream fos = new FileOutputStream(out + fileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1){
                fos.write(buf, 0, len);
            }
            fis.close();
            fos.flush();
            fos.close();

        } catch (Exception e) {}
    }

    public static void replaceImage(String path, Bitmap scaledBitmap){
        File fileDestination=new File(path);
        // Whether the file exists is only logged; FileOutputStream below creates a missing file or
        // truncates an existing one.
        if (fileDestination.exists()) {
            if(Ring.DEBUGGING) Ring.debug(TAG,"replaceImage",path+" exists");
        }else {
            if(Ring.DEBUGGING) Ring.debug(TAG, "replaceImage", path + " does not exist");
        }
        try{
            FileOutputStream out = new FileOutputStream(fileDestination);
            // PNG is lossless, so the quality argument has no effect for this format.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out); //100 is quality
            out.close();

        }catch (Exception e){}
    }

    public static boolean writeToFile(String path, String filename, String content, String ext) {
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file;

            // An empty ext gives a name with no dot, e.g. "notes". Otherwise the name is filename
            // + "." + ext, e.g. "log1.txt".
            if(ext.isEmpty()){
                file = new File(dir, filename);
            }else{
                file = new File(dir, filename + "." + ext);
            }

            if(!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any existing content, so the file is replaced rather
            // than appended to. The text is encoded with the platform default charset.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends params as a form-encoded POST and returns the response body as text whatever the HTTP
     * status. It runs blocking network I/O on the calling thread, and protocol and I/O failures
     * are thrown to the caller.
     */
    public static String httpsRequest(String url, ArrayList<NameValuePair> params ) throws ClientProtocolException, IOException {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost( url );
        post.setEntity(new UrlEncodedFormEntity(params));
        HttpResponse response = client.execute( post );

        return EntityUtils.toString(response.getEntity());
    }

    public static boolean isSIMCardPresent(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();

        // Only SIM_STATE_READY counts as present, so a SIM that is inserted but locked or still
        // loading reports false.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    public static String getStringFromRes(int resId) {
        return Ring.getApplicationContext().getResources().getString(resId);
    }

    /**
     * Input shorter than five characters, such as short codes and USSD, is skipped. A number
     * without "+" is read relative to REGION_CODE, so with region "RS", "0111234567" becomes
     * "+381111234567". If parsing fails the input comes back unchanged.
     */
    public static String formatInternational(String number){
        if (number.length() < 5) return number; //skip short and ussd
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, REGION_CODE);
            number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {}

        return number;

    }

    public static String getNationalCode(String number) {
        String countryCode = "";
        if (number == null) return "";

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // Tries every region libphonenumber supports. Each region where the number is possible and
        // valid overwrites NATIONAL_CODE and REGION_CODE, so the last match in the set's iteration
        // order wins. With no match the statics stay as they were and "" is returned.
        Set<String> allRegion = util.getSupportedRegions();
        Iterator<String> it = allRegion.iterator();

        while (it.hasNext()) {
            try {
                String region = it.next();
                if (util.isPossibleNumber(number, region)) {
                    Phonenumber.PhoneNumber phone = util.parse(number, region);
                    boolean validCode = util.isValidNumberForRegion(phone, region);
                    if (validCode == true) {
                        Ring.debug("Provera", region + ": " + phone.getCountryCode() + ", " + phone.getNationalNumber());
                        NATIONAL_CODE = String.valueOf(phone.getCountryCode());
                        countryCode = String.valueOf(phone.getCountryCode());
                        REGION_CODE = region;

                    }
                }


            } catch (NumberParseException e) {}
        }

        return countryCode;
    }



    public static void copyTextToClipboard(Context context, String text){
        // From Honeycomb on, the text is placed as a ClipData labelled "Message"; older versions
        // use setText on the same service.
        if(Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)){
            android.content.ClipboardManager manager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clipData = android.content.ClipData.newPlainText("Message",text);
            manager.setPrimaryClip(clipData);
        }else{
            android.content.ClipboardManager manager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setText(text);
        }
    }

    public static String getTimestamp(){
        String timestamp;
        // Formats local time as year-month-day hour:minute:second with a 24-hour clock, in the
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        timestamp = sdf.format(c.getTime());
        return timestamp;
    }

    public static String md5(String input) throws NoSuchAlgorithmException {
        String result = input;
        if(input != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            // The signum 1 keeps the digest positive, but toString(16) drops leading zero digits,
            // so the loop pads back to the 32 hex characters of a 128-bit hash. Null input returns
            // null.
            BigInteger hash = new BigInteger(1, md.digest());
            result = hash.toString(16);
            while (result.length() < 32) result = "0" + result;
        }
        return result;
    }

    public static boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) RingApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only mobile and Wi-Fi are checked, mobile first; any other connection type counts as
            // offline. Any exception also gives false.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            }else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        if(Ring.DEBUGGING) Ring.debug(TAG,"isNetworkOnline","status = " + status);
        return status;
    }

    /**
     * Returns the type of the first connected network, mobile checked before Wi-Fi, or -1 when
     * neither is connected or a lookup throws.
     */
    public static int getNetworkType(){
        int type = -1;
        try{
            ConnectivityManager cm = (ConnectivityManager) RingApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                type = netInfo.getType();
            }else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    type = netInfo.getType();
            }
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
        if(Ring.DEBUGGING) Ring.debug(TAG,"getNetworkType","type = " + type);
        return type;
    }

    public static String searchPostalCodeFile(String code) {

        String place = null;
        InputStream inputStream = RingApplication.getAppContext().getResources().openRawResource(R.raw.pozivni_brojevi);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // The match is a substring test on the whole line, so a code like "11" also
                // matches any line where those digits appear in another field. The first matching
                // line's second comma-separated field is returned, or null if no line matches.
                if (line.contains(code))  {
                    String[] split = line.split(",");
                    place = split[1];
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return place;
    }

    public static void deleteFile (String path) {

        File file = new File (path);
        // The result of delete is ignored, so a missing or undeletable file is silent.
        file.delete();
    }

    /**
     * Great-circle distance on a sphere of radius 6371000 m, so the result is in metres. Using
     * atan2 of the two components stays accurate for both very small and nearly antipodal
     * distances. The home coordinates arrive as decimal-degree strings and are parsed with
     * Double.valueOf.
     */
    public static double vincentyGreatCircleDistance(String homeLatitude, String homeLongitude, double userLatitude, double userLongitude){

        // Only the cosine and the squared sine of the longitude difference are used, so swapping
        // home and user gives the same distance.
        double deltaLamda = Math.toRadians(userLongitude)- Math.toRadians(Double.valueOf(homeLongitude));
        double phi1= Math.toRadians(Double.valueOf(homeLatitude));
        double phi2 = Math.toRadians(userLatitude);
        double y1 = (Math.pow(Math.cos(phi2)*Math.sin(deltaLamda),2));
        double y2 = Math.pow(Math.cos(phi1)*Math.sin(phi2)-Math.sin(phi1)*Math.cos(phi2)*Math.cos(deltaLamda),2);
        double y = Math.sqrt(y1+y2);
        double x = Math.sin(phi1)*Math.sin(phi2)+Math.cos(phi1)*Math.cos(phi2)*Math.cos(deltaLamda);
        // atan2 gives the central angle in radians, and the radius turns it into metres. Two
        // points one degree of longitude apart on the equator give about 6371000 × π/180 ≈ 111195
        // m, and identical points give y = 0, x = 1, so 0.
        double dlzina = 6371000*(Math.atan2(y, x));

        return dlzina;

    }

    public static boolean isInRadius(double userLatitude, double userLongitude){
        double radius = vincentyGreatCircleDistance(UserPreferences.getLocationLatitude(), UserPreferences.getLocationLongitude(), userLatitude, userLongitude);
        // The configured radius must parse as a whole number of metres, or Integer.valueOf throws.
        // A distance equal to the radius counts as inside.
        int polje_radius = Integer.valueOf(UserPreferences.getRadius());
        if(radius > polje_radius){
            return false;}
        else
            return true;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getLogCat(){
        // The base name is "log" plus a 14-digit local timestamp; writeToFile adds ".txt", and the
        // name without the extension is returned.
        String datum = "log" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File logdir = new File(Environment.getExternalStorageDirectory() + "/Ring+/Log");
        if(!logdir.exists()) {
            logdir.mkdirs();
        }
        Process process = null;
        try {
            // With -d, logcat dumps the current buffer and exits, so the read loop below ends at
            // end of stream; -v time prefixes each line with its timestamp.
            process = Runtime.getRuntime().exec("logcat -d -v time");
        } catch (IOException e) {}
        final String lineSeparator = System.getProperty("line.separator");
        BufferedReader bufferedReader = null;
        StringBuilder out = null;
        String temp =  null;
        try {
            out = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUFFER_SIZE);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                out.append(line);
                out.append(lineSeparator);
            }
            temp = out.toString();
        } catch (IOException e) {
        }finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {}
            }
        }

        // The whole dump is joined with the system line separator and written in one go under the
        // "Ring+/Log" directory on external storage.
        writeToFile(logdir.getAbsolutePath(), datum, temp, "txt");
        return datum;
    }

}
